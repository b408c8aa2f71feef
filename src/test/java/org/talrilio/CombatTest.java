/*
 * Plays swing, look and attack lines through the Harness and asserts which combat checks gain
 * violations. The fair fight mixes uneven click gaps with wandering aim. The cheat test gives each
 * cheat its own player and targets, so one player's flags cannot appear in another player's
 * result.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reach, killaura, autoclicker and aim flag their cheats; a fair fight stays quiet. */
class CombatTest {

    @TempDir
    Path dir;

    /**
     * Plays the same lines the given number of times with no pause between rounds.
     */
    static void repeat(final Harness h, final int times, final String... lines) {
        for (int time = 0; time < times; time++) {
            h.play(lines);
        }
    }

    @Test
    void fairFightStaysQuiet() {
        try (Harness h = Harness.start(dir)) {
            h.play("join Bob", "spawn zombie 0.5 64 2.5");
            // Gaps of 60 to 180 ms keep clicks irregular; click*7%30 and click*13%17 give yaw 0–29
            // and pitch 0–16, for example 7 and 13 on click 1.
            long[] gaps = {90, 140, 70, 180, 110, 60, 150, 95, 130, 75};
            for (int click = 0; click < 30; click++) {
                h.play("swing Bob", "look Bob " + (click * 7 % 30) + " " + (click * 13 % 17), "attack Bob zombie");
                Harness.sleep(gaps[click % gaps.length]);
            }
            assertEquals(0.0, h.profile("Bob").totalViolations());
        }
    }

    @Test
    void eachCheatIsFlagged() {
        try (Harness h = Harness.start(dir)) {
            // Each target name is spawned at its own spot, so Multi's four attacks land on four
            // different entities.
            h.play("join Reacher", "join Spinner", "join Multi", "join Blocker", "join Clicker", "join Snapper",
                    "join Stepper", "spawn far 0.5 64 5.5", "spawn behind 0.5 64 -1.5",
                    "spawn a 1.5 64 2.5", "spawn b -0.5 64 2.5", "spawn c 0.5 64 2.5", "spawn d 0.5 64 1.5");
            repeat(h, 4, "attack Reacher far");
            assertTrue(h.vl("Reacher", "reach") > 0 && h.printed("[Reacher] hit on far cancelled"));

            repeat(h, 3, "attack Spinner behind");
            assertTrue(h.vl("Spinner", "killaura") > 0 && h.printed("[Spinner] hit on behind cancelled"));

            h.play("attack Multi a", "attack Multi b", "attack Multi c", "attack Multi d");
            assertTrue(h.vl("Multi", "killaura") > 0);

            // Blocking and sprinting are both switched on before the hit, and that state alone is
            // expected to raise killaura.
            h.play("state Blocker blocking on", "state Blocker sprinting on", "attack Blocker c");
            assertTrue(h.vl("Blocker", "killaura") > 0);

            // Twenty-five swings arrive back to back, with no time between them.
            repeat(h, 25, "swing Clicker");
            assertTrue(h.vl("Clicker", "autoclicker") > 0);

            h.play("attack Snapper c");
            // Pitch flips between 0 and 40 five times, a snap and return each round.
            repeat(h, 5, "look Snapper 0 40", "look Snapper 0 0");
            assertTrue(h.vl("Snapper", "aim") > 0);

            h.play("attack Stepper c");
            // Pitch rises by exactly 0.5 each packet, from 0.5 to 15.0, so the turn is evenly
            // stepped.
            for (int step = 1; step <= 30; step++) {
                h.play("look Stepper 0 " + step * 0.5);
            }
            assertTrue(h.vl("Stepper", "aim") > 0);
        }
    }

    @Test
    void evenlyTimedClicksAreFlagged() {
        try (Harness h = Harness.start(dir)) {
            h.play("join Bob");
            // Unlike fairFightStaysQuiet, every gap is exactly 100 ms, and that evenness alone
            // must flag.
            for (int click = 0; click < 22; click++) {
                h.play("swing Bob");
                Harness.sleep(100);
            }
            assertTrue(h.vl("Bob", "autoclicker") > 0);
        }
    }
}
