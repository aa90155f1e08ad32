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
import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.block.CargoLoaderBlock;
import fr.beltavan.rail.block.CargoLoaderBlockEntity;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.Seats;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.core.TreeFeller;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.LineSyncPayload;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.network.SegmentSyncPayload;
import fr.beltavan.rail.network.TrainSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.registry.ModEntities;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.network.PacketDistributor;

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
        data = server.overworld().getDataStorage().computeIfAbsent(RailSavedData.factory(), "paxrail");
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

/*
 * Runs the server side of the rail network: trains and their cars, automatic lines rebuilt from
 * laid track, vehicles stowed on cargo cars, item and fluid holds, and client sync. Track and
 * station edits queue positions in pendingChanges, and processTrackChanges later retraces only the
 * auto lines that pass near them. retrace rebuilds a line through buildLineAt, first along the
 * segment graph with a switch chooser and otherwise along a block chain, then attaches stations
 * and broadcasts the result. Persistent state lives in data and is marked dirty after each change.
 * live, work, homing, resupplying, pendingChanges and recenterAfter are memory only.
 */
/**
 * Réseau ferré côté serveur : trains, lignes auto tracées depuis les voies posées,
 * soutes des wagons et synchronisation des clients.
 */

    /** Travaux en cours par trainId */
    private final Map<Integer, Work> work = new HashMap<>();
    /** Trains en réapprovisionnement */
    private final Set<Integer> resupplying = new HashSet<>();

    /** Trains qui rentrent (pas de cibles de chantier) */
    private final Set<Integer> homing = new HashSet<>();

    /**
     * Met en soute les véhicules montés sur un wagon cargo puis les retire du monde
     * (les joueurs sont épargnés).
     */
    private void stashCargo(TrainCarEntity car) {
        // Only cars whose type carries a vehicle ever get a cargo entry.
        if (!car.carType().carriesVehicle()) return;
        long key = RailSavedData.carKey(car.trainId(), car.carIndex());
        // The old entry is cleared first, so a car carrying no vehicle ends up with no entry.
        data.cargo.remove(key);
        // The passenger list is copied because stopRiding changes it during the loop.
        for (Entity v : new ArrayList<>(car.getPassengers())) {
            if (v instanceof Player) continue;
            CompoundTag tag = new CompoundTag();
            // A vehicle that cannot be serialised is skipped and stays mounted in the world.
            if (!v.saveAsPassenger(tag)) continue;
            data.cargo.put(key, tag);
            v.stopRiding();
            // The saved tag already holds the vehicle's riders, so non-player riders are discarded
            // to avoid duplicates. Players are left in the world.
            for (Entity x : v.getIndirectPassengers())
                if (!(x instanceof Player)) x.discard();
            v.discard();
            data.setDirty();
        }
    }

    /** Instantané en soute du véhicule monté sur chaque wagon cargo vivant */
    private void snapshotCargo() {
        // Unlike stashCargo, this removes no entities. Only the first non-player passenger of each
        // car is recorded, and a cargo car with no such passenger has its entry cleared.
        for (TrainCarEntity[] cars : live.values())
            for (TrainCarEntity car : cars) {
                if (car == null || car.isRemoved() || !car.carType().carriesVehicle()) continue;
                long key = RailSavedData.carKey(car.trainId(), car.carIndex());
                Entity v = car.getPassengers().stream().filter(x -> !(x instanceof Player)).findFirst().orElse(null);
                CompoundTag tag = new CompoundTag();
                if (v != null && v.saveAsPassenger(tag)) data.cargo.put(key, tag);
                else data.cargo.remove(key);
            }
    }

    /** Oublie le cargo mis en soute d'un wagon */
    public void forgetCargo(TrainCarEntity car) {
        // Marks the data dirty only when an entry actually existed.
        if (data.cargo.remove(RailSavedData.carKey(car.trainId(), car.carIndex())) != null) data.setDirty();
    }

    /** Soute → remontée dans le wagon (véhicule + son contenu) */
    private void restoreCargo(TrainCarEntity car) {
        // The entry is taken out first and put back if the vehicle cannot be added.
        var tag = data.cargo.remove(RailSavedData.carKey(car.trainId(), car.carIndex()));
        if (tag == null) return;
        var level = level();
        Entity v = EntityType.loadEntityRecursive(tag, level, x -> {
            // The vehicle is placed 1.28 above the car and takes the car's yaw before it is added.
            x.moveTo(car.getX(), car.getY() + 1.28, car.getZ(), car.getYRot(), 0f);
            return x;
        });
        // startRiding with force set to true mounts the vehicle onto the car. If loading returns
        // null or the add fails, the tag returns to the hold so a later call can retry.
        if (v != null && level.tryAddFreshEntityWithPassengers(v)) { v.startRiding(car, true); data.setDirty(); }
        else data.cargo.put(RailSavedData.carKey(car.trainId(), car.carIndex()), tag); // échec d'ajout → on garde en soute
    }

    /**
     * Dépose en bord de voie les véhicules des wagons d'un train : ceux encore montés,
     * sinon ceux de la soute.
     */
    private void releaseCargo(TrainState t, @Nullable TrainCarEntity[] cars) {
        var level = level();
        var l = data.lines.get(t.lineId);
        for (int i = 0; i < t.cars.length; i++) {
            // d'abord les véhicules encore montés : on les fait descendre en bord de voie
            var e = cars != null && i < cars.length ? cars[i] : null;
            boolean hadLive = false;
            // Live non-player passengers are dismounted beside the track through dropBeside.
            if (e != null && !e.isRemoved()) for (var v : new java.util.ArrayList<>(e.getPassengers())) {
                if (v instanceof net.minecraft.world.entity.player.Player) continue;
                TrainCarEntity.dropBeside(e, v);
                hadLive = true;
            }
            // The stowed entry is always removed. When a live vehicle was just dropped, the tag is
            // ignored so the vehicle is not duplicated.
            var tag = data.cargo.remove(RailSavedData.carKey(t.id, i));
            if (hadLive) tag = null; // l'entité vivante (maintenant au sol) fait foi
            // Without a spline there is no position for the car, so its tag is not spawned.
            if (tag == null || l == null || l.spline() == null) continue;
            // Car i sits at head minus its offset, clamped at 0. For example, head 50 with offset
            // 12 gives s = 38.
            Vec3 at = l.spline().posAt(Math.max(0, t.head - t.offset(i, params().gap())));
            // The tangent crossed with world up gives a horizontal perpendicular, scaled to 3.5
            // blocks. The vehicle lands that far to the side and 0.5 above the line.
            Vec3 side = l.spline().tangentAt(Math.max(0, t.head - t.offset(i, params().gap())))
                    .cross(new Vec3(0, 1, 0)).normalize().scale(3.5);
            Entity v = EntityType.loadEntityRecursive(tag, level, x -> {
                x.moveTo(at.x + side.x, at.y + 0.5, at.z + side.z, x.getYRot(), 0f);
                return x;
            });
            // The result of the add is not checked, and the tag has already been removed from the
            // hold.
            if (v != null) level.tryAddFreshEntityWithPassengers(v);
        }
    }

    /** Vide et renvoie les soutes d'un train (ses fluides sont effacés) */
    public java.util.List<ItemStack> takeStorage(int trainId) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        // An iterator is used so that entries can be removed during the loop.
        var it = data.storage.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // Storage keys carry the train id above their low 8 bits. For example, key 4611 >> 8 =
            // 18 gives train 18.
            if ((int) (en.getKey() >> 8) != trainId) continue;
            for (int i = 0; i < en.getValue().getContainerSize(); i++) {
                ItemStack st = en.getValue().getItem(i);
                // Non-empty stacks are copied before their entry leaves the map.
                if (!st.isEmpty()) out.add(st.copy());
            }
            it.remove();
        }
        // Fluid entries use the same key layout and are deleted without being returned.
        data.fluids.keySet().removeIf(k -> (int) (k >> 8) == trainId);
        // Marked dirty even when the train had no holds.
        data.setDirty();
        return out;
    }

    private void despawnAll() {
        // Loops over a copy of the keys, so live may change while cars are despawned.
        new ArrayList<>(live.keySet()).forEach(this::despawn);
    }

    private void announce(TrainState t, RailLine line, TrainCarEntity[] cars, TrainMotion.Event ev) {
        String st = line.stationAt(t.head);
        // "Terminus" is shown when no station is found at the head position.
        String name = st != null ? st : "Terminus";
        // Any event other than ARRIVED is announced as a departure.
        Component msg = ev == TrainMotion.Event.ARRIVED
                ? Component.literal("Arrivée en gare : " + name)
                : Component.literal("Départ de " + name);
        // Only players riding directly on a car get the message, and the true flag shows it in the
        // action bar.
        for (TrainCarEntity e : cars)
            if (e != null)
                for (Entity pass : e.getPassengers())
                    if (pass instanceof ServerPlayer sp) sp.displayClientMessage(msg, true);
    }

    // ---------- réseau ----------

    /** Paquet de position à tous les joueurs dans le rayon */
    private void sendTrain(TrainState t, TrainMotion.Params p, Vec3 pos, double radius) {
        // The packet is built once and sent to every player within the radius. Squared distances
        // avoid a square root, and the limit is strict.
        TrainSyncPayload pkt = TrainSyncPayload.of(t, p);
        double r2 = radius * radius;
        for (ServerPlayer pl : level().players()) {
            if (pl.distanceToSqr(pos) < r2) {
                PacketDistributor.sendToPlayer(pl, pkt);
                statPackets++;
            }
        }
    }

    /** Sync complète pour un joueur : segments, plans puis lignes */
    public void sendAllLines(ServerPlayer player) {
        // Sends segments, then plans, then lines, in that order.
        sendAllSegments(player);
        sendAllPlans(player);
        for (RailLine l : data.lines.values())
            PacketDistributor.sendToPlayer(player, new LineSyncPayload(l.id, l));
    }

    /** Une ligne changée → envoyée à tous les clients */
    public void broadcastLine(RailLine l) {
        // Also marks the data dirty, because callers broadcast after changing a line.
        PacketDistributor.sendToAllPlayers(new LineSyncPayload(l.id, l));
        data.setDirty();
    }

    /** Nombre de trains tractés d'une nation */
    public int countTrains(String nation) {
        int n = 0;
        // Trains without traction are not counted toward the nation's limit.
        for (TrainState t : data.trains.values())
            if (t.nation.equals(nation) && hasTraction(t)) n++;
        return n;
    }

    /** Fait apparaître un train. null = spawné, sinon message d'erreur */
    @Nullable
    public String spawnTrain(String lineId, String nation, int wagons, int freight) {
        RailLine line = data.lines.get(lineId);
        // The spline is null while the line has fewer than two points.
        if (line == null || line.spline() == null) return "Ligne inconnue ou incomplète (2 points minimum)";
        int max = NationsHook.get().maxTrains(nation);
        // The nation "admin" is never limited.
        if (!"admin".equals(nation) && countTrains(nation) >= max)
            return "Limite atteinte : " + max + " trains pour " + NationsHook.get().displayName(nation);
        // Cars are laid out as a locomotive at index 0, then passenger cars, then freight cars.
        // For example, wagons 2 and freight 1 give LOCOMOTIVE, PASSENGER, PASSENGER, FREIGHT.
        CarType[] cars = new CarType[1 + wagons + freight];
        cars[0] = CarType.LOCOMOTIVE;
        for (int i = 1; i < cars.length; i++) cars[i] = i <= wagons ? CarType.PASSENGER : CarType.FREIGHT;
        // needed is the offset of the last car, meaning the distance along the line that the train
        // occupies.
        double needed = TrainState.offset(cars, cars.length - 1, params().gap());
        if (needed > line.spline().length()) return "Train trop long pour cette ligne";
        TrainState t = new TrainState(data.nextTrainId++, lineId, nation, cars);
        t.head = needed; // dernier wagon posé à l'origine de la ligne
        // The train starts with a full dwell before it departs.
        t.timer = params().dwellTicks();
        data.trains.put(t.id, t);
        data.setDirty();
        return null;
    }

    /** Retire un train du réseau (cargo déposé, entités des wagons retirées) */
    @Nullable
    public TrainState removeTrain(int id) {
        TrainState ts = data.trains.get(id);
        // Cargo is released before despawn, while live cars still hold their passengers.
        if (ts != null) releaseCargo(ts, live.get(id)); // cargo déposé au sol
        work.remove(id);
        despawn(id);
        TrainState t = data.trains.remove(id);
        if (t != null) {
            RailLine l = data.lines.get(t.lineId);
            // An auto line belongs to a single train, so it is deleted and its removal broadcast.
            // Manual lines are kept.
            if (l != null && l.auto) { // ligne auto du train → supprimée
                data.lines.remove(l.id);
                PacketDistributor.sendToAllPlayers(LineSyncPayload.removal(l.id));
            }
        }
        // Marked dirty even when no train had this id.
        data.setDirty();
        return t;
    }

    @Nullable
    public TrainState train(int id) {
        return data.trains.get(id);
    }

    /** Positions modifiées en attente d'un retraçage des lignes auto */
    private final Set<Long> pendingChanges = new HashSet<>();

    public void onTrackPlaced(BlockPos pos, int angle) {
        // The angle is stored as a byte. The position is queued for a later retrace and marked in
        // blockRails.
        data.tracks.put(pos.asLong(), (byte) angle);
        pendingChanges.add(pos.asLong()); blockRails.touch(pos.asLong());
        data.setDirty();
    }

    public void onTrackRemoved(BlockPos pos) {
        data.tracks.remove(pos.asLong());
        pendingChanges.add(pos.asLong()); blockRails.touch(pos.asLong());
        data.setDirty();
    }

    /** Nom de gare ↔ bloc (null = gare retirée) */
    public void onStationChanged(BlockPos pos, @Nullable String name) {
        // A null name removes the station from this block.
        if (name == null) data.stations.remove(pos.asLong());
        else data.stations.put(pos.asLong(), name);
        // Station changes queue a retrace but do not touch blockRails.
        pendingChanges.add(pos.asLong());
        data.setDirty();
    }

    @Nullable
    public String stationName(BlockPos pos) {
        return data.stations.get(pos.asLong());
    }

    /** Tick avant lequel un train ne peut pas être recentré à nouveau */
    private final Map<Integer, Long> recenterAfter = new HashMap<>();
    public static final String WORK_STOP = "⚒ Chantier";

    /** Près d'une extrémité ouverte : retrace la ligne devant le train (au plus une fois toutes les 20 ticks) */
    private boolean maybeRecenter(TrainState t, RailLine line, TrainMotion.Params p) {
        // A stopped or near-stopped train never triggers a retrace.
        if (t.speed < 1e-4) return false;
        // The end the train moves toward decides the check. When that end is closed, the line is
        // kept.
        boolean open = t.dir > 0 ? line.openEnd : line.openStart;
        if (!open) return false;
        double len = line.spline().length();
        // Moving backward, the distance is measured to minHead, clamped to the line length, and
        // not to 0.
        double min = Math.min(TrainMotion.minHead(t, p), len);
        double toEnd = t.dir > 0 ? len - t.head : t.head - min;
        // The trigger distance grows with speed. At speed 0.5 it is 40 + 15 = 55 blocks.
        if (toEnd > 40.0 + t.speed * 30.0) return false;
        Long after = recenterAfter.get(t.id);
        // Each train can retrace at most once every 20 ticks.
        if (after != null && ticks < after) return false;
        recenterAfter.put(t.id, ticks + 20);
        retrace(t, line);
        data.setDirty();
        return true;
    }

    /** Retrace les lignes auto de tous les trains */
    private void relinkAll() {
        // Iterates over a snapshot of the trains while their lines are rebuilt.
        for (TrainState t : new ArrayList<>(data.trains.values())) {
            RailLine l = data.lines.get(t.lineId);
            if (l != null && l.auto && l.spline() != null) retrace(t, l);
        }
    }

    /** Retrace uniquement les lignes auto passant à moins de 10 blocs d'une position changée */
    private void processTrackChanges() {
        if (pendingChanges.isEmpty()) return;
        List<Vec3> changed = pendingChanges.stream()
                .map(l -> Vec3.atCenterOf(BlockPos.of(l))).toList();
        // The queue is cleared before retracing, so changes made during the pass wait for the next
        // call.
        pendingChanges.clear();
        for (TrainState t : data.trains.values()) {
            RailLine l = data.lines.get(t.lineId);
            if (l == null || !l.auto || l.spline() == null) continue;
            Spline sp = l.spline();
            for (Vec3 c : changed)
                if (sp.posAt(sp.nearestS(c)).distanceToSqr(c) < 100.0) { retrace(t, l); break; }
        }
    }

    /** Chaîne depuis un bloc vers une extrémité (points échantillonnés tous les 5 blocs) */
    private RailLine buildLine(String id, String nation, BlockPos start, boolean reverse) {
        // The block chain comes from TrackTracer, and reverse flips its direction of travel.
        List<BlockPos> chain = new ArrayList<>(TrackTracer.trace(data.tracks, start));
        if (reverse) Collections.reverse(chain);
        RailLine line = new RailLine(id, nation);
        line.auto = true;
        // Every fifth block becomes a point, and the last block is added unless it is already one.
        // A chain of 12 gives indices 0, 5, 10 and 11. A chain of 11 gives 0, 5 and 10.
        for (int i = 0; i < chain.size(); i += 5) line.points.add(railPoint(chain.get(i)));
        if (chain.size() > 1 && (chain.size() - 1) % 5 != 0)
            line.points.add(railPoint(chain.get(chain.size() - 1)));
        // Invalid lines come back without stations, and callers check isValid.
        if (!line.isValid()) return line;
        // stations connues le long de la chaîne (bloc de gare à portée d'un rail)
        LongOpenHashSet onChain = new LongOpenHashSet();
        chain.forEach(p -> onChain.add(p.asLong()));
        Map<String, double[]> acc = new LinkedHashMap<>();
        // A station counts when a chain block lies within 4 blocks horizontally and 3 vertically
        // of it. Blocks that share a name have their spline positions averaged, and return stops
        // scanning that block after its first hit.
        data.stations.forEach((key, name) -> {
            BlockPos sp = BlockPos.of(key);
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++)
                    for (int dy = -3; dy <= 3; dy++)
                        if (onChain.contains(BlockPos.asLong(sp.getX() + dx, sp.getY() + dy, sp.getZ() + dz))) {
                            double s = line.spline().nearestS(Vec3.atCenterOf(sp));
                            var a = acc.computeIfAbsent(name, n -> new double[2]);
                            a[0] += s; a[1]++;
                            return;
                        }
        });
        // LinkedHashMap keeps the stations in the order they were first seen.
        acc.forEach((name, a) -> line.addStation(name, a[0] / a[1]));
        return line;
    }

    private static Vec3 railPoint(BlockPos p) {
        // Centred on the block horizontally, with y at the block's base.
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /** Ligne auto depuis un point quelconque : segment le plus proche (graphe), sinon bloc le plus proche */
    @Nullable
    private RailLine buildLineAt(String id, String nation, Vec3 near, boolean reverse) {
        return buildLineAt(id, nation, near, reverse, null);
    }

    @Nullable
    private RailLine buildLineAt(String id, String nation, Vec3 near, boolean reverse, @Nullable TrackNet.Chooser chooser) {
        // A graph segment within 3 blocks is preferred. With no chooser given, the default one has
        // no train and no occupied segments.
        TrackSegment seg = trackNet.nearest(near, 3.0);
        if (seg != null) {
            var r = trackNet.route(seg, chooser != null ? chooser : chooserFor(null, Set.of()));
            List<Vec3> pts = new ArrayList<>(r.points());
            if (reverse) Collections.reverse(pts);
            RailLine l = lineFromPoints(id, nation, pts);
            // When the points are reversed, the open-end flags are swapped to match.
            l.openStart = reverse ? r.openEnd() : r.openStart();
            l.openEnd = reverse ? r.openStart() : r.openEnd();
            return l;
        }
        // Falls back to the nearest laid block within 6 blocks horizontally.
        BlockPos bp = nearestTrack(near, 6);
        return bp == null ? null : buildLine(id, nation, bp, reverse);
    }

    /** Ligne depuis une liste de points (gares rattachées par proximité) */
    private RailLine lineFromPoints(String id, String nation, List<Vec3> pts) {
        RailLine line = new RailLine(id, nation);
        line.auto = true;
        line.points.addAll(pts);
        if (!line.isValid()) return line;
        Map<String, double[]> acc = new LinkedHashMap<>();
        data.stations.forEach((key, name) -> {
            Vec3 c = Vec3.atCenterOf(BlockPos.of(key));
            for (Vec3 q : pts)
                if (Math.hypot(q.x - c.x, q.z - c.z) <= 4.5 && Math.abs(q.y - c.y) <= 3) {
                    var a = acc.computeIfAbsent(name, n -> new double[2]);
                    a[0] += line.spline().nearestS(c); a[1]++;
                    break;
                }
        });
        acc.forEach((name, a) -> line.addStation(name, a[0] / a[1]));
        return line;
    }

    @Nullable
    private BlockPos nearestTrack(Vec3 pos, int radius) {
        BlockPos c = BlockPos.containing(pos);
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = -3; dy <= 3; dy++) {
                    long k = BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (data.tracks.containsKey(k)) {
                        // The nearest block is chosen by squared distance. On a tie, the first one
                        // found in loop order is kept.
                        double d = dx * dx + dz * dz + dy * dy;
                        if (d < bd) { bd = d; best = BlockPos.of(k); }
                    }
                }
        return best;
    }

    /**
     * Retrace la ligne auto d'un train : ancre au milieu du train, sinon à la tête ; même sens
     * que l'ancienne ligne ; aiguilles choisies selon les cibles. Sans voie, le train est garé.
     */
    private void retrace(TrainState t, RailLine old) {
        Spline os = old.spline();
        Vec3 headPos = os.posAt(t.head);
        Vec3 oldTan = os.tangentAt(t.head);
        // The anchor lies half a train length behind the head, clamped at 0. Segments already
        // under the train stay chosen at switches.
        Vec3 mid = os.posAt(Math.max(0, t.head - t.span(params().gap()) / 2.0));
        TrackNet.Chooser ch = chooserFor(t, occupied(t, os));
        RailLine nl = buildLineAt(old.id, old.nation, mid, false, ch); // ancre = milieu du train
        // If anchoring at the middle fails, the head position is tried before the train is parked.
        if (nl == null || !nl.isValid()) nl = buildLineAt(old.id, old.nation, headPos, false, ch);
        if (nl == null || !nl.isValid()) { park(t); return; }
        // A negative dot product means the new line runs opposite to the old one. It is rebuilt
        // reversed from the same anchor, and the first result is kept if that fails.
        if (nl.spline().tangentAt(nl.spline().nearestS(headPos)).dot(oldTan) < 0) {
            RailLine rev = buildLineAt(old.id, old.nation, mid, true, ch);
            if (rev != null && rev.isValid()) nl = rev;
        }
        // The head is projected onto the new spline so that the train keeps its world position.
        t.head = nl.spline().nearestS(headPos);
        if (!t.itinerary.isEmpty())
            nl.stations.removeIf(s -> t.itinerary.stream().noneMatch(g -> g.equalsIgnoreCase(s.name())));
        addFreightStop(t, nl);
        addWorkStops(t, nl);
        data.lines.put(nl.id, nl);
        broadcastLine(nl);
        // Players within view distance plus 64 blocks get the train's new head position.
        sendTrain(t, params(), headPos, RailConfig.VIEW_DISTANCE.get() + 64);
    }

    /** Plus de voie → train garé à l'arrêt */
    private void park(TrainState t) {
        // The line is left unchanged; only the phase and speed are reset.
        t.phase = TrainState.Phase.PARKED;
        t.speed = 0;
    }

    /** Segments sous le train (de 4 blocs devant la tête à 8 blocs derrière la queue) */
    private Set<Integer> occupied(TrainState t, Spline sp) {
        Set<Integer> out = new HashSet<>();
        // Samples every 3 blocks, from 4 blocks ahead of the head to 8 behind the tail, clamped to
        // the spline. Segments within 1.5 blocks of each sample are recorded.
        double span = t.span(params().gap()) + 8;
        for (double d = -4; d <= span; d += 3) {
            double sAt = Math.max(0, Math.min(sp.length(), t.head - d));
            var seg = trackNet.nearest(sp.posAt(sAt), 1.5);
            if (seg != null) out.add(seg.id);
        }
        return out;
    }

    private TrackNet.Chooser chooserFor(@Nullable TrainState t, Set<Integer> occ) {
        Set<Integer> targets = t == null ? Set.of() : targetsFor(t);
        // Leg choice runs in priority order: a segment already under the train, then the leg
        // closest to a target, then the stored switch setting, then leg 0.
        return (node, dir, legs) -> {
            for (int i = 0; i < legs.size(); i++)
                if (occ.contains(legs.get(i).seg().id)) return i; // voie déjà sous le train = gardée
            if (!targets.isEmpty()) { // cibles : branche la plus proche
                int best = -1; double bd = Double.MAX_VALUE;
                for (int i = 0; i < legs.size(); i++) {
                    double d = distanceTo(legs.get(i), targets);
                    if (d < bd) { bd = d; best = i; }
                }
                if (best >= 0) return best;
            }
            // The stored switch setting maps a node key to the id of the segment it is set to.
            Integer pref = data.switches.get(TrackNet.nodeKey(node));
            if (pref != null) for (int i = 0; i < legs.size(); i++)
                if (legs.get(i).seg().id == pref) return i; // aiguillage réglé
            return 0;
        };
    }

    /** Segments visés : extrémités des voies planifiées (train de chantier) ou destination du train */
    private Set<Integer> targetsFor(TrainState t) {
        Set<Integer> out = new HashSet<>();
        // A work train targets segments whose end lies within 2.6 blocks of a plan endpoint. While
        // homing or resupplying it gets no targets, so switches and leg 0 decide.
        if (workDir(t) != 0) { // train de chantier : extrémités des plans, sauf au retour ou au réapprovisionnement
            if (!homing.contains(t.id) && !resupplying.contains(t.id))
                for (PlannedTrack pl : data.plans.values())
                    for (Vec3 e : new Vec3[]{pl.seg().p0, pl.seg().p3}) {
                        var seg = trackNet.nearest(e, 2.6);
                        if (seg != null && (seg.p0.distanceTo(e) < 2.6 || seg.p3.distanceTo(e) < 2.6))
                            out.add(seg.id);
                    }
            return out;
        }
        String dest = t.destination();
        if (dest == null) return out;
        // A freight stop with the destination's name takes priority over stations with the same
        // name.
        Vec3 fs = freightStops.get(dest);
        if (fs != null) { // destination = arrêt fret
            var seg = trackNet.nearest(fs, 5);
            if (seg != null) out.add(seg.id);
            return out;
        }
        // Every station block whose name matches the destination, compared without case, adds its
        // nearest segment within 5 blocks.
        data.stations.forEach((key, name) -> {
            if (!name.equalsIgnoreCase(dest)) return;
            var seg = trackNet.nearest(Vec3.atCenterOf(BlockPos.of(key)), 5);
            if (seg != null) out.add(seg.id);
        });
        return out;
    }

