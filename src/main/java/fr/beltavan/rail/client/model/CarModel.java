package fr.beltavan.rail.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vehicle model as a list of independent {@link Part}s, each with its own mesh and animation metadata.
 */
public final class CarModel {
    /** Detail level a part is drawn at; larger is finer. */
    public static final int LOD_FAR = 0;
    public static final int LOD_NEAR = 1;
    public static final int LOD_INSIDE = 2;

    public static final class Part {
        public final float[] mesh;
        /** {@code 0}: on the car body. Otherwise the bogie or articulated part it rides on
         *  ({@code +1}/{@code -1} for the two bogie sides). */
        public int bogie;
        public int lod;          // LOD_FAR..LOD_INSIDE
        public boolean glow;     // full-bright quads
        public boolean farOnly;  // drawn only at the far LOD
        public boolean silhouette; // part of the car's outline
        public boolean spin;
        public float oy, oz;
        public float doorSlide;  // > 0: door that slides along the car
        public float doorOut;    // how far the door pops outward at full open
        public int lamp;         // != 0: cab lamp end (+1 front / -1 rear)
        public boolean white;    // white lamp
        /** Turret: train seat controlling its traverse, or -1. */
        public int turret = -1;
        /** Alternate traverse seat, or -1. */
        public int turretAlt = -1;
        /** Turret pivot in the part's own local frame — the traverse rotates about it. */
        public float px, py, pz;
        /** Gun elevation: the part articulates about a horizontal X axis at (ex, ey, ez), between
         *  {@link #minElev} and {@link #maxElev} degrees; {@link #restElev} is the rest pose. */
        public boolean elevate;
        public float ex, ey, ez;
        public float restElev, minElev, maxElev;
        public boolean roll;
        public float ry;
        public float[] backing;

        Part(float[] mesh) {
            this.mesh = mesh;
        }
    }

    public final List<Part> parts = new ArrayList<>();
    public boolean hasSilhouette;

    /** A cab screen showing live train data: where it sits, its orientation, pixel scale, maximum width,
     *  the reading it shows and its colour. */
    public static final class Display {
        public static final int NEXT_STOP = 0;
        public static final int SPEED = 1;
        public static final int DESTINATION = 2;

        public final float x, y, z, yaw, pitch, px, maxWidth;
        public final int kind, color;

