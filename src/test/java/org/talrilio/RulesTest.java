/*
 * Loads SentinelConfig from inline YAML strings and from the shipped config.yml resource, then
 * tests the parsed results directly. It covers warnings and fallbacks for bad entries, typed
 * per-check settings that reload into the same object, NameAnalyzer's rules at their bounds, and
 * MiningState's score. The mining cases set blocks in a world and record them one by one, so the
 * score comes only from the blocks' kinds and positions.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.bot.NameAnalyzer;
import org.talrilio.config.CheckConfig;
import org.talrilio.config.PunishmentRule;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.MiningState;

/** Config parsing, the name rules and the mining score, on the classes themselves. */
class RulesTest {

    static SentinelConfig load(final String yaml) {
        SentinelConfig config = new SentinelConfig();
        config.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
        return config;
    }

    /**
     * Reads config.yml from the test classpath; if it is absent, getResourceAsStream gives null
     * and the reader constructor throws.
     */
    static SentinelConfig shipped() {
        SentinelConfig config = new SentinelConfig();
        config.load(YamlConfiguration.loadConfiguration(new InputStreamReader(
                RulesTest.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)));
        return config;
    }

    @Test
    void configWarnsAndFallsBack() {
        assertTrue(shipped().warnings().isEmpty());
        SentinelConfig config = load("""
                extra: 1
                punishments:
                  ladder:
                    - {violations: 20, action: KICK}
                    - {violations: 5, action: alert}
                    - {action: none}
                    - {violations: 5, action: command, value: say hi}
                bot: {captcha: {mode: GUI}, names: {blocked-patterns: ['[a-', 'ok.*']}}
                xray:
                  obfuscation: {hidden-blocks: [diamond_ore, 'minecraft:gold_ore', paper], replacement-nether: bogus}
                  analytics: {expected-ore-ratio: {DIAMOND_ORE: 0.01, NOPE: 1}}
                """);
        // The order is the loader's, not the YAML's: the replacement warning comes last although
        // replacement-nether precedes analytics.
        assertEquals(List.of("unknown top level section: extra",
                "section 'checks' is missing, every check falls back to its defaults",
                "punishments.ladder has an entry without 'violations' or 'action'",
                "invalid bot.names pattern: [a-", "unknown hidden block: paper",
                "unknown expected-ore-ratio entry: NOPE", "unknown replacement block: bogus"), config.warnings());
        // Sorted by violations with ties kept in file order, the action lower-cased from KICK, a
        // missing value left empty, and the entry without violations dropped.
        assertEquals(List.of(new PunishmentRule(5, "alert", ""), new PunishmentRule(5, "command", "say hi"),
                new PunishmentRule(20, "kick", "")), config.ladder());
        assertEquals(SentinelConfig.CaptchaMode.GUI, config.captchaMode());
        assertEquals(Material.NETHERRACK, config.replacementNether());
        // Both the 'minecraft:' prefix and lower case are accepted for block names.
        assertTrue(config.hidden(Material.GOLD_ORE) && config.hidden(Material.DIAMOND_ORE));
        assertEquals(0.01, config.expectedOreRatio(Material.DIAMOND_ORE));
        // Only 'ok.*' is kept; the pattern that failed to compile is dropped.
        assertEquals(1, config.blockedNames().size());
        assertEquals(7, config.integer("bot.names.nothing", 7));
        assertEquals(SentinelConfig.CaptchaMode.CHAT, load("bot: {captcha: {mode: window}}").captchaMode());
    }

