// Stand-in for the Paper handler list: the handlers of one event class and its subclasses that
// declare no list of their own, kept in priority order.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private static final Set<HandlerList> ALL = ConcurrentHashMap.newKeySet();

    /** One @EventHandler method of one listener. */
    public record Registration(Plugin plugin, Object listener, Method method, EventPriority priority,
                               boolean ignoreCancelled) {

        void call(final Event event) {
            if (!method.getParameterTypes()[0].isInstance(event)
                    || ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                return;
            }
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException exception) {
                // Names the listener class, where Bukkit's message names the plugin and its
                // version.
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + listener.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(final Registration registration) {
        List<Registration> sorted = new ArrayList<>(registrations);
        sorted.add(registration);
        sorted.sort(Comparator.comparing(Registration::priority));
        registrations.clear();
        registrations.addAll(sorted);
    }

    public void call(final Event event) {
        for (Registration registration : registrations) {
            registration.call(event);
        }
    }

    public static void unregisterAll(final Plugin plugin) {
        for (HandlerList list : ALL) {
            list.registrations.removeIf(registration -> registration.plugin() == plugin);
        }
    }
}
