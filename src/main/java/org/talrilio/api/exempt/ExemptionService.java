/*
 * Contract for exemptions held per profile: test one kind or several, apply a kind for some
 * milliseconds, clear it, list the active kinds and read a kind's duration.
 */
package org.talrilio.api.exempt;

import java.util.Set;

import org.talrilio.api.data.PlayerProfile;

public interface ExemptionService {

    boolean exempt(PlayerProfile profile, ExemptType type);

    boolean exemptAny(PlayerProfile profile, ExemptType... types);

    void apply(PlayerProfile profile, ExemptType type, long durationMillis);

    void clear(PlayerProfile profile, ExemptType type);

    Set<ExemptType> active(PlayerProfile profile);

    long duration(ExemptType type);
}
