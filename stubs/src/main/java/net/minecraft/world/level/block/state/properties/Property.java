// Stand-in for the host (Minecraft), written from the mod's calls: a named block-state property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return type; }

    public List<T> getPossibleValues() { return values; }

    public String getName(T value) { return String.valueOf(value).toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return name; }
}
