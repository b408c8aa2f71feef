/*
 * Runs the plugin on StandInServer and drives its lifecycle, each /sentinel subcommand, tab
 * completion and the menu screens, both from the console and as an operator. Assertions read
 * printed output, plugin state and the files under plugins/Sentinel. Most tests go through
 * Harness. The first test builds the server itself so it can watch startup and shutdown write
 * their files. The menu test steps through screens with screen, which plays a line, waits one tick
 * and returns the open inventory's title.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.SentinelApi;
import org.talrilio.api.SentinelProvider;

import standin.server.StandInServer;

/** Start and stop, and every /sentinel command and menu screen, as staff use them. */
class CommandTest {

    @TempDir
    Path dir;

    @Test
    void enableWiresEverythingAndDisableWritesItOut() throws Exception {
        // The console stream is discarded; the test reads printed lines through server.output().
        StandInServer server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        Path folder = dir.resolve("plugins/Sentinel");
        // Startup must write both default files, and the unchanged shipped config must raise no
        // "config:" warning.
        assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("messages.yml")));
        assertTrue(server.output().stream().noneMatch(line -> line.contains("config:")));
        Sentinel sentinel = (Sentinel) SentinelProvider.get();
        // SentinelProvider and the Bukkit services manager must hand out the same instance.
        assertSame(sentinel, Bukkit.getServicesManager().getRegistration(SentinelApi.class).getProvider());
        // Eighteen checks are registered, the same count the info line and the checks list print.
        assertEquals(18, sentinel.checkManager().all().size());

        server.join("Alice", "10.0.0.1");
        assertTrue(sentinel.players().find("Alice").isPresent());
        server.cmd("console", "sentinel bot verify Alice");
        // The once-a-second task saves the verified players.
        server.advance(101);
        assertTrue(Files.readString(folder.resolve("verified.yml")).contains(server.player("Alice").getUniqueId().toString()));

        server.join("Bob", "10.0.0.2");
        server.cmd("console", "sentinel bot verify Bob");
        // Alice leaves the menu open on purpose, so the later null openInventory shows that stop
        // closed it.
        server.op("Alice");
        server.cmd("Alice", "sentinel menu");
        server.advance(1);
        // The violation is added on the server thread through run, just before stop, so only the
        // shutdown write can put it into violations.log.
        server.run(() -> sentinel.violations().add(sentinel.profile(server.player("Bob")), "speed", 2.0, "sped"));
        // Stop must write violations.log and verified.yml, close open inventories and withdraw the
        // provider; the lines after it assert each of these.
        server.stop();
        assertTrue(Files.readString(folder.resolve("violations.log")).contains("Bob | speed | vl=2.00"));
        assertTrue(Files.readString(folder.resolve("verified.yml")).contains(server.player("Bob").getUniqueId().toString()));
        assertNull(server.player("Alice").openInventory());
        assertFalse(SentinelProvider.available());
    }

    @Test
    void infoLineForAdminsOnly() {
        try (Harness h = Harness.start(dir)) {
            // Alice is op and uses the sn alias; Bob is not op and types the full name.
            h.play("op Alice", "join Alice", "join Bob 10.0.0.2", "cmd Alice sn", "cmd Bob sentinel");
            assertTrue(h.printed("[Alice] [Sentinel] version 1.0.0, checks 18, profiles 2, tps "));
            // For a non-op the command answers as an unknown command and prints no Sentinel line.
            assertTrue(h.printed("[Bob] Unknown or incomplete command"));
            assertFalse(h.printed("[Bob] [Sentinel]"));
        }
    }

    @Test
    void reloadReadsBothFilesAgainAndWarns() throws Exception {
        try (Harness h = Harness.start(dir)) {
            Path folder = dir.resolve("plugins/Sentinel");
            Path messages = folder.resolve("messages.yml");
            // An older file on disk lacks a key: the bundled text fills it in.
            Files.writeString(messages, Files.readString(messages).replace("Reloaded the configuration", "Fresh settings")
                    .replaceAll("(?m)^check-not-found:.*$", ""));
            // Each edited key tests one reload rule: buffer 0 is valid, bogus is an unknown
            // section, "(" is not a valid pattern, and NOT_A_BLOCK names no block.
            File file = folder.resolve("config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("checks.speed.settings.buffer", 0);
            config.set("bogus", 1);
            config.set("bot.names.blocked-patterns", List.of("("));
            config.set("xray.obfuscation.hidden-blocks", List.of("DIAMOND_ORE", "NOT_A_BLOCK"));
            config.save(file);

            // The check-not-found key was removed from messages.yml, so the second command's reply
            // can only come from the bundled text.
            h.play("cmd console sentinel reload", "cmd console sentinel check nope on");
            assertTrue(h.printed("[console] [Sentinel] Fresh settings in "));
            assertTrue(h.printed("[console] [Sentinel] No check is named nope."));
            // The fallback 4 would be returned if the key were missing, so 0 shows that reload
            // applied the value.
            assertEquals(0, h.sentinel.config().check("speed").getInt("buffer", 4));
            assertTrue(h.printed("WARNING config: unknown top level section: bogus"));
            assertTrue(h.printed("WARNING config: invalid bot.names pattern: ("));
            // The invalid entries produce warnings but do not stop the reload, since the valid
            // buffer value was applied.
            assertTrue(h.printed("WARNING config: unknown hidden block: NOT_A_BLOCK"));
        }
    }

    @Test
    void checksListToggleAndSuggestions() {
        try (Harness h = Harness.start(dir)) {
            h.play("op Alice", "join Alice", "cmd Alice sentinel checks", "cmd Alice sentinel check speed off",
                    "cmd Alice sentinel check nope on", "cmd Alice sentinel checks");
            // The second checks listing shows speed marked off after the toggle.
            assertTrue(h.printed("[Alice] [Sentinel] 18 checks are registered:"));
            assertTrue(h.printed("[Alice]  - aim (combat)"));
            assertTrue(h.printed("The check speed is now off."));
            assertTrue(h.printed("[Alice]  - speed (movement, off)"));
            assertFalse(h.sentinel.checkManager().find("speed").orElseThrow().enabled());
            assertTrue(h.printed("No check is named nope."));
            // Completing "s" gives only the check names that start with s, in alphabetical order.
            assertEquals(List.of("scaffold", "speed", "step"), h.server.tab("Alice", "sentinel check s"));
        }
    }

    @Test
    void alertsAndVerboseTogglesForPlayersOnly() {
        try (Harness h = Harness.start(dir)) {
            h.play("op Alice", "join Alice", "cmd Alice sentinel alerts", "cmd Alice sentinel verbose on",
                    "cmd console sentinel verbose");
            assertFalse(h.profile("Alice").alertsEnabled());
            assertTrue(h.profile("Alice").verboseEnabled());
            assertTrue(h.printed("[Alice] [Sentinel] You no longer receive alerts."));
            assertTrue(h.printed("[Alice] [Sentinel] You now see every flag with its details."));
            assertTrue(h.printed("[console] [Sentinel] Usage: /sentinel verbose (in game only)"));
        }
    }

    @Test
    void violationsAndClear() {
        try (Harness h = Harness.start(dir)) {
            h.play("op Alice", "join Alice", "join Bob 10.0.0.2", "cmd Alice sentinel violations Bob");
            assertTrue(h.printed("Bob has no violations."));
            // The violation is added on the server thread through run, as in the other tests.
            h.server.run(() -> h.sentinel.violations().add(h.profile("Bob"), "speed", 3.0, "sped"));
            // Carol never joined, so clear must report her as offline instead of failing.
            h.play("cmd Alice sentinel violations Bob", "cmd Alice sentinel clear Bob", "cmd Alice sentinel clear Carol");
            assertTrue(h.printed("[Alice]  - speed: 3.0"));
            assertTrue(h.printed("Cleared the violations of Bob."));
            assertEquals(0.0, h.vl("Bob", "speed"));
            assertTrue(h.printed("Carol is not online."));
        }
    }

    @Test
    void menuScreensAndTheirClicks() {
        try (Harness h = Harness.start(dir)) {
            // The menu needs a player, so the console only gets the usage line.
            h.play("op Alice", "join Alice", "join Bob 10.0.0.2", "cmd console sentinel menu");
            assertTrue(h.printed("[console] [Sentinel] Usage: /sentinel menu (in game only)"));
            h.server.run(() -> h.sentinel.violations().add(h.profile("Bob"), "speed", 3.0, "sped"));

            // The slot numbers map to buttons, judged by the asserts: on the main screen, 10 opens
            // Checks, 12 opens Players, 14 opens X-ray suspects, 16 turns on lockdown and 22
            // closes. On the Checks screen, 15 turns speed off and 49 goes back.
            assertEquals("Sentinel", screen(h, "cmd Alice sentinel menu"));
            assertEquals("Checks 1/1", screen(h, "click Alice 10"));
            screen(h, "click Alice 15");
            assertFalse(h.sentinel.checkManager().find("speed").orElseThrow().enabled());
            assertEquals("Sentinel", screen(h, "click Alice 49"));
            assertEquals("Players", screen(h, "click Alice 12"));
            // On Bob's screen, 15 verifies him, 29 clears his violations, 31 leaves the same
            // screen open and 33 goes back to Players.
            assertEquals("Bob", screen(h, "click Alice 0"));
            screen(h, "click Alice 15");
            assertTrue(h.sentinel.botGuard().verified(h.profile("Bob").uuid()) && h.profile("Bob").verified());
            screen(h, "click Alice 29");
            assertEquals(0.0, h.vl("Bob", "speed"));
            assertEquals("Bob", screen(h, "click Alice 31"));
            assertEquals("Players", screen(h, "click Alice 33"));
            screen(h, "click Alice 49");
            assertEquals("X-ray suspects", screen(h, "click Alice 14"));
            screen(h, "click Alice 49");
            screen(h, "click Alice 16");
            assertTrue(h.sentinel.botGuard().lockdown());
            // Slot 22 closes the menu and opens nothing new, so this line uses play rather than
            // screen.
            h.play("click Alice 22");
            assertNull(h.server.player("Alice").openInventory());
        }
    }

    /** Plays the line, lets the menu open on the next tick, and returns the open screen's title. */
    static String screen(final Harness h, final String line) {
        // Plays the line, then waits one tick because the menu opens on the next tick. If no
        // inventory is open afterwards, reading the title fails, so every screen call also asserts
        // that a screen opened.
        h.play(line);
        h.server.advance(1);
        return PlainTextComponentSerializer.plainText().serialize(h.server.player("Alice").openInventory().title());
    }
}
