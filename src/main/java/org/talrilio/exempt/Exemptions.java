/*
 * Decides whether a player is exempt from checks. It combines configuration flags, the player's
 * live state, server tick health and timed exemptions stored on the profile. exempt works out each
 * type live, falling back to the profile's timer for types it does not handle. exemptAny and the
 * three category helpers combine those answers. apply, applyDefault and clear manage the timers,
 * with duration supplying the configured lengths.
 */
package org.talrilio.exempt;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.api.exempt.ExemptionService;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.TickMonitor;

/** Decides whether a player is protected from checks. */
public final class Exemptions implements ExemptionService {
    private final SentinelConfig config;
    private final TickMonitor ticks;

    public Exemptions(final SentinelConfig config, final TickMonitor ticks) {
        this.config = config;
        this.ticks = ticks;
    }

    @Override
    public boolean exempt(final PlayerProfile profile, final ExemptType type) {
        return switch (type) {
            // Spectator mode counts as creative here as well.
            case CREATIVE -> config.flag("exemptions.creative", true) && creative(profile.player());
            // Being allowed to fly is enough, even when the player is not flying at that moment.
            case FLYING -> config.flag("exemptions.flying", true) && (profile.player().isFlying()
                || profile.player().getAllowFlight());
            case GLIDING -> profile.player().isGliding();
            case RIPTIDE -> profile.player().isRiptiding();
            // Either server lag within the grace window or ping strictly above the limit exempts,
            // so at the default limit a ping of 401 is exempt and 400 is not.
            case LAG -> ticks.lagging(config.duration("performance.lag-grace-millis", 2500L))
                || profile.ping() > config.integer("performance.max-ping", 400);
            // && binds tighter than ||, so a bypassing profile is always exempt, and an operator
            // is exempt only when `exemptions.operator` is set (off by default).
            case PERMISSION -> profile.bypassing()
                || config.flag("exemptions.operator", false) && profile.player().isOp();
            // All other types, such as JOIN or MANUAL, depend only on the timed exemption stored
            // on the profile.
            default -> profile.exempt(type);
        };
    }

    @Override
    public boolean exemptAny(final PlayerProfile profile, final ExemptType... types) {
        // Returns on the first match, so an empty list returns false.
        for (ExemptType type : types) {
            if (exempt(profile, type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void apply(final PlayerProfile profile, final ExemptType type, final long millis) {
        profile.exempt(type, millis);
    }

    /** Applies the configured default grace period for the given type. */
    public void applyDefault(final PlayerProfile profile, final ExemptType type) {
        long millis = duration(type);
        // Types with no configured length get 0 from duration, as does a configured value of 0 or
        // less, and then nothing is applied.
        if (millis > 0L) {
            profile.exempt(type, millis);
        }
    }

    @Override
    public void clear(final PlayerProfile profile, final ExemptType type) {
        // SentinelPlayer clears the type directly; any other profile is given a zero-length
        // exemption instead.
        if (profile instanceof SentinelPlayer player) {
            player.clearExempt(type);
        } else {
            profile.exempt(type, 0L);
        }
    }

    @Override
    public Set<ExemptType> active(final PlayerProfile profile) {
        // For a SentinelPlayer the result starts from its stored exemptions; then every type that
        // exempt reports at this moment is added.
        Set<ExemptType> result = profile instanceof SentinelPlayer player
            ? player.activeExemptions() : EnumSet.noneOf(ExemptType.class);
        for (ExemptType type : ExemptType.values()) {
            if (exempt(profile, type)) {
                result.add(type);
            }
        }
        return result;
    }

    @Override
    public long duration(final ExemptType type) {
        return switch (type) {
            case JOIN -> config.duration("exemptions.join-millis", 4000L);
            case TELEPORT -> config.duration("exemptions.teleport-millis", 2500L);
            case RESPAWN -> config.duration("exemptions.respawn-millis", 2500L);
            case VELOCITY -> config.duration("exemptions.velocity-millis", 1500L);
            case VEHICLE -> config.duration("exemptions.vehicle-millis", 2000L);
            case WORLD_CHANGE -> config.duration("exemptions.world-change-millis", 4000L);
            case DAMAGE -> config.duration("exemptions.damage-millis", 600L);
            case SLIME -> config.duration("exemptions.slime-millis", 1500L);
            // Types without a timed grace period, such as CREATIVE or LAG, return 0.
            default -> 0L;
        };
    }

    /** Everything that disqualifies a movement check for a specific player. */
    public boolean movementExempt(final PlayerProfile profile) {
        // Checks all 15 listed types, and riding a vehicle exempts even when no VEHICLE exemption
        // is active.
        return exemptAny(profile, ExemptType.PERMISSION, ExemptType.CREATIVE, ExemptType.FLYING,
            ExemptType.GLIDING, ExemptType.RIPTIDE, ExemptType.LAG, ExemptType.JOIN,
            ExemptType.TELEPORT, ExemptType.RESPAWN, ExemptType.VELOCITY, ExemptType.VEHICLE,
            ExemptType.WORLD_CHANGE, ExemptType.DAMAGE, ExemptType.SLIME, ExemptType.MANUAL)
            || profile.player().isInsideVehicle();
    }

    public boolean combatExempt(final PlayerProfile profile) {
        // Combat and interaction share the same seven types, so movement-only states such as
        // flying or velocity do not exempt here.
        return exemptAny(profile, ExemptType.PERMISSION, ExemptType.CREATIVE, ExemptType.LAG,
            ExemptType.JOIN, ExemptType.TELEPORT, ExemptType.WORLD_CHANGE, ExemptType.MANUAL);
    }

    public boolean interactionExempt(final PlayerProfile profile) {
        return exemptAny(profile, ExemptType.PERMISSION, ExemptType.CREATIVE, ExemptType.LAG,
            ExemptType.JOIN, ExemptType.TELEPORT, ExemptType.WORLD_CHANGE, ExemptType.MANUAL);
    }

    private boolean creative(final Player player) {
        return player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR;
    }
}
