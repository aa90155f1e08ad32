/*
 * Keeps the server's player-made roads in two collections: works still being built ("plans") and
 * finished roads. Both are persisted in overworld saved data and mirrored in two TrackNet indexes
 * that are used for endpoint snapping and nearest-segment lookups. Creation first checks
 * territory, loaded chunks and layout obstacles. It then either records plans, cut at tunnel
 * boundaries, or builds at once and records a finished road. Machines then call findWork or
 * findBoreWork, then begin or beginBore, then report progress, and finish turns a completed plan
 * into a road. Each change to plans or roads marks the data dirty and sends a delta packet to all
 * players, while sendAll pushes the full state to one player.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.RoadBore;
import fr.beltavan.rail.core.RoadJunctions;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.RoadheaderEntity;
import fr.beltavan.rail.network.RoadSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Routes créées par le joueur : chantiers et réseau posé. */
public final class RoadManager {

    /**
     * Set by start and cleared by stop, so get returns null outside a running server.
     */
    private static RoadManager instance;

    private final MinecraftServer server;
    /**
     * Persistent store holding the plans map, the roads map and the nextId counter used for every
     * new segment id.
     */
    private final RoadSavedData data;

    /**
     * Holds the segments of plans only; each put into or removal from data.plans in this class is
     * paired with the same change here.
     */
    public final TrackNet planNet = new TrackNet();
    /**
     * Holds the segments of finished roads, kept in step with data.roads by addRoad.
     */
    public final TrackNet roadNet = new TrackNet();

    /** Profil de pose par chantier, calculé à la demande. */
    private final Map<Integer, List<RoadLayout.Column>> layouts = new HashMap<>();
    /** Longueur en tunnel du dernier ajout, en mètres. */
    public double lastTunnelMeters;

    /**
     * The two nets are filled from the saved plans and roads on every start, so lookups reflect
     * the persisted state from the first call.
     */
    private RoadManager(MinecraftServer server) {
        this.server = server;
        // computeIfAbsent creates empty saved data under this key when the world has none yet.
        this.data = server.overworld().getDataStorage()
                .computeIfAbsent(RoadSavedData.factory(), "paxroads");
        data.plans.values().forEach(p -> planNet.add(p.seg));
        data.roads.values().forEach(r -> roadNet.add(r.seg));
    }

    /**
     * Replaces any previous manager, discarding its caches.
     */
    public static void start(MinecraftServer server) { instance = new RoadManager(server); }
    public static void stop() { instance = null; }
    @Nullable public static RoadManager get() { return instance; }

    public ServerLevel level() { return server.overworld(); }

    /** Vue du réseau pour le tracé : routes posées d'abord, puis chantiers. */
    public TrackPlanner.NetView view() {
        // Built roads win: a plan endpoint is returned only when no road endpoint lies within
        // radius r of the point.
        return (p, r) -> {
            TrackPlanner.Endpoint e = roadNet.endpointNear(p, r);
            return e != null ? e : planNet.endpointNear(p, r);
        };
    }

    /**
     * Road limits come from the config; the minimum radius is scaled by the road type, and the
     * last argument is always empty here.
     */
    public static TrackPlanner.Limits limits(RoadType type) {
        return new TrackPlanner.Limits((double) RailConfig.ROAD_MAX_LENGTH.get(),
                type.minRadius((double) RailConfig.ROAD_MIN_RADIUS.get()),
                (double) RailConfig.ROAD_MAX_GRADE.get(),
                (int) RailConfig.ROAD_MAX_FILL.get(), "");
    }

    /** Finisseur exigé par la configuration, sauf en créatif. */
    public static boolean paverRequired(ServerPlayer p) {
        // Creative players (instabuild) never need the paver, whatever the config says.
        return (boolean) RailConfig.ROAD_PAVER_REQUIRED.get() && !p.getAbilities().instabuild;
    }

    /** Motif de refus hors territoire (tracé échantillonné tous les 8 m), ou null. */
    @Nullable
    private static String checkTerritory(ServerPlayer player, TrackSegment s) {
        // Samples the trace every 8 m and returns the first sampled block the nations hook
        // refuses, with its x and z.
        NationsHook h = NationsHook.get();
        for (Vec3 q : s.sample(8)) {
            BlockPos b = BlockPos.containing(q);
            if (!h.canBuildAt(player, b)) return "Hors de ton territoire ("
                    + b.getX() + " " + b.getZ() + ")";
        }
        return null;
    }

    // --- Création -------------------------------------------------------------------

    public static final double SPLIT_MIN = 6;

    /**
     * Chunk loading is checked before the layout result, so a trace reaching unloaded land reports
     * distance rather than a bogus obstacle. Coordinates are floored before the shift so negatives
     * map correctly: x = -0.5 floors to -1, and -1 >> 4 gives chunk -1, where a plain int cast
     * would give chunk 0.
     */
    @Nullable
    private static String checkLayout(ServerLevel level, TrackSegment s, RoadLayout.Result r) {
        for (Vec3 q : s.sample(8))
            if (!level.hasChunk((int) Math.floor(q.x) >> 4, (int) Math.floor(q.z) >> 4))
                return "Une partie du tracé est trop loin (zone non chargée)";
        if (!r.ok()) {
            BlockPos o = r.obstacle();
            return String.format("Obstacle en %d %d %d (%s) — coffre, voie ferrée ou bloc incassable",
                    o.getX(), o.getY(), o.getZ(), level.getBlockState(o).getBlock().getName().getString());
        }
        return null;
    }

    /** Ajoute un chantier ; null si accepté, sinon le motif du refus. */
    @Nullable
    public String addPlan(ServerLevel level, TrackSegment planned, RoadType type, ServerPlayer player) {
        // Passes tunnelOver as null, so tunnel spans are detected and the trace is cut at them.
        return addPlan(level, planned, type, false, player, null);
    }