        Display(float x, float y, float z, float yaw, float pitch, float px, float maxWidth, int kind, int color) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.px = px;
            this.maxWidth = maxWidth;
            this.kind = kind;
            this.color = color;
        }
    }

    /** Live-text panels of this car. */
    public final List<Display> displays = new ArrayList<>();

    /** Bogie half-wheelbase. */
    public final float bogieHalf;
    /** Wheel radius. */
    public final float wheelRadius;
    public float[] heap;

    public CarModel(float bogieHalf, float wheelRadius) {
        this.bogieHalf = bogieHalf;
        this.wheelRadius = wheelRadius;
    }

    /** Total quad count across all parts. */
    public int quadCount() {
        int q = 0;
        for (Part p : parts)
            q += p.mesh.length / 32;
        return q;
    }

    /** A model under construction: static geometry merged per bogie and LOD, plus helpers that add
     *  animated parts. */
    static final class Kit {
        final CarModel model;
        private final Map<Long, MeshBuilder> statics = new HashMap<>();

        Kit(CarModel model) {
            this.model = model;
        }

        /** Static geometry on the car body at one LOD. */
        MeshBuilder body(int lod) {
            return on(0, lod);
        }

        /** Static geometry on one articulated part at one LOD. */
        MeshBuilder on(int bogie, int lod) {
            return statics.computeIfAbsent((long) bogie << 8 | lod, k -> new MeshBuilder());
        }

        /** Full-bright static geometry. */
        MeshBuilder glow(int lod) {
            return on(100, lod);
        }

        Part add(MeshBuilder mb) {
            CarModel.Part p = new CarModel.Part(mb.build());
            model.parts.add(p);
            return p;
        }

        /** A wheelset: near and far meshes carrying spin metadata. */
        void wheelset(float[] near, float[] far, int bogie, float oy, float oz) {
            CarModel.Part p = new CarModel.Part(near);
            p.bogie = bogie;
            p.spin = true;
            p.oy = oy;
            p.oz = oz;
            p.lod = LOD_NEAR;
            model.parts.add(p);
            CarModel.Part f = new CarModel.Part(far);
            f.bogie = bogie;
            f.spin = true;
            f.oy = oy;
            f.oz = oz;
            f.farOnly = true;
            model.parts.add(f);
        }

        /** A rolling part at the given LOD with value {@code ry}. */
        void roll(MeshBuilder mb, int lod, double ry) {
            CarModel.Part p = add(mb);
            p.roll = true;
            p.lod = lod;
            p.ry = (float) ry;
        }

        /** A door part with its slide and outward travel. */
        void door(MeshBuilder mb, float slide, float out) {
            CarModel.Part p = add(mb);
            p.doorSlide = slide;
            p.doorOut = out;
            p.lod = LOD_FAR;
        }

        /** A cab-lamp part at one end. */
        void lamp(MeshBuilder mb, int end, boolean white) {
            CarModel.Part p = add(mb);
            p.lamp = end;
            p.white = white;
        }

        /** A traversing mount: rotates as one part about (px, py, pz). */
        CarModel.Part turret(MeshBuilder mb, int lod, int seat, int alt, double px, double py, double pz) {
            CarModel.Part p = add(mb);
            p.lod = lod;
            p.turret = seat;
            p.turretAlt = alt;
            p.px = (float) px;
            p.py = (float) py;
            p.pz = (float) pz;
            return p;
        }

        /** A gun turret: traverse about the pivot, plus elevation about the axis at
         *  (ex, ey, ez) between rest, min and max elevation (degrees). */
        CarModel.Part gun(MeshBuilder mb, int lod, int seat, int alt, double px, double py, double pz,
                          double ex, double ey, double ez, float rest, float min, float max) {
            CarModel.Part p = turret(mb, lod, seat, alt, px, py, pz);
            p.elevate = true;
            p.ex = (float) ex;
            p.ey = (float) ey;
            p.ez = (float) ez;
            p.restElev = rest;
            p.minElev = min;
            p.maxElev = max;
            return p;
        }

        /** A live-text cab panel. */
        void display(float x, float y, float z, float yaw, float pitch, float px, float maxWidth, int kind, int color) {
            model.displays.add(new CarModel.Display(x, y, z, yaw, pitch, px, maxWidth, kind, color));
        }

        /** Emit the built pieces: static geometry per merged key (key 100 is the full-bright geometry),
         *  then the bogie meshes on both sides. */
        CarModel finish(MeshBuilder bogieFar, MeshBuilder bogieNear) {
            for (Map.Entry<Long, MeshBuilder> e : statics.entrySet()) {
                if (e.getValue().isEmpty())
                    continue;
                int bogie = (int) (e.getKey() >> 8), lod = (int) (e.getKey() & 0xff);
                float[] mesh = e.getValue().build();
                if (bogie == 100) {
                    CarModel.Part p = new CarModel.Part(mesh);
                    p.glow = true;
                    p.lod = lod;
                    model.parts.add(p);
                } else {
                    CarModel.Part p = new CarModel.Part(mesh);
                    p.bogie = bogie;
                    p.lod = lod;
                    model.parts.add(p);
                }
            }
            for (int side : new int[] { +1, -1}) {
                if (bogieFar != null && !bogieFar.isEmpty()) {
                    CarModel.Part p = new CarModel.Part(bogieFar.build());
                    p.bogie = side;
                    p.lod = LOD_FAR;
                    model.parts.add(p);
                }
                if (bogieNear != null && !bogieNear.isEmpty()) {
                    CarModel.Part p = new CarModel.Part(bogieNear.build());
                    p.bogie = side;
                    p.lod = LOD_NEAR;
                    model.parts.add(p);
                }
            }
            return model;
        }
    }
}
