/*
 * Tests the rules the checks rest on, all through the Harness: the check registry, per-check
 * buffers, violation decay, the punishment ladder, the alert cooldown, exemption windows, the
 * connection throttle and the captcha. Probe is a custom check whose register and move hooks
 * throw. It shows that a failing check neither blocks its own registration nor stops the other
 * checks, and it exposes the protected buffer helper. The helper add records a violation on the
 * server thread through violations().add.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.event.SentinelCaptchaEvent;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.bot.ConnectionThrottle;
import org.talrilio.check.CheckManager;
import org.talrilio.exempt.Exemptions;

/** The rules the features rest on: registry, buffers and decay, ladder, cooldown, exemptions, throttle, captcha. */
class EngineRulesTest {

    @TempDir
    Path dir;

    /** A check that fails where it can, and lets a test reach its buffer. */
    static final class Probe extends Check {
        Probe(final String name) {
            super(name, CheckCategory.CUSTOM, "probe");
        }

        @Override
        public void onRegister() {
            throw new IllegalStateException("boom");
        }

        @Override
        public void onMove(final MoveContext context) {
            throw new IllegalStateException("move");
        }

        /**
         * Exposes the protected buffer helper. The asserts show that it clamps to [0, max]: adding
         * 7 with max 5 gives 5, then adding -9 gives 0.
         */
        double bump(final PlayerProfile profile, final double delta, final double max) {
            return buffer(profile, delta, max);
        }
    }

    static void add(final Harness h, final String name, final String check, final double amount) {
        h.server.run(() -> h.sentinel.violations().add(h.profile(name), check, amount, "test"));
    }

    @Test
    void registryKeepsNameOrderRefusesDuplicatesAndIsolatesFailures() {
        try (Harness h = Harness.start(dir)) {
            CheckManager checks = h.sentinel.checkManager();
            Plugin owner = h.server.plugin("Sentinel");
            // Registering "Aaa" stores the name as "aaa" and sorts it first by name. The
            // onRegister exception is logged, and the check stays registered.
            h.server.run(() -> checks.register(owner, new Probe("Aaa")));
            assertEquals("aaa", checks.all().get(0).name());
            assertTrue(h.printed("check aaa failed during registration"));
            // Duplicate names are refused regardless of case: SPEED clashes with the built-in
            // speed.
            assertThrows(IllegalArgumentException.class, () -> checks.register(owner, new Probe("SPEED")));
            assertFalse(checks.unregister("nope"));
            // Seven of the eighteen built-in checks belong to the movement category.
            assertEquals(7, checks.byCategory(CheckCategory.MOVEMENT).size());
            h.play("join Bob");
            // Probe's onMove throws on every move, yet speed still flags Bob, and the failure is
            // only logged.
            MovementTest.run(h, "Bob", 6, 1.0);
            assertTrue(h.vl("Bob", "speed") > 0 && h.printed("check aaa threw an exception"));
        }
    }

    @Test
    void buffersClampAndDecaySparesFreshFlagsAndZeroRates() {
        // Aim decays at 0 and speed at 2.5 per second; custom uses the configured default.
        try (Harness h = Harness.start(dir, "checks.aim.decay-per-second", 0.0, "checks.speed.decay-per-second", 2.5)) {
            h.play("join Bob");
            Probe probe = new Probe("probe");
            assertEquals(5.0, probe.bump(h.profile("Bob"), 7.0, 5.0));
            assertEquals(0.0, probe.bump(h.profile("Bob"), -9.0, 5.0));
            add(h, "Bob", "speed", 5.0);
            add(h, "Bob", "aim", 5.0);
            add(h, "Bob", "custom", 5.0);
            // These 101 ticks pass right after the flags, with little real time gone, and all
            // three values stay at 5.0, so decay spares fresh flags.
            h.server.advance(101);
            assertEquals(Map.of("speed", 5.0, "aim", 5.0, "custom", 5.0), h.profile("Bob").violationSnapshot());
            Harness.sleep(1100);
            h.server.advance(20);
            // After 1.1 s of real time, the number of decay runs is inferred from custom's drop,
            // taking one point per run. Speed must then read 5 − 2.5 × runs, floored at 0: 2.5
            // after one run and 0 after two. Aim, at rate 0, stays at 5.
            double runs = 5.0 - h.vl("Bob", "custom");
            assertTrue(runs >= 1.0);
            assertEquals(Math.max(0.0, 5.0 - 2.5 * runs), h.vl("Bob", "speed"));
            assertEquals(5.0, h.vl("Bob", "aim"));
        }
    }

