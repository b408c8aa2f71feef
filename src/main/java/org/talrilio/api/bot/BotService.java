/*
 * Declares the bot-protection service: lockdown state, connection and captcha counts, per-UUID
 * verification, and scoring of a PlayerProfile as a double alongside a set of BotSignal values.
 */
package org.talrilio.api.bot;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.talrilio.api.data.PlayerProfile;

public interface BotService {

    boolean enabled();

    boolean lockdown();

    void lockdown(long durationMillis);

    long blockedConnections();

    int pendingCaptchas();

    boolean verified(UUID uuid);

    void verify(UUID uuid);

    void unverify(UUID uuid);

    void requestCaptcha(Player player);

    boolean verifying(Player player);

    double score(PlayerProfile profile);

    Set<BotSignal> signals(PlayerProfile profile);
}
