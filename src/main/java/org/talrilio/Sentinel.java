/*
 * Builds and owns every module of the plugin (checks, violations, punishments, bot guard, x-ray
 * engine, menus) and exposes them through the SentinelApi methods and through concrete accessors
 * for listeners and commands. The constructor creates the services in dependency order. Start then
 * loads configuration and persisted data before the tick monitor, default checks and online
 * players are set up, and stop tears these down. Config and messages are single shared objects
 * handed to most services, so reload refreshes them in place instead of rebuilding anything. The
 * three tick methods are the periodic entry points through which services do their scheduled work.
 */
package org.talrilio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.talrilio.api.SentinelApi;
import org.talrilio.api.bot.BotService;
import org.talrilio.api.check.CheckRegistry;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.exempt.ExemptionService;
import org.talrilio.api.punish.PunishmentRegistry;
import org.talrilio.api.violation.ViolationService;
import org.talrilio.api.xray.XrayService;
import org.talrilio.bot.BotGuard;
import org.talrilio.bot.VerifiedStore;
import org.talrilio.check.CheckManager;
import org.talrilio.checks.chat.ChatSpamCheck;
import org.talrilio.checks.chat.CommandSpamCheck;
import org.talrilio.checks.combat.AimCheck;
import org.talrilio.checks.combat.AutoClickerCheck;
import org.talrilio.checks.combat.KillAuraCheck;
import org.talrilio.checks.combat.ReachCheck;
import org.talrilio.checks.interaction.FastBreakCheck;
import org.talrilio.checks.interaction.FastPlaceCheck;
import org.talrilio.checks.interaction.InventoryCheck;
import org.talrilio.checks.interaction.NukerCheck;
import org.talrilio.checks.interaction.ScaffoldCheck;
import org.talrilio.checks.movement.FlightCheck;
import org.talrilio.checks.movement.InvalidMotionCheck;
import org.talrilio.checks.movement.JesusCheck;
import org.talrilio.checks.movement.NoFallCheck;
import org.talrilio.checks.movement.SpeedCheck;
import org.talrilio.checks.movement.StepCheck;
import org.talrilio.checks.movement.TimerCheck;
import org.talrilio.config.Messages;
import org.talrilio.config.SentinelConfig;
import org.talrilio.exempt.Exemptions;
import org.talrilio.menu.MenuService;
import org.talrilio.player.PlayerManager;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.punish.Punishments;
import org.talrilio.util.TickMonitor;
import org.talrilio.violation.AlertService;
import org.talrilio.violation.ViolationLogger;
import org.talrilio.violation.Violations;
import org.talrilio.xray.MiningAnalytics;
import org.talrilio.xray.OreIndex;
import org.talrilio.xray.XrayEngine;

/**
 * Composition root that wires every module together.
 *
 * <p>It is the single object the plugin holds and the whole API surface is
 * expressed as operations on it.
 */
public final class Sentinel implements SentinelApi {

    private final Plugin plugin;
    private final Logger logger;

    /**
     * Services built in the constructor all hold this one instance, which reload fills in place;
     * values are only loaded once start calls reload.
     */
    private final SentinelConfig config = new SentinelConfig();
    private final Messages messages = new Messages();
    private final TickMonitor ticks;

    private final PlayerManager players;
    private final Exemptions exemptions;
    private final AlertService alerts;
    private final ViolationLogger violationLog;
    private final Punishments punishments;
    private final Violations violations;
    private final CheckManager checks;

    private final VerifiedStore verifiedStore;
    private final BotGuard bots;

    private final OreIndex oreIndex;
    private final MiningAnalytics analytics;
    private final XrayEngine xray;

    private final MenuService menus;

