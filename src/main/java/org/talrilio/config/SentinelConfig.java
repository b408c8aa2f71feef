/*
 * Reads the plugin configuration in two ways. Scalar getters look up the stored source live on
 * each call. Structured parts (per-check settings, the punishment ladder, blocked name patterns,
 * hidden blocks, expected ore ratios and replacement blocks) are parsed into fields by load. Each
 * load first clears its warnings, then appends one message for every problem it skips or defaults,
 * so warnings reflects only the most recent load. Accessors hand out copies, so callers cannot
 * change the parsed state.
 */
package org.talrilio.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view over the plugin configuration. Raw lookups read the source
 * directly, while structured sections are parsed on every load.
 */
public final class SentinelConfig {
    public enum CaptchaMode { CHAT, GUI }

    /**
     * Keyed by lower-cased check name, and CheckConfig objects are reused across loads, so
     * references held elsewhere see reloaded values.
     */
    private final Map<String, CheckConfig> checks = new ConcurrentHashMap<>();
    private final List<PunishmentRule> ladder = new ArrayList<>();
    private final List<Pattern> blockedNames = new ArrayList<>();
    private final Set<Material> hiddenBlocks = EnumSet.noneOf(Material.class);
    private final Map<Material, Double> expectedOreRatio = new EnumMap<>(Material.class);
    private final List<String> warnings = new ArrayList<>();

    /**
     * Stays null until the first load, and until then every scalar getter returns its fallback.
     */
    private FileConfiguration source;

    private CaptchaMode captchaMode = CaptchaMode.CHAT;
    private Material replacementOverworld = Material.STONE;
    private Material replacementDeepslate = Material.DEEPSLATE;
    private Material replacementNether = Material.NETHERRACK;

    public void load(final FileConfiguration config) {
        // The source is set before any parsing, because the text() calls below must read the new
        // configuration.
        source = config;
        warnings.clear();

        // Unknown top-level keys only add a warning; loading still goes on.
        for (String key : config.getKeys(false)) {
            if (!List.of("general", "alerts", "logging", "performance", "exemptions",
                "punishments", "checks", "bot", "xray").contains(key)) {
                warnings.add("unknown top level section: " + key);
            }
        }

        loadChecks(config.getConfigurationSection("checks"));
        loadLadder(config.getMapList("punishments.ladder"));
        loadNamePatterns(config.getStringList("bot.names.blocked-patterns"));
        loadHiddenBlocks(config.getStringList("xray.obfuscation.hidden-blocks"));
        loadExpectedRatios(config.getConfigurationSection("xray.analytics.expected-ore-ratio"));

        // Only "gui" in any case selects GUI; any other value, typos included, gives CHAT without
        // a warning.
        captchaMode = "gui".equalsIgnoreCase(text("bot.captcha.mode", "chat")) ? CaptchaMode.GUI : CaptchaMode.CHAT;
        // Each replacement that does not resolve to a block adds a warning and keeps its built-in
        // default.
        replacementOverworld = material(text("xray.obfuscation.replacement-overworld", "STONE"), Material.STONE);
        replacementDeepslate = material(text("xray.obfuscation.replacement-deepslate", "DEEPSLATE"),
            Material.DEEPSLATE);
        replacementNether = material(text("xray.obfuscation.replacement-nether", "NETHERRACK"),
            Material.NETHERRACK);
    }

    public boolean flag(final String path, final boolean fallback) {
        return source == null ? fallback : source.getBoolean(path, fallback);
    }

    public int integer(final String path, final int fallback) {
        return source == null ? fallback : source.getInt(path, fallback);
    }

    public long duration(final String path, final long fallback) {
        return source == null ? fallback : source.getLong(path, fallback);
    }

    public double number(final String path, final double fallback) {
        return source == null ? fallback : source.getDouble(path, fallback);
    }

    public String text(final String path, final String fallback) {
        if (source == null) {
            return fallback;
        }
        String value = source.getString(path, fallback);
        // A null from the source is turned into the fallback, so callers passing a non-null
        // fallback never get null.
        return value == null ? fallback : value;
    }

    public List<String> list(final String path) {
        return source == null ? List.of() : source.getStringList(path);
    }

