/*
 * Counts, per-material ore tallies and derived ratios for one profile's mining, with the sample
 * time window and a reset.
 */
package org.talrilio.api.data;

import java.util.Map;

import org.bukkit.Material;

public interface MiningStats {

    int totalBlocks();

    int totalOres();

    Map<Material, Integer> ores();

    double oreRatio();

    double tunnelRatio();

    double beelineRatio();

    double deepRatio();

    double score();

    long firstSample();

    long lastSample();

    void reset();
}