    public Sentinel(final Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // Built before the services below because Exemptions, Violations and the lag check all
        // take it.
        this.ticks = new TickMonitor(plugin);

        // Each service receives only those built above it. For example, Violations needs alerts,
        // the log, punishments and ticks, so it is created after all four.
        this.players = new PlayerManager(config);
        this.exemptions = new Exemptions(config, ticks);
        this.alerts = new AlertService(config, messages, players, logger);
        this.violationLog = new ViolationLogger(plugin.getDataFolder().toPath(), config, logger);
        this.punishments = new Punishments(plugin, config, messages, alerts, logger);
        this.violations = new Violations(config, players, alerts, violationLog, punishments, ticks);
        this.checks = new CheckManager(config, violations, logger);

        // Stored as verified.yml in the plugin's data folder, and read only when start calls load.
        this.verifiedStore = new VerifiedStore(new File(plugin.getDataFolder(), "verified.yml"), logger);
        this.bots = new BotGuard(plugin, config, messages, alerts, verifiedStore);

        this.oreIndex = new OreIndex(plugin, config);
        this.analytics = new MiningAnalytics(config, alerts);
        this.xray = new XrayEngine(plugin, config, oreIndex, analytics);

        this.menus = new MenuService(plugin);

        // CheckManager needs violations at construction, so the link from violations back to the
        // checks can only be made here, once both exist.
        violations.attach(checks);
    }

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------

    public void start() {
        // Reload must run first, because the min-tps lookup below (17 when the key is unset) and
        // the services read configuration that reload loads.
        reload();
        verifiedStore.load();
        ticks.start(config.number("performance.min-tps", 17D));
        // Skipped when the registry already holds any check, so a repeated start adds no
        // duplicates.
        registerDefaultChecks();
        // Players already online, as when the plugin is enabled on a running server, get no join
        // event, so they are added here.
        for (final Player online : Bukkit.getOnlinePlayers()) {
            players.add(online);
        }
    }

    public void stop() {
        // Ticks stop first, then pending log and verified entries are written before in-memory
        // state is reset; the player registry is cleared last.
        ticks.stop();
        violationLog.flush();
        verifiedStore.save();
        bots.reset();
        xray.reset();
        menus.closeAll();
        players.clear();
    }

    @Override
    public void reload() {
        // reloadConfig re-reads config.yml from disk, and config.load copies it into the shared
        // SentinelConfig so every service sees the new values without being rebuilt.
        plugin.reloadConfig();
        config.load(plugin.getConfig());
        // The prefix comes from general.prefix; when that key is absent, no prefix is used.
        messages.load(loadMessages(), config.text("general.prefix", ""));
        // Warnings collected while loading are only logged, so a bad value does not stop the
        // reload.
        for (final String warning : config.warnings()) {
            logger.warning("config: " + warning);
        }
        // Alert state and the ore index are cleared and the violation log rotated, so nothing
        // built under the old settings carries over.
        alerts.clear();
        oreIndex.clear();
        violationLog.rotate();
    }

    @Override
    public String version() {
        return plugin.getPluginMeta().getVersion();
    }

    // ----------------------------------------------------------------------
    // SentinelApi
    // ----------------------------------------------------------------------

    @Override
    public CheckRegistry checks() {
        return checks;
    }

    @Override
    public ViolationService violations() {
        return violations;
    }

    @Override
    public ExemptionService exemptions() {
        return exemptions;
    }

    @Override
    public PunishmentRegistry punishments() {
        return punishments;
    }

    @Override
    public BotService bots() {
        return bots;
    }

    @Override
    public XrayService xray() {
        return xray;
    }

    @Override
    public PlayerProfile profile(final Player player) {
        return players.get(player);
    }

    @Override
    public Optional<PlayerProfile> profile(final UUID uuid) {
        // Optional is not covariant, so the map re-types the found player as a PlayerProfile to
        // match the declared return type.
        return players.find(uuid).map(p -> (PlayerProfile) p);
    }

    @Override
    public Collection<? extends PlayerProfile> profiles() {
        return players.all();
    }

    @Override
    public boolean serverHealthy() {
        // Healthy unless TickMonitor.lagging reports true for the configured grace, which is 2500
        // ms when performance.lag-grace-millis is unset.
        return !ticks.lagging(config.duration("performance.lag-grace-millis", 2500L));
    }

    // ----------------------------------------------------------------------
    // Wiring accessors used by listeners and command handlers
    // ----------------------------------------------------------------------

    public Plugin plugin() {
        // Unlike the SentinelApi methods, these return the concrete classes, giving listeners and
        // commands the full types.
        return plugin;
    }

    public SentinelConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public PlayerManager players() {
        return players;
    }

