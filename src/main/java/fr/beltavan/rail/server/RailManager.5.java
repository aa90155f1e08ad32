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
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Gestion du réseau de voies côté serveur : voies posées, projets de voie, trains de travaux
 * et scénarios de démonstration.
 */
public final class RailManager {

    /**
     * Persistent store for plans, trains, lines and train storage; every mutation here is followed
     * by setDirty so it gets saved.
     */
    private final RailSavedData data;
    /** Compteur de ticks du serveur. */
    private long ticks;
    /** Réseau des voies réellement posées. */
    public final TrackNet trackNet = new TrackNet();
    /** Réseau des projets de voie (pas encore construits). */
    public final TrackNet planNet = new TrackNet();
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

    /** Travail en cours d'un train de travaux. */
    private static final class Work {
        /**
         * -1 means no plan is assigned.
         */
        int planId = -1;
        double progress;
        long nextMsg;
        int segs;
    }

    /** Travail en cours par train (non sauvegardé). */
    private final Map<Integer, Work> work = new HashMap<>();
    /** Train → tick où il s'est trouvé à court de matériaux. */
    private final Map<Integer, Long> starved = new HashMap<>();
    /** Trains partis se faire ravitailler après une panne de matériaux. */
    private final Set<Integer> resupplying = new HashSet<>();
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

    /** Trains de travaux qui rentrent à leur point de départ. */
    private final Set<Integer> homing = new HashSet<>();
    /** Train de travaux → tick où il s'est arrêté sans rien à poser au bout du chantier. */
    private final Map<Integer, Long> idleAtEnd = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    /** Id du train de la dernière démonstration. */
    private int demoTrain = -1;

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
        level.setBlock(gare, ModBlocks.STATION.get().defaultBlockState(), 3);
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
            level.setBlock(g, ModBlocks.STATION.get().defaultBlockState(), 3);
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

}
