/*
 * Immutable record of the profile, violation, threshold and text value given to a punishment
 * action.
 */
package org.talrilio.api.punish;

import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.violation.Violation;

public record PunishmentContext(
        PlayerProfile profile,
        Violation violation,
        double threshold,
        String value) {
}
