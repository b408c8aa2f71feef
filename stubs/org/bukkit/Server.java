// Stand-in for the Paper server interface: what the plugin and the Bukkit facade reach.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();
}
