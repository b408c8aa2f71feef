/*
 * Base class for a check. Subclasses override the empty on* hooks and report through flag and
 * reward, which forward to a Bridge that must be bound first. Per-player state lives in the
 * profile's storage map under keys prefixed with the check's name and a colon, so checks with
 * different names share one map without overlap. The buffer helpers keep a clamped double there.
 * Equality and hashing use only the name, so two instances with the same name count as one check.
 */
package org.talrilio.api.check;

import java.util.Locale;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.talrilio.api.check.context.AttackContext;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;

public abstract class Check {

    private final String name;
    private final CheckCategory category;
    private final String description;

    private Bridge bridge;

    protected Check(String name, CheckCategory category, String description) {
        // The name is lowercased with the root locale, so equals, hashCode and storage keys treat
        // "Speed" and "speed" alike.
        this.name = name.toLowerCase(Locale.ROOT);
        this.category = category;
        this.description = description;
    }

    public final String name() {
        return name;
    }

    public final CheckCategory category() {
        return category;
    }

    public final String description() {
        return description;
    }

    /**
     * Binding is one-shot: once a non-null bridge is set, any further bind throws, and nothing in
     * this class clears it.
     */
    public final void bind(Bridge value) {
        if (bridge != null) {
            throw new IllegalStateException("check " + name + " is already bound");
        }
        this.bridge = value;
    }

    public final boolean bound() {
        return bridge != null;
    }

    public final CheckSettings settings() {
        return require().settings(this);
    }

    public final boolean enabled() {
        // The bridge is tested first, so an unbound check reports false instead of throwing from
        // settings().
        return bridge != null && settings().enabled();
    }

    public void onRegister() {
    }

    public void onUnregister() {
    }

    public void onJoin(PlayerProfile profile) {
    }

    public void onQuit(PlayerProfile profile) {
    }

    public void onMove(MoveContext context) {
    }

    public void onRotate(PlayerProfile profile, float yawDelta, float pitchDelta) {
    }

    public void onAttack(AttackContext context) {
    }

    public void onSwing(PlayerProfile profile) {
    }

    public void onBlockDamage(BlockContext context) {
    }

    public void onBlockBreak(BlockContext context) {
    }

    public void onBlockPlace(BlockContext context) {
    }

    public void onInventoryClick(PlayerProfile profile) {
    }

    public void onChat(PlayerProfile profile, String message) {
    }

    public void onCommand(PlayerProfile profile, String command) {
    }

    public void onTick(PlayerProfile profile) {
    }

    protected final void flag(PlayerProfile profile, String details) {
        require().flag(this, profile, 1.0, details);
    }

    protected final void flag(PlayerProfile profile, double amount, String details) {
        require().flag(this, profile, amount, details);
    }

    protected final void reward(PlayerProfile profile, double amount) {
        require().reward(this, profile, amount);
    }

    protected final Logger logger() {
        return require().logger();
    }

    protected final double buffer(PlayerProfile profile) {
        // Anything other than a Double under the key, including no entry, reads as 0.0.
        Object value = profile.storage().get(bufferKey());
        return value instanceof Double d ? d : 0.0;
    }

    protected final double buffer(PlayerProfile profile, double delta, double max) {
        // The result is clamped to [0, max], stored and returned. For example, buffer 4.5 with
        // delta 1.0 and max 5.0 gives 5.0, and delta -10 gives 0.0.
        double next = Math.max(0.0, Math.min(max, buffer(profile) + delta));
        profile.storage().put(bufferKey(), next);
        return next;
    }

    protected final void resetBuffer(PlayerProfile profile) {
        profile.storage().remove(bufferKey());
    }

    protected final <T> T state(PlayerProfile profile, String key, Supplier<T> factory) {
        // The factory runs only when the key has no value. The cast is unchecked, so if another
        // type was stored under this key, the ClassCastException appears at the caller's
        // assignment.
        return (T) profile.storage().computeIfAbsent(name + ":" + key, ignored -> factory.get());
    }

    protected final void clearState(PlayerProfile profile) {
        // Removes every entry whose key starts with this check's prefix, the buffer key included.
        profile.storage().keySet().removeIf(key -> key.startsWith(name + ":"));
        resetBuffer(profile);
    }

    private String bufferKey() {
        return name + ":#buffer";
    }

    private Bridge require() {
        // Every flag, reward, settings and logger call goes through here, so each of them throws
        // IllegalStateException until bind has run.
        Bridge local = bridge;
        if (local == null) {
            throw new IllegalStateException("check " + name + " is not registered");
        }
        return local;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Check check && check.name.equals(name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return "Check(" + name + ")";
    }

    /**
     * The bound bridge receives every report and settings lookup, with the calling check passed as
     * source.
     */
    public interface Bridge {

        void flag(Check source, PlayerProfile profile, double amount, String details);

        void reward(Check source, PlayerProfile profile, double amount);

        CheckSettings settings(Check source);

        Logger logger();
    }
}
