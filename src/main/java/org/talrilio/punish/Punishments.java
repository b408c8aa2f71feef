/*
 * Keeps named punishment actions and runs them when a player's violation total climbs a configured
 * ladder. Action ids are lowercased on register, lookup and removal, so case never matters, and
 * the map is concurrent. evaluate picks a ladder rule, records it in the player's storage to avoid
 * repeats, and hands it to execute, which fires a cancellable SentinelPunishEvent before running
 * the action. The four built-in actions are registered in the constructor and can be replaced by
 * registering the same id.
 */
package org.talrilio.punish;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.talrilio.api.event.SentinelPunishEvent;
import org.talrilio.api.punish.PunishmentAction;
import org.talrilio.api.punish.PunishmentContext;
import org.talrilio.api.punish.PunishmentRegistry;
import org.talrilio.api.violation.Violation;
import org.talrilio.config.Messages;
import org.talrilio.config.PunishmentRule;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;
import org.talrilio.violation.AlertService;

public final class Punishments implements PunishmentRegistry {
    private final Map<String, PunishmentAction> actions = new ConcurrentHashMap<>();
    private final Plugin plugin;
    private final SentinelConfig config;
    private final Messages messages;
    private final AlertService alerts;
    private final Logger logger;

    public Punishments(Plugin plugin, SentinelConfig config, Messages messages, AlertService alerts, Logger logger) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.alerts = alerts;
        this.logger = logger;
        registerDefaults();
    }

    /**
     * Registering an existing id replaces its action.
     */
    @Override public void register(String id, PunishmentAction action) { actions.put(id.toLowerCase(Locale.ROOT), action); }
    @Override public boolean unregister(String id) { return actions.remove(id.toLowerCase(Locale.ROOT)) != null; }
    /**
     * Returns a copy, unaffected by later registrations.
     */
    @Override public Set<String> ids() { return Set.copyOf(actions.keySet()); }
    @Override public boolean has(String id) { return actions.containsKey(id.toLowerCase(Locale.ROOT)); }

    @Override
    public void execute(String id, PunishmentContext context) {
        PunishmentAction action = actions.get(id.toLowerCase(Locale.ROOT));
        // Unknown ids are only logged; no event is fired for them.
        if (action == null) {
            logger.warning("unknown punishment action: " + id);
            return;
        }
        SentinelPunishEvent event = new SentinelPunishEvent(id.toLowerCase(Locale.ROOT), context);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Runtime failures in an action are logged instead of reaching the caller; work the action
        // schedules for later runs outside this try.
        try {
            action.execute(context);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "punishment action " + id + " failed", exception);
        }
    }

    public void evaluate(SentinelPlayer player, Violation violation) {
        // highest ladder rule reached by the current total
        PunishmentRule matched = null;
        // Keeps the last rule in ladder order whose threshold the total reaches; with thresholds
        // 5, 10 and 20 and a total of 12, the rule at 10 wins.
        for (PunishmentRule rule : config.ladder()) {
            if (violation.total() >= rule.violations()) {
                matched = rule;
            }
        }
        if (matched == null) {
            return;
        }
        // skip rules already executed for this check
        String executedKey = "punish:" + violation.check();
        Object last = player.storage().get(executedKey);
        // A stored threshold at or above the matched one means this step already ran: after
        // running at 10, a total of 15 is skipped, while reaching 20 runs again.
        if (last instanceof Double previous && previous >= matched.violations()) {
            return;
        }
        // Recorded before executing, so a cancelled or failing action still counts as done for
        // this step.
        player.storage().put(executedKey, matched.violations());
        execute(matched.action(), new PunishmentContext(player, violation, matched.violations(), matched.value()));
        // Unless disabled, any action other than alert zeroes the check's violations and clears
        // the marker, so the ladder starts again from the bottom; alert leaves both, so the total
        // keeps climbing.
        if (config.flag("punishments.reset-violations", true) && !"alert".equals(matched.action())) {
            player.setViolation(violation.check(), 0.0D);
            player.storage().remove(executedKey);
        }
    }

    private void registerDefaults() {
        register("alert", context -> alerts.send(context.violation()));
        register("command", context -> {
            // Blank results are dropped; otherwise the command is dispatched as the console from a
            // task on the scheduler.
            String command = fill(context.value(), context.violation());
            if (command.isBlank()) return;
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        });
        register("kick", context -> {
            // An empty value falls back to the kick-bot-behaviour message; the reason is resolved
            // now, and the kick itself runs as a scheduled task.
            String reason = context.value().isBlank() ? messages.raw("kick-bot-behaviour")
                    : fill(context.value(), context.violation());
            Bukkit.getScheduler().runTask(plugin, () -> context.profile().player().kick(Text.parse(reason)));
        });
        // Does nothing, so ladder rules can name an action with no effect.
        register("none", context -> {
        });
    }

    private String fill(String template, Violation violation) {
        // Placeholders for command and kick templates; vl is the total rounded to one decimal
        // place.
        return Text.fill(template,
                "player", violation.playerName(),
                "uuid", violation.player().toString(),
                "check", violation.check(),
                "category", violation.category(),
                "vl", Text.round(violation.total(), 1),
                "details", violation.details());
    }
}
