package fr.beltavan.rail.core;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Réseau de voies : les segments, indexés par leurs extrémités et par cellule XZ
 *  pour les recherches de proximité et le parcours des tracés. */
public final class TrackNet implements TrackPlanner.NetView {

    public final Map<Integer, TrackSegment> segments = new HashMap<>();
    /** Nœud (quantifié) → ids des segments qui s'y terminent. */
    private final Long2ObjectOpenHashMap<IntArrayList> endpoints = new Long2ObjectOpenHashMap<>();
    /** Cellule XZ → ids des segments qui la traversent : recherche du plus proche sans tout parcourir. */
    private final Long2ObjectOpenHashMap<IntArrayList> chunks = new Long2ObjectOpenHashMap<>();

    /** Longueur cumulée maximale d'un tracé parcouru par {@link #route}. */
    public static final double MAX_ROUTE = 3000;
    /** Distance maximale entre un nœud et le bout d'une voie qui s'y raccorde. */
    public static final double JOIN = 2.6;

    /** Clé d'un nœud : position au bloc en XZ, au quart de bloc en Y. */
    public static long nodeKey(Vec3 p) {
        return BlockPos.asLong((int) Math.floor(p.x), (int) Math.round(p.y * 4), (int) Math.floor(p.z));
    }
    private static long chunkKey(double x, double z) {
        return ((long) ((int) Math.floor(x) >> 4)) << 32 ^ ((int) Math.floor(z) >> 4) & 0xffffffffL;
    }

    public void clear() { segments.clear(); endpoints.clear(); chunks.clear(); }

