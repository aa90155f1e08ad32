/*
 * Loads the saved rail data once per server, builds the built and planned track networks from it,
 * and drives every train on each server tick. tick clocks tickInner, which runs periodic jobs on
 * fixed tick residues. For each train on a usable line, tickInner runs the autopilot and advances
 * the motion, then handles departures and arrivals toward a freight destination. Last, it spawns,
 * moves or removes car entities near players and sends sync packets. The live entity map, the
 * freight stop and load maps, and the saved data are shared by all these steps. start must run
 * before get returns a manager, and stop despawns the cars and clears the instance.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModEntities;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Server-side manager of the track network and the trains running on it. */
public final class RailManager {

    /** Hook that opens the cargo view of a car of a freight train. */
    public interface FreightCargo {
        /**
         * The result goes straight back to the caller of openFreightCargo, so false means no view
         * was opened.
         */
        boolean open(ServerPlayer player, TrainState train, int car);
    }

    /** Network of the planned (not yet built) segments. */
    public final TrackNet planNet = new TrackNet();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Id of the train traced in the log every 100 ticks and on each motion event it raises.
     */
    private int demoTrain = -1;

    /**
     * When zero or more, demoFreightSetup runs on ticks where ticks % 20 is 10, and cargo is
     * logged where ticks % 100 is 50; -1 turns both off.
     */
    private int demoFreight = -1;
    /** Server-wide singleton. */
    private static RailManager instance;
    private final MinecraftServer server;
    /**
     * Stored under the key "paxrail" in the overworld data storage. Trains, lines, segments,
     * plans, track blocks and car cargo are all read from here.
     */
    private final RailSavedData data;
    /** Car entities per train id, <b>indexed by car position</b> (null = not materialized). */
    private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();
    /**
     * Ticks since this manager was created. Every periodic job keys off its residue, so a new
     * manager starts again from zero and reruns the one-off relink at tick 40.
     */
    private long ticks;
    /** Track network built from the saved segments, read by the train tick. */
    public final TrackNet trackNet = new TrackNet();
    private boolean removingBeds;
    /**
     * Built in the constructor from the hand-laid track blocks and the already filled trackNet.
     * Pending changes to it are synced at the start of each tick.
     */
    final BlockRailNet blockRails;
    /** profiling figures for stats(). */
    private long statNanos;
    /**
     * Packets counted in the current 100-tick window; tick turns the count into a per-second rate.
     */
    private long statPackets;
    private int statTicks;
    /**
     * Averages from the last completed 100-tick window, read only by stats.
     */
    private double lastTickUs;
    private double lastPacketsPerSec;

    /**
     * trackNet is filled with the saved segments before BlockRailNet receives it, so the joins to
     * hand-laid rails are built against the full network.
     */
    private RailManager(MinecraftServer server) {
        this.server = server;
        // Returns the stored data, or a fresh instance from the factory when the world has none
        // yet.
        data = (RailSavedData) server.overworld().getDataStorage().computeIfAbsent(RailSavedData.factory(), "paxrail");
        data.segments.values().forEach(trackNet::add);
        // planned segments go into the planning net.
        data.plans.values().forEach(pl -> planNet.add(pl.seg()));
        blockRails = new BlockRailNet(data.tracks, trackNet);
        // Only the count of connecting sections returned by buildAll is used, and it is logged
        // only when nonzero.
        int nb = blockRails.buildAll().size();
        if (nb > 0) LOG.info("[voie] rails posés à la main : {} tronçons de raccord", nb);
    }

    public static void start(MinecraftServer server) {
        // owns rejects car entities left from an earlier instance, because their ids are looked up
        // in this new instance's live map.
        instance = new RailManager(server);
    }

    public static void stop() {
        // Cars are despawned while the instance is still set; afterwards get returns null and owns
        // returns false.
        if (instance != null) instance.despawnAll();
        instance = null;
    }

    @Nullable
    public static RailManager get() { return instance; }

