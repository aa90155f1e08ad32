/*
 * Builds a driver's cab interior and an automatic coupler into MeshBuilder meshes. cab pushes a
 * transform on the interior mesh, turned 180 degrees for the rear cab. Inside it, cab lays the
 * liner shell, back wall and inner nose surface, then the floor, desk, screens, levers, seats and
 * visors, and pops the transform. The glow mesh gets its own matching pushes for the screen and
 * ceiling-light quads. Last, cab registers a speed display on the Kit. autoCoupler splits the
 * coupler between far and near meshes and mirrors z by end.
 */
package fr.beltavan.rail.client.model;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

/** Driver's cab interiors. */
final class Cabs {
    private Cabs() {}

    record Spec(CarModels.Profile liner, CarModels.Profile shell, DoubleBinaryOperator nose, double zBack,
            double zTexEnd, float[] wall, double wallY0, double wallY1, float[] frontIn, float[] back, double floor,
            double deskZ, double seatZ, double[] seatXs, double xmax, double ymin, double ymax, int cols) {}

    /** Cab interior built local to the body; `end` is +1 front / -1 rear. */
    static void cab(CarModel.Kit k, MeshBuilder in, MeshBuilder glowIn, Spec s, int end) {
        double f = s.floor();
        in.push();
        // Flips the whole interior for the rear cab so one set of local coordinates serves both
        // ends; the pop at the end of the method must balance this push.
        if (end < 0)
            in.rotY(180);
        CarModels.shellHalfLength(in, s.liner(), (x, y) -> s.nose().applyAsDouble(x, y) - 0.1, s.zBack(),
                s.zTexEnd(), s.wall(), s.wallY0(), s.wallY1(), Atlas.CEILING);
        CarModels.endWall(in, s.liner(), s.zBack(), +1, s.back());
        CarModels.frontSurface(in, s.shell(), s.nose(), 1, s.frontIn(), true, 0.06, s.xmax(), s.ymin(), s.ymax(),
                s.cols());
        // Half-width comes from the x of the liner profile's third point, less 0.04 of clearance.
        double xw = s.liner().pts()[2][0] - 0.04;
        double d = s.deskZ();
        int sl = 12;
        // Floor and desk are cut into 12 slices across the width so that each slice can stop where
        // the curved nose does.
        for (int j = 0; j < sl; j++) {
            double xa = -xw + 2 * xw * j / sl, xb = xa + 2 * xw / sl;
            // A floor slab reaches only the nearer nose limit of its two edges, and is skipped
            // when that limit lies behind the back wall.
            double zf = Math.min(inner(s, xa, f + 0.02), inner(s, xb, f + 0.02));
            if (zf > s.zBack())
                in.box(xa, f - 0.05, s.zBack(), xb, f, zf, null, Atlas.FLOOR_DARK, null, null, null, null);
            double ea = Math.max(-xw + 0.04, xa), eb = Math.min(xw - 0.04, xb);
            // The smallest nose limit over the inset slice edges, taken at floor height and at
            // desk-top height (0.88).
            double lim = Math.min(Math.min(inner(s, ea, f), inner(s, eb, f)),
                    Math.min(inner(s, ea, f + 0.88), inner(s, eb, f + 0.88)));
            // Depth is capped at 0.65, and kd scales the inner profile points to fit. For example,
            // lim - d = 0.4 gives kd ≈ 0.615, so the 0.51 point moves to about 0.31. Slices under
            // 0.12 deep get no desk.
            double D = Math.min(0.65, lim - d), kd = D / 0.65;
            if (D < 0.12)
                continue;
            List<double[]> desk = List.of(new double[] { d, f }, new double[] { d, f + 0.57 },
                    new double[] { d + 0.10 * kd, f + 0.65 }, new double[] { d + 0.51 * kd, f + 0.88 },
                    new double[] { d + D, f + 0.86 }, new double[] { d + D, f });
            in.extrudeX(desk, ea, eb, Atlas.DESK, Atlas.DESK);
        }
        // The angle of the desk's sloping top at full depth: a rise of 0.23 over 0.41, about 29.3
        // degrees.
        double slope = Math.toDegrees(Math.atan2(0.23, 0.41));
        for (double cx : new double[] { -0.62, 0, 0.62}) {
            // A screen is dropped if its outer edge passes the half-width, or if the desk at that
            // edge is under 0.62 deep at top height.
            if (Math.abs(cx) + 0.25 > xw || inner(s, Math.abs(cx) + 0.25, f + 0.88) - d < 0.62)
                continue;
            in.push().translate(cx, f + 0.65, d + 0.1).rotX(-slope);
            in.box(-0.24, 0, 0.06, 0.24, 0.025, 0.36, Atlas.BLACK);
            in.pop();
            // glowIn keeps its own transform stack, so it repeats the rear flip; the quad sits at
            // 0.027, just above the black box top at 0.025.
            glowIn.push();
            if (end < 0)
                glowIn.rotY(180);
            glowIn.translate(cx, f + 0.65, d + 0.1).rotX(-slope);
            glowIn.quad(MeshBuilder.p(-0.21, 0.027, 0.09), MeshBuilder.p(0.21, 0.027, 0.09),
                    MeshBuilder.p(0.21, 0.027, 0.33), MeshBuilder.p(-0.21, 0.027, 0.33),
                    MeshBuilder.uv(Atlas.CAB_SCREEN, 0, 1), MeshBuilder.uv(Atlas.CAB_SCREEN, 1, 1),
                    MeshBuilder.uv(Atlas.CAB_SCREEN, 1, 0), MeshBuilder.uv(Atlas.CAB_SCREEN, 0, 0), 0, 1, 0);
            glowIn.pop();
        }
        for (double cx : new double[] { -0.3, 0.3}) {
            in.rod(cx, f + 0.61, d + 0.07, cx, f + 0.79, d + 0.01, 0.012, Atlas.METAL);
            in.cylX(cx, f + 0.8, d + 0.01, 0.03, 0.08, 8, Atlas.BLACK, Atlas.RED);
        }
        for (double cx : s.seatXs()) {
            double z = s.seatZ();
            in.cylY(cx, f + 0.23, z, 0.04, 0.46, 8, Atlas.METAL, Atlas.METAL);
            in.box(cx - 0.26, f, z - 0.2, cx + 0.26, f + 0.05, z + 0.15, Atlas.DARKMETAL);
            in.push().translate(cx, f, z);
            in.box(-0.25, 0.43, -0.22, 0.25, 0.53, 0.24, Atlas.LEATHER);
            in.push().translate(0, 0.5, -0.22).rotX(-12);
            in.box(-0.24, 0, -0.1, 0.24, 0.72, 0.0, Atlas.LEATHER);
            in.box(-0.16, 0.66, -0.11, 0.16, 0.86, 0.0, Atlas.LEATHER);
            in.pop();
            in.box(-0.29, 0.53, -0.18, -0.25, 0.74, 0.14, Atlas.BLACK);
            in.box(0.25, 0.53, -0.18, 0.29, 0.74, 0.14, Atlas.BLACK);
            in.pop();
        }
        // Sun visors sit 1.95 above the floor and 0.36 behind the nose, with a 0.24 gap at the
        // centre.
        double yv = f + 1.95, xv = Math.min(xw - 0.15, 0.78);
        double zv = Math.min(s.nose().applyAsDouble(0, yv), s.nose().applyAsDouble(xv, yv)) - 0.36;
        in.box(-xv, yv, zv, -0.12, yv + 0.03, zv + 0.2, Atlas.BLACK);
        in.box(0.12, yv, zv, xv, yv + 0.03, zv + 0.2, Atlas.BLACK);
        in.cylY(xw - 0.12, f + 0.25, s.zBack() + 0.15, 0.07, 0.5, 8, Atlas.RED, Atlas.BLACK);
        in.pop();
        // A downward-facing light sits 2.18 above the floor, halfway between the back wall and the
        // desk.
        double ceil = f + 2.18, zc = (s.zBack() + d) / 2;
        glowIn.push();
        if (end < 0)
            glowIn.rotY(180);
        glowIn.quad(MeshBuilder.p(-0.3, ceil, zc - 0.2), MeshBuilder.p(0.3, ceil, zc - 0.2),
                MeshBuilder.p(0.3, ceil, zc + 0.2), MeshBuilder.p(-0.3, ceil, zc + 0.2),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
        glowIn.pop();
        double sr = Math.toRadians(slope);
        double along = 0.21;
        // Applies the screen's translate and rotX(-slope) by hand to a point 0.21 along the screen
        // and 0.032 off its surface, because the display stores plain coordinates.
        double dy = f + 0.65 + along * Math.sin(sr) + 0.032 * Math.cos(sr);
        double dz = (d + 0.10) + along * Math.cos(sr) - 0.032 * Math.sin(sr);
        // The interior flip is already popped here, so z is multiplied by end and the yaw is
        // chosen per end to mirror the panel for the rear cab.
        k.display(0, (float) dy, (float) (end * dz), end > 0 ? 180f : 0f, (float) (slope - 90), 0.0042f, 90f,
                CarModel.Display.SPEED, 0xFF7CFC6A);
    }

    static double inner(Spec s, double x, double y) {
        // Pulls the nose surface in by 0.1, the same clearance the liner gets.
        return s.nose().applyAsDouble(x, y) - 0.1;
    }

    /** Automatic coupler: drawbar and head on the far mesh, face details and carrier on the near mesh. */
    static void autoCoupler(MeshBuilder far, MeshBuilder near, double bodyEnd, double tip, double y, int end) {
        // Signing z by end lets one call serve both ends; the min/max pairs below keep box corners
        // ordered for either sign.
        double z0 = end * bodyEnd, z1 = end * tip;
        far.cylinder(MeshBuilder.p(0, y, z0), MeshBuilder.p(0, y, z1 - end * 0.18), 0.07, 10,
                Atlas.DARKMETAL, Atlas.DARKMETAL);
        far.box(-0.17, y - 0.17, Math.min(z1 - end * 0.18, z1), 0.17, y + 0.17, Math.max(z1 - end * 0.18, z1),
                Atlas.DARKMETAL);
        near.boxC(0.06, y + 0.05, z1 - end * 0.005, 0.08, 0.08, 0.020, Atlas.BLACK);
        near.boxC(-0.07, y - 0.06, z1 - end * 0.005, 0.07, 0.07, 0.020, Atlas.METAL);
        near.box(-0.22, y - 0.09, Math.min(z1 - end * 0.12, z1 - end * 0.06), -0.17, y + 0.09,
                Math.max(z1 - end * 0.12, z1 - end * 0.06), Atlas.METAL);
        // The carrier sits below the drawbar, 0.15 inboard of the body end.
        near.boxC(0, y - 0.25, z0 + end * 0.15, 0.30, 0.10, 0.30, Atlas.DARKMETAL);
    }
}