    public Exemptions exempt() {
        return exemptions;
    }

    public AlertService alerts() {
        return alerts;
    }

    public ViolationLogger violationLog() {
        return violationLog;
    }

    public Violations violationService() {
        return violations;
    }

    public CheckManager checkManager() {
        return checks;
    }

    public BotGuard botGuard() {
        return bots;
    }

    public VerifiedStore verifiedStore() {
        return verifiedStore;
    }

    public OreIndex oreIndex() {
        return oreIndex;
    }

    public MiningAnalytics analytics() {
        return analytics;
    }

    public XrayEngine xrayEngine() {
        return xray;
    }

    public MenuService menus() {
        return menus;
    }

    public TickMonitor ticks() {
        return ticks;
    }

    // ----------------------------------------------------------------------
    // Scheduled work
    // ----------------------------------------------------------------------

    /** Once per second: violation decay, the bot guard, log flushing. */
    public void secondTick() {
        // Log entries are flushed and the verified store saved every second, not only on stop.
        violations.decay();
        bots.tick(players.all());
        violationLog.flush();
        verifiedStore.save();
        // Each profile's mining state is pruned against the current wall-clock time, read again
        // for every profile.
        for (final SentinelPlayer profile : players.all()) {
            profile.miningState().prune(System.currentTimeMillis());
        }
    }

    /** Every five ticks: per-player tick checks driven from the main thread. */
    public void checkTick() {
        // Only players held by the manager are checked; each one's tick logic runs through
        // dispatchTick.
        for (final SentinelPlayer profile : players.all()) {
            checks.dispatchTick(profile);
        }
    }

    /** On its own interval: x-ray engine updates. */
    public void xrayTick() {
        // The engine receives the whole player collection in one call rather than one player at a
        // time.
        xray.tick(players.all());
    }

    /**
     * Registers the built-in checks under this plugin in four groups: movement, combat,
     * interaction and chat. InvalidMotionCheck and the two chat checks are built without the
     * exemption service.
     */
    private void registerDefaultChecks() {
        if (!checks.all().isEmpty()) {
            return;
        }
        checks.register(plugin, new SpeedCheck(exemptions));
        checks.register(plugin, new FlightCheck(exemptions));
        checks.register(plugin, new NoFallCheck(exemptions));
        checks.register(plugin, new StepCheck(exemptions));
        checks.register(plugin, new JesusCheck(exemptions));
        checks.register(plugin, new TimerCheck(exemptions));
        checks.register(plugin, new InvalidMotionCheck());

        checks.register(plugin, new ReachCheck(exemptions));
        checks.register(plugin, new KillAuraCheck(exemptions));
        checks.register(plugin, new AutoClickerCheck(exemptions));
        checks.register(plugin, new AimCheck(exemptions));

        checks.register(plugin, new FastBreakCheck(exemptions));
        checks.register(plugin, new NukerCheck(exemptions));
        checks.register(plugin, new FastPlaceCheck(exemptions));
        checks.register(plugin, new ScaffoldCheck(exemptions));
        checks.register(plugin, new InventoryCheck(exemptions));

        checks.register(plugin, new ChatSpamCheck());
        checks.register(plugin, new CommandSpamCheck());
    }

    /**
     * Loads {@code messages.yml}, layering the embedded defaults underneath so
     * that a key absent from an outdated file on disk still resolves. The
     * defaults are used read-only; the file on disk is never rewritten.
     */
    private YamlConfiguration loadMessages() {
        // saveResource with replace set to false copies the bundled file only when none exists, so
        // edits on disk are kept.
        final File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        final YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        // Without this, getKeys lists only the file's own keys and the defaults would never be read.
        loaded.options().copyDefaults(true);
        // getResource returns null when the jar has no messages.yml; then only keys present in the
        // disk file resolve.
        try (InputStream bundled = plugin.getResource("messages.yml")) {
            if (bundled != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (final IOException exception) {
            // Try-with-resources closes the bundled stream; an IOException is only logged, and the
            // file loaded from disk is still returned.
            logger.warning("could not read the bundled messages.yml: " + exception.getMessage());
        }
        return loaded;
    }
}
