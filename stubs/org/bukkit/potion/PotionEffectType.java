// Stand-in for the Paper server's potion effect types named by this project.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED,
    SLOWNESS,
    LEVITATION,
    SLOW_FALLING,
    DOLPHINS_GRACE,
    BLINDNESS
}
