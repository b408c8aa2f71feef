/*
 * Immutable record of one violation: player, check, category, amount and total, details,
 * timestamp, ping and TPS.
 */
package org.talrilio.api.violation;

import java.util.UUID;

public record Violation(
        UUID player,
        String playerName,
        String check,
        String category,
        double amount,
        double total,
        String details,
        long timestamp,
        int ping,
        double tps) {
}