    /** Ajout avec marquage jaune. */
    @Nullable
    public String addPlan(ServerLevel level, TrackSegment planned, RoadType type,
                          boolean yellow, ServerPlayer player) {
        // Same as the short form but carries the yellow-marking flag.
        return addPlan(level, planned, type, yellow, player, null);
    }

    /** Ajout de chantier. {@code tunnelOver} impose le statut tunnel à tout le
     *  tracé ; sinon le tracé est coupé aux bornes des tunnels détectés. */
    @Nullable
    public String addPlan(ServerLevel level, TrackSegment planned, RoadType type,
                          boolean yellow, ServerPlayer player, @Nullable Boolean tunnelOver) {
        // All checks run before anything is stored, so a refused trace leaves plans, nets and
        // nextId untouched.
        String err = checkTerritory(player, planned);
        if (err != null) return err;
        RoadLayout.Result r = RoadLayout.compute(RoadWorks.terrain(level), planned, type, RoadWorks.params());
        err = checkLayout(level, planned, r);
        if (err != null) return err;
        List<TrackSegment> parts = new ArrayList<>();
        List<Boolean> tun = new ArrayList<>();
        // A forced tunnel flag keeps the trace as a single part carrying that flag.
        if (tunnelOver != null) {
            parts.add(planned);
            tun.add(tunnelOver);
        } else {
            splitTunnels(planned, RoadTunnels.spans(level, planned), parts, tun);
        }
        String nation = NationsHook.get().nationOf(player);
        List<RoadPlan> added = new ArrayList<>();
        // Reset on every call, so after a successful call it holds only the tunnel length of this
        // addition.
        lastTunnelMeters = 0;
        for (int i = 0; i < parts.size(); i++) {
            TrackSegment part = parts.get(i);
            // Each part gets a fresh id. The previous part is already in data.plans when phaseAt
            // runs, so a later part whose p0 equals that part's p3 continues its mileage, unless a
            // road endpoint within 2.6 m matches first.
            RoadPlan p = new RoadPlan(part.withId(data.nextId++), type, nation);
            p.phase = phaseAt(part.p0);
            p.yellow = yellow;
            p.tunnel = tun.get(i);
            p.steps = RoadWorks.newSteps();
            if (p.tunnel) lastTunnelMeters += part.length();
            data.plans.put(p.id(), p);
            planNet.add(p.seg);
            added.add(p);
        }
        // One dirty mark and one delta carrying every added part, after all parts are stored.
        data.setDirty();
        PacketDistributor.sendToAllPlayers(delta(added, new int[0], List.of()));
        return null;
    }

    /** Découpe un tracé aux bornes des spans en tunnel. */
    static void splitTunnels(TrackSegment s, List<double[]> spans,
                             List<TrackSegment> parts, List<Boolean> tun) {
        // Spans are read as [start, end] distances along s in ascending order. done is the
        // distance already cut off and rest is the remainder, so split offsets are relative (sp -
        // done). Example with length 100 and span [20, 50]: the first part runs 0 to 20 and is
        // open, done becomes 20; rest is split at 30, giving a tunnel part from 20 to 50 and done
        // = 50; after the loop, the part from 50 to 100 is open.
        double done = 0;
        TrackSegment rest = s;
        for (double[] sp : spans) {
            // An open part is emitted only when more than 0.5 m precedes the tunnel; a shorter gap
            // is absorbed into the tunnel part.
            if (sp[0] - done > 0.5) {
                TrackSegment[] two = rest.split(sp[0] - done);
                parts.add(two[0]);
                tun.add(false);
                rest = two[1];
                done = sp[0];
            }
            // If the tunnel ends within 0.5 m of the trace's end (say at 99.8 of 100), the whole
            // rest becomes tunnel and later spans are ignored.
            if (s.length() - sp[1] > 0.5) {
                TrackSegment[] two = rest.split(sp[1] - done);
                parts.add(two[0]);
                tun.add(true);
                rest = two[1];
                done = sp[1];
            } else {
                parts.add(rest);
                tun.add(true);
                rest = null;
                break;
            }
        }
        // rest is null only after the tail was absorbed into a tunnel.
        if (rest != null) {
            parts.add(rest);
            tun.add(false);
        }
    }

    /** Construction immédiate, matériaux prélevés sauf en créatif. */
    @Nullable
    public String buildNow(ServerLevel level, TrackSegment planned, RoadType type, ServerPlayer player) {
        // Delegates with yellow marking off.
        return buildNow(level, planned, type, false, player);
    }

    /** Construction immédiate avec marquage jaune. */
    @Nullable
    public String buildNow(ServerLevel level, TrackSegment planned, RoadType type, boolean yellow, ServerPlayer player) {
        String err = checkTerritory(player, planned);
        if (err != null) return err;
        RoadLayout.Result r = RoadLayout.compute(RoadWorks.terrain(level), planned, type, RoadWorks.params());
        err = checkLayout(level, planned, r);
        if (err != null) return err;
        // Materials are taken only after every check passed, and before any block changes; a
        // shortfall returns its message with the world untouched.
        if (!player.getAbilities().instabuild) {
            String miss = chargePlayer(player, r, type);
            if (miss != null) return miss;
        }
        // Les parties en tunnel sont creusées d'un coup.
        List<double[]> spans = RoadTunnels.spans(level, planned);
        // Tunnel parts are bored in one go through a temporary plan that is never stored and has
        // no nation.
        if (!spans.isEmpty()) {
            List<TrackSegment> parts = new ArrayList<>();
            List<Boolean> tun = new ArrayList<>();
            splitTunnels(planned, spans, parts, tun);
            for (int i = 0; i < parts.size(); i++)
                if (tun.get(i)) {
                    RoadPlan tp = new RoadPlan(parts.get(i), type, "");
                    tp.tunnel = true;
                    RoadTunnels.boreAll(level, tp);
                }
        }
        // Blocked columns do not stop registration: the road is recorded even when errs is not
        // empty.
        List<String> errs = RoadWorks.buildAll(level, r, type, yellow);
        // The whole trace is stored as one road, tunnel parts included, with fresh steps and
        // mileage taken from any touching road or plan.
        addRoad(planned, type, phaseAt(planned.p0), yellow, RoadWorks.newSteps());
        // Messages starting with "Construite" mean partial success; the demo methods test for that
        // prefix to keep going.
        return errs.isEmpty() ? null : "Construite, mais " + errs.size() + " colonne(s) bloquée(s) : " + errs.get(0);
    }

