/*
 * Keeps every string message from a configuration, keyed by its dotted path, together with a
 * prefix. It turns a key into a Component through Text.parse, with or without that prefix.
 */
package org.talrilio.config;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.talrilio.util.Text;

/** Resolves message keys against the loaded message configuration. */
public final class Messages {
    private final Map<String, String> values = new HashMap<>();
    private String prefix = "";

    public void load(final FileConfiguration config, final String prefixValue) {
        values.clear();
        prefix = prefixValue == null ? "" : prefixValue;
        // Deep keys mean nested messages are looked up by their full path, such as "alerts.flag";
        // values that are not strings are left out.
        for (String key : config.getKeys(true)) {
            Object value = config.get(key);
            if (value instanceof String text) {
                values.put(key, text);
            }
        }
    }

    public String raw(final String key) {
        // An unknown key returns itself, so a missing message shows its key instead of failing.
        return values.getOrDefault(key, key);
    }

    public Component get(final String key, final Object... placeholders) {
        return Text.parse(raw(key), placeholders);
    }

    public Component prefixed(final String key, final Object... placeholders) {
        // The prefix is joined to the message before parsing, so both pass through Text.parse as
        // one string with the same placeholders.
        return Text.parse(prefix + raw(key), placeholders);
    }

    public String prefix() {
        return prefix;
    }
}