/*
 * Keeps the server's rail state and changes it. Built track lives in trackNet and data.segments,
 * plans in planNet and data.plans, and switch settings in data.switches; every change updates both
 * the net and the saved map and then calls setDirty. Building runs through placeSegment: TrackFill
 * checks the route, a tunnel may be bored, a survival player is charged, existing track is split
 * at both endpoints, and commitSegment writes the blocks and sends the new segment to clients.
 * Switch throws and itinerary edits make automatic trains retrace. Two fields, markTunnel and
 * woodSink, are set only for the length of one placement and then cleared.
 */

    /**
     * Chunk length for tunnel plans: addPlanDouble cuts each rail into ceil(longest/6) pieces, so
     * a 20-block pair becomes 4 pieces per rail.
     */
    private static final double CHUNK_LEN = 6.0;
    /**
     * Set by addPlanDouble to whether the last planned pair needed boring.
     */
    public boolean lastPlanTunnel;

    /** Shortest rail distance from a leg to any target segment, or Double.MAX_VALUE if none within range. */
    private double distanceTo(TrackNet.Leg start, Set<Integer> targets) {
        // Uniform-cost search. Each entry is [distance, leg], polled smallest first; the distance
        // is the cost to reach the leg's start, so a target leg returns its entry distance and a
        // start leg that is itself a target returns 0.
        PriorityQueue<Object[]> q = new PriorityQueue<>(Comparator.comparingDouble(o -> (double) o[0]));
        Map<Long, Double> seen = new HashMap<>();
        q.add(new Object[]{0.0, start});
        while (!q.isEmpty()) {
            Object[] o = q.poll();
            double d = (double) o[0];
            TrackNet.Leg l = (TrackNet.Leg) o[1];
            // Because entries come out in order, the first one past 8000 means nothing closer is
            // left, and the search ends as unreachable.
            if (d > 8000) break;
            if (targets.contains(l.seg().id)) return d;
            // Each direction of a segment is settled on its own: segment 7 forward gives key 15
            // and backward gives key 14.
            long k = l.seg().id * 2L + (l.forward() ? 1 : 0);
            Double sd = seen.get(k);
            // A state already reached at the same or a shorter distance is skipped, which stops
            // loops on circular track.
            if (sd != null && sd <= d) continue;
            seen.put(k, d);
            IntOpenHashSet self = new IntOpenHashSet();
            self.add(l.seg().id);
            List<TrackNet.Leg> nx = trackNet.legs(l.far(), l.farDir(), self);
            // Every successor starts at the far end of this leg, so it inherits this leg's full
            // length.
            double nd = d + l.seg().length();
            for (TrackNet.Leg n : nx) q.add(new Object[]{nd, n});
            // dead end: allow turning back, with a penalty
            if (nx.isEmpty()) q.add(new Object[]{nd + 200, new TrackNet.Leg(l.seg(), !l.forward())});
        }
        return Double.MAX_VALUE;
    }

    /**
     * Picks the committed segment within 1.5 blocks of the train's head and the direction on it
     * that matches the current travel, then measures the rail distance to the targets both ways.
     * The train reverses only when going back is more than 1 block shorter: ahead 120 and behind
     * 119.5 keeps the direction, behind 118 flips it. It does nothing when targetsFor gives no
     * targets or no segment is near.
     */
    private void turnTowardDestination(TrainState t, RailLine line) {
        Set<Integer> targets = targetsFor(t);
        if (targets.isEmpty()) return;
        Spline sp = line.spline();
        Vec3 at = sp.posAt(t.head);
        TrackSegment seg = trackNet.nearest(at, 1.5);
        if (seg == null) return;
        Vec3 travel = sp.tangentAt(t.head).scale(t.dir);
        // A positive dot product means the segment's own direction agrees with the train's travel
        // at its nearest point.
        boolean fwd = seg.tangentAt(seg.nearest(at)[0]).dot(travel) > 0;
        double ahead = distanceTo(new TrackNet.Leg(seg, fwd), targets);
        double behind = distanceTo(new TrackNet.Leg(seg, !fwd), targets);
        if (behind + 1 < ahead) t.dir = -t.dir;
    }

    /**
     * Adds a work stop wherever a plan endpoint lies on this line, within 0.8 blocks. The stop is
     * set back so that the train's working end, not its head, arrives at the endpoint.
     */
    private void addWorkStops(TrainState t, RailLine line) {
        if (workDir(t) == 0 || line.spline() == null) return;
        Spline sp = line.spline();
        double min = Math.min(TrainMotion.minHead(t, params()), sp.length());
        int wd = workDir(t);
        // li is the car at the working end: the first car when wd is positive, otherwise the last.
        // tipDist is the distance from the head to that car's outer face. Example: wd=1 and a
        // first car 10 long give tipDist 5, so an endpoint at s=50 gets a stop at 45.
        int li = wd > 0 ? 0 : t.cars.length - 1;
        double tipDist = wd > 0 ? t.cars[0].length / 2.0 : (t.offset(li, params().gap()) + t.cars[li].length / 2.0);
        for (PlannedTrack pl : data.plans.values()) {
            for (Vec3 e : new Vec3[]{pl.seg().p0, pl.seg().p3}) {
                double sAt = sp.nearestS(e);
                // Skips endpoints that are off the line, within 1 block of the minimum head
                // position, or within 1 block of the line's end.
                if (sp.posAt(sAt).distanceTo(e) > 0.8 || sAt < min + 1 || sAt > sp.length() - 1) continue;
                double stop = sAt - wd * tipDist;
                // A stop out of range, or one where a station already exists, is skipped, so
                // calling this again adds no duplicates.
                if (stop < min || stop > sp.length() || line.stationAt(stop) != null) continue;
                line.addStation("⚒ Chantier", stop);
            }
        }
    }


    /**
     * Cuts the committed segment under p into two halves with new ids, so that p becomes a node.
     * Returns true only when a cut was made. Block-rail segments are never cut; their position is
     * touched instead. The point must lie within 0.15 of the curve and at least 0.5 from each end:
     * on a 10-long segment, a point at 0.3 is left alone because it is already at a node.
     */
    public boolean splitAt(Vec3 p) {
        TrackSegment s = trackNet.nearest(p, 0.5);
        if (s == null) return false;
        if (BlockRailNet.isBlocks(s)) {
            blockRails.touch(BlockPos.containing(p).asLong());
            return false;
        }
        double[] nr = s.nearest(p);
        if (nr[1] > 0.15 || nr[0] < 0.5 || nr[0] > s.length() - 0.5) return false;
        TrackSegment[] two = s.split(nr[0]);
        TrackSegment a = two[0].withId(data.nextSegmentId++);
        TrackSegment b = two[1].withId(data.nextSegmentId++);

        // The old id is removed from both the saved map and the net before the halves go in; ids
        // are never reused.
        data.segments.remove(s.id);
        trackNet.remove(s.id);
        data.segments.put(a.id, a);
        data.segments.put(b.id, b);
        trackNet.add(a);
        trackNet.add(b);
        long aStart = TrackNet.nodeKey(s.p0), aEnd = TrackNet.nodeKey(s.p3);
        // switches that pointed at the old segment now point at the half touching their node
        for (Map.Entry<Long, Integer> e : data.switches.entrySet()) {
            // A switch keyed at the old segment's p3 node now points at the second half; every
            // other switch that pointed at it now points at the first half.
            if (e.getValue() == s.id) e.setValue(e.getKey() == aEnd ? b.id : a.id);
        }
        // Clients are told to add both halves and drop the old id in a single payload.
        PacketDistributor.sendToAllPlayers(
                new SegmentSyncPayload(false, List.of(a, b), new int[]{s.id}, limits()));
        for (Vec3 q : s.sample(6.0)) pendingChanges.add(BlockPos.containing(q).asLong());
        data.setDirty();
        return true;
    }

    /**
     * Samples every car of every train every 2 blocks along its line's spline, clamped to the
     * spline's ends, with each car centred at head minus its offset. Returns true when any sample
     * is within 8 blocks of the node (64 squared).
     */
    private boolean switchOccupied(Vec3 node) {
        TrainMotion.Params p = params();
        for (TrainState t : data.trains.values()) {
            RailLine l = data.lines.get(t.lineId);
            if (l == null || l.spline() == null) continue;
            Spline sp = l.spline();
            for (int i = 0; i < t.cars.length; i++) {
                double c = t.head - t.offset(i, p.gap());
                for (double d = -t.cars[i].length / 2.0; d <= t.cars[i].length / 2.0; d += 2)
                    if (sp.posAt(Math.max(0, Math.min(sp.length(), c + d))).distanceToSqr(node) < 64) return true;
            }
        }
        return false;
    }

    /**
     * ok=false means nothing was changed; diverted is true when the chosen leg is not index 0.
     */
    public record SwitchThrow(boolean ok, boolean diverted, String message) {}

    /**
     * Finds the switch within 10 blocks of the lever and refuses while a train is on it. Otherwise
     * it moves the stored leg to the next one in legs order, wrapping round. If nothing is stored,
     * or the stored id is not among the legs, idx stays 0 and the first throw picks leg 1. With 3
     * legs, index 2 wraps to 0, the direct track.
     */
    public SwitchThrow throwSwitch(BlockPos pos) {
        TrackNet.Switch sw = trackNet.switchNear(Vec3.atCenterOf(pos), 10.0);
        if (sw == null) return new SwitchThrow(false, false, "✖ Aucun aiguillage à moins de 10 blocs de ce levier");
        if (switchOccupied(sw.node())) return new SwitchThrow(false, false, "✖ Aiguillage occupé : un train est dessus");
        long key = sw.key();
        Integer cur = data.switches.get(key);
        int idx = 0;
        for (int i = 0; i < sw.legs().size(); i++) {
            if (cur != null && sw.legs().get(i).seg().id == cur) idx = i;
        }
        int next = (idx + 1) % sw.legs().size();
        TrackNet.Leg leg = sw.legs().get(next);
        data.switches.put(key, leg.seg().id);
        data.setDirty();
        // automatic trains passing through this switch must recompute their route
        for (TrainState t : data.trains.values()) {
            RailLine l = data.lines.get(t.lineId);
            if (l == null || !l.auto || l.spline() == null) continue;
            Spline sp = l.spline();
            // Only trains whose line passes within 3 blocks of the node (9 squared) retrace.
            if (sp.posAt(sp.nearestS(sw.node())).distanceToSqr(sw.node()) < 9) retrace(t, l);
        }
        ServerLevel level = level();
        TrackSegment seg = leg.seg();
        // Sparks run along the first 15 blocks of the chosen leg from the switch end, measured
        // from p3 when the leg runs backward.
        for (double d = 0; d <= Math.min(15, seg.length()); d += 0.75) {
            Vec3 q = seg.posAt(leg.forward() ? d : seg.length() - d);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, q.x, q.y + 0.35, q.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
        // Multi-way switches number the diverted tracks, so leg 2 of 4 reads 2/3.
        String what = next == 0 ? "voie directe"
                : sw.legs().size() > 2 ? "voie déviée " + next + "/" + (sw.legs().size() - 1)
                : "voie déviée";
        return new SwitchThrow(true, next != 0, "Aiguillage : " + what);
    }

    /**
     * Replaces the whole itinerary, trimming entries and dropping blank ones, and restarts at leg
     * 0. Returns null on success or an error message.
     */
    @Nullable
    public String setItinerary(int trainId, List<String> stops) {
        TrainState t = data.trains.get(trainId);
        if (t == null) return "Train inconnu";
        t.itinerary.clear();
        for (String g : stops) {
            if (!g.isBlank()) t.itinerary.add(g.trim());
        }
        t.leg = 0;
        RailLine l = data.lines.get(t.lineId);
        if (l != null && l.auto && l.spline() != null) retrace(t, l);
        data.setDirty();
        return null;
    }

    /**
     * Looks up the station name by packed position and caps the itinerary at 16 stops. It retraces
     * only when the first stop is added, because only then does a destination first appear.
     */
    @Nullable
    public String addToItinerary(int trainId, BlockPos station) {
        TrainState t = data.trains.get(trainId);
        if (t == null) return "Siffle d'abord le train à programmer";
        String name = data.stations.get(station.asLong());
        if (name == null) return "Ce n'est pas une borne de gare";
        if (t.itinerary.size() >= 16) return "16 gares maximum";
        t.itinerary.add(name);
        RailLine l = data.lines.get(t.lineId);
        if (t.itinerary.size() == 1 && l != null && l.auto && l.spline() != null) retrace(t, l);
        data.setDirty();
        return null;
    }

    public final Map<UUID, Integer> lastWhistled = new HashMap<>();
    /**
     * True only during placeDouble's two placeSegment calls, so both rails get tunnel lining; the
     * finally block always clears it.
     */
    private boolean markTunnel;
    /**
     * Non-null only while commitSegment runs for a survival placement; TreeFeller receives it.
     */
    @Nullable private Consumer<ItemStack> woodSink;

    /**
     * Read from the config on every call, so config changes apply to the next placement.
     */
    public TrackPlanner.Limits limits() {
        return new TrackPlanner.Limits(RailConfig.TRACK_MAX_LENGTH.get(), RailConfig.TRACK_MIN_RADIUS.get(),
                RailConfig.TRACK_MAX_GRADE.get(), RailConfig.FILL_MAX_DEPTH.get(), RailConfig.FILL_BLOCK.get());
    }

    /**
     * One track item per 2 blocks, rounded up, with a minimum of 1: a length of 7.3 costs 4 and
     * 0.5 costs 1.
     */
    public static int cost(TrackSegment s) {
        return Math.max(1, (int) Math.ceil(s.length() / 2.0));
    }

    /**
     * Samples every 0.25 with y snapped by TrackFill.level. The LinkedHashSet drops repeats and
     * keeps the order along the segment.
     */
    public static Set<BlockPos> bedPositions(TrackSegment s) {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (Vec3 q : s.sample(0.25)) out.add(BlockPos.containing(q.x, TrackFill.level(q.y), q.z));
        return out;
    }

    @Nullable
    public TrackSegment segmentAt(BlockPos pos) {
        return trackNet.nearest(railPoint(pos), 1.6);
    }


    /**
     * Builds two parallel rails from the axis. If either rail meets an obstacle with boreKind
     * below 3, the pair needs a tunnel, which only a creative or null player may have. One bore is
     * then cut along the first rail with a profile that spans both rails. If the first rail fails,
     * the second is not tried; if the second fails, the first stays built.
     */
    @Nullable
    public String placeDouble(ServerLevel level, TrackSegment axis, double half,
                              @Nullable ServerPlayer player, boolean fill) {
        TrackSegment[] two = TrackPlanner.pair(axis, half);
        TrackPlanner.Limits lim = limits();
        boolean creative = player == null || player.getAbilities().instabuild;
        boolean tunnel = false;
        for (TrackSegment sg : two) {
            TrackFill.Result r = TrackFill.compute(level, sg, trackNet,
                    fill && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
            if (!r.ok() && boreKind(level, r.obstacle()) < 3) tunnel = true;
        }
        if (tunnel) {
            if (!creative) return "Voie double en relief : un tunnel se creuse avec un train tunnelier";
            TunnelBore.Profile prof = pairProfile(two[0], two[1]);
            String hard = tunnelObstacle(level, two[0], prof);
            if (hard != null) return hard;
            boreAll(level, two[0], prof);
        }
        markTunnel = tunnel;
        try {
            String e = placeSegment(level, two[0], player, fill);
            if (e != null) return e;
            return placeSegment(level, two[1], player, fill);
        } finally {
            markTunnel = false;
        }
    }

    /**
     * Records a double track as plans instead of building it. An obstacle with boreKind of 3 or
     * more is refused at once with its coordinates; softer ones mark the pair as tunnel. Existing
     * built track is split at all four endpoints. Each piece pair takes two consecutive plan ids
     * that name each other as partner, for example 10 and 11.
     */
    @Nullable
    public String addPlanDouble(ServerLevel level, TrackSegment axis, double half,
                                ServerPlayer player, boolean fill, String nation) {
        TrackSegment[] two = TrackPlanner.pair(axis, half);
        TrackPlanner.Limits lim = limits();
        BlockState mat = TrackFill.material(player, lim.fillBlock());
        boolean tunnel = false;
        for (TrackSegment sg : two) {
            TrackFill.Result r = TrackFill.compute(level, sg, trackNet,
                    fill && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
            if (!r.ok()) {
                if (boreKind(level, r.obstacle()) >= 3) return String.format(
                        "Obstacle en %d %d %d (%s)", r.obstacle().getX(), r.obstacle().getY(),
                        r.obstacle().getZ(), level.getBlockState(r.obstacle()).getBlock().getName().getString());
                tunnel = true;
            }
        }
        if (tunnel) {
            String hard = tunnelObstacle(level, two[0], pairProfile(two[0], two[1]));
            if (hard != null) return hard;
        }
        lastPlanTunnel = tunnel;
        for (TrackSegment sg : two) {
            splitAt(sg.p0);
            splitAt(sg.p3);
        }
        String fillId = BuiltInRegistries.BLOCK.getKey(mat.getBlock()).toString();
        // Only tunnels are chunked: pairs of 20 and 21 blocks give ceil(21/6)=4 pieces.
        int n = tunnel ? Math.max(1, (int) Math.ceil(Math.max(two[0].length(), two[1].length()) / CHUNK_LEN)) : 1;
        List<TrackSegment> a = TunnelBore.chunks(two[0], n);
        List<TrackSegment> b = TunnelBore.chunksFacing(two[1], a);
        n = Math.min(a.size(), b.size());
        // The second rail's pieces are cut to face the first's; if the counts differ, each rail
        // falls back to one whole piece.
        if (a.size() != b.size()) {
            a = List.of(two[0]);
            b = List.of(two[1]);
            n = 1;
        }
        List<TrackSegment> added = new ArrayList<>();
        String nat = nation == null ? "" : nation;
        for (int k = 0; k < n; k++) {
            int ia = data.nextPlanId++;
            int ib = data.nextPlanId++;
            TrackSegment sa = a.get(k).withId(ia).withFill(fillId);
            TrackSegment sb = b.get(k).withId(ib).withFill(fillId);
            data.plans.put(ia, new PlannedTrack(sa, fill, nat, tunnel, ib));
            data.plans.put(ib, new PlannedTrack(sb, fill, nat, tunnel, ia));
            planNet.add(sa);
            planNet.add(sb);
            added.add(sa);
            added.add(sb);
        }
        PacketDistributor.sendToAllPlayers(new PlanSyncPayload(
                false, added, new int[0], workRequiredFlag()));
        data.setDirty();
        // Only the first piece pair is passed to retraceWorkTrains.
        retraceWorkTrains(added.get(0));
        retraceWorkTrains(added.get(1));
        return null;
    }


    @Nullable
    public String placeSegment(ServerLevel level, TrackSegment planned, @Nullable ServerPlayer player, boolean fill) {
        return placeSegment(level, planned, player, fill, true);
    }

    /**
     * A null player always uses cobblestone and is never charged. A creative or null player has
     * soft obstacles bored automatically when tunnelObstacle allows it, and the fill is then
     * recomputed. A survival player's track and fill counts are both checked before anything is
     * removed, so a refusal leaves the inventory untouched; payTracks=false waives the track cost
     * but still charges the fill.
     */
    @Nullable
    public String placeSegment(ServerLevel level, TrackSegment planned, @Nullable ServerPlayer player,
                               boolean fill, boolean payTracks) {
        TrackPlanner.Limits lim = limits();
        BlockState mat = player != null
                ? TrackFill.material(player, lim.fillBlock())
                : Blocks.COBBLESTONE.defaultBlockState();

        TrackFill.Result r = TrackFill.compute(level, planned, trackNet,
                fill && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
        if (!r.ok() && (player == null || player.getAbilities().instabuild)
                && boreKind(level, r.obstacle()) < 3 && tunnelObstacle(level, planned) == null) {
            boreAll(level, planned);
            r = TrackFill.compute(level, planned, trackNet,
                    fill && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
            planned = planned.withFill("paxrail:tunnel_lining");
        }
        if (markTunnel) planned = planned.withFill("paxrail:tunnel_lining");
        if (!r.ok()) {
            BlockPos p = r.obstacle();
            return String.format("Obstacle en %d %d %d (%s)%s", p.getX(), p.getY(), p.getZ(),
                    level.getBlockState(p).getBlock().getName().getString(),
                    boreKind(level, p) < 3 ? " — un tunnel se creuse avec un train tunnelier" : "");
        }

        int cost = cost(planned);
        int fillCount = r.fill().size();

        if (player != null && !player.getAbilities().instabuild) {
            Item track = ModBlocks.TRACK_ITEM.get();
            Item fillBlock = mat.getBlock().asItem();
            int have = player.getInventory().countItem(track);
            if (!payTracks) cost = 0;
            if (have < cost) return "Il faut " + cost + " Voies ferrées (tu en as " + have + ")";
            int haveFill = player.getInventory().countItem(fillBlock);
            if (haveFill < fillCount) return "Remblai : il faut " + fillCount + " "
                    + mat.getBlock().getName().getString() + " (tu en as " + haveFill + ")";
            if (cost > 0) player.getInventory().clearOrCountMatchingItems(
                    s -> s.is(track), cost, player.inventoryMenu.getCraftSlots());
            if (!r.fill().isEmpty()) player.getInventory().clearOrCountMatchingItems(
                    s -> s.is(fillBlock), fillCount, player.inventoryMenu.getCraftSlots());
        }

        // The split comes before the commit so the new segment's ends meet existing track at
        // shared nodes.
        splitAt(planned.p0);
        splitAt(planned.p3);
        // wood from felled trees goes back to a survival player
        woodSink = (player != null && !player.getAbilities().instabuild)
                ? (st -> player.getInventory().placeItemBackInInventory(st)) : null;
        commitSegment(level, planned, mat, r);
        // Cleared right away so later calls from other placements cannot hand wood to this player.
        woodSink = null;
        return null;
    }

    /**
     * Gives the segment a new id and records its fill block, keeping the tunnel-lining marker if
     * it is set. It clears a 5x5 column from one below to six above bed level at every block, then
     * places the fill. Existing beds are only raised, never lowered; other solid blocks are left
     * alone. Finally it records pending changes, touches both ends for block rails and broadcasts
     * the segment.
     */
    private void commitSegment(ServerLevel level, TrackSegment planned, BlockState mat, TrackFill.Result r) {
        TrackPlanner.Limits lim = limits();

        TrackSegment seg = planned.withId(data.nextSegmentId++)
                .withFill("paxrail:tunnel_lining".equals(planned.fill)
                        ? "paxrail:tunnel_lining"
                        : BuiltInRegistries.BLOCK.getKey(mat.getBlock()).toString());
        data.segments.put(seg.id, seg);
        trackNet.add(seg);

        for (Vec3 q : planned.sample(1.0)) {
            int by = TrackFill.level(q.y);
            TreeFeller.clearBox(level,
                    BlockPos.containing(q.x - 2, by - 1, q.z - 2), BlockPos.containing(q.x + 2, by + 6, q.z + 2),
                    woodSink);
        }

        // Flag 2 sends the change to clients without neighbour updates; new beds below use 3,
        // which also updates neighbours.
        for (BlockPos p : r.fill()) level.setBlock(p, mat, Block.UPDATE_CLIENTS);
        BlockState bed = ModBlocks.TRACK_BED.get().defaultBlockState();
        for (Map.Entry<BlockPos, Integer> e : r.beds().entrySet()) {
            BlockPos p = e.getKey();
            if (!level.isLoaded(p)) continue;
            BlockState st = level.getBlockState(p);
            int h = e.getValue();
            if (st.getBlock() instanceof TrackBedBlock) {
                if (st.getValue(TrackBedBlock.HEIGHT) < h)
                    level.setBlock(p, st.setValue(TrackBedBlock.HEIGHT, h), Block.UPDATE_CLIENTS);
                continue;
            }
            if (!st.isAir() && !st.canBeReplaced()) continue;
            level.setBlock(p, bed.setValue(TrackBedBlock.HEIGHT, h), Block.UPDATE_ALL);
        }
        for (Vec3 q : seg.sample(6.0)) pendingChanges.add(BlockPos.containing(q).asLong());
        blockRails.touch(BlockPos.containing(seg.p0).asLong());
        blockRails.touch(BlockPos.containing(seg.p3).asLong());
        PacketDistributor.sendToAllPlayers(
                SegmentSyncPayload.add(List.of(seg), lim));
        data.setDirty();
    }

/*
 * Keeps the server-side rail world: laid segments in the saved data, rails detected from placed
 * blocks through blockRails, planned tracks, and trains bound to their own RailLine. Every change
 * to track goes into trackNet or planNet, adds the positions it touches to pendingChanges, is
 * broadcast to all players as a segment or plan payload, and ends with data.setDirty so it is
 * saved. Trains are TrainState entries keyed by id, each with a line stored under "train-<id>",
 * and the `live` map mirrors their cars once they exist as entities. Tunnel planning and boring
 * classify each block with boreKind and rewrite it according to the cell's zone.
 */

    /**
     * True only while removeSegment clears beds, so onBedRemoved reached during that clearing
     * returns at once instead of removing further segments.
     */
    private boolean removingBeds;

    /**
     * Ids owned by the block-rail detector are ignored here, and an unknown id returns without
     * effect.
     */
    public void removeSegment(int id, ServerLevel level) {
        if (BlockRailNet.isBlockId(id)) return;
        TrackSegment s = data.segments.remove(id);
        if (s == null) return;
        // Les rails posés en bloc aux deux extrémités sont à revoir.
        blockRails.touch(net.minecraft.core.BlockPos.containing(s.p0).asLong());
        blockRails.touch(net.minecraft.core.BlockPos.containing(s.p3).asLong());
        // Removed from the graph before the bed loop, so the segment being removed no longer
        // counts as a user of its own beds.
        trackNet.remove(id);
        // Un lit ne reste que s'il sert encore à une autre voie (croisements).
        removingBeds = true;
        // The flag is reset in finally; if it stayed true after an exception, every later broken
        // bed would be ignored by onBedRemoved.
        try {
            // A bed goes to air only if its chunk is loaded, it is still a bed block, and no
            // remaining track passes within 0.9 of its rail point, so beds shared at crossings
            // stay.
            for (BlockPos p : bedPositions(s))
                if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof fr.beltavan.rail.block.TrackBedBlock
                        && trackNet.nearest(railPoint(p), 0.9) == null)
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } finally {
            removingBeds = false;
        }
        // Les positions le long du tracé sont marquées comme modifiées.
        for (Vec3 q : s.sample(6))
            pendingChanges.add(BlockPos.containing(q).asLong());
        // Clients drop the id; the current limits travel with every segment payload.
        PacketDistributor.sendToAllPlayers(SegmentSyncPayload.remove(new int[] { id }, limits()));
        data.setDirty();
    }

    /** Un lit cassé défait toute sa voie. */
    public void onBedRemoved(BlockPos pos, ServerLevel level) {
        // Breaks caused by removeSegment itself must not start another removal.
        if (removingBeds) return;
        // segmentAt may return null when the bed belongs to no laid segment; nothing is removed
        // then.
        TrackSegment s = segmentAt(pos);
        if (s != null) removeSegment(s.id, level);
    }

    // ── Rails posés en bloc ──────────────────────────────────────────────

    /** Re-scanne les positions touchées et pousse le delta aux clients. */
    private void syncBlockRails() {
        // Envoi par lots de 256 tronçons.
        Object[] r = blockRails.update();
        // update returns a pair: index 0 is the list of rebuilt segments, index 1 the array of
        // removed ids.
        @SuppressWarnings("unchecked") List<TrackSegment> added = (List<TrackSegment>) r[0];
        int[] removed = (int[]) r[1];
        // Nothing changed, so nothing is sent.
        if (added.isEmpty() && removed.length == 0) return;
        LOG.debug("[voie] rails posés : {} tronçons de raccord refaits, {} retirés", added.size(), removed.length);
        // Rebuilt junctions mark their sampled positions as changed, like a removal does.
        for (TrackSegment sg : added)
            for (Vec3 q : sg.sample(6))
                pendingChanges.add(BlockPos.containing(q).asLong());
        // The `|| i == 0` term forces one packet when only removals exist. With 600 added: i=0
        // sends 0..256 plus the removed ids, i=256 sends 256..512, i=512 sends 512..600.
        for (int i = 0; i < added.size() || i == 0; i += 256) {
            // Math.min on the start keeps subList(0, 0) valid when added is empty.
            List<TrackSegment> part = added.subList(Math.min(i, added.size()), Math.min(added.size(), i + 256));
            // Removed ids ride only with the first batch so clients delete each one once.
            PacketDistributor.sendToAllPlayers(new SegmentSyncPayload(false, part, i == 0 ? removed : new int[0], limits()));
            // With no additions the single removal packet is enough.
            if (added.isEmpty()) break;
        }
    }

    /** Envoi initial au joueur qui se connecte (segments tracés + rails posés). */
    public void sendAllSegments(ServerPlayer player) {
        // Laid segments and block-placed rails go out together in one sequence.
        List<TrackSegment> all = new ArrayList<>(data.segments.values());
        all.addAll(blockRails.all());
        if (all.isEmpty()) {
            // An empty full sync still goes out so the client clears whatever it held.
            PacketDistributor.sendToPlayer(player, SegmentSyncPayload.full(List.of(), limits()));
            return;
        }
        for (int i = 0; i < all.size(); i += 256) {
            List<TrackSegment> part = all.subList(i, Math.min(all.size(), i + 256));
            // Only the first batch is a full sync that replaces the client's set; later batches
            // add to it.
            PacketDistributor.sendToPlayer(player,
                    i == 0 ? SegmentSyncPayload.full(part, limits()) : SegmentSyncPayload.add(part, limits()));
        }
    }

    // ── API publique ─────────────────────────────────────────────────────

    /** null si OK, sinon le message d'erreur. Le train se pose dans le sens du regard. */
    @Nullable
    public String spawnTrainOnTrack(BlockPos pos, String nation, Vec3 look, CarType[] cars) {
        Vec3 near = railPoint(pos);
        // The limit is checked only for consists with a cab, and nation "admin" is exempt.
        int max = NationsHook.get().maxTrains(nation);
        boolean traction = false;
        for (CarType c : cars) traction |= c.hasCab();
        if (traction && !"admin".equals(nation) && countTrains(nation) >= max)
            return "Limite atteinte : " + max + " trains pour "
                    + NationsHook.get().displayName(nation);

        // The id is only read here; nextTrainId advances after every check passes, so a refused
        // spawn uses no id.
        int id = data.nextTrainId;
        String lineId = "train-" + id;
        RailLine line = buildLineAt(lineId, nation, near, false);
        // A null line means no track was found at pos.
        if (line == null) return "Ce n'est pas une voie";
        if (!line.isValid()) return "Voie trop courte (2 rails minimum)";
        // Sens du regard : on regarde vers le début ?
        double s = line.spline().nearestS(near);
        // A negative dot product means the line runs against the player's gaze, so it is rebuilt
        // reversed and s recomputed, since arc positions change with direction.
        if (line.spline().tangentAt(s).dot(look) < 0) {
            line = buildLineAt(lineId, nation, near, true);
            s = line.spline().nearestS(near);
        }
        // Aucun train ne chevauche cette zone.
        for (TrainState o : data.trains.values()) {
            RailLine ol = data.lines.get(o.lineId);
            if (ol == null || ol.spline() == null) continue;
            if (ol.spline().posAt(o.head).distanceToSqr(near) < 100) return "Un train est déjà là";
        }
        // Place pour la rame ; elle est posée à l'arrêt.
        double span = TrainState.offset(cars, cars.length - 1, params().gap());
        if (span > line.spline().length())
            return String.format("Voie trop courte pour cette rame (%.0f m nécessaires)", span + 25);

        data.nextTrainId++;
        TrainState t = new TrainState(id, lineId, nation, cars.clone());
        // Head is clamped to [span, length] so every car fits on the line: s=5, span=30,
        // length=200 gives head=30.
        t.head = Math.min(line.spline().length(), Math.max(s, span));
        t.phase = TrainState.Phase.PARKED;
        data.lines.put(lineId, line);
        data.trains.put(id, t);
        broadcastLine(line);
        return null;
    }

    /**
     * Attelle un véhicule à la fin d'un train parqué. Les familles ne se
     * mélangent pas (un TGV n'accepte que des voitures TGV), et une rame
     * fermée par sa cabine de queue est refusée.
     */
    @Nullable
    public String addCar(int trainId, CarType type) {
        return addCar(trainId, type, false);
    }

    /**
     * Le point du train le plus proche de p est-il sa tête (donc un
     * attelage par l'avant) ?
     */
    public boolean nearHead(int trainId, Vec3 p) {
        // A missing train or line gives false.
        TrainState t = data.trains.get(trainId);
        RailLine l = t == null ? null : data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return false;
        // Head point sits 2 past the head, capped at the line's end.
        net.minecraft.world.phys.Vec3 head = l.spline().posAt(
                Math.min(l.spline().length(), t.head + 2));
        int last = t.cars.length - 1;
        // Tail point: head minus the last car's offset and half its length, minus 2, floored at 0.
        // A tie in distance counts as the tail.
        double tail = Math.max(0, t.head - t.offset(last, params().gap()) - t.cars[last].length / 2.0 - 2);
        net.minecraft.world.phys.Vec3 tailPos = l.spline().posAt(tail);
        return head.distanceToSqr(p) < tailPos.distanceToSqr(p);
    }

    @Nullable
    public String addCar(int trainId, CarType type, boolean front) {
        TrainState t = data.trains.get(trainId);
        if (t == null) return "Train inconnu";
        // Coupling at the front has its own checks in addFront.
        if (front) return addFront(t, type);
        CarType last = t.cars[t.cars.length - 1];
        CarType head = t.cars[0];
        fr.beltavan.rail.core.CarType.Family fam = head.family();
        // A reversed last car is a tail cab that closes the consist.
        if (last.reversed) return "Rame fermée par sa cabine de queue";
        if (type.family() != fam)
            return switch (fam) {
                case TGV -> "Une rame TGV n'accepte que des voitures TGV";
                case REGIO -> "Une rame RER n'accepte que des voitures RER";
                case METRO -> "Une rame de métro n'accepte que des voitures de métro";
                default -> "Ce véhicule ne s'attelle pas à ce train";
            };
        // A lead type at the rear is swapped for its rear variant; a null variant means it cannot
        // go at the tail.
        if (type.isLead()) {
            // Une loco par rame ; en queue, on prend sa variante de queue.
            type = type.rearVariant();
            if (type == null) return "Une seule locomotive par train";
        }
        // Coupling is allowed only when parked or in manual mode and practically still (speed at
        // most 0.001).
        if ((t.phase != TrainState.Phase.PARKED && t.phase != TrainState.Phase.MANUAL) || t.speed > 0.001) return "Arrête d'abord le train";
        if (t.cars.length >= 12) return "12 voitures maximum";
        // REGIO consists stop at 3 cars, below the general cap of 12.
        if (fam == fr.beltavan.rail.core.CarType.Family.REGIO && t.cars.length >= 3)
            return "Une rame RER compte 3 voitures au maximum";
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return "Train sans voie";
        fr.beltavan.rail.core.CarType[] cars = java.util.Arrays.copyOf(t.cars, t.cars.length + 1);
        cars[cars.length - 1] = type;
        // Offset of the new last car; the head is raised to at least this so the tail does not
        // fall before the start of the line.
        double needed = TrainState.offset(cars, cars.length - 1, params().gap());
        if (needed > l.spline().length()) return "Pas assez de voie derrière le train";
        t.head = Math.max(t.head, needed);
        t.cars = cars;
        // With entities present, the array gains one empty slot and materialize is rerun with the
        // new car list.
        var live = this.live.get(t.id);
        if (live != null) {
            this.live.put(t.id, java.util.Arrays.copyOf(live, cars.length));
            materialize(t, l.spline(), params());
        }
        data.setDirty();
        return null;
    }

    /**
     * Démonstration du chantier : pose une ligne de rails devant le joueur,
     * soumet un tracé sur la carte, puis y place une locomotive chantier avec
     * un wagon matériel derrière elle et une poseuse en tête, chargée de rails.
     *
     * @return toujours null ; le résultat est journalisé.
     */
    @Nullable
    public String demoMapWork(ServerPlayer p) {
        ServerLevel level = level();
        BlockPos b = p.blockPosition();
        BlockState rail = ModBlocks.TRACK.get().defaultBlockState();
        // 71 rail blocks run north-south (+z) from the player's position.
        for (int z = 0; z <= 70; z++)
            level.setBlock(b.offset(0, 0, z), rail, Block.UPDATE_ALL);
        // The map route starts one block past the last rail, so the planned track continues the
        // laid line.
        List<int[]> pts = List.of(new int[] { b.getX(), b.getZ() + 71 }, new int[] { b.getX() + 30, b.getZ() + 150 },
                new int[] { b.getX() + 30, b.getZ() + 210 });
        MapPlanner.submit(p, new MapPlanner.Request(null, pts), true, (ok, ordered, text, path, marks) -> {
            LOG.info("[chantier] démo carte : {}", text.replace('\n', ' '));
            // The train is placed mid-line, facing +z, under the exempt "admin" nation.
            String e = spawnTrainOnTrack(b.offset(0, 0, 40), "admin", new Vec3(0, 0, 1),
                    new CarType[] { CarType.WORK_LOCO });
            if (e != null) {
                LOG.info("[chantier] démo carte : {}", e);
                return;
            }
            // A successful spawn just incremented nextTrainId, so the new train's id is one below
            // it.
            int id = data.nextTrainId - 1;
            String e2 = addCar(id, CarType.MATERIAL_CAR, false);
            String e3 = addCar(id, CarType.TRACK_LAYER, true);
            TrainState w = data.trains.get(id);
            // Each car carrying work material gets 9 stacks of 64 track items, 576 in all.
            for (int i = 0; i < w.cars.length; i++)
                if (w.cars[i].carriesWorkMaterial())
                    for (int k = 0; k < 9; k++)
                        data.storageFor(id, i).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));
            boolean started = maybeStartWork(id);
            LOG.info("[chantier] démo carte : train #{} {} (attelages : {} / {}) — mis en route : {}",
                    id, Arrays.toString(w.cars), e2, e3, started);
        });
        return null;
    }

    /** Attelle un véhicule en tête d'un train parqué ; les voitures existantes reculent d'un rang. */
    @Nullable
    private String addFront(TrainState t, CarType type) {
        CarType head = t.cars[0];
        // A lead car is accepted only if the consist has none; the family check is skipped for it.
        if (type.isLead()) {
            for (CarType c : t.cars)
                if (c.isLead()) return "Une seule locomotive par train";
        } else if (type.family() != head.family()) {
            return "Ce véhicule ne s'attelle pas à ce train";
        }
        if ((t.phase != TrainState.Phase.PARKED && t.phase != TrainState.Phase.MANUAL) || t.speed > 0.001) return "Arrête d'abord le train";
        if (t.cars.length >= 12) return "12 voitures maximum";
        if ((head.family() == CarType.Family.REGIO || type.family() == CarType.Family.REGIO)
                && t.cars.length >= 3)
            return "Une rame RER compte 3 voitures au maximum";
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return "Train sans voie";
        CarType[] cars = new CarType[t.cars.length + 1];
        cars[0] = type;
        System.arraycopy(t.cars, 0, cars, 1, t.cars.length);
        // Offset of the old head car in the new array: how far the head must advance so the
        // existing cars stay where they are.
        double shift = TrainState.offset(cars, 1, params().gap());
        // Capped so half of the new front car still lies on the line.
        double newHead = Math.min(t.head + shift, l.spline().length() - type.length / 2.0);
        int lastI = cars.length - 1;
        // Refused if the tail would then start before the line's beginning.
        if (newHead - TrainState.offset(cars, lastI, params().gap()) - cars[lastI].length / 2.0 < 0)
            return "Pas assez de voie pour atteler en tête";
        // Recomputed after the cap so the head moves by exactly the amount used.
        shift = newHead - t.head;
        boolean wasLive = live.containsKey(t.id);
        // Entities are removed before their keys move and recreated afterwards only if they had
        // existed.
        despawn(t.id);
        // Chaque voiture garde ses données en glissant d'un rang.
        Map<Long, Long> moves = new HashMap<>();
        // Every car's storage key moves from index i to i+1, so its data follows it back one
        // place.
        for (int i = t.cars.length - 1; i >= 0; i--)
            moves.put(RailSavedData.carKey(t.id, i), RailSavedData.carKey(t.id, i + 1));
        remapCars(moves);
        t.head += shift;
        t.cars = cars;
        if (wasLive) materialize(t, l.spline(), params());
        data.setDirty();
        return null;
    }

    /** Met en service un train chantier parqué qui a traction, sens de travail et matériel. */
    public boolean maybeStartWork(int trainId) {
        TrainState t = data.trains.get(trainId);
        // Starting requires a parked train, a non-zero work direction, traction and at least one
        // material-carrying car; it then goes through toggleService.
        if (t == null || t.phase != TrainState.Phase.PARKED || workDir(t) == 0 || !hasTraction(t)) return false;
        boolean mat = false;
        for (CarType c : t.cars) mat |= c.carriesWorkMaterial();
        if (!mat) return false;
        return toggleService(trainId);
    }
    public static final String TUNNEL_FILL = "paxrail:tunnel_lining";

    public TrackPlanner.NetView plannerView() {
        return both(trackNet, planNet);
    }

    /** Deux réseaux vus comme un seul, pour la jonction des graphes. */
    public static TrackPlanner.NetView both(TrackNet a, TrackNet b) {
        return new TrackPlanner.NetView() {
            @Override public TrackPlanner.Endpoint endpointNear(net.minecraft.world.phys.Vec3 p, double r) {
                // Endpoints of a win; b is asked only when a finds none.
                TrackPlanner.Endpoint e = a.endpointNear(p, r);
                return e != null ? e : b.endpointNear(p, r);
            }
            @Override public java.util.List<TrackPlanner.Endpoint> endpointsNear(net.minecraft.world.phys.Vec3 p, double r) {
                // Results from a come first, then b's.
                java.util.List<TrackPlanner.Endpoint> l = new java.util.ArrayList<>(a.endpointsNear(p, r));
                l.addAll(b.endpointsNear(p, r));
                return l;
            }
        };
    }

    /** Le créatif fabrique ses voies : pas de train chantier imposé. */
    public static boolean workTrainRequired(ServerPlayer player) {
        // Required only when the config asks for it and the player cannot build instantly, as in
        // creative.
        return fr.beltavan.rail.RailConfig.WORK_TRAIN_REQUIRED.get()
                && !player.getAbilities().instabuild;
    }

    @Nullable
    public String addPlan(ServerLevel level, TrackSegment planned, ServerPlayer player, boolean fill, String nation) {
        return addPlan(level, planned, player, fill, nation, false);
    }

    @Nullable
    public String addPlan(ServerLevel level, TrackSegment planned, ServerPlayer player, boolean fill, String nation, boolean forceTunnel) {
        TrackPlanner.Limits lim = limits();
        BlockState mat = TrackFill.material(player, lim.fillBlock());
        // Fill is attempted only when asked and the limits allow a positive amount, and only
        // loaded positions are examined.
        TrackFill.Result r = TrackFill.compute(level, planned, trackNet,
                fill && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
        boolean tunnel = false;
        // A forced tunnel still has to pass the hard-obstacle check even when fill succeeded.
        if (forceTunnel && r.ok()) {
            String hard = tunnelObstacle(level, planned);
            if (hard != null) return hard;
            tunnel = true;
        }
        if (!r.ok()) {
            // A hard obstacle (block entity or unbreakable block inside the bore) rejects the plan
            // outright.
            String hard = tunnelObstacle(level, planned);
            if (hard != null) return hard;
            BlockPos p = r.obstacle();
            // Kinds 3 and up at the fill obstacle (our own track, or a hard block) refuse the
            // plan; anything else turns it into a tunnel.
            if (boreKind(level, p) >= 3)
                return String.format("Obstacle en %d %d %d (%s)", p.getX(), p.getY(), p.getZ(),
                        level.getBlockState(p).getBlock().getName().getString());
            tunnel = true; // la roche bouche le tracé : tunnel
        }
        lastPlanTunnel = tunnel;
        // Un tracé neuf qui touche une voie la coupe au point de contact.
        splitAt(planned.p0);
        splitAt(planned.p3);
        String fillId = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(mat.getBlock()).toString();
        // Tunnel : le tracé est découpé en tronçons, chacun enregistré comme un plan à part.
        List<TrackSegment> parts = tunnel ? fr.beltavan.rail.core.TunnelBore.chunks(planned) : List.of(planned);
        List<TrackSegment> added = new ArrayList<>();
        for (TrackSegment part : parts) {
            // Each part gets a fresh plan id and the fill block id; a null nation is stored as "".
            TrackSegment seg = part.withId(data.nextPlanId++).withFill(fillId);
            data.plans.put(seg.id, new PlannedTrack(seg, fill, nation == null ? "" : nation, tunnel));
            planNet.add(seg);
            added.add(seg);
        }
        PacketDistributor.sendToAllPlayers(new PlanSyncPayload(false, added, new int[0], workRequiredFlag()));
        data.setDirty();
        // Only the first added part is passed on to retraceWorkTrains.
        retraceWorkTrains(added.get(0));
        return null;
    }

    // ── Tunnelier ────────────────────────────────────────────────────────

    /** Profil de deux tunnels côte à côte : demi-écart latéral entre les milieux des deux tracés. */
    public static TunnelBore.Profile pairProfile(TrackSegment a, TrackSegment b) {
        // Midpoints of both tracks and a's tangent there.
        net.minecraft.world.phys.Vec3 ma = a.posAt(a.length() / 2), mb = b.posAt(b.length() / 2);
        net.minecraft.world.phys.Vec3 t = a.tangentAt(a.length() / 2);
        double l = Math.hypot(t.x, t.z);
        // Horizontal normal to a's tangent, scaled to unit length.
        double nx = -t.z / l, nz = t.x / l;
        // Half the signed side distance of b's midpoint from a's: tangent (1,0,0) gives normal
        // (0,1), and b lying 8 along z gives d=4.
        double d = ((mb.x - ma.x) * nx + (mb.z - ma.z) * nz) / 2;
        return TunnelBore.pair(d);
    }

    /** Cellules de forage par plan. */
    private final Map<Integer, List<TunnelBore.Cell>> boreCells = new HashMap<>();

    /** Ce que le forage voit dans une case du corps de tunnel. */
    private static int boreKind(ServerLevel level, BlockPos p) {
        // Kinds: 0 empty or replaceable, 1 fluid, 2 ordinary solid, 3 our bed or track, 4 block
        // entity or unbreakable.
        BlockState st = level.getBlockState(p);
        if (st.getBlock() instanceof fr.beltavan.rail.block.TrackBedBlock
                || st.getBlock() instanceof fr.beltavan.rail.block.TrackBlock) return 3; // notre voie
        if (st.isAir()) return 0;
        // Fluid is tested before the replaceable check, so replaceable blocks holding fluid count
        // as 1, not 0.
        if (!st.getFluidState().isEmpty() && (st.canBeReplaced()
                || st.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) return 1; // eau, lave
        // A negative destroy speed means the block cannot be broken.
        if (st.hasBlockEntity() || st.getDestroySpeed(level, p) < 0) return 4; // coffre, machine, bédrock
        if (st.canBeReplaced()) return 0; // herbe, fougère
        return 2;
    }

    /** Le passage coupe-t-il quelque chose d'incassable ? Obstacle durable. */
    @Nullable
    private String tunnelObstacle(ServerLevel level, TrackSegment s) {
        return tunnelObstacle(level, s, TunnelBore.SINGLE);
    }

    @Nullable
    private String tunnelObstacle(ServerLevel level, TrackSegment s, TunnelBore.Profile pr) {
        for (TunnelBore.Cell c : TunnelBore.cells(s, pr)) {
            // Only the inner bore matters for hard obstacles, and unloaded cells are skipped.
            if (c.zone() != TunnelBore.Zone.INNER || !level.isLoaded(c.pos())) continue;
            if (boreKind(level, c.pos()) == 4)
                return String.format("Obstacle dans le tunnel en %d %d %d (%s)",
                        c.pos().getX(), c.pos().getY(), c.pos().getZ(),
                        level.getBlockState(c.pos()).getBlock().getName().getString());
        }
        return null;
    }

    /** @return null si traité, sinon l'obstacle durable qui bloque. */
    @Nullable
    private String boreCell(ServerLevel level, TunnelBore.Cell c,
                            @Nullable List<SimpleContainer> spoil) {
        BlockPos p = c.pos();
        int k = boreKind(level, p);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState lining = ModBlocks.TUNNEL_LINING.get().defaultBlockState();
        // UPDATE_CLIENTS alone sends the change to clients without neighbour updates.
        int flags = Block.UPDATE_CLIENTS;
        switch (c.zone()) {
            case INNER -> {
                // Inner cells stop at hard blocks; this is the only path returning non-null.
                if (k == 4) return String.format("§cTunnelier bloqué : %s en %d %d %d",
                        level.getBlockState(p).getBlock().getName().getString(), p.getX(), p.getY(), p.getZ());
                // Fluids, solids and non-air replaceables are cleared; our own track (kind 3) is
                // left alone.
                if (k == 1 || k == 2 || (k == 0 && !level.getBlockState(p).isAir())) {
                    spoil(level, p, spoil);
                    level.setBlock(p, air, flags);
                }
            }
            case RING -> {
                if (k == 1 || k == 2) {
                    spoil(level, p, spoil);
                    level.setBlock(p, lining, flags);
                }
            }
            case LIGHT -> {
                if (k == 1 || k == 2) {
                    spoil(level, p, spoil);
                    level.setBlock(p, Blocks.SEA_LANTERN.defaultBlockState(), flags);
                }
            }
            case FLOOR -> {
                // Empty or fluid floor cells become lining; existing solid ground stays.
                if (k == 0 || k == 1) level.setBlock(p, lining, flags);
            }
            case SHELL, FACADE -> {
                // Any cell of kind up to 2, air included, becomes lining unless it already is, so
                // a finished shell is not rewritten.
                if (k <= 2 && level.getBlockState(p).getBlock() != lining.getBlock()) {
                    spoil(level, p, spoil);
                    level.setBlock(p, lining, flags);
                }
            }
            case CUT -> {
                // Open cut: solids and fluids become air.
                if (k == 1 || k == 2) {
                    spoil(level, p, spoil);
                    level.setBlock(p, air, flags);
                }
            }
        }
        return null;
    }

/*
 * Server-side management of laid track, planned track, work trains and the demo scenarios. Built
 * track lives in trackNet and plans in planNet, while the persistent plans, trains, lines and
 * storage live in data, which is marked dirty after each change. Removing a plan updates data,
 * planNet and the work map, notifies every client, then recomputes the stops of affected work
 * trains. workPilot steers a work train between its home, the work end and a resupply station,
 * keeping its per-train state in the maps work, starved, resupplying, starvedStock, homing and
 * idleAtEnd. The demo methods build track, plans, stations and trains through the same placement
 * methods used elsewhere.
 */
/**
 * Gestion du réseau de voies côté serveur : voies posées, projets de voie, trains de travaux
 * et scénarios de démonstration.
 */

    /** Train → tick du dernier message envoyé aux joueurs proches. */
    private final Map<Integer, Long> nearMsg = new HashMap<>();


    /** Répartit le déblai d'un bloc foré dans les caisses fournies ; ce qui ne rentre pas est perdu. */
    private static void spoil(ServerLevel level, BlockPos p, @Nullable List<SimpleContainer> boxes) {
        // With no containers the spoil is simply discarded and no item is created.
        if (boxes == null || boxes.isEmpty()) return;
        Block b = level.getBlockState(p).getBlock();
        // Stone, deepslate and the grassy soils yield their broken form; any other block yields
        // its own item.
        var it = b == Blocks.STONE ? net.minecraft.world.item.Items.COBBLESTONE
                : b == Blocks.DEEPSLATE ? net.minecraft.world.item.Items.COBBLED_DEEPSLATE
                : (b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL || b == Blocks.MYCELIUM)
                ? net.minecraft.world.item.Items.DIRT : b.asItem();
        // Blocks without an item form give nothing.
        if (it == Items.AIR) return;
        ItemStack st = new ItemStack(it);
        // addItem returns the part that did not fit, which is offered to the next box; whatever is
        // left after the last box is lost.
        for (SimpleContainer box : boxes) { st = box.addItem(st); if (st.isEmpty()) return; }
    }

    // ==================== Terrassement ====================

    /** Creuse le long du segment avec le profil simple. */
    private void boreAll(ServerLevel level, TrackSegment s) {
        // Same as the profiled overload, using the SINGLE profile.
        boreAll(level, s, fr.beltavan.rail.core.TunnelBore.SINGLE);
    }

    /** Creuse toutes les cellules chargées du profil le long du segment, portails compris. */
    private void boreAll(ServerLevel level, TrackSegment s, fr.beltavan.rail.core.TunnelBore.Profile pr) {
        for (var c : portalCells(level, s, pr)) {
            // Unloaded cells are skipped, not deferred, so part of a segment over unloaded chunks
            // stays unbored.
            if (!level.isLoaded(c.pos())) continue;   // boreCell exige un chunk chargé
            // No containers are passed, so this path collects no spoil.
            boreCell(level, c, null);
        }
    }

    /**
     * Cellules à creuser le long du segment, portails compris : une coupe est retenue quand au
     * moins deux points de son contour (prolongé au-delà des extrémités du segment) touchent un
     * bloc à forer ou le revêtement de tunnel.
     */
    private List<TunnelBore.Cell> portalCells(ServerLevel level, TrackSegment seg, TunnelBore.Profile pr) {
        // Segment length, used to clamp sample positions that fall past either end.
        double len = seg.length();
        net.minecraft.world.level.block.Block lining = ModBlocks.TUNNEL_LINING.get();
        return TunnelBore.withPortals(seg, pr, at -> {
            // at can lie before 0 or past len for the portal extension; the centre is taken at the
            // clamped end and pushed along the horizontal tangent. With len 40 and at 43, cl is 40
            // and the centre moves 3 blocks past p3 at its height.
            double cl = Math.max(0, Math.min(len, at));
            Vec3 c = seg.posAt(cl);
            // The tangent is normalised in the horizontal plane, so the extrapolation keeps the
            // end height and a slope does not shorten the push.
            Vec3 t = seg.tangentAt(cl); double hl = Math.hypot(t.x, t.z);
            double tx = t.x / hl, tz = t.z / hl; c = c.add(tx * (at - cl), 0, tz * (at - cl));
            // Horizontal normal to the left of the travel direction; lateral offsets are measured
            // along it.
            double nx = -tz, nz = tx;
            // Sampling radius is half a block beyond the profile clearance so the ring lands in
            // the first block outside the bore.
            double r = pr.clear() + 0.5; int hits = 0;
            // 23 samples from -20° to 200° in 10° steps: the whole crown plus a little below
            // centre height on each side.
            for (int a = -20; a <= 200; a += 10) {
                double ang = Math.toRadians(a);
                // Sample position in the cross-section. With clear 2 and centre 2, r is 2.5, so at
                // 90° the point is at latOff and 4.5 blocks up.
                double lat = pr.latOff() + r * Math.cos(ang), h = pr.center() + r * Math.sin(ang);
                // Samples at or near rail level are ignored so the ground under the track never
                // counts as a hit.
                if (h < 1.1) continue;     // trop bas : ignoré
                BlockPos p = BlockPos.containing(c.x + nx * lat, c.y + h, c.z + nz * lat);
                // Unloaded points count as misses, which can drop a cut near a chunk border.
                if (!level.isLoaded(p)) continue;
                var st = level.getBlockState(p);
                // A point counts when boreKind reports 2 or when the tunnel lining is already
                // there.
                if (boreKind(level, p) == 2 || st.getBlock() == lining) hits++;
            }
            // A single stray block is not enough to extend the bore.
            return hits >= 2;   // au moins deux points touchés
        });
    }

    /**
     * Recalcule les arrêts des trains de travaux concernés : ceux dont la ligne touche une
     * extrémité du projet donné, ou, sans projet, ceux dont la ligne a un arrêt « ⚒ Chantier ».
     */
    private void retraceWorkTrains(@Nullable TrackSegment plan) {
        // Loops over a snapshot of the trains, so retrace cannot disturb the iteration.
        for (TrainState t : new ArrayList<>(data.trains.values())) {
            // Only trains with a track layer at either end are considered.
            if (workDir(t) == 0) continue;
            RailLine l = data.lines.get(t.lineId);
            // Only automatic lines that have a spline can be retraced.
            if (l == null || !l.auto || l.spline() == null) continue;
            Spline sp = l.spline();
            // Without a plan, a line is affected only if it has a "⚒ Chantier" station.
            boolean hit = plan == null
                    ? l.stations.stream().anyMatch(st -> "⚒ Chantier".equals(st.name()))
                    : false;
            // With a plan, a line is affected when either plan end lies within 3 blocks of its
            // nearest point on the spline.
            if (plan != null) for (Vec3 e : new Vec3[]{plan.p0, plan.p3})
                if (sp.posAt(sp.nearestS(e)).distanceTo(e) < 3.0) hit = true;
            if (hit) retrace(t, l);
        }
    }

    /**
     * Read afresh on every sync so clients always get the current config value.
     */
    private static boolean workRequiredFlag() {
        return RailConfig.WORK_TRAIN_REQUIRED.get();
    }

    /** Retire le projet le plus proche d'un point (à 3 blocs près) et son projet jumeau éventuel.
     * Renvoie la longueur du projet retiré (ou -1). */
    public double removePlanNear(Vec3 p) {
        // Only a plan within 3 blocks of p is found; otherwise nothing changes and -1 is returned.
        TrackSegment s = planNet.nearest(p, 3.0);
        if (s == null) return -1;
        PlannedTrack pl = data.plans.get(s.id);
        removePlan(s.id);
        // The partner is removed only if its id is valid and still stored; that removal sends its
        // own sync and retrace.
        if (pl != null && pl.partner() >= 0 && data.plans.containsKey(pl.partner())) removePlan(pl.partner());
        // Length of the nearest plan only, the partner's length is not added.
        return s.length();
    }

    /** Retire un projet, le travail qui s'y rapporte, et prévient les clients. */
    private void removePlan(int id) {
        // Store, network and work state are cleared before clients are told, so later lookups
        // never see the removed id.
        data.plans.remove(id);
        planNet.remove(id);
        // Any train whose current work was on this plan loses its Work entry.
        work.values().removeIf(w -> w.planId == id);
        // Incremental message: no segments, one removed id and the first flag false, unlike the
        // full list sent by sendAllPlans.
        PacketDistributor.sendToAllPlayers(new PlanSyncPayload(false, List.of(), new int[]{id},
                workRequiredFlag()));
        data.setDirty();
        // les trains de travaux recalculent leurs arrêts
        retraceWorkTrains(null);
    }

    /** Envoie tous les projets au joueur. */
    public void sendAllPlans(ServerPlayer player) {
        // Every stored plan is sent in one message with the first flag true and no removed ids.
        List<TrackSegment> all = data.plans.values().stream().map(PlannedTrack::seg).toList();
        PacketDistributor.sendToPlayer(player,
                new PlanSyncPayload(true, all, new int[0], workRequiredFlag()));
    }

    // ---- avancement des chantiers -----------------------------------------

    /** Train → tick où il s'est trouvé à court de matériaux. */
    private final Map<Integer, Long> starved = new HashMap<>();
    /** Stock de matériaux au moment de la panne : un train n'est relancé qu'avec davantage de stock. */
    private final Map<Integer, Integer> starvedStock = new HashMap<>();
    /** -Dpaxrail.debugWork=true : trace le pilotage des trains de travaux (console serveur). */
    private static final boolean DEBUG_WORK = Boolean.getBoolean("paxrail.debugWork");

    /** Sens « chantier » d'un train : +1 si le poseur de voie est en tête, -1 s'il est en queue, 0 sinon. */
    private static int workDir(TrainState t) {
        // The head car is checked first, so a train with a layer at both ends works in direction
        // +1.
        if (t.cars[0].isTrackLayer()) return 1;
        if (t.cars[t.cars.length - 1].isTrackLayer()) return -1;
        return 0;
    }


    /**
     * Pilotage des trains de travaux : retour au point de départ, ravitaillement après une panne
     * de matériaux, va-et-vient vers le bout du chantier et détection de la fin du chantier.
     */
    private void workPilot(TrainState t, RailLine line, TrainMotion.Params p) {
        int wd = workDir(t);
        // A train that is no longer a work train drops its resupply state; homing and idleAtEnd
        // are not cleared here.
        if (wd == 0) {
            resupplying.remove(t.id);   // plus un train de travaux : plus de ravitaillement en cours
            starved.remove(t.id);
            return;
        }
        // Manual and parked trains are left untouched; homing and resupply both end by parking the
        // train.
        if (t.phase == TrainState.Phase.MANUAL || t.phase == TrainState.Phase.PARKED) return;
        Spline sp = line.spline();
        // min is the lowest head position allowed, capped at the spline length; max is the spline
        // length.
        double min = Math.min(TrainMotion.minHead(t, p), sp.length()), max = sp.length();
        // Work end is within half a block of the end the layer faces. On a 90-block line with wd
        // +1, any head ≥ 89.5 counts.
        boolean atWorkEnd = wd > 0 ? t.head >= max - 0.5 : t.head <= min + 0.5;
        if (DEBUG_WORK && ticks % 5L == 0)
            LOG.info("[travaux-debug] train #{} head={} max={} dir={} v={} phase={} timer={}",
                    t.id, String.format("%.2f", t.head), String.format("%.2f", max), t.dir,
                    String.format("%.3f", t.speed), t.phase, t.timer);
        // un arrêt à la gare « ⚒ Chantier » compte comme le bout du chantier
        if ("⚒ Chantier".equals(line.stationAt(t.head))
                && t.phase == TrainState.Phase.DWELLING) atWorkEnd = true;
        // Far end is the opposite terminus, with the same half-block tolerance.
        boolean atFarEnd = wd > 0 ? t.head <= min + 0.5 : t.head >= max - 0.5;
        // retour au point de départ (t.home, sinon l'extrémité opposée au chantier)
        if (homing.contains(t.id)) {
            // Target is the nearest point to t.home, clamped to [min, max]; without a home, it is
            // the terminus opposite the work end.
            double sHome = Math.max(min, Math.min(max,
                    t.home != null ? sp.nearestS(t.home) : (wd > 0 ? min : max)));
            double gap = sHome - t.head;
            // Arrival when within 0.3 blocks, or when running toward the target with at most one
            // tick of travel left. With gap 0.4, dir +1 and speed 0.5, 0.4 ≤ 0.5, so the train
            // snaps home.
            if (Math.abs(gap) < 0.3 || (t.phase == TrainState.Phase.RUNNING
                    && gap * t.dir <= Math.max(0.05, t.speed))) {
                // Snapping to sHome avoids overshoot; the train then waits parked.
                t.head = sHome; t.speed = 0; t.phase = TrainState.Phase.PARKED;
                homing.remove(t.id); idleAtEnd.remove(t.id);
                // Position is pushed to players up to 64 blocks beyond the view distance.
                sendTrain(t, p, sp.posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
                data.setDirty(); nearMsg.remove(t.id);
                String st = line.stationAt(t.head);
                near(t, "§aChantier terminé — train de travaux rentré"
                        + (st != null ? " en gare de " + st : " à son point de départ") + ". Sifflet pour le relancer.");
                LOG.info("[chantier] train #{} rentré (s={})", t.id, Math.round(t.head));
                return;
            }
            // Direction of the remaining gap, +1 or -1.
            int toward = gap > 0 ? 1 : -1;
            if (t.phase == TrainState.Phase.DWELLING) {
                // en bout de ligne on laisse repartir le train ; ailleurs on l'oriente vers la cible
                boolean terminus = t.head >= max - 0.01 || t.head <= min + 0.01;
                if (!terminus) t.dir = toward;
                // At a terminus the dwell is cut to at most 1 tick; elsewhere the timer is
                // unchanged.
                t.timer = Math.min(t.timer, terminus ? 1 : t.timer);
            } else if (t.speed < 0.001) t.dir = toward;
            // freinage pour s'arrêter sur la cible
            if (t.phase == TrainState.Phase.RUNNING && t.dir == toward)
                t.speed = Math.min(t.speed, Math.max(0.02, Math.sqrt(2 * p.decel() * Math.abs(gap))));
            return;
        }
        // ravitaillement : le train attend en gare un stock supérieur à celui de la panne
        if (resupplying.contains(t.id)) {
            // The resupply check only runs while dwelling away from the work end.
            if (t.phase == TrainState.Phase.DWELLING && !atWorkEnd) {
                // Stock must strictly exceed the level recorded at starvation; 0 is used if none
                // was recorded.
                if (stock(t) > starvedStock.getOrDefault(t.id, 0)) {
                    resupplying.remove(t.id); starved.remove(t.id);
                    // rechargé : le train se gare et attend le sifflet
                    t.phase = TrainState.Phase.PARKED; t.speed = 0;
                    sendTrain(t, p, sp.posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
                    data.setDirty(); nearMsg.remove(t.id);
                    near(t, "§aTrain de travaux rechargé — un coup de sifflet sur le train pour le "
                            + "renvoyer au chantier");
                    LOG.info("[chantier] train #{} rechargé, attend le sifflet", t.id);
                } else {
                    // Keeps the dwell timer at least 2 so the train stays at the platform.
                    t.timer = Math.max(t.timer, 2);   // reste à quai tant que rien n'a été chargé
                    String st = line.stationAt(t.head);
                    near(t, "§eTrain de travaux " + (st != null ? "en gare de " + st : "en bout de ligne")
                            + " : en attente de matériaux (voies ferrées, remblai) dans les wagons de matériaux");
                }
            }
            // While resupplying, none of the work-end logic below runs.
            return;
        }
        // arrêté en route : repart vers le chantier
        if (t.phase == TrainState.Phase.DWELLING && !atWorkEnd && !atFarEnd) t.dir = wd;
        // à l'extrémité opposée : repart aussitôt
        if (t.phase == TrainState.Phase.DWELLING && atFarEnd) { t.timer = Math.min(t.timer, 1); return; }
        // A running train that has come to rest facing away from the work is turned back toward
        // it.
        if (t.phase == TrainState.Phase.RUNNING && t.dir != wd && t.speed < 0.001) t.dir = wd;
        // The rest concerns only a train at the work end.
        if (!atWorkEnd) return;
        // à court de matériaux depuis plus de 100 ticks → retour au ravitaillement
        Long since = starved.get(t.id);
        // starved holds the tick when materials ran out; more than 100 ticks without relief sends
        // the train to resupply.
        if (since != null && ticks - since > 100) {
            resupplying.add(t.id);
            // Threshold for resupply: the train is released only once its stock rises above this
            // value.
            starvedStock.put(t.id, stock(t));   // seuil de recharge : le stock au moment de la panne
            LOG.info("[chantier] train #{} à court de matériaux, retour au ravitaillement (s={})", t.id, t.head);
            // Dwell is cut to 1 tick so the train leaves almost at once.
            t.phase = TrainState.Phase.DWELLING; t.timer = 1;
            near(t, "§6Train de travaux : plus de matériaux, retour à la gare la plus proche pour être rechargé");
            return;
        }
        // plus rien à poser depuis plus de 60 ticks : chantier terminé, retour au point de départ
        Long idle = idleAtEnd.get(t.id);
        // Homing starts only when the train is not starved, has been idle at the end for over 60
        // ticks and is dwelling.
        if (since == null && idle != null && ticks - idle > 60 && t.phase == TrainState.Phase.DWELLING) {
            homing.add(t.id); t.timer = 1;
            near(t, "§6Chantier terminé : le train de travaux rentre à son point de départ");
            LOG.info("[chantier] train #{} : chantier terminé, retour (s={})", t.id, Math.round(t.head));
            return;
        }
        // Otherwise the train is held at the work end for at least 2 ticks while laying continues.
        if (t.phase == TrainState.Phase.DWELLING) t.timer = Math.max(t.timer, 2);   // en attente de pose
    }
    /** Train de travaux → tick où il s'est arrêté sans rien à poser au bout du chantier. */
    private final Map<Integer, Long> idleAtEnd = new HashMap<>();

    /**
     * Démonstration « chantier » autour du joueur : une voie, deux projets à sa suite, une gare et
     * un train de travaux chargé. Renvoie un message d'erreur, ou null.
     */
    @Nullable
    public String demoWorksite(ServerPlayer p) {
        ServerLevel level = level();
        BlockPos b = p.blockPosition();
        // Centre of the player's block, so the demo is aligned to the block grid.
        Vec3 a = new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        // 1) voie posée de 60 m vers +Z.
        String e = placeSegment(level, new TrackSegment(-1, a, a.add(0, 0, 20), a.add(0, 0, 40),
                a.add(0, 0, 60)), null, false);
        // Each step returns the first error it meets; earlier steps are not undone.
        if (e != null) return e;
        // 2) deux projets à la suite de la voie, toujours vers +Z.
        Vec3 c = a.add(0, 0, 60), d = a.add(0, 0, 90);
        // Two 30-block plans continue the track: from +60 to +90, then from +90 to +120.
        e = addPlan(level, new TrackSegment(-1, c, c.add(0, 0, 10), c.add(0, 0, 20), d), p, false, "admin");
        if (e != null) return e;
        e = addPlan(level, new TrackSegment(-1, d, d.add(0, 0, 10), d.add(0, 0, 20), d.add(0, 0, 30)), p, false, "admin");
        if (e != null) return e;
        // 3) gare « Base travaux » à côté du premier projet.
        BlockPos gare = BlockPos.containing(a.add(3, 0, 72));
        // Block update flag 3 updates neighbours and clients.
        level.setBlock(gare, ModBlocks.STATION.get().defaultBlockState(), Block.UPDATE_ALL);
        onStationChanged(gare, "Base travaux");
        // 4) train de travaux : poseur de voie en tête, 2 wagons, loco de travaux derrière.
        e = spawnTrainOnTrack(BlockPos.containing(a.add(0, 0, 40)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TRACK_LAYER, CarType.MATERIAL_CAR, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        // The new train is taken as the newest id, nextTrainId - 1.
        fr.beltavan.rail.core.TrainState t = data.trains.get(data.nextTrainId - 1);
        // Loads 20 track items into storage 1 of the train.
        data.storageFor(t.id, 1).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 20));
        // Dwelling with timer 20 makes the train leave shortly after the demo is built.
        t.phase = fr.beltavan.rail.core.TrainState.Phase.DWELLING;
        t.timer = 20;
        // The home is the current head position, so homing brings the train back here.
        t.home = data.lines.get(t.lineId).spline().posAt(t.head);
        LOG.info("[chantier] démo : train #{} posé, tête s={}", t.id, t.head);
        // Remembered as the latest demo train.
        demoTrain = t.id;
        return null;
    }

    /**
     * Démonstration « aiguillage » autour du joueur : une voie principale avec un embranchement,
     * deux gares, un levier d'aiguillage, un train de voyageurs avec itinéraire, et à côté une
     * seconde voie avec un projet d'embranchement et un train de travaux. Renvoie un message
     * d'erreur, ou null.
     */
    @Nullable
    public String demoSwitch(ServerPlayer p) {
        ServerLevel level = level();
        BlockPos b = p.blockPosition();
        Vec3 a = new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);

        // 1. voie principale, de -30 à +100 m en Z.
        String e = placeSegment(level, new TrackSegment(-1,
                a.add(0, 0, -30), a.add(0, 0, 10), a.add(0, 0, 60), a.add(0, 0, 100)), null, false);
        if (e != null) return e;

        // 2. embranchement partant de la voie à +40 m.
        TrackPlanner.Anchor st = TrackPlanner.sideStart(trackNet, a.add(0, 0, 40), 0);
        // The branch needs an anchor on the main track near +40; without one the demo stops here.
        if (st == null) return "embranchement : pas de départ sur la voie";
        TrackPlanner.Limits lim = new TrackPlanner.Limits(200, 12, 0.2, 12, "");
        TrackPlanner.Plan pl = TrackPlanner.plan(plannerView(),
                st, a.add(26, 0, 96), 0.0, /*auto*/ false, lim);
        // The planner reports why it failed; the main track placed above stays.
        if (!pl.ok()) return "embranchement : " + pl.error();
        // The branch is laid at once, not stored as a plan.
        e = placeSegment(level, pl.segment(), null, false);
        if (e != null) return e;

        // 3. gares : A sur la voie principale, B sur l'embranchement, 8 m avant son bout et décalée de 3 m.
        final net.minecraft.world.phys.Vec3 bEnd = pl.segment().p3;
        final net.minecraft.world.phys.Vec3 bDir = pl.segment().dirB();
        // Horizontal perpendicular to the branch end direction, scaled to 3 blocks.
        final net.minecraft.world.phys.Vec3 bSide = new net.minecraft.world.phys.Vec3(-bDir.z, 0, bDir.x).normalize().scale(3);
        // Places a station block and registers it under the given name.
        java.util.function.BiConsumer<net.minecraft.world.phys.Vec3, String> gare = (q, name) -> {
            BlockPos g = BlockPos.containing(q);
            level.setBlock(g, ModBlocks.STATION.get().defaultBlockState(), Block.UPDATE_ALL);
            onStationChanged(g, name);
        };
        gare.accept(a.add(3, 0, 90), "Gare A");
        // 8 blocks back from the branch end along its direction, then 3 blocks to the side.
        gare.accept(bEnd.subtract(bDir.scale(8)).add(bSide), "Gare B");

        // 4. levier d'aiguillage au sol, à côté du départ de l'embranchement.
        level.setBlock(BlockPos.containing(a.add(-3, 0, 40)),
                ModBlocks.SWITCH_LEVER.get().defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LeverBlock.FACE,
                                net.minecraft.world.level.block.state.properties.AttachFace.FLOOR), 3);

        // 5. train de voyageurs, itinéraire Gare B puis Gare A.
        e = spawnTrainOnTrack(BlockPos.containing(a.add(0, 0, 10)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.LOCOMOTIVE, CarType.PASSENGER});
        if (e != null) return e;
        // Same newest-id lookup as in demoWorksite.
        TrainState t = data.trains.get(data.nextTrainId - 1);
        // The train first heads to Gare B, through the branch, then back to Gare A.
        setItinerary(t.id, java.util.List.of("Gare B", "Gare A"));
        // Leaves after a 40-tick dwell.
        t.phase = TrainState.Phase.DWELLING; t.timer = 40;
        demoTrain = t.id;
        LOG.info("[aiguillage] démo : train #{} itinéraire {}", t.id, t.itinerary);

        // 6. chantier 40 m à côté : une voie et un projet d'embranchement qui en part.
        Vec3 c = a.add(-40, 0, 0);
        // Second track, 40 blocks to -X, from -30 to +70 in Z.
        e = placeSegment(level, new TrackSegment(-1,
                c.add(0, 0, -30), c.add(0, 0, 10), c.add(0, 0, 40), c.add(0, 0, 70)), null, false);
        if (e != null) return e;
        // The branch plan starts from the second track near +45.
        TrackPlanner.Anchor ws = TrackPlanner.sideStart(trackNet, c.add(0, 0, 45), 0);
        if (ws == null) return "chantier : pas de départ sur la voie";
        TrackPlanner.Plan wp = TrackPlanner.plan(plannerView(),
                ws, c.add(-24, 0, 100), 0.0, false, lim);
        if (!wp.ok()) return "chantier : " + wp.error();
        // Stored as a plan for the work train to build, not laid directly.
        e = addPlan(level, wp.segment(), p, false, "admin");
        if (e != null) return e;
        // 7. train de travaux chargé de voies à poser
        e = spawnTrainOnTrack(BlockPos.containing(c.add(0, 0, -5)), "admin",
                new Vec3(0, 0, 1), new CarType[]{CarType.TRACK_LAYER, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        TrainState w = data.trains.get(data.nextTrainId - 1);
        // 64 track items for laying the branch.
        data.storageFor(w.id, 1).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));   // voies à poser
        w.phase = TrainState.Phase.DWELLING; w.timer = 20;
        // Home is the starting head position, as in demoWorksite.
        w.home = data.lines.get(w.lineId).spline().posAt(w.head);
        // Recomputes the work train's stops now that the plan exists.
        retrace(w, data.lines.get(w.lineId));
        LOG.info("[aiguillage] démo chantier : train #{} arrêts {}", w.id, data.lines.get(w.lineId).stations);
        return null;
    }

/*
 * Builds demonstration scenes around a player on the server. Each demo lays straight track or a
 * hill, spawns a train and then adjusts the newest train's state in the saved data. Every demo
 * returns null on success and otherwise passes up the first non-null error string from placing,
 * planning or spawning, so no later step runs after a failure. The freight demo stores its train
 * id in a field, and demoFreightSetup finishes that demo once every car entity of the train
 * appears in live. Positions are offsets from the player's block, and the Vec3 origins are shifted
 * by 0.5 to the block centre.
 */

    /**
     * Démo tunnel : colline en ellipsoïde devant le joueur, voie d'approche, tracé planifié en
     * tunnel et train tunnelier approvisionné en rails et voussoirs.
     */
    @Nullable
    public String demoTunnel(ServerPlayer player) {
        ServerLevel level = level();
        // b is the centre of the player's block at foot height, and all demo geometry is placed
        // along +z from it.
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // g is the ground layer under the player, and the hill is filled from g+1 upward.
        int g = o.getY() - 1; BlockState stone = Blocks.STONE.defaultBlockState();
        // Half-ellipsoid hill: x spans ±16 and z spans 28..66 around a centre at z=47 with radius
        // 19, so columns with tx²+tz² ≥ 1 are skipped.
        for (int x = -16; x <= 16; x++) for (int z = 28; z <= 66; z++) {
            double tx = x / 16.0, tz = (z - 47) / 19.0;
            if (tx * tx + tz * tz >= 1) continue;
            // Column height falls off as 14·sqrt(1−r²). At the centre (x=0, z=47) top is g+14, and
            // at x=8, z=47 r² is 0.25, giving round(14·0.866)=12.
            int top = g + (int) Math.round(14 * Math.sqrt(1 - (tx * tx + tz * tz)));
            for (int y = g + 1; y <= top; y++) {
                // The top block is grass and the two below it dirt. Deeper down, a gravel band at
                // z 45..49 above g+5 and a sand band at z 55..57 replace stone.
                BlockState s = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : y > top - 3 ? Blocks.DIRT.defaultBlockState()
                        : z > 44 && z < 50 && y > g + 5 ? Blocks.GRAVEL.defaultBlockState()
                        : z > 54 && z < 58 ? Blocks.SAND.defaultBlockState() : stone;
                // Flag 2 only sends each change to clients, skipping neighbour updates for the
                // many blocks placed.
                level.setBlock(new BlockPos(o.getX() + x, y, o.getZ() + z), s, Block.UPDATE_CLIENTS);
            }
        }
        // The approach track runs from z-60 to z+25 on open ground and ends just before the hill,
        // which starts at z=28.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -30), b, b.add(0, 0, 25)), null, false);
        if (e != null) return e;
        Vec3 t0 = b.add(0, 0, 25), t1 = b.add(0, 0, 72);
        // The planned section runs from z+25 to z+72, across the whole hill. All four points lie
        // on one line, with the inner ones 15 blocks in from each end, so the section is straight.
        e = addPlan(level, new TrackSegment(-1, t0, t0.add(0, 0, 15), t1.add(0, 0, -15), t1), player, false, "admin");
        if (e != null) return e;
        // Relies on lastPlanTunnel describing the plan just added, so a plan that stays above
        // ground stops the demo here.
        if (!lastPlanTunnel) return "le tracé ne passe pas en tunnel";
        // The train starts at z+12 on the approach track facing +z. Index 0 is the borer, indices
        // 1 and 2 are material cars, and the work loco is at the back.
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 12)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TUNNEL_BORER, CarType.MATERIAL_CAR, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        // The newest train is read at nextTrainId-1 and taken as the one just spawned.
        var ts = data.trains.get(data.nextTrainId - 1);
        // Car index 1 is the first MATERIAL_CAR. It receives one stack of track and one of tunnel
        // segments.
        data.storageFor(ts.id, 1).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));
        data.storageFor(ts.id, 1).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
        ts.phase = TrainState.Phase.DWELLING; ts.timer = 20;
        // home is the point on the train's line spline at the head's current parameter.
        ts.home = data.lines.get(ts.lineId).spline().posAt(ts.head);
        demoTrain = ts.id;
        LOG.info("[tunnel] démo : train #{}, {} tronçons de tunnel", ts.id, data.plans.size());
        return null;
    }

    /**
     * Démo fret : voie droite, train diesel avec wagons minerai, trémie, citerne et couvert ;
     * le wagon couvert part chargé de marchandises.
     */
    @Nullable
    public String demoFreight(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // Straight track from z-70 to z+70, with the inner points at ±25.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -70), b.add(0, 0, -25), b.add(0, 0, 25), b.add(0, 0, 70)), null, false);
        if (e != null) return e;
        // Spawned at z+55 facing +z. Car indices run 0 diesel, 1 ore, 2 hopper, 3 tank, 4 boxcar.
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 55)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.DIESEL, CarType.ORE_CAR, CarType.HOPPER, CarType.TANK, CarType.BOXCAR});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        // Index 4 is the BOXCAR. Its storage gets 4 stacks of each of the four items, 16 stacks in
        // all.
        SimpleContainer bureau = data.storageFor(ts.id, 4);
        for (Item it : new Item[]{
                Items.IRON_INGOT, Items.BRICKS, Items.OAK_PLANKS, Items.GLASS})
            for (int k = 0; k < 4; k++) bureau.addItem(new ItemStack(it, 64));
        // Marks the loader setup as pending for this train. demoFreightSetup reads this id and
        // then clears it.
        demoFreight = ts.id;
        LOG.info("[fret] démo : train #{}", ts.id);
        return null;
    }

    /** Quais de démo : un chargeur à côté de chaque wagon de fret, une fois tout le train présent. */
    private void demoFreightSetup() {
        // Returns early until live has the train and every car slot is filled, so repeated calls
        // do nothing until the whole train is present.
        var cars = live.get(demoFreight);
        if (cars == null) return;
        for (var c : cars) if (c == null) return;
        ServerLevel level = level();
        for (var car : cars) {
            CarType t = car.carType();
            if (t.cargo() == CarType.Cargo.NONE) continue;
            // The loader goes 2.6 blocks east (+x) of the car centre, lateral to the track, which
            // runs along z.
            BlockPos pos = BlockPos.containing(car.getX() + 2.6, car.getY() - 0.2, car.getZ());
            // Tank cars get a fluid loader and the others a cargo loader. UNLOAD is true only for
            // the boxcar, so it is the single unloading stop.
            BlockState st = (t.isTank() ? ModBlocks.FLUID_LOADER.get() : ModBlocks.CARGO_LOADER.get())
                    .defaultBlockState().setValue(CargoLoaderBlock.UNLOAD, t == CarType.BOXCAR);
            level.setBlock(pos, st, Block.UPDATE_ALL);
            // A position whose block entity is not a CargoLoaderBlockEntity is left unfilled, and
            // the loop moves on to the next car.
            if (!(level.getBlockEntity(pos) instanceof CargoLoaderBlockEntity be)) continue;
            switch (t) {
                case ORE_CAR -> {
                    // Ore car loader: 9 stacks of raw iron, 6 of coal and 1 of oak logs, 16
                    // stacks.
                    for (int k = 0; k < 9; k++) be.items().addItem(new ItemStack(Items.RAW_IRON, 64));
                    for (int k = 0; k < 6; k++) be.items().addItem(new ItemStack(Items.COAL, 64));
                    be.items().addItem(new ItemStack(Items.OAK_LOG, 64));
                }
                // Hopper car loader: 12 stacks of wheat.
                case HOPPER -> { for (int k = 0; k < 12; k++) be.items().addItem(new ItemStack(Items.WHEAT, 64)); }
                // EXECUTE commits the fill of 16000 units of lava into the loader tank, whereas
                // SIMULATE would only test it.
                case TANK -> be.tank().fill(new FluidStack(
                        Fluids.LAVA, 16000),
                        IFluidHandler.FluidAction.EXECUTE);
                case BOXCAR -> { // le déchargeur vide par une trémie dans un coffre
                    // A hopper goes under the unloader and a chest east of that hopper. The hopper
                    // is then set again facing east, so it outputs into the chest.
                    level.setBlock(pos.below(), Blocks.HOPPER.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(pos.below().east(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(pos.below(), Blocks.HOPPER.defaultBlockState()
                            .setValue(HopperBlock.FACING,
                                    Direction.EAST), 3);
                }
                default -> {}
            }
            LOG.info("[fret] quai {} devant {} en {}", st.getBlock().getName().getString(), t, pos);
        }
        // Cleared only after the loop, so the setup runs once for each freight demo.
        demoFreight = -1;
    }

    /**
     * Passenger consist on 120 blocks of straight track, spawned at z+30 facing +z. The spawn
     * result is returned as is.
     */
    @Nullable
    public String demoGlass(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -20), b.add(0, 0, 20), b.add(0, 0, 60)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 30)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.LOCOMOTIVE, CarType.PASSENGER, CarType.COUCHETTE, CarType.PASSENGER});
    }

    /**
     * Same pattern with an E_LOCO and two passenger cars on 160 blocks of track, spawned at z+40.
     */
    @Nullable
    public String demoVectron(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -80), b.add(0, 0, -25), b.add(0, 0, 25), b.add(0, 0, 80)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 40)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.E_LOCO, CarType.PASSENGER, CarType.PASSENGER});
    }

    /** Rame TGV : motrice, trois remorques, motrice arrière. */
    @Nullable
    public String demoTgv(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // 200 blocks of straight track for the five-car set, which is spawned at z+60.
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -100), b.add(0, 0, -30), b.add(0, 0, 30), b.add(0, 0, 100)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 60)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TGV_POWER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER,
                        CarType.TGV_POWER_REAR});
    }

    /**
     * Voie de commerce : quatre tronçons droits, un embranchement planifié depuis la voie et un
     * train de marchandises garé. Les trois positions de points d'intérêt sont rendues dans out.
     */
    @Nullable
    public String demoCommerceTrack(ServerPlayer player, BlockPos[] out) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        // Four 100-block straight segments start at z0 = -60, 40, 140 and 240. Each one ends where
        // the next begins, so the line covers z-60..z+340.
        for (int k = 0; k < 4; k++) {
            double z0 = -60 + 100 * k;
            String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, z0), b.add(0, 0, z0 + 33), b.add(0, 0, z0 + 66),
                    b.add(0, 0, z0 + 100)), null, false);
            if (e != null) return e;
        }
        // The branch starts from the existing track near z+190, looked up in trackNet. A null
        // anchor means no track was found there.
        TrackPlanner.Anchor start = TrackPlanner.sideStart(trackNet, b.add(0, 0, 190), 0.0);
        if (start == null) return "embranchement : pas de départ sur la voie";
        // Planned toward a point 30 blocks east and 100 blocks further along than the start,
        // through the planner view. A failed plan returns its error.
        TrackPlanner.Plan plan = TrackPlanner.plan(plannerView(), start, b.add(30, 0, 290), 0.0, false,
                new TrackPlanner.Limits(200.0, 12.0, 0.2, 12, ""));
        if (!plan.ok()) return "embranchement : " + plan.error();
        String e = placeSegment(level, plan.segment(), null, false);
        if (e != null) return e;
        Vec3 branchEnd = plan.segment().p3;
        Vec3 branchDir = plan.segment().dirB();
        // décalage latéral de 4 blocs par rapport à l'embranchement
        Vec3 branchSide = new Vec3(branchDir.z, 0, -branchDir.x).normalize().scale(4);
        // out must hold at least three entries. It is written only after the branch is placed, so
        // earlier failures leave it untouched. Points 0 and 2 sit 4 blocks west of the main line,
        // near its start and its end.
        out[0] = BlockPos.containing(b.add(-4, 0, 15));
        // Point 1 lies 12 blocks back from the branch end, shifted sideways by branchSide.
        out[1] = BlockPos.containing(branchEnd.subtract(branchDir.scale(12)).add(branchSide));
        out[2] = BlockPos.containing(b.add(-4, 0, 325));
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 40)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.DIESEL, CarType.BOXCAR, CarType.BOXCAR, CarType.BOXCAR});
        if (e != null) return e;
        // The freight train spawned at z+40 is set to PARKED.
        data.trains.get(data.nextTrainId - 1).phase = TrainState.Phase.PARKED;
        return null;
    }

    /** Test d'abattage : arbres sur le tracé d'une voie et d'une route, puis décompte des blocs restants. */
    @Nullable
    public String demoTrees(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        // The grow helper places a configured feature from this registry at pos. It does nothing
        // when the key has no holder.
        var reg = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
        BiConsumer<ResourceKey<ConfiguredFeature<?, ?>>, BlockPos> grow =
                (key, pos) -> reg.getHolder(key).ifPresent(h -> h.value().place(level, level.getChunkSource().getGenerator(), level.random, pos));
        // Four trees go near the track line (x 0, 3, -2) and three near the road line (x 30, 32),
        // spaced along +z.
        grow.accept(TreeFeatures.OAK, o.offset(0, 0, 20));
        grow.accept(TreeFeatures.FANCY_OAK, o.offset(3, 0, 40));
        grow.accept(TreeFeatures.BIRCH, o.offset(-2, 0, 60));
        grow.accept(TreeFeatures.OAK, o.offset(0, 0, 80));
        grow.accept(TreeFeatures.OAK, o.offset(30, 0, 20));
        grow.accept(TreeFeatures.FANCY_OAK, o.offset(32, 0, 45));
        grow.accept(TreeFeatures.OAK, o.offset(30, 0, 70));
        // Baseline count over wide boxes: x±3 around the track and x 24..36 around the road, with
        // y 0..12 and z 0..95.
        int before = countTree(level, o.offset(-3, 0, 0), o.offset(3, 12, 95))
                + countTree(level, o.offset(24, 0, 0), o.offset(36, 12, 95));
        // Voie droite devant le joueur, route droite parallèle décalée de 30 en x.
        Vec3 rb = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, rb, rb.add(0, 0, 30), rb.add(0, 0, 60), rb.add(0, 0, 90)), null, false);
        if (e != null) return "voie : " + e;
        RoadManager roads = RoadManager.get();
        Vec3 ra = rb.add(30, 0, 0);
        // Without a RoadManager the road is skipped, and the road count then measures trees left
        // as they grew.
        if (roads != null) {
            e = roads.buildNow(level, new TrackSegment(-1, ra, ra.add(0, 0, 30), ra.add(0, 0, 60), ra.add(0, 0, 90)),
                    RoadType.NATIONALE, player);
            if (e != null) return "route : " + e;
        }
        int near = countTree(level, o.offset(-2, 0, 0), o.offset(2, 6, 90));   // emprise voie ±2
        int road = countTree(level, o.offset(25, 0, 0), o.offset(35, 6, 90));  // emprise route ±5
        // Crowns above the cleared gauge: y 7..20 over the track and y 5..20 over the road. Road
        // layers y 5 and 6 are therefore counted in both road and up.
        int up = countTree(level, o.offset(-2, 7, 0), o.offset(2, 20, 90))
                + countTree(level, o.offset(25, 5, 0), o.offset(35, 20, 90));
        String msg = String.format("[abattage] test : %d blocs d'arbre avant ; restent %d dans le gabarit de la voie, %d dans celui de la route, %d au-dessus (cimes)", before, near, road, up);
        LOG.info(msg);
        player.sendSystemMessage(Component.literal(msg));
        return null;
    }

    /**
     * Counts log- and leaf-tagged blocks in the inclusive box min..max. The cost grows with
     * volume; for example, the track gauge box is 5×7×91 = 3185 positions.
     */
    private static int countTree(ServerLevel level, BlockPos min, BlockPos max) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) n++;
        }
        return n;
    }

    /**
     * Straight 200-block track with the caller's cars spawned at z+60 facing +z. The varargs array
     * goes to spawnTrainOnTrack unchanged.
     */
    @Nullable
    public String demoConsist(ServerPlayer player, CarType... cars) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -100), b.add(0, 0, -30), b.add(0, 0, 30), b.add(0, 0, 100)), null, false);
        if (e != null) return e;
        return spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 60)), "admin", new Vec3(0, 0, 1), cars);
    }

    /**
     * Three-car consist on 120 blocks of track at z+30. It is then set to DWELLING with a timer of
     * 12000, far longer than the 20 the tunnel demos use.
     */
    @Nullable
    public String demoLyon(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition();
        Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        String e = placeSegment(level, new TrackSegment(-1, b.add(0, 0, -60), b.add(0, 0, -20), b.add(0, 0, 20), b.add(0, 0, 60)), null, false);
        if (e != null) return e;
        e = spawnTrainOnTrack(BlockPos.containing(b.add(0, 0, 30)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.MPL75_CAB, CarType.MPL75_MID, CarType.MPL75_CAB_REAR});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        ts.phase = TrainState.Phase.DWELLING;
        ts.timer = 12000;
        return null;
    }

    /**
     * Démo tunnel en voie double : colline plus large, voie double d'approche, tracé double
     * planifié en tunnel et train tunnelier sur la voie de gauche.
     */
    @Nullable
    public String demoTunnelDouble(ServerPlayer player) {
        ServerLevel level = level();
        BlockPos o = player.blockPosition(); Vec3 b = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        int g = o.getY() - 1; BlockState stone = Blocks.STONE.defaultBlockState();
        // Wider, rounder hill: radius 22 on both axes around z=48 (z 26..70), up to 17 high. At
        // x=11, z=48, r² is 0.25, so top is g+round(17·0.866)=g+15. Only grass, dirt and stone are
        // used.
        for (int x = -22; x <= 22; x++) for (int z = 26; z <= 70; z++) {
            double tx = x / 22.0, tz = (z - 48) / 22.0;
            if (tx * tx + tz * tz >= 1) continue;
            int top = g + (int) Math.round(17 * Math.sqrt(1 - (tx * tx + tz * tz)));
            for (int y = g + 1; y <= top; y++) {
                BlockState s = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : y > top - 3 ? Blocks.DIRT.defaultBlockState() : stone;
                level.setBlock(new BlockPos(o.getX() + x, y, o.getZ() + z), s, Block.UPDATE_CLIENTS);
            }
        }
        // half is passed to both double-track calls, and the spawn uses x-half for the left track.
        double half = 2.1;
        // Double approach track from z-50 to z+25.
        String e = placeDouble(level, new TrackSegment(-1, b.add(0, 0, -50), b.add(0, 0, -25), b, b.add(0, 0, 25)),
                half, null, false);
        if (e != null) return e;
        Vec3 t0 = b.add(0, 0, 25), t1 = b.add(0, 0, 76);
        // Planned double section from z+25 to z+76 over the hill, with the inner points 17 blocks
        // in from each end.
        e = addPlanDouble(level, new TrackSegment(-1, t0, t0.add(0, 0, 17), t1.add(0, 0, -17), t1), half, player, false, "admin");
        if (e != null) return e;
        if (!lastPlanTunnel) return "le tracé ne passe pas en tunnel";
        e = spawnTrainOnTrack(BlockPos.containing(b.add(-half, 0, 12)), "admin", new Vec3(0, 0, 1),
                new CarType[]{CarType.TUNNEL_BORER, CarType.MATERIAL_CAR, CarType.MATERIAL_CAR, CarType.WORK_LOCO});
        if (e != null) return e;
        var ts = data.trains.get(data.nextTrainId - 1);
        for (int car = 1; car <= 2; car++) { // les deux wagons de matériaux
            // Each material car gets one stack of track and two stacks of tunnel segments.
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 64));
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
            data.storageFor(ts.id, car).addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
        }
        ts.phase = TrainState.Phase.DWELLING; ts.timer = 20;
        ts.home = data.lines.get(ts.lineId).spline().posAt(ts.head);
        demoTrain = ts.id;
        LOG.info("[tunnel] démo voie double : train #{}, {} tronçons planifiés", ts.id, data.plans.size());
        return null;
    }

