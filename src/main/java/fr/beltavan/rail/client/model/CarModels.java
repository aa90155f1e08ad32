package fr.beltavan.rail.client.model;

import static fr.beltavan.rail.client.model.MeshBuilder.p;
import static fr.beltavan.rail.client.model.MeshBuilder.uv;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modèles de toutes les voitures, et boîte à outils commune des constructeurs procéduraux
 * (caisses balayées le long de z, faces avant, abouts, bogies, essieux, équipements).
 * <p>
 * Repère : x latéral (+x = flanc gauche quand on regarde vers l'avant), y hauteur au-dessus du
 * rail, z longueur (+z = avant). Sur les flancs, u suit z de {@code zt0} (u = 0) à {@code zt1}
 * (u = 1) des deux côtés, et v descend de {@code sy1} (v = 0) à {@code sy0} (v = 1).
 */
public final class CarModels {
    private CarModels() {}

    private static final Logger LOG = LoggerFactory.getLogger(CarModels.class);

    /** Écart latéral de l'axe de chaque rail, celui de TrackMesh.RAIL_CENTER (non importé :
     *  TrackMesh dépend de Minecraft). Les bandes de roulement y sont centrées. */
    private static final double RAIL = 0.7534;

    /**
     * Demi-section {x, y} du bas de caisse jusqu'au faîte du toit ; {@code pts[0..sideEnd]} forment
     * le bandeau latéral, le reste le toit ({@code sideEnd} = 0 : toit seul).
     */
    record Profile(double[][] pts, int sideEnd) {}

    /** Bogie : rayon de roue, empattement (entre essieux extrêmes), hauteur du dessus du châssis,
     *  moteurs de traction, freins à disques (sinon à sabots), châssis de wagon de fret. */
    record BogieSpec(float r, float wheelbase, float frameTop, boolean powered, boolean discs, boolean freight) {}

    static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Points à partir de couples (a, b). */
    static List<double[]> pts(double... v) {
        List<double[]> l = new ArrayList<>();
        for (int i = 0; i + 1 < v.length; i += 2) l.add(new double[]{v[i], v[i + 1]});
        return l;
    }

    /** Caisse d'une voiture classique : bas de caisse à 1,00, flancs à 1,43, faîte à 3,95. */
    static final Profile COACH_SHELL = new Profile(new double[][]{
            {1.30, 1.00}, {1.40, 1.08}, {1.43, 1.22}, {1.43, 1.80}, {1.43, 2.40}, {1.43, 3.00},
            {1.42, 3.20}, {1.39, 3.35}, {1.30, 3.52}, {1.14, 3.68}, {0.92, 3.80}, {0.62, 3.89},
            {0.30, 3.94}, {0.00, 3.95}}, 7);
    /** Habillage intérieur de la voiture classique : plancher à 1,25, parois à 1,33, plafond à 3,61. */
    static final Profile COACH_LINER = new Profile(new double[][]{
            {1.30, 1.25}, {1.33, 1.32}, {1.33, 2.02}, {1.33, 2.92}, {1.33, 3.20}, {1.31, 3.36},
            {1.22, 3.46}, {1.02, 3.53}, {0.70, 3.57}, {0.35, 3.60}, {0.00, 3.61}}, 4);

    // Contours {z, y} d'un siège à extruder en x (repère de TramModels.singleSeat).
    /** Coque d'assise, posée sur le pied (y 0,40). */
    static final List<double[]> SEAT_PAN = pts(-0.25, 0.40, 0.20, 0.40, 0.24, 0.42, 0.25, 0.46, -0.25, 0.46);
    /** Coussin d'assise, nez arrondi. */
    static final List<double[]> SEAT_CUSHION = pts(-0.22, 0.46, 0.22, 0.46, 0.25, 0.48, 0.24, 0.52,
            0.20, 0.54, -0.22, 0.54);
    /** Garniture du dossier, dans le repère du dossier (z vers l'avant). */
    static final List<double[]> SEAT_BACKPAD = pts(0.00, 0.04, 0.06, 0.06, 0.07, 0.30, 0.06, 0.56,
            0.03, 0.62, 0.00, 0.62);
    /** Coque arrière du dossier, avec l'appui-tête. */
    static final List<double[]> SEAT_SHELL = pts(-0.04, 0.00, 0.00, 0.00, 0.00, 0.68, -0.02, 0.70, -0.05, 0.66);

    // ------------------------------------------------------------------ caisses balayées

    /**
     * Caisse balayée en z : chaque arête du profil (et de son miroir en -x) donne une bande de
     * {@code back(x, y)} à {@code front(x, y)}. Bandeau latéral texturé par {@code sideL} (+x) ou
     * {@code sideR} (-x), toit par {@code roof} (v de 0 à la rive +x à 1 à la rive -x). Normales vers
     * l'extérieur de l'axe (0, {@code yc}), ou vers lui si {@code inward}.
     */
    static void shellLR(MeshBuilder mb, Profile pr, DoubleBinaryOperator front, DoubleBinaryOperator back,
            float[] sideL, float[] sideR, double sy0, double sy1, float[] roof, double zt0, double zt1,
            boolean inward, double yc) {
        double[][] q = pr.pts();
        int n = q.length, e = pr.sideEnd();
        double[] arc = new double[n];   // abscisse curviligne du toit depuis la rive
        for (int i = e + 1; i < n; i++) arc[i] = arc[i - 1] + Math.hypot(q[i][0] - q[i - 1][0], q[i][1] - q[i - 1][1]);
        DoubleUnaryOperator u = z -> clamp01((z - zt0) / (zt1 - zt0));
        double h = inward ? -1 : 1;
        for (int s : new int[]{1, -1}) {
            for (int i = 0; i + 1 < n; i++) {
                double[] a = q[i], b = q[i + 1];
                double xa = s * a[0], xb = s * b[0];
                double za0 = back.applyAsDouble(xa, a[1]), zb0 = back.applyAsDouble(xb, b[1]);
                double za1 = front.applyAsDouble(xa, a[1]), zb1 = front.applyAsDouble(xb, b[1]);
                float[] tex = i >= e ? roof : s > 0 ? sideL : sideR;
                double va = i < e ? clamp01((sy1 - a[1]) / (sy1 - sy0)) : 0.5 * (1 - s + s * arc[i] / arc[n - 1]);
                double vb = i < e ? clamp01((sy1 - b[1]) / (sy1 - sy0)) : 0.5 * (1 - s + s * arc[i + 1] / arc[n - 1]);
                mb.quad(p(xa, a[1], za0), p(xb, b[1], zb0), p(xb, b[1], zb1), p(xa, a[1], za1),
                        uv(tex, u.applyAsDouble(za0), va), uv(tex, u.applyAsDouble(zb0), vb),
                        uv(tex, u.applyAsDouble(zb1), vb), uv(tex, u.applyAsDouble(za1), va),
                        (float) (h * (xa + xb) / 2), (float) (h * ((a[1] + b[1]) / 2 - yc)), 0);
            }
        }
    }

    /** {@link #shellLR} avec le même dessin sur les deux flancs. */
    static void shell2(MeshBuilder mb, Profile pr, DoubleBinaryOperator front, DoubleBinaryOperator back,
            float[] side, double sy0, double sy1, float[] roof, double zt0, double zt1, boolean inward, double yc) {
        shellLR(mb, pr, front, back, side, side, sy0, sy1, roof, zt0, zt1, inward, yc);
    }

    /** {@link #shell2} symétrique : l'arrière est le miroir de l'avant ({@code -front(x, y)}). */
    static void shell(MeshBuilder mb, Profile pr, DoubleBinaryOperator front, float[] side, double sy0, double sy1,
            float[] roof, double zt0, double zt1, boolean inward, double yc) {
        shellLR(mb, pr, front, (x, y) -> -front.applyAsDouble(x, y), side, side, sy0, sy1, roof, zt0, zt1,
                inward, yc);
    }

    /** Habillage intérieur d'une cabine, de la cloison {@code zBack} jusqu'à {@code front} ; la paroi
     *  {@code wall} couvre z de {@code zBack} à {@code zTexEnd} et y de {@code wallY0} à {@code wallY1}. */
    static void shellHalfLength(MeshBuilder mb, Profile pr, DoubleBinaryOperator front, double zBack,
            double zTexEnd, float[] wall, double wallY0, double wallY1, float[] ceiling) {
        shellLR(mb, pr, front, (x, y) -> zBack, wall, wall, wallY0, wallY1, ceiling, zBack, zTexEnd, true,
                (wallY0 + wallY1) / 2);
    }

    /** About plan en z fermant le profil complet (les deux moitiés), tourné vers {@code facing}
     *  (+1 : +z, -1 : -z) ; texture lue à l'endroit depuis ce côté. */
    static void endWall(MeshBuilder mb, Profile pr, double z, int facing, float[] tex) {
        double[][] q = pr.pts();
        int n = q.length;
        double xmax = 0, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (double[] a : q) {
            xmax = Math.max(xmax, a[0]);
            y0 = Math.min(y0, a[1]);
            y1 = Math.max(y1, a[1]);
        }
        List<float[]> P = new ArrayList<>(), T = new ArrayList<>();
        for (int k = 0; k < 2 * n; k++) {   // moitié +x montante, puis moitié -x descendante
            double[] a = q[k < n ? k : 2 * n - 1 - k];
            if (k >= n && a[0] < 1e-9) continue;   // point sur l'axe : déjà posé
            double x = k < n ? a[0] : -a[0];
            P.add(p(x, a[1], z));
            T.add(uv(tex, 0.5 + 0.5 * facing * x / xmax, (y1 - a[1]) / (y1 - y0)));
        }
        mb.polygon(P, T, 0, 0, facing);
    }

    /**
     * Face avant en grille posée sur {@code nose} : une rangée par point du profil, {@code cols}
     * colonnes sur la largeur du profil à cette hauteur, z = end × (nose ± lift). Ses bords sont ceux
     * d'une caisse balayée jusqu'au même {@code nose}. La texture couvre x de -xmax à xmax et y de
     * ymin à ymax ; {@code inward} la tourne vers l'intérieur, décalée de {@code lift} vers le dedans.
     */
    static void frontSurface(MeshBuilder mb, Profile pr, DoubleBinaryOperator nose, int end, float[] tex,
            boolean inward, double lift, double xmax, double ymin, double ymax, int cols) {
        double[][] q = pr.pts();
        int face = inward ? -end : end;   // côté d'où l'on regarde
        float[][] prev = null, prevT = null;
        for (double[] a : q) {
            float[][] row = new float[cols + 1][], rowT = new float[cols + 1][];
            for (int c = 0; c <= cols; c++) {
                double x = a[0] * (2.0 * c / cols - 1);
                row[c] = p(x, a[1], end * (nose.applyAsDouble(x, a[1]) + (inward ? -lift : lift)));
                rowT[c] = uv(tex, clamp01(0.5 + 0.5 * face * x / xmax), clamp01((ymax - a[1]) / (ymax - ymin)));
            }
            if (prev != null) {
                for (int c = 0; c < cols; c++) {
                    mb.quad(prev[c], prev[c + 1], row[c + 1], row[c], prevT[c], prevT[c + 1], rowT[c + 1], rowT[c],
                            0, 0, face);
                }
            }
            prev = row;
            prevT = rowT;
        }
    }

    /** Panneau plat sur chaque flanc (x = ±{@code x}), prolongeant le dessin latéral d'une caisse
     *  balayée avec les mêmes {@code zt0, zt1, sy0, sy1}. */
    static void sidePanel(MeshBuilder mb, double x, double z0, double z1, double y0, double y1, float[] texL,
            float[] texR, double zt0, double zt1, double sy0, double sy1) {
        double u0 = clamp01((z0 - zt0) / (zt1 - zt0)), u1 = clamp01((z1 - zt0) / (zt1 - zt0));
        double v0 = clamp01((sy1 - y0) / (sy1 - sy0)), v1 = clamp01((sy1 - y1) / (sy1 - sy0));
        for (int s : new int[]{1, -1}) {
            float[] t = s > 0 ? texL : texR;
            mb.quad(p(s * x, y0, z0), p(s * x, y0, z1), p(s * x, y1, z1), p(s * x, y1, z0),
                    uv(t, u0, v0), uv(t, u1, v0), uv(t, u1, v1), uv(t, u0, v1), s, 0, 0);
        }
    }

    /** Encadrement en caoutchouc d'une baie sur le flanc {@code side}, traversant la paroi de
     *  l'habillage ({@code xIn}) au-dehors de la caisse ({@code xOut}). */
    static void windowFrame(MeshBuilder mb, int side, double xIn, double xOut, double z0, double z1, double y0,
            double y1) {
        double xi = side * (xIn + 0.004), xo = side * xOut;   // retrait : pas de face confondue avec l'habillage
        double xa = Math.min(xi, xo), xb = Math.max(xi, xo), za = Math.min(z0, z1), zb = Math.max(z0, z1), w = 0.04;
        mb.box(xa, y0 - w, za - w, xb, y0, zb + w, Atlas.RUBBER);   // appui
        mb.box(xa, y1, za - w, xb, y1 + w, zb + w, Atlas.RUBBER);   // linteau
        mb.box(xa, y0, za - w, xb, y1, za, Atlas.RUBBER);           // montants
        mb.box(xa, y0, zb, xb, y1, zb + w, Atlas.RUBBER);
    }

    // ------------------------------------------------------------------ équipements

    /** Pantographe replié posé sur le toit en ({@code z}, {@code y}), genou tourné vers
     *  {@code dir} (±z) : bâti, bras et archet au loin, isolateurs, bandes et cornes de près. */
    static void pantograph(MeshBuilder far, MeshBuilder near, double z, int dir, double y) {
        for (MeshBuilder mb : new MeshBuilder[]{far, near}) {
            mb.push().translate(0, y, z);
            if (dir < 0) mb.rotY(180);
        }
        double yb = 0.20, yk = yb + 0.34, zk = 0.85, yh = yb + 0.44, zh = -0.35;
        far.box(-0.45, yb, -0.62, 0.45, yb + 0.06, 0.62, Atlas.DARKMETAL);   // bâti
        for (int s : new int[]{1, -1}) {
            for (double dz : new double[]{-0.5, 0.5}) insulator(near, s * 0.40, 0, dz, yb);
            far.rod(s * 0.25, yb + 0.08, -0.45, s * 0.06, yk, zk, 0.025, Atlas.METAL);   // bras inférieur
            near.box(-0.78, yh + 0.01, zh + s * 0.09 - 0.025, 0.78, yh + 0.04, zh + s * 0.09 + 0.025,
                    Atlas.GRAPHITE);   // bandes de frottement
            near.rod(s * 0.80, yh - 0.01, zh, s * 0.98, yh - 0.14, zh, 0.015, Atlas.METAL);   // cornes
        }
        far.rod(0, yk, zk, 0, yh - 0.03, zh, 0.02, Atlas.METAL);   // bras supérieur ; vérin de levée dessous
        far.box(-0.80, yh - 0.03, zh - 0.14, 0.80, yh + 0.01, zh + 0.14, Atlas.METAL);   // archet
        near.cylinder(p(0, yb + 0.08, -0.30), p(0, yb + 0.20, 0.40), 0.04, 8, Atlas.SPRING, Atlas.DARKMETAL);
        far.pop();
        near.pop();
    }

    /** Isolateur vertical à ailettes, du pied ({@code x, y, z}) sur la hauteur {@code h}. */
    static void insulator(MeshBuilder mb, double x, double y, double z, double h) {
        mb.cylY(x, y + h / 2, z, 0.035, h, 8, Atlas.INSULATOR, Atlas.INSULATOR);
        int n = Math.max(2, (int) Math.round(h / 0.06));
        for (int i = 0; i < n; i++) {
            mb.cylY(x, y + h * (i + 0.5) / n, z, 0.075, 0.018, 10, Atlas.INSULATOR, Atlas.INSULATOR);
        }
    }

    /** Feu : disque de verre de rayon {@code r} en ({@code x, y, z}) tourné vers {@code end}, remis au kit
     *  comme feu de cette extrémité (blanc ou rouge). */
    static void lampDisc(CarModel.Kit k, double x, double y, double z, int end, boolean white, double r) {
        MeshBuilder mb = new MeshBuilder();
        mb.cylinder(p(x, y, z - end * 0.02), p(x, y, z), r, 12, Atlas.LENS, Atlas.LENS);
        k.lamp(mb, end, white);
    }

    /** Tampons et attelage à vis aux deux bouts : corps de tampon depuis la traverse ({@code bodyEnd}),
     *  plateaux à {@code tip} ; {@code heavy} : tampons renforcés et double conduite. */
    static void buffersAndCoupling(MeshBuilder far, MeshBuilder near, double bodyEnd, double tip, boolean heavy) {
        double y = 1.06, mid = bodyEnd + (tip - bodyEnd) * 0.55;
        double rc = heavy ? 0.13 : 0.11, rh = heavy ? 0.23 : 0.19;
        for (int end : new int[]{1, -1}) {
            for (int s : new int[]{1, -1}) {
                double x = s * 0.875;
                far.cylinder(p(x, y, end * bodyEnd), p(x, y, end * mid), rc, 10, Atlas.DARKMETAL, Atlas.DARKMETAL);
                near.cylinder(p(x, y, end * mid), p(x, y, end * (tip - 0.04)), rc * 0.6, 8, Atlas.METAL, Atlas.METAL);
                far.cylinder(p(x, y, end * (tip - 0.04)), p(x, y, end * tip), rh, 12, Atlas.DARKMETAL, Atlas.METAL);
                for (double hx : heavy ? new double[]{0.30, 0.50} : new double[]{0.30}) {   // boyaux de frein
                    near.rod(s * hx, y - 0.10, end * (bodyEnd + 0.02), s * hx, y - 0.42, end * (tip - 0.10), 0.025,
                            Atlas.RUBBER);
                }
            }
            double z0 = end * bodyEnd, z1 = end * (tip - 0.05);
            far.box(-0.06, y - 0.06, Math.min(z0, z1), 0.06, y + 0.06, Math.max(z0, z1), Atlas.DARKMETAL);   // crochet
            near.rod(0, y, end * (tip - 0.08), 0, y - 0.30, end * (tip - 0.02), 0.03, Atlas.METAL);   // tendeur
        }
    }

    /** Siège double comme {@code TramModels.singleSeat} : deux places côte à côte, tourné de 180° si
     *  {@code faceBack} ; pied et accoudoir du côté du couloir ({@code aisle}, ±x local). */
    static void doubleSeat(MeshBuilder mb, double cx, double floor, double cz, boolean faceBack, int aisle,
            float[] tex) {
        mb.push().translate(cx, floor, cz);
        if (faceBack) mb.rotY(180);
        mb.cylY(aisle * 0.36, 0.16, -0.05, 0.04, 0.32, 10, Atlas.METAL, Atlas.METAL);   // pied
        mb.box(-0.46, 0.32, -0.12, 0.46, 0.36, 0.02, Atlas.METAL);                      // traverse
        for (double px : new double[]{-0.235, 0.235}) {
            mb.push().translate(px, -0.04, 0);
            mb.extrudeX(SEAT_PAN, -0.23, 0.23, Atlas.SEAT_BACK, Atlas.SEAT_BACK);
            mb.extrudeX(SEAT_CUSHION, -0.215, 0.215, tex, tex);
            mb.push().translate(0, 0.44, -0.26).rotX(-12);
            mb.extrudeX(SEAT_BACKPAD, -0.215, 0.215, tex, tex);
            mb.extrudeX(SEAT_SHELL, -0.23, 0.23, Atlas.SEAT_BACK, Atlas.SEAT_BACK);
            mb.pop();
            mb.pop();
        }
        for (double ax : new double[]{0, aisle * 0.47}) {   // accoudoirs
            mb.box(ax - 0.025, 0.58, -0.20, ax + 0.025, 0.62, 0.12, Atlas.SEAT_BACK);
        }
        mb.pop();
    }

    // ------------------------------------------------------------------ bogies et essieux

    /** Bogie centré sur son pivot, sans les essieux : longerons, traverse et boîtes d'essieu au loin ;
     *  ressorts, amortisseurs, suspension secondaire, moteurs et freins de près. */
    static void bogie(BogieSpec b, MeshBuilder far, MeshBuilder near) {
        double r = b.r(), h = b.wheelbase() / 2, ft = b.frameTop();
        double L = h + r + 0.2, over = r + 0.15, low = over - 0.12;
        List<double[]> side = b.freight()
                ? pts(-L, over + 0.05, -L + 0.25, ft, L - 0.25, ft, L, over + 0.05, h - 0.2, over,
                        0.35, low - 0.08, -0.35, low - 0.08, -(h - 0.2), over)   // longeron de wagon, ventre profond
                : pts(-L, ft - 0.06, -L + 0.12, ft, L - 0.12, ft, L, ft - 0.06, L, over, h - 0.25, over,
                        h - 0.40, low, -(h - 0.40), low, -(h - 0.25), over, -L, over);
        for (int s : new int[]{1, -1}) {
            far.extrudeX(side, s > 0 ? 0.94 : -1.08, s > 0 ? 1.08 : -0.94, Atlas.BOGIE, Atlas.BOGIE);
            for (double zc : new double[]{-h, h}) {
                far.cylX(s * 0.92, r, zc, 0.12, 0.16, 10, Atlas.DARKMETAL, Atlas.AXLEBOX);
                for (double dz : new double[]{-0.22, 0.22}) {   // ressorts primaires
                    near.cylY(s * 1.01, (r - 0.05 + over) / 2, zc + dz, 0.06, over - r + 0.05, 8, Atlas.SPRING,
                            Atlas.DARKMETAL);
                }
                // frein : étrier sur le disque, ou sabot contre la bande de roulement
                if (b.discs()) near.boxC(s * 0.30, r * 1.62, zc, 0.10, 0.10, 0.16, Atlas.DARKMETAL);
                else near.boxC(s * RAIL, r, zc - Math.signum(zc) * (r + 0.04), 0.10, 0.22, 0.06, Atlas.DARKMETAL);
            }
            if (!b.freight()) {
                near.cylY(s * 1.0, ft + 0.06, 0, 0.16, 0.12, 12, Atlas.RUBBER, Atlas.DARKMETAL);   // coussin d'air
                near.rod(s * 1.10, r + 0.05, 0.55, s * 1.10, ft - 0.05, 0.25, 0.03, Atlas.DAMPER);   // amortisseur
            }
        }
        far.box(-0.94, ft - (b.freight() ? 0.30 : 0.22), -0.22, 0.94, ft - 0.06, 0.22, Atlas.BOGIE);   // traverse
        if (b.powered()) {   // moteurs suspendus entre les essieux
            double rm = 0.45 * r, zm = h - r - rm - 0.05;
            for (double z : new double[]{-zm, zm}) {
                near.cylX(0, r + 0.02, z, rm, 0.9, 12, Atlas.DARKMETAL, Atlas.GRILLE);
            }
        }
    }

    /** Essieu monté détaillé, centré sur l'axe : roues au gabarit de la voie avec boudins, essieu,
     *  disques de frein si le bogie en a. */
    static float[] wheelset(BogieSpec b) {
        MeshBuilder m = new MeshBuilder();
        double r = b.r();
        m.cylX(0, 0, 0, 0.075, 1.84, 10, Atlas.METAL, Atlas.METAL);
        for (int s : new int[]{1, -1}) {
            m.cylX(s * RAIL, 0, 0, r, 0.13, 20, Atlas.TREAD, Atlas.WHEEL);
            m.cylX(s * (RAIL - 0.0575), 0, 0, r + 0.03, 0.025, 20, Atlas.TREAD, Atlas.DARKMETAL);   // boudin
            if (b.discs()) m.cylX(s * 0.30, 0, 0, r * 0.62, 0.05, 16, Atlas.DARKMETAL, Atlas.SILVER);
        }
        return m.build();
    }

    /** Essieu monté simplifié pour le lointain : deux roues au gabarit et l'essieu. */
    static float[] wheelsetFar(BogieSpec b) {
        MeshBuilder m = new MeshBuilder();
        m.cylX(0, 0, 0, 0.075, 1.5, 6, Atlas.METAL, null);
        for (int s : new int[]{1, -1}) m.cylX(s * RAIL, 0, 0, b.r(), 0.13, 10, Atlas.TREAD, Atlas.WHEEL);
        return m.build();
    }

    // ------------------------------------------------------------------ modèles par type

    private static final Map<CarType, CarModel> CACHE = new EnumMap<>(CarType.class);

    /** Modèle du type, construit une fois ; jamais nul. Un type {@code *_REAR} partage le modèle de son
     *  type avant, que le rendu retourne. */
    public static synchronized CarModel get(CarType type) {
        return CACHE.computeIfAbsent(type.reversed ? type.flipped() : type, CarModels::build);
    }

    /** Le .paxm du type s'il en a un ; sinon, ou s'il manque ou est illisible, le modèle procédural. */
    private static CarModel build(CarType t) {
        try {
            CarModel m = fromFile(t);
            if (m != null) return m;
        } catch (RuntimeException e) {
            LOG.warn("Modèle {} : {} ; modèle procédural à la place", t, e.getMessage());
        }
        return procedural(t);
    }

    /** Fabrique .paxm du type, ou null s'il n'en a pas. */
    private static CarModel fromFile(CarType t) {
        return switch (t) {
            case LOCOMOTIVE -> PaxmLoader.locomotive();
            case PASSENGER -> PaxmLoader.coach();
            case TGV_POWER -> PaxmLoader.tgvPower();
            case TGV_TRAILER -> PaxmLoader.tgvTrailer();
            case DIESEL -> PaxmLoader.freightLoco();
            case HOPPER -> PaxmLoader.freightWagon("hopper", (float) t.bogieHalf);
            case TANK -> PaxmLoader.freightWagon("tank", (float) t.bogieHalf);
            case ORE_CAR -> PaxmLoader.freightWagon("ore", (float) t.bogieHalf);
            case BOXCAR -> PaxmLoader.freightWagon("box", (float) t.bogieHalf);
            case REGIO_CAB, REGIO_TRAILER -> PaxmLoader.rer(t == CarType.REGIO_CAB);
            case METRO_CAB, METRO_CAR -> PaxmLoader.metro(t == CarType.METRO_CAB);
            case MPL75_CAB, MPL75_MID -> PaxmLoader.mpl75(t == CarType.MPL75_CAB);
            case TRAM_CAB, TRAM_MID -> PaxmLoader.tram(t == CarType.TRAM_CAB);
            case E_LOCO -> PaxmLoader.vectron();
            case WORK_LOCO -> PaxmLoader.workLoco();
            case TRACK_LAYER -> PaxmLoader.workLayer();
            case MATERIAL_CAR -> PaxmLoader.workMaterial();
            case TUNNEL_BORER -> PaxmLoader.tunnelBorer();
            default -> null;
        };
    }

    /** Constructeur procédural du type ; un type sans constructeur propre prend celui de sa famille le
     *  plus proche en taille. */
    private static CarModel procedural(CarType t) {
        return switch (t) {
            case LOCOMOTIVE, E_LOCO -> ElecModels.loco();
            case PASSENGER, COUCHETTE -> NightModels.couchette();
            case TGV_POWER, TGV_POWER_REAR -> TgvModels.powerCar();
            case DUPLEX_POWER, DUPLEX_POWER_REAR -> TgvModels.powerCar(new TgvModels.PowerLivery(Atlas.DUPLEX_SIDE,
                    Atlas.DUPLEX_FRONT, Atlas.TGV_FRONT_IN, Atlas.DUPLEX_BACK, Atlas.DUPLEX_SKIRT, Atlas.DUPLEX_CHIN,
                    Atlas.TGV_CAB_WALL));
            case TGV_TRAILER, DUPLEX_TRAILER -> TgvModels.trailer();
            case DIESEL -> FreightModels.diesel();
            case WORK_LOCO -> FreightModels.diesel(true);
            case HOPPER -> FreightModels.hopper();
            case TANK -> FreightModels.tank();
            case ORE_CAR -> FreightModels.oreCar();
            case BOXCAR -> FreightModels.boxcar();
            case REGIO_CAB, REGIO_CAB_REAR -> RegioModels.cab();
            case REGIO_TRAILER -> RegioModels.trailer();
            case METRO_CAB, METRO_CAB_REAR, MPL75_CAB, MPL75_CAB_REAR -> MetroModels.cab();
            case METRO_CAR, MPL75_MID -> MetroModels.car();
            case FLIRT_CAB, FLIRT_CAB_REAR -> FlirtModels.cab();
            case FLIRT_MID -> FlirtModels.mid();
            case TRAM_CAB, TRAM_CAB_REAR -> TramModels.cab();
            case TRAM_MID -> TramModels.mid();
            case MIL_FLAT -> ConceptModels.milFlat(3);        // plat élargi vide : le véhicule est une entité
            case MIL_FLAT_TANK -> ConceptModels.milFlat(0);
            case MIL_FLAT_APC -> ConceptModels.milFlat(1);
            case CONTROL_FLAT -> ConceptModels.milFlat(2);    // plat de contrôle : rails de réparation
            case MATERIAL_CAR -> ConceptModels.milFlat(4);
            case TRACK_LAYER -> ConceptModels.milFlat(5);     // portique de pose
            case FREIGHT, CTN_FLAT_A -> ConceptModels.containerFlat(0);
            case CTN_FLAT_B -> ConceptModels.containerFlat(1);
            case CTN_FLAT_C -> ConceptModels.containerFlat(2);
            case ARM_LOCO -> ConceptModels.armoredLoco();
            case ARM_COMBAT -> ConceptModels.armoredCar(false);
            case ARM_COMMAND -> ConceptModels.armoredCar(true);
            case TUNNEL_BORER -> TunnelModels.borer();
        };
    }
}
