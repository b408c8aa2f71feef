/*
 * Runs a per-player captcha challenge that a player must answer either by typing a generated code
 * or by picking a wool color in an inventory menu. `required` decides whether a joining player
 * needs one, `start` creates a Session and shows the prompt, and `submit` checks answers. A
 * correct answer goes through `pass`, which records the player in VerifiedStore. Too many wrong
 * answers, or `tick` finding an expired session, goes through `fail`, which fires an event and
 * then kicks. The `sessions` map is the shared state: a player is pending exactly while an entry
 * exists, so nothing in `reopen`, `submit` or `frozen` acts before `start`.
 */
package org.talrilio.bot;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.talrilio.api.event.SentinelCaptchaEvent;
import org.talrilio.api.event.SentinelCaptchaEvent.Result;
import org.talrilio.config.Messages;
import org.talrilio.config.SentinelConfig;
import org.talrilio.config.SentinelConfig.CaptchaMode;
import org.talrilio.util.Text;

public final class CaptchaService {

    /**
     * Per-player challenge state. It holds the expected answer, the location when the challenge
     * began, the start time that `tick` measures the timeout from, and the wrong-answer count that
     * `submit` increments directly.
     */
    public static final class Session {
        private final String code;
        private final Location spawn;
        private final long startedAt = System.currentTimeMillis();
        private int attempts;

        private Session(final String code, final Location spawn) {
            this.code = code;
            this.spawn = spawn;
        }

        public String code() {
            return code;
        }

        public Location spawn() {
            // Hands out a copy so callers cannot move the stored location.
            return spawn.clone();
        }

        public long startedAt() {
            return startedAt;
        }

        public int attempts() {
            return attempts;
        }
    }

    /**
     * The nine colors fill the nine slots of the menu's middle row. In GUI mode the code is one
     * color's readable name, for example RED_WOOL becomes "red wool".
     */
    private static final List<Material> GUI_CHOICES = List.of(
            Material.RED_WOOL, Material.LIME_WOOL, Material.BLUE_WOOL,
            Material.YELLOW_WOOL, Material.PURPLE_WOOL, Material.ORANGE_WOOL,
            Material.CYAN_WOOL, Material.PINK_WOOL, Material.BLACK_WOOL);

