/*
 * Caches the SentinelApi in a static field. register() can set it directly; otherwise the first
 * get() fills it from Bukkit's services manager. find() and available() wrap get() for callers
 * that must cope with the service being absent.
 */
package org.talrilio.api;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class SentinelProvider {

    private static SentinelApi api;

    private SentinelProvider() {
    }

    public static SentinelApi get() {
        SentinelApi local = api;
        if (local != null) {
            return local;
        }
        // This is reached only while the cache is empty. A successful lookup is stored, so later
        // calls skip the services manager.
        RegisteredServiceProvider<SentinelApi> registration = Bukkit.getServicesManager().getRegistration(SentinelApi.class);
        if (registration == null) {
            throw new IllegalStateException("Sentinel is not loaded");
        }
        api = registration.getProvider();
        return api;
    }

    public static Optional<SentinelApi> find() {
        try {
            return Optional.of(get());
        } catch (IllegalStateException ignored) {
            return Optional.empty();
        }
    }

    public static boolean available() {
        return find().isPresent();
    }

    public static void register(SentinelApi instance) {
        api = instance;
    }

    /**
     * After this, the next get() queries the services manager again instead of failing outright.
     */
    public static void unregister() {
        api = null;
    }
}
