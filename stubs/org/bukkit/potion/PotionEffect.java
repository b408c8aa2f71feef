// Stand-in for a Paper potion effect: a type, a duration in ticks and an amplifier (0 is level I).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier,
                           boolean ambient, boolean particles, boolean icon) {

    public PotionEffect(final PotionEffectType type, final int duration, final int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }
}