    private final Plugin plugin;
    private final SentinelConfig config;
    private final Messages messages;
    private final VerifiedStore store;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public CaptchaService(final Plugin plugin, final SentinelConfig config,
            final Messages messages, final VerifiedStore store) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.store = store;
    }

    /**
     * True only when the captcha is enabled, the player lacks the bypass permission, and either
     * only-unverified is off or the player's UUID is not yet in the store.
     */
    public boolean required(final Player player) {
        if (!config.flag("bot.captcha.enabled", true)) {
            return false;
        }
        if (player.hasPermission("sentinel.bypass.captcha")) {
            return false;
        }
        return !config.flag("bot.captcha.only-unverified", true) || !store.contains(player.getUniqueId());
    }

    public void start(final Player player) {
        // A second call during an active challenge does nothing, so the expected code never
        // changes mid-challenge.
        if (sessions.containsKey(player.getUniqueId())) {
            return;
        }
        boolean gui = config.captchaMode() == CaptchaMode.GUI;
        String code = gui ? readable(randomChoice()) : generate();
        // The session is stored before the prompt is shown, so `pending` is already true while the
        // player sees it.
        Session session = new Session(code, player.getLocation().clone());
        sessions.put(player.getUniqueId(), session);

        if (config.flag("bot.captcha.blindness", true)) {
            // Blindness lasts for the whole timeout, converted from seconds to ticks (90 s gives
            // 1800 ticks) at level I, with ambient, particles and icon all off.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                    config.integer("bot.captcha.timeout-seconds", 90) * 20, 0, false, false, false));
        }

        if (gui) {
            render(player, session.code());
        } else {
            player.sendMessage(messages.prefixed("captcha-request", "code", session.code()));
            player.showTitle(Title.title(
                    messages.get("captcha-title"),
                    messages.get("captcha-subtitle", "code", session.code()),
                    Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(5), Duration.ofMillis(300))));
        }
        Bukkit.getPluginManager().callEvent(new SentinelCaptchaEvent(player, Result.STARTED, 0));
    }

    /**
     * Only acts in GUI mode, and only for a player who has a session.
     */
    public void reopen(final Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || config.captchaMode() != CaptchaMode.GUI) {
            return;
        }
        // The menu is reopened on the scheduler's next tick. Online status and `pending` are
        // checked again because the session may have ended in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && pending(player)) {
                render(player, session.code());
            }
        });
    }

    public boolean pending(final Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public Session session(final Player player) {
        return sessions.get(player.getUniqueId());
    }

    public int pendingCount() {
        return sessions.size();
    }

    /**
     * Returns false only when the player has no session. Otherwise the input is consumed as an
     * answer and true is returned, right or wrong.
     */
    public boolean submit(final Player player, final String input) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }
        // Both sides are compared ignoring case after trimming, so " Red Wool " matches the code
        // "red wool".
        if (session.code.equalsIgnoreCase(input.trim())) {
            pass(player);
            return true;
        }
        session.attempts++;
        // With max-attempts 3, the first wrong answer leaves 2, the second leaves 1, and the third
        // reaches 0 and fails the player.
        int left = config.integer("bot.captcha.max-attempts", 3) - session.attempts;
        if (left <= 0) {
            fail(player, Result.FAILED, messages.raw("captcha-failed"));
            return true;
        }
        player.sendMessage(messages.prefixed("captcha-wrong", "attempts", String.valueOf(left)));
        if (config.captchaMode() == CaptchaMode.GUI) {
            // A wrong GUI answer redraws the menu, so the colors appear in a fresh random order.
            render(player, session.code());
        }
        return true;
    }

    /**
     * Can run without a session. In that case the event reports 0 attempts, but the player is
     * still added to the store.
     */
    public void pass(final Player player) {
        Session session = sessions.remove(player.getUniqueId());
        store.add(player.getUniqueId());
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.closeInventory();
        player.sendMessage(messages.prefixed("captcha-passed"));
        Bukkit.getPluginManager()
                .callEvent(new SentinelCaptchaEvent(player, Result.PASSED, session == null ? 0 : session.attempts));
    }

    /**
     * Drops the challenge without firing an event or touching the store. Blindness is removed only
     * if a session existed.
     */
    public void cancel(final Player player) {
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    public void tick() {
        // With the default 90 s the timeout is 90000 ms. A session expires once 90000 ms or more
        // have passed since `startedAt`.
        long timeout = config.integer("bot.captcha.timeout-seconds", 90) * 1000L;
        // Iterates a snapshot because `fail` and the offline branch remove entries from the live
        // map during the loop.
        for (Map.Entry<UUID, Session> entry : Map.copyOf(sessions).entrySet()) {
            if (System.currentTimeMillis() - entry.getValue().startedAt < timeout) {
                continue;
            }
            Player player = Bukkit.getPlayer(entry.getKey());
            // Expired sessions of players no longer online are dropped silently, with no event and
            // no kick.
            if (player == null) {
                sessions.remove(entry.getKey());
                continue;
            }
            fail(player, Result.TIMEOUT, messages.raw("captcha-timeout"));
        }
    }

    public boolean frozen(final Player player) {
        return config.flag("bot.captcha.freeze", true) && pending(player);
    }

    public void sendFrozenHint(final Player player) {
        player.sendActionBar(messages.get("captcha-frozen"));
    }

    public void clear() {
        sessions.clear();
    }

    /**
     * The session is removed and the event fired immediately, while the kick runs later through
     * the scheduler. The reason text is parsed as formatted text.
     */
    private void fail(final Player player, final Result result, final String reason) {
        Session session = sessions.remove(player.getUniqueId());
        Bukkit.getPluginManager()
                .callEvent(new SentinelCaptchaEvent(player, result, session == null ? 0 : session.attempts));
        Bukkit.getScheduler().runTask(plugin, () -> player.kick(Text.parse(reason)));
    }

    /**
     * Removing the answer from the nine shuffled colors leaves eight distractors for the eight
     * other slots. Each color therefore appears exactly once, and `poolIndex` tops out at 7.
     */
    private void render(final Player player, final String code) {
        List<Material> pool = new ArrayList<>(GUI_CHOICES);
        Collections.shuffle(pool, random);
        Material answer = resolve(code);
        pool.remove(answer);

        Inventory inventory = Bukkit.createInventory(null, 27, messages.get("captcha-title"));
        // Picks one of slots 9 to 17 for the correct color.
        int answerSlot = 9 + random.nextInt(9);
        int poolIndex = 0;
        for (int slot = 9; slot < 18; slot++) {
            if (slot == answerSlot) {
                inventory.setItem(slot, named(answer));
            } else {
                inventory.setItem(slot, named(pool.get(poolIndex % pool.size())));
                poolIndex++;
            }
        }
        player.sendMessage(messages.prefixed("captcha-request-gui", "code", code));
        player.openInventory(inventory);
    }

    private Material randomChoice() {
        return GUI_CHOICES.get(random.nextInt(GUI_CHOICES.size()));
    }

    /**
     * Maps a readable code back to its wool color. A code matching none of the names falls back to
     * the first entry, red wool.
     */
    private Material resolve(final String code) {
        for (Material material : GUI_CHOICES) {
            if (readable(material).equals(code)) {
                return material;
            }
        }
        return GUI_CHOICES.get(0);
    }

    private ItemStack named(final Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.parse("<white>" + readable(material)));
            item.setItemMeta(meta);
        }
        return item;
    }

    private String readable(final Material material) {
        return readable(material.name());
    }

    private String readable(final String raw) {
        // Uses Locale.ROOT so lower-casing does not depend on the server's default locale.
        return raw.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private String generate() {
        // The default alphabet leaves out I, O, 0 and 1.
        String charset = config.text("bot.captcha.charset", "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        int length = config.integer("bot.captcha.length", 5);
        StringBuilder builder = new StringBuilder(length);
        // Each character is drawn independently from the charset with SecureRandom. An empty
        // charset makes `nextInt(0)` throw IllegalArgumentException.
        for (int index = 0; index < length; index++) {
            builder.append(charset.charAt(random.nextInt(charset.length())));
        }
        return builder.toString();
    }
}
