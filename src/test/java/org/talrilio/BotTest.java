package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talrilio.api.event.SentinelBotEvent;
import org.talrilio.util.Text;

/** The bot guard at login, its behaviour signals, and the captcha in both modes. */
class BotTest {

    @TempDir
    Path dir;

    @Test
    void loginScreeningRefusesAndAlerts() {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.captcha.enabled", false)) {
            h.play("op Alice", "join Alice", "join ab", "join bot_12", "join x1234567", "join abcdefghijklmnop");
            assertEquals(4, h.lines("was refused: This name is not allowed on the server.").size());
            assertTrue(h.printed("[Alice] [Sentinel] ab looks like a bot: name_length."));
            assertTrue(h.printed("bot_12 looks like a bot: name_pattern."));
            assertTrue(h.printed("x1234567 looks like a bot: name_digits."));
            assertTrue(h.printed("abcdefghijklmnop looks like a bot: name_entropy."));

            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void admit(final SentinelBotEvent event) {
                    event.setCancelled(event.playerName().equals("xy"));
                }
            }, h.server.plugin("Sentinel"));
            h.play("join xy");
            assertTrue(h.printed("[console] xy joined"));

            h.play("join Ann 10.0.0.5", "join Ben 10.0.0.5", "join Cid 10.0.0.5");
            assertTrue(h.printed("Cid was refused: Too many connections, please try again later."));
            assertTrue(h.printed("Cid looks like a bot: address_limit."));
            h.play("quit Ben", "join Dan 10.0.0.5");
            assertTrue(h.printed("Dan looks like a bot: connection_rate."));

            Harness.sleep(1100);
            for (int index = 1; index <= 7; index++) {
                h.play("join Guest" + index + " 10.0.3." + index);
            }
            assertTrue(h.printed("Guest7 was refused: Too many connections"));
            assertTrue(h.sentinel.botGuard().lockdown());
            h.play("join Late 10.0.4.1");
            assertTrue(h.printed("Late was refused: The server takes no new connections right now"));
        }
    }

    @Test
    void behaviourSignalsAlertAndKick() {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.captcha.enabled", false,
                "bot.activity.require-seconds", 1)) {
            h.play("op Alice", "join Alice", "perm Alice sentinel.bypass.bot true", "join Walker 10.0.0.2",
                    "join Turner 10.0.0.3", "look Turner 10 0");
            for (int packet = 1; packet <= 170; packet++) {
                h.play(String.format(Locale.ROOT, "move Walker 0.5 64 %.1f", 0.5 + packet * 0.2),
                        String.format(Locale.ROOT, "move Turner 5.5 64 %.1f", 0.5 + packet * 0.2));
            }
            Harness.sleep(1100);
            h.server.advance(101);
            assertTrue(h.printed("[Alice] [Sentinel] Turner looks like a bot: [STRAIGHT_LINE, ZERO_ROTATION]."));
            assertEquals(60.0, h.profile("Turner").botScore());
            assertTrue(h.printed("[Walker] kicked: You were disconnected for being inactive."));
            assertTrue(h.printed("Walker looks like a bot: no_activity."));
            assertEquals(0.0, h.profile("Alice").botScore());
        }
    }

    @Test
    void chatCaptchaFreezesUntilSolvedOrFailed() throws Exception {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.captcha.timeout-seconds", 1)) {
            h.play("join Bob", "join Cal 10.0.0.2", "join Dee 10.0.0.3");
            String code = h.sentinel.botGuard().captcha().session(h.server.player("Bob")).code();
            assertTrue(h.printed("[Bob] [Sentinel] Please type the code " + code + " in chat to play."));
            assertTrue(h.printed("[Bob] title: Verification / Type " + code + " in chat"));
            h.play("move Bob 0.5 64 3.5", "cmd Bob spawn", "chat Bob nope");
            h.server.advance(1);
            assertTrue(h.printed("[Bob] move cancelled") && h.printed("[Bob] action bar: Please finish the verification first."));
            assertTrue(h.printed("[Bob] [Sentinel] That is not right. You have 2 attempts left."));
            assertFalse(h.printed("[chat] <Bob>"));
            h.play("chat Bob " + code.toLowerCase(Locale.ROOT));
            h.server.advance(1);
            assertTrue(h.printed("[Bob] [Sentinel] Thank you, you are verified."));
            h.play("move Bob 0.5 64 1.5");
            assertFalse(h.lines("[Bob] move cancelled").size() > 1);

            h.play("chat Cal a", "chat Cal b", "chat Cal c");
            h.server.advance(2);
            assertTrue(h.printed("[Cal] kicked: The verification failed."));
            Harness.sleep(1100);
            h.server.advance(101);
            assertTrue(h.printed("[Dee] kicked: The verification timed out."));
            assertTrue(Files.readString(dir.resolve("plugins/Sentinel/verified.yml"))
                    .contains(h.server.player("Bob").getUniqueId().toString()));
        }
    }

    @Test
    void guiCaptchaAndTheBotCommands() {
        try (Harness h = Harness.start(dir, "bot.enabled", true, "bot.captcha.mode", "gui")) {
            h.play("op Alice", "join Alice", "cmd console sentinel bot verify Alice", "join Bob 10.0.0.2");
            String code = h.sentinel.botGuard().captcha().session(h.server.player("Bob")).code();
            assertTrue(h.printed("[Bob] opens \"Verification\": "));
            h.play("click Bob " + (slot(h.server.player("Bob").openInventory(), code) == 9 ? 10 : 9));
            assertTrue(h.printed("[Bob] [Sentinel] That is not right. You have 2 attempts left."));
            h.play("close Bob");
            h.server.advance(1);
            Inventory reopened = h.server.player("Bob").openInventory();
            assertNotNull(reopened);
            h.play("click Bob " + slot(reopened, code));
            assertTrue(h.printed("[Bob] [Sentinel] Thank you, you are verified."));
            assertNull(h.server.player("Bob").openInventory());

            h.play("cmd Alice sentinel bot captcha Bob", "cmd Alice sentinel bot status");
            assertTrue(h.printed("The bot guard is on, with 1 captchas pending, 0 connections blocked and lockdown no."));
            h.play("cmd Alice sentinel bot verify Bob", "cmd Alice sentinel bot lockdown");
            assertTrue(h.printed("[Alice] [Sentinel] Bob is now verified."));
            assertTrue(h.lines("with 0 captchas pending, 0 connections blocked and lockdown 2").size() == 1
                    || h.printed("with 0 captchas pending, 0 connections blocked and lockdown 30s."));
            assertTrue(h.sentinel.botGuard().lockdown());
        }
    }

    static int slot(final Inventory inventory, final String code) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && Text.plain(item.getItemMeta().displayName()).equals(code)) {
                return slot;
            }
        }
        throw new AssertionError("no " + code);
    }
}
