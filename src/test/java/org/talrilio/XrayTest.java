/*
 * Runs the x-ray defences on a server and checks what each player's client sees. Ores beyond a
 * reveal radius are masked, while spectators and players with the bypass permission see the real
 * blocks, and masks follow commands, movement, block changes and chunk resends. Ore positions sit
 * in a per-chunk index of packed long entries. Mining is scored per player: a player whose breaks
 * look like x-ray use raises an event and an alert, and is listed as a suspect for commands and
 * the menu.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.event.SentinelXrayEvent;
import org.talrilio.xray.OreIndex;

import standin.server.StandInServer.OnlinePlayer;

/** Ores hidden from clients until they are near, and x-ray-like mining scored and listed. */
class XrayTest {

    @TempDir
    Path dir;

    @Test
    void oresAreHiddenBeyondTheRevealRadiusAndShownWhenNear() {
        try (Harness h = Harness.start(dir)) {
            // Indexing starts 5 s after the start; players join a running server and are hidden from
            // 2 s after joining, their nearest chunks first.
            h.server.advance(100);
            h.play("setblock 1 40 21 diamond_ore", "setblock 2 62 2 diamond_ore", "setblock 1 -10 18 deepslate_diamond_ore",
                    "setblock 20 30 1 nether_quartz_ore", "op Alice", "join Alice", "join Bob 10.0.0.2",
                    "join Spec 10.0.0.3", "gamemode Spec spectator", "join Byp 10.0.0.4", "perm Byp sentinel.bypass.xray true");
            h.server.advance(60);
            OnlinePlayer bob = h.server.player("Bob");
            // Masked ores show their host block: stone for diamond ore, deepslate for deepslate
            // ore, netherrack for quartz.
            assertEquals(Material.STONE, bob.seen(1, 40, 21));
            assertEquals(Material.DEEPSLATE, bob.seen(1, -10, 18));
            assertEquals(Material.NETHERRACK, bob.seen(20, 30, 1));
            // Close enough to Bob's join spot to stay visible.
            assertEquals(Material.DIAMOND_ORE, bob.seen(2, 62, 2));
            assertEquals(Material.DIAMOND_ORE, h.server.player("Spec").seen(1, 40, 21));
            assertEquals(Material.DIAMOND_ORE, h.server.player("Byp").seen(1, 40, 21));

            h.play("cmd Alice sentinel xray reveal Bob");
            assertEquals(Material.DIAMOND_ORE, bob.seen(1, 40, 21));
            h.play("cmd Alice sentinel xray hide Bob");
            assertEquals(Material.STONE, bob.seen(1, 40, 21));
            // Three ores are masked for Bob: all but the one at 2 62 2 near him.
            assertEquals(3, h.sentinel.xray().hiddenCount(bob));

            h.play("teleport Bob 1.5 41 22.5");
            h.server.advance(10);
            assertEquals(Material.DIAMOND_ORE, bob.seen(1, 40, 21));
            // A change drops the chunk's index; it is scanned again behind the chunks queued at join.
            h.play("break Bob 1 40 21", "place Bob 8 38 30 diamond_ore");
            h.server.advance(400);
            assertEquals(Material.STONE, bob.seen(8, 38, 30));

            h.play("teleport Alice 500 64 500", "teleport Bob 500 64 500", "teleport Spec 500 64 500", "teleport Byp 500 64 500");
            // With every player 500 blocks off, that chunk's index entry is gone and get gives
            // null.
            assertNull(h.sentinel.oreIndex().get(h.server.world(), 0, 1));
        }
    }

