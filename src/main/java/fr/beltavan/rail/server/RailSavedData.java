/*
 * Persists the rail network's world state as one saved-data record: lines, trains, placed rail
 * blocks with their angles, stations, track segments, plans, switch choices, and per-car cargo,
 * storage and fluid tanks. load rebuilds each map from its NBT list, and save writes them back
 * under the same tag keys, so the two methods must change together. Car-related maps are keyed by
 * carKey. Storage and tank objects created through storageFor and fluidFor mark the record dirty
 * whenever their contents change, so edits to them are saved without an explicit setDirty call.
 */
package fr.beltavan.rail.server;

import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainState;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** État persisté : lignes, trains, rails posés, segments, plans et cargaisons. */
public final class RailSavedData extends SavedData {

    public static final String NAME = "paxrail";

    /**
     * Insertion-ordered maps, so save writes lines, trains and the other linked maps in the order
     * their entries were added, and load restores that order.
     */
    public final Map<String, RailLine> lines = new LinkedHashMap<>();
    public final Map<Integer, TrainState> trains = new LinkedHashMap<>();
    public int nextTrainId = 1;
    /** Positions de rail posées → angle de pose. */
    public final Long2ByteOpenHashMap tracks = new Long2ByteOpenHashMap();
    /** Gares : position → nom. */
    public final Map<Long, String> stations = new HashMap<>();

    // Segments de voie par id.
    public final Map<Integer, TrackSegment> segments = new LinkedHashMap<>();
    public int nextSegmentId = 1;

    /** Tracés planifiés par id. */
    public final Map<Integer, PlannedTrack> plans = new LinkedHashMap<>();
    public int nextPlanId = 1;
    /** Aiguillages : nœud → id du segment choisi. */
    public final Map<Long, Integer> switches = new HashMap<>();
    /** NBT d'entité transportée par un wagon ({@link #carKey}). */
    public final Map<Long, CompoundTag> cargo = new HashMap<>();
    /** Contenu de soute d'un wagon ({@link #carKey}). */
    public final Map<Long, SimpleContainer> storage = new HashMap<>();
    /** Cargaison liquide d'un wagon ({@link #carKey}). */
    public final Map<Long, FluidTank> fluids = new HashMap<>();
    /**
     * Capacity given to every tank created by fluidFor.
     */
    public static final int TANK_CAPACITY = 100_000;

    /**
     * Returns the car's tank, creating an empty one on first request; the created tank calls
     * setDirty on every content change so fluid transfers get persisted.
     */
    public FluidTank fluidFor(int train, int car) {
        return fluids.computeIfAbsent(carKey(train, car), k -> new FluidTank(TANK_CAPACITY) {
            @Override
            protected void onContentsChanged() {
                setDirty();
            }
        });
    }

    /**
     * Packs a train id and a car index into one key: the car keeps only its low 8 bits and the
     * train fills the bits above. For train 3, car 2: (3 << 8) | 2 = 770; load splits it back with
     * key >> 8 and key & 0xFF.
     */
    public static long carKey(int train, int car) {
        return ((long) train << 8) | (car & 0xFF);
    }

    /** Soute d'un wagon, créée à la demande. */
    public SimpleContainer storageFor(int train, int car) {
        // Each new container has 54 slots and a listener that marks the data dirty on any change.
        return storage.computeIfAbsent(carKey(train, car), k -> {
            var c = new SimpleContainer(54);
            c.addListener(x -> setDirty());
            return c;
        });
    }

    public static SavedData.Factory<RailSavedData> factory() {
        // New worlds start from the no-argument constructor and saved ones go through load; no
        // data fixer type is given.
        return new SavedData.Factory<>(RailSavedData::new, RailSavedData::load, null);
    }

