/*
 * Checks a player name against configured rules and returns the signal for the first one it
 * breaks: length bounds, blocked regex patterns, the digit ratio from `Mth.digitRatio`, then the
 * entropy range from `Mth.entropy`. A disabled check, a null name or a blank name yields empty.
 */
package org.talrilio.bot;

import java.util.Optional;
import java.util.regex.Pattern;

import org.talrilio.api.bot.BotSignal;
import org.talrilio.config.SentinelConfig;
import org.talrilio.util.Mth;

public final class NameAnalyzer {

    private final SentinelConfig config;

    public NameAnalyzer(final SentinelConfig config) {
        this.config = config;
    }

    public Optional<BotSignal> inspect(final String name) {
        if (!config.flag("bot.names.enabled", true) || name == null || name.isBlank()) {
            return Optional.empty();
        }
        int length = name.length();
        // With the defaults of 3 and 16, a two-character name such as "ab" gives NAME_LENGTH.
        if (length < config.integer("bot.names.min-length", 3)
                || length > config.integer("bot.names.max-length", 16)) {
            return Optional.of(BotSignal.NAME_LENGTH);
        }
        for (Pattern pattern : config.blockedNames()) {
            // `matches` requires the pattern to cover the whole name, not just part of it.
            if (pattern.matcher(name).matches()) {
                return Optional.of(BotSignal.NAME_PATTERN);
            }
        }
        if (Mth.digitRatio(name) > config.number("bot.names.max-digit-ratio", 0.55)) {
            return Optional.of(BotSignal.NAME_DIGITS);
        }
        double entropy = Mth.entropy(name);
        // The name is flagged when the entropy value falls outside the configured range, either
        // above the maximum or below the minimum.
        if (entropy > config.number("bot.names.max-entropy", 3.9)
                || entropy < config.number("bot.names.min-entropy", 0.0)) {
            return Optional.of(BotSignal.NAME_ENTROPY);
        }
        return Optional.empty();
    }
}
