/*
 * Builds five concept metro car models and returns them keyed by name. Each model pairs a
 * cross-section profile with a nose function that maps a lateral x and a height y to the z of the
 * cab front. `all()` packs these into `Spec` records, and `build()` turns each one into a
 * `CarModel`. It writes the shell, front, skirts, coupler, lamps, roof units and bogies into the
 * far and near meshes of a `Kit`, and `finish` receives the bogie meshes at the end.
 */
package fr.beltavan.rail.client.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;

/** <b>Métros conceptuels</b> — 5 métros (pneus, tube, soviétique, automatique, lyonnais),
 *  chacun construit à partir d'un {@link Spec}. */
public final class MetroConcepts {
    private MetroConcepts() {}

    /**
     * In `build()`, `nose` places every front-facing part, such as lamps, skirts and the coupler,
     * on the curved cab face. `halfW`, `bottom` and `top` bound the front surface and the boxes,
     * and `tyres` changes the skirt depth, the lamp height and the bogie dressing.
     */
    record Spec(String name, CarModels.Profile shell, double end,
                DoubleBinaryOperator nose,
                float[] side, float[] front,
                double sy0, double sy1, double halfW,
                double bottom, double top,
                float wheelR, double bogieHalf,
                boolean tyres, double floor) {}

    // métro sur pneus : plus rond, nez bombé
    static final CarModels.Profile MP = new CarModels.Profile(new double[][]{
        {1.180, 1.00}, {1.230, 1.06}, {1.245, 1.20}, {1.245, 1.80}, {1.245, 2.40},
        {1.240, 2.80}, {1.220, 3.00}, {1.150, 3.18}, {1.020, 3.32}, {0.780, 3.42},
        {0.400, 3.47}, {0.000, 3.48}}, 6);
    /**
     * The nose is split into three height bands that meet without a step. At y=3.30 the middle
     * band gives 7.95-0.42=7.53, which is where the top band starts, and at y=3.48 the top band
     * gives 7.13.
     */
    static double mpNose(double x, double y) {
        double z;
        // At the profile bottom, y=1.00, this gives 7.95-0.10=7.85.
        if (y < 1.95) z = 7.95 - 0.10 * Math.pow((1.95 - y) / 0.95, 2);
        else if (y < 3.30) z = 7.95 - 0.42 * Math.pow((y - 1.95) / 1.35, 1.35);
        else z = 7.53 - 0.40 * Math.pow((y - 3.30) / 0.18, 1.60);
        // The ratio is 0 at |x|=0.80 and 1 at |x|=1.25, the widest point of MP, so the corners
        // pull back by up to 0.42.
        double c = CarModels.clamp01((Math.abs(x) - 0.80) / 0.45);
        return z - 0.42 * c * c;
    }

    // Tube : profil arrondi, nez plus demi-circulaire
    static final CarModels.Profile TUBE = new CarModels.Profile(new double[][]{
        {1.220, 0.62}, {1.290, 0.68}, {1.310, 0.82}, {1.310, 1.40}, {1.300, 1.80},
        {1.270, 2.05}, {1.200, 2.30}, {1.100, 2.50}, {0.920, 2.66}, {0.620, 2.79},
        {0.300, 2.86}, {0.000, 2.88}}, 7);
    /**
     * The face peaks at z=8.25 at y=1.60. At the roof, y=2.88, it sits at about
     * 8.25-0.08-0.30≈7.87.
     */
    static double tubeNose(double x, double y) {
        double z = 8.25 - 0.05 * Math.pow((y - 1.60) / 1.0, 2);
        if (y > 2.40) z -= 0.30 * Math.pow((y - 2.40) / 0.48, 1.5);
        double c = CarModels.clamp01((Math.abs(x) - 0.95) / 0.36);
        return z - 0.25 * c * c;
    }

    // soviétique : nez presque plat, plus carré
    static final CarModels.Profile SOV = new CarModels.Profile(new double[][]{
        {1.300, 1.10}, {1.355, 1.16}, {1.360, 1.30}, {1.360, 2.00}, {1.360, 2.60},
        {1.360, 3.00}, {1.350, 3.15}, {1.280, 3.35}, {1.100, 3.52}, {0.800, 3.62},
        {0.400, 3.68}, {0.000, 3.70}}, 6);
    /**
     * The face is flat at 9.78 up to y=3.15 and recedes by 0.25 at y=3.70. Only the outer 0.18 of
     * the half-width, from |x|=1.18 to 1.36, is rounded.
     */
    static double sovNose(double x, double y) {
        double z = 9.78;
        if (y > 3.15) z -= 0.25 * Math.pow((y - 3.15) / 0.55, 2);
        double c = CarModels.clamp01((Math.abs(x) - 1.18) / 0.18);
        return z - 0.10 * c * c;
    }

