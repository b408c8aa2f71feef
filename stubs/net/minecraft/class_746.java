// Stand-in for the Minecraft client's player (intermediary class_746): only what the mod calls.
package net.minecraft;

import java.util.UUID;

/** The local player; only its UUID. */
public class class_746 {

    private final UUID uuid;

    public class_746(UUID uuid) {
        this.uuid = uuid;
    }

    /** The player's UUID. */
    public UUID method_5667() {
        return uuid;
    }
}