    /**
     * Whether this entity is the live entity of its car; orphans left over
     * from an earlier manager are not.
     */
    public static boolean owns(TrainCarEntity e) {
        // Compares identity, not equality: a second entity with the same train id and car index is
        // not the owner. The length check covers an entity whose index is past the train's current
        // car array.
        if (instance == null) return false;
        TrainCarEntity[] cars = instance.live.get(e.trainId());
        return cars != null && e.carIndex() < cars.length && cars[e.carIndex()] == e;
    }

    public RailSavedData data() { return data; }

    private ServerLevel level() { return server.overworld(); }

    /**
     * Rebuilt from the config on every call, so changed settings take effect on the next tick;
     * tickInner reads it once per tick.
     */
    public static TrainMotion.Params params() {
        return new TrainMotion.Params(
                fr.beltavan.rail.RailConfig.MAX_SPEED.get(),
                fr.beltavan.rail.RailConfig.ACCELERATION.get(),
                fr.beltavan.rail.RailConfig.DECELERATION.get(),
                fr.beltavan.rail.RailConfig.DWELL_TICKS.get(),
                fr.beltavan.rail.RailConfig.COUPLER_GAP.get(),
                fr.beltavan.rail.RailConfig.HS_MAX_SPEED.get(),
                fr.beltavan.rail.RailConfig.HS_ACCELERATION.get());
    }

    /** benchmark: stop logging after this tick. */
    private long benchUntil = -1;

    /**
     * Clocks tickInner with System.nanoTime and turns the sums into averages every 100 ticks.
     * Example: 25,000,000 ns over 100 ticks gives 250 µs per tick, and 300 packets over 100 ticks
     * (5 s at 20 ticks/s) gives 300 × 20 / 100 = 60 packets/s.
     */
    public void tick() {
        long t0 = System.nanoTime();
        tickInner();
        statNanos += System.nanoTime() - t0;
        if (++statTicks >= 100) {
            lastTickUs = statNanos / 1000.0 / statTicks;
            lastPacketsPerSec = statPackets * 20.0 / statTicks;
            statNanos = 0;
            statPackets = 0;
            statTicks = 0;
            // The figures are logged only while the load-test window set by demoLoad is open.
            if (ticks < benchUntil) LOG.info("[charge] {}", stats());
        }
    }

    /** The workload figures, one line readable by the players. */
    public String stats() {
        // Counts cars that exist and are not removed; live.size() counts every train with a car
        // array, even if all its slots are null.
        int liveCars = 0;
        for (TrainCarEntity[] cars : live.values())
            for (TrainCarEntity e : cars) if (e != null && !e.isRemoved()) liveCars++;
        return String.format(
                "%d trains (%d matérialisés, %d voitures), gestionnaire %.0f µs/tick,"
                        + " serveur %.2f ms/tick, synchro %.0f paquets/s",
                data.trains.size(), live.size(), liveCars, lastTickUs,
                server.getAverageTickTimeNanos() / 1e6, lastPacketsPerSec);
    }

    /**
     * Load test: lays n parallel tracks with a four-car train on each and puts
     * every other train into service; the figures are then logged for 2400 ticks.
     */
    @Nullable
    public String demoLoad(ServerPlayer p, int n) {
        // Each track k is a straight 300-block segment along z, placed 12 blocks apart in x around
        // the player and staggered 9 blocks in z over four rows. Example n = 4: k - n/2 runs from
        // -2 to 1, so the x offsets are -24, -12, 0 and 12 and the z offsets are 0, 9, 18 and 27.
        ServerLevel level = level();
        BlockPos b = p.blockPosition();
        for (int k = 0; k < n; k++) {
            Vec3 a = new Vec3(b.getX() + 0.5 + 12 * (k - n / 2), b.getY(),
                    b.getZ() + 0.5 + 9 * (k % 4));
            String e = placeSegment(level, new TrackSegment(-1,
                    a.add(0, 0, -150), a.add(0, 0, -50), a.add(0, 0, 50), a.add(0, 0, 150)),
                    null, false);
            // A train is spawned 60 blocks along the segment, facing +z, only when placing the
            // segment returned no error.
            if (e == null) e = spawnTrainOnTrack(BlockPos.containing(a.add(0, 0, 60)),
                    "admin", new Vec3(0, 0, 1),
                    new CarType[]{CarType.LOCOMOTIVE, CarType.PASSENGER,
                            CarType.PASSENGER, CarType.PASSENGER});
            // Errors are logged and the loop goes on. For even k, the train with the last issued
            // id (nextTrainId - 1) is toggled, so half the trains run.
            if (e != null) { LOG.warn("[charge] train {} : {}", k, e); }
            else if (k % 2 == 0) toggleService(data.nextTrainId - 1);
        }
        // The stats are then logged every 100 ticks for the next 2400 ticks. The method always
        // returns null.
        benchUntil = ticks + 2400;
        LOG.info("[charge] {} trains lancés", n);
        return null;
    }

