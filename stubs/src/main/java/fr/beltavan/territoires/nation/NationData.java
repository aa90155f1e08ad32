// Stand-in for the Territoires mod, written from the compat code's calls: the saved nations, their machines, the
// freight orders and the freight runs, kept in the overworld's data storage.
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightRun;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class NationData extends SavedData {
    /** Treasury of a newly founded nation. */
    static final double START_TREASURY = 10_000;

    private final List<Nation> nations = new ArrayList<>();
    private final List<FreightOrder> orders = new ArrayList<>();
    private final List<FreightRun> runs = new ArrayList<>();

    public static NationData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NationData::new, NationData::load, null), "territoires_nations");
    }

    /* --- lookups ------------------------------------------------------- */

    @Nullable
    public Nation byId(UUID id) {
        for (Nation n : nations) if (n.id.equals(id)) return n;
        return null;
    }

    /** The nation the player belongs to. */
    @Nullable
    public Nation ofPlayer(UUID player) {
        for (Nation n : nations) if (n.isMember(player)) return n;
        return null;
    }

    @Nullable
    public Nation byCountry(String country) {
        for (Nation n : nations) if (n.country.equals(country)) return n;
        return null;
    }

    /** The machine at this block position (BlockPos.asLong()), of any nation. */
    @Nullable
    public Machine machineAt(long pos) {
        Nation n = machineOwner(pos);
        return n == null ? null : n.machines.get(pos);
    }

    /** The nation owning the machine at this block position. */
    @Nullable
    public Nation machineOwner(long pos) {
        for (Nation n : nations) if (n.machines.containsKey(pos)) return n;
        return null;
    }

    public List<Nation> all() { return nations; }

    /** Live list of the freight runs under way. */
    public List<FreightRun> runs() { return runs; }

    /** Live list of the freight orders not yet delivered. */
    public List<FreightOrder> orders() { return orders; }

    /* --- changes ------------------------------------------------------- */

    /** Founds a nation in a free country, led by {@code leader}, with the starting treasury. */
    public Nation create(String country, RegimeType regime, UUID leader, String name, long now) {
        if (byCountry(country) != null) throw new IllegalStateException("Pays déjà pris : " + country);
        Nation n = new Nation(UUID.randomUUID(), country, regime, name);
        n.members.put(leader, leader.toString());
        n.ranks.put(leader, Rank.CHEF);
        n.treasury = START_TREASURY;
        n.settled = now;
        nations.add(n);
        setDirty();
        return n;
    }

    /** Adds a player without a nation as a plain member; false if he already belongs to one. */
    public boolean addMember(Nation n, UUID player, String name) {
        if (ofPlayer(player) != null) return false;
        n.members.put(player, name);
        n.ranks.put(player, Rank.MEMBRE);
        setDirty();
        return true;
    }

    /** Makes a member minister, or back to plain member; the leader keeps his rank. */
    public boolean setMinister(Nation n, UUID player, boolean minister) {
        Rank r = n.ranks.get(player);
        if (!n.isMember(player) || r == Rank.CHEF) return false;
        n.ranks.put(player, minister ? Rank.MINISTRE : Rank.MEMBRE);
        setDirty();
        return true;
    }

    /** Follows the machine's stock: any change to it marks the data to be saved. */
    public void watch(Machine m) {
        if (m.inventory != null) m.inventory.addListener(c -> setDirty());
        setDirty();
    }

    /* --- saving -------------------------------------------------------- */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag ns = new ListTag();
        for (Nation n : nations) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", n.id);
            t.putString("country", n.country);
            t.putString("regime", n.regime.name());
            t.putString("name", n.name);
            t.putDouble("treasury", n.treasury);
            t.putLong("settled", n.settled);
            ListTag ms = new ListTag();
            n.members.forEach((p, name) -> {
                CompoundTag m = new CompoundTag();
                m.putUUID("id", p);
                m.putString("name", name);
                m.putString("rank", n.ranks.getOrDefault(p, Rank.MEMBRE).name());
                ms.add(m);
            });
            t.put("members", ms);
            ListTag us = new ListTag();
            for (String u : n.unlocks) us.add(StringTag.valueOf(u));
            t.put("unlocks", us);
            ListTag mc = new ListTag();
            for (Machine m : n.machines.values()) {
                CompoundTag c = new CompoundTag();
                c.putString("type", m.type.name());
                c.putLong("pos", m.pos);
                if (m.inventory != null) {
                    NonNullList<ItemStack> items = NonNullList.withSize(m.inventory.getContainerSize(), ItemStack.EMPTY);
                    for (int i = 0; i < items.size(); i++) items.set(i, m.inventory.getItem(i));
                    ContainerHelper.saveAllItems(c, items, reg);
                }
                mc.add(c);
            }
            t.put("machines", mc);
            ns.add(t);
        }
        tag.put("nations", ns);
        ListTag os = new ListTag();
        for (FreightOrder o : orders) os.add(o.save());
        tag.put("orders", os);
        ListTag rs = new ListTag();
        for (FreightRun r : runs) rs.add(r.save(reg));
        tag.put("runs", rs);
        return tag;
    }

    public static NationData load(CompoundTag tag, HolderLookup.Provider reg) {
        NationData d = new NationData();
        for (Tag x : tag.getList("nations", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) x;
            Nation n = new Nation(t.getUUID("id"), t.getString("country"),
                    RegimeType.valueOf(t.getString("regime")), t.getString("name"));
            n.treasury = t.getDouble("treasury");
            n.settled = t.getLong("settled");
            for (Tag y : t.getList("members", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) y;
                n.members.put(m.getUUID("id"), m.getString("name"));
                n.ranks.put(m.getUUID("id"), Rank.valueOf(m.getString("rank")));
            }
            ListTag us = t.getList("unlocks", Tag.TAG_STRING);
            for (int i = 0; i < us.size(); i++) n.unlocks.add(us.getString(i));
            for (Tag y : t.getList("machines", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) y;
                Machine m = new Machine(Machine.Type.valueOf(c.getString("type")), c.getLong("pos"));
                if (m.inventory != null) {
                    NonNullList<ItemStack> items = NonNullList.withSize(m.inventory.getContainerSize(), ItemStack.EMPTY);
                    ContainerHelper.loadAllItems(c, items, reg);
                    for (int i = 0; i < items.size(); i++) m.inventory.setItem(i, items.get(i));
                }
                n.machines.put(m.pos, m);
                d.watch(m);
            }
            d.nations.add(n);
        }
        for (Tag x : tag.getList("orders", Tag.TAG_COMPOUND)) d.orders.add(FreightOrder.load((CompoundTag) x));
        for (Tag x : tag.getList("runs", Tag.TAG_COMPOUND)) d.runs.add(FreightRun.load((CompoundTag) x, reg));
        d.setDirty(false);
        return d;
    }
}
