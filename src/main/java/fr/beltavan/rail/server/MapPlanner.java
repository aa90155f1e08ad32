/*
 * Plans a rail or road route drawn on the map and spreads the server-side work over many ticks.
 * handle turns a client payload into a Request, and submit validates it and queues one Job per
 * player UUID. tick then moves each Job through its stages: chunk tickets are taken, the curve and
 * ground heights are sampled, and the long profile is solved on a background executor. The result
 * is cut into Bézier pieces and checked for radius and territory, materials and cost are
 * estimated, and, when confirmed, the route is paid and its plans are added. Each Job owns the
 * chunk tickets it adds, and release hands them back. finish replies to the requester and updates
 * the public hologram.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.ProfileOptimizer;
import fr.beltavan.rail.core.RoadBore;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TfTrace;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.network.MapPlanPayload;
import fr.beltavan.rail.network.MapPlanReplyPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Tracé sur la carte : relevé du sol, profil en long, découpe en tronçons,
 *  devis puis commande. Tout le calcul s'étale sur les ticks serveur de {@link Job}. */
public final class MapPlanner {
    /**
     * Only static entry points and the nested Job are used, so the class is never instantiated.
     */
    private MapPlanner() {}

    /** Modes de passage demandés par intervalle entre deux points guides. */
    public static final int SPAN_AUTO = 0;    // l'optimiseur décide
    /**
     * handle clamps client span codes to 0..2, and sample maps them onto the same numbers in the
     * optimizer mode grid (1 tunnel, 2 surface, 0 free).
     */
    public static final int SPAN_TUNNEL = 1;  // tunnel imposé
    public static final int SPAN_SURFACE = 2; // surface imposée

    /** Marquage des échantillons du chemin. */
    public static final byte MARK_OPEN = 0;
    /**
     * build sets one of these codes for every path sample. MARK_BRIDGE means the sample sits more
     * than the maximum fill above the ground.
     */
    public static final byte MARK_TUNNEL = 1;
    public static final byte MARK_BRIDGE = 2;

    /** Demande de tracé : points en coordonnées de blocs, type de route (null =
     *  rail), demande de tunnel par intervalle (0 auto, 1 tunnel, 2 surface), et
     *  refus global des tunnels. */
    public record Request(@Nullable RoadType road, List<int[]> points, int[] spans, boolean noTunnels) {
        /** Constructeur de confort (tout en mode auto). */
        public Request(@Nullable RoadType road, List<int[]> points) {
            // Uses one span per interval between points, all zero (SPAN_AUTO), with tunnels
            // allowed. An empty point list gives an empty span array because of the max with 0.
            this(road, points, new int[Math.max(0, points.size() - 1)], false);
        }
        /**
         * A null road means rail, and road() is only dereferenced when this is false.
         */
        public boolean rail() { return road == null; }
        /**
         * An index outside the array, or a null array, falls back to SPAN_AUTO, so a spans array
         * shorter than the intervals is tolerated.
         */
        int span(int i) { return spans != null && i >= 0 && i < spans.length ? spans[i] : SPAN_AUTO; }
    }

    /** Un tronçon du tracé : géométrie et mode de passage. */
    public record Piece(TrackSegment seg, boolean tunnel) {}

    /** Prix au mètre : celui du rail, ou celui d'une route selon sa largeur (référence 9 blocs, gravier à 40 % du prix). */
    public static double pricePerMeter(@Nullable RoadType road) {
        // The floor of 1 is applied before the gravel factor, so a gravel road can cost as little
        // as 0.4 per metre. Example: base 100 and width 5 give max(1, 55.6) = 55.6, and gravel
        // gives 22.2.
        if (road == null) return RailConfig.MAP_PRICE_RAIL.get();
        double base = RailConfig.MAP_PRICE_ROAD.get();
        return Math.max(1.0, base * road.width / 9.0) * (road.gravel ? 0.4 : 1.0);
    }

    /**
     * Tickets are keyed by ChunkPos and ordered by its packed long, with a lifetime of 3600 ticks.
     * load adds them with radius 0 and release removes them.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("paxrail_trace", Comparator.comparingLong(ChunkPos::toLong), 3600);

    /** Réponse envoyée au demandeur à la fin d'un calcul. */
    public interface Reply {
        /**
         * path holds x,z block pairs flattened into one array, and marks holds one MARK_* code per
         * path sample. ordered is true only when plans were actually placed.
         */
        void send(boolean ok, boolean ordered, String message, int[] path, byte[] marks);
    }

    /**
     * Holds at most one job per player. Insertion order makes tick visit jobs in submission order,
     * so under the shared deadline the earlier jobs use the budget first.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Read once from the JVM system property paxrail.debugTrace. It enables the verbose ground,
     * profile and slow-piece logs.
     */
    private static final boolean LOG_GROUND = Boolean.getBoolean("paxrail.debugTrace");

    /** Démarre un calcul (un par joueur). */
    public static void submit(ServerPlayer p, Request req, boolean confirm, Reply reply) {
        // A paid job is already spending the player's money in COMMIT, so it cannot be replaced
        // until it finishes.
        Job old = JOBS.get(p.getUUID());
        if (old != null && old.paid) {
            reply.send(false, false, "Une commande est encore en cours d'enregistrement : patiente un instant", new int[0], new byte[0]);
            return;
        }
        // An unpaid older job is dropped without any reply, and its chunk tickets are handed back.
        JOBS.remove(p.getUUID());
        if (old != null) old.release();
        Job j = new Job(p, req, confirm, reply);
        // validate fills ctrl and the chunk list. On error the job is never queued and has taken
        // no tickets.
        String err = j.validate();
        if (err != null) { reply.send(false, false, err, new int[0], new byte[0]); return; }
        JOBS.put(p.getUUID(), j);
        p.displayClientMessage(Component.literal("§6[Tracé] Relevé du terrain…"), true);
    }

