/*
 * Keeps the set of verified player UUIDs and persists it as a string list under "verified" in a
 * YAML file. CaptchaService adds a UUID on each pass. `load` replaces the in-memory set with the
 * file's contents, and `add` and `remove` mark the set dirty only when it actually changes. `save`
 * writes only when dirty and sets the flag again if the write fails, so a later call retries.
 */
package org.talrilio.bot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public final class VerifiedStore {

    private final Set<UUID> verified = ConcurrentHashMap.newKeySet();
    private final File file;
    private final Logger logger;
    private volatile boolean dirty;

    public VerifiedStore(final File file, final Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    public void load() {
        verified.clear();
        // A missing file leaves the set empty rather than failing.
        if (!file.exists()) {
            return;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        for (String raw : configuration.getStringList("verified")) {
            try {
                verified.add(UUID.fromString(raw));
            } catch (IllegalArgumentException exception) {
                logger.warning("skipping invalid uuid in " + file.getName() + ": " + raw);
            }
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before the snapshot is taken. An `add` during the write sets it
        // again, so the next `save` picks that change up.
        dirty = false;
        YamlConfiguration configuration = new YamlConfiguration();
        List<String> raw = new ArrayList<>(verified.size());
        for (UUID uuid : verified) {
            raw.add(uuid.toString());
        }
        configuration.set("verified", raw);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // Creates the parent directory so that saving into a fresh data folder does not
                // fail.
                parent.mkdirs();
            }
            configuration.save(file);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "could not save " + file.getName(), exception);
            dirty = true;
        }
    }

    public boolean contains(final UUID uuid) {
        return verified.contains(uuid);
    }

    public void add(final UUID uuid) {
        if (verified.add(uuid)) {
            dirty = true;
        }
    }

    public void remove(final UUID uuid) {
        if (verified.remove(uuid)) {
            dirty = true;
        }
    }

    public int size() {
        return verified.size();
    }
}