    @Test
    void ladderRunsTheHighestStepReachedOnce() {
        // The steps are listed out of order, 6 before 3, and reset-violations is off. The adds 3,
        // 1, 2, 1 give totals 3, 4, 6 and 7: step 3 fires at the first add, step 6 at the third,
        // and the fourth reaches no new step.
        List<Map<String, Object>> ladder = List.of(Map.of("violations", 6, "action", "command", "value", "say six"),
                Map.of("violations", 3, "action", "command", "value", "say three"));
        try (Harness h = Harness.start(dir, "punishments.ladder", ladder, "punishments.reset-violations", false)) {
            h.play("join Bob");
            for (double amount : new double[] {3.0, 1.0, 2.0, 1.0}) {
                add(h, "Bob", "speed", amount);
            }
            // One tick lets the ladder's commands run before the lines are counted.
            h.server.advance(1);
            assertEquals(1, h.lines("runs /say three").size());
            assertEquals(1, h.lines("runs /say six").size());
            assertEquals(7.0, h.vl("Bob", "speed"));
        }
    }

    @Test
    void alertCooldownRunsPerPlayerAndCheckFromTheLastDelivered() {
        // Cooldown is 600 ms. At 0, Bob speed, Bob nofall and Carl speed each alert, because each
        // is a different player and check pair. Bob speed at 400 is held. At 700 it alerts again,
        // because 700 ms have passed since the alert delivered at 0; timed from the held flag at
        // 400, only 300 ms would have passed.
        try (Harness h = Harness.start(dir, "alerts.cooldown-millis", 600)) {
            h.play("op Alice", "join Alice", "join Bob", "join Carl");
            add(h, "Bob", "speed", 1.0);
            add(h, "Bob", "nofall", 1.0);
            add(h, "Carl", "speed", 1.0);
            Harness.sleep(400);
            add(h, "Bob", "speed", 1.0);
            Harness.sleep(300);
            add(h, "Bob", "speed", 1.0);
            assertEquals(List.of(1, 1, 2), List.of(h.lines("[Alice] [Sentinel] Carl failed speed").size(),
                    h.lines("[Alice] [Sentinel] Bob failed nofall").size(), h.lines("[Alice] [Sentinel] Bob failed speed").size()));
            // The second output form also counts two, so a held flag is not printed there either.
            assertEquals(2, h.lines("[Sentinel] Bob failed speed vl=").size());
            // The last delivered alert shows the running level of 3.0, so held flags still add to
            // the level.
            assertTrue(h.printed("[Alice] [Sentinel] Bob failed speed (movement) vl 3.0"));
        }
    }