    /** Appelé chaque tick serveur : avance les calculs dans le budget temps. */
    public static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        // One deadline is shared by every job in this tick, so the 4 ms is a total budget, not a
        // per-job budget.
        long deadline = System.nanoTime() + 4_000_000; // ~4 ms par tick au total
        long[] tt = server.getTickTimesNanos();
        // Reads the previous tick's duration from the server's ring buffer at (tickCount - 1) mod
        // length. floorMod keeps the index non-negative when the tick count is 0.
        long lastTick = tt.length == 0 ? 0 : tt[Math.floorMod(server.getTickCount() - 1, tt.length)];
        // These statistics are updated for every queued job, even one that gets no budget left
        // this tick.
        for (Job j : JOBS.values()) {
            j.worstTick = Math.max(j.worstTick, lastTick);
            j.tickSum += lastTick; j.tickN++;
        }
        Iterator<Job> it = JOBS.values().iterator();
        while (it.hasNext()) {
            Job j = it.next();
            try {
                // Only unpaid jobs are dropped when the player leaves. A paid job keeps committing
                // so the order the player paid for is completed.
                if (!j.paid && (j.player.isRemoved() || j.player.hasDisconnected())) {
                    j.release(); it.remove(); continue;
                }
                long t0 = System.nanoTime();
                // The stage is read before step because step may advance it, so the pass time is
                // charged to the stage that actually ran.
                Job.Stage st = j.stage;
                boolean done = j.step(deadline);
                long dt = System.nanoTime() - t0;
                j.busyNs += dt; j.maxNs = Math.max(j.maxNs, dt);
                j.stageMax.merge(st, dt, Math::max);
                // step returns true only through finish, which has already replied, so only
                // tickets and the map entry remain to be cleaned up.
                if (done) { j.release(); it.remove(); }
            } catch (Throwable t) {
                LogUtils.getLogger().error("[carte] tracé", t);
                // Any exception, including one rethrown by profile.join, ends the job with an
                // error reply and frees its tickets.
                j.finish(false, false, "Erreur pendant le calcul du tracé : " + t);
                j.release(); it.remove();
            }
        }
    }

    /** Arrêt du serveur : rend les tickets sans rappeler le répondant. */
    public static void stop() {
        // Clearing the map leaves nothing for a later tick to step. Requesters get no reply.
        for (Job j : JOBS.values()) j.release();
        JOBS.clear();
    }

    /** État d'un calcul en cours. */
    static final class Job {
        final ServerPlayer player;
        final Request req;
        final boolean confirm;
        final Reply reply;
        final ServerLevel level;

        /**
         * step dispatches on this value. Stages normally advance in declaration order, but SAMPLE
         * can send the job back to LOAD when chunks are missing.
         */
        enum Stage { LOAD, SAMPLE, PROFILE, BUILD, ESTIMATE, COMMIT }
        Stage stage = Stage.LOAD;
        int ticks;
        /**
         * Values are in nanoseconds and are only logged by finish.
         */
        long busyNs, maxNs, worstTick, tickSum, tickN; // fil serveur : total, pire passe, pire tick, somme et nombre de ticks
        /**
         * missing counts ground lookups that fell on an absent chunk. reloads counts returns from
         * SAMPLE to LOAD and is capped at 3.
         */
        int missing, reloads;
        final EnumMap<Stage, Long> stageMax = new EnumMap<>(Stage.class);

        // chargement
        final List<ChunkPos> chunks = new ArrayList<>();
        /**
         * Every chunk given a ticket in load is listed here, so release removes exactly the
         * tickets load added.
         */
        final List<ChunkPos> ticketed = new ArrayList<>();
        /**
         * nextChunk is the next index to ticket, and loaded is the length of the prefix confirmed
         * loaded. Both keep loaded <= nextChunk <= chunks.size().
         */
        int nextChunk, loaded;

        // échantillonnage
        List<Vec3> ctrl;          // points guides
        Vec3 startDir, endDir;    // tangentes imposées par le rail accroché
        String note;              // remarque jointe au devis
        /**
         * The span field is the index of the guide interval, and the optional fourth field marks a
         * forced cut when it is above 0.5.
         */
        List<double[]> xz;        // [x, z, span, coupure] échantillonné régulièrement
        /**
         * cum and ground are per curve sample. sGrid, top and mode are per optimizer grid point
         * and have the same length.
         */
        double[] cum, ground, sGrid, top;
        double total;             // longueur du chemin échantillonné (m)
        int[] mode;
        /**
         * NaN leaves an end height free for the optimizer. It is only set when a rail end attaches
         * to the network.
         */
        double startY = Double.NaN, endY = Double.NaN;

        // profil
        CompletableFuture<Object[]> profile; // {yGrid, spans, tunnel forcé} calculés hors tick
        double[] yGrid;
        /**
         * Indices point into sGrid and yGrid, not into the curve samples.
         */
        List<int[]> spans; // premier index, dernier index, tunnel?

        // tracé
        final List<Piece> pieces = new ArrayList<>();
        final List<Vec3> path = new ArrayList<>();
        /**
         * Built with the same length as path. finish substitutes zeros if the lengths differ.
         */
        byte[] marks;             // par échantillon du chemin (MARK_*), pour le surlignage carte

        // estimation
        double tunnelLen, cost;
        int estIdx;
        long rails, fill, segments, surface, dyeW, dyeY, barriers, bridges, cut;
        /**
         * Each entry starts at the first piece of a run of consecutive tunnel pieces, and its
         * length accumulates the whole run.
         */
        final List<double[]> tunnels = new ArrayList<>(); // x, z, longueur
        boolean obstacleTunnel;   // un passage a été bloqué en surface
        final List<String> obstacles = new ArrayList<>();

        // validation
        int commitIdx;
        /**
         * Sum of the lengths of pieces already committed, used to compute a partial refund.
         */
        double built;
        /**
         * Set once payWorks accepts. From then on the job survives a disconnect and blocks new
         * submissions.
         */
        boolean paid;

        Job(ServerPlayer p, Request req, boolean confirm, Reply reply) {
            this.player = p; this.req = req; this.confirm = confirm; this.reply = reply;
            // The level is fixed at submission, and validate rejects anything but the Overworld.
            this.level = p.serverLevel();
        }

        String what() { return req.rail() ? "Voie ferrée" : req.road().label; }

        /** Vérifications légères sur le thread serveur (autorisation, taille, terrain). */
        @Nullable
        String validate() {
            // Checks run from cheapest to most expensive, and curve sampling and chunk counting
            // come last. poly is the straight-line length on x/z: points (0,0) and (3,4) give 5,
            // which fails the 8-block minimum.
            if (!NationsHook.get().canOrderWorks(player))
                return "Seuls les ministres et le chef de l'État commandent des travaux";
            if (level != level.getServer().overworld())
                return "Les tracés se font dans l'Overworld";
            List<int[]> pts = req.points();
            if (pts.size() < 2) return "Il faut au moins deux points";
            if (pts.size() > 32) return "32 points au maximum par tracé";
            double poly = 0;
            for (int i = 1; i < pts.size(); i++)
                poly += Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
            double maxLen = RailConfig.MAP_MAX_LENGTH.get();
            if (poly > maxLen)
                return String.format("Tracé trop long : %.0f m (max %.0f m par commande)", poly, maxLen);
            if (poly < 8) return "Tracé trop court";

            // points guides au centre du bloc cliqué
            ctrl = new ArrayList<>();
            // y stays 0 here. Only x and z feed sampleCurve, and heights come later from the
            // ground survey or an attached endpoint.
            for (int[] p : pts) ctrl.add(new Vec3(p[0] + 0.5, 0, p[1] + 0.5));

            // chunks couverts : bande autour du tracé + dégagements aux deux bouts
            List<double[]> pre = sampleCurve(ctrl, null, null, minRadius(req));
            // Half-width of the surveyed band: 4 blocks for rail, or the road's half-width plus 3.
            double half = req.rail() ? 4 : req.road().halfWidth() + 3;
            LinkedHashSet<Long> set = new LinkedHashSet<>();
            // Every sixth curve sample is probed. The offset step is max(1, half), so for half = 4
            // the offsets are -4, 0 and 4 on each axis, a 3 by 3 probe around the sample.
            for (int i = 0; i < pre.size(); i += 6) {
                double[] q = pre.get(i);
                for (double d = -half; d <= half + 1e-9; d += Math.max(1, half))
                    for (double e = -half; e <= half + 1e-9; e += Math.max(1, half))
                        set.add(ChunkPos.asLong((int) Math.floor(q[0] + d) >> 4, (int) Math.floor(q[1] + e) >> 4));
            }
            // Adds the 3 by 3 chunks around both end points so the endpoint search near each click
            // finds loaded terrain.
            for (Vec3 end : new Vec3[]{ctrl.get(0), ctrl.get(ctrl.size() - 1)})
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        set.add(ChunkPos.asLong(((int) Math.floor(end.x) >> 4) + dx, ((int) Math.floor(end.z) >> 4) + dz));
            if (set.size() > RailConfig.MAP_MAX_CHUNKS.get())
                return String.format("Trop de terrain à relever d'un coup (%d chunks, max %d) : découpe le tracé en plusieurs commandes",
                        set.size(), RailConfig.MAP_MAX_CHUNKS.get());
            // The LinkedHashSet removes duplicates and keeps curve order, so loading proceeds from
            // start to end.
            for (long l : set) chunks.add(new ChunkPos(l));
            return null;
        }

        /** Une passe de calcul ; vrai quand terminé. */
        boolean step(long deadline) {
            // ticks counts passes over the job's whole life, so the load timeout also includes
            // passes spent before a reload.
            ticks++;
            return switch (stage) {
                case LOAD -> load();
                case SAMPLE -> sample();
                case PROFILE -> profileDone();
                case BUILD -> build();
                case ESTIMATE -> estimate(deadline);
                case COMMIT -> commit(deadline);
            };
        }

        boolean load() {
            // Fails after 3400 passes of the whole job.
            if (ticks > 3400) return finish(false, false, "Le terrain met trop de temps à se charger : réessaie, ou découpe le tracé");
            int parallel = RailConfig.MAP_PARALLEL_CHUNKS.get();
            ServerChunkCache src = level.getChunkSource();
            // Adds tickets until at most `parallel` chunks are in flight beyond the loaded prefix,
            // then advances the prefix over chunks that are now present.
            while (nextChunk < chunks.size() && nextChunk - loaded < parallel) {
                ChunkPos c = chunks.get(nextChunk++);
                src.addRegionTicket(TICKET, c, 0, c);
                ticketed.add(c);
            }
            while (loaded < nextChunk && level.hasChunk(chunks.get(loaded).x, chunks.get(loaded).z)) loaded++;
            // toutes les 40 passes, on repose le ticket du premier chunk encore en attente
            if (ticks % 40 == 0 && loaded < nextChunk) {
                // A single stuck chunk at the front of the queue stalls the prefix, so its ticket
                // is added again. This extra ticket is not recorded in ticketed.
                ChunkPos c = chunks.get(loaded);
                src.addRegionTicket(TICKET, c, 0, c);
            }
            // ready also counts chunks that loaded out of order, but it is only used for the
            // progress percentage. Example: 37 of 120 gives 100 * 37 / 120 = 30 %.
            int ready = loaded;
            for (int i = loaded; i < nextChunk; i++) if (level.hasChunk(chunks.get(i).x, chunks.get(i).z)) ready++;
            if (ticks % 20 == 0)
                player.displayClientMessage(Component.literal(String.format(
                        "§6[Tracé] Relevé du terrain : %d %%  §7(%d / %d chunks)", 100 * ready / chunks.size(), ready, chunks.size())), true);
            // The next pass runs SAMPLE, and every chunk in the list is now present.
            if (loaded >= chunks.size()) { stage = Stage.SAMPLE; return false; }
            return false;
        }

        void release() {
            ServerChunkCache src = level.getChunkSource();
            for (ChunkPos c : ticketed) src.removeRegionTicket(TICKET, c, 0, c);
            ticketed.clear();
        }

        boolean sample() {
            RailManager rm = RailManager.get();

            // rail : raccordement au réseau (endpoint ou sur une voie existante)
            if (req.rail() && rm != null) {
                // First looks for a network endpoint within 12 blocks of the click at ground
                // height, then falls back to the nearest point on an existing track.
                TrackPlanner.Endpoint a = rm.plannerView().endpointNear(
                        new Vec3(ctrl.get(0).x, groundY(ctrl.get(0)), ctrl.get(0).z), 12);
                if (a == null) a = onTrack(rm, ctrl.get(0), ctrl.get(1), true);
                if (a != null) {
                    // The start snaps to the endpoint with its height. The reversed into direction
                    // makes the curve leave heading toward the next guide point, and startY pins
                    // the profile there.
                    ctrl.set(0, a.pos());
                    startDir = a.into().reverse();
                    startY = a.pos().y;
                } else note = "le départ n'est raccordé à aucune voie : un train de chantier ne pourra pas l'atteindre";
                int last = ctrl.size() - 1;
                TrackPlanner.Endpoint b = rm.plannerView().endpointNear(
                        new Vec3(ctrl.get(last).x, groundY(ctrl.get(last)), ctrl.get(last).z), 12);
                if (b == null) b = onTrack(rm, ctrl.get(last), ctrl.get(last - 1), false);
                if (b != null) {
                    ctrl.set(last, b.pos());
                    // into is used unreversed at the end, so the curve arrives already travelling
                    // in the endpoint's continuation direction.
                    endDir = b.into();
                    endY = b.pos().y;
                }
            }

            // Resampled with the attached positions and tangents, which can leave the chunk band
            // that validate estimated.
            xz = sampleCurve(ctrl, startDir, endDir, minRadius(req)); // [x, z, span] régulièrement espacé
            if (xz.size() < 3) return finish(false, false, "Tracé trop court");

            // tous les chunks traversés doivent être chargés : sinon on les ajoute
            // et on relance le chargement (3 fois au plus)
            LinkedHashSet<Long> lack = new LinkedHashSet<>();
            for (double[] q : xz) {
                int cx = (int) Math.floor(q[0]) >> 4, cz = (int) Math.floor(q[1]) >> 4;
                // getChunkNow returning null means the chunk is not fully available. Such chunks
                // are appended, and LOAD resumes from its current indices, so only the new entries
                // receive tickets.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) lack.add(ChunkPos.asLong(cx, cz));
            }
            if (!lack.isEmpty()) {
                // The fourth shortage fails the job instead of looping.
                if (++reloads > 3) return finish(false, false, "Une partie du terrain ne se charge pas : réessaie dans un moment");
                LogUtils.getLogger().info("[carte] {} chunks à recharger avant le relevé du sol", lack.size());
                for (long l : lack) chunks.add(new ChunkPos(l));
                stage = Stage.LOAD;
                return false;
            }

            // abscisses curvilignes cumulées
            int n = xz.size();
            // cum[i] is the arc length up to sample i. Samples at (0,0), (3,4) and (3,10) give 0,
            // 5 and 11, so total is 11.
            cum = new double[n];
            for (int i = 1; i < n; i++)
                cum[i] = cum[i - 1] + Math.hypot(xz.get(i)[0] - xz.get(i - 1)[0], xz.get(i)[1] - xz.get(i - 1)[1]);
            total = cum[n - 1];

            // sol relevé le long de la courbe (voies et ballast ignorés)
            ground = new double[n];
            // Each curve sample gets its surface height. Samples over absent chunks fall back to
            // sea level and raise missing.
            for (int i = 0; i < n; i++) ground[i] = groundTop(xz.get(i)[0], xz.get(i)[1]);
            if (missing > 0 || LOG_GROUND) {
                double gmin = Double.MAX_VALUE, gmax = -Double.MAX_VALUE;
                for (double g : ground) { gmin = Math.min(gmin, g); gmax = Math.max(gmax, g); }
                LogUtils.getLogger().info("[carte] sol relevé : {} points, de {} à {}, {} hors des zones chargées",
                        n, gmin, gmax, missing);
            }

            // grille d'optimisation (pas de 2 m au moins), sol = max sur la fenêtre de chaque point
            double ds = Math.max(2, total / 1500);
            int m = Math.max(3, (int) Math.ceil(total / ds) + 1);
            sGrid = new double[m]; top = new double[m]; mode = new int[m];
            int j = 0;
            for (int k = 0; k < m; k++) {
                // Each window spans one grid step on either side of s, so top[k] is the highest
                // ground near that point. j only moves forward because lo grows with k, keeping
                // the scan linear.
                double s = total * k / (m - 1);
                double lo = s - total / (m - 1), hi = s + total / (m - 1);
                sGrid[k] = s;
                while (j < n - 1 && cum[j] < lo) j++;
                double t = -1e9;
                for (int i = j; i < n && cum[i] <= hi + 1e-9; i++) t = Math.max(t, ground[i]);
                // When no sample falls in the window, the ground at sample j is used instead.
                if (t < -1e8) t = ground[Math.min(n - 1, j)];
                top[k] = t;
                // The mode comes from the guide interval of the sample at or before s.
                int span = (int) xz.get(indexAt(s))[2];
                int sm = req.span(span);
                // 1 tunnel imposé, 2 surface imposée (ou tunnels exclus), 0 laissé à l'optimiseur
                mode[k] = sm == SPAN_TUNNEL ? 1 : sm == SPAN_SURFACE || req.noTunnels() ? 2 : 0;
            }
            // points de coupure marqués par l'échantillonnage, reportés sur la grille
            TreeSet<Integer> brk = new TreeSet<>();
            // Each cut is mapped to the nearest grid index. The TreeSet sorts them and merges cuts
            // that land on the same index.
            for (int i = 0; i < n; i++)
                if (xz.get(i).length > 3 && xz.get(i)[3] > 0.5)
                    brk.add((int) Math.round(cum[i] / total * (m - 1)));
            int[] breaks = brk.stream().mapToInt(Integer::intValue).toArray();

            // pente, dégagement, poids des tunnels et remblai maximal viennent de la
            // config (remblai de 12 si le réseau ferré est indisponible)
            boolean road = !req.rail();
            // Arguments are grade, road flag, clearance, tunnel weight, maximum fill and 0.05, in
            // the order ProfileOptimizer.Params declares them.
            ProfileOptimizer.Params params = new ProfileOptimizer.Params(
                    road ? RailConfig.MAP_GRADE_ROAD.get() : RailConfig.MAP_GRADE_RAIL.get(),
                    road, RailConfig.ROAD_CLEARANCE.get(),
                    RailConfig.MAP_TUNNEL_WEIGHT.get(),
                    road ? RailConfig.ROAD_MAX_FILL.get()
                         : (rm == null ? 12 : rm.limits().maxFill()),
                    0.05);
            // copies pour le calcul hors du fil serveur
            final double[] s = sGrid, tp = top;
            final int[] md = mode;
            final double sy = startY, ey = endY;
            // Minimum tunnel length passed to the optimizer: 20 m for roads and 30 m for rail.
            final double minTunnel = road ? 20 : 30; // longueur minimale d'un tunnel
            if (LOG_GROUND) {
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < m; k += Math.max(1, m / 40)) sb.append((int) top[k]).append(' ');
                LogUtils.getLogger().info("[carte] sol (grille) : {}", sb);
            }
            // The solver runs on the shared background executor, and the job only polls isDone in
            // PROFILE, so the tick thread never blocks on it.
            profile = CompletableFuture.supplyAsync(() -> {
                ProfileOptimizer.Result r = ProfileOptimizer.solve(s, tp, md, sy, ey, params, minTunnel);
                if (LOG_GROUND) {
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < s.length; k += Math.max(1, s.length / 40))
                        sb.append(String.format("%.1f%s ", r.y()[k], r.tunnel()[k] ? "T" : ""));
                    LogUtils.getLogger().info("[carte] profil : {}", sb);
                }
                // Returns pieces as {first grid index, last grid index, 1 if tunnel}. breaks
                // forces cuts at the marked grid indices.
                List<int[]> ps = ProfileOptimizer.pieces(s, r.y(), tp, r.tunnel(), 0.12, 0.05,
                        road ? 40 : 64, road ? 40 : 24, road, breaks);
                boolean forced = false;
                // True when the solver kept a tunnel at a grid point marked surface-only (mode 2),
                // which includes the noTunnels case.
                for (int k = 0; k < md.length; k++) forced |= r.tunnel()[k] && md[k] == 2;
                return new Object[]{r.y(), ps, forced};
            }, Util.backgroundExecutor());
            stage = Stage.PROFILE;
            player.displayClientMessage(Component.literal("§6[Tracé] Calcul du profil en long…"), true);
            return false;
        }

        boolean profileDone() {
            // Not finished yet, so this pass does nothing and the future is polled again next
            // tick.
            if (!profile.isDone()) return false;
            // join rethrows a solver failure, and tick catches it and replies with the error.
            Object[] r = profile.join();
            yGrid = (double[]) r[0];
            spans = (List<int[]>) r[1];
            if ((boolean) r[2]) note = (note == null ? "" : note + " ; ")
                    + "un passage sans tunnel est impossible avec la pente maximale : le tunnel y est conservé";
            stage = Stage.BUILD;
            return false;
        }

        boolean build() {
            RailManager rm = RailManager.get();
            // Rail limits come from the live RailManager, and road limits come from RoadManager by
            // road type.
            TrackPlanner.Limits lim = req.rail() ? (rm == null ? null : rm.limits()) : RoadManager.limits(req.road());
            if (lim == null) return finish(false, false, "Réseau ferré indisponible");
            NationsHook h = NationsHook.get();

            // tronçons entre points de découpe successifs, déjà à la bonne pente
            for (int[] sp : spans) {
                // Each span becomes a cubic Bézier whose ends lie on the curve at their solved
                // heights. The control points sit a third of the span along the end tangents, and
                // their heights split the climb into equal thirds. Example: a 30 m span puts the
                // controls 10 m out, with p1 at A.y + Δy/3.
                double sa = sGrid[sp[0]], sb = sGrid[sp[1]];
                Vec3 A = at(sa, yGrid[sp[0]]), B1 = at(sb, yGrid[sp[1]]);
                boolean first = sp[0] == 0, last = sp[1] == sGrid.length - 1;
                // Imposed tangents apply only at an end that is attached to the network.
                Vec3 tA = tangent(sa, first ? startDir : null);
                Vec3 tB = tangent(sb, last ? endDir : null);
                // An attached end snaps to the endpoint's exact position so the new piece joins
                // existing track.
                if (first && startDir != null) A = ctrl.get(0);
                if (last && endDir != null) B1 = ctrl.get(ctrl.size() - 1);
                double len = sb - sa;
                double hh = len / 3;
                Vec3 p1 = new Vec3(A.x + tA.x * hh, A.y + (B1.y - A.y) / 3, A.z + tA.z * hh);
                Vec3 p2 = new Vec3(B1.x - tB.x * hh, A.y + (B1.y - A.y) * 2 / 3, B1.z - tB.z * hh);
                TrackSegment seg = new TrackSegment(-1, A, p1, p2, B1);
                // Any single piece that is too tight fails the whole job, and the message gives
                // its start position.
                double r = seg.minRadius();
                if (r < lim.minRadius())
                    return finish(false, false, String.format(
                            "Virage trop serré vers %d %d (rayon %.0f m, min %.0f) : écarte les points ou ajoutes-en",
                            (int) A.x, (int) A.z, r, lim.minRadius()));
                // Every point returned by seg.sample(8) must be buildable for this player,
                // otherwise the job fails.
                for (Vec3 q : seg.sample(8))
                    if (!h.canBuildAt(player, BlockPos.containing(q)))
                        return finish(false, false, String.format(
                                "Territoire d'une autre nation vers %d %d", (int) q.x, (int) q.z));
                pieces.add(new Piece(seg, sp[2] == 1));
            }
            // Roads use the configured road fill limit, and rail uses the network's limit.
            int maxFill = req.rail() ? lim.maxFill() : RailConfig.ROAD_MAX_FILL.get();

            // chemin continu échantillonné tous les 4 blocs environ (surlignage carte)
            // et son marquage tunnel / pont par échantillon
            List<Byte> mk = new ArrayList<>();
            for (Piece pc : pieces) {
                double len = pc.seg().length();
                // Uses n = ceil(len / 4) equal steps, so a 10 m piece gives 3 steps of 3.33 m.
                // Pieces after the first skip i = 0 because it repeats the previous piece's end.
                int n = Math.max(1, (int) Math.ceil(len / 4));
                for (int i = path.isEmpty() ? 0 : 1; i <= n; i++) {
                    Vec3 q = pc.seg().posAt(len * i / n);
                    path.add(q);
                    byte m = pc.tunnel() ? MARK_TUNNEL
                            : (q.y - groundTop(q.x, q.z) > maxFill ? MARK_BRIDGE : MARK_OPEN);
                    mk.add(m);
                }
            }
            marks = new byte[mk.size()];
            for (int i = 0; i < marks.length; i++) marks[i] = mk.get(i);

            stage = Stage.ESTIMATE;
            return false;
        }

        /**
         * Processes pieces until the deadline, with estIdx carrying progress across ticks. If
         * earlier jobs used the budget, nothing runs this tick.
         */
        boolean estimate(long deadline) {
            RailManager rm = RailManager.get();
            // The bore cross-section is only needed for roads, to count lining segments per metre.
            RoadBore.Section sec = req.rail() ? null
                    : RoadBore.section(req.road(), RailConfig.ROAD_CLEARANCE.get());
            while (estIdx < pieces.size() && System.nanoTime() < deadline) {
                long start = System.nanoTime();
                Piece pc = pieces.get(estIdx);
                TrackSegment seg = pc.seg();
                double len = seg.length();
                boolean tun = pc.tunnel();
                if (req.rail()) {
                    // Rails are counted for every piece, tunnel or not.
                    rails += RailManager.cost(seg);
                    if (!tun && rm != null) {
                        // surface : si le remblai du tronçon bute sur un obstacle,
                        // le tronçon passe en tunnel
                        TrackPlanner.Limits lim = rm.limits();
                        // The fill computation only looks at loaded positions. When it hits an
                        // obstacle, the piece is switched to a tunnel in pieces, so commit will
                        // order it as one.
                        TrackFill.Result r = TrackFill.compute(level, seg, rm.trackNet,
                                lim.maxFill() > 0, lim.maxFill(), level::isLoaded);
                        if (!r.ok()) {
                            BlockPos o = r.obstacle();
                            LogUtils.getLogger().info(
                                    "[carte] obstacle sur la voie en {} ({}) — tronçon {} m de {} à {}",
                                    o.toShortString(), level.getBlockState(o),
                                    Math.round(len), seg.p0, seg.p3);
                            tun = true; obstacleTunnel = true;
                            pieces.set(estIdx, new Piece(seg, true));
                        } else {
                            fill += r.fill().size();
                            bridges += r.bridgeColumns();
                        }
                    }
                    // Rail tunnels need one lining segment per started metre, so 12.3 m gives 13.
                    if (tun) segments += (long) Math.ceil(len);
                } else {
                    // Roads never switch to tunnel here. An obstacle only adds to the list that
                    // refuses the quote.
                    RoadLayout.Result r = RoadLayout.compute(RoadWorks.terrain(level), seg, req.road(), RoadWorks.params());
                    if (!r.ok()) {
                        // obstacle sur la route : on note les quatre premiers, le devis sera refusé
                        BlockPos o = r.obstacle();
                        if (obstacles.size() < 4)
                            obstacles.add(String.format("%d %d %d (%s)", o.getX(), o.getY(), o.getZ(),
                                    level.getBlockState(o).getBlock().getName().getString()));
                        else obstacles.set(3, "…");
                    }
                    surface += r.surface();
                    // Rounds up to whole dye items: 5 marked blocks give (5 + 3) / 4 = 2.
                    dyeW += (r.white() + 3) / 4; // arrondi au supérieur, par 4
                    dyeY += (r.yellow() + 3) / 4;
                    fill += r.fill();
                    barriers += r.barriers();
                    bridges += r.bridges(); // colonnes au-dessus du vide
                    // Excavated blocks are reported only for surface pieces. Tunnel pieces instead
                    // count lining segments by length times segments per metre.
                    if (!tun) cut += r.cut();
                    if (tun) segments += (long) Math.ceil(len * RoadBore.segmentsPerMeter(sec));
                }
                if (tun) {
                    tunnelLen += len;
                    // fusionne avec le précédent s'il est un tunnel continu
                    Piece prev = estIdx > 0 ? pieces.get(estIdx - 1) : null;
                    // Extends the last tunnel entry when the previous piece was also a tunnel, so
                    // one bore through several pieces is listed once.
                    if (prev != null && prev.tunnel() && !tunnels.isEmpty())
                        tunnels.get(tunnels.size() - 1)[2] += len;
                    else tunnels.add(new double[]{seg.p0.x, seg.p0.z, len});
                }
                long dt = System.nanoTime() - start;
                if (LOG_GROUND && dt > 20_000_000)
                    LogUtils.getLogger().info("[carte] devis : tronçon {} ({} m, tunnel {}) calculé en {} ms",
                            estIdx, Math.round(len), tun, dt / 1_000_000);
                estIdx++;
            }
            // Unfinished, so the job continues next tick, showing a progress message every 20
            // passes.
            if (estIdx < pieces.size()) {
                if (ticks % 20 == 0)
                    player.displayClientMessage(Component.literal(String.format(
                            "§6[Tracé] Devis : %d %%", 100 * estIdx / pieces.size())), true);
                return false;
            }
            // The whole length is priced per metre, and tunnels are priced again on top. 500 m at
            // 10 plus 100 m of tunnel at 50 gives 10000.
            cost = Math.round(total * pricePerMeter(req.road()) + tunnelLen * RailConfig.MAP_TUNNEL_PRICE.get());
            // un obstacle sur la route : on le dit et on indique l'endroit
            if (!obstacles.isEmpty())
                return finish(false, false, "Devis · " + summary()
                        + "\n§c✖ Obstacle sur le tracé (coffre, voie ferrée, bloc incassable…) : "
                        + String.join(", ", obstacles) + ". Retire-le ou déplace un point, puis refais le devis.");
            // A quote without confirm ends here, with ok true and ordered false.
            if (!confirm) return finish(true, false, "Devis · " + summary());

            // commande : paiement du total avant de poser les plans
            NationsHook h = NationsHook.get();
            // payWorks returns null on success, otherwise the refusal text shown to the player.
            String refused = h.payWorks(player, cost);
            if (refused != null) return finish(false, false, refused);
            // Marking the job paid before COMMIT makes submit refuse new requests and keeps the
            // job alive if the player disconnects.
            paid = true;
            stage = Stage.COMMIT;
            return false;
        }

        /**
         * Builds the multi-line quote text with § colour codes. Material lines depend on rail or
         * road, and at most six tunnels are listed.
         */
        String summary() {
            NationsHook h = NationsHook.get();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s : %.0f m en %d tronçons — %s", what(), total, pieces.size(), h.money(cost)));
            if (tunnelLen > 0)
                sb.append(String.format(" (dont %s de tunnels)", h.money(Math.round(tunnelLen * RailConfig.MAP_TUNNEL_PRICE.get()))));
            if (note != null) sb.append("\n§e⚠ ").append(note);
            if (req.rail()) {
                sb.append(String.format("\n§fMatériaux du train de chantier : §e%d voies ferrées", rails));
                if (fill > 0) sb.append(String.format("§f · §e%d blocs de remblai", fill));
                if (segments > 0) sb.append(String.format("§f · §e%d voussoirs", segments));
            } else {
                sb.append(String.format("\n§fMatériaux du finisseur : §e%d %s", surface, req.road().gravel ? "gravier compacté" : "enrobé"));
                if (dyeW > 0) sb.append(String.format("§f · §e%d colorant blanc", dyeW));
                if (dyeY > 0) sb.append(String.format("§f · §e%d colorant jaune", dyeY));
                if (fill > 0) sb.append(String.format("§f · §e%d blocs de remblai", fill));
                if (barriers > 0) sb.append(String.format("§f · §e%d glissières béton", barriers));
                if (cut > 0) sb.append(String.format("§7 (déblai rendu : %d blocs)", cut));
            }
            if (tunnels.isEmpty())
                sb.append("\n§aPas de tunnel : ").append(req.rail() ? "le train de chantier suffit." : "le finisseur suffit.");
            else {
                sb.append(String.format("\n§d⛰ %d tunnel%s (%.0f m) : ", tunnels.size(), tunnels.size() > 1 ? "s" : "", tunnelLen));
                for (int i = 0; i < tunnels.size() && i < 6; i++) {
                    double[] t = tunnels.get(i);
                    sb.append(i > 0 ? ", " : "").append(String.format("%.0f m dès %d %d", t[2], (int) t[0], (int) t[1]));
                }
                if (tunnels.size() > 6) sb.append("…");
                sb.append(req.rail()
                        ? "\n§d   → il faut un train tunnelier (tunnelier en tête du train de chantier) et "
                        : "\n§d   → il faut le tunnelier routier (il creuse avant le finisseur) et ")
                        .append(segments).append(" voussoirs");
                if (obstacleTunnel) sb.append("\n§7   (une construction ou un relief bloque aussi la voie : ce passage se fera en tunnel)");
            }
            if (bridges > 0)
                sb.append(String.format("\n§b⌒ Ponts / viaducs : %d colonnes au-dessus du vide (sans remblai)", bridges));
            return sb.toString();
        }

        /**
         * Adds one plan per piece in order until the deadline. commitIdx and built carry over
         * between ticks.
         */
        boolean commit(long deadline) {
            String nation = NationsHook.get().nationOf(player);
            while (commitIdx < pieces.size() && System.nanoTime() < deadline) {
                Piece pc = pieces.get(commitIdx);
                String e;
                if (req.rail()) {
                    RailManager rm = RailManager.get();
                    e = rm == null ? "Réseau ferré indisponible"
                            : rm.addPlan(level, pc.seg(), player, true, nation, pc.tunnel());
                } else {
                    RoadManager rd = RoadManager.get();
                    e = rd == null ? "Routes indisponibles"
                            : rd.addPlan(level, pc.seg(), req.road(), false, player, pc.tunnel());
                }
                if (e != null) {
                    NationsHook h = NationsHook.get();
                    // If the very first piece fails, nothing was placed, so the whole cost is
                    // refunded and the order counts as cancelled.
                    if (commitIdx == 0) {
                        h.refundWorks(player, cost);
                        return finish(false, false, "Commande annulée et remboursée : " + e);
                    }
                    // Refunds the share of the cost for the unbuilt length. Cost 10000 with 300 m
                    // built of 500 m returns 4000. The max guards against dividing by zero.
                    double back = Math.round(cost * (1 - built / Math.max(1e-6, total)));
                    h.refundWorks(player, back);
                    return finish(true, true, "Commande passée en partie · " + summary() + String.format(
                            "\n§c%s (tronçon %d/%d) — %s remboursés", e, commitIdx + 1, pieces.size(), h.money(back)));
                }
                built += pc.seg().length();
                commitIdx++;
            }
            if (commitIdx < pieces.size()) return false;
            // Every piece was placed, so the order is reported as passed.
            return finish(true, true, "Commande passée et payée par l'État · " + summary() + "\n§a"
                    + (req.rail()
                        ? "Les fantômes sont posés : un train de chantier"
                            + (tunnels.isEmpty() ? "" : " (et un train tunnelier pour les tunnels)") + " doit venir construire la voie."
                        : "Les fantômes sont posés : "
                            + (tunnels.isEmpty() ? "" : "le tunnelier routier creuse d'abord les tunnels, puis ")
                            + "un finisseur construit la route."));
        }

        /**
         * Always returns true so callers can end a stage with return finish(...). Before build
         * there is no path, so empty arrays are sent. Placed orders and empty paths clear the
         * hologram, and anything else publishes it with the ok flag.
         */
        boolean finish(boolean ok, boolean ordered, String text) {
            // Coordinates are floored to block positions, so x = -0.5 gives -1.
            int[] p = new int[path.size() * 2];
            for (int i = 0; i < path.size(); i++) {
                p[2 * i] = (int) Math.floor(path.get(i).x);
                p[2 * i + 1] = (int) Math.floor(path.get(i).z);
            }
            byte[] m = marks != null && marks.length == path.size() ? marks : new byte[path.size()];
            reply.send(ok, ordered, text, p, m);
            if (ordered) {
                PlanHolograms.remove(player);
            } else if (!path.isEmpty()) {
                PlanHolograms.publish(player, req.rail() ? -1 : req.road().ordinal(), ok, path, m);
            } else {
                PlanHolograms.remove(player);
            }
            LogUtils.getLogger().info("[carte] {} : {} [{} ticks, {} chunks, fil serveur {} ms en tout, {} ms au plus par tick]",
                    player.getGameProfile().getName(), text.replaceAll("§.", "").replace('\n', ' '),
                    ticks, chunks.size(), busyNs / 1_000_000, String.format("%.1f", maxNs / 1e6));
            // répartition par étape et durée des ticks du serveur pendant le calcul
            StringBuilder sm = new StringBuilder();
            // EnumMap iteration lists stages in declaration order, and only stages that actually
            // ran appear.
            stageMax.forEach((k, v) -> sm.append(k).append(' ').append(String.format("%.1f", v / 1e6)).append(" ms  "));
            LogUtils.getLogger().info("[carte] max par étape : {} | ticks du serveur pendant le calcul : moyenne {} ms, pire {} ms",
                    sm, String.format("%.1f", tickN == 0 ? 0 : tickSum / 1e6 / tickN), String.format("%.1f", worstTick / 1e6));
            return true;
        }

        /** Endpoint sur une voie existante, au plus près du clic, orienté à l'opposé de l'autre point. */
        @Nullable
        TrackPlanner.Endpoint onTrack(RailManager rm, Vec3 click, Vec3 other, boolean start) {
            // The click is lifted to ground height and the nearest track within 8 is searched.
            Vec3 c = new Vec3(click.x, groundY(click), click.z);
            TrackSegment seg = rm.trackNet.nearest(c, 8);
            if (seg == null) return null;
            // nearest returns the arc length of the closest point first, and that is used to get
            // the position and the flattened tangent.
            double sAt = seg.nearest(c)[0];
            Vec3 p = seg.posAt(sAt);
            Vec3 t = seg.tangentAt(sAt);
            t = new Vec3(t.x, 0, t.z).normalize();
            Vec3 toOther = new Vec3(other.x - p.x, 0, other.z - p.z);
            // away follows the track toward the other guide point. The returned into is its
            // reverse, which sample reverses again at the start, and uses as is at the end.
            Vec3 away = toOther.dot(t) >= 0 ? t : t.reverse();
            return new TrackPlanner.Endpoint(p, away.reverse());
        }

        double groundY(Vec3 q) { return groundTop(q.x, q.z); }

        /**
         * Reads the heightmap that ignores leaves, then steps down over at most three track or
         * track-bed blocks and returns the height just above where it stopped. An absent chunk
         * gives sea level and increments missing, and only the first four are logged.
         */
        double groundTop(double x, double z) {
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            LevelChunk c = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
            if (c == null) { // chunk absent : niveau de la mer
                if (missing++ < 4 && LOG_GROUND)
                    LogUtils.getLogger().info("[carte] zone absente en {} {} (chunk {} {}, dans la liste : {}, hasChunk {})",
                            bx, bz, bx >> 4, bz >> 4,
                            chunks.contains(new ChunkPos(bx >> 4, bz >> 4)),
                            level.hasChunk(bx >> 4, bz >> 4));
                return level.getSeaLevel();
            }
            int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15);
            // descend sous les voies et leur ballast (3 blocs au plus)
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(bx, y, bz);
            for (int k = 0; k < 3; k++) {
                Block b = c.getBlockState(mp).getBlock();
                if (b instanceof TrackBedBlock || b instanceof TrackBlock) mp.move(0, -1, 0);
                else break;
            }
            return mp.getY() + 1;
        }

        /**
         * Binary search for the last sample whose cum is at most s. With cum {0,1,2,3}, s = 2.5
         * gives 2. s below 0 gives 0, and s at the very end gives n - 2, so i + 1 stays valid in
         * at.
         */
        int indexAt(double s) {
            int lo = 0, hi = cum.length - 1;
            while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (cum[mid] <= s) lo = mid; else hi = mid; }
            return lo;
        }

        /**
         * Interpolates x and z linearly between samples i and i + 1. A zero-length step gives
         * weight 0 instead of dividing by zero.
         */
        Vec3 at(double s, double y) {
            int i = indexAt(s), j = Math.min(cum.length - 1, i + 1);
            double w = cum[j] - cum[i] < 1e-9 ? 0 : (s - cum[i]) / (cum[j] - cum[i]);
            return new Vec3(xz.get(i)[0] + (xz.get(j)[0] - xz.get(i)[0]) * w, y,
                    xz.get(i)[1] + (xz.get(j)[1] - xz.get(i)[1]) * w);
        }

        /**
         * Without a forced direction, the tangent is the chord from two samples before to two
         * after, clamped at the ends. It falls back to +x when that chord is degenerate.
         */
        Vec3 tangent(double s, @Nullable Vec3 forced) {
            if (forced != null) return new Vec3(forced.x, 0, forced.z).normalize();
            int i = indexAt(s);
            int a = Math.max(0, i - 2), b = Math.min(xz.size() - 1, i + 2);
            Vec3 t = new Vec3(xz.get(b)[0] - xz.get(a)[0], 0, xz.get(b)[1] - xz.get(a)[1]);
            return t.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : t.normalize();
        }
    }

    /** Point d'entrée réseau : demande de tracé envoyée par le client. */
    public static void handle(ServerPlayer p, MapPlanPayload msg) {
        // An empty point array is a request to clear the player's public route, and no job is
        // queued.
        if (msg.xz().length == 0) { PlanHolograms.remove(p); return; } // effacer le tracé public
        List<int[]> pts = new ArrayList<>();
        // A trailing odd value without a partner is ignored.
        for (int i = 0; i + 1 < msg.xz().length; i += 2) pts.add(new int[]{msg.xz()[i], msg.xz()[i + 1]});
        RoadType road = null;
        if (msg.kind() >= 0) {
            // An unknown or legacy road kind is dropped silently with no reply.
            if (msg.kind() >= RoadType.values().length || RoadType.values()[msg.kind()].legacy) return;
            road = RoadType.values()[msg.kind()];
        }
        int[] spans = new int[Math.max(0, pts.size() - 1)];
        // Client span codes are clamped to 0..2, and intervals the client left out stay SPAN_AUTO.
        for (int i = 0; i < spans.length && i < msg.spans().length; i++) spans[i] = Math.max(0, Math.min(2, msg.spans()[i]));
        // The reply goes back to this player as a MapPlanReplyPayload.
        submit(p, new Request(road, pts, spans, msg.noTunnels()), msg.confirm(),
                (ok, ordered, text, path, marks) -> PacketDistributor.sendToPlayer(p,
                        new MapPlanReplyPayload(ok, ordered, text, path, marks), new CustomPacketPayload[0]));
    }

    /** Échantillonne la courbe passant par les points guides (tangentes imposées aux bouts si données). */
    public static List<double[]> sampleCurve(List<Vec3> c, @Nullable Vec3 startDir, @Nullable Vec3 endDir, double minR) {
        // Converts the guide points and optional end directions to x/z arrays and returns the
        // samples built by TfTrace.
        List<double[]> pts = new ArrayList<>();
        for (Vec3 v : c) pts.add(new double[]{v.x, v.z});
        return TfTrace.build(pts,
                startDir == null ? null : new double[]{startDir.x, startDir.z},
                endDir == null ? null : new double[]{endDir.x, endDir.z}, minR, 1.0).samples();
    }

    /**
     * Rail uses the network's minimum radius, or 12 when no RailManager exists. Roads take it from
     * their type's limits.
     */
    static double minRadius(Request req) {
        RailManager rm = RailManager.get();
        return req.rail() ? (rm == null ? 12 : rm.limits().minRadius()) : RoadManager.limits(req.road()).minRadius();
    }

}