    @Test
    void checkSettingsAreTypedAndReloadedInPlace() {
        SentinelConfig config = load("""
                checks:
                  speed:
                    enabled: false
                    decay-per-second: 2
                    settings: {strict: 'TRUE', count: '5', weights: {a: 1, b: 2.5, c: x}}
                """);
        // Looked up case-insensitively: the YAML key is 'speed'.
        CheckConfig speed = config.check("Speed");
        assertFalse(speed.enabled());
        assertEquals(2.0, speed.decayPerSecond());
        // Not set in the YAML, so the default of 120 applies.
        assertEquals(120.0, speed.maxViolations());
        assertTrue(speed.getBoolean("strict", false));
        // The quoted '5' is not taken as an int, so the default 3 comes back, though the quoted
        // 'TRUE' was read as true.
        assertEquals(3, speed.getInt("count", 3));
        // Whole numbers become doubles and the non-numeric 'x' is dropped.
        assertEquals(Map.of("a", 1.0, "b", 2.5), speed.getDoubleMap("weights"));
        config.load(YamlConfiguration.loadConfiguration(new StringReader("checks: {speed: {enabled: true}}")));
        // Reloading updates the same CheckConfig in place, so holders of it see the new values,
        // and settings absent from the new YAML are cleared.
        assertSame(speed, config.check("speed"));
        assertTrue(speed.enabled());
        assertTrue(speed.getDoubleMap("weights").isEmpty());
    }

    @Test
    void nameRulesInOrderAndAtTheirBounds() {
        NameAnalyzer names = new NameAnalyzer(shipped());
        assertEquals(Optional.empty(), names.inspect("Abc"));
        // Under the shipped config, 2 letters are too short and 3 pass; 16 pass and 17 are too
        // long.
        assertEquals(Optional.of(BotSignal.NAME_LENGTH), names.inspect("x1"));
        assertEquals(Optional.empty(), names.inspect("aabbcdefghijklmn"));
        assertEquals(Optional.of(BotSignal.NAME_LENGTH), names.inspect("aabbcdefghijklmno"));
        assertEquals(Optional.of(BotSignal.NAME_PATTERN), names.inspect("Bot_42"));
        assertEquals(Optional.empty(), names.inspect("Robot_42"));
        assertEquals(Optional.of(BotSignal.NAME_DIGITS), names.inspect("ab1234"));
        // Fifteen all-different letters are flagged for entropy and fourteen are not, so the bound
        // lies between them.
        assertEquals(Optional.of(BotSignal.NAME_ENTROPY), names.inspect("abcdefghijklmno"));
        assertEquals(Optional.empty(), names.inspect("abcdefghijklmn"));
        assertEquals(Optional.empty(), new NameAnalyzer(load("bot: {names: {enabled: false}}")).inspect("x1"));
    }

    @Test
    void miningScoreWeighsExcessOreStraightTunnelsAndDepth() {
        SentinelConfig config = load("""
                xray:
                  obfuscation: {hidden-blocks: [DIAMOND_ORE]}
                  analytics: {expected-ore-ratio: {DIAMOND_ORE: 0.1}}
                """);
        // Three diamonds in ten blocks is three times the expected share: half the ore weight.
        assertEquals(20.0, score(config, 5, 60), 1e-9);
        // Contiguous blocks, a straight tunnel, add 25 to the spaced run's 20.
        assertEquals(45.0, score(config, 1, 60), 1e-9);
        // The same tunnel at y 10 instead of 60 adds another 15 for depth.
        assertEquals(60.0, score(config, 1, 10), 1e-9);

        World world = new World("mine");
        MiningState state = new MiningState(config);
        world.setType(0, 10, 0, Material.DIAMOND_ORE);
        state.record(new Block(world, 0, 10, 0));
        // A prune time 45 minutes and 1 ms after the recording drops the only sample, and the
        // empty state gives zeros, the ratio included.
        state.prune(System.currentTimeMillis() + 45 * 60_000L + 1);
        assertEquals(List.of(0, 0, 0.0, 0.0), List.of(state.totalBlocks(), state.totalOres(), state.oreRatio(), state.score()));
    }

    /** Ten blocks in a line along x, spacing apart at height y, every third one a diamond. */
    static double score(final SentinelConfig config, final int spacing, final int y) {
        World world = new World("mine");
        MiningState state = new MiningState(config);
        for (int index = 0; index < 10; index++) {
            // Indices 3, 6 and 9 are diamonds, three in ten; each block is set before it is
            // recorded.
            world.setType(index * spacing, y, 0, index % 3 == 0 && index > 0 ? Material.DIAMOND_ORE : Material.STONE);
            state.record(new Block(world, index * spacing, y, 0));
        }
        return state.score();
    }
}
