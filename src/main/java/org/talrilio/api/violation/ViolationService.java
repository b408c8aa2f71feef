/*
 * Contract for per-profile violation levels keyed by check name. It reads one check or the total,
 * takes a map snapshot, adds or subtracts amounts, clears one check or all, lists recent
 * violations for a profile or overall, and alerts.
 */
package org.talrilio.api.violation;

import java.util.List;
import java.util.Map;

import org.talrilio.api.data.PlayerProfile;

public interface ViolationService {

    double violations(PlayerProfile profile, String check);

    double total(PlayerProfile profile);

    Map<String, Double> snapshot(PlayerProfile profile);

    void add(PlayerProfile profile, String check, double amount, String details);

    void subtract(PlayerProfile profile, String check, double amount);

    void clear(PlayerProfile profile);

    void clear(PlayerProfile profile, String check);

    List<Violation> recent(PlayerProfile profile);

    List<Violation> recent();

    void alert(Violation violation);
}