    /** Démo : pour chaque gabarit, une route droite puis une courbe. */
    @Nullable
    public String demoRoad(ServerPlayer p) {
        ServerLevel level = level();
        BlockPos b = p.blockPosition().below();
        // The anchor is the centre of the block the player stands on, at that block's top surface.
        Vec3 a = new Vec3(b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5);
        String err = null;
        // Index k selects the x offset (0, 30, 70) and the curve target; the nationale (k == 1) is
        // built with yellow marking.
        RoadType[] types = {RoadType.DEPARTEMENTALE, RoadType.NATIONALE, RoadType.AUTOROUTE};
        for (int k = 0; k < types.length && err == null; k++) {
            // Trois rangées parallèles, décalées en x.
            Vec3 o = a.add(new double[]{0, 30, 70}[k], 0, 0);
            TrackPlanner.Limits lim = limits(types[k]);
            TrackPlanner.Anchor an = new TrackPlanner.Anchor(o, new Vec3(0, 0, 1));
            // Straight leg of 24 m heading +z.
            TrackPlanner.Plan p1 = TrackPlanner.plan(view(), an,
                    o.add(0, 0, 24), 0, false, lim);
            // A planner failure aborts the whole demo with its error.
            if (!p1.ok()) return p1.error();
            err = buildNow(level, p1.segment(), types[k], k == 1, p);
            LogUtils.getLogger().info("[routes] démo {} : {}", k, err);
            // A partial build is tolerated; any other message aborts.
            if (err != null && !err.startsWith("Construite")) return err;
            TrackSegment s1 = p1.segment();
            // The curve starts at the straight's end, along its end direction, and aims 28 m
            // diagonally (50 m for the autoroute).
            TrackPlanner.Plan p2 = TrackPlanner.plan(view(), new TrackPlanner.Anchor(s1.p3, s1.dirB()),
                    s1.p3.add(k == 2 ? 50 : 28, 0, k == 2 ? 50 : 28), 0, false, lim);
            if (!p2.ok()) return p2.error();
            err = buildNow(level, p2.segment(), types[k], k == 1, p);
            LogUtils.getLogger().info("[routes] démo {} courbe : {}", k, err);
            // Clearing a partial-success message keeps the loop running, since it stops once err
            // is not null.
            if (err != null && err.startsWith("Construite")) err = null;
        }
        return err;
    }

    /** Démo de carrefours autour du joueur : T, croisement, sortie et entrée
     *  d'autoroute, bifurcation. Retourne null ou un motif. */
    @Nullable
    public String demoJunctions(ServerPlayer p) {
        ServerLevel level = level();
        BlockPos b = p.blockPosition().below();
        Vec3 a = new Vec3(b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5);
        // One-element array so the lambda can record the first error.
        String[] err = {null};
        // Once an error is recorded, each later call returns null without building, so the demo
        // steps after a failure are skipped. On success it looks up the stored road whose ends
        // match the plan within 1e-6 and returns that segment, which carries the id assigned by
        // addRoad.
        var build = (java.util.function.BiFunction<TrackPlanner.Plan, RoadType, TrackSegment>) (pl, t) -> {
            if (err[0] != null) return null;
            if (!pl.ok()) {
                err[0] = pl.error();
                return null;
            }
            String e = buildNow(level, pl.segment(), t, false, p);
            if (e != null && !e.startsWith("Construite")) {
                err[0] = e;
                return null;
            }
            // Segment enregistré pour ce tracé, sinon celui du plan.
            for (var r : data.roads.values())
                if (r.seg.p0.distanceTo(pl.segment().p0) < 1e-6
                        && r.seg.p3.distanceTo(pl.segment().p3) < 1e-6)
                    return r.seg;
            return pl.segment();
        };
        // Fixed limits for the demo, independent of the config.
        var lim = new TrackPlanner.Limits(200, 8, 0.20, 12, "");
        // Takes {x0, z0, x1, z1} offsets from the anchor and plans a straight line that starts
        // heading toward its end.
        java.util.function.Function<double[], TrackPlanner.Plan> straight = q -> {
            Vec3 s0 = a.add(q[0], 0, q[1]), s1 = a.add(q[2], 0, q[3]);
            return TrackPlanner.plan(view(), new TrackPlanner.Anchor(s0, s1.subtract(s0).normalize()),
                    s1, 0, false, lim);
        };
        // 1. Départementale, puis une communale raccordée sur son flanc (en T).
        build.apply(straight.apply(new double[]{0, 0, 0, 60}), RoadType.DEPARTEMENTALE);
        // T junction: a communale coming from the west heading +x, ended on the flank of the built
        // départementale near offset (1, 30).
        TrackPlanner.Anchor st = new TrackPlanner.Anchor(a.add(-30, 0, 20), new Vec3(1, 0, 0));
        TrackPlanner.Endpoint se = RoadJunctions.sideEnd(builtRoads(), a.add(1, 0, 30), st,
                RoadType.COMMUNALE.halfWidth());
        // Checked right after the lookup, since a null endpoint cannot be planned toward.
        if (se == null) return "T : pas de raccord latéral";
        // The side endpoint is also passed to the planner as the target connection.
        build.apply(TrackPlanner.plan(view(), st, se.pos(), 0, false, lim, se), RoadType.COMMUNALE);
        // 2. Nationale croisée par une départementale, et une autoroute à l'écart.
        build.apply(straight.apply(new double[]{-35, 100, 35, 100}), RoadType.NATIONALE);
        build.apply(straight.apply(new double[]{0, 70, 0, 130}), RoadType.DEPARTEMENTALE);
        build.apply(straight.apply(new double[]{100, -10, 100, 130}), RoadType.AUTOROUTE);
        // 3. Sortie et entrée d'autoroute par raccords latéraux.
        TrackPlanner.Anchor ex = RoadJunctions.sideStart(builtRoads(), a.add(90, 0, 70),
                RoadType.DEPARTEMENTALE.halfWidth(), 0);
        if (ex == null) return "sortie : pas de raccord latéral";
        build.apply(TrackPlanner.plan(view(), ex, a.add(72, 0, 118), 0, false, lim), RoadType.DEPARTEMENTALE);
        // Entry ramp: starts at (132, 120) heading -z and ends on the autoroute flank near (110,
        // 55).
        TrackPlanner.Anchor in0 = new TrackPlanner.Anchor(a.add(132, 0, 120), new Vec3(0, 0, -1));
        TrackPlanner.Endpoint ein = RoadJunctions.sideEnd(builtRoads(), a.add(110, 0, 55), in0,
                RoadType.DEPARTEMENTALE.halfWidth());
        if (ein == null) return "entrée : pas de raccord latéral";
        build.apply(TrackPlanner.plan(view(), in0, ein.pos(), 0, false, lim, ein), RoadType.DEPARTEMENTALE);
        // 4. Départementale qui se divise en deux branches à son extrémité.
        TrackSegment f = build.apply(straight.apply(new double[]{200, 0, 200, 40}),
                RoadType.DEPARTEMENTALE);
        if (f == null) return err[0];
        // Both branches start at the same end point with the same heading but aim at different
        // targets, giving a fork.
        build.apply(TrackPlanner.plan(view(), new TrackPlanner.Anchor(f.p3, new Vec3(0, 0, 1)),
                a.add(200, 0, 90), 0, false, lim), RoadType.DEPARTEMENTALE);
        build.apply(TrackPlanner.plan(view(), new TrackPlanner.Anchor(f.p3, new Vec3(0, 0, 1)),
                a.add(225, 0, 85), 0, false, lim), RoadType.DEPARTEMENTALE);
        LogUtils.getLogger().info("[routes] démo carrefours : {}", err[0]);
        return err[0];
    }

