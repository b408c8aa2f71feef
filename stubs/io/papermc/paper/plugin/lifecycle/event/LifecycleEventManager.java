// Stand-in for the Paper lifecycle event manager: handlers by event type, run when the host fires
// that event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LifecycleEventManager {

    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <R> void registerEventHandler(final LifecycleEventType<R> type,
                                         final LifecycleEventHandler<RegistrarEvent<R>> handler) {
        handlers.computeIfAbsent(type, ignored -> new ArrayList<>()).add(handler);
    }

    /** Hands the registrar to every handler of the type. */
    @SuppressWarnings("unchecked")
    public <R> void fire(final LifecycleEventType<R> type, final R registrar) {
        RegistrarEvent<R> event = () -> registrar;
        for (LifecycleEventHandler<?> handler : handlers.getOrDefault(type, List.of())) {
            ((LifecycleEventHandler<RegistrarEvent<R>>) handler).run(event);
        }
    }
}