    @Test
    void indexPacksNegativeHeightsAndTheHysteresisBandIsLeftAlone() {
        try (Harness h = Harness.start(dir)) {
            // Seven blocks from Bob's eyes: inside the band between reveal (6) and reveal + hysteresis (8).
            h.play("setblock 3 -60 9 deepslate_gold_ore", "setblock 7 65 0 gold_ore", "join Bob");
            h.server.advance(200);
            long[] entries = h.sentinel.oreIndex().get(h.server.world(), 0, 0);
            // Both gold ores lie in chunk (0, 0); the one at y -60 comes first.
            assertEquals(2, entries.length);
            // Unpacked as y, x, z, kind; a negative height packs and unpacks intact, and deepslate
            // and stone ores get different kind tags.
            assertEquals(List.of(-60, 3, 9, OreIndex.KIND_DEEPSLATE), unpack(entries[0]));
            assertEquals(List.of(65, 7, 0, OreIndex.KIND_STONE), unpack(entries[1]));
            OnlinePlayer bob = h.server.player("Bob");
            // Shown although masking has run: the join-time masking leaves the band as it is.
            assertEquals(Material.GOLD_ORE, bob.seen(7, 65, 0));
            // A full hide masks the band too; the periodic update then leaves it as it is.
            h.play("cmd console sentinel xray hide Bob");
            h.server.advance(20);
            assertEquals(Material.STONE, bob.seen(7, 65, 0));
            // At x 2.5 the ore is about five blocks away, inside the reveal radius, so the next
            // update shows it.
            h.play("move Bob 2.5 64 0.5");
            h.server.advance(20);
            assertEquals(Material.GOLD_ORE, bob.seen(7, 65, 0));
        }
    }

    @Test
    void oresAreHiddenAgainWhenTheirChunkIsSentAgain() {
        try (Harness h = Harness.start(dir, "performance.chunk-scans-per-tick", 100)) {
            h.server.advance(100);
            h.play("setblock 1 62 21 diamond_ore", "join Bob");
            h.server.advance(60);
            OnlinePlayer bob = h.server.player("Bob");
            assertEquals(Material.STONE, bob.seen(1, 62, 21));
            // Far away the client drops the chunk; back again it gets the chunk's real blocks.
            h.play("teleport Bob 500 64 500", "teleport Bob 0.5 64 0.5");
            h.server.advance(30);
            assertEquals(Material.STONE, bob.seen(1, 62, 21));
        }
    }

    static List<Integer> unpack(final long entry) {
        return List.of(OreIndex.unpackY(entry), OreIndex.unpackX(entry), OreIndex.unpackZ(entry), OreIndex.unpackKind(entry));
    }

    @Test
    void xrayLikeMiningIsScoredListedAndReported() {
        // A minimum of 20 samples, and the nuker check switched off for this run.
        try (Harness h = Harness.start(dir, "xray.analytics.min-samples", 20, "checks.nuker.enabled", false)) {
            List<SentinelXrayEvent> events = new ArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void seen(final SentinelXrayEvent event) {
                    events.add(event);
                }
            }, h.server.plugin("Sentinel"));
            h.play("op Alice", "join Alice", "join Miner 10.0.0.2", "join Digger 10.0.0.3");
            for (int x = 0; x < 40; x++) {
                // Miner breaks a straight row at y 10 with a diamond at every even x, 20 ores in
                // 40 blocks; Digger breaks at y 50 with z stepping 0, 4, 8, with no ores placed
                // there.
                h.play(x % 2 == 0 ? "setblock " + x + " 10 0 diamond_ore" : "setblock " + x + " 10 0 stone",
                        "break Miner " + x + " 10 0", "break Digger " + x + " 50 " + (x % 3) * 4);
            }
            // One event for all forty breaks, and only for Miner.
            assertEquals(1, events.size());
            assertEquals("Miner", events.get(0).suspect().playerName());
            assertTrue(h.printed("[Alice] [Sentinel] Miner mines like an x-ray user, with a score of 80.0."));
            assertEquals(List.of("Miner"), h.sentinel.xray().suspects().stream().map(s -> s.playerName()).toList());

            h.play("cmd Alice sentinel xray top", "cmd Alice sentinel xray report Miner");
            assertTrue(h.printed("[Alice]  - Miner scored 80.0 over 40 blocks"));
            // The report matches the row: 20 ores in 40 blocks is 50.00%, and an unbroken row
            // counts as a 100% tunnel.
            assertTrue(h.printed("[Alice]  - ore ratio: 50.00%"));
            assertTrue(h.printed("[Alice]  - tunnel ratio: 100.0%"));
            assertTrue(h.printed("[Alice]  - diamond_ore: 20"));

            CommandTest.screen(h, "cmd Alice sentinel menu");
            CommandTest.screen(h, "click Alice 14");
            // Opening the menu, then clicking slot 14 and slot 0, leaves no suspects.
            CommandTest.screen(h, "click Alice 0");
            assertTrue(h.sentinel.xray().suspects().isEmpty());
        }
    }
}
