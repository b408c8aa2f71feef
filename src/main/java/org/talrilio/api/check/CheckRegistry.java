/*
 * Declares how checks are tracked per owning Plugin. Removal works by name or by owner, and single
 * lookups return Optionals.
 */
package org.talrilio.api.check;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.plugin.Plugin;

public interface CheckRegistry {

    void register(Plugin owner, Check check);

    boolean unregister(String name);

    void unregisterAll(Plugin owner);

    Optional<Check> find(String name);

    Collection<Check> all();

    Collection<Check> byCategory(CheckCategory category);

    Collection<Check> enabled();

    Optional<Plugin> owner(String name);
}
