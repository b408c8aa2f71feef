/*
 * Builds and registers the Brigadier command tree for "/sentinel", with "sn" as an alias. Each
 * subcommand maps to a handler that reads the sender, resolves any argument and calls a service on
 * the shared Sentinel instance. The handler then replies through message keys from
 * sentinel.messages(). Handlers return 1 on success and 0 when the sender or argument is unusable.
 * The player argument is resolved through target() against sentinel.players(). Tab completion
 * offers check names or online player names.
 */
package org.talrilio.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talrilio.Sentinel;
import org.talrilio.api.check.Check;
import org.talrilio.api.xray.XraySuspect;
import org.talrilio.menu.Screens;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;

public final class SentinelCommand {

    /**
     * Every service the handlers use is looked up through this instance at call time, so nothing
     * is cached across a reload.
     */
    private final Sentinel sentinel;

    public SentinelCommand(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    /**
     * Must be given the Paper command registrar. The tree is built once here, and the description
     * and alias list go straight to the registrar.
     */
    public void register(final Commands commands) {
        commands.register(build().build(), "Sentinel administration", List.of("sn"));
    }

    /**
     * The permission requirement sits on the root literal, so senders without sentinel.admin
     * cannot reach any child node. A bare "/sentinel" runs info. For alerts and verbose, the bare
     * form passes null, which means flip, while on and off pass an explicit state.
     */
    private LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("sentinel")
                .requires(source -> source.getSender().hasPermission("sentinel.admin"))
                .executes(this::info)
                .then(Commands.literal("reload").executes(this::reload))
                .then(Commands.literal("menu").executes(this::menu))
                .then(Commands.literal("checks").executes(this::checks))
                .then(Commands.literal("alerts")
                        .executes(context -> toggleAlerts(context, null))
                        .then(Commands.literal("on").executes(context -> toggleAlerts(context, true)))
                        .then(Commands.literal("off").executes(context -> toggleAlerts(context, false))))
                .then(Commands.literal("verbose")
                        .executes(context -> toggleVerbose(context, null))
                        .then(Commands.literal("on").executes(context -> toggleVerbose(context, true)))
                        .then(Commands.literal("off").executes(context -> toggleVerbose(context, false))))
                .then(Commands.literal("check")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(checkSuggestions())
                                .then(Commands.literal("on").executes(context -> toggleCheck(context, true)))
                                .then(Commands.literal("off").executes(context -> toggleCheck(context, false)))))
                .then(Commands.literal("violations")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(playerSuggestions())
                                .executes(this::violations)))
                .then(Commands.literal("clear")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(playerSuggestions())
                                .executes(this::clear)))
                .then(Commands.literal("xray")
                        .then(Commands.literal("top").executes(this::xrayTop))
                        .then(Commands.literal("report")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(playerSuggestions())
                                        .executes(this::xrayReport)))
                        .then(Commands.literal("reveal")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(playerSuggestions())
                                        .executes(this::xrayReveal)))
                        .then(Commands.literal("hide")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(playerSuggestions())
                                        .executes(this::xrayHide))))
                .then(Commands.literal("bot")
                        .then(Commands.literal("status").executes(this::botStatus))
                        .then(Commands.literal("lockdown").executes(this::botLockdown))
                        .then(Commands.literal("verify")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(playerSuggestions())
                                        .executes(this::botVerify)))
                        .then(Commands.literal("captcha")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(playerSuggestions())
                                        .executes(this::botCaptcha))));
    }

    /**
     * Fills the placeholders in a MiniMessage-style template: plugin version, number of registered
     * checks, number of tracked profiles, and TPS rounded to two decimals.
     */
    private int info(final CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        sender.sendMessage(Text.parse(sentinel.messages().prefix()
                        + "<gray>version <white><version></white>, checks <white><checks></white>, profiles "
                        + "<white><profiles></white>, tps <white><tps>",
                "version", sentinel.version(),
                "checks", String.valueOf(sentinel.checkManager().all().size()),
                "profiles", String.valueOf(sentinel.players().all().size()),
                "tps", Text.round(sentinel.ticks().tps(), 2)));
        return 1;
    }

    /**
     * The reported milliseconds cover the whole of sentinel.reload(), measured with the wall clock
     * before and after it.
     */
    private int reload(final CommandContext<CommandSourceStack> context) {
        long started = System.currentTimeMillis();
        sentinel.reload();
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("reloaded",
                "ms", String.valueOf(System.currentTimeMillis() - started)));
        return 1;
    }

    /**
     * Only a Player can open the inventory screen. The console and command blocks get a usage
     * message and a 0 result.
     */
    private int menu(final CommandContext<CommandSourceStack> context) {
        if (context.getSource().getSender() instanceof Player player) {
            Screens.main(sentinel, player);
            return 1;
        }
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("usage",
                "usage", "/sentinel menu (in game only)"));
        return 0;
    }

    /**
     * Prints a header with the count, then one line per check. The message key is chosen by the
     * check's enabled state, so the two states can be styled differently.
     */
    private int checks(final CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        sender.sendMessage(sentinel.messages().prefixed("checks-header",
                "count", String.valueOf(sentinel.checkManager().all().size())));
        for (Check check : sentinel.checkManager().all()) {
            sender.sendMessage(sentinel.messages().get(
                    check.enabled() ? "checks-entry-enabled" : "checks-entry-disabled",
                    "check", check.name(),
                    "category", check.category().id()));
        }
        return 1;
    }

    /**
     * Shares toggle() with verbose. The boolean selects which profile flag and which message keys
     * are used.
     */
    private int toggleAlerts(final CommandContext<CommandSourceStack> context, final Boolean target) {
        return toggle(context, target, true);
    }

    private int toggleVerbose(final CommandContext<CommandSourceStack> context, final Boolean target) {
        return toggle(context, target, false);
    }

    /**
     * Only in-game players have a profile to change, so other senders get a usage line naming the
     * subcommand.
     */
    private int toggle(final CommandContext<CommandSourceStack> context, final Boolean target, final boolean alerts) {
        if (!(context.getSource().getSender() instanceof Player player)) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("usage",
                    "usage", "/sentinel " + (alerts ? "alerts" : "verbose") + " (in game only)"));
            return 0;
        }
        SentinelPlayer profile = sentinel.players().get(player);
        boolean current = alerts ? profile.alertsEnabled() : profile.verboseEnabled();
        // A null target flips the current value: alerts on with no argument becomes off. An
        // explicit true or false is applied even if it matches the current state.
        boolean next = target == null ? !current : target;

        if (alerts) {
            profile.alertsEnabled(next);
        } else {
            profile.verboseEnabled(next);
        }
        // The reply key is built from the mode and the new state, for example "verbose-" + "off"
        // gives "verbose-off".
        player.sendMessage(sentinel.messages().prefixed((alerts ? "alerts-" : "verbose-") + (next ? "on" : "off")));
        return 1;
    }

    /**
     * Changes the check's enabled flag through its settings object. An unknown name returns 0 and
     * echoes the typed name.
     */
    private int toggleCheck(final CommandContext<CommandSourceStack> context, final boolean enabled) {
        String name = StringArgumentType.getString(context, "name");
        Optional<Check> check = sentinel.checkManager().find(name);
        if (check.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("check-not-found",
                    "check", name));
            return 0;
        }
        check.get().settings().enabled(enabled);
        // The confirmation uses the check's own name, which may differ in case or form from what
        // was typed.
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("check-toggled",
                "check", check.get().name(), "state", enabled ? "on" : "off"));
        return 1;
    }

    /**
     * A missing player returns 0. A player with no violations gets a distinct message but still
     * counts as success. Otherwise one line per check shows the level rounded to one decimal.
     */
    private int violations(final CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            sender.sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        // Entries print in the iteration order of the returned map.
        Map<String, Double> snapshot = profile.get().violationSnapshot();
        if (snapshot.isEmpty()) {
            sender.sendMessage(sentinel.messages().prefixed("violations-empty", "player", profile.get().name()));
            return 1;
        }
        sender.sendMessage(sentinel.messages().prefixed("violations-header", "player", profile.get().name()));
        for (Map.Entry<String, Double> entry : snapshot.entrySet()) {
            sender.sendMessage(sentinel.messages().get("violations-entry",
                    "check", entry.getKey(), "vl", Text.round(entry.getValue(), 1)));
        }
        return 1;
    }

    /**
     * Clears through the violation service rather than the profile itself, so any bookkeeping that
     * service owns is reset too.
     */
    private int clear(final CommandContext<CommandSourceStack> context) {
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        sentinel.violationService().clear(profile.get());
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("violations-cleared",
                "player", profile.get().name()));
        return 1;
    }

    /**
     * Suspects are printed in the order analytics returns them, with score rounded to one decimal
     * and the block count as an integer.
     */
    private int xrayTop(final CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        List<XraySuspect> suspects = sentinel.analytics().suspects();
        if (suspects.isEmpty()) {
            sender.sendMessage(sentinel.messages().prefixed("xray-suspects-empty"));
            return 1;
        }
        sender.sendMessage(sentinel.messages().prefixed("xray-suspects-header"));
        for (XraySuspect suspect : suspects) {
            sender.sendMessage(sentinel.messages().get("xray-suspects-entry",
                    "player", suspect.playerName(),
                    "score", Text.round(suspect.score(), 1),
                    "blocks", String.valueOf(suspect.blocks())));
        }
        return 1;
    }

    /**
     * Prints a header, then one key and value line per statistic from the player's mining data.
     * The figures are followed by a count of each ore mined.
     */
    private int xrayReport(final CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            sender.sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        SentinelPlayer found = profile.get();
        sender.sendMessage(sentinel.messages().prefixed("xray-report-header", "player", found.name()));
        report(sender, "blocks", String.valueOf(found.mining().totalBlocks()));
        report(sender, "ores", String.valueOf(found.mining().totalOres()));
        // Ratios are fractions scaled to percent: 0.01234 is shown as 1.23%. The ore ratio keeps
        // two decimals and the other ratios keep one.
        report(sender, "ore ratio", Text.round(found.mining().oreRatio() * 100.0, 2) + "%");
        report(sender, "tunnel ratio", Text.round(found.mining().tunnelRatio() * 100.0, 1) + "%");
        report(sender, "beeline ratio", Text.round(found.mining().beelineRatio() * 100.0, 1) + "%");
        report(sender, "deep ratio", Text.round(found.mining().deepRatio() * 100.0, 1) + "%");
        report(sender, "score", Text.round(found.mining().score(), 1));
        // Comes from the xray engine for the live Player, not from the mining profile.
        report(sender, "hidden blocks", String.valueOf(sentinel.xrayEngine().hiddenCount(found.player())));
        for (Map.Entry<Material, Integer> entry : found.mining().ores().entrySet()) {
            // Material names are lowercased with Locale.ROOT, so DIAMOND_ORE prints as diamond_ore
            // whatever the server locale is.
            report(sender, entry.getKey().name().toLowerCase(Locale.ROOT), String.valueOf(entry.getValue()));
        }
        return 1;
    }

    /**
     * Applies to every block the engine tracks for that player, then confirms to the sender.
     */
    private int xrayReveal(final CommandContext<CommandSourceStack> context) {
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        sentinel.xrayEngine().revealAll(profile.get().player());
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("xray-revealed",
                "player", profile.get().name()));
        return 1;
    }

    /**
     * The counterpart of reveal, applied through the engine for the resolved player.
     */
    private int xrayHide(final CommandContext<CommandSourceStack> context) {
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        sentinel.xrayEngine().hideAll(profile.get().player());
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("xray-hidden",
                "player", profile.get().name()));
        return 1;
    }

    /**
     * Shows the guard state, pending captchas, blocked connections and lockdown. Remaining
     * lockdown is in milliseconds and is divided by 1000 with truncation, so 29 999 ms shows as
     * 29s.
     */
    private int botStatus(final CommandContext<CommandSourceStack> context) {
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("bot-status",
                "state", sentinel.botGuard().enabled() ? "on" : "off",
                "captchas", String.valueOf(sentinel.botGuard().pendingCaptchas()),
                "blocked", String.valueOf(sentinel.botGuard().blockedConnections()),
                "lockdown", sentinel.botGuard().lockdown()
                        ? (sentinel.botGuard().throttle().lockdownRemaining() / 1000L) + "s" : "no"));
        return 1;
    }

    /**
     * Toggles lockdown. An active lockdown is ended by passing 0. Otherwise
     * bot.connection.lockdown-seconds, default 30, is multiplied by 1000L to give 30 000 ms. The
     * multiply happens in long arithmetic, so large settings do not overflow int. The new status
     * is then shown through botStatus.
     */
    private int botLockdown(final CommandContext<CommandSourceStack> context) {
        boolean active = sentinel.botGuard().lockdown();
        sentinel.botGuard().lockdown(active ? 0L : sentinel.config().integer("bot.connection.lockdown-seconds", 30) * 1000L);
        return botStatus(context);
    }

    /**
     * Marks the UUID as verified in the bot guard, then sets the profile's flags to verified and
     * not verifying, so both views agree.
     */
    private int botVerify(final CommandContext<CommandSourceStack> context) {
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        sentinel.botGuard().verify(profile.get().uuid());
        profile.get().verified(true);
        profile.get().verifying(false);
        context.getSource().getSender().sendMessage(sentinel.messages().prefixed("bot-verified",
                "player", profile.get().name()));
        return 1;
    }

    /**
     * Asks the bot guard to start a captcha for the online player. No confirmation is sent to the
     * command sender.
     */
    private int botCaptcha(final CommandContext<CommandSourceStack> context) {
        Optional<SentinelPlayer> profile = target(context);
        if (profile.isEmpty()) {
            context.getSource().getSender().sendMessage(sentinel.messages().prefixed("player-not-found",
                    "player", StringArgumentType.getString(context, "player")));
            return 0;
        }
        sentinel.botGuard().requestCaptcha(profile.get().player());
        return 1;
    }

    /**
     * Formats one report line through the shared entry key, so every statistic uses the same
     * layout.
     */
    private void report(final CommandSender sender, final String key, final String value) {
        sender.sendMessage(sentinel.messages().get("xray-report-entry", "key", key, "value", value));
    }

    /**
     * Reads the "player" argument, so it may only be called from handlers whose node declares that
     * argument. Brigadier's getString throws when the argument is absent. An empty result means
     * sentinel.players() found no profile for that name.
     */
    private Optional<SentinelPlayer> target(final CommandContext<CommandSourceStack> context) {
        return sentinel.players().find(StringArgumentType.getString(context, "player"));
    }

    /**
     * Suggests every registered check name, read fresh on each request, so checks added by a
     * reload appear.
     */
    private SuggestionProvider<CommandSourceStack> checkSuggestions() {
        return (context, builder) -> {
            for (Check check : sentinel.checkManager().all()) {
                builder.suggest(check.name());
            }
            return builder.buildFuture();
        };
    }

    /**
     * Offers the names of players online at request time. These are the names that target() later
     * looks up.
     */
    private SuggestionProvider<CommandSourceStack> playerSuggestions() {
        return (context, builder) -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                builder.suggest(online.getName());
            }
            return builder.buildFuture();
        };
    }
}
