package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Planificateur de tracé par splines. La géométrie est un calcul pur ; le réseau
 * en place n'est consulté qu'au travers de NetView (ou de TrackNet).
 *
 * État de construction : on part d'une Anchor (position + tangente sortante). À
 * chaque rendu, plan() calcule le segment courant du départ vers la cible (bout de
 * rail accroché ou curseur) ; à la validation, ce segment est commité et l'état
 * avance.
 */
public final class TrackPlanner {
    /** Accroche : position + tangente sortante. free = départ libre (pas de voie). */
    public record Anchor(Vec3 pos, Vec3 dir, boolean free) {
        public Anchor(Vec3 pos, Vec3 dir) { this(pos, dir, false); }
    }

    /** Extrémité cible : position + direction d'arrivée (tangente pointant dans la voie). */
    public record Endpoint(Vec3 pos, Vec3 into) {}

    /** Vue sur le réseau en place. */
    public interface NetView {
        NetView NONE = (p, r) -> null;
        @Nullable Endpoint endpointNear(Vec3 p, double radius);
        /** Tous les endpoints dans la tolérance — pour trouver la voie sœur d'une double. */
        default List<Endpoint> endpointsNear(Vec3 p, double radius) {
            Endpoint e = endpointNear(p, radius);
            return e == null ? List.of() : List.of(e);
        }
    }

    public record Limits(double maxLength, double minRadius, double maxGrade, int maxFill, String fillBlock) {
        public static final Limits DEFAULT = new Limits(96, 12, 0.20, 24, "minecraft:cobblestone");
    }

    public record Plan(@Nullable TrackSegment segment, @Nullable String error, boolean snappedEnd,
                       List<TrackSegment> parts, double radius) {
        public Plan(@Nullable TrackSegment segment, @Nullable String error, boolean snappedEnd) {
            this(segment, error, snappedEnd, segment == null ? List.of() : List.of(segment),
                    segment == null ? Double.MAX_VALUE : segment.minRadius());
        }
        public boolean ok() { return error == null && segment != null; }
        public double length() {
            double l = 0;
            for (TrackSegment p : parts) l += p.length();
            return l;
        }
        public double grade() {
            double g = 0;
            for (TrackSegment p : parts) g = Math.max(g, p.maxGrade());
            return g;
        }
        /** Le PREMIER segment de la chaîne (ou segment unique). */
        @Nullable public TrackSegment segment() { return segment; }
    }

    /** Tolérance de snap endpoint : court (pose à la chaîne) ou long (relie à un rail visé). */
    public static final double SNAP = 2.5;
    public static final double SNAP_END = 4.0;
    /** Angle (degrés) sous lequel la cible est jugée dans l'axe du départ : ligne droite directe. */
    public static final double AXIS_SNAP_DEG = 2.5;
    /** Rayon préféré maximal du virage de curveThenStraight. */
    public static final double PREF_RADIUS_MAX = 300;

    /** Écart par défaut entre les deux voies d'une double voie. */
    public static final double PAIR_GAP = 4.2;

    private TrackPlanner() {}

    /**
     * Point du « sol » sur lequel s'accroche le tracé : le bloc voisin de la face visée
     * (au-dessus pour la face haute, le bloc cliqué pour la face basse), centré en X/Z,
     * à la hauteur de sa base.
     */
    public static Vec3 groundPoint(BlockPos clicked, Direction face) {
        BlockPos base = face == Direction.UP ? clicked.above()
                : face == Direction.DOWN ? clicked : clicked.relative(face);
        return new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
    }