    @Test
    void exemptionWindowsExpireAndTheirBoundsHold() {
        try (Harness h = Harness.start(dir, "exemptions.operator", true)) {
            h.play("join Bob", "op Opal", "join Opal", "ping Bob 400");
            Exemptions exemptions = h.sentinel.exempt();
            PlayerProfile bob = h.profile("Bob");
            // The 500 ms teleport window has lapsed after 600 ms.
            bob.exempt(ExemptType.TELEPORT, 500L);
            assertTrue(exemptions.exempt(bob, ExemptType.TELEPORT));
            Harness.sleep(600);
            assertFalse(exemptions.exempt(bob, ExemptType.TELEPORT));
            bob.exempt(ExemptType.VELOCITY, 1000L);
            // A zero-length window set after the 1000 ms one leaves Bob unexempt, so the later
            // call replaces the earlier window.
            bob.exempt(ExemptType.VELOCITY, 0L);
            assertFalse(exemptions.exempt(bob, ExemptType.VELOCITY));
            // Ping 400 gives no lag exemption and 401 does, so under these settings the bound is
            // exclusive at 400 ms.
            assertFalse(exemptions.exempt(bob, ExemptType.LAG));
            h.play("ping Bob 401");
            assertTrue(exemptions.exempt(bob, ExemptType.LAG));
            // With exemptions.operator on, the op Opal is exempt by permission and Bob is not.
            assertTrue(exemptions.exempt(h.profile("Opal"), ExemptType.PERMISSION));
            assertFalse(exemptions.exempt(bob, ExemptType.PERMISSION));
        }
        // A fresh server with min-tps 17 warms up for 25 ticks. Then a 600 ms stall on the server
        // thread lowers the measured TPS, which marks the server unhealthy and gives players the
        // lag exemption.
        try (Harness h = Harness.start(dir, "performance.min-tps", 17.0)) {
            h.play("join Bob");
            h.server.waitTicks(25);
            assertTrue(h.sentinel.serverHealthy());
            h.server.run(() -> Harness.sleep(600));
            h.server.waitTicks(2);
            assertTrue(h.sentinel.exempt().exempt(h.profile("Bob"), ExemptType.LAG));
            assertFalse(h.sentinel.serverHealthy());
        }
    }

    @Test
    void throttleChecksLockdownFirstAndCountsEveryAttempt() throws Exception {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.connection.max-per-address", 1)) {
            ConnectionThrottle throttle = h.sentinel.botGuard().throttle();
            InetAddress same = InetAddress.getByName("10.1.0.1");
            assertEquals(Optional.empty(), throttle.inspect(same));
            assertEquals(Optional.of(BotSignal.CONNECTION_RATE), throttle.inspect(same));
            assertEquals(Optional.of(BotSignal.CONNECTION_RATE), throttle.inspect(same));
            for (int host = 2; host <= 4; host++) {
                assertEquals(Optional.empty(), throttle.inspect(InetAddress.getByName("10.1.0." + host)));
            }
            assertEquals(Optional.of(BotSignal.CONNECTION_RATE), throttle.inspect(InetAddress.getByName("10.1.0.5")));
            assertEquals(Optional.of(BotSignal.LOCKDOWN), throttle.inspect(InetAddress.getByName("10.1.0.6")));
            assertEquals(4, throttle.blockedCount());
        }
    }

    @Test
    void captchaKeepsItsCodeAndFailsAtTheLastAttempt() {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.captcha.max-attempts", 2)) {
            List<String> results = new ArrayList<>();
            // The listener records each captcha event's result and attempt count.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void seen(final SentinelCaptchaEvent event) {
                    results.add(event.result() + " " + event.attempts());
                }
            }, h.server.plugin("Sentinel"));
            h.play("join Bob");
            // With the bot guard on, Bob has a captcha session right after joining, and its code
            // is kept to compare later.
            String code = h.sentinel.botGuard().captcha().session(h.server.player("Bob")).code();
            h.play("cmd console sentinel bot captcha Bob", "chat Bob wrong");
            h.server.advance(1);
            // A wrong answer keeps the same code and reports the attempts left.
            assertEquals(code, h.sentinel.botGuard().captcha().session(h.server.player("Bob")).code());
            assertTrue(h.printed("You have 1 attempts left."));
            h.play("chat Bob wrong again");
            // Two ticks let the failure and the kick run before the events are checked.
            h.server.advance(2);
            // Only two events reach the listener: one start, then a failure at the second and last
            // allowed attempt.
            assertEquals(List.of("STARTED 0", "FAILED 2"), results);
            assertTrue(h.printed("[Bob] kicked: The verification failed."));
        }
    }
}
