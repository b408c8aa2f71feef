/*
 * Wraps block damage, break and place events in a BlockContext for the checks. Breaks and places
 * that no check cancelled are passed to the xray engine, and breaks are also recorded by
 * analytics. Inventory clicks are routed, in this order, to an open Sentinel menu, then to a
 * pending CAPTCHA, and otherwise to the inventory-click checks. Closing a Sentinel menu
 * unregisters it; closing any other inventory asks the CAPTCHA to reopen.
 */
package org.talrilio.listener;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.talrilio.Sentinel;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.menu.Menu;
import org.talrilio.player.SentinelPlayer;

/** Block interaction and menu input. */
public final class InteractionListener implements Listener {

    private final Sentinel sentinel;

    public InteractionListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockDamage(final BlockDamageEvent event) {
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        sentinel.checkManager().dispatchBlockDamage(
                new BlockContext(player, event.getBlock(), BlockContext.Action.DAMAGE, event));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        // The checks may cancel the event here, which is why the cancelled state is read again
        // right after.
        sentinel.checkManager().dispatchBlockBreak(
                new BlockContext(player, event.getBlock(), BlockContext.Action.BREAK, event));

        if (event.isCancelled()) {
            return;
        }

        // Only breaks that survived the checks feed the analytics stream.
        sentinel.analytics().record(player, event.getBlock());
        // The xray engine learns of the change only once the break is known to stand.
        sentinel.xrayEngine().onBlockChange(event.getBlock());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockPlace(final BlockPlaceEvent event) {
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        sentinel.checkManager().dispatchBlockPlace(
                new BlockContext(player, event.getBlock(), BlockContext.Action.PLACE, event));

        if (!event.isCancelled()) {
            sentinel.xrayEngine().onBlockChange(event.getBlock());
        }
    }

    /**
     * No ignoreCancelled, so menu and CAPTCHA clicks are still consumed even if another handler
     * cancelled the click first.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryClick(final InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player bukkit)) {
            return;
        }

        // A Sentinel menu owns its own input.
        Menu menu = sentinel.menus().current(bukkit);
        // The menu only takes the click when the open inventory is its own. A stale menu entry
        // therefore does not swallow clicks in other inventories.
        if (menu != null && event.getInventory().equals(menu.inventory())) {
            event.setCancelled(true);
            menu.click(event.getRawSlot());
            return;
        }

        // While a CAPTCHA is pending, every click is cancelled so that no item can be moved. Only
        // a click on a non-empty slot submits an answer.
        if (sentinel.botGuard().captcha().pending(bukkit)) {
            event.setCancelled(true);
            ItemStack item = event.getCurrentItem();
            // The clicked item's name, in lower case with spaces, is the answer.
            if (item != null && item.getType() != Material.AIR) {
                // Example: a clicked DIAMOND_SWORD submits "diamond sword".
                String answer = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
                sentinel.botGuard().captcha().submit(bukkit, answer);
            }
            return;
        }

        // Only ordinary clicks reach this point, and they go to the checks only if nothing has
        // cancelled them.
        if (event.isCancelled()) {
            return;
        }
        sentinel.checkManager().dispatchInventoryClick(sentinel.players().get(bukkit));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(final InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player bukkit)) {
            return;
        }
        Menu menu = sentinel.menus().current(bukkit);
        // Closing the menu's own inventory only unregisters the menu and skips the CAPTCHA reopen.
        if (menu != null && event.getInventory().equals(menu.inventory())) {
            sentinel.menus().close(bukkit);
            return;
        }
        // Any other closed inventory may be a CAPTCHA that has to come back.
        sentinel.botGuard().captcha().reopen(bukkit);
    }
}
