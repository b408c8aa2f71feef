/*
 * Runs the bot defences: a name and connection-rate screen before login, a captcha on join, and
 * periodic behaviour scoring that can alert or kick. Each finding fires a SentinelBotEvent first,
 * and cancelling it stops the alert and the kick. BotGuard builds and owns the throttle, the name
 * analyser, the profiler and the captcha service, and it shares the verified store with the
 * captcha service.
 */
package org.talrilio.bot;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.talrilio.api.bot.BotService;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.event.SentinelBotEvent;
import org.talrilio.config.Messages;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;
import org.talrilio.violation.AlertService;

public final class BotGuard implements BotService {

    private final Plugin plugin;
    private final SentinelConfig config;
    private final Messages messages;
    private final AlertService alerts;
    private final ConnectionThrottle throttle;
    private final NameAnalyzer names;
    private final BehaviourProfiler behaviour;
    private final CaptchaService captcha;
    private final VerifiedStore store;

    public BotGuard(Plugin plugin, SentinelConfig config, Messages messages, AlertService alerts, VerifiedStore store) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.alerts = alerts;
        this.store = store;
        this.throttle = new ConnectionThrottle(config);
        this.names = new NameAnalyzer(config);
        this.behaviour = new BehaviourProfiler(config);
        this.captcha = new CaptchaService(plugin, config, messages, store);
    }

    /**
     * Returns a kick message to refuse the connection, or empty to allow it. The throttle is asked
     * only when the name gives no signal, so at most one signal is reported.
     */
    public Optional<String> screen(String playerName, InetAddress address) {
        if (!enabled()) {
            return Optional.empty();
        }
        Optional<BotSignal> signal = names.inspect(playerName);
        if (signal.isEmpty()) {
            signal = throttle.inspect(address);
        }
        if (signal.isEmpty()) {
            return Optional.empty();
        }
        String reason = reasonFor(signal.get());
        // Built as async, so screen must run off the main server thread; Bukkit rejects async
        // events fired from that thread.
        SentinelBotEvent event = new SentinelBotEvent(true, playerName, address, signal.get(), reason);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Optional.empty();
        }
        alerts.broadcast("alert-bot", "player", playerName, "reason", signal.get().id());
        // Uses the event's reason, which a listener may have replaced.
        return Optional.of(event.kickReason());
    }

    public void onJoin(SentinelPlayer player) {
        // Refreshed from the store on every join, before deciding whether a captcha is needed.
        player.verified(store.contains(player.uuid()));
        if (enabled() && captcha.required(player.player())) {
            player.verifying(true);
            captcha.start(player.player());
        }
    }

    public void onQuit(SentinelPlayer player) {
        // Drops captcha state and the movement trail of a player who has left.
        captcha.cancel(player.player());
        behaviour.forget(player.uuid());
    }

    public void onMove(SentinelPlayer player, Location to, double horizontal) {
        behaviour.onMove(player, to, horizontal);
    }

    public void onRotate(SentinelPlayer player, float yawDelta, float pitchDelta) {
        behaviour.onRotate(player, yawDelta, pitchDelta);
    }

    public void tick(Iterable<SentinelPlayer> players) {
        if (!enabled()) {
            return;
        }
        captcha.tick();
        throttle.prune();
        for (SentinelPlayer player : players) {
            if (player.player().hasPermission("sentinel.bypass.bot")) {
                continue;
            }
            // evaluate must run before the signals and score below are read, since it recomputes
            // both.
            behaviour.evaluate(player);
            if (player.signals().isEmpty()) {
                continue;
            }
            double score = player.botScore();
            // With 30 points per signal and the default thresholds, one signal (30) does nothing,
            // two (60) alert and three (90) kick.
            if (score >= config.number("bot.behaviour.kick-score", 85D)) {
                kick(player, player.signals().iterator().next());
            } else if (score >= config.number("bot.behaviour.alert-score", 55D)) {
                // Repeats on every tick while the score stays in this band.
                alerts.broadcast("alert-bot", "player", player.name(), "reason", player.signals().toString());
            }
        }
    }

    public CaptchaService captcha() {
        return captcha;
    }

    public ConnectionThrottle throttle() {
        return throttle;
    }

    @Override
    public boolean enabled() {
        return config.flag("bot.enabled", true);
    }

    @Override
    public boolean lockdown() {
        return throttle.lockdown();
    }

    @Override
    public void lockdown(long millis) {
        throttle.lockdown(millis);
    }

    @Override
    public long blockedConnections() {
        return throttle.blockedCount();
    }

    @Override
    public int pendingCaptchas() {
        return captcha.pendingCount();
    }

    @Override
    public boolean verified(UUID uuid) {
        return store.contains(uuid);
    }

    @Override
    public void verify(UUID uuid) {
        store.add(uuid);
        Player player = Bukkit.getPlayer(uuid);
        // If the player is online with a pending captcha, it is passed at once.
        if (player != null && captcha.pending(player)) {
            captcha.pass(player);
        }
    }

    @Override
    public void unverify(UUID uuid) {
        store.remove(uuid);
    }

    @Override
    public void requestCaptcha(Player player) {
        captcha.start(player);
    }

    @Override
    public boolean verifying(Player player) {
        return captcha.pending(player);
    }

    @Override
    public double score(PlayerProfile profile) {
        return profile.botScore();
    }

    @Override
    public Set<BotSignal> signals(PlayerProfile profile) {
        // Returns a copy, so callers cannot change the player's live set; other profile types get
        // an empty set.
        return profile instanceof SentinelPlayer player
                ? EnumSet.copyOf(player.signals())
                : EnumSet.noneOf(BotSignal.class);
    }

    public void reset() {
        throttle.reset();
        behaviour.clear();
        captcha.clear();
    }

    /**
     * The event is built as synchronous, and its address is null when the player's socket address
     * is unavailable.
     */
    private void kick(SentinelPlayer player, BotSignal signal) {
        String reason = reasonFor(signal);
        SentinelBotEvent event = new SentinelBotEvent(false, player.name(),
                player.player().getAddress() == null ? null : player.player().getAddress().getAddress(), signal, reason);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Cancelling a kick clears every current signal of the player.
            player.signals().clear();
            return;
        }
        alerts.broadcast("alert-bot", "player", player.name(), "reason", signal.id());
        // The kick runs in a scheduled main-thread task, which parses the reason text that
        // listeners may have replaced.
        Bukkit.getScheduler().runTask(plugin, () -> player.player().kick(Text.parse(event.kickReason())));
    }

    /**
     * Name signals map to kick-bot-name and rate signals to kick-bot-rate. Any signal not listed,
     * such as STRAIGHT_LINE, maps to kick-bot-behaviour.
     */
    private String reasonFor(BotSignal signal) {
        return switch (signal) {
            case NAME_PATTERN, NAME_ENTROPY, NAME_LENGTH, NAME_DIGITS -> messages.raw("kick-bot-name");
            case CONNECTION_RATE, ADDRESS_LIMIT -> messages.raw("kick-bot-rate");
            case LOCKDOWN -> messages.raw("kick-bot-lockdown");
            case NO_ACTIVITY -> messages.raw("kick-bot-inactive");
            case CAPTCHA_TIMEOUT -> messages.raw("captcha-timeout");
            case CAPTCHA_FAILED -> messages.raw("captcha-failed");
            default -> messages.raw("kick-bot-behaviour");
        };
    }
}
