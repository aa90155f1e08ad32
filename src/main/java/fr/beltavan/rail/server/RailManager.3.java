/*
 * Keeps the server's rail state and changes it. Built track lives in trackNet and data.segments,
 * plans in planNet and data.plans, and switch settings in data.switches; every change updates both
 * the net and the saved map and then calls setDirty. Building runs through placeSegment: TrackFill
 * checks the route, a tunnel may be bored, a survival player is charged, existing track is split
 * at both endpoints, and commitSegment writes the blocks and sends the new segment to clients.
 * Switch throws and itinerary edits make automatic trains retrace. Two fields, markTunnel and
 * woodSink, are set only for the length of one placement and then cleared.
 */
package fr.beltavan.rail.server;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.core.TreeFeller;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.network.SegmentSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class RailManager {
    private final RailSavedData data;
    /**
     * Chunk length for tunnel plans: addPlanDouble cuts each rail into ceil(longest/6) pieces, so
     * a 20-block pair becomes 4 pieces per rail.
     */
    private static final double CHUNK_LEN = 6.0;

    public final TrackNet trackNet = new TrackNet();

    final BlockRailNet blockRails;

    /**
     * Packed BlockPos keys sampled every 6 blocks along segments that were created or split.
     */
    private final Set<Long> pendingChanges = new HashSet<>();

    /**
     * Planned segments, kept in step with data.plans; their ids come from nextPlanId, not
     * nextSegmentId.
     */
    public final TrackNet planNet = new TrackNet();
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

    public interface FreightCargo {
        boolean open(ServerPlayer player, TrainState train, int carIndex);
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
        for (BlockPos p : r.fill()) level.setBlock(p, mat, 2);
        BlockState bed = ModBlocks.TRACK_BED.get().defaultBlockState();
        for (Map.Entry<BlockPos, Integer> e : r.beds().entrySet()) {
            BlockPos p = e.getKey();
            if (!level.isLoaded(p)) continue;
            BlockState st = level.getBlockState(p);
            int h = e.getValue();
            if (st.getBlock() instanceof TrackBedBlock) {
                if (st.getValue(TrackBedBlock.HEIGHT) < h)
                    level.setBlock(p, st.setValue(TrackBedBlock.HEIGHT, h), 2);
                continue;
            }
            if (!st.isAir() && !st.canBeReplaced()) continue;
            level.setBlock(p, bed.setValue(TrackBedBlock.HEIGHT, h), 3);
        }
        for (Vec3 q : seg.sample(6.0)) pendingChanges.add(BlockPos.containing(q).asLong());
        blockRails.touch(BlockPos.containing(seg.p0).asLong());
        blockRails.touch(BlockPos.containing(seg.p3).asLong());
        PacketDistributor.sendToAllPlayers(
                SegmentSyncPayload.add(List.of(seg), lim));
        data.setDirty();
    }
}
