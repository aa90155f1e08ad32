/*
 * Persists the road network as two id-keyed maps, one for planned roads and one for finished
 * roads, plus a single id counter; load and save use the same list keys.
 */
package fr.beltavan.rail.server;

import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Réseau routier persisté : routes planifiées et routes achevées.
 */
public final class RoadSavedData extends SavedData {

    public static final String NAME = "paxroads";

    public final Map<Integer, RoadPlan> plans = new LinkedHashMap<>();
    public final Map<Integer, RoadPlan> roads = new LinkedHashMap<>();
    public int nextId = 1;

    public static SavedData.Factory<RoadSavedData> factory() {
        return new SavedData.Factory<>(RoadSavedData::new, RoadSavedData::load, null);
    }

    public static RoadSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        RoadSavedData d = new RoadSavedData();
        for (Tag t : tag.getList("plans", Tag.TAG_COMPOUND)) {
            RoadPlan p = RoadPlan.load((CompoundTag) t);
            d.plans.put(p.id(), p);
        }
        for (Tag t : tag.getList("roads", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            RoadPlan r = RoadPlan.load(c);
            // Entries without a type tag are rebuilt as ROUTE_7 with the same segment and an empty
            // string argument.
            if (!c.contains("type")) {
                // Route enregistrée sans type : type par défaut.
                r = new RoadPlan(r.seg, RoadType.ROUTE_7, "");
            }
            // Every stored road counts as fully built, so its progress is set to the full segment
            // length whatever value was saved.
            r.done = r.seg.length(); // posée = entièrement faite
            d.roads.put(r.id(), r);
        }
        // A missing tag reads as 0, so the counter is clamped to at least 1.
        d.nextId = Math.max(1, tag.getInt("nextId"));
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag pl = new ListTag();
        plans.values().forEach(p -> pl.add(p.save()));
        tag.put("plans", pl);
        ListTag rd = new ListTag();
        roads.values().forEach(r -> rd.add(r.save()));
        tag.put("roads", rd);
        tag.putInt("nextId", nextId);
        return tag;
    }
}
