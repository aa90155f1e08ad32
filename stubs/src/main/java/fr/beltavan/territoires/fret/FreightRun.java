// Stand-in for the Territoires mod, written from the compat code's calls: a freight run from a home warehouse to
// the buyers' warehouses and back, with its phase and the goods in each wagon.
package fr.beltavan.territoires.fret;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class FreightRun {
    /** Loading at home, on the way to a stop, at a stop, back home, unloading at home. */
    public enum Phase { CHARGEMENT, ROUTE, QUAI, RETOUR, DECHARGE_RETOUR }

    /** One stack of an order, to unload at {@code dest}. */
    public static final class Cargo {
        public final UUID order;
        public final long dest;
        public final ItemStack stack;

        Cargo(UUID order, long dest, ItemStack stack) {
            this.order = order;
            this.dest = dest;
            this.stack = stack;
        }
    }

    /** A wagon of the train; {@code index} counts the train's freight wagons from 0. */
    public static final class Wagon {
        public final int index;
        public final List<Cargo> cargo = new ArrayList<>();

        Wagon(int index) {
            this.index = index;
        }
    }

    public final UUID id;
    /** Owning nation. */
    public final UUID nation;
    /** Home warehouse (BlockPos.asLong()). */
    public final long home;
    /** Buyers' warehouses, in the order served. */
    public final List<Long> stops;
    /** Index in {@link #stops} of the stop served or headed for; stops.size() on the way back. */
    public int stop;
    public Phase phase = Phase.CHARGEMENT;
    /** Driven by the carrier (true) or by a player (false). */
    public final boolean auto;
    /** Carried by ship rather than by train (no ship carrier here: runs are by train). */
    public boolean ship;
    /** When the current leg ends by the timetable (epoch ms). */
    public long legEnd;
    /** When loading, the stay at a stop, or the unloading began (epoch ms). */
    public long dwellStart;
    public final List<Wagon> wagons = new ArrayList<>();

    FreightRun(UUID id, UUID nation, long home, List<Long> stops, boolean auto) {
        this.id = id;
        this.nation = nation;
        this.home = home;
        this.stops = stops;
        this.auto = auto;
    }

    /** The stop served or headed for; home once every stop is served. */
    public long currentStop() {
        return stop < stops.size() ? stops.get(stop) : home;
    }

    public CompoundTag save(HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("nation", nation);
        t.putLong("home", home);
        t.putLongArray("stops", stops.stream().mapToLong(Long::longValue).toArray());
        t.putInt("stop", stop);
        t.putString("phase", phase.name());
        t.putBoolean("auto", auto);
        t.putBoolean("ship", ship);
        t.putLong("legEnd", legEnd);
        t.putLong("dwellStart", dwellStart);
        ListTag ws = new ListTag();
        for (Wagon w : wagons) {
            CompoundTag wt = new CompoundTag();
            wt.putInt("index", w.index);
            ListTag cs = new ListTag();
            for (Cargo c : w.cargo) {
                if (c.stack.isEmpty()) continue;
                CompoundTag ct = new CompoundTag();
                ct.putUUID("order", c.order);
                ct.putLong("dest", c.dest);
                ct.put("stack", c.stack.save(reg));
                cs.add(ct);
            }
            wt.put("cargo", cs);
            ws.add(wt);
        }
        t.put("wagons", ws);
        return t;
    }

    public static FreightRun load(CompoundTag t, HolderLookup.Provider reg) {
        List<Long> stops = new ArrayList<>();
        for (long s : t.getLongArray("stops")) stops.add(s);
        FreightRun r = new FreightRun(t.getUUID("id"), t.getUUID("nation"), t.getLong("home"), stops,
                t.getBoolean("auto"));
        r.stop = t.getInt("stop");
        r.phase = Phase.valueOf(t.getString("phase"));
        r.ship = t.getBoolean("ship");
        r.legEnd = t.getLong("legEnd");
        r.dwellStart = t.getLong("dwellStart");
        for (Tag x : t.getList("wagons", Tag.TAG_COMPOUND)) {
            CompoundTag wt = (CompoundTag) x;
            Wagon w = new Wagon(wt.getInt("index"));
            for (Tag y : wt.getList("cargo", Tag.TAG_COMPOUND)) {
                CompoundTag ct = (CompoundTag) y;
                ItemStack st = ItemStack.parse(reg, ct.get("stack")).orElse(ItemStack.EMPTY);
                if (!st.isEmpty()) w.cargo.add(new Cargo(ct.getUUID("order"), ct.getLong("dest"), st));
            }
            r.wagons.add(w);
        }
        return r;
    }
}
