// Stand-in for the Paper services manager: providers by service type, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Paper's ServicesManager is an interface; this stub is a concrete class with only register,
 * getRegistration and unregisterAll.
 */
public final class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(final Class<T> service, final T provider, final Plugin plugin,
                                          final ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
        providers.sort(Comparator.comparing(registration -> -registration.getPriority().ordinal()));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        for (RegisteredServiceProvider<?> registration : providers) {
            if (registration.getService() == service) {
                return (RegisteredServiceProvider<T>) registration;
            }
        }
        return null;
    }

    public synchronized void unregisterAll(final Plugin plugin) {
        providers.removeIf(registration -> registration.getPlugin() == plugin);
    }
}
