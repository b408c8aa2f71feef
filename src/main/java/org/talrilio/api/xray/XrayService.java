/*
 * Contract with two sides. One hides chosen block materials from players, with hide, reveal, count
 * and chunk invalidation. The other scores profiles and lists or clears x-ray suspects.
 */
package org.talrilio.api.xray;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.talrilio.api.data.PlayerProfile;

public interface XrayService {

    boolean obfuscationEnabled();

    Set<Material> hiddenBlocks();

    void hideAll(Player player);

    void revealAll(Player player);

    int hiddenCount(Player player);

    void invalidate(Chunk chunk);

    boolean analyticsEnabled();

    double score(PlayerProfile profile);

    List<XraySuspect> suspects();

    void clearSuspect(UUID uuid);
}