    public static RailSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        RailSavedData d = new RailSavedData();
        for (Tag t : tag.getList("lines", Tag.TAG_COMPOUND)) {
            RailLine l = RailLine.load((CompoundTag) t);
            d.lines.put(l.id, l);
        }
        for (Tag t : tag.getList("trains", Tag.TAG_COMPOUND)) {
            TrainState s = TrainState.load((CompoundTag) t);
            d.trains.put(s.id, s);
        }
        // A missing tag reads as 0, so the counter is clamped to 1; the segment and plan counters
        // below are clamped the same way.
        d.nextTrainId = Math.max(1, tag.getInt("nextTrainId"));
        long[] tp = tag.getLongArray("trackPos");
        byte[] ta = tag.getByteArray("trackAngle");
        // Positions and angles are parallel arrays; only the pairs up to the length of the shorter
        // array are restored.
        for (int i = 0; i < Math.min(tp.length, ta.length); i++) {
            d.tracks.put(tp[i], ta[i]);
        }
        for (Tag t : tag.getList("stations", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.stations.put(c.getLong("pos"), c.getString("name"));
        }
        for (Tag t : tag.getList("segments", Tag.TAG_COMPOUND)) {
            TrackSegment s = TrackSegment.load((CompoundTag) t);
            d.segments.put(s.id, s);
        }
        d.nextSegmentId = Math.max(1, tag.getInt("nextSegmentId"));
        for (Tag t : tag.getList("plans", Tag.TAG_COMPOUND)) {
            PlannedTrack pl = PlannedTrack.load((CompoundTag) t);
            d.plans.put(pl.id(), pl);
        }
        d.nextPlanId = Math.max(1, tag.getInt("nextPlanId"));
        for (Tag t : tag.getList("switches", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.switches.put(c.getLong("node"), c.getInt("seg"));
        }
        for (Tag t : tag.getList("cargo", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.cargo.put(c.getLong("key"), c.getCompound("entity"));
        }
        for (Tag t : tag.getList("storage", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            long key = c.getLong("key");
            // Items are read into a fresh 54-slot list, then copied into the box obtained from
            // storageFor, so the loaded container also gets its dirty-marking listener.
            NonNullList<ItemStack> items = NonNullList.withSize(54, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(c, items, provider);
            SimpleContainer box = d.storageFor((int) (key >> 8), (int) (key & 0xFF));
            for (int i = 0; i < items.size(); i++) {
                box.setItem(i, items.get(i));
            }
        }
        for (Tag t : tag.getList("fluids", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            long key = c.getLong("key");
            // Going through fluidFor creates the dirty-marking tank before its contents are read
            // from the entry.
            d.fluidFor((int) (key >> 8), (int) (key & 0xFF)).readFromNBT(provider, c);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag l = new ListTag();
        lines.values().forEach(x -> l.add(x.save()));
        tag.put("lines", l);
        ListTag t = new ListTag();
        trains.values().forEach(x -> t.add(x.save()));
        tag.put("trains", t);
        tag.putInt("nextTrainId", nextTrainId);
        // Keys and angles come from the same key array, so index i of both arrays describes the
        // same rail, which is what load expects.
        long[] tp = tracks.keySet().toLongArray();
        byte[] ta = new byte[tp.length];
        for (int i = 0; i < tp.length; i++) {
            ta[i] = tracks.get(tp[i]);
        }
        tag.putLongArray("trackPos", tp);
        tag.putByteArray("trackAngle", ta);
        ListTag st = new ListTag();
        stations.forEach((pos, name) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", pos);
            c.putString("name", name);
            st.add(c);
        });
        tag.put("stations", st);
        ListTag sg = new ListTag();
        segments.values().forEach(x -> sg.add(x.save()));
        tag.put("segments", sg);
        tag.putInt("nextSegmentId", nextSegmentId);
        ListTag pl = new ListTag();
        plans.values().forEach(x -> pl.add(x.save()));
        tag.put("plans", pl);
        tag.putInt("nextPlanId", nextPlanId);
        ListTag sw = new ListTag();
        switches.forEach((k, v) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("node", k);
            c.putInt("seg", v);
            sw.add(c);
        });
        tag.put("switches", sw);
        ListTag cg = new ListTag();
        cargo.forEach((k, e) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("key", k);
            c.put("entity", e);
            cg.add(c);
        });
        tag.put("cargo", cg);
        ListTag sto = new ListTag();
        storage.forEach((k, box) -> {
            // Empty boxes are not written; after a reload they are absent, and storageFor
            // recreates them empty on demand.
            if (box.isEmpty()) {
                return;
            }
            CompoundTag c = new CompoundTag();
            c.putLong("key", k);
            NonNullList<ItemStack> items = NonNullList.withSize(box.getContainerSize(), ItemStack.EMPTY);
            for (int i = 0; i < items.size(); i++) {
                items.set(i, box.getItem(i));
            }
            ContainerHelper.saveAllItems(c, items, provider);
            sto.add(c);
        });
        tag.put("storage", sto);
        ListTag fl = new ListTag();
        fluids.forEach((k, tank) -> {
            // Empty tanks are skipped the same way and come back through fluidFor when requested.
            if (tank.isEmpty()) {
                return;
            }
            CompoundTag c = new CompoundTag();
            c.putLong("key", k);
            tank.writeToNBT(provider, c);
            fl.add(c);
        });
        tag.put("fluids", fl);
        return tag;
    }
}