    // automatique : nez arrondi qui recule vers le haut
    static final CarModels.Profile AUTO = new CarModels.Profile(new double[][]{
        {1.380, 1.05}, {1.440, 1.12}, {1.450, 1.30}, {1.450, 1.90}, {1.450, 2.50},
        {1.440, 3.00}, {1.420, 3.20}, {1.330, 3.42}, {1.150, 3.58}, {0.850, 3.69},
        {0.450, 3.74}, {0.000, 3.75}}, 6);
    /**
     * Both branches give 9.55 at y=1.60. At the bottom, y=1.05, z is 9.35, and at the top, y=3.75,
     * it is 9.55-0.95=8.60.
     */
    static double autoNose(double x, double y) {
        double z;
        if (y < 1.60) z = 9.55 - 0.20 * Math.pow((1.60 - y) / 0.55, 2);
        else z = 9.55 - 0.95 * Math.pow((y - 1.60) / 2.15, 1.7);  // cone arrondi
        double c = CarModels.clamp01((Math.abs(x) - 0.70) / 0.75);
        return z - 0.55 * c * c;
    }

    // Métro lyonnais : nez très bombé
    static final CarModels.Profile LYON = new CarModels.Profile(new double[][]{
        {1.400, 1.00}, {1.440, 1.04}, {1.445, 1.15}, {1.445, 1.80}, {1.445, 2.35},
        {1.430, 2.62}, {1.390, 2.82}, {1.310, 3.00}, {1.180, 3.15}, {0.980, 3.27},
        {0.720, 3.36}, {0.380, 3.41}, {0.000, 3.43}}, 8);
    /**
     * u is about 1 at the half-width of 1.445, so the edge sits at 9.40-0.30-0.22=8.88. Full
     * height at the top, y=3.43, removes another 0.48, and y=1.00 at the bottom removes 0.05.
     */
    static double lyonNose(double x, double y) {
        double u = Math.abs(x) / 1.45;
        double z = 9.40 - 0.30 * u * u - 0.22 * Math.pow(u, 6);
        if (y > 2.55) z -= 0.48 * Math.pow((y - 2.55) / 0.88, 1.7);
        if (y < 1.30) z -= 0.05 * (1.30 - y) / 0.30;   // légère arête en bas du nez
        return z;
    }

    // ====================== factory ======================
    public static Map<String, CarModel> all() {
        // `LinkedHashMap` returns the cars in insertion order, mc1 to mc5, and each key repeats
        // the `Spec` name.
        Map<String, CarModel> m = new LinkedHashMap<>();
        // `end` bounds the shell from -end to +end. Each nose reaches past it, for example mpNose
        // peaks at 7.95 against an end of 7.65.
        m.put("mc1_pneus", build(new Spec("mc1_pneus", MP, 7.65, MetroConcepts::mpNose,
            Atlas.MC1_SIDE, Atlas.MC1_FRONT, 1.0, 3.0, 1.25, 1.00, 3.48, 0.42f, 5.0, true, 1.00)));
        m.put("mc2_tube", build(new Spec("mc2_tube", TUBE, 8.0, MetroConcepts::tubeNose,
            Atlas.MC2_SIDE, Atlas.MC2_FRONT, 0.62, 2.50, 1.31, 0.62, 2.88, 0.35f, 5.3, false, 0.62)));
        m.put("mc3_sovietique", build(new Spec("mc3_sovietique", SOV, 9.60, MetroConcepts::sovNose,
            Atlas.MC3_SIDE, Atlas.MC3_FRONT, 1.1, 3.15, 1.36, 1.10, 3.70, 0.39f, 6.3, false, 1.10)));
        m.put("mc4_auto", build(new Spec("mc4_auto", AUTO, 9.00, MetroConcepts::autoNose,
            Atlas.MC4_SIDE, Atlas.MC4_FRONT, 1.05, 3.20, 1.45, 1.05, 3.75, 0.42f, 6.2, false, 1.05)));
        m.put("mc5_lyon", build(new Spec("mc5_lyon", LYON, 9.10, MetroConcepts::lyonNose,
            Atlas.MC5_SIDE, Atlas.MC5_FRONT, 1.0, 3.15, 1.45, 1.00, 3.43, 0.42f, 6.3, true, 1.00)));
        return m;
    }

    /**
     * Everything goes into two body meshes, `far` and `near`, taken from one `Kit`. Bogie parts go
     * into separate builders that are handed to `finish` at the end.
     */
    static CarModel build(Spec s) {
        CarModel model = new CarModel((float) s.bogieHalf, s.wheelR);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0), near = k.body(1);
        // `E` is copied into a local variable so the lambda below can capture it.
        double E = s.end;

