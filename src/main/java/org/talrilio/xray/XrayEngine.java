/*
 * Masks configured ores in each non-exempt player's client by sending replacement block data,
 * using OreIndex's per-chunk packed ore lists, and sends the real blocks back as the player comes
 * near. tick drives a bounded number of index scans, then calls update per profile; update walks
 * nearby chunks and compares against the player's masked set, sending only differences. hideAll
 * and hideChunk mask whole chunks, revealAll restores everything, and onBlockChange and invalidate
 * drop stale index data. The per-player masked-position sets in hidden are shared by all these
 * paths.
 */
package org.talrilio.xray;

import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.xray.XrayService;
import org.talrilio.api.xray.XraySuspect;
import org.talrilio.config.SentinelConfig;

/** Player-visible ore masking. */
public final class XrayEngine implements XrayService {
    private final Plugin plugin;
    private final SentinelConfig config;
    private final OreIndex index;
    private final MiningAnalytics analytics;
    /**
     * Per player UUID, the world positions, packed by position(), whose fake block data that
     * client currently holds.
     */
    private final Map<UUID, Set<Long>> hidden = new ConcurrentHashMap<>();

    /** @param plugin owning plugin. @param config live config. @param index ore index. @param analytics analytics. */
    public XrayEngine(final Plugin plugin, final SentinelConfig config, final OreIndex index, final MiningAnalytics analytics) {
        this.plugin = plugin;
        this.config = config;
        this.index = index;
        this.analytics = analytics;
    }

    /** Runs bounded background indexing and sends only material differences. */
    public void tick(final Iterable<? extends PlayerProfile> entries) {
        // When masking is off, no index scans run either.
        if (!obfuscationEnabled()) {
            return;
        }
        // Called once per tick whatever the number of players, so scan starts stay within the
        // configured per-tick budget.
        index.processQueue();
        for (PlayerProfile entry : entries) {
            update(entry.player());
        }
    }