    /** The internal loop, wrapped above to clock it. */
    private void tickInner() {
        // The jobs below fall on different residues: ticks % 20 == 5 falls on ticks that the %10
        // and %20 jobs never hit.
        ticks++;
        // track changed by hand: rebuild the physical underpinnings.
        if (blockRails.hasPending()) syncBlockRails();
        TrainMotion.Params p = params();
        // nearby-player check done once per second, not every tick.
        boolean checkNear = ticks % 20 == 0;
        // links computed once, shortly after startup.
        if (ticks == 40) relinkAll();
        // periodic check: did the tracks change under the feet (player/commands)?
        if (checkNear) processTrackChanges();
        // periodic work every 10 ticks.
        if (ticks % 10 == 0) workTick();

        // Regular syncs happen on every SYNC_INTERVAL-th tick; a motion event also forces a send
        // further down.
        boolean sync = ticks % fr.beltavan.rail.RailConfig.SYNC_INTERVAL.get() == 0;

        double view = fr.beltavan.rail.RailConfig.VIEW_DISTANCE.get();

        // A train whose line is missing or has no spline is skipped entirely: no motion, no entity
        // update and no despawn check.
        for (TrainState t : data.trains.values()) {
            RailLine line = data.lines.get(t.lineId);
            if (line == null || line.spline() == null) continue;
            // autopilot BEFORE step(): can adjust its speed this tick.
            workPilot(t, line, p);
            if (t.id == demoTrain && ticks % 100 == 0)
                LOG.info("[chantier] démo #{} : s={}/{} dir={} v={} {}", t.id,
                        Math.round(t.head), Math.round(line.spline().length()), t.dir, String.format("%.2f", t.speed), t.phase);

            TrainMotion.Event ev = TrainMotion.step(t, line, p);
            if (ev != TrainMotion.Event.NONE && t.destination() != null)
                LOG.debug("[aiguillage] train #{} {} {} (but : {})", t.id, ev, line.stationAt(t.head), t.destination());

            // departing toward a destination: retrace the route from here.
            if (ev == TrainMotion.Event.DEPARTED && t.destination() != null && line.auto) {
                // retrace may move the train to another line, so the line is looked up again, and
                // the rest of this train's tick is skipped if it is gone.
                retrace(t, line);
                line = data.lines.get(t.lineId);
                if (line == null || line.spline() == null) continue;
            }
            // schedule entry reached: advance to the next leg.
            if (ev == TrainMotion.Event.ARRIVED && t.destination() != null
                    && line.auto && t.freightRun.isEmpty()) {
                // The station name is matched case-insensitively. leg wraps around, so with three
                // stops leg 2 goes back to 0 and the itinerary loops.
                String st = line.stationAt(t.head);
                if (st != null && st.equalsIgnoreCase(t.destination())) {
                    t.leg = (t.leg + 1) % t.itinerary.size();
                    turnTowardDestination(t, line);
                    retrace(t, line);
                    line = data.lines.get(t.lineId);
                    if (line == null || line.spline() == null) continue;
                }
            }
            if (t.id == demoTrain && ev != TrainMotion.Event.NONE)
                LOG.info("[chantier] démo #{} : {} s={} dir={} gares={}", t.id, ev, Math.round(t.head), t.dir, line.stations);

            // auto lines: recenter the line around the train when needed.
            if (line.auto && maybeRecenter(t, line, p)) {
                line = data.lines.get(t.lineId);
                if (line == null || line.spline() == null) continue;
            }

            // once per second: materialize near players, despawn otherwise.
            Spline sp = line.spline();
            if (checkNear) {
                Vec3 headPos = sp.posAt(t.head);
                // The radius is widened by the train's span, so a long train whose head is out of
                // view but whose tail is near a player still materializes.
                boolean near = anyPlayerWithin(headPos, view + t.span(p.gap()));
                if (near) materialize(t, sp, p);
                else despawn(t.id);
            }

            TrainCarEntity[] cars = live.get(t.id);
            // Trains that were never materialized, or were just despawned, stop here.
            if (cars == null) continue;
            updateEntities(t, cars, sp, p);
            if (ev != TrainMotion.Event.NONE) announce(t, line, cars, ev);
            // Packets reach players up to 64 blocks beyond the view distance.
            if (sync || ev != TrainMotion.Event.NONE)
                sendTrain(t, p, sp.posAt(t.head), view + 64.0);
        }

        // Every 100 ticks the cargo is copied into the saved data, then the data is marked dirty
        // so it gets written.
        if (ticks % 100 == 0) { snapshotCargo(); data.setDirty(); }
        // loads refreshed once per second.
        if (ticks % 20 == 5)
            for (TrainCarEntity[] cars : live.values())
                for (TrainCarEntity e : cars) if (e != null) refreshLoad(e);
        if (demoFreight >= 0 && ticks % 20 == 10) demoFreightSetup();
        // freight demo: one log line per train every 5 s.
        if (demoFreight >= 0 && ticks % 100 == 50)
            for (int id : data.trains.keySet()) logFreight(id);
    }