        // ====================== CAROSSERIE ======================
        CarModels.shellLR(far, s.shell, s.nose, (sx, y) -> -E, s.side, s.side, s.sy0, s.sy1,
            Atlas.MC_ROOF_LIGHT, -E, E, false, 0.5 * (s.bottom + s.top));
        // Only the +z end gets a shaped cab front. The -E end is closed by a flat dark end wall.
        CarModels.frontSurface(far, s.shell, s.nose, 1, s.front, false, 0, s.halfW, s.bottom, s.top, 20);
        CarModels.endWall(far, s.shell, -E, -1, Atlas.DARKMETAL);
        // This underfloor plate is 0.01 thick and stops 0.10 short of the nose on the centreline.
        far.box(-s.halfW + 0.08, s.bottom - 0.01, -E + 0.05, s.halfW - 0.08, s.bottom,
            s.nose.applyAsDouble(0, s.bottom) - 0.10, Atlas.UNDER, null, null, null, null, null);
        // jupes latérales
        double ub = s.bottom - (s.tyres ? 0.38 : 0.42);
        // With mc1, bottom is 1.00 and the cars have tyres, so ub=0.62.
        far.box(-s.halfW + 0.15, ub, -2.6, s.halfW - 0.15, s.bottom, 1.8, Atlas.DARKMETAL);
        far.box(-s.halfW + 0.25, ub + 0.05, 2.3, s.halfW - 0.25, s.bottom, 3.6, Atlas.DARKMETAL);
        // z takes the values -2.4, -1.75, …, 1.50, giving seven slats per side. `min` and `max`
        // keep the x bounds ordered when side is -1.
        for (int side : new int[]{1, -1}) for (double z = -2.4; z <= 1.6; z += 0.65)
            near.box(Math.min(side * (s.halfW - 0.15), side * (s.halfW - 0.13)), ub + 0.05, z,
                Math.max(side * (s.halfW - 0.15), side * (s.halfW - 0.13)), s.bottom - 0.05, z + 0.4,
                Atlas.GRILLE);
        // jupes avant
        double zn = s.nose.applyAsDouble(0, s.bottom + 0.05);
        double zs = s.nose.applyAsDouble(s.halfW - 0.10, s.bottom + 0.05);
        far.box(-s.halfW + 0.10, s.bottom - 0.45, zs - 0.90, s.halfW - 0.10, s.bottom, zs - 0.02, Atlas.DARKMETAL);
        far.box(-0.70, s.bottom - 0.45, zs - 0.05, 0.70, s.bottom, zn - 0.04, Atlas.DARKMETAL);

        // ====================== ATTELAGE ======================
        Cabs.autoCoupler(far, near, zn - 0.05, zn + 0.30, s.bottom - 0.20, 1);

        // ====================== FEUX ======================
        double ly = s.bottom + (s.tyres ? 0.55 : 0.50);
        for (int side : new int[]{1, -1}) {
            double x = side * (s.halfW - 0.42);
            CarModels.lampDisc(k, x, ly, s.nose.applyAsDouble(x, ly) + 0.02, 1, true, 0.07);
            CarModels.lampDisc(k, x + side * 0.18, ly, s.nose.applyAsDouble(x + side * 0.18, ly) + 0.02, 1, false, 0.05);
        }

        // ====================== CLIMATISATION ======================
        if (s.shell != TUBE) for (double zc : new double[]{-4.0, 3.0}) {
            far.box(-0.80, s.top - 0.06, zc - 1.1, 0.80, s.top + 0.18, zc + 1.1,
                Atlas.STAINLESS, Atlas.GRILLE, Atlas.STAINLESS, Atlas.STAINLESS, Atlas.GRILLE, Atlas.GRILLE);
        }
        // The fan disc sits 0.005 above the top of its unit at top+0.18.
        if (s.shell != TUBE) for (double zc : new double[]{-4.0, 3.0})
            near.cylY(0, s.top + 0.185, zc, 0.32, 0.010, 16, Atlas.BLACK, Atlas.FAN);

        // ====================== BOGIES & ROUES ======================
        CarModels.BogieSpec bs = new CarModels.BogieSpec(s.wheelR, 2.0f, s.wheelR + 0.4f, true, false, false);
        // The bogie is built once into these builders. The tyre parts are added to `bFar` before
        // `finish`.
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        // Métro sur pneus : pneus porteurs et roues de guidage horizontales.
        if (s.tyres) {
            // Each bogie gets four rubber load tyres at x=±0.92 and z=±1.0. Horizontal guide
            // wheels sit at x=±1.18 and z=±1.25, each on a small bracket.
            for (int side : new int[]{1, -1}) for (double z : new double[]{-1.0, 1.0}) {
                bFar.cylX(side * 0.92, 0.50, z, 0.50, 0.26, 18, Atlas.RUBBER, Atlas.DARKMETAL);
                bFar.cylY(side * 1.18, 0.42, z * 1.25, 0.27, 0.10, 14, Atlas.RUBBER, Atlas.DARKMETAL);
                bFar.box(Math.min(side * 1.02, side * 1.14), 0.38, z * 1.25 - 0.05,
                    Math.max(side * 1.02, side * 1.14), 0.46, z * 1.25 + 0.05, Atlas.DARKMETAL);
            }
        }
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        // There are four wheelset placements, one for each combination of b=±1 and z=±1.
        for (int b : new int[]{1, -1}) for (float z : new float[]{-1f, 1f})
            k.wheelset(ws, wf, b, bs.r(), z);

        return k.finish(bFar, bNear);
    }
}