    public void add(TrackSegment s) {
        remove(s.id);
        segments.put(s.id, s);
        endpoints.computeIfAbsent(nodeKey(s.p0), k -> new IntArrayList()).add(s.id);
        endpoints.computeIfAbsent(nodeKey(s.p3), k -> new IntArrayList()).add(s.id);
        LongOpenHashSet done = new LongOpenHashSet();
        for (Vec3 q : s.sample(4))
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    long k = chunkKey(q.x + dx * 2, q.z + dz * 2);
                    if (done.add(k)) chunks.computeIfAbsent(k, kk -> new IntArrayList()).add(s.id);
                }
    }

    public void remove(int id) {
        TrackSegment s = segments.remove(id);
        if (s == null) return;
        for (IntArrayList l : endpoints.values()) l.rem(id);
        for (IntArrayList l : chunks.values()) l.rem(id);
    }

    @Override @Nullable
    public TrackPlanner.Endpoint endpointNear(Vec3 p, double radius) {
        TrackPlanner.Endpoint best = null;
        double bd = radius * radius;
        for (TrackSegment s : candidates(p))
            for (int end = 0; end < 2; end++) {
                Vec3 e = end == 0 ? s.p0 : s.p3;
                double d = e.distanceToSqr(p);
                // On ignore les nœuds qui ont déjà 3 voies et les jonctions internes
                // entre voies de blocs.
                if (d <= bd && countAt(e) < 3 && !innerJoint(e)) {
                    bd = d;
                    best = new TrackPlanner.Endpoint(e, end == 0 ? s.dirA() : s.dirB().reverse());
                }
            }
        return best;
    }

    /** Tous les bouts libres du réseau dans le rayon (cellules sondées tous les 8 blocs). */
    @Override
    public List<TrackPlanner.Endpoint> endpointsNear(Vec3 p, double radius) {
        List<TrackPlanner.Endpoint> out = new ArrayList<>();
        Set<TrackSegment> seen = new HashSet<>();
        for (double dx = -radius; dx <= radius; dx += 8)
            for (double dz = -radius; dz <= radius; dz += 8)
                for (TrackSegment s : candidates(p.add(dx, 0, dz))) {
                    if (!seen.add(s)) continue;
                    for (int end = 0; end < 2; end++) {
                        Vec3 e = end == 0 ? s.p0 : s.p3;
                        if (e.distanceToSqr(p) <= radius * radius && countAt(e) < 3 && !innerJoint(e))
                            out.add(new TrackPlanner.Endpoint(e, end == 0 ? s.dirA() : s.dirB().reverse()));
                    }
                }
        return out;
    }

    /** Les ids des voies dont un bout est à ce nœud. */
    public int[] idsAt(Vec3 p) {
        IntArrayList l = endpoints.get(nodeKey(p));
        return l == null ? new int[0] : l.toIntArray();
    }

    /** Bout de ligne (par sa projection horizontale) le plus proche à moins de {@code r}.
     *  Renvoie ce point de voie (position + sens) ou null. */
    @Nullable
    public TrackPlanner.Endpoint endpointNear2D(double x, double z, double r) {
        TrackPlanner.Endpoint best = null;
        double bd = r * r;
        for (double dx = -r; dx <= r + 1e-9; dx += probeStep(r))
            for (double dz = -r; dz <= r + 1e-9; dz += probeStep(r)) {
                for (TrackSegment s : candidates(new Vec3(x + dx, 0, z + dz)))
                    for (int end = 0; end < 2; end++) {
                        Vec3 e = end == 0 ? s.p0 : s.p3;
                        double d = (e.x - x) * (e.x - x) + (e.z - z) * (e.z - z);
                        if (d <= bd && countAt(e) < 3 && !innerJoint(e)) {
                            bd = d;
                            best = new TrackPlanner.Endpoint(e, end == 0 ? s.dirA() : s.dirB().reverse());
                        }
                    }
            }
        return best;
    }

    /** PLUS PROCHE POINT de n'importe quelle voie à (x,z), en projection horizontale, à moins
     *  de {@code r} — pas seulement un bout. Retourne {segment, distance-le-long} ou null.
     *  On échantillonne les segments proches. */
    @Nullable
    public Object[] nearest2D(double x, double z, double r) {
        Object[] best = null;
        double bd = r;
        Set<TrackSegment> seen = new HashSet<>();
        for (double dx = -r; dx <= r + 1e-9; dx += probeStep(r))
            for (double dz = -r; dz <= r + 1e-9; dz += probeStep(r))
                for (TrackSegment s : candidates(new Vec3(x + dx, 0, z + dz))) {
                    if (!seen.add(s)) continue;
                    double len = s.length();
                    int n = Math.max(4, (int) Math.ceil(len / 2));
                    for (int k = 0; k <= n; k++) {
                        Vec3 q = s.posAt(len * k / n);
                        double d = Math.hypot(q.x - x, q.z - z);
                        if (d < bd) { bd = d; best = new Object[]{s, len * k / n}; }
                    }
                }
        return best;
    }

    /** Pas de sondage des cellules : au plus 8 blocs, et on retombe exactement sur {@code r}. */
    private static double probeStep(double r) {
        return r > 8 ? r / Math.ceil(r / 8) : Math.max(1, r);
    }

    /** Les ids à partir de 1073741824 désignent des voies de blocs. */
    public static boolean isBlockRailId(int id) { return id >= 1073741824; }

    /** Jonction INTERNE : au moins deux voies au nœud, toutes des voies de blocs. */
    private boolean innerJoint(Vec3 e) {
        IntArrayList l = endpoints.get(nodeKey(e));
        if (l == null || l.size() < 2) return false;
        for (int i = 0; i < l.size(); i++) if (!isBlockRailId(l.getInt(i))) return false;
        return true;
    }

    private int countAt(Vec3 e) {
        IntArrayList l = endpoints.get(nodeKey(e));
        return l == null ? 0 : l.size();
    }

    private List<TrackSegment> candidates(Vec3 p) {
        IntArrayList ids = chunks.get(chunkKey(p.x, p.z));
        if (ids == null) return List.of();
        List<TrackSegment> out = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            TrackSegment s = segments.get(ids.getInt(i));
            if (s != null) out.add(s);
        }
        return out;
    }

    /** La voie la plus proche de {@code p} à moins de {@code maxDist}, ou null. */
    @Nullable
    public TrackSegment nearest(Vec3 p, double maxDist) {
        TrackSegment best = null;
        double bd = maxDist;
        for (TrackSegment s : candidates(p)) {
            if (!s.bounds().inflate(maxDist).contains(p)) continue;
            double d = s.nearest(p)[1];
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** Une voie du réseau prise dans un sens de circulation. */
    private record Oriented(TrackSegment seg, boolean forward) {}

    /** Une voie prise à un nœud, orientée vers l'AVAL. */
    public record Leg(TrackSegment seg, boolean forward) {
        /** L'extrémité AVAL et sa direction de sortie. */
        public Vec3 far() { return forward ? seg.p3 : seg.p0; }
        public Vec3 farDir() { return forward ? seg.dirB() : seg.dirA().reverse(); }
    }

    /** Celui qui décide des aiguillages. {@code node} et {@code dir} sont le nœud
     *  et le sens d'arrivée ; renvoyer l'index de la voie suivie. */
    public interface Chooser { int choose(Vec3 node, Vec3 dir, List<Leg> legs); }

    /** Les voies QUI PARTENT du nœud {@code node} dans le sens {@code dir}, ordonnées de la
     *  plus AXIALE à la moins. {@code visited} : ids à ignorer, ou {@code null} pour ne
     *  filtrer personne. */
    public List<Leg> legs(Vec3 node, Vec3 dir, @Nullable IntOpenHashSet visited) {
        List<Leg> out = new ArrayList<>();
        List<Double> key = new ArrayList<>();
        for (TrackSegment s : candidates(node)) {
            if (visited != null && visited.contains(s.id)) continue;
            for (int end = 0; end < 2; end++) {
                Vec3 e = end == 0 ? s.p0 : s.p3;
                double d2 = e.distanceToSqr(node);
                if (d2 > JOIN * JOIN) continue;
                if (e.subtract(node).dot(dir) < -0.8) continue; // l'arrière : on revient d'où l'on vient
                Vec3 out0 = end == 0 ? s.dirA() : s.dirB().reverse();
                double score = out0.dot(dir) - Math.sqrt(d2) * 0.05;
                // Une voie qui part trop raide de la ligne n'est pas une branche du carrefour.
                if (score <= 0.5) continue;
                // Alignement horizontal de la voie sur ses 6 premiers blocs, ajouté au score.
                Vec3 q = s.posAt(end == 0 ? Math.min(6, s.length()) : s.length() - Math.min(6, s.length()));
                Vec3 chord = new Vec3(q.x - e.x, 0, q.z - e.z);
                double straight = chord.lengthSqr() < 1e-9 ? 1
                        : chord.normalize().dot(new Vec3(dir.x, 0, dir.z).normalize());
                double k = score + 0.5 * straight;
                int at = 0;
                while (at < key.size() && key.get(at) >= k) at++;
                key.add(at, k);
                out.add(at, new Leg(s, end == 0));
            }
        }
        return out;
    }

    /** Un aiguillage RENCONTRÉ : son nœud, le sens d'arrivée, ses branches. */
    public record Switch(Vec3 node, Vec3 dir, List<Leg> legs) {
        /** La clé du nœud de l'aiguillage. */
        public long key() { return nodeKey(node); }
    }

    /** Le nœud le plus proche de {@code p}, dans le rayon, d'où partent au moins deux
     *  branches, ou null. */
    @Nullable
    public Switch switchNear(Vec3 p, double radius) {
        Switch best = null;
        double bd = radius * radius;
        for (TrackSegment s : candidates(p)) for (int end = 0; end < 2; end++) {
            Vec3 e = end == 0 ? s.p0 : s.p3;
            double d = e.distanceToSqr(p);
            if (d > bd) continue;
            Vec3 arrive = end == 0 ? s.dirA().reverse() : s.dirB(); // on arrive vers le nœud
            IntOpenHashSet self = new IntOpenHashSet(); self.add(s.id);
            List<Leg> l = legs(e, arrive, self);
            if (l.size() >= 2) { bd = d; best = new Switch(e, arrive, l); }
        }
        return best;
    }

    /** Les points du tracé autour de {@code start}, voir {@link #route(TrackSegment)}. */
    public List<Vec3> path(TrackSegment start) {
        return route(start).points();
    }

    /** Le tracé complet autour de {@code start}, sans chauffeur : à une jonction on prend
     *  toujours la branche la plus axiale. */
    public Route route(TrackSegment start) { return route(start, null); }

    /** {@code points} : la courbe ; {@code openStart}/{@code openEnd} : une voie part-elle
     *  encore du bout correspondant. */
    public record Route(List<Vec3> points, boolean openStart, boolean openEnd) {}

    /** Tracé autour de {@code start} dans les deux sens, jusqu'à {@link #MAX_ROUTE} ; aux
     *  jonctions, le {@code chooser} choisit la branche s'il y en a un. */
    public Route route(TrackSegment start, @Nullable Chooser chooser) {
        IntOpenHashSet visited = new IntOpenHashSet();
        visited.add(start.id);
        java.util.ArrayDeque<Oriented> back = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Oriented> fwd = new java.util.ArrayDeque<>();
        // Extrémité avant : l'allure va vers p3 ; extrémité arrière : vers p0 (donc à
        // l'inverse). Chaque voie est prise dans le sens qui POURSUIT l'allure.
        Vec3 fNode = start.p3, fDir = start.dirB();
        Vec3 bNode = start.p0, bDir = start.dirA().reverse();
        boolean fDone = false, bDone = false;
        double total = start.length();
        while ((!fDone || !bDone) && total < MAX_ROUTE) {
            if (!fDone) {
                Oriented o = next(fNode, fDir, visited, chooser);
                if (o == null) fDone = true;
                else {
                    fwd.add(o); total += o.seg().length();
                    fNode = o.forward() ? o.seg().p3 : o.seg().p0;
                    fDir = o.forward() ? o.seg().dirB() : o.seg().dirA().reverse();
                }
            }
            if (!bDone) {
                Oriented o = next(bNode, bDir, visited, chooser);
                if (o == null) bDone = true;
                else {
                    back.addFirst(o); total += o.seg().length();
                    bNode = o.forward() ? o.seg().p3 : o.seg().p0;
                    bDir = o.forward() ? o.seg().dirB() : o.seg().dirA().reverse();
                }
            }
        }
        // Bouts : une voie part-elle encore du dernier nœud atteint (visitées comprises) ?
        boolean openEnd = continues(fNode, fDir);
        boolean openStart = continues(bNode, bDir);
        // Chaîne arrière (retournée, sens inversé), puis le départ, puis la chaîne avant.
        List<Oriented> chain = new ArrayList<>();
        for (Oriented o : back) chain.add(new Oriented(o.seg(), !o.forward()));
        chain.add(new Oriented(start, true));
        chain.addAll(fwd);
        List<Vec3> pts = new ArrayList<>();
        for (Oriented o : chain) {
            List<Vec3> sm = o.seg().sample(2);
            if (!o.forward()) Collections.reverse(sm);
            for (int i = 0; i < sm.size(); i++) {
                Vec3 q = sm.get(i);
                if (!pts.isEmpty() && q.distanceToSqr(pts.get(pts.size() - 1)) < 0.25) continue;
                pts.add(q);
            }
        }
        return new Route(pts, openStart, openEnd);
    }

    /** Y a-t-il une voie qui part du nœud dans le sens {@code dir}. */
    private boolean continues(Vec3 node, Vec3 dir) { return next(node, dir, new IntOpenHashSet(), null) != null; }

    /** La voie qui PART du nœud {@code node} dans le sens {@code dir}, non encore
     *  parcourue, la plus ALIGNÉE sur {@code dir} ou celle du chauffeur. Elle est marquée
     *  parcourue. Rend null s'il n'y a pas de continuation. */
    @Nullable
    private Oriented next(Vec3 node, Vec3 dir, IntOpenHashSet visited, @Nullable Chooser chooser) {
        List<Leg> l = legs(node, dir, visited);
        if (l.isEmpty()) return null;
        // Plusieurs branches et un chauffeur : il choisit ; un index hors bornes retombe sur
        // la plus axiale.
        int i = l.size() > 1 && chooser != null ? chooser.choose(node, dir, l) : 0;
        Leg g = l.get(i >= 0 && i < l.size() ? i : 0);
        visited.add(g.seg().id);
        return new Oriented(g.seg(), g.forward());
    }
}
