/*
 * Signals returned by BotService.signals. id() lowercases the constant name with the root locale,
 * so NAME_ENTROPY gives name_entropy.
 */
package org.talrilio.api.bot;

import java.util.Locale;

public enum BotSignal {
    CONNECTION_RATE,
    ADDRESS_LIMIT,
    LOCKDOWN,
    NAME_PATTERN,
    NAME_ENTROPY,
    NAME_LENGTH,
    NAME_DIGITS,
    NO_ACTIVITY,
    STRAIGHT_LINE,
    ZERO_ROTATION,
    CAPTCHA_TIMEOUT,
    CAPTCHA_FAILED;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
