// Stand-in for the Territoires mod, written from the compat code's calls: an order of goods from one nation's
// warehouse to another nation.
package fr.beltavan.territoires.fret;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class FreightOrder {
    public final UUID id;
    /** Selling nation, whose warehouse ships the goods. */
    public final UUID from;
    /** Buying nation. */
    public final UUID to;
    /** Buyer's warehouse (BlockPos.asLong()); null = the buyer's first warehouse. */
    @Nullable
    public final Long dest;
    public final String label;
    /** Item id, e.g. "minecraft:wheat". */
    public final String item;
    /** Items still to deliver. */
    public int count;
    public final long created;
    /** The run carrying the order, null while it waits. */
    @Nullable
    public UUID run;

    FreightOrder(UUID id, UUID from, UUID to, @Nullable Long dest, String label, String item, int count, long created) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.dest = dest;
        this.label = label;
        this.item = item;
        this.count = count;
        this.created = created;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("from", from);
        t.putUUID("to", to);
        if (dest != null) t.putLong("dest", dest);
        t.putString("label", label);
        t.putString("item", item);
        t.putInt("count", count);
        t.putLong("created", created);
        if (run != null) t.putUUID("run", run);
        return t;
    }

    public static FreightOrder load(CompoundTag t) {
        FreightOrder o = new FreightOrder(t.getUUID("id"), t.getUUID("from"), t.getUUID("to"),
                t.contains("dest") ? t.getLong("dest") : null, t.getString("label"), t.getString("item"),
                t.getInt("count"), t.getLong("created"));
        if (t.hasUUID("run")) o.run = t.getUUID("run");
        return o;
    }
}
