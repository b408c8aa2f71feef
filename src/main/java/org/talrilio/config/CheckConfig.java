/*
 * Holds one check's settings, rebuilt from its configuration section on each load and read back
 * through typed getters with caller-supplied fallbacks. load resets the three flags and the
 * settings map first, then fills them from the section. Nested settings are flattened into dotted
 * leaf paths in one insertion-ordered map. The getters and getDoubleMap read that map, and set
 * writes to it only until the next load.
 */
package org.talrilio.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.talrilio.api.check.CheckSettings;

/** Per-check settings parsed from the `checks` configuration section. */
public final class CheckConfig implements CheckSettings {
    private final String checkName;
    /**
     * Leaf settings keyed by their full dotted path under `settings`, kept in file order; nested
     * sections themselves are never stored.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Defaults that apply until load runs and after any load whose section is null or lacks these
     * keys.
     */
    private boolean enabled = true;
    private double decayPerSecond = 1.0D;
    private double maxViolations = 120.0D;

    public CheckConfig(final String checkName) {
        this.checkName = checkName;
    }

    public void load(final ConfigurationSection section) {
        // Clearing first means a reload drops settings that were removed from the file. A missing
        // section leaves this check with no settings at all and the default flags.
        values.clear();
        enabled = true;
        decayPerSecond = 1.0D;
        maxViolations = 120.0D;
        if (section == null) {
            return;
        }
        enabled = section.getBoolean("enabled", true);
        decayPerSecond = section.getDouble("decay-per-second", 1.0D);
        maxViolations = section.getDouble("max-violations", 120.0D);
        ConfigurationSection settings = section.getConfigurationSection("settings");
        if (settings == null) {
            return;
        }
        // Deep keys flatten nesting, so `weights: {speed: 2}` yields the keys "weights" and
        // "weights.speed".
        for (String key : settings.getKeys(true)) {
            Object value = settings.get(key);
            // Only the leaves are kept, so "weights" itself is skipped and "weights.speed" maps to
            // 2.
            if (!(value instanceof ConfigurationSection)) {
                values.put(key, value);
            }
        }
    }

    @Override
    public String checkName() {
        return checkName;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void enabled(final boolean value) {
        enabled = value;
    }

    @Override
    public double decayPerSecond() {
        return decayPerSecond;
    }

    @Override
    public double maxViolations() {
        return maxViolations;
    }

    @Override
    public boolean getBoolean(final String key, final boolean fallback) {
        Object value = values.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        // A String value is parsed rather than ignored, and only "true" in any case gives true, so
        // "yes" gives false; any other type returns the fallback.
        return value instanceof String text ? Boolean.parseBoolean(text) : fallback;
    }

    @Override
    public int getInt(final String key, final int fallback) {
        Object value = values.get(key);
        // Any numeric type is accepted and narrowed, so a stored 2.9 gives 2; a quoted "5" is not
        // a Number and returns the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    @Override
    public long getLong(final String key, final long fallback) {
        Object value = values.get(key);
        return value instanceof Number number ? number.longValue() : fallback;
    }

    @Override
    public double getDouble(final String key, final double fallback) {
        Object value = values.get(key);
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    @Override
    public String getString(final String key, final String fallback) {
        Object value = values.get(key);
        // Any non-null value is stringified, so a stored 3 returns "3"; only an absent key returns
        // the fallback.
        return value == null ? fallback : String.valueOf(value);
    }

    @Override
    public List<String> getStringList(final String key) {
        Object value = values.get(key);
        // Each element is stringified, so numbers in the list come back as text; a missing key or
        // a non-list value gives an immutable empty list.
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>(list.size());
            for (Object element : list) {
                result.add(String.valueOf(element));
            }
            return result;
        }
        return List.of();
    }

    @Override
    public Map<String, Double> getDoubleMap(final String key) {
        // Rebuilds a map from the flattened leaves by prefix, so "weights.speed"=2 and
        // "weights.fly"=1.5 become {speed=2.0, fly=1.5} for key "weights"; non-numeric leaves are
        // dropped.
        Map<String, Double> result = new LinkedHashMap<>();
        String prefix = key + ".";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Number number) {
                result.put(entry.getKey().substring(prefix.length()), number.doubleValue());
            }
        }
        return result;
    }

    @Override
    public void set(final String key, final Object value) {
        values.put(key, value);
    }
}
