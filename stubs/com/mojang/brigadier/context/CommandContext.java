// Stand-in for Brigadier's command context: the source and the arguments parsed so far.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(final S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(final String name, final Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A wrong type throws ClassCastException here; Brigadier throws IllegalArgumentException.
        return type.cast(value);
    }

    public void put(final String name, final Object value) {
        arguments.put(name, value);
    }
}
