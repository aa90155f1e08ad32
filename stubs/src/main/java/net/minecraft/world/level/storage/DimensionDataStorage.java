// Stand-in for the host (Minecraft), written from the mod's calls: a level's saved data by name, kept in memory.
// save() writes each dirty entry through its SavedData.save into a tag (the host writes it to a file).
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }

    /** Writes every dirty entry and clears its dirty flag. */
    public void save() {
        cache.forEach((name, d) -> {
            if (!d.isDirty()) return;
            d.save(new CompoundTag(), registries);
            d.setDirty(false);
        });
    }
}