    /** Démo : deux chantiers de départementale et un finisseur chargé, en auto. */
    @Nullable
    public String demoPaver(ServerPlayer p) {
        // Builds nothing directly: it records two connected plans and releases a loaded paver in
        // auto mode to lay them.
        ServerLevel level = level();
        BlockPos b = p.blockPosition().below();
        Vec3 a = new Vec3(b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5);
        TrackPlanner.Limits lim = limits(RoadType.DEPARTEMENTALE);
        TrackPlanner.Plan p1 = TrackPlanner.plan(view(), new TrackPlanner.Anchor(a, new Vec3(0, 0, 1)),
                a.add(0, 0, 16), 0, false, lim);
        if (!p1.ok()) return p1.error();
        // Goes through addPlan, so territory and layout checks apply; the second plan starts at
        // the first one's end and continues its mileage.
        String err = addPlan(level, p1.segment(), RoadType.DEPARTEMENTALE, p);
        if (err != null) return err;
        TrackSegment s1 = p1.segment();
        TrackPlanner.Plan p2 = TrackPlanner.plan(view(), new TrackPlanner.Anchor(s1.p3, s1.dirB()),
                s1.p3.add(24, 0, 24), 0, false, lim);
        if (!p2.ok()) return p2.error();
        err = addPlan(level, p2.segment(), RoadType.DEPARTEMENTALE, p);
        if (err != null) return err;
        // create may return null, and then the method returns the entity's short name as the
        // error.
        RoadPaverEntity e = ModEntities.ROAD_PAVER.get().create(level);
        if (e == null) return "finisseur";
        // Placed 4 m west and 4 m south of the anchor, off the trace.
        e.moveTo(a.x - 4, a.y, a.z - 4, 0, 0);
        e.setNation(NationsHook.get().nationOf(p));
        // 8 stacks of asphalt, 6 of cobblestone and 1 of white dye.
        for (int i = 0; i < 8; i++) e.box.addItem(new ItemStack(fr.beltavan.rail.registry.ModBlocks.ASPHALT_ITEM.get(), 64));
        for (int i = 0; i < 6; i++) e.box.addItem(new ItemStack(Items.COBBLESTONE, 64));
        e.box.addItem(new ItemStack(Items.WHITE_DYE, 64));
        e.setAuto(true);
        level.addFreshEntity(e);
        return null;
    }

