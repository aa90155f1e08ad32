// Stand-in for the Territoires mod, written from the compat code's calls: freight orders, their assignment to the
// wagons at a warehouse's quay, and the runs that carry them to the buyers' warehouses and back.
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FreightService {
    private FreightService() {}

    private static final Logger LOG = LoggerFactory.getLogger("territoires");
    /** Speed of the timetable, in blocks per second. */
    private static final double SPEED = 10;

    public static long dwellMs() {
        return Config.get(Config.DWELL_MS);
    }

    /** Records an order of {@code count} items {@code item} from nation {@code from} to nation {@code to}
     *  ({@code dest}: the buyer's warehouse, null for its first one). */
    public static FreightOrder order(NationData d, UUID from, UUID to, @Nullable Long dest, String label,
            String item, int count, long now) {
        if (count <= 0) throw new IllegalArgumentException("Quantité nulle : " + label);
        FreightOrder o = new FreightOrder(UUID.randomUUID(), from, to, dest, label, item, count, now);
        d.orders().add(o);
        d.setDirty();
        return o;
    }

    /** Gives wagons of the train at the home quay to the waiting orders of {@code n}, oldest first: an order
     *  gets whole wagons, if the warehouse holds all its goods and the carrier reaches the buyer. */
    public static Map<UUID, List<Integer>> autoAssign(ServerLevel level, NationData d, Nation n, Machine home,
            long now) {
        Map<UUID, List<Integer>> out = new LinkedHashMap<>();
        if (home.inventory == null || n.machines.get(home.pos) != home) return out;
        FreightCarrier carrier = FreightCarrier.train();
        BlockPos hp = BlockPos.of(home.pos);
        List<Integer> wagons = carrier.wagonsAtQuay(level, hp);
        Map<String, Integer> left = new HashMap<>();
        int next = 0;
        for (FreightOrder o : d.orders()) {
            if (!o.from.equals(n.id) || o.run != null || o.created > now) continue;
            Long dest = destination(d, o);
            if (dest == null || !carrier.linked(level, hp, BlockPos.of(dest))) continue;
            int have = left.computeIfAbsent(o.item, k -> stock(home.inventory, k));
            if (have < o.count) continue;
            int stacks = stacks(home.inventory, o);
            List<Integer> use = new ArrayList<>();
            int w = next;
            for (; stacks > 0 && w < wagons.size(); w++) {
                stacks -= wagons.get(w);
                use.add(w);
            }
            if (stacks > 0) break;                          // no wagon left
            next = w;
            left.put(o.item, have - o.count);
            out.put(o.id, use);
        }
        return out;
    }

    /** Checks the assignment (order → wagon indices), then loads the goods out of the warehouse into the wagons
     *  and starts the run. {@code route}: the stops in the order to serve them, empty to go nearest first.
     *  @return null when the run starts, else why not. */
    @Nullable
    public static String validate(ServerLevel level, NationData d, Nation n, Machine home,
            Map<UUID, List<Integer>> assign, List<Long> route, boolean auto, long now) {
        FreightCarrier carrier = FreightCarrier.train();
        if (home.inventory == null || n.machines.get(home.pos) != home) {
            return "cet entrepôt n'appartient pas à " + n.shortName();
        }
        if (assign.isEmpty()) return "aucune commande à charger";
        for (FreightRun r : d.runs()) {
            if (r.home == home.pos) return "une tournée part déjà de cet entrepôt";
        }
        if (!auto && !carrier.canDrive()) return carrier.name() + " : pas de conduite manuelle";
        BlockPos hp = BlockPos.of(home.pos);
        List<Integer> wagons = carrier.wagonsAtQuay(level, hp);
        if (wagons.isEmpty()) return "aucun wagon à quai (" + carrier.name() + ")";
        int[] free = wagons.stream().mapToInt(Integer::intValue).toArray();
        Map<String, Integer> need = new HashMap<>();
        Map<UUID, Long> dests = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<Integer>> e : assign.entrySet()) {
            FreightOrder o = find(d, e.getKey());
            if (o == null || !o.from.equals(n.id) || o.run != null) return "commande introuvable ou déjà en route";
            Long dest = destination(d, o);
            if (dest == null) return "« " + o.label + " » : l'acheteur n'a pas d'entrepôt";
            if (!carrier.linked(level, hp, BlockPos.of(dest))) {
                return "« " + o.label + " » : pas de liaison vers " + BlockPos.of(dest).toShortString();
            }
            need.merge(o.item, o.count, Integer::sum);
            int stacks = stacks(home.inventory, o);
            for (int w : e.getValue()) {
                if (w < 0 || w >= free.length) return "« " + o.label + " » : pas de wagon " + (w + 1);
                int k = Math.min(stacks, free[w]);
                free[w] -= k;
                stacks -= k;
            }
            if (stacks > 0) return "« " + o.label + " » : pas assez de place dans ses wagons";
            dests.put(o.id, dest);
        }
        for (Map.Entry<String, Integer> e : need.entrySet()) {
            int have = stock(home.inventory, e.getKey());
            if (have < e.getValue()) return "stock insuffisant de " + e.getKey() + " (" + have + "/" + e.getValue() + ")";
        }
        List<Long> stops = stops(level, carrier, home.pos, new LinkedHashSet<>(dests.values()), route);
        if (stops == null) return "l'itinéraire ne dessert pas exactement les acheteurs";

        FreightRun r = new FreightRun(UUID.randomUUID(), n.id, home.pos, stops, auto);
        Map<Integer, FreightRun.Wagon> byIndex = new HashMap<>();
        for (Map.Entry<UUID, List<Integer>> e : assign.entrySet()) {
            FreightOrder o = find(d, e.getKey());
            long dest = dests.get(o.id);
            Iterator<Integer> it = e.getValue().iterator();
            FreightRun.Wagon w = wagon(r, byIndex, it.next());
            for (ItemStack st : take(home.inventory, o.item, o.count)) {
                while (w.cargo.size() >= wagons.get(w.index) && it.hasNext()) w = wagon(r, byIndex, it.next());
                w.cargo.add(new FreightRun.Cargo(o.id, dest, st));
            }
            o.run = r.id;
        }
        r.dwellStart = now;
        r.legEnd = now + dwellMs();
        d.runs().add(r);
        d.setDirty();
        LOG.info("[territoires] tournée {} de {} : {} commandes, arrêts {}", r.id, n.shortName(), assign.size(),
                stops.stream().map(p -> BlockPos.of(p).toShortString()).toList());
        return null;
    }

    /** The carrier reached {@code at}: at the stop it headed for, the goods for that warehouse are unloaded and the
     *  run stays at the quay; at home on the way back, what is left goes back into the home warehouse. */
    public static void arrived(MinecraftServer server, UUID run, long at) {
        NationData d = NationData.get(server);
        FreightRun r = byId(d, run);
        if (r == null || at != r.currentStop()) return;
        long now = System.currentTimeMillis();
        if (r.phase == FreightRun.Phase.ROUTE) {
            unload(d, r, at, false);
            r.phase = FreightRun.Phase.QUAI;
        } else if (r.phase == FreightRun.Phase.RETOUR) {
            unload(d, r, at, true);
            r.phase = FreightRun.Phase.DECHARGE_RETOUR;
        } else {
            return;
        }
        r.dwellStart = now;
        d.setDirty();
    }

    /** The carrier leaves the stop where it is: on to the next stop, or back home after the last. */
    public static void leave(MinecraftServer server, UUID run) {
        NationData d = NationData.get(server);
        FreightRun r = byId(d, run);
        if (r == null || r.phase != FreightRun.Phase.QUAI) return;
        long from = r.currentStop();
        r.stop++;
        depart(server, r, from, System.currentTimeMillis());
        d.setDirty();
    }

    /** Territoires' own step, once a second: ends loading, keeps the timetable for carriers that do not report
     *  arrivals, leaves stops after the dwell (automatic runs, or carriers nobody can drive), ends unloading. */
    public static void tick(MinecraftServer server) {
        NationData d = NationData.get(server);
        FreightCarrier carrier = FreightCarrier.train();
        long now = System.currentTimeMillis();
        for (FreightRun r : new ArrayList<>(d.runs())) {
            switch (r.phase) {
                case CHARGEMENT -> {
                    if (now >= r.dwellStart + dwellMs()) {
                        depart(server, r, r.home, now);
                        d.setDirty();
                    }
                }
                case ROUTE, RETOUR -> {
                    if (!carrier.reportsArrivals() && now >= r.legEnd) arrived(server, r.id, r.currentStop());
                }
                case QUAI -> {
                    if ((r.auto || !carrier.canDrive()) && now >= r.dwellStart + dwellMs()) leave(server, r.id);
                }
                case DECHARGE_RETOUR -> {
                    if (now >= r.dwellStart + dwellMs()) finish(d, r);
                }
            }
        }
    }

    /* --- inner steps ---------------------------------------------------- */

    /** Sets off from {@code from} toward the current stop (or home), with its timetable arrival. */
    private static void depart(MinecraftServer server, FreightRun r, long from, long now) {
        r.phase = r.stop < r.stops.size() ? FreightRun.Phase.ROUTE : FreightRun.Phase.RETOUR;
        double dist = FreightCarrier.train().distance(server.overworld(), BlockPos.of(from),
                BlockPos.of(r.currentStop()));
        r.legEnd = now + (long) (dist / SPEED * 1000);
    }

    /** Puts the cargo for {@code at} (all of it when {@code all}) into the warehouse there; what does not fit
     *  stays aboard. Delivered items are taken off their orders; an order fully delivered is done. */
    private static void unload(NationData d, FreightRun r, long at, boolean all) {
        Machine m = d.machineAt(at);
        if (m == null || m.inventory == null) return;
        int moved = 0;
        for (FreightRun.Wagon w : r.wagons) {
            for (FreightRun.Cargo c : w.cargo) {
                if (c.stack.isEmpty() || (!all && c.dest != at)) continue;
                ItemStack rest = m.inventory.addItem(c.stack);
                int n = c.stack.getCount() - rest.getCount();
                c.stack.setCount(rest.getCount());
                moved += n;
                FreightOrder o = find(d, c.order);
                if (o != null && c.dest == at) o.count -= n;
            }
            w.cargo.removeIf(c -> c.stack.isEmpty());
        }
        d.orders().removeIf(o -> r.id.equals(o.run) && o.count <= 0);
        LOG.info("[territoires] tournée {} : {} objets déchargés à {}", r.id, moved, BlockPos.of(at).toShortString());
    }

    /** Ends the run: orders not fully delivered wait again; goods still aboard are lost. */
    private static void finish(NationData d, FreightRun r) {
        int lost = 0;
        for (FreightRun.Wagon w : r.wagons) for (FreightRun.Cargo c : w.cargo) lost += c.stack.getCount();
        if (lost > 0) LOG.warn("[territoires] tournée {} : {} objets perdus (entrepôt plein)", r.id, lost);
        for (FreightOrder o : d.orders()) if (r.id.equals(o.run)) o.run = null;
        d.runs().remove(r);
        d.setDirty();
        LOG.info("[territoires] tournée {} terminée", r.id);
    }

    /** The stops: {@code route} if it names each buyer's warehouse once, else null; nearest first when empty. */
    @Nullable
    private static List<Long> stops(ServerLevel level, FreightCarrier carrier, long home, Set<Long> dests,
            List<Long> route) {
        if (!route.isEmpty()) {
            return route.size() == dests.size() && new HashSet<>(route).equals(dests) ? new ArrayList<>(route) : null;
        }
        List<Long> out = new ArrayList<>();
        Set<Long> left = new LinkedHashSet<>(dests);
        long at = home;
        while (!left.isEmpty()) {
            Long best = null;
            double bd = Double.MAX_VALUE;
            for (long p : left) {
                double dd = carrier.distance(level, BlockPos.of(at), BlockPos.of(p));
                if (best == null || dd < bd) {
                    bd = dd;
                    best = p;
                }
            }
            out.add(best);
            left.remove(best);
            at = best;
        }
        return out;
    }

    /** The buyer's warehouse for the order, or null if it has none. */
    @Nullable
    private static Long destination(NationData d, FreightOrder o) {
        Nation buyer = d.byId(o.to);
        if (buyer == null) return null;
        if (o.dest != null) {
            Machine m = buyer.machines.get(o.dest);
            return m != null && m.type.isWarehouse() ? o.dest : null;
        }
        for (Machine m : buyer.machines.values()) if (m.type.isWarehouse()) return m.pos;
        return null;
    }

    /** Items with that id in the container. */
    private static int stock(SimpleContainer inv, String item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && ResearchGates.itemKey(st).equals(item)) n += st.getCount();
        }
        return n;
    }

    /** Wagon slots the order takes: its count in full stacks of that item. */
    private static int stacks(SimpleContainer inv, FreightOrder o) {
        int max = 64;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && ResearchGates.itemKey(st).equals(o.item)) {
                max = st.getMaxStackSize();
                break;
            }
        }
        return (o.count + max - 1) / max;
    }

    /** Takes {@code count} items with that id out of the container, merged into full stacks. */
    private static List<ItemStack> take(SimpleContainer inv, String item, int count) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !ResearchGates.itemKey(st).equals(item)) continue;
            ItemStack got = inv.removeItem(i, Math.min(count, st.getCount()));
            count -= got.getCount();
            ItemStack last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && ItemStack.isSameItemSameComponents(last, got)) {
                int k = Math.min(got.getCount(), last.getMaxStackSize() - last.getCount());
                last.grow(k);
                got.shrink(k);
            }
            if (!got.isEmpty()) out.add(got);
        }
        return out;
    }

    private static FreightRun.Wagon wagon(FreightRun r, Map<Integer, FreightRun.Wagon> byIndex, int index) {
        return byIndex.computeIfAbsent(index, i -> {
            FreightRun.Wagon w = new FreightRun.Wagon(i);
            r.wagons.add(w);
            return w;
        });
    }

    @Nullable
    private static FreightOrder find(NationData d, UUID id) {
        for (FreightOrder o : d.orders()) if (o.id.equals(id)) return o;
        return null;
    }

    @Nullable
    private static FreightRun byId(NationData d, UUID id) {
        for (FreightRun r : d.runs()) if (r.id.equals(id)) return r;
        return null;
    }
}
