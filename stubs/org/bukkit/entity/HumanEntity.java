// Stand-in for a Paper human entity: what inventory events name as the clicking player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {

    protected HumanEntity(final UUID uuid, final String name, final Location location) {
        super(uuid, name, location, 0.6, 1.8);
    }

    @Override
    public double getEyeHeight() {
        return 1.62;
    }
}