    public CheckConfig check(final String name) {
        // The name is lower-cased, so "Speed" and "speed" share one entry; an unseen name creates
        // a CheckConfig that keeps its defaults.
        return checks.computeIfAbsent(name.toLowerCase(Locale.ROOT), CheckConfig::new);
    }

    public List<PunishmentRule> ladder() {
        // Returns an immutable snapshot; a later load replaces the contents but does not change a
        // list already returned.
        return List.copyOf(ladder);
    }

    public List<Pattern> blockedNames() {
        return List.copyOf(blockedNames);
    }

    public Set<Material> hiddenBlocks() {
        return Set.copyOf(hiddenBlocks);
    }

    public boolean hidden(final Material material) {
        // Reads the live set without copying, unlike hiddenBlocks().
        return hiddenBlocks.contains(material);
    }

    public double expectedOreRatio(final Material material) {
        // Materials with no configured ratio read as 0.0.
        return expectedOreRatio.getOrDefault(material, 0.0D);
    }

    public CaptchaMode captchaMode() {
        return captchaMode;
    }

    public Material replacementOverworld() {
        return replacementOverworld;
    }

    public Material replacementDeepslate() {
        return replacementDeepslate;
    }

    public Material replacementNether() {
        return replacementNether;
    }

    /** Problems found in the configuration during the last load. */
    public List<String> warnings() {
        return List.copyOf(warnings);
    }

    private void loadChecks(final ConfigurationSection section) {
        // A check whose section is gone loads none, so it falls back to its defaults.
        checks.forEach((name, check) -> {
            if (section == null || section.getConfigurationSection(name) == null) {
                check.load(null);
            }
        });
        if (section == null) {
            warnings.add("section 'checks' is missing, every check falls back to its defaults");
            return;
        }
        for (String key : section.getKeys(false)) {
            check(key).load(section.getConfigurationSection(key));
        }
    }

    private void loadLadder(final List<Map<?, ?>> rules) {
        ladder.clear();
        for (Map<?, ?> rule : rules) {
            Object violations = rule.get("violations");
            Object action = rule.get("action");
            // An entry needs a numeric `violations` and a non-null `action`; anything else is
            // skipped with a warning, and so is a quoted number.
            if (!(violations instanceof Number number) || action == null) {
                warnings.add("punishments.ladder has an entry without 'violations' or 'action'");
                continue;
            }
            Object value = rule.get("value");
            // The action is lower-cased, and a missing `value` becomes an empty string.
            ladder.add(new PunishmentRule(number.doubleValue(),
                String.valueOf(action).toLowerCase(Locale.ROOT),
                value == null ? "" : String.valueOf(value)));
        }
        // Sorted ascending by threshold, so entries written at 80 and then 20 come out as [20,
        // 80]; the sort is stable, so equal thresholds keep their file order.
        ladder.sort((left, right) -> Double.compare(left.violations(), right.violations()));
    }

    private void loadNamePatterns(final List<String> patterns) {
        blockedNames.clear();
        for (String raw : patterns) {
            try {
                // Each pattern compiles on its own, so one bad regex is skipped with a warning
                // while the others still load.
                blockedNames.add(Pattern.compile(raw));
            } catch (PatternSyntaxException exception) {
                warnings.add("invalid bot.names pattern: " + raw);
            }
        }
    }

    private void loadHiddenBlocks(final List<String> materials) {
        hiddenBlocks.clear();
        for (String raw : materials) {
            Material parsed = Material.matchMaterial(raw);
            // Names that resolve to a non-block material are rejected just like unknown names.
            if (parsed == null || !parsed.isBlock()) {
                warnings.add("unknown hidden block: " + raw);
                continue;
            }
            hiddenBlocks.add(parsed);
        }
    }

    private void loadExpectedRatios(final ConfigurationSection section) {
        expectedOreRatio.clear();
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Material parsed = Material.matchMaterial(key);
            // Unlike hidden blocks, any known material is accepted here, whether or not it is a
            // block.
            if (parsed == null) {
                warnings.add("unknown expected-ore-ratio entry: " + key);
                continue;
            }
            expectedOreRatio.put(parsed, section.getDouble(key));
        }
    }

    private Material material(final String raw, final Material fallback) {
        Material parsed = Material.matchMaterial(raw);
        if (parsed == null || !parsed.isBlock()) {
            warnings.add("unknown replacement block: " + raw);
            return fallback;
        }
        return parsed;
    }
}