    /** Démo : terrain aplani avec une butte, tracé planifié sur la carte à
     *  travers elle ; pour une route, un tunnelier et un finisseur chargés sont
     *  posés en auto. {@code rail} planifie une voie ferrée à la place. */
    @Nullable
    public String demoMapTunnel(ServerPlayer p, boolean rail) {
        // Overwrites an 81 × 231 area (x -40 to 40, z -30 to 200) from 3 below the ground up to 40
        // above; flag 2 is Block.UPDATE_CLIENTS.
        ServerLevel level = level();
        BlockPos b = p.blockPosition();
        int gy = b.getY() - 1;
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Terrain aplani : herbe sur terre, air au-dessus.
        for (int x = -40; x <= 40; x++)
            for (int z = -30; z <= 200; z++)
                for (int y = gy - 3; y <= gy + 40; y++)
                    level.setBlock(new BlockPos(b.getX() + x, y, b.getZ() + z),
                            y > gy ? air : y == gy
                                    ? Blocks.GRASS_BLOCK.defaultBlockState()
                                    : Blocks.DIRT.defaultBlockState(), 2);
        // Butte elliptique : pierre recouverte de terre et d'herbe.
        for (int x = -34; x <= 34; x++)
            for (int z = 30; z <= 120; z++) {
                // Ellipse with half-axes 34 in x and 45 in z, centred 75 m north. Height is 26 ×
                // (1 - d)^0.8, rounded: 26 at the centre, and at d = 0.5 it is 26 × 0.574 ≈ 14.9,
                // giving 15.
                double hx = x / 34.0, hz = (z - 75) / 45.0, d = hx * hx + hz * hz;
                if (d >= 1) continue;
                int top = gy + (int) Math.round(26 * Math.pow(1 - d, 0.8));
                for (int y = gy + 1; y <= top; y++) {
                    // Grass on top, dirt on the two layers below it, stone underneath.
                    BlockState st = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : y > top - 3 ? Blocks.DIRT.defaultBlockState() : stone;
                    level.setBlock(new BlockPos(b.getX() + x, y, b.getZ() + z), st, Block.UPDATE_CLIENTS);
                }
            }
        // Tracé planifié sur la carte, à travers la butte.
        List<int[]> pts = List.of(new int[]{b.getX(), b.getZ()},
                new int[]{b.getX(), b.getZ() + 160});
        // A null type requests a railway. The callback only relays each line of the result text to
        // the player.
        MapPlanner.submit(p,
                new MapPlanner.Request(
                        rail ? null : RoadType.DEPARTEMENTALE, pts), true, (ok, ordered, text, path, marks) -> {
                    for (String line : text.split("\n")) p.sendSystemMessage(Component.literal(line));
                });
        // For a railway, no machines are placed.
        if (rail) return null;
        // Tunnelier chargé de segments de tunnel, en auto.
        RoadheaderEntity h = ModEntities.ROADHEADER.get().create(level);
        if (h == null) return "tunnelier";
        // The roadheader starts 12.5 m north, before the hill foot at z = 30.
        h.moveTo(b.getX() + 0.5, b.getY(), b.getZ() + 12.5, 0, 0);
        h.setNation(NationsHook.get().nationOf(p));
        for (int i = 0; i < 6; i++) h.box.addItem(new ItemStack(ModBlocks.TUNNEL_SEGMENT.get(), 64));
        h.setAuto(true);
        level.addFreshEntity(h);
        // Finisseur chargé, en auto.
        RoadPaverEntity e = ModEntities.ROAD_PAVER.get().create(level);
        if (e == null) return "finisseur";
        // The paver starts 6.5 m east and 10 m south of the player, beside the trace start.
        e.moveTo(b.getX() + 6.5, b.getY(), b.getZ() - 10, 0, 0);
        e.setNation(NationsHook.get().nationOf(p));
        for (int i = 0; i < 28; i++) e.box.addItem(new ItemStack(fr.beltavan.rail.registry.ModBlocks.ASPHALT_ITEM.get(), 64));
        for (int i = 0; i < 16; i++) e.box.addItem(new ItemStack(Items.COBBLESTONE, 64));
        for (int i = 0; i < 2; i++) e.box.addItem(new ItemStack(Items.WHITE_DYE, 64));
        e.setAuto(true);
        level.addFreshEntity(e);
        return null;
    }

    /** Vérifie puis débite l'inventaire du poseur ; renvoie ce qui manque, ou null. */
    @Nullable
    private static String chargePlayer(ServerPlayer p, RoadLayout.Result r, RoadType type) {
        // Both materials are counted before anything is removed, so a shortfall leaves the
        // inventory intact.
        var inv = p.getInventory();
        net.minecraft.world.item.Item surf = RoadWorks.surfaceItem(type);
        if (inv.countItem(surf) < r.surface())
            return "Il faut " + r.surface() + " " + surf.getDescription().getString();
        int fill = 0;
        // Fill is the sum over all accepted fill items.
        for (var it : RoadWorks.fillItems()) fill += inv.countItem(it);
        if (fill < r.fill()) return "Il faut " + r.fill() + " blocs de remblai (pierre, terre…)";
        // Surface blocks are removed in one pass.
        inv.clearOrCountMatchingItems(st -> st.is(surf), r.surface(), p.inventoryMenu.getCraftSlots());
        // Fill is taken item by item in the order fillItems lists them. Example: needing 100 with
        // 70 of the first item and 50 of the second takes 70, then 30.
        int left = r.fill();
        for (var it : RoadWorks.fillItems()) {
            if (left <= 0) break;
            int n = Math.min(left, inv.countItem(it));
            if (n > 0) {
                inv.clearOrCountMatchingItems(st -> st.is(it), n, p.inventoryMenu.getCraftSlots());
                left -= n;
            }
        }
        return null;
    }

    /** À quel PK inscrire un tracé qui commence là : le bout d'une route ou d'un
     *  chantier existant prolonge son kilométrage, sinon on part à zéro. */
    private double phaseAt(Vec3 p0) {
        // Roads are searched before plans, and the first endpoint within 2.6 m wins. Joining at a
        // p3 continues the mileage: a road with phase 100 and length 40 gives 140. Sharing a p0
        // reuses that road's phase.
        for (RoadPlan r : data.roads.values()) {
            if (r.seg.p3.distanceTo(p0) < 2.6) return r.phase + r.seg.length();
            if (r.seg.p0.distanceTo(p0) < 2.6) return r.phase;
        }
        for (RoadPlan r : data.plans.values()) {
            if (r.seg.p3.distanceTo(p0) < 2.6) return r.phase + r.seg.length();
            if (r.seg.p0.distanceTo(p0) < 2.6) return r.phase;
        }
        return 0;
    }

    /** Réseau construit, pour les détecteurs de carrefours et de raccords. */
    public List<RoadJunctions.Road> builtRoads() {
        // Returns a new list each call; snapRoads appends plans to it.
        List<RoadJunctions.Road> out = new ArrayList<>();
        for (RoadPlan r : data.roads.values()) out.add(new RoadJunctions.Road(r.id(), r.seg, r.type));
        return out;
    }

