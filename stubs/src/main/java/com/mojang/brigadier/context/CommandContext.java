// Stand-in for the host (Brigadier), written from the mod's calls: the source and parsed arguments of a run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> type) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(v))
            throw new IllegalArgumentException("Argument '" + name + "' is a " + v.getClass().getSimpleName() + ", not " + type.getSimpleName());
        return type.cast(v);
    }
}
