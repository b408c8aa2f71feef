// Stand-in for the Paper plugin manager's event bus: registerEvents finds @EventHandler methods,
// callEvent runs them in priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public final class PluginManager {

    public void registerEvents(final Listener listener, final Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers(method.getParameterTypes()[0]).register(new HandlerList.Registration(
                    plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Async events only off the main thread, all others only on it, as the server insists. */
    public void callEvent(final Event event) {
        boolean main = Bukkit.getServer().isPrimaryThread();
        if (event.isAsynchronous() == main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (main ? "asynchronously." : "synchronously."));
        }
        event.getHandlers().call(event);
    }

    /** The list of the nearest class that declares getHandlerList. */
    private static HandlerList handlers(final Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method getter = current.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // keep looking in the superclass
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no handler list");
    }
}