    /** Réseau auquel se greffer : construit ET en construction. */
    public List<RoadJunctions.Road> snapRoads() {
        List<RoadJunctions.Road> out = builtRoads();
        for (RoadPlan r : data.plans.values()) out.add(new RoadJunctions.Road(r.id(), r.seg, r.type));
        return out;
    }

    /** Pave les carrefours touchés par une route posée, avec les matériaux créatifs. */
    private void paveJunctions(int id) {
        // Detection is limited to junctions involving the given id. Any Throwable is logged and
        // swallowed, so addRoad still broadcasts the road even if paving fails.
        try {
            for (RoadJunctions.Junction j : RoadJunctions.detect(builtRoads(), Set.<Integer>of(id))) {
                int n = RoadWorks.paveJunction(level(), j, RoadWorks.Materials.CREATIVE);
                LogUtils.getLogger().info("[routes] carrefour {} ({} m de rayon) : {} colonnes",
                        j.kind, Math.round(j.r), n);
            }
        } catch (Throwable t) {
            LogUtils.getLogger().error("[routes] carrefour", t);
        }
    }

    /**
     * The road gets a fresh id, a done equal to its full length and an empty nation.
     */
    private void addRoad(TrackSegment s, RoadType type, double phase, boolean yellow, int steps) {
        RoadPlan road = new RoadPlan(s.withId(data.nextId++), type, "");
        road.steps = steps;
        road.done = road.seg.length();
        road.phase = phase;
        road.yellow = yellow;
        // Must be in data.roads before paveJunctions, which reads the built roads to detect
        // junctions.
        data.roads.put(road.id(), road);
        roadNet.add(road.seg);
        data.setDirty();
        paveJunctions(road.id());
        PacketDistributor.sendToAllPlayers(delta(List.of(), new int[0], List.of(road)));
    }

    /** Efface le chantier le plus proche du point. Retourne sa longueur,
     *  -1 si rien à portée, -2 si la nation ne le permet pas. */
    public double removePlanNear(Vec3 p, ServerPlayer player) {
        // Only plans within 6 blocks are considered.
        TrackSegment s = planNet.nearest(p, 6);
        if (s == null) return -1;
        RoadPlan pl = data.plans.get(s.id);
        // Plans with an empty nation can be removed by anyone. Otherwise the player must be able
        // to manage that nation or belong to it. If no plan matches the id, removal still
        // proceeds.
        if (pl != null && !pl.nation.isEmpty()
                && !NationsHook.get().canManage(player, pl.nation)
                && !pl.nation.equals(NationsHook.get().nationOf(player))) return -2;
        removePlan(s.id);
        return s.length();
    }

    /**
     * Also drops the cached layout and bore cells for this id, so a later plan never sees them.
     */
    private void removePlan(int id) {
        data.plans.remove(id);
        planNet.remove(id);
        layouts.remove(id);
        boreCells.remove(id);
        data.setDirty();
        PacketDistributor.sendToAllPlayers(delta(List.of(), new int[]{id}, List.of()));
    }

    // --- Chantiers -------------------------------------------------------------------

    /** Un chantier à travailler, le bout d'attaque, et l'abscisse de coupe (-1 sinon). */
    public record Work(RoadPlan plan, boolean fromStart, double splitAt) {
        /**
         * splitAt = -1 means no cut.
         */
        public Work(RoadPlan plan, boolean fromStart) { this(plan, fromStart, -1); }
    }

    /** Coupe un chantier en deux à l'abscisse {@code s} ; retourne les deux moitiés. */
    public RoadPlan[] splitPlan(RoadPlan p, double s) {
        // s is measured from p0. Both halves get new ids and the old plan disappears. Example:
        // phase 200 cut at s = 30 gives halves starting at 200 and 230.
        TrackSegment[] two = p.seg.split(s);
        RoadPlan[] out = new RoadPlan[2];
        double[] phase = {p.phase, p.phase + s};
        for (int i = 0; i < 2; i++) {
            RoadPlan q = new RoadPlan(two[i].withId(data.nextId++), p.type, p.nation);
            q.phase = phase[i];
            q.yellow = p.yellow;
            q.steps = p.steps;
            q.tunnel = p.tunnel;
            // Tunnel halves are recorded as fully bored; other halves get 0. started and done are
            // not copied, so each half starts laying afresh.
            q.bored = p.tunnel ? q.seg.length() : 0;
            q.boreStarted = p.boreStarted;
            out[i] = q;
        }
        data.plans.remove(p.id());
        planNet.remove(p.id());
        layouts.remove(p.id());
        boreCells.remove(p.id());
        for (RoadPlan q : out) {
            data.plans.put(q.id(), q);
            planNet.add(q.seg);
        }
        data.setDirty();
        LogUtils.getLogger().info("[routes] chantier #{} coupé sous le finisseur à {} m : {} m + {} m",
                p.id(), Math.round(s),
                Math.round(out[0].seg.length()), Math.round(out[1].seg.length()));
        // Clients get the two halves as additions and the old id as a removal in one packet.
        PacketDistributor.sendToAllPlayers(delta(List.of(out), new int[]{p.id()}, List.of()));
        return out;
    }

