/*
 * Plays dig, break, place and inventory-click lines for one normal player and for one player per
 * cheat, then reads each one's violation levels. Fastbreak, nuker, fastplace, scaffold and
 * inventory each get their own player, so the asserts cannot mix up their results.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fastbreak, nuker, fastplace, scaffold and inventory flag their cheats; plain building does not. */
class InteractionTest {

    @TempDir
    Path dir;

    @Test
    void plainDiggingAndBuildingStayQuiet() {
        try (Harness h = Harness.start(dir)) {
            h.play("join Bob");
            for (int x = 1; x <= 3; x++) {
                // The player waits 850 ms between starting a dig and finishing the break, places
                // one block and clicks once per round, keeping a normal pace.
                h.play("dig Bob " + x + " 63 2");
                Harness.sleep(850);
                h.play("break Bob " + x + " 63 2", "place Bob " + x + " 64 3 cobblestone", "click Bob 10");
            }
            assertEquals(0.0, h.profile("Bob").totalViolations());
        }
    }

    @Test
    void eachCheatIsFlagged() {
        try (Harness h = Harness.start(dir)) {
            h.play("join Digger", "join Nuker", "join Placer", "join Bridger", "join Sorter");
            for (int x = 1; x <= 3; x++) {
                // Each break follows its dig at once, with no digging time.
                h.play("dig Digger " + x + " 63 -3", "break Digger " + x + " 63 -3");
            }
            assertTrue(h.vl("Digger", "fastbreak") > 0);

            // Nine breaks arrive with no dig before any of them.
            for (int x = 0; x < 9; x++) {
                h.play("break Nuker " + x + " 63 5");
            }
            assertTrue(h.vl("Nuker", "nuker") > 0);

            // Thirteen placements arrive back to back.
            for (int x = 0; x < 13; x++) {
                h.play("place Placer " + x + " 64 8 cobblestone");
            }
            assertTrue(h.vl("Placer", "fastplace") > 0);

            for (int step = 1; step <= 5; step++) {
                // Bridger moves 0.3 blocks along z per step at pitch 0 and places one below and
                // one back. For example, step 1 has z 10.3 and places at z floor(9.3) = 9.
                double z = 10 + step * 0.3;
                h.play("move Bridger 0.5 64 " + z + " 0 0", "place Bridger 0 63 " + (int) Math.floor(z - 1) + " cobblestone");
            }
            assertTrue(h.vl("Bridger", "scaffold") > 0);

            // The player clicks in the inventory while sprinting, four times.
            h.play("state Sorter sprinting on");
            for (int click = 0; click < 4; click++) {
                h.play("click Sorter 10");
            }
            assertTrue(h.vl("Sorter", "inventory") > 0);
        }
    }
}
