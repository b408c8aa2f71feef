// Stand-in for the Paper server's Bukkit facade: static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any server already set, whereas Bukkit throws once a server is set.
     */
    public static void setServer(final Server value) {
        server = value;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(final UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    /**
     * Ignores the owner and bypasses the server, unlike Bukkit, which hands both to
     * Server.createInventory.
     */
    public static Inventory createInventory(final InventoryHolder owner, final int size, final Component title) {
        return new Inventory(size, title);
    }
}
