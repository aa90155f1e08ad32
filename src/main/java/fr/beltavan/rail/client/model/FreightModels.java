/*
 * Builds the 3D meshes of a diesel locomotive and four freight cars (hopper, tank, open ore car,
 * boxcar) from boxes, rods, cylinders, cones, extrusions and profile shells, written into the
 * MeshBuilder layers of a CarModel.Kit. Each factory creates a CarModel from its CarType's
 * bogieHalf and wheelRadius and fills the kit's body layers. It mirrors details by looping over
 * end and side values of 1 and -1, adds wheelsets, builds separate bogie meshes and passes them to
 * k.finish, which comes last. Coordinates read as x across the car, y up and z along it. Shared
 * geometry lives in static members: dNose shapes the diesel's nose for the shell, cabs and
 * fittings, and H_OUTLINE with hopperBottom shapes the hopper tub.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.List;

/** Modèles de la locomotive diesel et des wagons marchandises. */
final class FreightModels {
    private FreightModels() {}

    /**
     * Distance from the centre to each diesel nose at the lower body. dNose returns exactly this
     * below y 2.45, and the pilot profile starts at the same 10.3.
     */
    static final double D_END = 10.3;
    /**
     * Locomotive cross-section as (half-width, height) pairs, rising from the 1.30 floor to the
     * 3.90 ridge on the centre line. The 1.30, 3.30, 1.33 and 3.90 arguments passed to shell and
     * frontSurface match rows of this table.
     */
    static final CarModels.Profile D_SHELL = new CarModels.Profile(new double[][]{ // (demi-largeur, hauteur)
            {1.24, 1.30}, {1.31, 1.36}, {1.33, 1.50}, {1.33, 1.90}, {1.33, 2.30}, {1.33, 2.70},
            {1.33, 3.00}, {1.33, 3.30}, {1.30, 3.45}, {1.22, 3.60}, {1.08, 3.72}, {0.85, 3.81},
            {0.45, 3.88}, {0.0, 3.90}}, 7);
    /**
     * Inner cross-section for the two driver cabs, at most 1.26 wide against the shell's 1.33 and
     * topping out at 3.72 under the 3.90 outer ridge. It is handed to Cabs.Spec together with
     * D_SHELL.
     */
    static final CarModels.Profile D_LINER = new CarModels.Profile(new double[][]{ // cabine conducteur
            {1.22, 1.45}, {1.26, 1.60}, {1.26, 2.40}, {1.26, 3.20}, {1.20, 3.38}, {1.04, 3.55},
            {0.75, 3.66}, {0.38, 3.71}, {0.0, 3.72}}, 3);

    /** Nez en ogive : léger retrait en pare-brise, pointe longue relevée. */
    static double dNose(double x, double y) {
        // z of the nose surface at height y: flat at D_END up to 2.45, then a linear 0.24 set-back
        // up to 3.4, then a steeper power-curve fall-off toward the roof. Worked: y 3.4 gives
        // 10.06, and y 3.9 gives 10.06 − 0.30 × 1^1.4 = 9.76.
        double z = y < 2.45 ? D_END : y < 3.4 ? D_END - 0.24 * (y - 2.45) / 0.95
                : (D_END - 0.24) - 0.30 * Math.pow((y - 3.4) / 0.5, 1.4);
        // Rounds the nose corners. The ratio is 0 at |x| = 1.02 and 1 at the 1.33 body side, and
        // squaring it eases the set-back in. At x 1.33, y 1.30 the result is 10.3 − 0.16 = 10.14.
        double c = CarModels.clamp01((Math.abs(x) - 1.02) / 0.31);
        // The result is always the +z end; callers reach the other nose by multiplying by end = -1
        // or negating, as the under-floor outline does.
        return z - 0.16 * c * c;
    }

    /**
     * H_END is the end value given to the hopper's buffers and coupling. H_BODY is the half-length
     * used by the roof shell, end walls and the ±6.6 span of H_OUTLINE.
     */
    static final double H_END = 7.15, H_BODY = 6.6;
    /**
     * Indexes 0 and 1 form the flat top at 3.75. From there the outline drops down each end,
     * slopes into two pockets with 0.55 floors (1.6 to 3.0 on each half), and meets a 1.35 ridge
     * at z 0. hopperBottom depends on this index order.
     */
    static final double[][] H_OUTLINE = { // extrados du flanc (z, y)
            {-6.6, 3.75}, {6.6, 3.75}, {6.6, 2.90}, {4.6, 1.30},
            {3.0, 0.55}, {1.6, 0.55}, {0.0, 1.35}, {-1.6, 0.55}, {-3.0, 0.55}, {-4.6, 1.30}, {-6.6, 2.90}
    };

    /**
     * Returns the lowest underside height of the tub at z, interpolated on every sloped or level
     * segment that spans z.
     */
    static double hopperBottom(double z) {          // hauteur du fond des trémies en z
        double best = 3.75;
        // Starting at index 2 skips the top edge and the vertical drop at z 6.6. The wrap-around
        // segment back to index 0 is also vertical; it is rejected by the z1 > z0 test, which also
        // keeps the division below from dividing by zero.
        for (int i = 2; i < H_OUTLINE.length; i++) {
            double[] a = H_OUTLINE[i], b = H_OUTLINE[(i + 1) % H_OUTLINE.length];
            double z0 = Math.min(a[0], b[0]), z1 = Math.max(a[0], b[0]);
            // Example z 4.8: on the segment from (6.6, 2.90) to (4.6, 1.30) the fraction is 0.9,
            // giving 2.90 − 1.6 × 0.9 = 1.46. At z 2.0 only the flat pocket floor matches, giving
            // 0.55.
            if (z >= z0 && z <= z1 && z1 > z0)
                best = Math.min(best, a[1] + (b[1] - a[1]) * (z - a[0]) / (b[0] - a[0]));
        }
        // For z outside -6.6..6.6 no segment matches, and the top-edge height 3.75 comes back
        // unchanged.
        return best;
    }

    // ================================================= locomotive diesel =========================

    static CarModel diesel() { return diesel(false); }

