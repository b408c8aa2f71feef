/*
 * Drives one server through the violation pipeline: flags added to players pass the flag event,
 * then staff alerts with verbose detail, console and file logging, the configured ladder, and
 * decay. Results are read from recorded messages and console lines, the log file and stored
 * totals. The steps share players, so later totals depend on earlier resets.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.event.SentinelFlagEvent;
import org.talrilio.util.Text;

/** A flag's way from a check to the event, alerts, logs, the ladder and decay. */
class PipelineTest {

    @TempDir
    Path dir;

    /**
     * Steps keyed by total; the <player> and <check> placeholders are filled in, as the kick text
     * 'bye Carl, speed' shows.
     */
    static final List<Map<String, Object>> LADDER = List.of(
            Map.of("violations", 3, "action", "alert"),
            Map.of("violations", 4, "action", "command", "value", "sentinel violations <player>"),
            Map.of("violations", 6, "action", "kick", "value", "bye <player>, <check>"),
            Map.of("violations", 8, "action", "none"));

    /**
     * Each call flags the player's 'speed' check by amount with the detail 'moved too far',
     * through h.server.run.
     */
    static void add(final Harness h, final String name, final double amount) {
        h.server.run(() -> h.sentinel.violations().add(h.profile(name), "speed", amount, "moved too far"));
    }

    @Test
    void flagToAlertsLogLadderAndDecay() throws Exception {
        try (Harness h = Harness.start(dir, "punishments.ladder", LADDER)) {
            h.play("op Alice", "op Vera", "join Alice", "join Vera", "cmd Vera sentinel verbose on",
                    "join Bob", "join Carl", "join Dora");
            add(h, "Bob", 1.0);
            add(h, "Bob", 1.0);
            Component alert = h.server.player("Alice").messages().get(0);
            assertEquals("[Sentinel] Bob failed speed (movement) vl 1.0 ping 0ms tps 20.0", Text.plain(alert));
            assertNotNull(alert.hoverEvent());
            assertEquals(ClickEvent.runCommand("/sentinel violations Bob"), alert.clickEvent());
            // Within the cooldown Alice sees one alert, Vera both with their details, the log one line.
            assertEquals(1, h.lines("[Alice] [Sentinel] Bob failed speed").size());
            assertEquals(2, h.lines("[Vera] [Sentinel] Bob failed speed").size());
            assertEquals(2, h.lines("[Vera]   speed: moved too far").size());
            assertEquals(1, h.lines("[Sentinel] Bob failed speed vl=").size());

            // At 3 the alert step alerts again and keeps the total; at 4 the command step resets it.
            add(h, "Bob", 1.0);
            // Vera's two lines at 3.0 are her alert for this flag and the one from the ladder's
            // alert step.
            assertEquals(2, h.lines("[Vera] [Sentinel] Bob failed speed (movement) vl 3.0").size());
            assertEquals(3.0, h.vl("Bob", "speed"));
            add(h, "Bob", 1.0);
            // One tick passes before the checks, letting the console command and its reset show.
            h.server.advance(1);
            assertTrue(h.printed("[console] runs /sentinel violations Bob"));
            assertEquals(0.0, h.vl("Bob", "speed"));
            add(h, "Carl", 6.0);
            h.server.advance(1);
            assertTrue(h.printed("[Carl] kicked: bye Carl, speed"));
            // Dora jumps from 0 to 9 in one flag, past every step, and still ends at zero.
            add(h, "Dora", 9.0);
            assertEquals(0.0, h.vl("Dora", "speed"));

            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void cancel(final SentinelFlagEvent event) {
                    event.setCancelled(true);
                }
            }, h.server.plugin("Sentinel"));
            // With the listener cancelling every flag event, this flag adds nothing and, as
            // checked at the end, is not logged either.
            add(h, "Dora", 1.0);
            assertEquals(0.0, h.vl("Dora", "speed"));

            add(h, "Bob", 3.0);
            // Over a second of real time and 101 ticks pass before decay is checked.
            Harness.sleep(1100);
            h.server.advance(101);
            assertTrue(h.vl("Bob", "speed") < 3.0);
            String log = Files.readString(dir.resolve("plugins/Sentinel/violations.log"));
            // The log keeps Bob's first flag, with the amount written to two decimals.
            assertTrue(log.contains("| Bob | speed | vl=1.00 | ping=0 | tps=20.0 | moved too far"));
            assertFalse(log.contains("Dora | speed | vl=1.00"));
        }
    }
}
