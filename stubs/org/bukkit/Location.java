// Stand-in for the Paper server's Location: a mutable point with a view direction in one world.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * Keeps no equals or hashCode here, unlike Bukkit, so two locations at one point are not equal.
 */
public final class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0F, 0F);
    }

    public Location(final World world, final double x, final double y, final double z,
                    final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(final double value) {
        y = value;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    /** Moves this location and returns it. */
    public Location add(final double dx, final double dy, final double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public double distance(final Location other) {
        // Ignores the worlds, where Bukkit throws when the two locations are in different worlds.
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y)
                + (z - other.z) * (z - other.z));
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // Gives only x, y and z to three places, unlike Bukkit, which also names the world, pitch
        // and yaw.
        return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", x, y, z);
    }
}
