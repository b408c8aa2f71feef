// Stand-in for a Paper entity: a box of a given width and height standing at a location.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public abstract class Entity {

    private final UUID uuid;
    private final String name;
    private final double width;
    private final double height;
    private volatile Location location;

    protected Entity(final UUID uuid, final String name, final Location location,
                     final double width, final double height) {
        this.uuid = uuid;
        this.name = name;
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity without any event; the host's teleport and move actions use it. */
    public void setLocation(final Location value) {
        location = value.clone();
    }

    public double getHeight() {
        return height;
    }

    public BoundingBox getBoundingBox() {
        double half = width / 2.0;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height, location.getZ() + half);
    }
}
