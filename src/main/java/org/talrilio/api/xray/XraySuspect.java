/*
 * Immutable record of one suspect: score, block and ore counts, detection time.
 */
package org.talrilio.api.xray;

import java.util.UUID;

public record XraySuspect(
        UUID player,
        String playerName,
        double score,
        int blocks,
        int ores,
        long detectedAt) {
}
