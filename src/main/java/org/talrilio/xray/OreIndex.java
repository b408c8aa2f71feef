package org.talrilio.xray;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.talrilio.config.SentinelConfig;

/** Asynchronously built packed ore/deepslate/Nether block-state index. */
public final class OreIndex {
    /** Overworld/non-deepslate hidden ore. */
    public static final int KIND_STONE = 0;
    /** Deepslate hidden ore. */
    public static final int KIND_DEEPSLATE = 1;
    /** Nether hidden ore or ancient debris. */
    public static final int KIND_NETHER = 2;

    private final Plugin plugin;
    private final SentinelConfig config;
    private final Map<Key, long[]> cache = new ConcurrentHashMap<>();
    /**
     * Keys that are queued or being scanned. This keeps a chunk from being queued twice before its
     * result lands in cache.
     */
    private final Set<Key> pending = ConcurrentHashMap.newKeySet();
    /**
     * The scan whose result each key awaits. invalidate() drops it, so a scan of an older snapshot
     * that is still running lands nothing.
     */
    private final Map<Key, Job> scans = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every access holds the queue's monitor.
     */
    private final Deque<Chunk> queue = new ArrayDeque<>();

    /** @param plugin owning plugin. @param config live config. */
    public OreIndex(final Plugin plugin, final SentinelConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** @return packed y/x/z/kind ore entries for a chunk or null while not yet indexed. */
    public long[] get(final World world, final int x, final int z) {
        return cache.get(new Key(world.getUID(), key(x, z)));
    }

    /** Schedules an asynchronous scan of a loaded chunk. */
    public void request(final Chunk chunk) {
        Key key = new Key(chunk.getWorld().getUID(), key(chunk.getX(), chunk.getZ()));
        if (cache.containsKey(key) || !pending.add(key)) {
            return;
        }
        synchronized (queue) {
            queue.addLast(chunk);
        }
    }

    /** Captures a small number of queued chunks for async scanning. */
    public void processQueue() {
        // At most this many chunks are snapshotted per call; the rest wait for later calls.
        int budget = config.integer("performance.chunk-scans-per-tick", 2);
        for (int index = 0; index < budget; index++) {
            Chunk chunk;
            synchronized (queue) {
                chunk = queue.pollFirst();
            }
            if (chunk == null) {
                return;
            }
            if (!chunk.isLoaded()) {
                // Dropping the pending mark lets a later request queue the chunk again.
                pending.remove(new Key(chunk.getWorld().getUID(), key(chunk.getX(), chunk.getZ())));
                continue;
            }
            Key key = new Key(chunk.getWorld().getUID(), key(chunk.getX(), chunk.getZ()));
            // The snapshot is taken on the calling thread, and only the snapshot is read by the
            // async scan. Heightmap and biome data are not requested.
            Job job = new Job(
                key,
                chunk.getChunkSnapshot(false, false, false),
                chunk.getWorld().getMinHeight(),
                chunk.getWorld().getMaxHeight()
            );
            scans.put(key, job);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> scan(job));
        }
    }

    /** Invalidates one chunk. */
    public void invalidate(final World world, final int x, final int z) {
        Key key = new Key(world.getUID(), key(x, z));
        scans.remove(key);
        cache.remove(key);
        pending.remove(key);
    }

    /** Invalidates one chunk. */
    public void invalidate(final Chunk chunk) {
        invalidate(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    /** Clears all indexes. */
    public void clear() {
        scans.clear();
        cache.clear();
        pending.clear();
        synchronized (queue) {
            queue.clear();
        }
    }

    /** @return cached chunk count. */
    public int cachedChunks() {
        return cache.size();
    }

    /** @return y coordinate from packed entry. */
    public static int unpackY(final long packed) {
        return (int) (packed >> 10);
    }

    /** @return local x from packed entry. */
    public static int unpackX(final long packed) {
        return (int) (packed >> 6 & 0xF);
    }

    /** @return local z from packed entry. */
    public static int unpackZ(final long packed) {
        return (int) (packed >> 2 & 0xF);
    }

    /** @return material kind from packed entry. */
    public static int unpackKind(final long packed) {
        return (int) (packed & 0x3);
    }

    private void scan(final Job job) {
        Set<Material> hidden = config.hiddenBlocks();
        if (hidden.isEmpty()) {
            // An empty array still counts as indexed, so the chunk is not requested again.
            store(job, new long[0]);
            return;
        }
        // Holds at most 4096 entries per chunk. Once full, the lowest 4096 ores by y are kept and
        // higher ones are not indexed.
        long[] buffer = new long[4096];
        int count = 0;
        // y rises in the outer loop, so entries come out sorted by y. XrayEngine's binary search
        // relies on this order.
        for (int y = job.minHeight(); y < job.maxHeight(); y++) {
            int section = (y - job.minHeight()) >> 4;
            if (job.snapshot().isSectionEmpty(section)) {
                // Together with the loop's y++, this skips the whole 16-block section; y is always
                // a section's first row here.
                y += 15;
                continue;
            }
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    Material material = job.snapshot().getBlockType(x, y, z);
                    if (!hidden.contains(material)) {
                        continue;
                    }
                    if (count == buffer.length) {
                        store(job, Arrays.copyOf(buffer, count));
                        return;
                    }
                    buffer[count++] = pack(x, y, z, kind(material));
                }
            }
        }
        store(job, Arrays.copyOf(buffer, count));
    }

    /** Lands a scan's result only while its key still awaits this very scan. */
    private void store(final Job job, final long[] ores) {
        scans.computeIfPresent(job.key(), (key, awaited) -> {
            if (awaited != job) {
                return awaited;
            }
            cache.put(key, ores);
            pending.remove(key);
            return null;
        });
    }

    private static int kind(final Material material) {
        String name = material.name();
        // Classified by name prefix, with DEEPSLATE_ checked first.
        if (name.startsWith("DEEPSLATE_")) {
            return KIND_DEEPSLATE;
        }
        if (name.startsWith("NETHER_") || name.equals("ANCIENT_DEBRIS")) {
            return KIND_NETHER;
        }
        return KIND_STONE;
    }

    private static long pack(final int x, final int y, final int z, final int kind) {
        // Layout: kind in bits 0-1, z in 2-5, x in 6-9, and y from bit 10 up. For x=3, y=-5, z=7,
        // kind=1 the low bits are 192|28|1=221 and the value is -5120+221=-4899. unpackY gives
        // -4899>>10=-5 because the arithmetic shift keeps the sign.
        return ((long) y << 10) | ((long) (x & 0xF) << 6) | ((long) (z & 0xF) << 2) | (kind & 0x3L);
    }

    private static long key(final int x, final int z) {
        // x fills the high 32 bits. z is masked so that a negative z does not sign-extend over x.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private record Key(UUID world, long chunk) {
    }

    private record Job(Key key, ChunkSnapshot snapshot, int minHeight, int maxHeight) {
    }
}
