/*
 * Paper entry point that creates the Sentinel and starts it, then registers its listeners, command
 * and repeating tasks and publishes it through SentinelProvider and the Bukkit services manager;
 * disabling reverses these steps.
 */
package org.talrilio;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.talrilio.api.SentinelApi;
import org.talrilio.api.SentinelProvider;
import org.talrilio.command.SentinelCommand;
import org.talrilio.listener.ChatListener;
import org.talrilio.listener.CombatListener;
import org.talrilio.listener.ConnectionListener;
import org.talrilio.listener.InteractionListener;
import org.talrilio.listener.MovementListener;
import org.talrilio.listener.WorldListener;

/**
 * Paper entry point. All state lives in {@link Sentinel}; this class only
 * binds it to the server's event, command and scheduling surfaces. Teardown
 * mirrors setup, including publication in the services manager.
 */
public final class SentinelPlugin extends JavaPlugin {

    private Sentinel sentinel;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if absent, which must happen before start reloads the
        // configuration from disk.
        saveDefaultConfig();

        sentinel = new Sentinel(this);
        sentinel.start();

        // Listeners are registered after start, so players already online are tracked before any
        // event reaches them.
        registerListeners();
        registerCommands();
        scheduleTasks();

        SentinelProvider.register(sentinel);
        Bukkit.getServicesManager().register(
                SentinelApi.class, sentinel, this, ServicePriority.Normal);

        getLogger().info("Sentinel enabled with " + sentinel.checkManager().all().size() + " checks.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before stop so no tick runs against state being torn down; sentinel
        // is still null if onEnable failed before assigning it.
        Bukkit.getScheduler().cancelTasks(this);
        if (sentinel != null) {
            sentinel.stop();
        }
        Bukkit.getServicesManager().unregisterAll(this);
        SentinelProvider.unregister();
    }

    public SentinelApi api() {
        return sentinel;
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new ConnectionListener(sentinel), this);
        getServer().getPluginManager().registerEvents(new MovementListener(sentinel), this);
        getServer().getPluginManager().registerEvents(new CombatListener(sentinel), this);
        getServer().getPluginManager().registerEvents(new InteractionListener(sentinel), this);
        getServer().getPluginManager().registerEvents(new ChatListener(sentinel), this);
        getServer().getPluginManager().registerEvents(new WorldListener(sentinel), this);
    }

    private void registerCommands() {
        final SentinelCommand command = new SentinelCommand(sentinel);
        // Paper supplies the command registrar through the COMMANDS lifecycle event, so
        // registration happens inside this handler.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                command.register(event.registrar()));
    }

    private void scheduleTasks() {
        // Each task waits 100 ticks (5 s at 20 TPS) after enable; the periods are 20 ticks, once a
        // second, and 5 ticks.
        Bukkit.getScheduler().runTaskTimer(this, sentinel::secondTick, 100L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, sentinel::checkTick, 100L, 5L);
        // Read once here, so a later reload does not reschedule the task; values below 1, such as
        // 0, become 1.
        final long interval = Math.max(1L, sentinel.config().integer(
                "xray.obfuscation.update-interval-ticks", 10));
        Bukkit.getScheduler().runTaskTimer(this, sentinel::xrayTick, 100L, interval);
    }
}
