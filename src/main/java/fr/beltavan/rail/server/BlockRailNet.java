package fr.beltavan.rail.server;

import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rails posés en blocs : chaque chaîne de rails tracée est découpée en
 * segments Bézier ajoutés au {@link TrackNet}.
 *
 * <p>La pose ou le retrait d'un bloc marque la zone ({@link #touch}) ; les
 * chaînes voisines sont retirées puis reconstruites par {@link #update}.
 */
final class BlockRailNet {

    /** Remplissage marquant un tronçon issu de blocs de rail. */
    static final String FILL = "paxrail:block_rails";
    /** Espacement (en rails) des points de découpe intermédiaires. */
    static final int STEP = 6;
    /** Rayon d'accroche à une extrémité réelle en bout de chaîne. */
    private static final double SNAP_END = 2.5;
    /** Rayon d'accroche à une extrémité réelle en milieu de chaîne. */
    private static final double SNAP_MID = 1.2;

    private final Long2ByteMap tracks;
    private final TrackNet net;

    static boolean isBlocks(TrackSegment s) {
        return FILL.equals(s.fill);
    }

    /** Une chaîne de rails et les ids des segments qui la couvrent. */
    private record Chain(long[] rails, int[] segs) {
    }

    private final Long2ObjectOpenHashMap<Chain> chainOf = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet pending = new LongOpenHashSet();

    BlockRailNet(Long2ByteMap tracks, TrackNet net) {
        this.tracks = tracks;
        this.net = net;
    }

    /** Marque un bloc posé/cassé pour reconstruction. */
    void touch(long pos) {
        pending.add(pos);
    }

    /** Des blocs attendent une reconstruction ({@link #update()}). */
    boolean hasPending() {
        return !pending.isEmpty();
    }

    /** Construit toutes les chaînes pas encore couvertes. */
    List<TrackSegment> buildAll() {
        pending.clear();
        List<TrackSegment> added = new ArrayList<>();
        for (long k : tracks.keySet().toLongArray()) {
            if (!chainOf.containsKey(k)) {
                added.addAll(build(BlockPos.of(k)));
            }
        }
        return added;
    }

    /**
     * Reconstruit les chaînes proches des blocs touchés.
     * {@code [0]=segments ajoutés, [1]=ids retirés (int[])}.
     */
    Object[] update() {
        LongOpenHashSet seeds = new LongOpenHashSet();
        List<Chain> drop = new ArrayList<>();
        for (long p : pending) {
            BlockPos c = BlockPos.of(p);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        long k = BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                        Chain ch = chainOf.get(k);
                        if (ch != null && !drop.contains(ch)) {
                            drop.add(ch);
                        }
                        if (tracks.containsKey(k)) {
                            seeds.add(k);
                        }
                    }
                }
            }
        }
        pending.clear();

        List<Integer> removed = new ArrayList<>();
        for (Chain ch : drop) {
            for (int id : ch.segs()) {
                net.remove(id);
                removed.add(id);
            }
            for (long r : ch.rails()) {
                chainOf.remove(r);
                seeds.add(r);
            }
        }
        List<TrackSegment> added = new ArrayList<>();
        for (long k : seeds) {
            if (tracks.containsKey(k) && !chainOf.containsKey(k)) {
                added.addAll(build(BlockPos.of(k)));
            }
        }
        // Un id recréé n'est pas signalé comme retiré.
        Set<Integer> addedIds = new HashSet<>();
        for (TrackSegment s : added) {
            addedIds.add(s.id);
        }
        removed.removeIf(addedIds::contains);
        return new Object[]{
                added,
                removed.stream().mapToInt(Integer::intValue).toArray()
        };
    }

    /** Trace la chaîne contenant {@code start}, la découpe et ajoute ses segments au net. */
    private List<TrackSegment> build(BlockPos start) {
        List<BlockPos> chain = TrackTracer.trace(tracks, start);
        long[] rails = new long[chain.size()];
        for (int i = 0; i < chain.size(); i++) {
            rails[i] = chain.get(i).asLong();
        }
        if (chain.size() < 2) {
            // Rail isolé : aucun segment, juste mémorisé pour éviter un rebuild.
            Chain ch = new Chain(rails, new int[0]);
            for (long r : rails) {
                chainOf.put(r, ch);
            }
            return List.of();
        }
        int n = chain.size();
        Vec3[] pt = new Vec3[n];
        for (int i = 0; i < n; i++) {
            pt[i] = new Vec3(chain.get(i).getX() + 0.5, chain.get(i).getY(), chain.get(i).getZ() + 0.5);
        }
        // Chaîne fermée : premier et dernier rail voisins.
        boolean loop = n >= 6 && pt[0].distanceTo(pt[n - 1]) < 2.4;
        TreeSet<Integer> idx = new TreeSet<>();
        Vec3[] exact = new Vec3[n];
        Vec3[] forcedDir = new Vec3[n];
        // Accroche aux extrémités des tronçons réels (non issus de blocs) voisins.
        for (int i = 0; i < n; i++) {
            boolean end = !loop && (i == 0 || i == n - 1);
            TrackPlanner.Endpoint e = realEndpointNear(pt[i], end ? SNAP_END : SNAP_MID);
            if (e != null && (end || i >= 2 && i <= n - 3)) {
                exact[i] = e.pos();
                if (end) {
                    forcedDir[i] = i == 0 ? e.into().reverse() : e.into();
                }
                idx.add(i);
                i += 2;
            }
        }
        idx.add(0);
        idx.add(n - 1);
        // Points de découpe réguliers, à distance d'au moins 3 des autres.
        for (int i = STEP; i < n - 1; i += STEP) {
            Integer lo = idx.floor(i);
            Integer hi = idx.ceiling(i);
            if ((lo == null || i - lo >= 3) && (hi == null || hi - i >= 3)) {
                idx.add(i);
            }
        }
        List<Integer> ks = new ArrayList<>(idx);
        int m = ks.size();
        Vec3[] q = new Vec3[m];
        for (int j = 0; j < m; j++) {
            int i = ks.get(j);
            q[j] = exact[i] != null ? exact[i] : pt[i];
        }
        if (loop) {
            q[m - 1] = q[0];
        }
        Vec3[] tan = new Vec3[m];
        for (int j = 0; j < m; j++) {
            int i = ks.get(j);
            if (forcedDir[i] != null) {
                tan[j] = flat(forcedDir[i]);
            } else {
                Vec3 a = j > 0 ? q[j - 1] : loop ? q[m - 2] : q[j];
                Vec3 b = j < m - 1 ? q[j + 1] : loop ? q[1] : q[j];
                tan[j] = flat(b.subtract(a));
            }
        }
        List<TrackSegment> out = new ArrayList<>();
        int[] ids = new int[m - 1];
        for (int j = 0; j + 1 < m; j++) {
            Vec3 a = q[j];
            Vec3 b = q[j + 1];
            double h = Math.hypot(b.x - a.x, b.z - a.z) / 3.0;
            Vec3 p1 = new Vec3(a.x + tan[j].x * h, a.y + (b.y - a.y) / 3.0, a.z + tan[j].z * h);
            Vec3 p2 = new Vec3(b.x - tan[j + 1].x * h, a.y + (b.y - a.y) * 2.0 / 3.0, b.z - tan[j + 1].z * h);
            int id = idFor(a, b);
            TrackSegment seg = new TrackSegment(id, a, p1, p2, b, FILL);
            net.add(seg);
            out.add(seg);
            ids[j] = id;
        }
        Chain ch = new Chain(rails, ids);
        for (long r : rails) {
            chainOf.put(r, ch);
        }
        return out;
    }

    /** Extrémité la plus proche appartenant à au moins un tronçon non issu de blocs. */
    @Nullable
    private TrackPlanner.Endpoint realEndpointNear(Vec3 p, double r) {
        TrackPlanner.Endpoint best = null;
        double bd = r * r;
        for (TrackPlanner.Endpoint e : net.endpointsNear(p, r)) {
            if (Math.abs(e.pos().y - p.y) > 1.6) {
                continue;
            }
            boolean real = false;
            for (int id : net.idsAt(e.pos())) {
                real |= !isBlockId(id);
            }
            if (!real) {
                continue;
            }
            double d = e.pos().distanceToSqr(p);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /** Direction horizontale normalisée (axe X si nulle). */
    private static Vec3 flat(Vec3 v) {
        double l = Math.hypot(v.x, v.z);
        return l < 1e-09 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(v.x / l, 0.0, v.z / l);
    }

    /** Identifiant stable d'un tronçon en bloc : hash des extrémités,
     *  avec le bit 0x40000000 toujours posé. */
    static int idFor(Vec3 a, Vec3 b) {
        long h = TrackNet.nodeKey(a)
                * 0x9E3779B97F4A7C15L
                ^ Long.rotateLeft(TrackNet.nodeKey(b), 31)
                * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        return 0x40000000 | (int) (h & 0x3FFFFFFFL);
    }

    static boolean isBlockId(int id) {
        return TrackNet.isBlockRailId(id);
    }

    /** Segments en bloc présents dans le net. */
    List<TrackSegment> all() {
        List<TrackSegment> out = new ArrayList<>();
        for (TrackSegment s : net.segments.values()) {
            if (isBlocks(s)) {
                out.add(s);
            }
        }
        return out;
    }

    Collection<Long> pendingView() {
        return pending;
    }

}
