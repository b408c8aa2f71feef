/*
 * Declares the single entry point to the plugin's services: one accessor each for checks,
 * violations, exemptions, punishments, bots and xray, plus player profile lookups, a health flag
 * and reload.
 */
package org.talrilio.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.talrilio.api.bot.BotService;
import org.talrilio.api.check.CheckRegistry;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.exempt.ExemptionService;
import org.talrilio.api.punish.PunishmentRegistry;
import org.talrilio.api.violation.ViolationService;
import org.talrilio.api.xray.XrayService;

public interface SentinelApi {

    String version();

    CheckRegistry checks();

    ViolationService violations();

    ExemptionService exemptions();

    PunishmentRegistry punishments();

    BotService bots();

    XrayService xray();

    /**
     * Looking up a profile by Player returns one directly, while lookup by UUID returns an
     * Optional, so UUID callers must handle an absent profile.
     */
    PlayerProfile profile(Player player);

    Optional<PlayerProfile> profile(UUID uuid);

    Collection<? extends PlayerProfile> profiles();

    boolean serverHealthy();

    void reload();
}
