// Stand-in for the host (NeoForge), written from the mod's calls: the loaded mods (one per ModContainer made).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    void add(String modId) {
        ids.add(modId);
    }
}
