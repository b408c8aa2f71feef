// Stand-in for a Paper player: the state the host sets from its console, and the calls the plugin
// makes; sending, kicking, permissions and inventories are left to the host.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.math.Position;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * An abstract class holding plain flags here, where Bukkit's Player is an interface; setOnline,
 * setOnGround and setPing have no Bukkit counterpart.
 */
public abstract class Player extends HumanEntity implements CommandSender {

    private final InetSocketAddress address;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile boolean onGround = true;
    private volatile boolean sprinting;
    private volatile boolean sneaking;
    private volatile boolean swimming;
    private volatile boolean gliding;
    private volatile boolean flying;
    private volatile boolean allowFlight;
    private volatile boolean blocking;
    private volatile boolean riptiding;
    private volatile boolean insideVehicle;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile float walkSpeed = 0.2F;
    private volatile float fallDistance;
    private volatile int ping;

    protected Player(final UUID uuid, final String name, final Location location, final InetSocketAddress address) {
        super(uuid, name, location);
        this.address = address;
    }

    public abstract void kick(Component reason);

    public abstract void openInventory(Inventory inventory);

    public abstract void closeInventory();

    public abstract void sendMultiBlockChange(Map<Position, BlockData> changes);

    public InetSocketAddress getAddress() {
        return address;
    }

    public int getClientViewDistance() {
        // Always 4 here, unlike Paper, which reports the view distance the client sent.
        return 4;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(final boolean value) {
        online = value;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(final boolean value) {
        op = value;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(final boolean value) {
        onGround = value;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(final boolean value) {
        sprinting = value;
    }

    public void setSneaking(final boolean value) {
        sneaking = value;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(final boolean value) {
        swimming = value;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(final boolean value) {
        gliding = value;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(final boolean value) {
        flying = value;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(final boolean value) {
        allowFlight = value;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(final boolean value) {
        blocking = value;
    }

    public boolean isRiptiding() {
        return riptiding;
    }

    public void setRiptiding(final boolean value) {
        riptiding = value;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public void setInsideVehicle(final boolean value) {
        insideVehicle = value;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(final GameMode value) {
        gameMode = value;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(final float value) {
        walkSpeed = value;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(final float value) {
        fallDistance = value;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(final int value) {
        ping = value;
    }

    @Override
    public double getEyeHeight() {
        // Only sneaking lowers the eyes here; in Paper, swimming or gliding lowers them further,
        // to 0.4.
        return sneaking ? 1.27 : 1.62;
    }

    public PotionEffect getPotionEffect(final PotionEffectType type) {
        return effects.get(type);
    }

    public boolean addPotionEffect(final PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(final PotionEffectType type) {
        effects.remove(type);
    }
}
