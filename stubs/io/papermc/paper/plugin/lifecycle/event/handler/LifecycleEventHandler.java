// Stand-in for the Paper lifecycle event handler.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}
