// Stand-in for the Paper lifecycle event types the project registers for.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {

    public static final LifecycleEventType<Commands> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
