package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.SentinelApi;
import org.talrilio.api.SentinelProvider;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.event.SentinelBotEvent;
import org.talrilio.api.event.SentinelCaptchaEvent;
import org.talrilio.api.event.SentinelFlagEvent;
import org.talrilio.api.event.SentinelPunishEvent;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.api.punish.PunishmentContext;

/** Another plugin reaches the API through SentinelProvider and hooks into it. */
class ApiTest {

    @TempDir
    Path dir;

    /** Another plugin's check: flags any rise above its configured limit. */
    static final class RiseCheck extends Check {
        RiseCheck() {
            super("NoRise", CheckCategory.CUSTOM, "Rising above the limit");
        }

        @Override
        public void onMove(final MoveContext context) {
            if (context.vertical() > settings().getDouble("max-rise", 1.0)) {
                flag(context.profile(), 2.0, "rose " + context.vertical());
            }
        }
    }

    @Test
    void anotherPluginUsesEveryService() {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "checks.norise.settings.max-rise", 0.3)) {
            List<String> events = new ArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void flag(final SentinelFlagEvent event) {
                    events.add(event.getEventName() + " " + event.check().name());
                }

                @EventHandler
                public void bot(final SentinelBotEvent event) {
                    events.add(event.getEventName() + " " + event.signal().id());
                }

                @EventHandler
                public void captcha(final SentinelCaptchaEvent event) {
                    events.add(event.getEventName() + " " + event.result());
                }

                @EventHandler
                public void punish(final SentinelPunishEvent event) {
                    events.add(event.getEventName() + " " + event.action());
                    event.setCancelled(event.context().value().equals("blocked"));
                }
            }, h.server.plugin("Sentinel"));
            SentinelApi api = SentinelProvider.get();
            assertTrue(SentinelProvider.available());
            assertSame(api, SentinelProvider.find().orElseThrow());
            JavaPlugin other = new JavaPlugin() { };
            other.init(h.server, new PluginMeta("Other", "1.0", null), dir.toFile(), Logger.getAnonymousLogger());

            h.play("join Bob", "join ab");
            PlayerProfile bob = api.profile(h.server.player("Bob"));
            assertTrue(api.bots().verifying(h.server.player("Bob")));
            h.server.run(() -> api.bots().verify(bob.uuid()));
            assertTrue(api.bots().verified(bob.uuid()) && !api.bots().verifying(h.server.player("Bob")));

            h.server.run(() -> api.checks().register(other, new RiseCheck()));
            assertEquals(Optional.of(other), api.checks().owner("norise"));
            h.play("move Bob 0.5 64.5 0.5 air");
            assertEquals(2.0, api.violations().violations(bob, "norise"));
            assertTrue(h.printed("[Sentinel] Bob failed norise vl=2.0 rose 0.5"));
            h.server.run(() -> api.violations().subtract(bob, "norise", 1.5));
            assertEquals(0.5, bob.violations("norise"));
            h.server.run(() -> api.checks().unregisterAll(other));
            h.play("move Bob 0.5 65 0.5 air");
            assertEquals(0.5, bob.violations("norise"));

            api.exemptions().apply(bob, ExemptType.MANUAL, 5000L);
            assertTrue(api.exemptions().active(bob).contains(ExemptType.MANUAL));
            api.exemptions().clear(bob, ExemptType.MANUAL);
            assertFalse(api.exemptions().exempt(bob, ExemptType.MANUAL));

            List<String> warned = new ArrayList<>();
            api.punishments().register("Warn", context -> warned.add(context.value()));
            h.server.run(() -> {
                api.punishments().execute("warn", new PunishmentContext(bob, null, 0.0, "careful"));
                api.punishments().execute("WARN", new PunishmentContext(bob, null, 0.0, "blocked"));
            });
            assertEquals(List.of("careful"), warned);

            assertTrue(api.xray().obfuscationEnabled() && api.xray().hiddenBlocks().contains(Material.ANCIENT_DEBRIS));
            assertEquals(Set.of(bob), Set.copyOf(api.profiles()));
            assertSame(bob, api.profile(bob.uuid()).orElseThrow());
            assertEquals(List.of("SentinelCaptchaEvent STARTED", "SentinelBotEvent name_length", "SentinelCaptchaEvent PASSED",
                    "SentinelFlagEvent norise", "SentinelPunishEvent warn", "SentinelPunishEvent warn"), events);
        }
    }
}
