// Stand-in for the Territoires mod, written from the compat code's calls: its settings, read by key.
package fr.beltavan.territoires;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Config {
    private Config() {}

    /** A setting: its name in the config file and its default value. */
    public record Key<T>(String name, T value) {}

    /** Wagons of the virtual freight train. */
    public static final Key<Integer> WAGONS = new Key<>("fret.wagons", 4);
    /** Stacks a freight wagon holds. */
    public static final Key<Integer> WAGON_SLOTS = new Key<>("fret.slotsParWagon", 27);

    /** Time to load at home, to stay at a stop (automatic runs) and to unload back home, in ms. */
    public static final Key<Long> DWELL_MS = new Key<>("fret.dureeQuaiMs", 15_000L);

    /** Values set as the config file would set them (no file is read here); others keep their default. */
    private static final Map<String, Object> SET = new ConcurrentHashMap<>();

    public static <T> void set(Key<T> key, T value) {
        SET.put(key.name(), value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Key<T> key) {
        return (T) SET.getOrDefault(key.name(), key.value());
    }
}
