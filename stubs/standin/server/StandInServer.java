// Stand-in for the Paper server that hosts the plugin: it loads every plugin.yml on the class path,
// ticks a main thread 20 times a second, keeps one flat world and its players, and acts for them.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerArmSwingEvent;
import io.papermc.paper.math.Position;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The actions are plain methods, callable from a test or from {@link Console}; each runs on the
 * main thread and returns when done. Everything the server shows goes to the output stream, a line
 * each, and is kept in {@link #output()}.
 */
public final class StandInServer implements Server {

    private static final long TICK_NANOS = 50_000_000L;
    /** Chunks stay loaded within this many chunks of a player. */
    private static final int LOAD_RADIUS = 4;

    private final Path runDir;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<UUID, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, LivingEntity> mobs = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    /** Names of the operators, online or not, as the server's operator list keeps them. */
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async event thread");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new ConsoleSender();
    private volatile Thread mainThread;
    private volatile boolean running;

    public StandInServer(final Path runDir, final PrintStream out) {
        this.runDir = runDir;
        this.out = out;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the main thread, which enables the plugins and then ticks; returns once they are enabled. */
    public void start() {
        Bukkit.setServer(this);
        running = true;
        FutureTask<Void> enabled = new FutureTask<>(this::enablePlugins, null);
        mainThread = new Thread(() -> {
            enabled.run();
            loop();
        }, "Server thread");
        mainThread.start();
        await(enabled);
    }

    /** Disables the plugins and ends the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        run(() -> {
            // Plugins are disabled in the order they were enabled, whereas Bukkit's plugin manager
            // disables them in reverse order.
            for (JavaPlugin plugin : plugins) {
                plugin.getLogger().info("Disabling " + plugin.getName());
                plugin.onDisable();
                scheduler.cancelTasks(plugin);
                HandlerList.unregisterAll(plugin);
                services.unregisterAll(plugin);
            }
            running = false;
        });
        try {
            mainThread.join();
            scheduler.shutdown();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    private void enablePlugins() {
        try {
            var resources = getClass().getClassLoader().getResources("plugin.yml");
            // Plugins are enabled in the order the class loader lists their plugin.yml files, with
            // no sorting by depend or softdepend as Paper does.
            while (resources.hasMoreElements()) {
                load(resources.nextElement());
            }
        } catch (Exception exception) {
            throw new IllegalStateException("could not load the plugins", exception);
        }
        Commands registrar = this::register;
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            plugin.onEnable();
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, registrar);
        }
    }

    /** Permission nodes hold dots, so plugin.yml is read as plain YAML rather than by dotted paths. */
    private void load(final URL url) throws Exception {
        Map<?, ?> description;
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            description = new Yaml().load(reader);
        }
        String name = String.valueOf(description.get("name"));
        PluginMeta meta = new PluginMeta(name, String.valueOf(description.get("version")), String.valueOf(description.get("main")));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, settings) -> permissionDefaults.put(String.valueOf(node),
                    settings instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass()).getDeclaredConstructor().newInstance();
        plugin.init(this, meta, runDir.resolve("plugins").resolve(name).toFile(), logger(name));
        plugins.add(plugin);
    }

    private Logger logger(final String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + " ";
                print("[" + name + "] " + level + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void register(final LiteralCommandNode<CommandSourceStack> node, final String description,
                          final Collection<String> aliases) {
        dispatcher.getRoot().addChild(node);
        for (String alias : aliases) {
            LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
            node.getChildren().forEach(copy::addChild);
            dispatcher.getRoot().addChild(copy);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                scheduler.tick();
                // Far behind, as after a pause, it goes on from now rather than racing to catch up.
                next = Math.max(next + TICK_NANOS, now - 20 * TICK_NANOS);
                continue;
            }
            try {
                Runnable action = actions.poll(next - now, TimeUnit.NANOSECONDS);
                if (action != null) {
                    action.run();
                }
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ threads and output

    /** Runs the body on the main thread and returns its result. */
    public <T> T call(final Supplier<T> body) {
        if (isPrimaryThread()) {
            return body.get();
        }
        FutureTask<T> task = new FutureTask<>(body::get);
        actions.add(task);
        return await(task);
    }

    public void run(final Runnable body) {
        call(() -> {
            body.run();
            return null;
        });
    }

    /** Waits for the given number of ticks to pass in real time. */
    public void waitTicks(final int ticks) {
        long until = scheduler.currentTick() + ticks;
        while (running && scheduler.currentTick() < until) {
            sleep(5);
        }
    }

    /** Runs the given number of ticks at once, each waiting for the asynchronous work it started. */
    public void advance(final int ticks) {
        run(() -> {
            for (int tick = 0; tick < ticks; tick++) {
                scheduler.tick();
                scheduler.awaitAsync();
            }
        });
    }

    public void print(final String line) {
        output.add(line);
        synchronized (out) {
            out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        return List.copyOf(output);
    }

    public World world() {
        return world;
    }

    public JavaPlugin plugin(final String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElseThrow();
    }

    public OnlinePlayer player(final String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " online"));
    }

    private static <T> T await(final FutureTask<T> task) {
        try {
            return task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        }
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static String plain(final Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ------------------------------------------------------------------ Server

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(final UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        // Prints a line naming the sender before running the command, which Paper does not.
        print("[" + sender.getName() + "] runs /" + commandLine);
        return command(sender, commandLine);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ------------------------------------------------------------------ players

    /** A login from the address; null when the server refused it. */
    public OnlinePlayer join(final String name, final String address) {
        InetAddress inet;
        try {
            inet = InetAddress.getByName(address);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("not an address: " + address);
        }
        AsyncPlayerPreLoginEvent login = fireAsync(new AsyncPlayerPreLoginEvent(name, inet));
        return call(() -> {
            if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print("[console] " + name + " was refused: " + plain(login.kickMessage()));
                return null;
            }
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            OnlinePlayer player = new OnlinePlayer(uuid, name, new Location(world, 0.5, 64, 0.5),
                    new InetSocketAddress(inet, 25565));
            player.setOp(operators.contains(name.toLowerCase(Locale.ROOT)));
            players.put(uuid, player);
            world.addPlayer(player);
            print("[console] " + name + " joined");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            updateChunks();
            return player;
        });
    }

    public void quit(final String name) {
        run(() -> leave(player(name)));
    }

    /** Makes the player an operator, now or when they join. */
    public void op(final String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
        players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .forEach(player -> player.setOp(true));
    }

    public void perm(final String name, final String node, final boolean value) {
        player(name).permissions.put(node, value);
    }

    public void gamemode(final String name, final GameMode mode) {
        player(name).setGameMode(mode);
    }

    /** sprinting, sneaking, swimming, gliding, flying, allowflight, blocking, riptiding or invehicle. */
    public void state(final String name, final String state, final boolean value) {
        OnlinePlayer player = player(name);
        switch (state) {
            case "sprinting" -> player.setSprinting(value);
            case "sneaking" -> player.setSneaking(value);
            case "swimming" -> player.setSwimming(value);
            case "gliding" -> player.setGliding(value);
            case "flying" -> player.setFlying(value);
            case "allowflight" -> player.setAllowFlight(value);
            case "blocking" -> player.setBlocking(value);
            case "riptiding" -> player.setRiptiding(value);
            case "invehicle" -> player.setInsideVehicle(value);
            default -> throw new IllegalArgumentException("unknown state " + state);
        }
    }

    /** A negative amplifier removes the effect. */
    public void effect(final String name, final PotionEffectType type, final int amplifier) {
        if (amplifier < 0) {
            player(name).removePotionEffect(type);
        } else {
            player(name).addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, amplifier));
        }
    }

    public void walkSpeed(final String name, final float value) {
        player(name).setWalkSpeed(value);
    }

    public void ping(final String name, final int millis) {
        player(name).setPing(millis);
    }

    public void fallDistance(final String name, final float value) {
        player(name).setFallDistance(value);
    }

    /**
     * One movement packet. A null onGround means on ground when a solid block is under the feet.
     * The fall distance grows while falling and is reset on ground, after the event.
     */
    public void move(final String name, final double x, final double y, final double z,
                     final Float yaw, final Float pitch, final Boolean onGround) {
        run(() -> {
            OnlinePlayer player = player(name);
            Location from = player.getLocation();
            Location to = new Location(world, x, y, z, yaw == null ? from.getYaw() : yaw, pitch == null ? from.getPitch() : pitch);
            player.setOnGround(onGround != null ? onGround : world.getType(to.getBlockX(),
                    (int) Math.floor(y - 0.01), to.getBlockZ()).isSolid());
            if (y < from.getY()) {
                player.setFallDistance(player.getFallDistance() + (float) (from.getY() - y));
            }
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print("[" + name + "] move cancelled, back at " + from);
                return;
            }
            player.setLocation(to);
            if (player.isOnGround()) {
                player.setFallDistance(0F);
            }
            updateChunks();
        });
    }

    /** A rotation-only packet. */
    public void look(final String name, final float yaw, final float pitch) {
        Location at = player(name).getLocation();
        move(name, at.getX(), at.getY(), at.getZ(), yaw, pitch, player(name).isOnGround());
    }

    public void teleport(final String name, final double x, final double y, final double z) {
        run(() -> {
            OnlinePlayer player = player(name);
            Location from = player.getLocation();
            Location to = new Location(world, x, y, z, from.getYaw(), from.getPitch());
            PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                player.setLocation(to);
                player.setFallDistance(0F);
                updateChunks();
            }
        });
    }

    /** velocity, damage, respawn, worldchange or vehicleexit: the matching event for the player. */
    public void happen(final String name, final String what) {
        run(() -> {
            OnlinePlayer player = player(name);
            Event event = switch (what) {
                case "velocity" -> new PlayerVelocityEvent(player);
                case "damage" -> new EntityDamageEvent(player);
                case "respawn" -> new PlayerRespawnEvent(player);
                case "worldchange" -> new PlayerChangedWorldEvent(player);
                case "vehicleexit" -> new VehicleExitEvent(player);
                default -> throw new IllegalArgumentException("unknown event " + what);
            };
            pluginManager.callEvent(event);
            if (event instanceof VehicleExitEvent && !event.isCancelled()) {
                player.setInsideVehicle(false);
            }
        });
    }

    // ------------------------------------------------------------------ combat

    public void spawn(final String id, final double x, final double y, final double z) {
        mobs.put(id, new LivingEntity(UUID.randomUUID(), id, new Location(world, x, y, z), 0.6, 1.95));
    }

    /** The player hits a mob or another player. */
    public void attack(final String name, final String target) {
        run(() -> {
            Entity victim = mobs.containsKey(target) ? mobs.get(target) : player(target);
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player(name), victim);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print("[" + name + "] hit on " + target + " cancelled");
            }
        });
    }

    public void swing(final String name) {
        run(() -> pluginManager.callEvent(new PlayerArmSwingEvent(player(name))));
    }

    // ------------------------------------------------------------------ blocks

    /** Starts digging a block. */
    public void dig(final String name, final int x, final int y, final int z) {
        run(() -> pluginManager.callEvent(new BlockDamageEvent(player(name), world.getBlockAt(x, y, z))));
    }

    public void breakBlock(final String name, final int x, final int y, final int z) {
        run(() -> {
            BlockBreakEvent event = new BlockBreakEvent(player(name), world.getBlockAt(x, y, z));
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print("[" + name + "] break cancelled");
            } else {
                // The block turns to air with no items dropped and no BlockDropItemEvent, unlike
                // Paper, which drops the block's items when a survival player breaks it.
                world.setType(x, y, z, Material.AIR);
            }
        });
    }

    public void place(final String name, final int x, final int y, final int z, final Material material) {
        run(() -> {
            Material before = world.getType(x, y, z);
            world.setType(x, y, z, material);
            BlockPlaceEvent event = new BlockPlaceEvent(player(name), world.getBlockAt(x, y, z));
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                world.setType(x, y, z, before);
                print("[" + name + "] place cancelled");
            }
        });
    }

    /** Changes blocks without any event, as the world generator would. */
    public void fill(final int x1, final int y1, final int z1, final int x2, final int y2, final int z2,
                     final Material material) {
        run(() -> {
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                        world.setType(x, y, z, material);
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------ chat and commands

    public void chat(final String name, final String text) {
        AsyncChatEvent event = fireAsync(new AsyncChatEvent(player(name), Component.text(text)));
        if (!event.isCancelled()) {
            // The line is only printed, so no player's messages() receives chat, unlike Paper,
            // which sends the message to each viewer.
            print("[chat] <" + name + "> " + text);
        }
    }

    /** A command line, with or without its slash, from a player name or "console". */
    public void cmd(final String sender, final String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        run(() -> {
            if (sender.equals("console")) {
                command(console, command);
                return;
            }
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player(sender), "/" + command);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                command(player(sender), command);
            }
        });
    }

    /** The suggestions for the last word of a partial line, as the sender's client lists them. */
    public List<String> tab(final String sender, final String partial) {
        return call(() -> {
            CommandSender source = sender.equals("console") ? console : player(sender);
            List<String> suggestions;
            try {
                suggestions = dispatcher.suggest(partial.startsWith("/") ? partial.substring(1) : partial, () -> source);
            } catch (CommandSyntaxException exception) {
                suggestions = List.of();
            }
            print("[" + source.getName() + "] suggestions: " + String.join(", ", suggestions));
            return suggestions;
        });
    }

    private boolean command(final CommandSender sender, final String line) {
        try {
            return dispatcher.execute(line, () -> sender) > 0;
        } catch (CommandSyntaxException exception) {
            sender.sendMessage(Component.text(exception.getMessage()));
            return false;
        }
    }

    // ------------------------------------------------------------------ inventories

    /** A click on a raw slot of the view the player has open, or of their own inventory. */
    public void click(final String name, final int rawSlot) {
        run(() -> {
            OnlinePlayer player = player(name);
            pluginManager.callEvent(new InventoryClickEvent(player, player.open != null ? player.open : player.own, rawSlot));
        });
    }

    public void close(final String name) {
        run(() -> player(name).closeInventory());
    }

    public void inventory(final String name) {
        run(() -> {
            OnlinePlayer player = player(name);
            print("[" + name + "] " + (player.open == null ? "has no inventory open" : "has open " + describe(player.open)));
        });
    }

    private static String describe(final Inventory inventory) {
        List<String> named = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            String name = item == null || item.getItemMeta() == null ? "" : plain(item.getItemMeta().displayName()).trim();
            if (!name.isEmpty()) {
                named.add(slot + " " + name);
            }
        }
        return "\"" + plain(inventory.title()) + "\": " + String.join(", ", named);
    }

    // ------------------------------------------------------------------ internals

    private <E extends Event> E fireAsync(final E event) {
        try {
            CompletableFuture.runAsync(() -> pluginManager.callEvent(event), async).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            throw new IllegalStateException(exception.getCause());
        }
        return event;
    }

    private void leave(final OnlinePlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player.getUniqueId());
        world.removePlayer(player);
        print("[console] " + player.getName() + " left");
        updateChunks();
    }

    /** Loads the chunks near players, nearest first, and unloads the rest, with their events. */
    private void updateChunks() {
        Set<Long> wanted = new LinkedHashSet<>();
        for (OnlinePlayer player : players.values()) {
            int centreX = player.getLocation().getBlockX() >> 4;
            int centreZ = player.getLocation().getBlockZ() >> 4;
            List<long[]> near = new ArrayList<>();
            for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
                for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) {
                    near.add(new long[] {dx * dx + dz * dz, World.key(centreX + dx, centreZ + dz)});
                }
            }
            near.sort(Comparator.comparingLong(entry -> entry[0]));
            near.forEach(entry -> wanted.add(entry[1]));
        }
        for (long key : world.loadedChunks()) {
            if (!wanted.contains(key)) {
                pluginManager.callEvent(new ChunkUnloadEvent(world.getChunkAt((int) (key >> 32), (int) key)));
                world.setChunkLoaded((int) (key >> 32), (int) key, false);
                players.values().forEach(player -> player.forget((int) (key >> 32), (int) key));
            }
        }
        for (long key : wanted) {
            if (world.setChunkLoaded((int) (key >> 32), (int) key, true)) {
                pluginManager.callEvent(new ChunkLoadEvent(world.getChunkAt((int) (key >> 32), (int) key)));
            }
        }
    }

    private final class ConsoleSender implements CommandSender {

        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(final String permission) {
            // Grants every node, even one whose plugin.yml default is false, unlike Bukkit, where
            // the console is an operator and so is denied such nodes.
            return true;
        }

        @Override
        public void sendMessage(final Component message) {
            print("[console] " + plain(message));
        }
    }

    /** A connected player: what the plugin sends them is printed under their name. */
    public final class OnlinePlayer extends Player {

        private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        private final Map<Position, BlockData> seen = new ConcurrentHashMap<>();
        private final Inventory own = new Inventory(46, Component.text("Inventory"));
        private final List<Component> messages = new CopyOnWriteArrayList<>();
        private volatile Inventory open;

        OnlinePlayer(final UUID uuid, final String name, final Location location, final InetSocketAddress address) {
            super(uuid, name, location, address);
        }

        /** What this client shows at a position: the last block change sent, else the world's block. */
        public Material seen(final int x, final int y, final int z) {
            BlockData sent = seen.get(Position.block(x, y, z));
            return sent != null ? sent.getMaterial() : world.getType(x, y, z);
        }

        /** The client drops an unloaded chunk, block changes and all, and gets its real blocks again. */
        void forget(final int chunkX, final int chunkZ) {
            seen.keySet().removeIf(position -> position.blockX() >> 4 == chunkX && position.blockZ() >> 4 == chunkZ);
        }

        /** The chat messages sent to this player, with their hover and click. */
        public List<Component> messages() {
            return List.copyOf(messages);
        }

        /** The inventory this player has open, or null. */
        public Inventory openInventory() {
            return open;
        }

        /** Set grants win; else the plugin.yml default, where an undeclared node is for operators. */
        @Override
        public boolean hasPermission(final String node) {
            Boolean set = permissions.get(node);
            if (set != null) {
                return set;
            }
            return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                // Only the spelling "not op" gives the non-operator default here; "!op", "notop"
                // and other spellings fall to the operator case, unlike Bukkit, which reads them
                // all as not-op.
                case "not op" -> !isOp();
                default -> isOp();
            };
        }

        @Override
        public void sendMessage(final Component message) {
            messages.add(message);
            print("[" + getName() + "] " + plain(message));
        }

        @Override
        public void sendActionBar(final Component message) {
            print("[" + getName() + "] action bar: " + plain(message));
        }

        @Override
        public void showTitle(final Title title) {
            print("[" + getName() + "] title: " + plain(title.title()) + " / " + plain(title.subtitle()));
        }

        @Override
        public void kick(final Component reason) {
            // Removes the player without firing a PlayerKickEvent, unlike Paper, where plugins can
            // cancel the kick or change its reason.
            run(() -> {
                if (isOnline()) {
                    print("[" + getName() + "] kicked: " + plain(reason));
                    leave(this);
                }
            });
        }

        @Override
        public void openInventory(final Inventory inventory) {
            // Sets the open view without firing InventoryOpenEvent and without closing a view
            // already open, unlike Paper, which closes the current view first, firing its
            // InventoryCloseEvent, and lets plugins cancel the open.
            open = inventory;
            print("[" + getName() + "] opens " + describe(inventory));
        }

        @Override
        public void closeInventory() {
            Inventory closing = open;
            if (closing == null) {
                return;
            }
            pluginManager.callEvent(new InventoryCloseEvent(this, closing));
            if (open == closing) {
                open = null;
            }
        }

        @Override
        public void sendMultiBlockChange(final Map<Position, BlockData> changes) {
            seen.putAll(changes);
            List<String> shown = changes.entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<Position, BlockData> entry) -> entry.getKey().blockY())
                            .thenComparing(entry -> entry.getKey().blockX()).thenComparing(entry -> entry.getKey().blockZ()))
                    .limit(3)
                    .map(entry -> entry.getKey().blockX() + " " + entry.getKey().blockY() + " " + entry.getKey().blockZ()
                            + " " + entry.getValue())
                    .toList();
            print("[" + getName() + "] " + changes.size() + " block changes: " + String.join(", ", shown)
                    + (changes.size() > 3 ? ", ..." : ""));
        }
    }
}
