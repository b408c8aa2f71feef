// Stand-in for a Paper living entity: an entity with eyes, such as a mob to hit.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    public LivingEntity(final UUID uuid, final String name, final Location location,
                        final double width, final double height) {
        super(uuid, name, location, width, height);
    }

    public double getEyeHeight() {
        return getHeight() * 0.85;
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0, getEyeHeight(), 0.0);
    }
}
