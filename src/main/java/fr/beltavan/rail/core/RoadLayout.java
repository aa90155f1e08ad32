package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Profil de pose d'une route le long d'un tracé : le pendant routier de
 * {@link TrackFill}.
 *
 * <p>Une colonne par bloc sous la chaussée et sous les accotements, à la
 * hauteur quantifiée du tracé ({@link #quantize}) : sommet de la chaussée
 * {@code topY()}, bloc de surface en {@code base − 1}, couche ou dalle en
 * {@code base} si la hauteur tombe entre deux blocs. Le marquage vient de
 * {@link RoadType#mark}, le terre-plein de {@link RoadType#barrierAt}.</p>
 *
 * <p>Calcul pur derrière l'interface {@link Terrain}, testable sans monde.
 * Les colonnes sont rendues dans l'ordre de pose (abscisse croissante).</p>
 */
public final class RoadLayout {

    /** Pas d'échantillonnage du tracé. */
    private static final double STEP = 0.25;
    /** Pas latéral du balayage des colonnes. */
    private static final double LAT_STEP = 0.3;
    /** Largeur des accotements, de part et d'autre de la chaussée (comme {@code RoadJunctions.SHOULDER_W}). */
    private static final double SHOULDER = 1.0;

    private RoadLayout() {
    }

    /** Classe d'un bloc : vide (ou remplaçable), plein arrachable, dur (coffre, voie, incassable). */
    public enum Kind { FREE, SOLID, HARD }

    /** Vue terrain : SEUL {@code kind} touche le monde. Cote basse = {@code minY}. */
    public interface Terrain {
        Kind kind(int x, int y, int z);

        /** Colonne chargée ; une colonne hors chargement n'est pas sondée. */
        boolean loaded(int x, int z);

        default int minY() {
            return -64;
        }
    }

    /**
     * Réglages du calcul : hauteur dégagée au-dessus de la chaussée, profondeur
     * max de remblai (au-delà : pont) et pas des pentes (2 = demi-blocs, 8 = huitièmes).
     */
    public record Params(int clearance, int maxFill, int steps) {
        /** Valeurs par défaut de la config, pentes douces comprises. */
        public static final Params DEFAULT = new Params(4, 12, 8);

        public Params withSteps(int s) {
            return new Params(clearance, maxFill, s);
        }
    }

    /**
     * Une colonne de pose.
     *
     * @param along    abscisse sur le tracé
     * @param lat      déport latéral du centre du bloc (+ = gauche du sens de tracé)
     * @param base     premier bloc au-dessus du bloc de surface
     * @param frac     hauteur de la couche posée en {@code base}, en huitièmes (0 : aucune, 4 : dalle)
     * @param mark     marquage {@link RoadType#NONE}, {@link RoadType#WHITE} ou {@link RoadType#YELLOW}
     * @param axisX    le tracé court selon X (orientation des blocs de ligne)
     * @param shoulder accotement (sinon chaussée)
     * @param fill     blocs de remblai sous le bloc de surface
     * @param barrier  glissière béton du terre-plein central
     * @param bridge   sol hors de portée du remblai : la colonne passe en pont
     */
    public record Column(int x, int z, double along, double lat, int base, int frac, int mark,
                         boolean axisX, boolean shoulder, int fill, boolean barrier, boolean bridge) {
        /** Couche ou dalle posée en {@code base}, sur un bloc de remblai. */
        public boolean half() {
            return frac > 0;
        }

        /** Sommet de la chaussée. */
        public double topY() {
            return base + frac / 8.0;
        }

        /** Premier bloc à dégager au-dessus de la surface posée. */
        public int clearFrom() {
            return half() ? base + 1 : base;
        }
    }

    /**
     * Plan de pose : colonnes, premier obstacle, et décompte des blocs de
     * surface, de remblai, de déblai, des colonnes peintes (blanc, jaune), des
     * glissières et des colonnes en pont.
     */
    public record Result(List<Column> cols, @Nullable BlockPos obstacle, int surface, int fill, int cut,
                         int white, int yellow, int barriers, int bridges) {
        public boolean ok() {
            return obstacle == null;
        }

        /** Colorants nécessaires : un pour quatre colonnes peintes, par teinte. */
        public int paint() {
            return (white + 3) / 4 + (yellow + 3) / 4;
        }
    }

    /** Hauteur quantifiée au pas {@code 1/steps} le plus proche. */
    public static double quantize(double y, int steps) {
        int n = Math.max(1, steps);
        return Math.floor(y * n + 0.5) / n;
    }

    /** Hauteur quantifiée au pas fin par défaut ({@link Params#DEFAULT}). */
    public static double quantize(double y) {
        return quantize(y, Params.DEFAULT.steps());
    }

    /**
     * Blocs de remblai à poser de {@code fromY} vers le bas jusqu'au premier
     * bloc plein ; -1 si le sol est hors de portée ({@code maxFill}), sous la
     * cote basse ou dans une colonne non chargée.
     */
    public static int fillDepth(Terrain t, int x, int z, int fromY, int maxFill) {
        if (!t.loaded(x, z)) return -1;
        int n = 0;
        for (int y = fromY; y >= t.minY(); y--) {
            if (t.kind(x, y, z) != Kind.FREE) return n;
            if (++n > maxFill) return -1;
        }
        return -1;
    }

    /** Colonne candidate : échantillon du tracé le plus proche dans l'axe. */
    private static final class Cand {
        double off = Double.MAX_VALUE;
        double along;
        double lat;
        double y;
        boolean axisX;
    }

    /** Calcul du profil de pose d'un tracé. */
    public static Result compute(Terrain t, TrackSegment s, RoadType type, Params p) {
        double len = s.length();
        double hw = type.halfWidth();
        double reach = hw + SHOULDER + 0.8;
        int n = Math.max(1, (int) Math.ceil(len / STEP));

        // Pour chaque bloc, l'échantillon dont la normale passe au plus près de son centre.
        Map<Long, Cand> best = new LinkedHashMap<>();
        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            Vec3 c = s.posAt(at);
            Vec3 tg = s.tangentAt(at);
            double hl = Math.hypot(tg.x, tg.z);
            double tx = hl < 1e-9 ? 0.0 : tg.x / hl;
            double tz = hl < 1e-9 ? 1.0 : tg.z / hl;
            double nx = -tz;
            double nz = tx;
            for (double l = -reach; l <= reach + 1e-9; l += LAT_STEP) {
                int bx = (int) Math.floor(c.x + nx * l);
                int bz = (int) Math.floor(c.z + nz * l);
                double dx = bx + 0.5 - c.x;
                double dz = bz + 0.5 - c.z;
                double off = Math.abs(dx * tx + dz * tz);
                Cand k = best.computeIfAbsent(BlockPos.asLong(bx, 0, bz), key -> new Cand());
                if (off < k.off) {
                    k.off = off;
                    k.along = at;
                    k.lat = dx * nx + dz * nz;
                    k.y = c.y;
                    k.axisX = Math.abs(tx) >= Math.abs(tz);
                }
            }
        }

        List<Column> cols = new ArrayList<>();
        for (Map.Entry<Long, Cand> e : best.entrySet()) {
            Cand k = e.getValue();
            double a = Math.abs(k.lat);
            // Centre du bloc à plus d'un demi-bloc au-delà d'un bout, ou hors de la plateforme.
            if (k.off > 0.5 || a >= hw + SHOULDER) continue;
            int x = BlockPos.getX(e.getKey());
            int z = BlockPos.getZ(e.getKey());
            boolean shoulder = a >= hw;
            double q = quantize(k.y, p.steps());
            int base = (int) Math.floor(q);
            int frac = shoulder ? 0 : (int) Math.round((q - base) * 8);
            if (frac >= 8) {
                base++;
                frac = 0;
            }
            int mark = shoulder ? RoadType.NONE : type.mark(k.lat, k.along);
            boolean barrier = !shoulder && type.barrierAt(k.lat);
            // Remblai sous le bloc de surface : de base − 2 vers le bas.
            int depth = t.loaded(x, z) ? fillDepth(t, x, z, base - 2, p.maxFill()) : 0;
            cols.add(new Column(x, z, k.along, k.lat, base, frac, mark, k.axisX, shoulder,
                    Math.max(0, depth), barrier, depth < 0));
        }
        cols.sort(Comparator.comparingDouble(Column::along).thenComparingDouble(Column::lat));

        BlockPos obstacle = null;
        int surface = 0, fill = 0, cut = 0, white = 0, yellow = 0, barriers = 0, bridges = 0;
        for (Column c : cols) {
            if (c.shoulder()) {
                // L'accotement se pose en matériau de remblai, sauf au-dessus du vide.
                if (!c.bridge()) fill += c.fill() + 1;
            } else {
                surface++;
                fill += c.fill() + (c.half() ? 1 : 0);
                if (c.mark() == RoadType.WHITE) white++;
                if (c.mark() == RoadType.YELLOW) yellow++;
                if (c.barrier()) barriers++;
            }
            if (c.bridge()) bridges++;
            if (!t.loaded(c.x(), c.z())) continue; // non sondée
            int top = c.base() + (c.shoulder() ? p.clearance() - 1 : p.clearance());
            for (int y = c.base() - 1; y < top; y++) {
                Kind k = t.kind(c.x(), y, c.z());
                if (k == Kind.HARD && obstacle == null) obstacle = new BlockPos(c.x(), y, c.z());
                if (k == Kind.SOLID && y >= c.base()) cut++;
            }
        }
        return new Result(cols, obstacle, surface, fill, cut, white, yellow, barriers, bridges);
    }
}