/*
 * Runs the server side of work trains and demo commands. Each workTick looks for a planned segment
 * touching the track end on the side of the train's track-laying car. It then gates on speed,
 * loaded chunks and materials held in the storage cars, advances a per-train Work progress and
 * commits the track once progress reaches the segment length. Tunnel plans go through boreTick
 * instead. The work, starved, idleAtEnd and boreCells maps are all keyed by train id or plan id,
 * and woodSink is set only around commitSegment calls.
 */

    /** Chantier en cours d'un train (non persisté). */
    private static final class Work {
        /**
         * When workTick picks a plan whose id differs from planId, progress and segs are both
         * reset to zero.
         */
        int planId = -1;           // tronçon visé (-1 = aucun)
        double progress;           // avancement en m
        long nextMsg;              // anti-spam des messages
        int segs;                  // voussoirs déjà consommés (tunnel)
    }

    /** Démo : manœuvre l'aiguillage près du joueur ; null si réussi, sinon
     *  le message d'échec. */
    @Nullable
    public String demoLever(ServerPlayer p) {
        BlockPos b = p.blockPosition();
        // Targets a fixed offset from the player's block, floored by containing: a player at x=10,
        // z=5 gives x=7.5→7 and z=45.5→45.
        var r = throwSwitch(BlockPos.containing(b.getX() - 2.5, b.getY(), b.getZ() + 40.5));
        LOG.info("[aiguillage] levier : {}", r.message());
        return r.ok() ? null : r.message();
    }

    /** Nombre total d'objets dans les wagons de matériaux. */
    private int stock(TrainState t) {
        // Adds up stack counts over every slot of every material car; empty slots add 0.
        int n = 0;
        for (SimpleContainer b : storages(t))
            for (int i = 0; i < b.getContainerSize(); i++)
                n += b.getItem(i).getCount();
        return n;
    }

    /** Démarrer/arrêter le train de la démo `test chantier` (sifflet). */
    @Nullable
    public String demoWhistle() {
        // With no demo running, demoTrain is -1, so the lookup fails and the usage hint is
        // returned.
        if (!data.trains.containsKey(demoTrain))
            return "Pas de démo en cours (/paxrail test chantier)";
        LOG.info("[chantier] démo #{} : sifflet -> {}", demoTrain,
            toggleService(demoTrain) ? "départ" : "arrêt");
        return null;
    }

    /** 20 voies dans le wagon de matériaux de la démo. */
    @Nullable
    public String demoRefill() {
        var t = data.trains.get(demoTrain);
        if (t == null) return "Pas de démo en cours (/paxrail test chantier)";
        // Fills the storage of car index 1 of the demo train.
        data.storageFor(t.id, 1)
            .addItem(new ItemStack(ModBlocks.TRACK_ITEM.get(), 20));
        return null;
    }

    /** Inventaires des wagons qui portent des matériaux de chantier. */
    private List<SimpleContainer> storages(TrainState t) {
        List<SimpleContainer> boxes = new ArrayList<>();
        for (int i = 0; i < t.cars.length; i++)
            if (t.cars[i].carriesWorkMaterial())
                boxes.add(data.storageFor(t.id, i));
        return boxes;
    }

    /** Affiche un avis aux joueurs à bord du train ou à moins de 32 blocs. */
    private void near(TrainState t, String msg) {
        Long next = nearMsg.get(t.id);
        // Throttles per train: once shown, nothing more is sent until 20 ticks have passed.
        if (next != null && ticks < next) return;
        // The stamp is set before the entity check, so the window restarts even when no cars are
        // loaded.
        nearMsg.put(t.id, ticks + 20L);
        TrainCarEntity[] cars = live.get(t.id);
        if (cars == null) return;
        Component c = Component.literal(msg);
        for (ServerPlayer pl : level().players()) {
            for (TrainCarEntity e : cars) {
                // A player counts as near when riding any car or within 32 blocks (1024 is 32
                // squared). The break sends the notice once per player, even if several cars
                // qualify.
                if (e != null && (pl.getVehicle() == e || pl.distanceToSqr(e) < 1024.0)) {
                    pl.displayClientMessage(c, true);
                    break;
                }
            }
        }
    }

    /** Une frappe de chantier pour chaque train de travaux : repère le tracé
     *  qui part du bout de voie, puis pose le tronçon ou le creuse en tunnel. */
    private void workTick() {
        // With no plans left, every train's progress is dropped.
        if (data.plans.isEmpty()) work.clear();
        ServerLevel level = level();
        TrainMotion.Params p = params();
        for (TrainState t : data.trains.values()) {
            int li = -1;                        // index du poseur de voie en bout de train
            // The front car is tested first, so a train with a layer at both ends works from the
            // front.
            if (t.cars[0].isTrackLayer()) li = 0;
            else if (t.cars[t.cars.length - 1].isTrackLayer()) li = t.cars.length - 1;
            TrainCarEntity[] cars = live.get(t.id);
            // Pas de chantier sans poseur en bout, ni pendant le réapprovisionnement.
            if (li < 0 || resupplying.contains(t.id)) { work.remove(t.id); continue; }
            // Without loaded entities an all-null array stands in, so later indexing by li stays
            // in bounds.
            if (cars == null) cars = new TrainCarEntity[t.cars.length];
            RailLine line = data.lines.get(t.lineId);
            if (line == null || line.spline() == null) continue;
            Spline sp = line.spline();
            boolean front = li == 0;
            // Arc position of the layer's outer face. Front: head plus half of car 0, e.g. head
            // 100 and length 6 give 103. Rear: head minus the car's offset and its half length.
            // The result is clamped into the spline below.
            double sTip = front ? t.head + t.cars[0].length / 2.0
                : t.head - t.offset(li, p.gap()) - t.cars[li].length / 2.0;
            Vec3 tip = sp.posAt(Math.max(0, Math.min(sp.length(), sTip)));
            // Le chantier part du bout de la ligne, ou de la pointe du train
            // s'il est arrêté à la gare de chantier.
            Vec3 end = sp.posAt(front ? sp.length() : 0);
            if ("⚒ Chantier".equals(line.stationAt(t.head))) end = tip;
            // Beyond WORK_REACH of that end, the train is not at the worksite.
            if (end.distanceTo(tip) > RailConfig.WORK_REACH.get()) { work.remove(t.id); continue; }
            PlannedTrack pl = null;
            boolean fromP0 = true;
            for (PlannedTrack c : data.plans.values()) {
                // Takes the first plan with either endpoint within 2.6 blocks, testing p0 before
                // p3. fromP0 records which end building starts from.
                if (c.seg().p0.distanceTo(end) < 2.6) { pl = c; fromP0 = true; break; }
                if (c.seg().p3.distanceTo(end) < 2.6) { pl = c; fromP0 = false; break; }
            }
            if (pl == null) {
                // Aucun tracé ne part de ce bout : avertir les joueurs proches.
                work.remove(t.id);
                // putIfAbsent keeps the tick of the first idle check.
                idleAtEnd.putIfAbsent(t.id, ticks);
                // With no plans at all, best stays at MAX_VALUE, and the distance notice below
                // never fires.
                double best = Double.MAX_VALUE;
                for (PlannedTrack c : data.plans.values())
                    best = Math.min(best, Math.min(c.seg().p0.distanceTo(end),
                        c.seg().p3.distanceTo(end)));
                // Checks whether a plan touches the opposite end instead. That notice takes
                // priority over the distance hint.
                Vec3 other = sp.posAt(front ? 0 : sp.length());
                boolean otherSide = false;
                for (PlannedTrack c : data.plans.values())
                    otherSide |= c.seg().p0.distanceTo(other) < 2.6
                        || c.seg().p3.distanceTo(other) < 2.6;
                if (otherSide) {
                    near(t, "§eTrain de travaux : le chantier part de l'AUTRE bout de la voie — " +
                        "le poseur de voie doit être de ce côté-là du train (clique sur le train " +
                        "près de ce bout avec le poseur pour l'y atteler)");
                } else if (best < 400.0) {
                    near(t, String.format("§eTrain de travaux : aucun tracé ne part de ce bout de " +
                        "voie (le plus proche à %.0f m) — commence le tracé sur le bout de la voie " +
                        "(anneau vert sur la carte)", best));
                }
                continue;
            }
            idleAtEnd.remove(t.id);
            Work w = work.computeIfAbsent(t.id, k -> new Work());
            if (w.planId != pl.id()) { w.planId = pl.id(); w.progress = 0; w.segs = 0; }
            TrackSegment seg = pl.seg();
            double len = seg.length();
            // Le chantier n'avance qu'au pas.
            if (t.speed > 0.06) {
                tell(t, cars, w, "§eChantier : avance au pas (moins de 4 km/h) pour poser la voie");
                continue;
            }
            // Garde chargés les chunks du tronçon (et de son jumeau), toutes les 20 frappes.
            if (ticks % 20L == 0L) {
                WorkChunks.keep(level, seg);
                if (pl.partner() >= 0 && data.plans.get(pl.partner()) != null)
                    WorkChunks.keep(level, data.plans.get(pl.partner()).seg());
            }
            // Samples the segment every 8 units. One unloaded sample skips the whole tick, with pl
            // set to null as the flag.
            for (Vec3 q : seg.sample(8.0)) {
                if (!level.isLoaded(BlockPos.containing(q))) {
                    tell(t, cars, w, "§eChantier : la suite du tracé est trop loin (zone non chargée)");
                    pl = null;
                    break;
                }
            }
            if (pl == null) continue;
            if (pl.tunnel()) {
                boreTick(t, cars, li, w, pl, fromP0, level);
                continue;
            }
            TrackPlanner.Limits lim = limits();
            // Remblai du tronçon et de son éventuel jumeau.
            BlockState mat = fillState(seg.fill);
            TrackFill.Result r = TrackFill.compute(level, seg, trackNet,
                pl.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
            PlannedTrack twin = pl.partner() >= 0 ? data.plans.get(pl.partner()) : null;
            TrackFill.Result r2 = twin == null ? null : TrackFill.compute(level, twin.seg(), trackNet,
                twin.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
            // Obstacle creusable sur une voie simple : le tronçon est converti en tunnel.
            if (!r.ok() && twin == null && boreKind(level, r.obstacle()) < 3
                    && tunnelObstacle(level, seg) == null) {
                removePlan(pl.id());
                List<TrackSegment> parts = new ArrayList<>();
                for (TrackSegment part : TunnelBore.chunks(seg)) {
                    TrackSegment ns = part.withId(data.nextPlanId++).withFill(seg.fill);
                    data.plans.put(ns.id, new PlannedTrack(ns, pl.fill(), pl.nation(), true));
                    planNet.add(ns);
                    parts.add(ns);
                }
                PacketDistributor.sendToAllPlayers(new PlanSyncPayload(false, parts, new int[0],
                    workRequiredFlag()));
                data.setDirty();
                tell(t, cars, w, "§6Le tracé passe sous le relief : tronçon converti en tunnel " +
                    "— il faut le train tunnelier");
                continue;
            }
            if (r.ok() && (r2 == null || r2.ok())) {
                // Voie double : les deux tronçons sont payés ensemble.
                int rails = cost(seg) + (twin == null ? 0 : cost(twin.seg()));
                int fillN = r.fill().size() + (r2 == null ? 0 : r2.fill().size());
                Item track = ModBlocks.TRACK_ITEM.get();
                Item fillItem = mat.getBlock().asItem();
                // Les matériaux sont pris dans les wagons.
                List<SimpleContainer> boxes = new ArrayList<>();
                for (int i = 0; i < t.cars.length; i++)
                    if (t.cars[i].carriesWorkMaterial()) boxes.add(data.storageFor(t.id, i));
                int haveR = count(boxes, track);
                int haveF = fillN == 0 ? 0 : count(boxes, fillItem);
                String matName = mat.getBlock().getName().getString();
                // Materials are checked each tick but not taken, so a shortage freezes progress
                // without any cost.
                if (haveR < rails || haveF < fillN) {
                    // Matériaux insuffisants : le chantier attend.
                    starved.putIfAbsent(t.id, ticks);
                    tell(t, cars, w, String.format(
                        "§cMatériaux manquants : %d/%d voies ferrées%s — remplis les wagons de matériaux",
                        haveR, rails,
                        fillN > 0 ? String.format(", %d/%d %s", haveF, fillN, matName) : ""));
                    continue;
                }
                starved.remove(t.id);
                // Progress grows by half of BUILD_RATE per tick: with a rate of 1, a 40 m segment
                // needs 80 ticks.
                w.progress += RailConfig.BUILD_RATE.get() * 0.5;
                // Effets : gravier sur le front, bruits de pose toutes les 20 frappes.
                double at = fromP0 ? Math.min(w.progress, len) : Math.max(0, len - w.progress);
                Vec3 q = seg.posAt(at);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.GRAVEL.defaultBlockState()), q.x, q.y + 0.3, q.z, 10, 0.7, 0.1, 0.7, 0.05);
                if (ticks % 20L == 0L) {
                    level.playSound(null, tip.x, tip.y + 0.5, tip.z, SoundEvents.ANVIL_PLACE,
                        SoundSource.BLOCKS, 0.7f, 1.45f + 0.15f * (float) Math.random());
                    level.playSound(null, tip.x, tip.y + 0.5, tip.z, SoundEvents.CHAIN_PLACE,
                        SoundSource.BLOCKS, 0.6f, 0.8f);
                }
                if (w.progress < len) {
                    tell(t, cars, w, String.format(
                        "§6Chantier : %.0f / %.0f m  §7·  %d voies%s",
                        w.progress, len, rails, fillN > 0 ? ", " + fillN + " " + matName : ""));
                    continue;
                }
                // Tronçon fini : consommer les matériaux et poser la voie.
                take(boxes, track, rails);
                if (fillN > 0) take(boxes, fillItem, fillN);
                removePlan(pl.id());
                // Items handed back during the commits are offered to each storage box in turn,
                // stopping once the stack is fully placed. woodSink is cleared right after, so it
                // only applies during these commits.
                woodSink = st -> {                   // objets rendus -> wagons
                    for (SimpleContainer b : boxes) {
                        st = b.addItem(st);
                        if (st.isEmpty()) return;
                    }
                };
                commitSegment(level, seg, mat, r);
                if (twin != null) {                  // la deuxième voie
                    removePlan(twin.id());
                    commitSegment(level, twin.seg(), mat, r2);
                }
                woodSink = null;
                work.remove(t.id);
                // The message throttle field on this Work is reset before the completion notice;
                // the Work itself is already off the map.
                w.nextMsg = 0;
                tell(t, cars, w, String.format(twin != null
                    ? "§a✔ Voie double construite : %.0f m" : "§a✔ Voie construite : %.0f m", len));
                LOG.info("[chantier] train #{} : voie construite ({} m)", t.id, Math.round(len));
                level.playSound(null, q.x, q.y, q.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 1.2f);
            } else {
                // Reports the first segment's obstacle if it failed, otherwise the twin's.
                BlockPos o2 = !r.ok() ? r.obstacle() : r2.obstacle();
                tell(t, cars, w, String.format("§cChantier bloqué : obstacle en %d %d %d (%s)",
                    o2.getX(), o2.getY(), o2.getZ(),
                    level.getBlockState(o2).getBlock().getName().getString()));
            }
        }
    }

    /** Tunnelier : creuse le tronçon en tunnel au fil de l'avance, consomme
     *  les voussoirs au fur et à mesure, puis pose la voie une fois le
     *  tunnel fini. */
    private void boreTick(TrainState t, TrainCarEntity[] cars, int li, Work w,
                          PlannedTrack pl, boolean fromP0, ServerLevel level) {
        TrackSegment seg = pl.seg();
        double len = seg.length();
        // Only a borer in the layer slot can dig; a plain track layer stops here every tick.
        if (!t.cars[li].isBorer()) {
            tell(t, cars, w, "§cTracé en tunnel : il faut un tunnelier en bout du train " +
                "de travaux (le poseur de voie ne creuse pas)");
            return;
        }
        List<SimpleContainer> boxes = storages(t);
        Item track = ModBlocks.TRACK_ITEM.get();
        Item vous = ModBlocks.TUNNEL_SEGMENT.get();
        PlannedTrack twin = pl.partner() >= 0 ? data.plans.get(pl.partner()) : null;
        // Profil simple, ou profil commun d'une paire de voies.
        TunnelBore.Profile prof = twin == null ? TunnelBore.SINGLE : pairProfile(seg, twin.seg());
        // Ring count is the length rounded up, times tracks: 30.4 m gives 31 single or 62 double.
        int perM = twin == null ? 1 : 2;     // 1 voussoir/m solo, 2/m double
        int rails = cost(seg) + (twin == null ? 0 : cost(twin.seg()));
        int needV = (int) Math.ceil(len) * perM;
        // Avance par frappe ; les voussoirs suivent le front.
        double step = RailConfig.BUILD_RATE.get() * (twin == null ? 0.2 : 0.13);
        double np = Math.min(len, w.progress + step);
        // Rings owed this tick cover every metre started up to np, capped at needV, minus those
        // already taken. Single track from 0 with a 0.2 step gives np 0.2 and min(31,1)−0=1. Later
        // ticks owe 0 until np reaches 1.0, then 1 again.
        int voussoirs = Math.min(needV, ((int) Math.floor(np) + 1) * perM) - w.segs;
        int haveR = count(boxes, track);
        int haveV = count(boxes, vous);
        // The full rail count must be aboard on every tick, though rails are taken only at the
        // end.
        if (haveR < rails || haveV < Math.max(0, voussoirs)) {
            starved.putIfAbsent(t.id, ticks);
            tell(t, cars, w, String.format(
                "§cTunnel : matériaux manquants — %d/%d voies ferrées, %d/%d voussoirs " +
                "(anneau suivant)", haveR, rails, haveV, Math.max(1, voussoirs)));
            return;
        }
        starved.remove(t.id);
        // Cellules à creuser, calculées une fois par tronçon.
        List<TunnelBore.Cell> profile = boreCells.computeIfAbsent(pl.id(),
            k -> portalCells(level, seg, prof));
        // A from of -1 on the first tick also covers cells at distance 0 or less, at the portal.
        double from = w.progress <= 0 ? -1 : w.progress;  // première frappe : inclut le portail
        for (TunnelBore.Cell c : profile) {
            // Converts the cell's position to a distance from the building start when working from
            // p3.
            double key = fromP0 ? c.s() : len - c.s();
            if (key <= from) continue;                      // déjà creusé
            // Cells past the new front wait, except once np reaches the length, when all remaining
            // cells are dug.
            if (key > np && np < len) continue;             // front pas encore là
            if (!level.isLoaded(c.pos())) {
                tell(t, cars, w, "§eTunnel : la suite est trop loin (zone non chargée)");
                return;
            }
            String err = boreCell(level, c, boxes);
            if (err != null) {
                tell(t, cars, w, err);
                // On a failed cell, progress is set just before it so the next tick retries it.
                // The return skips ring consumption for this tick.
                w.progress = Math.max(0.0, key - 0.01);  // reprendre à cette cellule
                return;
            }
        }
        if (voussoirs > 0) {               // voussoirs de la tranche creusée
            take(boxes, vous, voussoirs);
            w.segs += voussoirs;
        }
        w.progress = np;
        // Anime le tunnelier pendant 15 ticks.
        if (cars[li] != null) cars[li].markBoring(level.getGameTime() + 15);
        Vec3 face = seg.posAt(fromP0 ? Math.min(np, len) : Math.max(0, len - np));
        // Bruit de creusement toutes les 20 frappes ; poussière à chaque frappe.
        if (ticks % 20L == 0L)
            level.playSound(null, face.x, face.y + 2, face.z,
                SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.2f, 0.6f);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
            net.minecraft.core.particles.ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
            face.x, face.y + 2.4, face.z, 25, 1.4, 1.4, 1.4, 0.1);
        if (w.progress < len) {
            tell(t, cars, w, String.format(
                "§6⛏ Tunnel : %.1f / %.0f m  §7·  voussoirs %d  ·  voies %d",
                w.progress, len, haveV, haveR));
            return;
        }
        // Tunnel fini : remblai et pose de la voie.
        TrackPlanner.Limits lim = limits();
        BlockState mat = fillState(seg.fill);
        TrackFill.Result r = TrackFill.compute(level, seg, trackNet,
            pl.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
        TrackFill.Result r2 = twin == null ? null : TrackFill.compute(level, twin.seg(),
            trackNet, twin.fill() && lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
        // Once fully dug, progress stays at the length, so any obstacle or fill shortage is
        // retried every tick without redigging.
        if (!r.ok() || (r2 != null && !r2.ok())) {
            BlockPos o2 = !r.ok() ? r.obstacle() : r2.obstacle();
            tell(t, cars, w, String.format("§cTunnel : obstacle en %d %d %d (%s)", o2.getX(),
                o2.getY(), o2.getZ(), level.getBlockState(o2).getBlock().getName().getString()));
            return;
        }
        int fillN = r.fill().size() + (r2 == null ? 0 : r2.fill().size());
        if (fillN > 0 && count(boxes, mat.getBlock().asItem()) < fillN) {
            tell(t, cars, w, String.format("§cTunnel : remblai %d %s manquant", fillN,
                mat.getBlock().getName().getString()));
            return;
        }
        take(boxes, track, rails);
        if (fillN > 0) take(boxes, mat.getBlock().asItem(), fillN);
        // La voie est posée avec le revêtement de tunnel.
        boreCells.remove(pl.id());
        removePlan(pl.id());
        commitSegment(level, seg.withFill("paxrail:tunnel_lining"), mat, r);
        if (twin != null) {
            boreCells.remove(twin.id());
            removePlan(twin.id());
            commitSegment(level, twin.seg().withFill("paxrail:tunnel_lining"), mat, r2);
        }
        work.remove(t.id);
        LOG.info("[tunnel] train #{} : {} m de tunnel creusés", t.id, Math.round(len));
        level.playSound(null, face.x, face.y, face.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 0.9f);
    }

    private static BlockState fillState(String id) {
        // A null id is parsed as an empty string; an id that resolves to no block, or to air,
        // gives cobblestone.
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(id == null ? "" : id));
        return (b == null || b == Blocks.AIR ? Blocks.COBBLESTONE : b).defaultBlockState();
    }

