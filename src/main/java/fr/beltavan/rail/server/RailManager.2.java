/*
 * Runs the server side of the rail network: trains and their cars, automatic lines rebuilt from
 * laid track, vehicles stowed on cargo cars, item and fluid holds, and client sync. Track and
 * station edits queue positions in pendingChanges, and processTrackChanges later retraces only the
 * auto lines that pass near them. retrace rebuilds a line through buildLineAt, first along the
 * segment graph with a switch chooser and otherwise along a block chain, then attaches stations
 * and broadcasts the result. Persistent state lives in data and is marked dirty after each change.
 * live, work, homing, resupplying, pendingChanges and recenterAfter are memory only.
 */
package fr.beltavan.rail.server;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.LineSyncPayload;
import fr.beltavan.rail.network.TrainSyncPayload;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Réseau ferré côté serveur : trains, lignes auto tracées depuis les voies posées,
 * soutes des wagons et synchronisation des clients.
 */
public final class RailManager {

    /**
     * Tick counter that maybeRecenter compares against the deadlines stored in recenterAfter.
     */
    private long ticks;

    /**
     * Persistent state: trains, lines, tracks, stations, cargo, storage and fluids. Every mutation
     * in this class is followed by setDirty so that it gets saved.
     */
    private final RailSavedData data;
    /** Entités des wagons vivantes (serveur) par trainId */
    private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();

    /** Graphe des segments de voie */
    public final TrackNet trackNet = new TrackNet();
    /** Graphe par blocs des voies posées */
    final BlockRailNet blockRails;
    /**
     * Counts position packets sent by sendTrain, one for each player reached.
     */
    private long statPackets;

    /** Arrêts fret par nom de destination */
    private final Map<String, Vec3> freightStops = new HashMap<>();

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
}