    /** Direction vers laquelle pointe un yaw, arrondie au pas de 22,5° —
     *  convention : dir = (-sin y, 0, cos y). */
    public static Vec3 snappedYaw(double yawDeg) {
        double a = Math.toRadians(Math.round(yawDeg / 22.5) * 22.5);
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    static Vec3 snap(Vec3 dir) {
        return snappedYaw(Math.toDegrees(Math.atan2(-dir.x, dir.z)));
    }

    /** Accroche initiale : sur un bout de voie existant (sens opposé à son arrivée) ou clic libre. */
    public static Anchor start(NetView net, Vec3 ground, double playerYaw) {
        Endpoint e = net.endpointNear(ground, SNAP);
        if (e != null) return new Anchor(e.pos(), e.into().reverse());
        return new Anchor(ground, snappedYaw(playerYaw), true);
    }

    public static Plan plan(NetView net, Anchor a, Vec3 ground, double playerYaw, boolean useLook, Limits lim) {
        return plan(net, a, ground, playerYaw, useLook, lim, null);
    }

    public static Plan plan(NetView net, Anchor a, Vec3 ground, double playerYaw, boolean useLook,
                            Limits lim, @Nullable Endpoint forcedEnd) {
        // 1. Extrémité cible : endpoint snappé, ou cible libre + direction d'arrivée.
        Endpoint e = ground == null ? null : net.endpointNear(ground, SNAP);
        // Le bout dont on repart aimante sur soi-même : on l'ignore.
        if (e != null && e.pos().distanceToSqr(a.pos()) < 1.0) e = null;
        if (e == null && forcedEnd != null) e = forcedEnd;
        final Vec3 b;
        final Vec3 dirB;
        if (e != null) {
            b = e.pos();
            dirB = e.into();
        } else {
            // Cible libre : tangente d'arrivée prise au regard du joueur, ou déduite
            // de l'axe départ→cible.
            b = ground;
            Vec3 chord = new Vec3(b.x - a.pos().x, 0, b.z - a.pos().z);
            if (chord.lengthSqr() < 1e-6) return new Plan(null, "Vise un autre bloc pour l'arrivée", false);
            chord = chord.normalize();
            if (useLook) {
                dirB = snappedYaw(playerYaw);
            } else {
                // Réfléchit la tangente de départ sur l'axe (virage symétrique),
                // puis l'arrondit au pas de 22,5°.
                dirB = snap(chord.scale(2.0 * a.dir().dot(chord)).subtract(a.dir()));
            }
        }

        // 2. Deux poignées colinéaires aux tangentes, de longueur 0,42 × distance.
        Vec3 h = new Vec3(b.x - a.pos().x, 0, b.z - a.pos().z);
        double d = h.length();
        if (d < 2.0) return new Plan(null, "Trop court (2 blocs minimum)", e != null);
        if (h.normalize().dot(a.dir()) < 0.05) return new Plan(null, "L'arrivée est derrière le départ", e != null);
        double handle = d * 0.42;
        Vec3 p1 = a.pos().add(a.dir().x * handle, 0, a.dir().z * handle);
        Vec3 p2 = b.subtract(dirB.x * handle, 0, dirB.z * handle);
        TrackSegment seg = new TrackSegment(-1, a.pos(), p1, p2, b);

        // 3. Limites : longueur, rayon minimal, pente.
        if (seg.length() > lim.maxLength()) return new Plan(seg,
                String.format("Trop long : %.0f m (max %.0f)", seg.length(), lim.maxLength()), e != null);
        double r = seg.minRadius();
        if (r < lim.minRadius()) return new Plan(seg,
                String.format("Virage trop serré : rayon %.0f m (min %.0f)", r, lim.minRadius()), e != null);
        double g = seg.maxGrade();
        if (g > lim.maxGrade()) return new Plan(seg,
                String.format("Trop raide : %.0f %% (max %.0f %%)", g * 100, lim.maxGrade() * 100), e != null);
        return new Plan(seg, null, e != null);
    }

    /**
     * Plan pour la pose de VOIE : avec une cible libre (ni bout de voie visé, ni arrivée
     * imposée, ni regard), on tente d'abord un virage suivi d'une droite
     * ({@link #curveThenStraight}) ; sinon on retombe sur {@link #plan}, avec une
     * tolérance d'accroche étendue ({@link #SNAP_END}) vers les bouts de voie.
     */
    public static Plan planRail(NetView net, Anchor a, Vec3 ground, double playerYaw,
                                boolean useLook, Limits lim, @Nullable Endpoint forcedEnd) {
        Endpoint e = net.endpointNear(ground, SNAP_END);
        if (e != null && e.pos().distanceToSqr(a.pos()) < 1.0) e = null;
        if (e == null && forcedEnd == null && !useLook) {
            Plan tf = curveThenStraight(a, ground, lim);
            if (tf != null) return tf;
        }
        // Bout de voie trouvé avec la tolérance étendue : on vise sa position exacte.
        Vec3 target = e != null ? e.pos() : ground;
        return plan(net, a, target, playerYaw, useLook, lim, forcedEnd);
    }

    /**
     * Vire vers la cible, puis continue tout droit : arcs de cercle tangents (au plus
     * un quart de tour chacun, approchés par des Béziers) suivis d'un segment droit
     * tangent au dernier arc, découpé en morceaux ≤ maxLength. La hauteur varie
     * linéairement le long de l'abscisse curviligne totale.
     */
    @Nullable
    public static Plan curveThenStraight(Anchor a, Vec3 ground, Limits lim) {
        Vec3 A = a.pos();
        double rx = ground.x - A.x, rz = ground.z - A.z;
        double dist = Math.hypot(rx, rz);
        if (dist < 2.0) return new Plan(null, "Trop court (2 blocs minimum)", false);
        Vec3 d = a.free() ? new Vec3(rx / dist, 0, rz / dist) : flat(a.dir());
        double fwd = d.x * rx + d.z * rz;
        double lat = -d.z * rx + d.x * rz;
        if (fwd <= 0.05 * dist) return new Plan(null, "L'arrivée est derrière le départ", false);
        Vec3 B = ground;
        double ang = Math.toDegrees(Math.atan2(Math.abs(lat), fwd));
        List<TrackSegment> parts = new ArrayList<>();
        double radius = Double.MAX_VALUE;

        if (ang < 2.5) { // trop dans l'axe pour courber : ligne droite directe
            B = new Vec3(A.x + d.x * fwd, ground.y, A.z + d.z * fwd);
            line(parts, A, B, lim.maxLength(), 0, 1, A.y, B.y);
        } else {
            // r0 : rayon du cercle tangent au départ qui passe par la cible.
            double r0 = dist * dist / (2 * Math.abs(lat));
            if (r0 < lim.minRadius() - 1e-6) return new Plan(null, String.format(
                    "Virage trop serré : rayon %.0f m (min %.0f) — vise plus loin ou plus dans l'axe",
                    r0, lim.minRadius()), false);
            double R = Math.min(r0, Math.max(lim.minRadius(), Math.min(PREF_RADIUS_MAX, dist * 0.6)));
            radius = R;
            double side = Math.signum(lat);
            // Centre sur la normale à la tangente, du côté de la cible.
            double nx = -d.z * side, nz = d.x * side;
            double cx = A.x + nx * R, cz = A.z + nz * R;
            double r0x = A.x - cx, r0z = A.z - cz;   // rayon au départ
            double sense = Math.signum(r0x * d.z - r0z * d.x); // +1 → angle croissant
            // Si la cible est sur le cercle (ou dedans), l'arc suffit ; sinon on prend le
            // point de tangence dont la tangente pointe le mieux vers la cible.
            double vx = B.x - cx, vz = B.z - cz;
            double q = Math.hypot(vx, vz);
            double phi; double tx, tz;
            if (q <= R * (1 + 1e-6)) {
                phi = sweep(r0x, r0z, vx, vz, sense);
                tx = B.x; tz = B.z;
            } else {
                double th = Math.atan2(vz, vx), be = Math.acos(R / q);
                double best = -2; double bx = 0, bz = 0;
                for (double cand : new double[]{th + be, th - be}) {
                    double px = cx + R * Math.cos(cand), pz = cz + R * Math.sin(cand);
                    double ttx = -sense * Math.sin(cand), ttz = sense * Math.cos(cand);
                    double lx = B.x - px, lz = B.z - pz, ll = Math.hypot(lx, lz);
                    double dot = ll < 1e-9 ? 1 : (ttx * lx + ttz * lz) / ll;
                    if (dot > best) { best = dot; bx = px; bz = pz; }
                }
                tx = bx; tz = bz;
                phi = sweep(r0x, r0z, tx - cx, tz - cz, sense);
            }
            if (phi > Math.toRadians(170)) // arrivée derrière le départ (demi-tour)
                return new Plan(null, "L'arrivée est derrière le départ", false);
            double arcLen = R * phi;
            double lineLen = Math.hypot(B.x - tx, B.z - tz);
            double total = arcLen + lineLen;
            // Arcs d'au plus 90° chacun.
            int nArc = Math.max(1, (int) Math.ceil(phi / (Math.PI / 2) - 1e-9));
            double a0 = Math.atan2(r0z, r0x);
            for (int k = 0; k < nArc; k++) {
                double al0 = a0 + sense * phi * k / nArc, al1 = a0 + sense * phi * (k + 1) / nArc;
                double ph = phi / nArc;
                double h = 4.0 / 3.0 * Math.tan(ph / 4) * R;
                double s0 = arcLen * k / nArc, s1 = arcLen * (k + 1) / nArc;
                double y0 = A.y + (B.y - A.y) * s0 / total, y1 = A.y + (B.y - A.y) * s1 / total;
                Vec3 P0 = new Vec3(cx + R * Math.cos(al0), y0, cz + R * Math.sin(al0));
                Vec3 P3 = new Vec3(cx + R * Math.cos(al1), y1, cz + R * Math.sin(al1));
                if (k == 0) P0 = A;
                Vec3 T0 = new Vec3(-sense * Math.sin(al0), 0, sense * Math.cos(al0));
                Vec3 T1 = new Vec3(-sense * Math.sin(al1), 0, sense * Math.cos(al1));
                if (k == 0) T0 = d; // tangente exacte au départ
                if (k == nArc - 1 && lineLen < 1e-6) P3 = B;
                parts.add(new TrackSegment(-1, P0,
                        P0.add(T0.scale(h)).add(0, (y1 - y0) / 3, 0),
                        P3.subtract(T1.scale(h)).add(0, -(y1 - y0) / 3, 0), P3));
            }
            if (lineLen > 1e-6) {
                // Droite partant de la fin du dernier arc.
                Vec3 Ts = parts.get(parts.size() - 1).p3;
                line(parts, Ts, B, lim.maxLength(), arcLen / total, 1, A.y, B.y);
            }
        }

        double len = 0, grade = 0;
        for (TrackSegment p : parts) { len += p.length(); grade = Math.max(grade, p.maxGrade()); }
        if (len > lim.maxLength() * 3) return new Plan(parts.get(0),
                String.format("Trop long : %.0f m (max %.0f)", len, lim.maxLength() * 3), false, parts, radius);
        if (grade > lim.maxGrade()) return new Plan(parts.get(0),
                String.format("Trop raide : %.0f %% (max %.0f %%)", grade * 100, lim.maxGrade() * 100), false, parts, radius);
        return new Plan(parts.get(0), null, false, parts, radius);
    }

    /** Découpe la droite a→b en morceaux ≤ maxLen, poignées à 1/3 et 2/3 de chaque
     *  morceau ; la hauteur suit la fraction [f0, f1] de l'intervalle y0→y1. */
    private static void line(List<TrackSegment> out, Vec3 a, Vec3 b, double maxLen,
                             double f0, double f1, double y0, double y1) {
        double l = Math.hypot(b.x - a.x, b.z - a.z);
        int n = Math.max(1, (int) Math.ceil(l / maxLen - 1e-9));
        for (int k = 0; k < n; k++) {
            double t0 = (double) k / n, t1 = (double) (k + 1) / n;
            double ya = y0 + (y1 - y0) * (f0 + (f1 - f0) * t0);
            double yb = y0 + (y1 - y0) * (f0 + (f1 - f0) * t1);
            Vec3 p0 = k == 0 ? a : new Vec3(a.x + (b.x - a.x) * t0, ya, a.z + (b.z - a.z) * t0);
            Vec3 p3 = k == n - 1 ? new Vec3(b.x, b.y, b.z)
                    : new Vec3(a.x + (b.x - a.x) * t1, yb, a.z + (b.z - a.z) * t1);
            out.add(new TrackSegment(-1, p0,
                    p0.add(p3.subtract(p0).scale(1.0 / 3)), p0.add(p3.subtract(p0).scale(2.0 / 3)), p3));
        }
    }

    /** Angle balayé (≥ 0) de u vers v autour de l'origine, dans le sens de l'arc. */
    private static double sweep(double ux, double uz, double vx, double vz, double sense) {
        double a = sense * (Math.atan2(vz, vx) - Math.atan2(uz, ux));
        while (a < 0) a += Math.PI * 2;
        while (a >= Math.PI * 2) a -= Math.PI * 2;
        return a;
    }

    /** Vitesse conseillée (km/h, paliers de 5) pour un rayon donné, plafonnée à 320. */
    public static int adviceSpeed(double r) {
        if (r > 100000) return 320;
        return (int) Math.min(320, Math.round(4.6 * Math.sqrt(r) / 5) * 5);
    }

    /**
     * Résumé d'un plan : longueur, pente maximale, et rayon + vitesse conseillée
     * (ou « ligne droite » au-delà de 5000 m de rayon).
     */
    public static String describe(Plan p) {
        double r = p.radius();
        return String.format("%.0f m  ·  pente %.1f %%  ·  %s", p.length(), p.grade() * 100,
                r > 5000 ? "ligne droite"
                        : String.format("rayon %.0f m  ·  ≈ %d km/h", r, adviceSpeed(r)));
    }

    /**
     * Le joueur vise une voie existante plutôt que le sol : renvoie {segment, abscisse}
     * du point visé. null = pas sur une voie, ou près d'un bout (accroche normale).
     */
    @Nullable
    public static Object[] onTrack(TrackNet net, Vec3 g) {
        if (net.endpointNear(g, SNAP) != null) return null; // tout bout de voie est une accroche
        TrackSegment seg = net.nearest(g, 1.6);
        if (seg == null) return null;
        double[] nr = seg.nearest(g);
        // Hors rail de bloc, les 3 premiers et derniers blocs d'un segment restent des
        // accroches, pas des points sur la voie.
        if (!TrackNet.isBlockRailId(seg.id) && (nr[0] < 3 || nr[0] > seg.length() - 3)) return null;
        if (Math.abs(seg.posAt(nr[0]).y - g.y) > 2.0) return null; // couche différente
        return new Object[]{ seg, nr[0] };
    }

    private static Vec3 flat(Vec3 v) {
        double l = Math.hypot(v.x, v.z);
        return l < 1e-9 ? new Vec3(1, 0, 0) : new Vec3(v.x / l, 0, v.z / l);
    }

    /**
     * Départ sur une voie existante : au point visé, la tangente de la voie, orientée
     * dans le sens où regarde le joueur.
     * null = pas sur une voie → retomber sur le départ sol.
     */
    @Nullable
    public static Anchor sideStart(TrackNet net, Vec3 ground, double playerYaw) {
        Object[] h = onTrack(net, ground);
        if (h == null) return null;
        TrackSegment seg = (TrackSegment) h[0];
        double s = (Double) h[1];
        Vec3 t = flat(seg.tangentAt(s));
        double a = Math.toRadians(playerYaw);
        Vec3 look = new Vec3(-Math.sin(a), 0, Math.cos(a)); // direction du regard
        return new Anchor(seg.posAt(s), look.dot(t) >= 0 ? t : t.reverse());
    }

    /** Arrivée sur une voie existante : tangente orientée dans le sens départ→arrivée. */
    @Nullable
    public static Endpoint sideEnd(TrackNet net, Vec3 ground, Anchor start) {
        Object[] h = onTrack(net, ground);
        if (h == null) return null;
        TrackSegment seg = (TrackSegment) h[0];
        double s = (Double) h[1];
        Vec3 p = seg.posAt(s);
        Vec3 t = flat(seg.tangentAt(s));
        Vec3 chord = new Vec3(p.x - start.pos().x, 0, p.z - start.pos().z);
        return new Endpoint(p, chord.dot(t) >= 0 ? t : t.reverse());
    }

    // ── Double voie ───────────────────────────────────────────

    /**
     * Décale un segment de {@code o} blocs sur sa normale gauche (-z, x). Les extrémités
     * sont décalées directement ; les longueurs des poignées sont ajustées par moindres
     * carrés pour suivre la courbe décalée sur 15 points.
     */
    public static TrackSegment offset(TrackSegment s, double o) {
        Vec3 a = flat(s.dirA()), b = flat(s.dirB());
        Vec3 na = new Vec3(-a.z, 0, a.x).scale(o), nb = new Vec3(-b.z, 0, b.x).scale(o);
        Vec3 q0 = s.p0.add(na), q3 = s.p3.add(nb);
        Vec3 d0 = s.p1.subtract(s.p0), d3 = s.p3.subtract(s.p2);
        double la = d0.length(), lb = d3.length();
        // Poignée nulle : simple translation des points de contrôle.
        if (la < 1e-6 || lb < 1e-6) return new TrackSegment(s.id, q0, s.p1.add(na), s.p2.add(nb), q3, s.fill);
        d0 = d0.scale(1.0 / la);
        d3 = d3.scale(1.0 / lb);
        // Moindres carrés sur les longueurs des deux poignées.
        double m11 = 0, m12 = 0, m22 = 0, r1 = 0, r2 = 0;
        for (int i = 1; i < 16; i++) {
            double t = i / 16.0, u = 1 - t;
            Vec3 p = bez(s.p0, s.p1, s.p2, s.p3, t), d = dbez(s.p0, s.p1, s.p2, s.p3, t);
            double dl = Math.hypot(d.x, d.z);
            Vec3 target = dl < 1e-9 ? p : p.add(-d.z / dl * o, 0, d.x / dl * o);
            Vec3 base = q0.scale(u * u * u + 3 * u * u * t).add(q3.scale(t * t * t + 3 * u * t * t));
            Vec3 ea = d0.scale(3 * u * u * t), eb = d3.scale(-3 * u * t * t), rr = target.subtract(base);
            m11 += ea.dot(ea); m12 += ea.dot(eb); m22 += eb.dot(eb);
            r1 += ea.dot(rr);   r2 += eb.dot(rr);
        }
        double det = m11 * m22 - m12 * m12, al = la, be = lb;
        if (Math.abs(det) > 1e-9) {
            al = (r1 * m22 - r2 * m12) / det;
            be = (m11 * r2 - m12 * r1) / det;
        }
        if (!(al > 0.05) || !(be > 0.05)) { al = la; be = lb; }
        return new TrackSegment(s.id, q0, q0.add(d0.scale(al)), q3.subtract(d3.scale(be)), q3, s.fill);
    }

    private static Vec3 bez(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double u = 1 - t;
        return p0.scale(u * u * u).add(p1.scale(3 * u * u * t)).add(p2.scale(3 * u * t * t)).add(p3.scale(t * t * t));
    }

    private static Vec3 dbez(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double u = 1 - t;
        return p1.subtract(p0).scale(3 * u * u).add(p2.subtract(p1).scale(6 * u * t)).add(p3.subtract(p2).scale(3 * t * t));
    }

    /** Double voie : deux segments décalés de ±half. */
    public static TrackSegment[] pair(TrackSegment s, double half) {
        return new TrackSegment[]{ offset(s, half), offset(s, -half) };
    }

    /** Bout de voie sœur, parallèle et de même sens, à côté de {@code e} : écart latéral
     *  de 3 à 6, décalage longitudinal ≤ 1,5, hauteur ±1. Le plus proche latéralement gagne. */
    @Nullable
    public static Endpoint twin(NetView net, Endpoint e) {
        Vec3 d = flat(e.into());
        Endpoint best = null; double bd = Double.MAX_VALUE;
        for (Endpoint o : net.endpointsNear(e.pos(), SNAP_END + 2.5)) {
            if (o.pos().distanceToSqr(e.pos()) < 1.0) continue;
            Vec3 r = o.pos().subtract(e.pos());
            double along = r.x * d.x + r.z * d.z;
            double lat = Math.abs(r.x * (-d.z) + r.z * d.x);
            if (Math.abs(along) > 1.5 || lat < 3.0 || lat > 6.0) continue; // pas voisine
            if (Math.abs(r.y) > 1.0) continue;                             // autre couche
            if (flat(o.into()).dot(d) < 0.95) continue;                    // pas parallèle
            if (lat < bd) { bd = lat; best = o; }
        }
        return best;
    }

    /** Accroche d'une double voie : axe central + demi-écart entre les deux voies. */
    public record PairAnchor(Anchor axis, double half) {}

    /** Départ : sur une voie qui a une sœur → axe au milieu des deux ; voie seule → axe
     *  décalé de PAIR_GAP/2 du côté du clic ; sol nu → départ libre au regard. */
    public static PairAnchor pairStart(NetView net, Vec3 ground, double playerYaw) {
        Endpoint e = net.endpointNear(ground, SNAP);
        if (e == null) return new PairAnchor(new Anchor(ground, snappedYaw(playerYaw)), PAIR_GAP / 2); // sol nu
        Vec3 dir = flat(e.into()).reverse();              // sens sortant de la voie
        Endpoint t = twin(net, e);
        if (t != null)                                    // axe = milieu exact des deux voies
            return new PairAnchor(new Anchor(e.pos().add(t.pos()).scale(0.5), dir), e.pos().distanceTo(t.pos()) / 2);
        // Voie seule : axe parallèle, pris du côté du clic.
        Vec3 n = new Vec3(-dir.z, 0, dir.x);
        double side = Math.signum((ground.x - e.pos().x) * n.x + (ground.z - e.pos().z) * n.z);
        if (side == 0) side = 1;
        return new PairAnchor(new Anchor(e.pos().add(n.scale(side * PAIR_GAP / 2)), dir), PAIR_GAP / 2);
    }

    /** Arrivée d'une double voie : milieu d'un bout de voie et de sa sœur.
     *  null si aucun bout visé ou s'il n'a pas de sœur. */
    @Nullable
    public static Endpoint pairEnd(NetView net, Vec3 ground) {
        Endpoint e = net.endpointNear(ground, SNAP);
        if (e == null) return null;
        Endpoint t = twin(net, e);
        return t == null ? null : new Endpoint(e.pos().add(t.pos()).scale(0.5), e.into());
    }

    /** Plan d'une double voie : tracé de l'axe, puis contrôle du rayon des deux voies
     *  décalées de ±half. */
    public static Plan planDouble(NetView net, PairAnchor a, Vec3 ground, double playerYaw,
                                  boolean useLook, Limits lim) {
        Endpoint f = pairEnd(net, ground);
        Plan p = plan(NetView.NONE, a.axis(), ground, playerYaw, useLook, lim, f); // axe seul, arrivée imposée
        if (!p.ok()) return p;
        for (TrackSegment s : pair(p.segment(), a.half()))
            if (s.minRadius() < lim.minRadius())
                return new Plan(p.segment(), String.format(
                        "Virage trop serré pour la voie intérieure : rayon %.0f m (min %.0f)",
                        s.minRadius(), lim.minRadius()), p.snappedEnd());
        return p;
    }

    /** Résumé d'un segment : longueur, pente maximale, rayon (« droit » au-delà de 5000 m). */
    public static String describe(TrackSegment s) {
        double r = s.minRadius();
        return String.format("%.0f m  ·  pente %.1f %%  ·  rayon %s",
                s.length(), s.maxGrade() * 100,
                r > 5000 ? "droit" : String.format("%.0f m", r));
    }
}