/*
 * Keeps the live rail network on the server: coupling and uncoupling trains, driver controls, and
 * switching trains in and out of service, all working on the trains, lines and per-car contents
 * held in data. Each car's inventory, cargo tag and fluid tank are stored under carKey(trainId,
 * index), so any change to a train's car order is followed by remapCars to move those entries to
 * their new keys. Live car entities are tracked per train in live and re-set up whenever a train's
 * id or car order changes. After a state change, sendTrain pushes the train to nearby players and
 * data.setDirty marks it for saving.
 */

    /**
     * Sums the item across all containers; pairs with take, which does not report a shortfall, so
     * callers that need all n must check this first.
     */
    private static int count(List<SimpleContainer> boxes, Item item) {
        int n = 0;
        for (SimpleContainer b : boxes) n += b.countItem(item);
        return n;
    }

    /**
     * Removes up to n items, emptying matching stacks in container order; if fewer than n exist it
     * takes what is there and stops. The inner loop ends once n reaches 0, but setChanged still
     * runs on every container, touched or not.
     */
    private static void take(List<SimpleContainer> boxes, Item item, int n) {
        for (SimpleContainer b : boxes) {
            for (int i = 0; i < b.getContainerSize() && n > 0; i++) {
                ItemStack st = b.getItem(i);
                if (st.is(item)) {
                    int k = Math.min(n, st.getCount());
                    st.shrink(k);
                    n -= k;
                }
            }
            b.setChanged();
        }
    }

    /** Message de chantier en actionbar, cadencé (1 s), aux joueurs à bord ou à moins de 32 blocs. */
    private void tell(TrainState t, TrainCarEntity[] cars, Work w, String msg) {
        // Throttle: nextMsg is pushed 20 ticks ahead, so one message per second at most, and calls
        // in between are silently dropped.
        if (ticks < w.nextMsg) return;
        w.nextMsg = ticks + 20;
        // The log fires only when a sent message falls in the first 20 ticks of a 100-tick window,
        // so with the 20-tick throttle the demo train logs about once every five seconds.
        if (t.id == demoTrain && ticks % 100 < 20) LOG.info("[chantier] démo #{} : {}", t.id, msg);
        Component c = Component.literal(msg);
        for (ServerPlayer pl : level().players()) {
            for (TrainCarEntity e : cars) {
                // 1024 is 32 squared, since distanceToSqr returns a squared distance; the break
                // sends the message once per player even when several cars qualify.
                if (e != null && (pl.getVehicle() == e || pl.distanceToSqr(e) < 1024)) {
                    pl.displayClientMessage(c, true);
                    break;
                }
            }
        }
    }

    /** Re-mappe les trois maps de contenu (inventaires, cargos, réservoirs) de clé vers clé. */
    private void remapCars(Map<Long, Long> moves) {
        // Two phases: every source key is removed into these temporary maps before anything is
        // written back. A key can be both a source and a destination (in couple, A's car 0 may
        // move to index nb while A's car nb moves on), so writing directly would overwrite entries
        // that have not moved yet. Keys not in moves stay untouched, and moves must not send two
        // keys to the same destination.
        Map<Long, SimpleContainer> sto = new HashMap<>();
        Map<Long, CompoundTag> cg = new HashMap<>();
        Map<Long, FluidTank> fls = new HashMap<>();
        for (long from : moves.keySet()) {
            SimpleContainer box = data.storage.remove(from);
            if (box != null) sto.put(moves.get(from), box);
            CompoundTag tag = data.cargo.remove(from);
            if (tag != null) cg.put(moves.get(from), tag);
            FluidTank fl = data.fluids.remove(from);
            if (fl != null) fls.put(moves.get(from), fl);
        }
        data.fluids.putAll(fls); data.storage.putAll(sto); data.cargo.putAll(cg);
    }

    /**
     * Décrochage : coupe la rame en deux après la voiture {@code k}. Les voitures 0..k
     * restent au train d'origine, k+1.. deviennent un nouveau train garé sur la même voie,
     * placé (tête + offset) pile où elles étaient.
     * Les clés des contenus (inventaires, cargos, réservoirs) sont ré-indexées.
     * @return null si réussi, sinon un message pour le joueur.
     */
    @Nullable
    public String uncouple(int trainId, int k) {
        TrainState t = data.trains.get(trainId);
        if (t == null) return "Train inconnu";
        // Valid k runs from 0 to cars.length - 2, so both halves get at least one car; e.g. with 5
        // cars k = 1 keeps cars 0 and 1 and splits off 2, 3 and 4.
        if (k < 0 || k >= t.cars.length - 1) return "Pas d'attelage de ce côté (bout du train)";
        if (t.speed > 0.001) return "Arrête d'abord le train";
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return "Train sans voie";
        double gap = params().gap();
        // The id is taken only after every check has passed, so a refused uncouple consumes no
        // train id.
        int nb = data.nextTrainId++;
        CarType[] a = Arrays.copyOfRange(t.cars, 0, k + 1);
        CarType[] b = Arrays.copyOfRange(t.cars, k + 1, t.cars.length);
        // The split-off half gets its own auto-flagged line copying the points, open ends and
        // stations, so it follows the same geometry; couple deletes such auto lines when their
        // train is absorbed.
        RailLine bl = new RailLine("train-" + nb, t.nation);
        bl.auto = true;
        bl.points.addAll(l.points);
        bl.openStart = l.openStart; bl.openEnd = l.openEnd;
        for (RailLine.Station st : l.stations) bl.addStation(st.name(), st.s());
        TrainState tb = new TrainState(nb, bl.id, t.nation, b);
        // Putting the new head where car k+1's centre was makes the parked half appear exactly
        // where its cars stood.
        tb.head = t.head - t.offset(k + 1, gap);
        tb.dir = t.dir;
        tb.phase = TrainState.Phase.PARKED;
        // Ré-indexer les clés des voitures qui passent au nouveau train (k+1.. -> 0..).
        Map<Long, Long> moves = new HashMap<>();
        // Keys shift down by k+1: with k = 1, car 2 of the old train becomes car 0 of train nb.
        for (int i = k + 1; i < t.cars.length; i++)
            moves.put(RailSavedData.carKey(t.id, i), RailSavedData.carKey(nb, i - k - 1));
        remapCars(moves);
        TrainCarEntity[] cars = live.get(t.id);
        if (cars != null) {
            // The entity arrays are split at the same index as the car types, and each moved
            // entity is set up again under the new id and its new index.
            TrainCarEntity[] ca = Arrays.copyOf(cars, k + 1);
            TrainCarEntity[] cb = Arrays.copyOfRange(cars, k + 1, cars.length);
            for (int j = 0; j < cb.length; j++)
                if (cb[j] != null && !cb[j].isRemoved()) cb[j].setup(nb, j, b[j]);
            live.put(t.id, ca); live.put(nb, cb);
        }
        t.cars = a;
        t.phase = TrainState.Phase.PARKED;
        t.speed = 0; t.notch = 0;
        work.remove(t.id);
        data.lines.put(bl.id, bl);
        data.trains.put(nb, tb);
        broadcastLine(bl);
        // On resynchronise les deux trains autour du point de décrochage.
        Vec3 at = l.spline().posAt(t.head);
        sendTrain(t, params(), at, RailConfig.VIEW_DISTANCE.get() + 64);
        sendTrain(tb, params(), at, RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return null;
    }

    /** Bout d'un train : une des deux extrémités de la rame. */
    private record End(TrainState t, boolean front, Vec3 pos) {}

    /** Les deux extrémités (bouts de tête/queue) de la rame, en coordonnées. */
    private List<End> ends(TrainState t) {
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return List.of();
        Spline sp = l.spline();
        double gap = params().gap();
        double len = sp.length();
        // Front end is the head plus half of car 0's length, e.g. head 50 with a 10-long car gives
        // 55; the rear end is the last car's centre minus half its length. Both are clamped to the
        // spline's [0, length] range.
        double sF = t.head + t.cars[0].length / 2.0;
        double sR = t.head - t.offset(t.cars.length - 1, gap) - t.cars[t.cars.length - 1].length / 2.0;
        return List.of(
            new End(t, true, sp.posAt(Math.max(0, Math.min(len, sF)))),
            new End(t, false, sp.posAt(Math.max(0, Math.min(len, sR)))));
    }

    /**
     * Attelage : le bout de la voiture {@code carIndex} (0 = tête de la rame,
     * cars.length-1 = queue) s'attelle à un autre train arrêté dont un bout est à moins
     * de 4,5 m. Les deux rames fusionnent, alignées bout-à-bout, le train absorbé
     * disparaît. Les entités vivantes sont retissées.
     * @return null si réussi, sinon un message pour le joueur.
     */
    @Nullable
    public String couple(int trainId, int carIndex) {
        TrainState a = data.trains.get(trainId);
        if (a == null) return "Train inconnu";
        // For a one-car train, 0 and last are the same index, so both of its ends are tried below.
        int last = a.cars.length - 1;
        if (carIndex != 0 && carIndex != last)
            return "Clique sur la voiture de bout de train (sneak + clé) pour atteler";
        if (a.speed > 0.001) return "Arrête d'abord le train";
        // Le meilleur couple (extrémité de notre rame, extrémité d'un autre train).
        End best = null; End mine = null; double bd = 4.5;
        for (End ea : ends(a)) {
            // Keeps only the end matching the clicked car: the front end for car 0, the rear end
            // for the last car.
            if (ea.front() ? carIndex != 0 : carIndex != last) continue;
            for (TrainState b : data.trains.values()) {
                if (b == a) continue;
                for (End eb : ends(b)) {
                    double d = ea.pos().distanceTo(eb.pos());
                    if (d < bd) { bd = d; best = eb; mine = ea; }
                }
            }
        }
        if (best == null) return "Aucun véhicule à atteler à moins de 4 m de ce bout";
        TrainState b = best.t();
        if (b.speed > 0.001) return "L'autre train roule encore";
        // Compatibilité des rames.
        CarType.Family fa = a.cars[0].family(), fb = b.cars[0].family();
        // Same family couples, and CLASSIC couples with anything; two different non-CLASSIC
        // families are refused.
        if (fa != fb && fa != CarType.Family.CLASSIC && fb != CarType.Family.CLASSIC)
            return "Ces deux rames ne s'attellent pas ensemble";
        if (a.cars.length + b.cars.length > 24) return "24 véhicules maximum par train";
        if ((fa == CarType.Family.REGIO || fb == CarType.Family.REGIO)
                && a.cars.length + b.cars.length > 3)
            return "Une rame RER compte 3 voitures au maximum";
        RailLine la = data.lines.get(a.lineId);
        if (la == null || la.spline() == null) return "Train sans voie";
        Spline sp = la.spline();
        // The other train counts as on our track only if its touching end lies within 2.5 blocks
        // of the nearest point on A's spline.
        if (sp.posAt(sp.nearestS(best.pos())).distanceTo(best.pos()) > 2.5)
            return "L'autre train n'est pas sur la même voie";
        // Ordre des voitures de l'autre rame, à partir du bout qui touche la nôtre.
        int nb = b.cars.length;
        int[] order = new int[nb];
        // Front-to-front or rear-to-rear contact means B faces the opposite way to A, so each of
        // its car types is flipped; startAtB0 walks B from the touching end outward.
        boolean flip = mine.front() == best.front();
        boolean startAtB0 = best.front();
        for (int i = 0; i < nb; i++) order[i] = startAtB0 ? i : nb - 1 - i;
        CarType[] merged = new CarType[a.cars.length + nb];
        int[] newIndexOfB = new int[nb];
        int[] newIndexOfA = new int[a.cars.length];
        if (!mine.front()) {
            // Ajout à la queue : [A][B]
            System.arraycopy(a.cars, 0, merged, 0, a.cars.length);
            for (int i = 0; i < a.cars.length; i++) newIndexOfA[i] = i;
            for (int i = 0; i < nb; i++) {
                int bi = order[i];
                merged[a.cars.length + i] = flip ? b.cars[bi].flipped() : b.cars[bi];
                newIndexOfB[bi] = a.cars.length + i;
            }
        } else {
            // Ajout à la tête : [B…][A] (B passe devant, A derrière)
            for (int i = 0; i < nb; i++) {
                int bi = order[i];
                int ni = nb - 1 - i;
                merged[ni] = flip ? b.cars[bi].flipped() : b.cars[bi];
                newIndexOfB[bi] = ni;
            }
            for (int i = 0; i < a.cars.length; i++) {
                merged[nb + i] = a.cars[i];
                newIndexOfA[i] = nb + i;
            }
        }
        // Nouvelle tête : allonger A par l'avant avance la tête de l'offset des voitures de B.
        double gap = params().gap();
        // Adding in front moves the head forward by the offset of A's old car 0, which is now
        // index nb; adding at the tail leaves the head where it was.
        double head = mine.front() ? a.head + TrainState.offset(merged, nb, gap) : a.head;
        // The whole merged train must fit on A's spline: head no further than its length and last
        // car no lower than 0. Every check up to here returns before anything is changed, so a
        // refusal leaves both trains as they were.
        if (head > sp.length() || head - TrainState.offset(merged, merged.length - 1, gap) < 0)
            return "Pas assez de voie pour la rame attelée";
        // Ré-indexer les contenus (inventaires, cargos, réservoirs) des deux rames vers A.
        Map<Long, Long> moves = new HashMap<>();
        // In the tail case A's mapping is the identity; in the head case every A key moves up by
        // nb, which is why remapCars works in two phases.
        for (int i = 0; i < a.cars.length; i++)
            moves.put(RailSavedData.carKey(a.id, i), RailSavedData.carKey(a.id, newIndexOfA[i]));
        for (int i = 0; i < nb; i++)
            moves.put(RailSavedData.carKey(b.id, i), RailSavedData.carKey(a.id, newIndexOfB[i]));
        remapCars(moves);
        // Retisser les entités vivantes des deux rames dans l'ordre fusionné, sous l'id de A.
        TrainCarEntity[] la2 = live.remove(a.id);
        TrainCarEntity[] lb = live.remove(b.id);
        // If neither train had live entities, no entry is created for A.
        if (la2 != null || lb != null) {
            TrainCarEntity[] nl = new TrainCarEntity[merged.length];
            // The bounds checks on both array lengths guard against entity arrays that differ in
            // length from the car lists.
            if (la2 != null) for (int i = 0; i < la2.length && i < a.cars.length; i++) nl[newIndexOfA[i]] = la2[i];
            if (lb != null) for (int i = 0; i < lb.length && i < nb; i++) nl[newIndexOfB[i]] = lb[i];
            for (int i = 0; i < nl.length; i++)
                if (nl[i] != null && !nl[i].isRemoved()) nl[i].setup(a.id, i, merged[i]);
            live.put(a.id, nl);
        }
        a.cars = merged;
        a.head = head;
        a.speed = 0; a.notch = 0;
        a.phase = TrainState.Phase.PARKED;
        data.trains.remove(b.id);
        work.remove(a.id); work.remove(b.id);
        RailLine lbLine = data.lines.get(b.lineId);
        // Only auto lines, such as those made by uncouple, are deleted with the absorbed train; a
        // named line stays.
        if (lbLine != null && lbLine.auto) {
            data.lines.remove(lbLine.id);
            PacketDistributor.sendToAllPlayers(LineSyncPayload.removal(lbLine.id));
        }
        sendTrain(a, params(), sp.posAt(a.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return null;
    }

    /** Sens « cabine » mémorisé par train, détecté au poste de conduite (cabDirection). */
    private final Map<Integer, Integer> senseCab = new HashMap<>();

    /**
     * Saisie de conduite côté serveur. Actions : 1 accélère, 2 freine graduellement,
     * 3 urgence (désengage de l'auto), 4 inverse le sens, 5 bascule auto/manuel, 6 klaxon,
     * 7 change de place, 8 tir, 10 allume ou éteint le moteur.
     * Hors changement de place et tir, seul un joueur au poste de conduite agit.
     */
    public void driverInput(ServerPlayer player, int action) {
        // Seat changes (7) and firing (8) need only a seat in a car; every other action also needs
        // the driver's position and permission over the train's nation.
        if (!(player.getVehicle() instanceof TrainCarEntity e)) return;
        if (action == 7) { // changer de place
            int s = e.switchSeat(player);
            player.displayClientMessage(Component.literal(s < 0
                    ? "Aucune autre place libre dans cette voiture"
                    : "Place : " + Seats.role(e.carType(), s)), true);
            return;
        }
        if (action == 8) { // tir de l'équipage
            WeaponSystem.fire(level(), player, e);
            return;
        }
        int cabDir = e.cabDirection(player); // 0 = pas au poste de conduite
        if (cabDir == 0) return;
        TrainState t = data.trains.get(e.trainId());
        if (t == null) return;
        if (!NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(Component.literal("Ce train appartient à " + NationsHook.get().displayName(t.nation)), true);
            return;
        }
        // 0.001 is the same standstill threshold used by couple and uncouple.
        boolean stopped = t.speed < 0.001;
        switch (action) {
            case 5 -> { // bascule auto ↔ manuel
                if (t.phase != TrainState.Phase.MANUAL) {
                    t.phase = TrainState.Phase.MANUAL;
                    t.notch = 0;
                    player.displayClientMessage(Component.literal(
                            "Conduite manuelle : Z/W traction, S frein, Espace urgence"), true);
                } else {
                    // Returning to autopilot sets DWELLING with timer 60 when stopped, or 1 when
                    // moving.
                    t.notch = 0;
                    t.phase = TrainState.Phase.DWELLING;
                    t.timer = stopped ? 60 : 1;
                    player.displayClientMessage(Component.literal(
                            "Pilote automatique : desserte de gare en gare"), true);
                }
            }
            case 3 -> { // urgence
                if (t.phase == TrainState.Phase.PARKED) return;
                t.phase = TrainState.Phase.MANUAL;
                // -4 is the emergency notch; only actions 3 and 10 set it, because gradual braking
                // below stops at -3.
                t.notch = -4;
            }
            case 2 -> { // frein gradué
                if (t.phase == TrainState.Phase.PARKED) return;
                if (t.phase != TrainState.Phase.MANUAL) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                // Each press lowers the notch by one, floored at -3: 2 becomes 1, and -3 stays -3.
                t.notch = Math.max(-3, t.notch - 1);
            }
            case 1 -> {
                if (t.phase == TrainState.Phase.PARKED) {
                    player.displayClientMessage(Component.literal(
                            "Moteur éteint : appuie sur I pour démarrer le train"), true);
                    return;
                }
                boolean takeOver = t.phase != TrainState.Phase.MANUAL;
                if (takeOver) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                // À l'arrêt, le premier cran pris à la reprise en main ou depuis une autre
                // cabine met le train dans le sens de cette cabine.
                if (t.notch <= 0 && stopped
                        && (takeOver || !Integer.valueOf(cabDir).equals(senseCab.get(t.id)))) {
                    t.dir = cabDir;
                }
                senseCab.put(t.id, cabDir);
                // From emergency (-4) one press goes to -3, then each press adds one up to 4: 3
                // becomes 4, and 4 stays 4.
                t.notch = t.notch <= -4 ? -3 : Math.min(4, t.notch + 1);
            }
            case 4 -> { // inverser le sens : à l'arrêt seulement, remet le cran de traction à zéro
                if (!stopped) {
                    player.displayClientMessage(Component.literal(
                            "Arrête le train avant d'inverser le sens"), true);
                    return;
                }
                if (t.phase != TrainState.Phase.MANUAL) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                t.dir = -t.dir;
                // A positive notch is cleared but a braking notch is kept, so the train does not
                // start off in the new direction.
                if (t.notch > 0) t.notch = 0;
                senseCab.put(t.id, cabDir);
                player.displayClientMessage(Component.literal(
                        t.dir == cabDir ? "Sens : marche avant" : "Sens : marche arrière"), true);
            }
            case 6 -> { // klaxon / cloche
                // Chaque famille a son avertisseur : cloche de tram, trompe de fret pour les
                // locos diesel, de chantier et armées, sifflet sinon. Tonalité plus grave
                // pour le TGV, plus aiguë pour RER, métro et Flirt.
                String horn = switch (e.carType().family()) {
                    case TRAM -> "tram_bell";
                    // Inside the non-tram branch the choice goes by car type, not family: the
                    // listed locomotives get the freight horn, all others the loco horn.
                    default -> switch (e.carType()) {
                        case DIESEL, WORK_LOCO, ARM_LOCO -> "horn_freight";
                        default -> "horn_loco";
                    };
                };
                float hp = switch (e.carType().family()) {
                    case TGV -> 0.9f;
                    case REGIO, METRO, FLIRT -> 1.2f;
                    default -> 1f;
                };
                level().playSound(null, e.getX(), e.getY(), e.getZ(),
                    SoundEvent.createVariableRangeEvent(PaxRail.id(horn)), SoundSource.NEUTRAL,
                    0.85f, hp);
                // The horn changes no train state, so it returns before the resync and save below.
                return;
            }
            case 10 -> { // allumage (I) : démarrer le moteur et (ré)entamer le service
                if (t.phase == TrainState.Phase.PARKED) {
                    // A parked work train is started through toggleService, which also records its
                    // home point; any other parked train goes straight to manual driving.
                    if (workDir(t) != 0) { // train de chantier : la remise en service amorce le départ
                        toggleService(t.id);
                        player.displayClientMessage(Component.literal(
                            "Moteur démarré : le train de chantier part vers le chantier"), true);
                    } else { // redémarrage direct en conduite manuelle
                        t.phase = TrainState.Phase.MANUAL; t.notch = 0;
                        player.displayClientMessage(Component.literal(
                            "Moteur démarré : conduite manuelle (Z/W), M pour le pilote automatique"), true);
                    }
                } else if (!stopped) {
                    // Pressing while moving only sets emergency braking; a second press once
                    // stopped parks the train in the final branch.
                    t.phase = TrainState.Phase.MANUAL; t.notch = -4;
                    player.displayClientMessage(Component.literal(
                        "Freinage : le moteur s'éteindra à l'arrêt (appuie de nouveau)"), true);
                } else {
                    t.phase = TrainState.Phase.PARKED; t.notch = 0;
                    player.displayClientMessage(Component.literal("Moteur éteint : train garé"), true);
                }
                data.setDirty();
            }
            // Unknown action codes do nothing and skip the resync.
            default -> {
                return;
            }
        }
        // All state-changing actions end here, sending the updated train to players around its
        // head.
        RailLine l = data.lines.get(t.lineId);
        if (l != null && l.spline() != null)
            sendTrain(t, params(), l.spline().posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
    }

    /** Rame motorisée ? (au moins une voiture avec cabine). */
    public static boolean hasTraction(TrainState t) {
        for (CarType c : t.cars) if (c.hasCab()) return true;
        return false;
    }

    /**
     * Bouton service : garer un train ou le reprendre en pilote automatique.
     * Un train garé sans voiture à cabine ne peut pas être remis en service.
     * @return l'état résultant (true = en service).
     */
    public boolean toggleService(int trainId) {
        TrainState t = data.trains.get(trainId);
        // An unknown train or a parked train with no cab car returns false, which callers read as
        // "not in service".
        if (t == null || (!hasTraction(t) && t.phase == TrainState.Phase.PARKED)) return false;
        if (t.phase == TrainState.Phase.PARKED) {
            t.phase = TrainState.Phase.DWELLING; t.timer = 60;
            // Train de chantier qui repart : son point de départ est mémorisé ici.
            RailLine hl = data.lines.get(t.lineId);
            // For a work train, the head position at restart becomes its home, and its homing and
            // idle-at-end entries are cleared.
            if (workDir(t) != 0 && hl != null && hl.spline() != null) {
                t.home = hl.spline().posAt(t.head);
                homing.remove(t.id); idleAtEnd.remove(t.id);
            }
        } else {
            // Any phase other than PARKED, including a moving manual train, is parked directly.
            t.phase = TrainState.Phase.PARKED;
        }
        RailLine l = data.lines.get(t.lineId);
        if (l != null && l.spline() != null)
            sendTrain(t, params(), l.spline().posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return t.phase != TrainState.Phase.PARKED;
    }

    public void removeLine(String id) {
        // Train ids are collected into a list before any removal, so removeTrain never runs while
        // data.trains is being streamed.
        data.trains.values().stream().filter(t -> t.lineId.equals(id)).map(t -> t.id).toList()
            .forEach(this::removeTrain);
        data.lines.remove(id);
        PacketDistributor.sendToAllPlayers(LineSyncPayload.removal(id));
        data.setDirty();
    }

}
