// Stand-in for a Paper world: one flat world whose blocks, loaded chunks and players the host keeps.
package org.bukkit;

import io.papermc.paper.math.Position;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A class over one fixed height range, -64 to 320, where Bukkit's World is an interface and
 * heights vary by world.
 */
public final class World {

    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;

    private final String name;
    private final UUID uid;
    private final Map<Position, Material> changed = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    public World(final String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    public Block getBlockAt(final int x, final int y, final int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(final int x, final int z) {
        // Only makes and caches the chunk object and never marks it loaded, unlike Bukkit, whose
        // getChunkAt loads or generates the chunk.
        return chunks.computeIfAbsent(key(x, z), ignored -> new Chunk(this, x, z));
    }

    public boolean isChunkLoaded(final int x, final int z) {
        return loaded.contains(key(x, z));
    }

    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    // ---------------------------------------------------------------- kept by the host

    /** Bedrock at the bottom, deepslate below 0, stone up to 62 and grass at 63, unless changed. */
    public Material getType(final int x, final int y, final int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return Material.AIR;
        }
        Material set = changed.get(Position.block(x, y, z));
        if (set != null) {
            return set;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        return y < 0 ? Material.DEEPSLATE : y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(final int x, final int y, final int z, final Material material) {
        changed.put(Position.block(x, y, z), material);
    }

    /** Returns whether the loaded state changed. */
    public boolean setChunkLoaded(final int x, final int z, final boolean value) {
        return value ? loaded.add(key(x, z)) : loaded.remove(key(x, z));
    }

    public Set<Long> loadedChunks() {
        return Set.copyOf(loaded);
    }

    public void addPlayer(final Player player) {
        players.add(player);
    }

    public void removePlayer(final Player player) {
        players.remove(player);
    }

    public static long key(final int x, final int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
