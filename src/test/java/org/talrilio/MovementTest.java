/*
 * Plays move and state lines to show three things: each movement check flags its cheat, walking
 * and jumping at client pace stay quiet, and each exempt event or state keeps speed at zero. The
 * run helper, also used by EngineRulesTest, is the shared driver. It steps a player along z from
 * its current position at a fixed height and x 0.5.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The movement checks flag their cheat, stay quiet on plain play, and keep the exempt windows. */
class MovementTest {

    @TempDir
    Path dir;

    /** Moves along z by step blocks a packet, keeping the height. */
    static void run(final Harness h, final String name, final int packets, final double step) {
        // Starting from the player's current position lets later runs continue from where the last
        // one ended.
        double z = h.server.player(name).getLocation().getZ();
        double y = h.server.player(name).getLocation().getY();
        for (int packet = 1; packet <= packets; packet++) {
            // Locale.ROOT keeps a dot as the decimal separator, whatever the default locale.
            h.play(String.format(Locale.ROOT, "move %s 0.5 %.2f %.2f", name, y, z + packet * step));
        }
    }

    @Test
    void walkingAndJumpingAtClientPaceStayQuiet() {
        // The Harness turns the timer check off, so it is turned back on here, and the 50 ms
        // sleeps give 20 packets a second.
        try (Harness h = Harness.start(dir, "checks.timer.enabled", true)) {
            h.play("join Bob");
            double z = 0.5;
            // Packets 10–19, 30–39 and so on follow this jump arc, indexed by packet % 10; the
            // rest stay at 64. A step of 0.2 per packet gives 4 blocks a second.
            double[] jump = {64.42, 64.75, 65.0, 65.17, 65.25, 65.17, 65.0, 64.75, 64.42, 64.0};
            for (int packet = 0; packet < 90; packet++) {
                z += 0.2;
                double y = packet % 20 < 10 ? 64.0 : jump[packet % 10];
                h.play(String.format(Locale.ROOT, "move Bob 0.5 %.2f %.2f", y, z));
                Harness.sleep(50);
            }
            assertEquals(0.0, h.profile("Bob").totalViolations());
        }
    }

    @Test
    void eachCheatIsFlagged() {
        try (Harness h = Harness.start(dir, "checks.timer.enabled", true)) {
            h.play("join Speedy 10.0.0.1", "join Flyer 10.0.0.2", "join Faller 10.0.0.3", "join Stepper 10.0.0.4",
                    "join Walker 10.0.0.5", "join Warper 10.0.0.6", "join Timer 10.0.0.7");
            run(h, "Speedy", 6, 1.0);
            assertTrue(h.vl("Speedy", "speed") > 0);

            // Flyer climbs 0.4 per packet while in air, then drifts along z at that height.
            for (double y = 64.4; y < 70; y += 0.4) {
                h.play(String.format(Locale.ROOT, "move Flyer 0.5 %.2f 0.5 air", y));
            }
            run(h, "Flyer", 20, 0.1);
            assertTrue(h.vl("Flyer", "flight") > 0);

            // Three times, Faller climbs to 70 and drops back to 65 in the air, then lands at 64
            // with fall distance set to 0.
            for (int fall = 0; fall < 3; fall++) {
                for (int y = 65; y <= 70; y++) {
                    h.play("move Faller 0.5 " + y + " 0.5 air");
                }
                for (int y = 69; y >= 65; y--) {
                    h.play("move Faller 0.5 " + y + " 0.5 air");
                }
                h.play("falldistance Faller 0", "move Faller 0.5 64 0.5");
            }
            assertTrue(h.vl("Faller", "nofall") > 0);

            // Each move rises a full block while on the ground.
            h.play("move Stepper 0.5 65 1.5 ground", "move Stepper 0.5 66 2.5 ground", "move Stepper 0.5 67 3.5 ground");
            assertTrue(h.vl("Stepper", "step") > 0);

            h.play("fill -3 60 20 3 63 30 water", "teleport Walker 0.5 64 21", "wait 55");
            run(h, "Walker", 5, 0.2);
            assertTrue(h.vl("Walker", "jesus") > 0);

            // A single packet jumps 30 blocks along z, and the move is cancelled.
            h.play("move Warper 0.5 64 30.5");
            assertTrue(h.vl("Warper", "invalid-motion") > 0 && h.printed("[Warper] move cancelled"));

            // Seventy packets arrive with no pause, faster than a client sends them.
            run(h, "Timer", 70, 0.1);
            assertTrue(h.vl("Timer", "timer") > 0);
        }
    }

    @Test
    void exemptWindowsAndStatesKeepSpeedQuiet() {
        // Each case gives a fresh player one exemption or state; the case index sets both the name
        // P<index> and the address 10.0.1.<index>.
        String[][] cases = {
            {"teleport %s 0.5 64 0.5"}, {"respawn %s"}, {"velocity %s"}, {"worldchange %s"}, {"damage %s"},
            {"vehicleexit %s"}, {"gamemode %s creative"}, {"gamemode %s spectator"}, {"state %s flying on"},
            {"state %s gliding on"}, {"state %s riptiding on"}, {"ping %s 500"}, {"perm %s sentinel.bypass true"},
        };
        try (Harness h = Harness.start(dir)) {
            h.play("join Control");
            // The same run without any exemption must flag, so a quiet case shows that its
            // exemption worked, not that the run was too small to flag.
            run(h, "Control", 6, 1.0);
            assertTrue(h.vl("Control", "speed") > 0);
            for (int index = 0; index < cases.length; index++) {
                String name = "P" + index;
                h.play("join " + name + " 10.0.1." + index, String.format(cases[index][0], name));
                run(h, name, 6, 1.0);
                assertEquals(0.0, h.vl(name, "speed"), cases[index][0]);
            }
        }
        // A new server with a 4000 ms join window exempts the player right after joining.
        try (Harness h = Harness.start(dir, "exemptions.join-millis", 4000)) {
            h.play("join Newcomer");
            run(h, "Newcomer", 6, 1.0);
            assertEquals(0.0, h.vl("Newcomer", "speed"));
        }
    }
}
