/*
 * Keeps the server-side rail world: laid segments in the saved data, rails detected from placed
 * blocks through blockRails, planned tracks, and trains bound to their own RailLine. Every change
 * to track goes into trackNet or planNet, adds the positions it touches to pendingChanges, is
 * broadcast to all players as a segment or plan payload, and ends with data.setDirty so it is
 * saved. Trains are TrainState entries keyed by id, each with a line stored under "train-<id>",
 * and the `live` map mirrors their cars once they exist as entities. Tunnel planning and boring
 * classify each block with boreKind and rewrite it according to the cell's zone.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.network.SegmentSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class RailManager {

    /**
     * Saved state shared by every method here: segments, plans, trains, lines and the id counters.
     * Each mutation is followed by setDirty so it gets written out.
     */
    private final RailSavedData data;

    /**
     * Train id to its car entities, indexed like TrainState.cars; addCar keeps the array length
     * equal to the car count.
     */
    private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();

    /**
     * Graph of laid segments, used for nearest-track and endpoint queries; planned tracks are kept
     * apart in planNet.
     */
    public final TrackNet trackNet = new TrackNet();

    /**
     * True only while removeSegment clears beds, so onBedRemoved reached during that clearing
     * returns at once instead of removing further segments.
     */
    private boolean removingBeds;
    /** Détection des rails posés en bloc. */
    final BlockRailNet blockRails;

    /** Positions touchées par un changement de voie, à retraiter. */
    private final Set<Long> pendingChanges = new HashSet<>();
    private static final Logger LOG = LogUtils.getLogger();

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
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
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
            level.setBlock(b.offset(0, 0, z), rail, 3);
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

    /**
     * Graph of planned tracks, kept apart from laid track.
     */
    public final TrackNet planNet = new TrackNet();
    public static final String TUNNEL_FILL = "paxrail:tunnel_lining";
    /**
     * Whether the last accepted addPlan call became a tunnel.
     */
    public boolean lastPlanTunnel;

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

}
