/*
 * Per-check configuration returned by Check.Bridge.settings: an enabled flag, decay and violation
 * cap, typed getters that take caller-supplied defaults (except the list and map getters), and a
 * generic set.
 */
package org.talrilio.api.check;

import java.util.List;
import java.util.Map;

public interface CheckSettings {

    String checkName();

    boolean enabled();

    void enabled(boolean value);

    double decayPerSecond();

    double maxViolations();

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    double getDouble(String key, double defaultValue);

    String getString(String key, String defaultValue);

    List<String> getStringList(String key);

    Map<String, Double> getDoubleMap(String key);

    void set(String key, Object value);
}
