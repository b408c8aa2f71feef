/*
 * Turns each violation into a formatted, hoverable staff alert and a console line, under a
 * per-player, per-check cooldown. send() settles throttling first, then builds the alert and
 * verbose components once and delivers them to each profile with alerts toggled on and the
 * sentinel.alerts permission. The cooldown map is the only mutable state, and it gains one entry
 * per player and check pair until clear() empties it. broadcast() reuses the same staff filter for
 * plugin-wide messages, which also go to the console.
 */
package org.talrilio.violation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.talrilio.api.violation.Violation;
import org.talrilio.config.Messages;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.PlayerManager;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;

/** Delivers violation alerts, honouring per-staff toggles and cooldowns. */
public final class AlertService {

    private final SentinelConfig config;
    private final Messages messages;
    private final PlayerManager players;
    private final Logger logger;
    /**
     * Maps "player:check" to the time in milliseconds of the last alert that was not throttled.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();

    public AlertService(final SentinelConfig config, final Messages messages,
                        final PlayerManager players, final Logger logger) {
        this.config = config;
        this.messages = messages;
        this.players = players;
        this.logger = logger;
    }

    public void send(final Violation violation) {
        // With alerts disabled nothing is sent, not even verbose lines or the console entry, and
        // the cooldown is left untouched.
        if (!config.flag("alerts.enabled", true)) {
            return;
        }

        String key = violation.player() + ":" + violation.check();
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(key);
        long cooldown = config.duration("alerts.cooldown-millis", 1500L);
        // The stamp only moves on an unthrottled alert, so the window counts from the last
        // delivered alert: with the 1500 ms default, flags at 0, 1000 and 1600 ms alert at 0 and
        // 1600, while the one at 1000 is throttled.
        boolean throttled = last != null && now - last < cooldown;
        if (!throttled) {
            cooldowns.put(key, now);
        }

        // Text.parse inserts the placeholder values as unparsed text, so only the configured
        // prefix and format can carry formatting tags.
        Component line = Text.parse(messages.prefix() + config.text("alerts.format", ""),
                        "player", violation.playerName(),
                        "check", violation.check(),
                        "vl", Text.round(violation.total(), 1),
                        "category", violation.category(),
                        "ping", String.valueOf(violation.ping()),
                        "tps", Text.round(violation.tps(), 1))
                .hoverEvent(HoverEvent.showText(hover(violation)))
                .clickEvent(ClickEvent.runCommand(
                        "/sentinel violations " + violation.playerName()));

        Component verbose = Text.parse(config.text("alerts.verbose-format", ""),
                "details", violation.details(),
                "player", violation.playerName(),
                "check", violation.check());

        for (SentinelPlayer profile : players.all()) {
            if (!profile.alertsEnabled() || !profile.player().hasPermission("sentinel.alerts")) {
                continue;
            }
            // Verbose staff see every flag, throttled or not, as the alert line followed by the
            // details line; other staff get only unthrottled alert lines.
            if (profile.verboseEnabled()) {
                profile.player().sendMessage(line);
                profile.player().sendMessage(verbose);
            } else if (!throttled) {
                profile.player().sendMessage(line);
            }
        }

        // The console entry follows the same cooldown as non-verbose staff.
        if (config.flag("alerts.console", true) && !throttled) {
            logger.info(violation.playerName() + " failed " + violation.check()
                    + " vl=" + Text.round(violation.total(), 1)
                    + " " + violation.details());
        }
    }

    /** Send a Sentinel broadcast to the console and every alert-enabled staff. */
    public void broadcast(final Component message) {
        // The console receives every broadcast whatever alerts.enabled says, since that flag only
        // gates send().
        Bukkit.getConsoleSender().sendMessage(message);
        for (SentinelPlayer profile : players.all()) {
            if (profile.alertsEnabled()
                    && profile.player().hasPermission("sentinel.alerts")) {
                profile.player().sendMessage(message);
            }
        }
    }

    /** Broadcast a configured message under the shared Sentinel prefix. */
    public void broadcast(final String messageKey, final Object... placeholders) {
        broadcast(messages.prefixed(messageKey, placeholders));
    }

    public void clear() {
        cooldowns.clear();
    }

    /**
     * Shows the violation level to two decimals, one more than the chat line, with the details on
     * the last line.
     */
    private Component hover(final Violation violation) {
        return Text.parse("""
                        <gray>Check <white><check>
                        <gray>Category <white><category>
                        <gray>Violations <white><vl>
                        <gray>Ping <white><ping>ms
                        <gray>TPS <white><tps>
                        <gray><details>""",
                "check", violation.check(),
                "category", violation.category(),
                "vl", Text.round(violation.total(), 2),
                "ping", String.valueOf(violation.ping()),
                "tps", Text.round(violation.tps(), 1),
                "details", violation.details());
    }
}
