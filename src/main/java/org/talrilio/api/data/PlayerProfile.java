/*
 * Per-player state exposed to checks: identity, exemptions, accumulated violations, recent
 * movement, rotation and combat figures, mining stats, bot status, alert toggles, and a free-form
 * storage map.
 */
package org.talrilio.api.data;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.talrilio.api.exempt.ExemptType;

public interface PlayerProfile {

    Player player();

    UUID uuid();

    String name();

    String address();

    long joinedAt();

    int ping();

    boolean exempt(ExemptType type);

    /**
     * Exemption is set with an until value, not a duration.
     */
    void exempt(ExemptType type, long until);

    boolean bypassing();

    double violations(String checkName);

    double totalViolations();

    Map<String, Double> violationSnapshot();

    Location lastLocation();

    double lastHorizontal();

    double lastVertical();

    boolean lastOnGround();

    int airTicks();

    int groundTicks();

    float lastYaw();

    float lastPitch();

    double clicksPerSecond();

    long lastAttackAt();

    int recentTargets();

    MiningStats mining();

    double botScore();

    boolean verified();

    boolean verifying();

    boolean alertsEnabled();

    void alertsEnabled(boolean enabled);

    boolean verboseEnabled();

    void verboseEnabled(boolean enabled);

    /**
     * Shared by every check. Check stores its entries under name:key and its buffer under
     * name:#buffer.
     */
    Map<String, Object> storage();
}