    /**
     * work only swaps the side and front textures and adds roof beacons and floodlights at the
     * end. The rest of the geometry is shared, and diesel() calls this with false.
     */
    static CarModel diesel(boolean work) {
        float[] SIDE = work ? Atlas.WORK_DIESEL_SIDE : Atlas.DIESEL_SIDE;
        float[] FRONT = work ? Atlas.WORK_DIESEL_FRONT : Atlas.DIESEL_FRONT;
        // Bogie half-spacing and wheel radius come from CarType.DIESEL; the same radius later
        // sizes the bogie frame and wheelsets.
        CarModel m = new CarModel((float) CarType.DIESEL.bogieHalf, (float) CarType.DIESEL.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(m);
        // Layer 0 (far) takes most of the large surfaces and layer 1 (near) most of the small
        // fittings. Layer 2 and its glow layer receive the cab interiors through Cabs.cab.
        MeshBuilder far = k.body(0), near = k.body(1), in = k.body(2), glowIn = k.glow(2);

        // Side shell over the full -D_END..D_END length. dNose tells it where the profile stops at
        // each height, so the shell meets the rounded nose exactly.
        CarModels.shell(far, D_SHELL, FreightModels::dNose, SIDE, 1.30, 3.30,
                Atlas.ROOF, -D_END, D_END, false, 2.4);
        // Both noses use the same profile and dNose, so any change to dNose reshapes the shell,
        // fronts, cabs, under-floor and every nose-mounted fitting together.
        for (int end : new int[]{1, -1}) {
            CarModels.frontSurface(far, D_SHELL, FreightModels::dNose, end, FRONT,
                    false, 0.0, 1.33, 1.30, 3.90, 16);
        }
        // plancher inférieur de caisse
        List<float[]> under = new ArrayList<>();
        List<float[]> uu = new ArrayList<>();
        // Nine points across the 2.48 floor width at the +z nose, where dNose(x, 1.30) follows the
        // rounded corners. u runs across the width, and v is 0 on this end.
        for (int j = 0; j <= 8; j++) {
            double x = -1.24 + 2.48 * j / 8;
            under.add(MeshBuilder.p(x, 1.30, dNose(x, 1.30)));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8., 0));
        }
        // The same nine x values in reverse on the -z nose, with v 1. Reversing makes the 18
        // points walk round the perimeter instead of crossing over.
        for (int j = 8; j >= 0; j--) {
            double x = -1.24 + 2.48 * j / 8;
            under.add(MeshBuilder.p(x, 1.30, -dNose(x, 1.30)));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8., 1));
        }
        // Closes the underside of the body at floor height 1.30 with that outline.
        far.polygon(under, uu, 0, -1, 0);
        far.box(-1.36, 1.02, -10.25, 1.36, 1.31, 10.25,
                Atlas.UNDER, Atlas.UNDER, Atlas.GRAPHITE, Atlas.GRAPHITE, Atlas.GRAPHITE, Atlas.GRAPHITE);
        // With side = -1 the pair side×1.36 and side×1.38 changes order, so Math.min and Math.max
        // give the lower x to the first corner on both sides. The same pattern recurs throughout
        // the file for mirrored thin parts.
        for (int side : new int[]{1, -1}) near.box(Math.min(side * 1.36, side * 1.38), 1.02, -(D_END - 0.1),
                Math.max(side * 1.36, side * 1.38), 1.06, D_END - 0.1, new float[][]{Atlas.SIGNAL});

        // cabine conducteur (intérieur éclairé) + projecteurs de route + lampe de toit + phares
        Cabs.Spec cab = new Cabs.Spec(D_LINER, D_SHELL, FreightModels::dNose, 8.12, 10.30,
                Atlas.DIESEL_CAB_WALL, 1.45, 3.20, Atlas.DIESEL_FRONT_IN, Atlas.CAB_BACK,
                1.45, 9.30, 8.95, new double[]{-0.55, 0.55}, 1.33, 1.30, 3.90, 16);
        // For each end, a cab interior is built from the one shared Spec, and a window frame
        // spanning |z| 9.0 to 9.85 is added on both sides.
        for (int end : new int[]{1, -1}) {
            Cabs.cab(k, in, glowIn, cab, end);
            for (int side : new int[]{1, -1}) {
                CarModels.windowFrame(near, side, 1.26, 1.335, end * 9.0, end * 9.85, 2.45, 3.15);
            }
        }
        for (int end : new int[]{1, -1}) {
            for (int side : new int[]{1, -1}) {      // feux de route
                // The headlight housing is placed on the nose surface: x ±0.92 at y 1.98 takes its
                // z from dNose, and end in the translate picks the nose.
                double x = side * 0.92, y = 1.98, z = dNose(x, y);
                near.push().translate(x, y, end * z);
                // The translate mirrors the position but not the box, so the depth range is
                // flipped by hand: -0.16..0.03 on the +z end and -0.03..0.16 on the -z end. This
                // keeps most of the housing inside the body at either end.
                near.box(-0.26, -0.12, end > 0 ? -0.16 : -0.03, 0.26, 0.12,
                        end > 0 ? 0.03 : 0.16, new float[][]{Atlas.BLACK});
                near.pop();
                // Two discs stand 0.035 in front of the nose: the first 0.11 toward the centre
                // line from the housing centre, the second 0.12 outward. They differ in the flag
                // and radius passed.
                CarModels.lampDisc(k, x - side * 0.11, y, end * (z + 0.035), end, true, 0.075);
                CarModels.lampDisc(k, x + side * 0.12, y, end * (z + 0.035), end, false, 0.055);
                // Grab rail whose two ends take their own dNose value plus 0.06, so it stands off
                // the rounded corner by the same amount at the top and bottom.
                near.rod(side * 1.18, 1.45, end * (dNose(side * 1.18, 1.45) + 0.06),
                        side * 1.18, 2.40, end * (dNose(side * 1.18, 2.40) + 0.06),
                        0.018, Atlas.METAL);
            }
            // Roof lamp on the centre line at y 3.58, above the 3.4 point where the nose curves
            // back, so its z comes from dNose rather than D_END.
            CarModels.lampDisc(k, 0, 3.58, end * (dNose(0, 3.58) + 0.03), end, true, 0.07);
            near.rod(-0.45, 2.38, end * (D_END + 0.06), 0.45, 2.38, end * (D_END + 0.06),
                    0.016, Atlas.METAL);                              // corniche
            for (double x0 : new double[]{-0.95, 0.20}) {             // essuie-glaces
                double y0 = 2.58, x1 = x0 + 0.42, y1 = 3.22;
                // Each wiper runs from (x0, 2.58) to (x0 + 0.42, 3.22) across the linear set-back.
                // Both ends use their own dNose value plus 0.02, so the rod follows the sloping
                // glass.
                near.rod(x0, y0, end * (dNose(x0, y0) + 0.02), x1, y1, end * (dNose(x1, y1) + 0.02),
                        0.012, Atlas.BLACK);
            }
            for (int side : new int[]{1, -1}) // capteur à infrarouge
                near.cylZ(side * 0.55, 3.86, end * 9.20, 0.06, 0.32, 8, Atlas.DARKMETAL, Atlas.BLACK);
            // chasse-corps avant
            near.push();
            // The pilot shapes below are written for the +z end only. Turning 180° about y carries
            // them to the -z end, and push/pop keeps that turn away from later parts.
            if (end < 0) near.rotY(180);
            // Plate profile as (z, y) points, from the nose line at 10.3 out to 10.6 and down to
            // 0.10, extruded across x from -1.05 to 1.05.
            near.extrudeX(List.of(new double[]{10.3, 0.74}, new double[]{10.4, 0.74},
                    new double[]{10.6, 0.20}, new double[]{10.58, 0.10},
                    new double[]{10.48, 0.10}, new double[]{10.48, 0.22}), -1.05, 1.05,
                    Atlas.DARKMETAL, Atlas.DARKMETAL);
            // Four 0.05-wide stiffening ribs at x ±0.3 and ±0.9, spanning z 10.22 to 10.50 between
            // heights 0.30 and 0.98.
            for (double x : new double[]{-0.9, -0.3, 0.3, 0.9}) near.extrudeX(List.of(
                            new double[]{10.22, 0.98}, new double[]{10.36, 0.98},
                            new double[]{10.50, 0.30}, new double[]{10.36, 0.30}),
                    x - 0.025, x + 0.025, Atlas.DARKMETAL, Atlas.DARKMETAL);
            // Hazard-striped bar along the top of the pilot, still inside the turned frame.
            near.box(-1.05, 0.70, 10.36, 1.05, 0.76, 10.44, new float[][]{Atlas.HAZARD});
            near.pop();
        }

        // grilles de ventilation latérales
        double[][] louvres = {{-7.6, -5.8}, {-5.4, -3.6}, {-3.2, -1.4}, {1.4, 3.2}, {3.6, 5.4}, {5.8, 7.6}};
        // xo is the 1.33 shell face and xg sits 0.035 outside it.
        for (int side : new int[]{1, -1}) {
            double xo = side * 1.33, xg = side * 1.365;
            // Six grilles, three per half, leave the middle from -1.4 to 1.4 plain. Each gets
            // graphite lips above and below that are 0.035 longer at each end and 0.005 wider.
            for (double[] g : louvres) {
                near.box(Math.min(xo, xg), 2.42, g[0], Math.max(xo, xg), 3.18, g[1],
                        new float[][]{Atlas.GRILLE});
                near.box(Math.min(xo, xg) - 0.005, 2.39, g[0] - 0.035, Math.max(xo, xg) + 0.005, 2.42,
                        g[1] + 0.035, new float[][]{Atlas.GRAPHITE});
                near.box(Math.min(xo, xg) - 0.005, 3.18, g[0] - 0.035, Math.max(xo, xg) + 0.005, 3.21,
                        g[1] + 0.035, new float[][]{Atlas.GRAPHITE});
            }
            // échelle latérale côté bas + marches + rambarde
            for (int end : new int[]{1, -1}) {
                // Ladder stiles at |z| 8.16 and 8.89, just ahead of the cab window frames on every
                // end and side.
                for (double zr : new double[]{8.16, 8.89})  // montants d'échelle
                    near.rod(side * 1.39, 1.50, end * zr, side * 1.39, 2.95, end * zr, 0.018, Atlas.METAL);
                // The two rungs below y 1.0 reach in to x 1.20; the top one at 1.08 starts at
                // 1.30, level with the frame.
                for (double y : new double[]{0.52, 0.80, 1.08}) // échelons
                    near.box(side * (y < 1.0 ? 1.20 : 1.30), y - 0.03, Math.min(end * 8.24, end * 8.82),
                            side * 1.42, y, Math.max(end * 8.24, end * 8.82), new float[][]{Atlas.STEP});
                for (double zs : new double[]{8.20, 8.84}) // marches basses
                    near.box(Math.min(side * 1.20, side * 1.42), 0.48, Math.min(end * zs, end * (zs + 0.03)),
                            Math.max(side * 1.20, side * 1.42), 1.04, Math.max(end * zs, end * (zs + 0.03)),
                            new float[][]{Atlas.SIGNAL});
                // Thin black strip at y 2.95 on the shell face that caps the stiles at the same
                // height.
                near.box(Math.min(side * 1.33, side * 1.35), 2.95, Math.min(end * 8.15, end * 8.90),
                        Math.max(side * 1.33, side * 1.35), 2.98, Math.max(end * 8.15, end * 8.90),
                        new float[][]{Atlas.BLACK});
            }
        }
        // toit équipé : console HVAC (CVC) + trappes + cheminée après le compartiment moteur
        far.box(-1.05, 3.84, -8.0, 1.05, 4.04, -5.4,
                Atlas.GRAPHITE, Atlas.GRILLE, Atlas.GRAPHITE, Atlas.GRAPHITE, Atlas.GRAPHITE, Atlas.GRAPHITE);
        // Two fans sit on the console spanning z -8.0 to -5.4. The far disc carries the fan face,
        // and the slightly larger near disc just above it forms a rim.
        for (double z : new double[]{-7.35, -6.05}) { // turboventilateurs du HVAC
            far.cylY(0, 4.05, z, 0.56, 0.02, 20, Atlas.DARKMETAL, Atlas.FAN);
            near.cylY(0, 4.07, z, 0.60, 0.04, 20, Atlas.GRAPHITE, null);
        }
        far.box(-0.42, 3.86, -4.2, 0.42, 4.10, -3.0, new float[][]{Atlas.GRAPHITE}); // prise moteur
        near.cylY(-0.12, 4.18, -3.6, 0.13, 0.16, 12, Atlas.DARKMETAL, Atlas.EXHAUST);
        near.cylY(0.18, 4.18, -3.6, 0.13, 0.16, 12, Atlas.DARKMETAL, Atlas.EXHAUST);
        // Radiator housing from z 0.8 to 4.2. The fin loop below steps z by 0.5 from -2.6, and its
        // 0.41 bound keeps the seventh fin at 0.4 despite accumulated rounding.
        far.box(-0.95, 3.86, 0.8, 0.95, 4.02, 4.2, Atlas.GRAPHITE, Atlas.GRILLE, Atlas.GRAPHITE,
                Atlas.GRAPHITE, Atlas.GRILLE, Atlas.GRILLE);
        // ailettes du refroidisseur
        for (double z = -2.6; z <= 0.41; z += 0.5) near.box(-0.60, 3.89, z - 0.14, 0.60, 3.93, z + 0.14,
                new float[][]{Atlas.ROOF});
        // passerelles de toit + échelle d'accès
        for (int end : new int[]{1, -1}) {
            near.rod(0.85, 3.80, end * 8.0, 0.85, 4.05, end * 8.0, 0.012, Atlas.BLACK); // main courante
            near.box(-0.35, 3.88, Math.min(end * 8.3, end * 8.6), 0.35, 3.94, Math.max(end * 8.3, end * 8.6),
                    new float[][]{Atlas.DARKMETAL});
            // Side rails from |z| 5.0 to 7.6 at y 3.62, where D_SHELL has begun to curve inward.
            for (int side : new int[]{1, -1}) near.rod(side * 1.18, 3.62, end * 7.6, side * 1.18, 3.62,
                    end * 5.0, 0.014, Atlas.METAL);
        }

        // châssis, réservoirs, soufflets, attelage, boggies
        far.box(-1.26, 0.44, -4.7, 1.26, 1.02, 4.7, new float[][]{Atlas.GRAPHITE});
        far.box(-1.22, 0.40, -4.6, 1.22, 0.44, 4.6, new float[][]{Atlas.GRAPHITE});
        for (int side : new int[]{1, -1}) {
            near.cylX(side * 1.27, 0.85, -2.6, 0.12, 0.04, 12, Atlas.DARKMETAL, Atlas.SIGNAL);
            near.cylX(side * 1.27, 0.85, 2.6, 0.12, 0.04, 12, Atlas.DARKMETAL, Atlas.SIGNAL);
            near.box(Math.min(side * 1.26, side * 1.28), 0.55, -0.15, Math.max(side * 1.26, side * 1.28),
                    0.95, 0.15, new float[][]{Atlas.SCREEN});
            // Seven straps at 1.4 spacing from -4.2 to 4.2; the 4.21 bound absorbs floating-point
            // drift from the repeated additions.
            for (double z = -4.2; z <= 4.21; z += 1.4) {
                near.box(Math.min(side * 1.25, side * 1.29), 0.42, z - 0.04, Math.max(side * 1.25, side * 1.29),
                        1.02, z + 0.04, new float[][]{Atlas.DARKMETAL});
            }
            // Continuous pipe from z -10 to 10 along each side at the frame line.
            near.rod(side * 1.30, 1.0, -10.0, side * 1.30, 1.0, 10.0, 0.025, Atlas.BLACK);
        }
        for (int end : new int[]{1, -1}) {
            far.cylZ(0.65, 0.78, end * 5.25, 0.2, 0.7, 12, Atlas.METAL, Atlas.METAL);   // soufflets
            far.cylZ(-0.65, 0.78, end * 5.25, 0.2, 0.7, 12, Atlas.METAL, Atlas.METAL);
        }
        // The hopper, tank, ore car and boxcar call the same helper with their own end constant
        // and false; only the diesel passes true.
        CarModels.buffersAndCoupling(far, near, D_END, 10.7, true);

        // Per end, adds one beacon plus two floodlights on the roof above the cab.
        if (work) {                 // gyrophares émissifs + projecteurs de toit
            for (int end : new int[]{1, -1}) {
                MeshBuilder bc = new MeshBuilder();
                bc.cylY(0.55, 4.00, end * 9.20, 0.09, 0.18, 10, Atlas.BEACON, Atlas.BEACON);
                // The beacon goes into its own MeshBuilder, added to the kit with glow set, so
                // only that part is flagged. Its black base stays ordinary near geometry.
                k.add(bc).glow = true;
                near.cylY(0.55, 3.90, end * 9.20, 0.11, 0.04, 10, Atlas.BLACK, Atlas.BLACK);
                for (int side : new int[]{1, -1}) {
                    near.box(side * 0.90 - 0.12, 3.86, end * 8.6 - 0.1, side * 0.90 + 0.12, 4.06,
                            end * 8.6 + 0.1, new float[][]{Atlas.BLACK});
                    // The lens is a 0.005-deep sliver at |z| 8.7, the outer face of the housing
                    // box that spans ±0.1 around 8.6.
                    near.box(side * 0.90 - 0.10, 3.88, Math.min(end * 8.7, end * 8.705),
                            side * 0.90 + 0.10, 4.04, Math.max(end * 8.7, end * 8.705),
                            new float[][]{Atlas.LENS});
                }
            }
        }

        // Bogie meshes go into their own builders, which are handed to k.finish rather than mixed
        // into the body layers.
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        float r = (float) CarType.DIESEL.wheelRadius;
        // ft 1.02 matches the underside of the body's sole-bar box and the top of the chassis
        // boxes.
        coCoBogie(bFar, bNear, r, 1.02);
        // Only the wheelset meshes come from this spec; the frame comes from coCoBogie. 1.02f
        // repeats ft, and 3.7f equals the distance between the outer axles at ±1.85, as the
        // freight cars pass 1.8f with axles at ±0.9.
        CarModels.BogieSpec ws = new CarModels.BogieSpec(r, 3.7f, 1.02f, true, false, false);
        float[] w = CarModels.wheelset(ws), wf = CarModels.wheelsetFar(ws);
        // Three wheelsets per bogie, with b = 1 and -1 choosing the bogie. They sit at the same
        // -1.85, 0 and 1.85 offsets as the axle boxes and motors in coCoBogie, and both lists must
        // change together.
        for (int b : new int[]{1, -1})for (float z : new float[]{-1.85f, 0, 1.85f}) k.wheelset(w, wf, b, r, z);
        return k.finish(bFar, bNear);
    }

    /** Boggie Co'Co' : 3 essieux, poutres latérales en caisson, traverses, auvents. */
    static void coCoBogie(MeshBuilder far, MeshBuilder near, double r, double ft) {
        // over is the arch top 0.17 above the axle centre at height r, and low is the frame bottom
        // between axles, 0.42 under the top ft.
        double over = r + 0.17, low = ft - 0.42;
        // Side-frame outline as (z, y): a flat top at ft from -2.58 to 2.58 with chamfered tips.
        // Underneath it arches at over around z ±1.85 and 0, with dips to low in between; it is
        // extruded once per side.
        List<double[]> frame = new ArrayList<>(List.of(
                new double[]{-2.78, ft - 0.1}, new double[]{-2.58, ft},
                new double[]{2.58, ft}, new double[]{2.78, ft - 0.1}, new double[]{2.78, ft - 0.32},
                new double[]{2.18, over}, new double[]{1.52, over},
                new double[]{1.24, low}, new double[]{0.62, low},
                new double[]{0.34, over}, new double[]{-0.34, over},
                new double[]{-0.62, low}, new double[]{-1.24, low},
                new double[]{-1.52, over}, new double[]{-2.18, over},
                new double[]{-2.78, ft - 0.32}));
        for (int side : new int[]{1, -1}) {
            // x0 stays below x1 on both sides: 0.98..1.12 for side 1 and -1.12..-0.98 for side -1,
            // giving a 0.14-thick plate.
            double x0 = side > 0 ? 0.98 : -1.12, x1 = side > 0 ? 1.12 : -0.98, xs = side * 1.05;
            far.extrudeX(frame, x0, x1, Atlas.BOGIE, Atlas.BOGIE);
            // Each axle gets an axle box, a cap and a pair of coil springs, at the z values where
            // diesel adds the wheelsets.
            for (double zc : new double[]{-1.85, 0, 1.85}) {
                far.cylX(side * 0.97, r, zc, 0.14, 0.26, 12, Atlas.DARKMETAL, Atlas.AXLEBOX);
                near.boxC(side * 0.97, r + 0.14, zc, 0.24, 0.08, 0.40, new float[][]{Atlas.BOGIE});
                for (double dz : new double[]{-0.24, 0.24})
                    near.cylY(xs, r + 0.08, zc + dz, 0.08, 0.22, 10, Atlas.SPRING, Atlas.DARKMETAL);
            }
            // Secondary springs at z ±0.92 under the frame top, each with a diagonal damper
            // running from r + 0.05 up to ft − 0.06.
            for (double zc : new double[]{-0.92, 0.92}) {
                far.cylY(side * 1.0, ft + 0.08, zc, 0.15, 0.16, 12, Atlas.SPRING, Atlas.DARKMETAL);
                near.rod(side * 1.16, r + 0.05, zc + 0.30, side * 1.16, ft - 0.06, zc + 0.55,
                        0.03, Atlas.DAMPER);
            }
            for (int end : new int[]{1, -1}) {
                near.boxC(side * 1.07, r + 0.32, end * 2.55, 0.18, 0.34, 0.20, new float[][]{Atlas.BOGIE});
                near.rod(side * 0.75, r + 0.18, end * 2.55, side * 0.75, 0.08, end * 2.45, 0.018, Atlas.BLACK);
                near.cylX(side * 1.16, r + 0.02, end * 1.1, 0.09, 0.16, 10, Atlas.DARKMETAL, Atlas.DARKMETAL);
            }
        }
        // Transverse plates at ±2.62 join both side frames near their tips; the beams that follow
        // at ±0.95 sit slightly lower.
        for (double zc : new double[]{-2.62, 2.62})  // auvents bout de caisson
            far.box(-1.12, ft - 0.30, zc - 0.10, 1.12, ft - 0.08, zc + 0.10,
                    new float[][]{Atlas.BOGIE});
        for (double zc : new double[]{-0.95, 0.95})  // supports de poutre traverse
            far.box(-0.98, ft - 0.36, zc - 0.10, 0.98, ft - 0.14, zc + 0.10,
                    new float[][]{Atlas.BOGIE});
        far.box(-1.12, ft - 0.02, -0.30, 1.12, ft + 0.06, 0.30, new float[][]{Atlas.DARKMETAL});

        for (double zc : new double[]{-1.85, 0, 1.85}) {  // moteurs de traction = renflements gris
            // Each outer motor moves 0.55 toward the bogie centre, so 1.85 gives 1.30 and -1.85
            // gives -1.30. For zc 0 this rule yields -0.55, so the next line forces 0.55 and puts
            // the middle motor on the +z side.
            double zm = zc + (zc >= 0 ? -0.55 : 0.55);
            if (zc == 0) zm = 0.55;
            far.boxC(0, r + 0.05, zm, 1.08, 0.60, 0.55, new float[][]{Atlas.DARKMETAL});// enveloppe
            near.cylX(0, r + 0.05, zm, 0.31, 1.12, 14, Atlas.DARKMETAL, Atlas.GRILLE);  // arbre + ventilation
            // The drive link sits 0.18 from its axle toward the motor, with zm > zc choosing the
            // sign. This places the links at 1.67, 0.18 and -1.67.
            near.boxC(0.34, r - 0.03, zc + (zm > zc ? 0.18 : -0.18), 0.18, 0.48, 0.40,
                    new float[][]{Atlas.BOGIE});        // bielle d'entraînement
        }
        near.cylY(0, ft - 0.10, 0, 0.18, 0.18, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
    }

    // =================================================== wagon-trémie ============================

    static CarModel hopper() {
        // The tub side is an extrusion of H_OUTLINE, and the gussets read hopperBottom, so both
        // follow the same outline.
        CarModel m = new CarModel((float) CarType.HOPPER.bogieHalf, (float) CarType.HOPPER.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(m);
        MeshBuilder far = k.body(0), near = k.body(1);

        // corps : cuves symétriques (extrusion X), pleine longueur
        List<double[]> outline = new ArrayList<>();
        // extrudeX receives a reversed copy, which leaves H_OUTLINE in the order that
        // hopperBottom's index-2 start relies on.
        for (int i = H_OUTLINE.length - 1; i >= 0; i--) outline.add(H_OUTLINE[i]);
        // Extruded across the full width from x -1.42 to 1.42, with side and slope textures.
        far.extrudeX(outline, -1.42, 1.42, Atlas.HOPPER_SIDE, Atlas.HOPPER_SLOPE);

        // toiture bombée + 4 trappes de chargement
        CarModels.Profile roof = new CarModels.Profile(new double[][]{
                {1.44, 3.75}, {1.38, 3.86}, {1.18, 3.96}, {0.84, 4.03}, {0.42, 4.07}, {0.0, 4.08}}, 0);
        // The end function is the constant H_BODY + 0.02, so the roof stops in flat planes 0.02
        // beyond the tub; endWall closes them with the same profile.
        CarModels.shell(far, roof, (x, y) -> H_BODY + 0.02, Atlas.HOPPER_ROOF, 3.75, 4.08,
                Atlas.HOPPER_ROOF, -H_BODY, H_BODY, false, 3.0);
        for (int end : new int[]{1, -1}) CarModels.endWall(far, roof, end * (H_BODY + 0.02), end,
                Atlas.HOPPER_SLOPE);
        // Four hatches, each 2.95 long, with 0.2 gaps between neighbours and across the centre.
        for (double[] lid : new double[][]{{-6.1, -3.15}, {-2.95, -0.1}, {0.1, 2.95}, {3.15, 6.1}}) {
            far.box(-0.40, 4.06, lid[0], 0.40, 4.16, lid[1], Atlas.DARKMETAL, Atlas.HOPPER_ROOF,
                    Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL);
            // Hinge rod inset 0.1 from each hatch end, and two yellow latches 0.5 inside the ends
            // on the opposite side.
            near.rod(0.42, 4.10, lid[0] + 0.1, 0.42, 4.10, lid[1] - 0.1, 0.02, Atlas.DARKMETAL);
            for (double z : new double[]{lid[0] + 0.5, lid[1] - 0.5}) // crochets de verrouillage
                near.boxC(-0.44, 4.11, z, 0.06, 0.06, 0.12, new float[][]{Atlas.YELLOW});
        }
        for (int side : new int[]{1, -1}) // passerelles de toit
            near.box(Math.min(side * 0.45, side * 0.75), 4.03, -6.3, Math.max(side * 0.45, side * 0.75),
                    4.06, 6.3, new float[][]{Atlas.WALKWAY});

        // goussets latéraux au droit des trémies + sous-poutre haute
        for (int side : new int[]{1, -1}) {
            double xo = side * 1.42, xp = side * 1.48;
            for (double z : new double[]{-6.0, -4.8, -3.6, -2.0, 2.0, 3.6, 4.8, 6.0}) {
                // Each gusset starts 0.04 above the tub underside at its z and runs to 3.66. At z
                // 4.8 it starts at 1.46 + 0.04 = 1.50, at z 6.0 at 2.42 + 0.04 = 2.46, and at ±2.0
                // on a pocket floor at 0.59.
                double yb = hopperBottom(z) + 0.04;
                near.box(Math.min(xo, xp), yb, z - 0.05, Math.max(xo, xp), 3.66, z + 0.05,
                        new float[][]{Atlas.GRAIN});      // gousset au droit de la trémie
            }
            near.box(Math.min(xo, xp), 3.62, -6.6, Math.max(xo, xp), 3.76, 6.6,
                    new float[][]{Atlas.GRAIN});          // sous-poutre de face
        }

        // trappes de vidange + leviers
        for (double zc : new double[]{-2.3, 2.3}) {
            // Discharge doors at ±2.3, the middle of each 0.55 pocket floor from 1.6 to 3.0, with
            // a yellow lever on each side.
            far.box(-1.05, 0.40, zc - 0.45, 1.05, 0.56, zc + 0.45, new float[][]{Atlas.DARKMETAL});
            for (int side : new int[]{1, -1}) {
                near.rod(side * 1.05, 0.48, zc, side * 1.45, 0.62, zc, 0.025, Atlas.YELLOW);
                near.cylX(side * 1.47, 0.62, zc, 0.06, 0.05, 10, Atlas.YELLOW, Atlas.YELLOW);
            }
        }
        // plateformes d'extrémité + échelles + marchepieds + balisage + lanterneaux
        for (int end : new int[]{1, -1}) {
            // Three frame boxes per end cover |z| 4.6 to 7.15 under the end platform; min/max of
            // the end products keeps each box ordered at both ends.
            far.box(-1.30, 0.95, Math.min(end * 5.90, end * 7.15), 1.30, 1.25,
                    Math.max(end * 5.90, end * 7.15), new float[][]{Atlas.FRAME});
            far.box(-1.25, 0.86, Math.min(end * 4.6, end * 5.2), 1.25, 1.62,
                    Math.max(end * 4.6, end * 5.2), new float[][]{Atlas.FRAME});
            far.box(-0.22, 0.90, Math.min(end * 5.2, end * 5.9), 0.22, 1.25,
                    Math.max(end * 5.2, end * 5.9), new float[][]{Atlas.FRAME});
            near.box(-1.35, 1.25, Math.min(end * 6.0, end * 7.05), 1.35, 1.28,
                    Math.max(end * 6.0, end * 7.05), new float[][]{Atlas.WALKWAY});
            for (int side : new int[]{1, -1}) {
                near.rod(side * 1.32, 1.28, end * 7.0, side * 1.32, 2.30, end * 7.0, 0.018, Atlas.YELLOW);
                near.rod(side * 1.32, 2.30, end * 7.0, side * 1.32, 2.30, end * 6.0, 0.018, Atlas.YELLOW);
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 6.8, end * 7.1),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 6.8, end * 7.1),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.24, 0.58, end * 6.95, side * 1.24, 1.00, end * 6.95, 0.02, Atlas.DARKMETAL);
                // Each marker lens is its own MeshBuilder handed to k.lamp with its end, apart
                // from near; the tank, ore car and boxcar repeat this.
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 7.17, end * 7.20),
                        Math.max(side * 0.95, side * 1.15), 1.20, Math.max(end * 7.17, end * 7.20),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
            // Roof ladder stiles lean from (y 1.28, z 6.95) at the platform to (4.08, 6.62) at the
            // roof crown.
            for (int side : new int[]{-1, 1}) {   // montants d'échelle de toit
                double x = side * 0.32;
                near.rod(x, 1.28, end * 6.95, x, 4.08, end * 6.62, 0.02, Atlas.YELLOW);
            }
            for (double y = 1.60; y < 4.0; y += 0.30) {
                // Each rung's z is interpolated along that lean: z drops 0.33 over the 2.8 rise.
                // For example, y 1.60 gives 6.95 − 0.32 / 2.8 × 0.33 ≈ 6.912, which keeps the
                // rungs on the stiles.
                double z = 6.95 - (y - 1.28) / 2.8 * 0.33;
                near.rod(-0.32, y, end * z, 0.32, y, end * z, 0.014, Atlas.YELLOW);
            }
        }
        // volant de frein à main + tringle
        near.cylX(1.32, 1.55, 7.05, 0.22, 0.03, 16, Atlas.RED, Atlas.RED);
        near.rod(1.30, 1.55, 7.05, 1.0, 1.0, 7.05, 0.02, Atlas.DARKMETAL);

        // équipement sous caisse + attelage
        near.cylZ(0, 0.95, -5.4, 0.16, 0.4, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        // H_END 7.15 lies 0.55 past the 6.6 tub half-length.
        CarModels.buffersAndCoupling(far, near, H_END, 7.5, false);

        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.HOPPER.wheelRadius,
                1.8f, 0.82f, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1})for (float z : new float[]{-0.9f, 0.9f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }

    // ==================================================== citerne ================================

    static final double T_END = 7.95, T_R = 1.45, T_Y = 2.72, T_HALF = 7.2;

    /**
     * A barrel of radius T_R on axis height T_Y runs from -T_HALF to T_HALF, closed by stepped
     * cones, on a frame reaching T_END.
     */
    static CarModel tank() {
        CarModel m = new CarModel((float) CarType.TANK.bogieHalf, (float) CarType.TANK.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(m);
        MeshBuilder far = k.body(0), near = k.body(1);

        // virole cylindrique + fonds en cônes étagés
        far.cylinder(MeshBuilder.p(0, T_Y, -T_HALF), MeshBuilder.p(0, T_Y, T_HALF),
                T_R, 28, Atlas.TANK_BARREL, null);
        for (int end : new int[]{1, -1}) {
            // The three cones step the radius 1.45 → 1.28 → 0.92 → 0.42 over depths of 0.28, 0.16
            // and 0.08. They end 0.52 past T_HALF at |z| 7.72, inside T_END 7.95, and only the
            // last carries the TANK_HEAD cap.
            double z0 = end * T_HALF;
            far.cone(MeshBuilder.p(0, T_Y, z0), MeshBuilder.p(0, T_Y, z0 + end * 0.28),  // collet
                    T_R, 1.28, 28, Atlas.TANK_WHITE, null, null);
            far.cone(MeshBuilder.p(0, T_Y, z0 + end * 0.28), MeshBuilder.p(0, T_Y, z0 + end * 0.44),
                    1.28, 0.92, 28, Atlas.TANK_WHITE, null, null);
            far.cone(MeshBuilder.p(0, T_Y, z0 + end * 0.44), MeshBuilder.p(0, T_Y, z0 + end * 0.52),
                    0.92, 0.42, 28, Atlas.TANK_WHITE, null, Atlas.TANK_HEAD);
            // cerclage de fond
            near.cylZ(0, T_Y, end * (T_HALF - 0.02), T_R + 0.025, 0.06, 28, Atlas.TANK_WHITE, null);
        }
        // berceaux + cerclages
        for (int end : new int[]{1, -1}) {
            // Cradles at ±5.6, each with a 1.48 band, 0.03 larger than T_R, around the barrel and
            // two diagonal braces per side.
            double z = end * 5.6;
            far.box(-1.15, 1.20, z - 0.35, 1.15, 1.62, z + 0.35, new float[][]{Atlas.FRAME});
            near.cylZ(0, T_Y, z, 1.48, 0.12, 28, Atlas.DARKMETAL, null);
            for (int side : new int[]{1, -1}) near.rod(side * 1.1, 1.45, z, side * 1.42, 2.40, z,
                    0.05, Atlas.FRAME);
        }
        // trou d'homme + boulons de couvercle
        far.cylY(0, 4.27, 0, 0.42, 0.26, 18, Atlas.TANK_WHITE, Atlas.DARKMETAL);
        near.cylY(0, 4.4399999999999995, 0, 0.30, 0.06, 16, Atlas.DARKMETAL, Atlas.DARKMETAL);
        // Eight bolts at 45° steps on a 0.36 circle around the lid; a takes whole-number values,
        // so the count cannot drift.
        for (double a = 0; a < 360; a += 45) {
            double bx = Math.cos(Math.toRadians(a)) * 0.36, bz = Math.sin(Math.toRadians(a)) * 0.36;
            near.cylY(bx, 4.4399999999999995, bz, 0.025, 0.08, 6, Atlas.METAL, Atlas.METAL); // close-joints
        }
        near.cylY(0.55, 4.22, -0.4, 0.07, 0.25, 10, Atlas.DARKMETAL, Atlas.RED);
        // passerelle de dessus + rambarde complète
        double wy = 4.1899999999999995;
        // wy is 4.19, 0.02 above the barrel top at T_Y + T_R = 4.17. The walkway spans z -1.6 to
        // 1.6 around the manhole.
        far.box(-0.55, wy, -1.6, 0.55, wy + 0.04, 1.6, new float[][]{Atlas.WALKWAY});
        for (int side : new int[]{1, -1}) {
            // Four posts at -1.5, -0.5, 0.5 and 1.5, with the 1.51 bound guarding against
            // rounding. The top rail sits at wy + 0.95 and the mid rail at wy + 0.50.
            for (double z = -1.5; z <= 1.51; z += 1.0)
                near.rod(side * 0.55, wy, z, side * 0.55, wy + 0.95, z, 0.016, Atlas.YELLOW);
            near.rod(side * 0.55, wy + 0.95, -1.5, side * 0.55, wy + 0.95, 1.5, 0.018, Atlas.YELLOW);
            near.rod(side * 0.55, wy + 0.50, -1.5, side * 0.55, wy + 0.50, 1.5, 0.014, Atlas.YELLOW);
        }
        // échelles latérales + plaque de flanc + losange de danger
        for (int side : new int[]{1, -1}) {
            for (double z : new double[]{-0.25, 0.25}) { // montants
                near.rod(side * 1.50, 0.62, z, side * 1.50, 2.80, z, 0.02, Atlas.YELLOW);
                // Above 2.80 each stile bends inward to x 0.62 at the top-rail height, joining the
                // side ladder to the walkway railing.
                near.rod(side * 1.50, 2.80, z, side * 0.62, wy + 0.95, z, 0.02, Atlas.YELLOW);
            }
            for (double y = 0.90; y < 2.80; y += 0.30)
                near.rod(side * 1.50, y, -0.25, side * 1.50, y, 0.25, 0.014, Atlas.YELLOW);
            double xp = side * 1.48;
            near.box(Math.min(xp, xp + side * 0.02), 2.55, -1.1, Math.max(xp, xp + side * 0.02), 2.85,
                    -0.70, new float[][]{Atlas.PLACARD});       // cartouche de flanc
            // The hazard square is drawn in a local frame at (side × 1.48, 2.7, 0.95). Its 0.02
            // thickness points outward on each side, and pop restores the frame afterwards.
            near.push().translate(side * 1.48, 2.7, 0.95).rotZ(0);
            near.box(Math.min(0, side * 0.02), -0.17, -0.17, Math.max(0, side * 0.02), 0.17, 0.17,
                    new float[][]{Atlas.HAZMAT});               // losange de danger
            near.pop();
        }
        // vidange inférieure + robinets latéraux
        far.cylY(0, 1.12, 0, 0.16, 0.30, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        for (int side : new int[]{1, -1}) {
            // Outlet pipe from the centre drain out to x ±1.25, ending in a red valve wheel at
            // ±1.32.
            near.cylinder(MeshBuilder.p(0, 0.98, 0),
                    MeshBuilder.p(side * 1.25, 0.98, 0), 0.08, 10, Atlas.DARKMETAL, Atlas.RED);
            near.cylX(side * 1.32, 0.98, 0, 0.12, 0.03, 12, Atlas.RED, Atlas.RED);
        }
        // longeron central + longerons latéraux
        far.box(-0.26, 0.92, -T_END, 0.26, 1.24, T_END,
                new float[][]{Atlas.FRAME});
        for (int side : new int[]{1, -1})
            far.box(Math.min(side * 1.12, side * 1.28), 0.98, -T_END,
                    Math.max(side * 1.12, side * 1.28), 1.22, T_END, new float[][]{Atlas.FRAME});
        // Seven cross members at 2.2 spacing from -6.6 to 6.6.
        for (double z = -6.6; z <= 6.61; z += 2.2)        // entretoises
            near.box(-1.12, 1.02, z - 0.05, 1.12, 1.2, z + 0.05,
                    new float[][]{Atlas.FRAME});
        // plateformes d'extrémité
        for (int end : new int[]{1, -1}) {
            // End platform from |z| 7.25 to 7.9, just inside T_END.
            near.box(-1.3, 1.22, Math.min(end * 7.25, end * 7.9), 1.3, 1.25,
                    Math.max(end * 7.25, end * 7.9), new float[][]{Atlas.WALKWAY});
            for (int side : new int[]{1, -1}) {
                near.rod(side * 1.3, 1.25, end * 7.85, side * 1.3, 2.25, end * 7.85, 0.018, Atlas.YELLOW);
                near.rod(side * 1.3, 2.25, end * 7.85, side * 1.3, 2.25, end * 7.3, 0.018, Atlas.YELLOW);
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 7.6, end * 7.95),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 7.6, end * 7.95),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.24, 0.58, end * 7.78, side * 1.24, 1.00, end * 7.78, 0.02, Atlas.DARKMETAL);
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 7.97, end * 8.00),
                        Math.max(side * 0.95, side * 1.15), 1.20, Math.max(end * 7.97, end * 8.00),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        near.cylX(1.32, 1.65, 7.85, 0.22, 0.03, 16, Atlas.RED, Atlas.RED);
        near.rod(1.30, 1.65, 7.85, 1.0, 1.0, 7.85, 0.02, Atlas.DARKMETAL);

        // équipement de frein sous caisse + conduite
        near.cylZ(0.55, 0.85, -2.6, 0.17, 0.45, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        near.box(0.20, 0.9, -2.72, 0.58, 0.97, -2.48, new float[][]{Atlas.DARKMETAL});
        near.rod(0.55, 0.85, -2.3, 0.55, 0.85, 4.8, 0.025, Atlas.DARKMETAL);

        CarModels.buffersAndCoupling(far, near, T_END, 8.3, false);
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.TANK.wheelRadius, 1.8f, 0.82f, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1})for (float z : new float[]{-0.9f, 0.9f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }

    // ==================================================== tombereau ==============================

    static final double O_END = 6.68, O_X = 1.48, O_T = 0.08, O_Y0 = 1.30, O_Y1 = 3.30, O_BODY = 6.5;

    /**
     * The open ore car is a tub of O_T-thick walls, O_X wide and O_BODY long between O_Y0 and
     * O_Y1, on a frame reaching O_END.
     */
    static CarModel oreCar() {
        CarModel m = new CarModel((float) CarType.ORE_CAR.bogieHalf, (float) CarType.ORE_CAR.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(m);
        MeshBuilder far = k.body(0), near = k.body(1);
        // These four values match the tub's inner dimensions: 1.38 is under the 1.40 inner
        // half-width, 6.4 under the 6.42 inner half-length, 1.42 equals the floor top, and 3.24 is
        // under the 3.30 wall top.
        m.heap = new float[]{1.38f, 6.4f, 1.42f, 3.24f};

        for (int side : new int[]{1, -1}) {          // parois latérales, éléments aux joints
            double xo = side * O_X, xi = side * (O_X - O_T);
            // Each wall runs from xo outside to xi = O_X − O_T inside. The last two textures trade
            // places with side, so the ORE_INNER face mirrors between the two walls.
            far.box(Math.min(xo, xi), O_Y0, -O_BODY, Math.max(xo, xi), O_Y1, O_BODY,
                    Atlas.ORE_BROWN, Atlas.ORE_BROWN, Atlas.ORE_BROWN, Atlas.ORE_BROWN,
                    side > 0 ? Atlas.ORE_INNER : Atlas.ORE_SIDE, side > 0 ? Atlas.ORE_SIDE : Atlas.ORE_INNER);
            // Eight ribs protruding 0.07, with none between z -2.90 and 2.90.
            for (double z : new double[]{-6.35, -5.08, -3.81, -2.90, 2.90, 3.81, 5.08, 6.35}) {
                double xr = side * (O_X + 0.07);     // renforts verticaux en relief
                near.box(Math.min(xo, xr), O_Y0 + 0.16, z - 0.07, Math.max(xo, xr), O_Y1 - 0.12, z + 0.07,
                        new float[][]{Atlas.ORE_BROWN});
            }
            // Top lip from the inner face out to x 1.54, running 0.04 past each end of the tub.
            double xl = side * 1.54;                 // lèvre de caisson
            far.box(Math.min(xi, xl), O_Y1 - 0.12, -(O_BODY + 0.04), Math.max(xi, xl), O_Y1 + 0.02,
                    O_BODY + 0.04, new float[][]{Atlas.ORE_BROWN});
        }
        for (int end : new int[]{1, -1}) {           // cloisons de bout, renforts centraux
            double zo = end * O_BODY, zi = end * (O_BODY - O_T);
            // The end walls use the same mirroring as the side walls, between zo and zi.
            far.box(-O_X, O_Y0, Math.min(zo, zi), O_X, O_Y1, Math.max(zo, zi), Atlas.ORE_BROWN, Atlas.ORE_BROWN,
                    end > 0 ? Atlas.ORE_INNER : Atlas.ORE_END, end > 0 ? Atlas.ORE_END : Atlas.ORE_INNER,
                    Atlas.ORE_BROWN, Atlas.ORE_BROWN);
            for (double x : new double[]{-0.8, 0.0, 0.8}) {
                double z1 = end * (O_BODY + 0.07);   // raidisseurs de cloison
                near.box(x - 0.07, O_Y0, Math.min(zo, z1), x + 0.07, O_Y1 - 0.12, Math.max(zo, z1),
                        new float[][]{Atlas.ORE_BROWN});
            }
            for (double x : new double[]{1.05, 1.35}) // montants d'échelle de bout
                near.rod(x, 0.62, end * (O_BODY + 0.16), x, 3.55, end * (O_BODY + 0.16), 0.02, Atlas.YELLOW);
            // Rungs span the end-ladder stiles at x 1.05 and 1.35, 0.16 outside the end wall.
            for (double y = 0.90; y < 3.50; y += 0.30)
                near.rod(1.05, y, end * (O_BODY + 0.16), 1.35, y, end * (O_BODY + 0.16), 0.014, Atlas.YELLOW);
        }
        // fond + châssis
        far.box(-O_X + O_T, O_Y0, -O_BODY + O_T, O_X - O_T, 1.42, O_BODY - O_T, new float[][]{Atlas.ORE_INNER});
        // The underframe reaches O_END, 0.18 beyond the tub; the floor above it fills the inside
        // of the walls from 1.30 to 1.42.
        far.box(-1.3, 0.95, -O_END, 1.3, O_Y0, O_END, new float[][]{Atlas.FRAME});
        for (int side : new int[]{1, -1})
            near.box(Math.min(side * 1.3, side * 1.4), 0.98, -O_END,
                    Math.max(side * 1.3, side * 1.4), O_Y0, O_END,
                    new float[][]{Atlas.FRAME});
        // Three beams under the floor at z -2, 0 and 2, each with a yellow lever out to x 1.35.
        for (double zc : new double[]{-2.0, 0.0, 2.0}) { // traverses sous la caisse
            near.box(-0.90, 0.78, zc - 0.35, 0.90, 0.95, zc + 0.35, new float[][]{Atlas.DARKMETAL});
            near.rod(0.90, 0.86, zc, 1.35, 0.90, zc, 0.02, Atlas.YELLOW);   // levier
        }
        for (int end : new int[]{1, -1}) {
            for (int side : new int[]{1, -1}) {      // marchepieds + mains montoires + feux
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 6.45, end * 6.75),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 6.45, end * 6.75),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.40, 0.60, end * 6.6, side * 1.40, 1.25, end * 6.6, 0.016, Atlas.YELLOW);
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 6.7, end * 6.73),
                        Math.max(side * 0.95, side * 1.15), 1.2, Math.max(end * 6.7, end * 6.73),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        near.cylX(1.48, 1.0, 5.9, 0.22, 0.03, 16, Atlas.RED, Atlas.RED);
        near.rod(1.47, 1.0, 5.9, 1.36, 1.0, 5.9, 0.025, Atlas.DARKMETAL);
        near.cylZ(0, 0.85, -3.4, 0.16, 0.4, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        // The outer coupling value here is half of CarType.ORE_CAR.length, where the diesel,
        // hopper and tank pass a number.
        CarModels.buffersAndCoupling(far, near, O_END, CarType.ORE_CAR.length / 2.0, false);
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.ORE_CAR.wheelRadius, 1.8f, 0.82f, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1})for (float z : new float[]{-0.9f, 0.9f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }

    // ======================================================= fourgon =============================

    static final double B_END = 8.62, B_X = 1.45, B_BODY = 8.25, B_Y0 = 1.25, B_Y1 = 3.85;

    /**
     * The boxcar is a solid box B_X half-wide and B_BODY half-long between B_Y0 and B_Y1, with a
     * curved roof, bands, posts, handles and end details on a frame reaching B_END.
     */
    static CarModel boxcar() {
        CarModel m = new CarModel((float) CarType.BOXCAR.bogieHalf, (float) CarType.BOXCAR.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(m);
        MeshBuilder far = k.body(0), near = k.body(1);

        // Six face textures; the second is null.
        far.box(-B_X, B_Y0, -B_BODY, B_X, B_Y1, B_BODY, Atlas.DARKMETAL, null,
                Atlas.BOX_END, Atlas.BOX_END, Atlas.BOX_SIDE, Atlas.BOX_SIDE);
        CarModels.Profile roof = new CarModels.Profile(new double[][]{
                {B_X + 0.02, B_Y1}, {1.42, 3.98}, {1.24, 4.10}, {0.92, 4.20}, {0.48, 4.26}, {0.0, 4.28}}, 0);
        // Same approach as the hopper roof: the profile starts 0.02 outside the walls at B_Y1, and
        // the flat ends at B_BODY + 0.02 are closed by endWall.
        CarModels.shell(far, roof, (x, y) -> B_BODY + 0.02, Atlas.BOX_ROOF, B_Y1, 4.28,
                Atlas.BOX_ROOF, -B_BODY, B_BODY, false, 3.0);
        for (int end : new int[]{1, -1}) CarModels.endWall(far, roof, end * (B_BODY + 0.02), end, Atlas.BOX_ROOF);
        for (int side : new int[]{1, -1}) {              // bandeaux haut et bas + montants + poignées
            double xo = side * B_X, xr = side * (B_X + 0.07);
            far.box(Math.min(xo, xr), B_Y1 - 0.10, -B_BODY, Math.max(xo, xr), B_Y1, B_BODY,
                    new float[][]{Atlas.DARKMETAL});
            far.box(Math.min(xo, xr), B_Y0 + 0.28, -B_BODY, Math.max(xo, xr), B_Y0 + 0.36, B_BODY,
                    new float[][]{Atlas.DARKMETAL});
            // Five posts, at both ends, at ±4.12 and at 0, running between the lower band and the
            // upper band.
            for (double z : new double[]{-B_BODY, -4.12, 0, 4.12, B_BODY}) // montants
                near.box(Math.min(xo, side * (B_X + 0.04)), B_Y0 + 0.36, z - 0.04, Math.max(xo, side * (B_X + 0.04)), B_Y1 - 0.10, z + 0.04, new float[][]{Atlas.DARKMETAL});
            // poignées de porte
            for (double z : new double[]{-7.9, -4.47, -3.77, -0.35, 0.35, 3.77, 4.47, 7.9}) {
                // Handles at ±7.9 near the ends, plus pairs 0.7 apart that straddle the posts at
                // ±4.12 and 0.
                double xj = side * (B_X + 0.06);
                near.box(Math.min(xo, xj), 2.05, z - 0.04, Math.max(xo, xj), 2.55, z + 0.04, new float[][]{Atlas.METAL});
            }
            near.box(Math.min(xo, side * (B_X + 0.01)), 2.20, 1.4, Math.max(xo, side * (B_X + 0.01)),
                    2.40, 1.9, new float[][]{Atlas.WALKWAY});   // plaque
        }
        far.box(-1.3, 0.95, -B_END, 1.3, B_Y0, B_END, new float[][]{Atlas.FRAME});
        for (int side : new int[]{1, -1})
            near.box(Math.min(side * 1.3, side * 1.4), 0.98, -B_END, Math.max(side * 1.3, side * 1.4), B_Y0, B_END,
                    new float[][]{Atlas.FRAME});
        // Seven cross members at 2.0 spacing from -6 to 6; the 6.01 bound tolerates rounding.
        for (double z = -6.0; z <= 6.01; z += 2.0)      // traverses
            near.box(-1.2, 0.86, z - 0.06, 1.2, 0.98, z + 0.06, new float[][]{Atlas.FRAME});
        for (int end : new int[]{1, -1}) {              // marchepieds + échelles + feux
            for (int side : new int[]{1, -1}) {
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 8.35, end * 8.65),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 8.35, end * 8.65),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.40, 0.60, end * 8.5, side * 1.40, 1.25, end * 8.5, 0.016, Atlas.YELLOW);
                // End grab iron at |z| 8.33, with two short rungs back to the body face at 8.25.
                near.rod(side * 1.36, 1.35, end * 8.33, side * 1.36, 2.50, end * 8.33, 0.02, Atlas.YELLOW);
                for (double y : new double[]{1.45, 2.40})
                    near.rod(side * 1.36, y, end * 8.25, side * 1.36, y, end * 8.33, 0.016, Atlas.YELLOW);
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 8.64, end * 8.67),
                        Math.max(side * 0.95, side * 1.15), 1.2, Math.max(end * 8.64, end * 8.67),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        // This brake wheel is a cylZ on one end face at z 8.30; the hopper and tank use a cylX
        // wheel on the side at x 1.32.
        near.cylZ(1.0, 2.0, 8.30, 0.22, 0.03, 16, Atlas.RED, Atlas.RED);
        near.cylZ(0, 0.85, -4.0, 0.16, 0.4, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        CarModels.buffersAndCoupling(far, near, B_END, CarType.BOXCAR.length / 2.0, false);
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.BOXCAR.wheelRadius, 1.8f, 0.82f, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        // Two wheelsets per bogie at ±0.9, matching the 1.8f spacing in the spec; as in every
        // factory here, k.finish comes last.
        for (int b : new int[]{1, -1})for (float z : new float[]{-0.9f, 0.9f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }
}
