/*
 * Groups checks. id() is the constant name lowercased with the root locale.
 */
package org.talrilio.api.check;

import java.util.Locale;

public enum CheckCategory {
    MOVEMENT,
    COMBAT,
    INTERACTION,
    CHAT,
    BOT,
    WORLD,
    CUSTOM;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
