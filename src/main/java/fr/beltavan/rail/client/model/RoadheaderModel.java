/*
 * Loads the roadheader model once through PaxmLoader and sorts its parts into six flat vertex
 * arrays: static body near and far, rotating drums near and far, lights, and beacon. get() caches
 * the result in a static field until reset() clears it, so the next get() rebuilds from the
 * loader. Parts with lod 0 go into both the near and far arrays, farOnly parts only into far, and
 * the other parts only into near; silhouette parts are dropped.
 */
package fr.beltavan.rail.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Modele du chantier (roadheader) : corps, tambours rotatifs, feux et
 * tourelle, regroupes en tableaux de sommets concatenes.
 */
public final class RoadheaderModel {
    /** Corps statique, proche. */
    public final float[] body;
    /** Corps statique, loin. */
    public final float[] bodyFar;
    /** Tambours rotatifs, proches. */
    public final float[] drums;
    /** Tambours rotatifs, loin. */
    public final float[] drumsFar;
    /** Pieces lumineuses (glow ou lampe autre que 0 et 2). */
    public final float[] glow;
    /** Tourelle (lampe 2). */
    public final float[] beacon;
    /** Centre de rotation des tambours (origine de la derniere piece rotative). */
    public final float headY;
    public final float headZ;

    private static RoadheaderModel instance;

    private RoadheaderModel(float[] body, float[] bodyFar, float[] drums, float[] drumsFar, float[] glow,
                            float[] beacon, float hy, float hz) {
        this.body = body;
        this.bodyFar = bodyFar;
        this.drums = drums;
        this.drumsFar = drumsFar;
        this.glow = glow;
        this.beacon = beacon;
        this.headY = hy;
        this.headZ = hz;
    }

    public static RoadheaderModel get() {
        if (instance == null) {
            instance = build();
        }
        return instance;
    }

    /** Invalide le cache. */
    public static void reset() {
        instance = null;
    }

    private static RoadheaderModel build() {
        CarModel m = PaxmLoader.load("roadheader", 0f, 0f);
        List<float[]> near = new ArrayList<>();
        List<float[]> far = new ArrayList<>();
        List<float[]> dn = new ArrayList<>();
        List<float[]> df = new ArrayList<>();
        List<float[]> gl = new ArrayList<>();
        List<float[]> bc = new ArrayList<>();
        // Defaults kept when no part spins; with several spinning parts, the last one in m.parts
        // sets the pivot.
        float hy = 2.7f, hz = 6.3f;
        for (CarModel.Part p : m.parts) {
            if (p.silhouette) continue; // silhouette : jamais de quad
            // Spin is tested first, so a rotating part that is also a lamp or glow part still goes
            // to the drums.
            if (p.spin) {
                hy = p.oy;
                hz = p.oz;
                if (p.farOnly) {
                    df.add(p.mesh);
                } else if (p.lod == 0) {
                    dn.add(p.mesh);
                    df.add(p.mesh);
                } else { dn.add(p.mesh); }
            } else if (p.lamp == 2) {
                bc.add(p.mesh); // tourelle
            } else if (p.glow || p.lamp != 0) {
                gl.add(p.mesh); // feux
            } else if (p.farOnly) {
                far.add(p.mesh);
            } else if (p.lod == 0) {
                near.add(p.mesh);
                far.add(p.mesh);
            } else {
                near.add(p.mesh);
            }
        }
        return new RoadheaderModel(concat(near), concat(far), concat(dn), concat(df),
                concat(gl), concat(bc), hy, hz);
    }

    /**
     * Sizes the output in a first pass, then copies each mesh in list order; an empty list gives a
     * zero-length array.
     */
    private static float[] concat(List<float[]> l) {
        int n = 0;
        for (float[] a : l) n += a.length;
        float[] out = new float[n];
        int k = 0;
        for (float[] a : l) {
            System.arraycopy(a, 0, out, k, a.length);
            k += a.length;
        }
        return out;
    }
}
