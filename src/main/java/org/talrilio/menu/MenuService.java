package org.talrilio.menu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Viewer registry and safe inventory opening on the main thread. */
public final class MenuService {
    private final Map<UUID, Menu> open = new ConcurrentHashMap<>();
    private final Plugin plugin;

    public MenuService(final Plugin plugin) {
        this.plugin = plugin;
    }

    public void open(final Player player, final Menu menu) {
        // A task on the main thread, which runs later, opens the inventory and registers the menu
        // together, so until then current() still returns the menu the player sees.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            open.put(player.getUniqueId(), menu);
            player.openInventory(menu.inventory());
        });
    }

    public Menu current(final Player player) {
        return this.open.get(player.getUniqueId());
    }

    public void close(final Player player) {
        this.open.remove(player.getUniqueId());
    }

    public void closeAll() {
        // Iterates a snapshot of the keys, so entries removed while inventories close do not
        // change the loop.
        for (final UUID uuid : Map.copyOf(this.open).keySet()) {
            final Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.closeInventory();
            }
        }
        // Clearing after the loop also drops entries for players who are no longer online.
        this.open.clear();
    }

}
