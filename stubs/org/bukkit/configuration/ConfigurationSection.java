// Stand-in for a Paper configuration section: nested values addressed by dotted paths, falling
// back on the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class here, not Bukkit's interface, and the path separator is always a dot.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;
    private boolean copyDefaults;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(final ConfigurationSection root, final String path) {
        this.root = root;
        this.path = path;
    }

    /** Leaf and section paths below this one; with copied defaults, those of the defaults too. */
    public Set<String> getKeys(final boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root.copyDefaults && root.defaults != null) {
            ConfigurationSection fallback = path.isEmpty() ? root.defaults
                    : root.defaults.getConfigurationSection(path);
            if (fallback != null) {
                keys.addAll(fallback.getKeys(deep));
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    public Object get(final String key) {
        Object value = get(key, null);
        if (value == null && root.defaults != null) {
            return root.defaults.get((path.isEmpty() ? "" : path + ".") + key);
        }
        return value;
    }

    public Object get(final String key, final Object fallback) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.getOrDefault(key, fallback);
        }
        return values.get(key.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(key.substring(dot + 1), fallback) : fallback;
    }

    public boolean getBoolean(final String key, final boolean fallback) {
        return get(key, fallback) instanceof Boolean value ? value : fallback;
    }

    public int getInt(final String key, final int fallback) {
        return get(key, fallback) instanceof Number value ? value.intValue() : fallback;
    }

    public long getLong(final String key, final long fallback) {
        return get(key, fallback) instanceof Number value ? value.longValue() : fallback;
    }

    public double getDouble(final String key, final double fallback) {
        return get(key, fallback) instanceof Number value ? value.doubleValue() : fallback;
    }

    public double getDouble(final String key) {
        return get(key) instanceof Number value ? value.doubleValue() : 0.0D;
    }

    public String getString(final String key, final String fallback) {
        Object value = get(key, fallback);
        return value == null ? null : String.valueOf(value);
    }

    public List<String> getStringList(final String key) {
        List<String> result = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(final String key) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(final String key) {
        // Ignores the defaults, unlike Bukkit, which makes a section when only the defaults hold
        // one at that path.
        return get(key, null) instanceof ConfigurationSection section ? section : null;
    }

    /** Sets a value, making the sections on the way; maps become sections, null removes. */
    public void set(final String key, final Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            // Makes the sections on the way even when the value is null, where Bukkit returns
            // without making them.
            if (!(values.get(head) instanceof ConfigurationSection)) {
                values.put(head, new ConfigurationSection(root, child(head)));
            }
            ((ConfigurationSection) values.get(head)).set(key.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection(root, child(key));
            map.forEach((name, element) -> section.set(String.valueOf(name), element));
            values.put(key, section);
        } else {
            values.put(key, value);
        }
    }

    public void setDefaults(final ConfigurationSection value) {
        root.defaults = value;
    }

    protected void copyDefaults(final boolean value) {
        root.copyDefaults = value;
    }

    /** The values as plain nested maps, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key,
                value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }

    private String child(final String key) {
        return path.isEmpty() ? key : path + "." + key;
    }
}