    /** Le chantier à poser le plus proche dans le rayon ; un point du milieu à
     *  plus de 6 m des bouts donne une coupe. */
    @Nullable
    public Work findWork(Vec3 pos, double reach) {
        // Compares hd2 values against reach², so reach is a horizontal distance.
        Work best = null;
        double bestD = reach * reach;
        for (RoadPlan p : data.plans.values()) {
            // Plans still needing boring are skipped.
            if (p.needsBoring()) continue; // d'abord le minage, puis la pose
            double len = p.seg.length();
            // A started plan is offered only at its working front, with done counted from its
            // attack end.
            if (p.started) {
                Vec3 f = p.seg.posAt(p.fromStart ? p.done : len - p.done);
                double d = hd2(f, pos);
                if (d < bestD) {
                    bestD = d;
                    best = new Work(p, p.fromStart);
                }
                continue;
            }
            // Les deux bouts du chantier.
            double d0 = hd2(p.seg.p0, pos), d3 = hd2(p.seg.p3, pos);
            if (d0 < bestD) { bestD = d0; best = new Work(p, true); }
            if (d3 < bestD) { bestD = d3; best = new Work(p, false); }
            // Le point le plus proche sur l'axe.
            double sAt = p.seg.nearest(pos)[0];
            double dm = hd2(p.seg.posAt(sAt), pos);
            if (dm < bestD) {
                bestD = dm;
                // With length 50: sAt = 4 gives Work(p, true), sAt = 47 gives Work(p, false), and
                // sAt = 20 gives a cut Work(p, true, 20).
                best = sAt < 6 || len - sAt < 6 ? new Work(p, sAt <= len / 2)
                        : new Work(p, true, sAt);
            }
        }
        return best;
    }

    /** Distance au chantier le plus proche, ou -1 s'il n'y en a aucun. */
    public double nearestPlanDistance(Vec3 pos) {
        // Uses hd2, so a plan more than 6 blocks above or below reads about 1000: dy = 8 with 3 m
        // horizontal gives sqrt(9 + 1e6) ≈ 1000.0.
        double best = -1;
        for (RoadPlan p : data.plans.values()) {
            double d = Math.sqrt(hd2(p.seg.posAt(p.seg.nearest(pos)[0]), pos));
            if (best < 0 || d < best) best = d;
        }
        return best;
    }

    /** Démo : tracé planifié sur la carte, puis un finisseur chargé posé à côté. */
    @Nullable
    public String demoMapPaver(ServerPlayer p) {
        // Three waypoints: 90 m north, then a leg toward (60, 150).
        BlockPos b = p.blockPosition();
        List<int[]> pts = List.of(new int[]{b.getX(), b.getZ()},
                new int[]{b.getX(), b.getZ() + 90},
                new int[]{b.getX() + 60, b.getZ() + 150});
        MapPlanner.submit(p,
                new MapPlanner.Request(RoadType.DEPARTEMENTALE, pts),
                true, (ok, ordered, text, path, marks) -> {
            // The callback runs once planning has answered and places the paver whatever ok says.
            LogUtils.getLogger().info("[route] démo carte : {}", text.replace('\n', ' '));
            // Finisseur posé à côté du tracé, en auto.
            RoadPaverEntity e = ModEntities.ROAD_PAVER.get().create(level());
            // No entity means the demo silently places nothing.
            if (e == null) return;
            e.moveTo(b.getX() + 7.5, b.getY(), b.getZ() + 58.5, 0, 0);
            e.setNation(NationsHook.get().nationOf(p));
            for (int i = 0; i < 28; i++)
                e.box.addItem(new ItemStack(fr.beltavan.rail.registry.ModBlocks.ASPHALT_ITEM.get(), 64));
            for (int i = 0; i < 4; i++)
                e.box.addItem(new ItemStack(Items.COBBLESTONE, 64));
            for (int i = 0; i < 2; i++) e.box.addItem(new ItemStack(Items.WHITE_DYE, 64));
            e.setAuto(true);
            level().addFreshEntity(e);
            LogUtils.getLogger().info("[route] démo carte : finisseur posé à côté du tracé, chantier le plus proche à {} m",
                    String.format("%.1f", nearestPlanDistance(e.position())));
        });
        return null;
    }

    /** Le chantier à creuser le plus proche, sur le modèle de {@link #findWork} ;
     *  seuls les chantiers de tunnel comptent. */
    @Nullable
    public Work findBoreWork(Vec3 pos, double reach) {
        // Unlike findWork, a mid-point never produces a cut; the attack end is the nearer half.
        Work best = null;
        double bestD = reach * reach;
        for (RoadPlan p : data.plans.values()) {
            // Plans with nothing left to bore are skipped.
            if (!p.needsBoring()) continue; // rien à creuser
            double len = p.seg.length();
            // Once boring has begun, only its front at bored from the chosen end counts.
            if (p.boreStarted) {
                Vec3 f = p.seg.posAt(p.boreFromStart ? p.bored : len - p.bored);
                double d = hd2(f, pos);
                if (d < bestD) { bestD = d; best = new Work(p, p.boreFromStart); }
                continue;
            }
            double d0 = hd2(p.seg.p0, pos), d3 = hd2(p.seg.p3, pos);
            if (d0 < bestD) { bestD = d0; best = new Work(p, true); }
            if (d3 < bestD) { bestD = d3; best = new Work(p, false); }
            double sAt = p.seg.nearest(pos)[0];
            double dm = hd2(p.seg.posAt(sAt), pos);
            if (dm < bestD) { bestD = dm; best = new Work(p, sAt <= len / 2); }
        }
        return best;
    }

    /** Ouvre le front de creusement, une seule fois. */
    public void beginBore(RoadPlan p, boolean fromStart) {
        // Only the first call sets the direction; later calls are ignored.
        if (!p.boreStarted) {
            p.boreStarted = true;
            p.boreFromStart = fromStart;
            p.bored = 0;
            data.setDirty();
        }
    }

    /** Cellules à creuser par chantier, calculées à la demande. */
    private final Map<Integer, List<RoadBore.Cell>> boreCells = new HashMap<>();

