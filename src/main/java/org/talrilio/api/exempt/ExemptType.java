/*
 * Kinds of exemption, each with a lower-case text id.
 */
package org.talrilio.api.exempt;

import java.util.Locale;

public enum ExemptType {
    JOIN,
    TELEPORT,
    RESPAWN,
    VELOCITY,
    VEHICLE,
    WORLD_CHANGE,
    DAMAGE,
    SLIME,
    FLYING,
    CREATIVE,
    GLIDING,
    RIPTIDE,
    LAG,
    PERMISSION,
    MANUAL;

    /**
     * Locale.ROOT keeps the id independent of the server locale: WORLD_CHANGE gives world_change.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