    /** Updates one player's masks from their current position. */
    public void update(final Player player) {
        if (!obfuscationEnabled() || exempt(player)) {
            return;
        }
        World world = player.getWorld();
        int revealRadius = config.integer("xray.obfuscation.reveal-radius", 6);
        int hysteresis = config.integer("xray.obfuscation.hysteresis", 2);
        int maxBlocks = config.integer("xray.obfuscation.max-blocks-per-update", 768);
        // Rounds (reveal + hysteresis) up to whole chunks, at least one: with 6 and 2, (8 + 15) /
        // 16 = 1, so a 3×3 chunk area is checked.
        int chunkRadius = Math.max(1, (revealRadius + hysteresis + 15) / 16);
        Set<Long> playerHidden = hidden.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        Map<Position, BlockData> changes = new HashMap<>();
        List<Long> shown = new ArrayList<>();
        // The shift floors for negative coordinates, so block x -1 lands in chunk -1.
        int originChunkX = player.getLocation().getBlockX() >> 4;
        int originChunkZ = player.getLocation().getBlockZ() >> 4;
        double eyeX = player.getLocation().getX();
        // The eye is taken as one block above the feet position.
        double eyeY = player.getLocation().getY() + 1.0D;
        double eyeZ = player.getLocation().getZ();
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = originChunkX + dx;
                int chunkZ = originChunkZ + dz;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    continue;
                }
                long[] ores = index.get(world, chunkX, chunkZ);
                if (ores == null) {
                    // Not yet indexed: a scan is queued and the chunk is skipped until a later
                    // update finds its entries.
                    index.request(world.getChunkAt(chunkX, chunkZ));
                    continue;
                }
                // With eye y 65, reveal 6 and hysteresis 2 the window is 56 to 74; ores outside it
                // keep their current state this update.
                int minimumY = (int) Math.floor(eyeY) - revealRadius - hysteresis - 1;
                int maximumY = (int) Math.ceil(eyeY) + revealRadius + hysteresis + 1;
                // Entries are sorted by y, so start at the first one inside the vertical window.
                for (int idx = lowerBound(ores, minimumY); idx < ores.length; idx++) {
                    long packed = ores[idx];
                    int y = OreIndex.unpackY(packed);
                    // Reaching the block cap stops this chunk; the remaining chunks then stop at
                    // their first entry, and later updates pick up the rest.
                    if (y > maximumY || changes.size() >= maxBlocks) {
                        break;
                    }
                    int x = (chunkX << 4) + OreIndex.unpackX(packed);
                    int z = (chunkZ << 4) + OreIndex.unpackZ(packed);
                    // Distance is measured to the block centre.
                    double distance = Math.sqrt(square(x + 0.5D - eyeX) + square(y + 0.5D - eyeY) + square(z + 0.5D - eyeZ));
                    long key = position(x, y, z);
                    boolean alreadyHidden = playerHidden.contains(key);
                    if (distance <= revealRadius) {
                        if (alreadyHidden) {
                            // The real data is read from the server world to undo the mask.
                            changes.put(Position.block(x, y, z), world.getBlockAt(x, y, z).getBlockData());
                            shown.add(key);
                        }
                    } else if (distance > revealRadius + hysteresis && !alreadyHidden) {
                        // Between revealRadius and revealRadius + hysteresis nothing changes, so
                        // an ore at 7 blocks (reveal 6, hysteresis 2) keeps its state and only
                        // ores past 8 get masked, which avoids flicker at the edge.
                        changes.put(Position.block(x, y, z), replacement(OreIndex.unpackKind(packed)).createBlockData());
                        playerHidden.add(key);
                    }
                }
            }
        }
        // Unmarking happens once the scan is done, only for positions whose real data was queued.
        for (long key : shown) {
            playerHidden.remove(key);
        }
        if (!changes.isEmpty()) {
            // All changes go out together in one multi-block update.
            player.sendMultiBlockChange(changes);
        }
    }

    /** @return whether ore masking is enabled. */
    @Override
    public boolean obfuscationEnabled() {
        // Masking needs both the flag and at least one configured hidden block.
        return config.flag("xray.obfuscation.enabled", true) && !config.hiddenBlocks().isEmpty();
    }

    /** @return configured ore set. */
    @Override
    public Set<Material> hiddenBlocks() {
        return config.hiddenBlocks();
    }

    /** Sends a complete replacement for indexed ore in loaded observer view chunks. */
    @Override
    public void hideAll(final Player player) {
        if (!obfuscationEnabled() || exempt(player)) {
            return;
        }
        World world = player.getWorld();
        int centerX = player.getLocation().getBlockX() >> 4;
        int centerZ = player.getLocation().getBlockZ() >> 4;
        // Uses the client's own view distance, at least one chunk.
        int radius = Math.max(1, player.getClientViewDistance());
        Set<Long> seen = hidden.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        Map<Position, BlockData> changes = new HashMap<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (!world.isChunkLoaded(centerX + x, centerZ + z)) {
                    continue;
                }
                // The shared set lets the helper skip positions already masked for this client.
                hideChunk(player, world.getChunkAt(centerX + x, centerZ + z), seen, changes);
            }
        }
        if (!changes.isEmpty()) {
            player.sendMultiBlockChange(changes);
        }
    }

    /** Sends indexed ore hiding for one loaded chunk. */
    public void hideChunk(final Player player, final Chunk chunk) {
        if (!obfuscationEnabled() || exempt(player)) {
            return;
        }
        Set<Long> seen = hidden.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        // A loaded chunk reaches the client with its real blocks, so its earlier masks are gone.
        seen.removeIf(key -> unpackX(key) >> 4 == chunk.getX() && unpackZ(key) >> 4 == chunk.getZ());
        Map<Position, BlockData> changes = new HashMap<>();
        hideChunk(player, chunk, seen, changes);
        if (!changes.isEmpty()) {
            player.sendMultiBlockChange(changes);
        }
    }

    /** Sends real block data back and clears all tracked masks. */
    @Override
    public void revealAll(final Player player) {
        // Removed first, so the player's tracking is dropped even when nothing is sent.
        Set<Long> seen = hidden.remove(player.getUniqueId());
        if (seen == null || seen.isEmpty()) {
            return;
        }
        World world = player.getWorld();
        Map<Position, BlockData> changes = new HashMap<>();
        for (long packed : seen) {
            int x = unpackX(packed);
            int y = unpackY(packed);
            int z = unpackZ(packed);
            // Masks in unloaded chunks are forgotten without being restored.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            changes.put(Position.block(x, y, z), world.getBlockAt(x, y, z).getBlockData());
        }
        if (!changes.isEmpty()) {
            player.sendMultiBlockChange(changes);
        }
    }

    /** @return currently masked server blocks for a player. */
    @Override
    public int hiddenCount(final Player player) {
        Set<Long> seen = hidden.get(player.getUniqueId());
        return seen == null ? 0 : seen.size();
    }

    /** Invalidates indexed ores for a changed chunk. */
    @Override
    public void invalidate(final Chunk chunk) {
        // Drops only the index entry; masks already sent to players stay tracked.
        index.invalidate(chunk);
    }

    /** Invalidates a block change and removes its tracked mask. */
    public void onBlockChange(final Block block) {
        // The whole chunk is dropped from the index so it gets rescanned; clearing the key for
        // every player means a later update treats the spot as unmasked and masks it again if it
        // is still indexed ore.
        index.invalidate(block.getChunk());
        long key = position(block.getX(), block.getY(), block.getZ());
        for (Set<Long> set : hidden.values()) {
            set.remove(key);
        }
    }

    /** Drops session state for a player. */
    public void forget(final UUID uuid) {
        // Forgets the masks without sending real blocks back.
        hidden.remove(uuid);
    }

    /** Clears all engine state. */
    public void reset() {
        hidden.clear();
        // Also empties the index cache and its scan queue.
        index.clear();
    }

    /** @return whether analytics are enabled. */
    @Override
    public boolean analyticsEnabled() {
        return analytics.enabled();
    }

    /** @return passive ore suspicion score. */
    @Override
    public double score(final PlayerProfile profile) {
        // Read straight from the profile's mining state, whether or not analytics are enabled.
        return profile.mining().score();
    }

    /** @return current analytics suspects. */
    @Override
    public List<XraySuspect> suspects() {
        return analytics.suspects();
    }

    /** Clears one suspect's stored state. */
    @Override
    public void clearSuspect(final UUID uuid) {
        analytics.clear(uuid);
    }

    /** @return plugin instance. */
    public Plugin plugin() {
        return plugin;
    }

    /**
     * Masks every indexed ore farther than revealRadius, with no hysteresis and no block cap;
     * seen.add returns false for positions already masked, so those are not resent.
     */
    private void hideChunk(final Player player, final Chunk chunk, final Set<Long> seen, final Map<Position, BlockData> changes) {
        long[] ores = index.get(chunk.getWorld(), chunk.getX(), chunk.getZ());
        if (ores == null) {
            index.request(chunk);
            return;
        }
        int revealRadius = config.integer("xray.obfuscation.reveal-radius", 6);
        double eyeX = player.getLocation().getX();
        double eyeY = player.getLocation().getY() + 1.0D;
        double eyeZ = player.getLocation().getZ();
        for (long packed : ores) {
            int x = (chunk.getX() << 4) + OreIndex.unpackX(packed);
            int y = OreIndex.unpackY(packed);
            int z = (chunk.getZ() << 4) + OreIndex.unpackZ(packed);
            double distance = Math.sqrt(square(x + 0.5D - eyeX) + square(y + 0.5D - eyeY) + square(z + 0.5D - eyeZ));
            if (distance <= revealRadius) {
                continue;
            }
            long key = position(x, y, z);
            if (seen.add(key)) {
                changes.put(Position.block(x, y, z), replacement(OreIndex.unpackKind(packed)).createBlockData());
            }
        }
    }

    private boolean exempt(final Player player) {
        // Spectators are exempt as well as permission holders.
        return player.hasPermission("sentinel.bypass.xray") || player.getGameMode() == GameMode.SPECTATOR;
    }

    /**
     * Any kind other than deepslate or Nether falls back to the overworld replacement.
     */
    private Material replacement(final int kind) {
        return switch (kind) {
            case OreIndex.KIND_DEEPSLATE -> config.replacementDeepslate();
            case OreIndex.KIND_NETHER -> config.replacementNether();
            default -> config.replacementOverworld();
        };
    }

    private static double square(final double value) {
        return value * value;
    }

    /**
     * Binary search for the first entry with y at or above minimumY, which needs entries in
     * ascending y; for ys 10, 10, 40, 70 and minimumY 41 it returns 3, and it returns the array
     * length when every y is lower.
     */
    private static int lowerBound(final long[] ores, final int minimumY) {
        int low = 0;
        int high = ores.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (OreIndex.unpackY(ores[mid]) < minimumY) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * x and z take 26 bits each and y the low 12, so x and z must fit in -2^25 to 2^25 - 1 and y
     * in -2048 to 2047.
     */
    private static long position(final int x, final int y, final int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }

    private static int unpackX(final long packed) {
        // The arithmetic shift brings back x's sign.
        return (int) (packed >> 38);
    }

    private static int unpackY(final long packed) {
        // Shifting the low 12 bits to the top and back restores y's sign: -64 is stored as 0xFC0
        // and comes back as -64.
        return (int) (packed << 52 >> 52);
    }

    private static int unpackZ(final long packed) {
        // The left shift discards x, and the arithmetic right shift then restores z's sign.
        return (int) (packed << 26 >> 38);
    }
}
