// Stand-in for the Territoires mod, written from the compat code's calls: its settings, read by key.
package fr.beltavan.territoires;

public final class Config {
    private Config() {}

    /** A setting: its name in the config file and its value (the default, as no file is read here). */
    public record Key<T>(String name, T value) {}

    /** Wagons of the virtual freight train. */
    public static final Key<Integer> WAGONS = new Key<>("fret.wagons", 4);
    /** Stacks a freight wagon holds. */
    public static final Key<Integer> WAGON_SLOTS = new Key<>("fret.slotsParWagon", 27);

    public static <T> T get(Key<T> key) {
        return key.value();
    }
}