    /**
     * Cached per plan id; the order depends on boreFromStart at the first call for that id. From
     * the start, the cells keep RoadTunnels.cells order. Otherwise they are sorted by distance
     * from p3 (len - s ascending), and higher Y first at equal distance.
     */
    public List<RoadBore.Cell> boreCells(RoadPlan p) {
        return boreCells.computeIfAbsent(p.id(), k -> {
            List<RoadBore.Cell> c = new ArrayList<>(RoadTunnels.cells(level(), p));
            if (!p.boreFromStart) {
                double len = p.seg.length();
                c.sort(Comparator.<RoadBore.Cell>comparingDouble(x -> len - x.s())
                        .thenComparingInt(x -> -x.pos().getY()));
            }
            return c;
        });
    }

    /** Avancement du creusement ; synchronisé d'office à la fin. */
    public void boreProgress(RoadPlan p, double bored, boolean sync) {
        // Progress is saved on every call but broadcast only on request.
        p.bored = bored;
        data.setDirty();
        // Within 1e-6 of the length counts as done: the value snaps to the full length, the cell
        // cache is freed and a sync is forced.
        if (bored >= p.seg.length() - 1e-6) {
            p.bored = p.seg.length();
            boreCells.remove(p.id());
            sync = true;
        }
        if (sync) PacketDistributor.sendToAllPlayers(delta(List.of(p), new int[0], List.of()));
    }

    /** Distance horizontale au carré, fortement pénalisée au-delà de 6 blocs
     *  d'écart vertical. */
    private static double hd2(Vec3 a, Vec3 b) {
        // Example: dx = 3, dz = 4, dy = 2 gives 25. With dy = 7 it gives 1000025, which keeps
        // other levels out of any realistic reach².
        double dx = a.x - b.x, dz = a.z - b.z, dy = a.y - b.y;
        return dx * dx + dz * dz + (Math.abs(dy) > 6 ? 1e6 : 0);
    }

    /**
     * Null when the id is not a pending plan, for example after finish or splitPlan.
     */
    @Nullable
    public RoadPlan plan(int id) { return data.plans.get(id); }

    /**
     * Only the first call fixes direction and resets done.
     */
    public void begin(RoadPlan p, boolean fromStart) {
        if (!p.started) {
            p.started = true;
            p.fromStart = fromStart;
            p.done = 0;
            data.setDirty();
        }
    }

    /** Colonnes du chantier dans l'ordre de pose ; le terrain non chargé compte
     *  comme libre. */
    public List<RoadLayout.Column> columns(RoadPlan p) {
        // Cached per plan id, in the direction fixed at the first call. Unloaded columns read as
        // FREE and every column reports loaded, so the layout never fails on distant chunks. The
        // plan-specific RoadWorks.params(p) is used here, not the plain params used at creation.
        return layouts.computeIfAbsent(p.id(), k -> {
            RoadLayout.Terrain real = RoadWorks.terrain(level());
            RoadLayout.Terrain all = new RoadLayout.Terrain() {
                @Override public RoadLayout.Kind kind(int x, int y, int z) {
                    return real.loaded(x, z) ? real.kind(x, y, z) : RoadLayout.Kind.FREE;
                }
                @Override public boolean loaded(int x, int z) { return true; }
                @Override public int minY() { return real.minY(); }
            };
            List<RoadLayout.Column> cols = new ArrayList<>(
                    RoadLayout.compute(all, p.seg, p.type, RoadWorks.params(p)).cols());
            if (!p.fromStart) java.util.Collections.reverse(cols);
            return cols;
        });
    }

    /** Abscisse d'une colonne, comptée depuis le bout d'attaque. */
    public static double key(RoadPlan p, RoadLayout.Column c) {
        // Example with length 40 and along = 10: the key is 10 from the start, or 30 from the far
        // end.
        return p.fromStart ? c.along() : p.seg.length() - c.along();
    }

    /**
     * Saved on every call; clients are told only when sync is true.
     */
    public void progress(RoadPlan p, double done, boolean sync) {
        p.done = done;
        data.setDirty();
        if (sync) {
            PacketDistributor.sendToAllPlayers(delta(List.of(p), new int[0], List.of()));
        }
    }

    /** Le chantier terminé devient une route. */
    public void finish(RoadPlan p) {
        // The plan is removed before the road is added; the road keeps its segment geometry,
        // phase, marking and steps, but gets a new id.
        removePlan(p.id());
        addRoad(p.seg, p.type, p.phase, p.yellow, p.steps);
    }

    // --- Synchro ---------------------------------------------------------------------

    private static RoadSyncPayload delta(List<RoadPlan> plans, int[] rem, List<RoadPlan> roads) {
        // The false flag marks an incremental update. Config limits ride along so clients use the
        // server's values.
        return new RoadSyncPayload(false, plans, rem, roads,
                (boolean) RailConfig.ROAD_PAVER_REQUIRED.get(),
                (double) RailConfig.ROAD_MAX_LENGTH.get(),
                (double) RailConfig.ROAD_MIN_RADIUS.get(),
                (double) RailConfig.ROAD_MAX_GRADE.get());
    }

    /**
     * Roads go in packets of 256, and only the first packet, flagged as first, carries all plans.
     * do-while sends one packet even with no roads. Example: 600 roads give packets of 0–256,
     * 256–512 and 512–600.
     */
    public void sendAll(ServerPlayer player) {
        List<RoadPlan> roads = new ArrayList<>(data.roads.values());
        List<RoadPlan> plans = new ArrayList<>(data.plans.values());
        boolean first = true;
        int i = 0;
        do {
            List<RoadPlan> part = roads.subList(i, Math.min(roads.size(), i + 256));
            PacketDistributor.sendToPlayer(player, new RoadSyncPayload(first,
                    first ? plans : List.of(), new int[0], part,
                    (boolean) RailConfig.ROAD_PAVER_REQUIRED.get(),
                    (double) RailConfig.ROAD_MAX_LENGTH.get(),
                    (double) RailConfig.ROAD_MIN_RADIUS.get(),
                    (double) RailConfig.ROAD_MAX_GRADE.get()));
            first = false;
            i += 256;
        } while (i < roads.size());
    }
}
