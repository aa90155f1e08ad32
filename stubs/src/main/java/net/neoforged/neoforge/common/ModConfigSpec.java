// Stand-in for the host (NeoForge), written from the mod's calls: a config built by path, whose values start at
// their defaults (no file is read). get() answers the current value.
package net.neoforged.neoforge.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private volatile boolean loaded;

    private ModConfigSpec() {}

    public boolean isLoaded() { return loaded; }

    /** Called when the config is registered (ModContainer.registerConfig). */
    public void load() { loaded = true; }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Deque<String> path = new ArrayDeque<>();

        public Builder push(String name) {
            path.addLast(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        /**
         * The lines are dropped here; NeoForge attaches them to the next defined value and writes
         * them into the config file.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(name, new ConfigValue<>(defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(name + ": default out of range");
            return add(name, new IntValue(defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(name + ": default out of range");
            return add(name, new DoubleValue(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            for (Object o : defaultValue)
                if (!elementValidator.test(o)) throw new IllegalArgumentException(name + ": invalid default element " + o);
            return add(name, new ConfigValue<List<? extends T>>(List.copyOf(defaultValue)));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section " + path);
            return new ModConfigSpec();
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            String key = String.join(".", full);
            if (values.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Config value defined twice: " + key);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * Answers the default at any time; NeoForge's get() throws IllegalStateException before
         * the config is loaded and afterwards returns the value read from the file.
         */
        @Override
        public T get() { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) { super(defaultValue); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) { super(defaultValue); }
    }
}