    /**
     * Cargo the player can see: the load factor, and the good mainly carried,
     * as a registry id.
     */
    public void refreshLoad(TrainCarEntity e) {
        // Tank cars report fluid amount over capacity, for example 4000 of 16000 gives 0.25, along
        // with the fluid's registry id. Empty or missing tanks report 0 and "".
        CarType ct = e.carType();
        if (ct.isTank()) {
            FluidTank tank = data.fluids.get(RailSavedData.carKey(e.trainId(), e.carIndex()));
            if (tank == null || tank.isEmpty()) { e.setLoad(0, ""); return; }
            e.setLoad((float) tank.getFluidAmount() / tank.getCapacity(),
                    BuiltInRegistries.FLUID.getKey(tank.getFluid().getFluid()).toString());
            return;
        }
        // Cars with neither tank nor storage keep whatever load they had.
        if (!ct.hasStorage()) return;
        // a declared freight load takes precedence over the stored cargo.
        Object[] fl = freightLoads.get(RailSavedData.carKey(e.trainId(), e.carIndex()));
        // A declared freight load is used as is, even when the container holds something else.
        if (fl != null) { e.setLoad((Float) fl[0], (String) fl[1]); return; }
        SimpleContainer box = data.storage.get(RailSavedData.carKey(e.trainId(), e.carIndex()));
        if (box == null || box.isEmpty()) { e.setLoad(0, ""); return; }
        // Each non-empty slot adds count / max stack; the sum is divided by the slot count and
        // capped at 1. Example: 27 slots with three full stacks of 64 and one stack of 16 give
        // 3.25 / 27 ≈ 0.12.
        float fill = 0;
        Map<Item, Integer> count = new HashMap<>();
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack st = box.getItem(i);
            if (st.isEmpty()) continue;
            fill += (float) st.getCount() / st.getMaxStackSize();
            count.merge(st.getItem(), st.getCount(), Integer::sum);
        }
        // The main good is the item with the largest total count over all slots; a tie goes to
        // whichever the HashMap stream meets first.
        Item top = count.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
        e.setLoad(Math.min(1, fill / box.getContainerSize()),
                top == null ? "" : BuiltInRegistries.ITEM.getKey(top).toString());
    }

    /** The cargo aboard, in the log. */
    private void logFreight(int id) {
        // Only materialized trains are logged, and cars without cargo are left out of the line.
        TrainCarEntity[] cars = live.get(id);
        if (cars == null) return;
        StringBuilder sb = new StringBuilder();
        for (TrainCarEntity e : cars)
            if (e != null && e.carType().cargo() != CarType.Cargo.NONE)
                sb.append(e.carType()).append('=')
                        .append(Math.round(e.load() * 100)).append("% ")
                        .append(e.loadId()).append("  ");
        if (sb.length() > 0) LOG.info("[fret] train #{} : {}", id, sb);
    }

    /** The materialized car entities of a train, or null. */
    @Nullable
    public TrainCarEntity[] liveCars(int trainId) { return live.get(trainId); }

    /** Keeps a dwelling train at the platform for at least 30 more ticks. */
    public void holdTrain(int trainId) {
        // Math.max keeps a longer remaining dwell: a timer of 12 becomes 30, and a timer of 50
        // stays 50.
        TrainState t = data.trains.get(trainId);
        if (t != null && t.phase == TrainState.Phase.DWELLING)
            t.timer = Math.max(t.timer, 30);
    }

    /** Where each freight destination is. */
    private final Map<String, Vec3> freightStops = new HashMap<>();
    /** Declared cargo per car: {fill, id}. */
    private final Map<Long, Object[]> freightLoads = new HashMap<>();
    /**
     * Read once into a local in openFreightCargo, so a concurrent change cannot swap the hook
     * between the null check and the call.
     */
    @Nullable
    public static volatile FreightCargo freightCargo;

    /** All the trains on the network. */
    public Collection<TrainState> allTrains() { return data.trains.values(); }

    /** Traction available (an engine aboard). */
    public boolean hasCab(TrainState t) { return hasTraction(t); }

    /** World position of car i, or null when the train's line has no spline. */
    @Nullable
    public Vec3 carPos(TrainState t, int i) {
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return null;
        // The offset is clamped at 0, so a car that would sit before the start of the spline is
        // placed at its start.
        return l.spline().posAt(Math.max(0, t.head - t.offset(i, params().gap())));
    }

    /** The rail point nearest to pos: on a segment if any, else on hand-laid rails. */
    @Nullable
    public Vec3 railNear(BlockPos pos, double radius) {
        // Segments are tried first. The block search uses the radius rounded up to whole blocks.
        Vec3 c = Vec3.atCenterOf(pos);
        TrackSegment seg = trackNet.nearest(c, radius);
        if (seg != null) return seg.posAt(seg.nearest(c)[0]);
        BlockPos b = nearestTrack(c, (int) Math.ceil(radius));
        return b == null ? null : railPoint(b);
    }

    /**
     * Distance along the rails from a to b, or Double.MAX_VALUE when they are
     * not connected or farther apart than maxLen. Segments are searched
     * shortest-first; hand-laid rails are followed block by block.
     */
    public double railDistance(Vec3 a, Vec3 b, double maxLen) {
        // The segment path is used only when both points lie within 3 blocks of a segment;
        // otherwise the search falls back to hand-laid track blocks.
        TrackSegment sa = trackNet.nearest(a, 3);
        TrackSegment sb = trackNet.nearest(b, 3);
        if (sa != null && sb != null) {
            // On a single segment, the distance is the difference of the two arc positions.
            if (sa.id == sb.id) return Math.abs(sa.nearest(a)[0] - sa.nearest(b)[0]);
            double sA = sa.nearest(a)[0];
            double sB = sb.nearest(b)[0];
            // entries: {distance, leg}, or {distance, leg, TRUE} once the target segment is reached.
            PriorityQueue<Object[]> q = new PriorityQueue<>(Comparator.comparingDouble(o -> (Double) o[0]));
            Map<Long, Double> seen = new HashMap<>();
            // The search leaves the start segment in both directions. Forward pays the rest of the
            // segment, backward pays sA: on a 100-long segment with a at 30, that is 70 and 30.
            q.add(new Object[]{sa.length() - sA, new TrackNet.Leg(sa, true)});
            q.add(new Object[]{sA, new TrackNet.Leg(sa, false)});
            int expanded = 0;
            // The number of polls is capped at 200000, so the search ends on large networks;
            // running out returns MAX_VALUE.
            while (!q.isEmpty() && expanded++ < 200000) {
                Object[] o = q.poll();
                double d = (Double) o[0];
                // The queue is ordered by distance, so once one entry exceeds maxLen, every later
                // one does too.
                if (d > maxLen) break;
                // The first target entry polled is the shortest route found.
                if (o.length > 2) return d;
                TrackNet.Leg l = (TrackNet.Leg) o[1];
                // Key per segment and direction: id × 2, plus 1 when going forward.
                long k = l.seg().id * 2L + (l.forward() ? 1 : 0);
                Double sd = seen.get(k);
                if (sd != null && sd <= d) continue;
                seen.put(k, d);
                // The current segment is excluded from its own successors.
                IntOpenHashSet self = new IntOpenHashSet();
                self.add(l.seg().id);
                List<TrackNet.Leg> nx = trackNet.legs(l.far(), l.farDir(), self);
                for (TrackNet.Leg n : nx) {
                    if (n.seg().id == sb.id) {
                        // Entering the target forward pays sB; entering it backward pays its
                        // length minus sB.
                        double rest = n.forward() ? sB : n.seg().length() - sB;
                        q.add(new Object[]{d + rest, new TrackNet.Leg(n.seg(), n.forward()), Boolean.TRUE});
                        continue;
                    }
                    q.add(new Object[]{d + n.seg().length(), n});
                }
                // dead end: turning back is allowed, at a penalty.
                if (nx.isEmpty() && l.seg().id != sa.id)
                    q.add(new Object[]{d + 200 + l.seg().length(), new TrackNet.Leg(l.seg(), !l.forward())});
            }
            return Double.MAX_VALUE;
        }
        BlockPos ra = nearestTrack(a, 3);
        BlockPos rb = nearestTrack(b, 3);
        if (ra == null || rb == null) return Double.MAX_VALUE;
        // The block chain is traced from ra; if rb is not on that chain, the points count as
        // unconnected.
        List<BlockPos> chain = TrackTracer.trace(data.tracks, ra);
        int ia = chain.indexOf(ra);
        int ib = chain.indexOf(rb);
        if (ia < 0 || ib < 0) return Double.MAX_VALUE;
        double d = 0;
        // Adds the straight distance between neighbouring blocks in the chain, so a diagonal step
        // counts about 1.41.
        for (int i = Math.min(ia, ib); i < Math.max(ia, ib); i++)
            d += Math.sqrt(chain.get(i).distSqr(chain.get(i + 1)));
        return d <= maxLen ? d : Double.MAX_VALUE;
    }

    /** Sets (or clears, with a null name) the freight destination of a train. */
    public void setFreightGoal(TrainState t, @Nullable String name, @Nullable Vec3 at) {
        String old = t.destination();
        // same goal at the same place: nothing to do.
        if (name != null && name.equalsIgnoreCase(old == null ? "" : old) && at != null
                && at.equals(freightStops.get(name))) return;
        // The itinerary is reset to at most this one destination, and leg goes back to 0.
        t.itinerary.clear();
        t.leg = 0;
        if (name != null && at != null) {
            freightStops.put(name, at);
            t.itinerary.add(name);
        }
        RailLine line = data.lines.get(t.lineId);
        if (line != null && line.auto && line.spline() != null) {
            // The train turns toward the destination only when one is set; the route is retraced
            // even when the goal is cleared.
            if (name != null) turnTowardDestination(t, line);
            retrace(t, line);
        }
        // Clearing the goal parks the train unless it is manual. A new goal wakes a parked train
        // with a 40-tick dwell, and a dwelling train leaves within 40 ticks.
        if (name == null) {
            if (t.phase != TrainState.Phase.MANUAL) t.phase = TrainState.Phase.PARKED;
        } else if (t.phase == TrainState.Phase.PARKED) {
            t.phase = TrainState.Phase.DWELLING;
            t.timer = 40;
        } else if (t.phase == TrainState.Phase.DWELLING) {
            t.timer = Math.min(t.timer, 40);
        }
        data.setDirty();
    }

    public static boolean openFreightCargo(ServerPlayer player, int trainId, int car) {
        RailManager m = get();
        FreightCargo fc = freightCargo;
        // It needs a running manager, a registered hook, an existing train and a non-empty freight
        // run.
        if (m == null || fc == null) return false;
        TrainState t = m.data.trains.get(trainId);
        return t != null && !t.freightRun.isEmpty() && fc.open(player, t, car);
    }

    public boolean knowsFreightStop(String name) { return freightStops.containsKey(name); }

    /** Declared cargo for a car; a negative fill clears it. */
    public void setFreightLoad(int trainId, int car, float fill, String id) {
        // A fill of zero is stored, not cleared, and then shows as an empty declared load that
        // hides the container's contents.
        if (fill < 0) freightLoads.remove(RailSavedData.carKey(trainId, car));
        else freightLoads.put(RailSavedData.carKey(trainId, car),
                new Object[]{fill, id});
    }

    /**
     * Adds the train's freight destination as a station of the line when the
     * stop lies on it and no station is there yet.
     */
    private void addFreightStop(TrainState t, RailLine line) {
        String dest = t.destination();
        Vec3 at = dest == null ? null : freightStops.get(dest);
        if (at == null || line.spline() == null) return;
        // A station is added only when the nearest spline point is within 6 blocks of the stop and
        // no station already stands at that position.
        double s = line.spline().nearestS(at);
        if (line.spline().posAt(s).distanceTo(at) < 6 && line.stationAt(s) == null)
            line.addStation(dest, s);
    }

    private boolean anyPlayerWithin(Vec3 pos, double dist) {
        // Squared distances are compared, so no square root is taken per player.
        double d2 = dist * dist;
        for (ServerPlayer pl : level().players())
            if (pl.distanceToSqr(pos) < d2) return true;
        return false;
    }

    private void materialize(TrainState t, Spline sp, TrainMotion.Params p) {
        // The array is sized to the train's car count and reused if present.
        TrainCarEntity[] cars = live.computeIfAbsent(t.id, k -> new TrainCarEntity[t.cars.length]);
        ServerLevel level = level();
        for (int i = 0; i < cars.length; i++) {
            // Only missing or removed slots are filled.
            if (cars[i] != null && !cars[i].isRemoved()) continue;
            double s = t.head - t.offset(i, p.gap());
            // Cars in unloaded chunks stay null, so a later pass can retry them.
            if (!level.isLoaded(BlockPos.containing(sp.posAt(s)))) { cars[i] = null; continue; }
            TrainCarEntity e = ModEntities.TRAIN_CAR.get().create(level);
            if (e == null) continue;
            e.setup(t.id, i, t.cars[i]);
            e.placeOnSpline(sp, s);
            cars[i] = e;
            level.addFreshEntity(e);
            // Cargo is restored only after the entity is added to the level.
            restoreCargo(e);
        }
        // A sync is sent at once so clients see the new cars without waiting for the next
        // interval.
        sendTrain(t, p, sp.posAt(t.head), fr.beltavan.rail.RailConfig.VIEW_DISTANCE.get() + 64);
    }

    private void updateEntities(TrainState t, TrainCarEntity[] cars, Spline sp, TrainMotion.Params p) {
        ServerLevel level = level();
        for (int i = 0; i < cars.length; i++) {
            TrainCarEntity e = cars[i];
            if (e == null) continue;
            if (e.isRemoved()) { cars[i] = null; continue; }
            double s = t.head - t.offset(i, p.gap());
            // a car that has not moved only repositions its passengers.
            if (e.placedOn == sp && e.travel == s && e.travelO == s) {
                for (Entity passenger : e.getPassengers()) e.positionRider(passenger);
                continue;
            }
            // moving into an unloaded chunk: stash the cargo and drop the entity.
            if (!level.isLoaded(BlockPos.containing(sp.posAt(s)))) {
                stashCargo(e);
                e.discard();
                cars[i] = null;
                continue;
            }
            e.placeOnSpline(sp, s);
            for (Entity passenger : e.getPassengers()) e.positionRider(passenger);
        }
    }

    private void despawn(int trainId) {
        // The train is removed from live first, so owns turns false for its cars before they are
        // discarded.
        TrainCarEntity[] cars = live.remove(trainId);
        if (cars == null) return;
        for (TrainCarEntity e : cars) if (e != null && !e.isRemoved()) {
            stashCargo(e);
            // Passengers are ejected before each entity is discarded.
            e.ejectPassengers();
            e.discard();
        }
    }

}
