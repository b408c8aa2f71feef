// Stand-in for a Paper lifecycle event type whose handlers receive a registrar of type R.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<R> {

    private final String name;

    LifecycleEventType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
