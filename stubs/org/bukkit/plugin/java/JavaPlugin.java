// Stand-in for the Paper JavaPlugin base: data folder plugins/<name>, config.yml and the jar's
// resources, a logger, the plugin.yml meta and the lifecycle manager.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** What the loader does before onEnable. */
    public final void init(final Server value, final PluginMeta pluginMeta, final File folder, final Logger log) {
        this.server = value;
        this.meta = pluginMeta;
        this.dataFolder = folder;
        this.logger = log;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(final String resourcePath, final boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            // Paper logs a warning that the file already exists and is not replaced; this stub
            // returns silently.
            if (target.exists() && !replace) {
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public InputStream getResource(final String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }
}
