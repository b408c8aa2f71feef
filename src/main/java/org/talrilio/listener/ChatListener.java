package org.talrilio.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.talrilio.Sentinel;
import org.talrilio.player.SentinelPlayer;

/** Filters commands while frozen and dispatches chat and commands to the checks. */
public final class ChatListener implements Listener {

    /** Commands a frozen player is still allowed to run. */
    private static final Set<String> ALLOWED_WHILE_FROZEN = Set.of("/sentinel", "/verify");

    private final Sentinel sentinel;

    public ChatListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event) {
        // Serialized once on the chat thread so both scheduled tasks below capture a plain String,
        // not the component.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        // A pending CAPTCHA consumes the message before anything else sees it.
        if (sentinel.botGuard().captcha().pending(event.getPlayer())) {
            // Cancelling keeps the CAPTCHA answer from being broadcast as chat.
            event.setCancelled(true);
            // AsyncChatEvent can fire off the main thread, so the answer is submitted on the next
            // server tick instead.
            Bukkit.getScheduler().runTask(sentinel.plugin(),
                    () -> sentinel.botGuard().captcha().submit(event.getPlayer(), message));
            return;
        }

        // Everything else is ordinary gameplay: hand it to the sync tick.
        Bukkit.getScheduler().runTask(sentinel.plugin(), () -> {
            SentinelPlayer player = sentinel.players().get(event.getPlayer());
            sentinel.checkManager().dispatchChat(player, message);
        });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(final PlayerCommandPreprocessEvent event) {
        String command = event.getMessage();
        // Only the first word is compared, lower-cased, so "/Verify 1234" yields the root
        // "/verify".
        String root = command.split(" ")[0].toLowerCase(Locale.ROOT);

        // A frozen player may only run the allowed commands.
        if (sentinel.botGuard().captcha().frozen(event.getPlayer()) && !ALLOWED_WHILE_FROZEN.contains(root)) {
            event.setCancelled(true);
            sentinel.botGuard().captcha().sendFrozenHint(event.getPlayer());
            return;
        }

        // The frozen check runs first, so commands a frozen player may not run never reach the
        // checks.
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        sentinel.checkManager().dispatchCommand(player, command);
    }
}
