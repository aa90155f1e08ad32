/*
 * Reads gzip-compressed train car models from class-path resources into CarModel objects, and
 * builds each rolling-stock variant from them. load checks the header and maps every material name
 * to an Atlas rectangle by reflection, through region or tile. It then reads each part's flags and
 * quads, refitting the quad UVs into that rectangle. The factory methods call load with a
 * bogieHalf and a wheel radius, then append fixed Display placements; mpl75 also uses mplNose for
 * one of them. stats counts quads per lod on a loaded model.
 */
package fr.beltavan.rail.client.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Décode les .paxm (flux gzip) vers un {@link CarModel}.
 * <p>
 * Format :
 * <pre>
 *  header  : "PAXM" int:version int:matCount
 *  materiau: UTF (v1 : nom de tuile, v2 : champ d'{@link Atlas})
 *  pieces  : int:count, puis par pièce
 *            byte:kind byte:lod byte:bogie byte:white float:slide float:out
 *            float:oy float:oz byte:end int:nQuads
 *  quads   : {4 × float[per]} short:matIdx
 *            v1 : per = 6 (x y z nx ny nz), v2 : per = 8 (x y z u v nx ny nz)
 * </pre>
 * Les UV v2 sont *locaux* à la tuile ; en v1 on prend le centre de la tuile.
 */
public final class PaxmLoader {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private PaxmLoader() {}

    /** Nom interne (ex. {@code "mpl75_cab"}) — fichier {@code /assets/paxrail/models/train/<nom>.paxm}. */
    public static CarModel load(String name, float bogieHalf, float wheelRadius) {
        // The leading slash makes getResourceAsStream resolve the path from the class-path root,
        // not from this package.
        String path = "/assets/paxrail/models/train/" + name + ".paxm";
        // When the resource is missing, d is also null; try-with-resources skips closing null
        // resources, so the explicit check below raises a clear IOException instead of a
        // NullPointerException.
        try (InputStream in = PaxmLoader.class.getResourceAsStream(path);
             DataInputStream d = in == null ? null : new DataInputStream(new GZIPInputStream(in))) {
            if (in == null) throw new IOException("introuvable : " + path);
            // readNBytes returns fewer than 4 bytes on a short stream, and the magic comparison
            // then fails.
            byte[] magic = d.readNBytes(4);
            if (!"PAXM".equals(new String(magic))) throw new IOException("format inconnu : " + path);
            int version = d.readInt();

            // The tiles array is indexed later by each quad's short matIdx, so its order must
            // match the file's material list.
            int nm = d.readInt();
            float[][] tiles = new float[nm][];
            for (int i = 0; i < nm; i++) {
                // Unknown names do not fail: both lookups fall back to Atlas.METAL.
                tiles[i] = version >= 2 ? region(d.readUTF()) : tile(d.readUTF());
            }
            // v1 : position + normale. v2 : position, uv dans la tuile, normale.
            int per = version >= 2 ? 8 : 6;

            // The model exists before the part loop so that a lod 4 part can set hasSilhouette on
            // it.
            CarModel model = new CarModel(bogieHalf, wheelRadius);
            int parts = d.readInt();
            for (int p = 0; p < parts; p++) {
                // Every header field is read whatever the kind, which keeps the stream aligned.
                // readByte is signed, so stored values above 127 come back negative.
                int kind = d.readByte();
                int lod = d.readByte();
                int bogie = d.readByte();
                int white = d.readByte();
                float slide = d.readFloat();
                float out = d.readFloat();
                float oy = d.readFloat();
                float oz = d.readFloat();
                int end = d.readByte();
                int nq = d.readInt();

                // Output is always 8 floats per vertex in either version, so each quad takes 32
                // floats; stats relies on this. For example, nq = 10 gives 320 floats.
                float[] mesh = new float[nq * 4 * 8]; // x y z u v nx ny nz
                int k = 0;
                // rect is reused for every quad; in v1 only its first 6 slots are written.
                float[][] rect = new float[4][8];
                for (int q = 0; q < nq; q++) {
                    for (int c = 0; c < 4; c++) {
                        for (int j = 0; j < per; j++) rect[c][j] = d.readFloat();
                    }
                    // The material index is read after the four corners. An index outside tiles
                    // throws ArrayIndexOutOfBoundsException, which the IOException handler does
                    // not catch.
                    float[] t = tiles[d.readShort()];
                    // marge d'un demi-texel sur un atlas 4096 × 3072
                    float du = 0.5f / 4096f;
                    // du and dv are half a texel on the 4096 × 3072 atlas, about 0.000122 and
                    // 0.000163.
                    float dv = 0.5f / 3072f;
                    for (int c = 0; c < 4; c++) {
                        // v1 has no UVs, so every corner uses 0.5, 0.5, and the whole quad samples
                        // the single texel at the tile centre.
                        float ru = per == 8 ? rect[c][3] : 0.5f;
                        float rv = per == 8 ? rect[c][4] : 0.5f;
                        // Normals follow the two UV floats in v2 (offset 5) and directly follow
                        // the position in v1 (offset 3).
                        int n0 = per == 8 ? 5 : 3;
                        mesh[k++] = rect[c][0];
                        mesh[k++] = rect[c][1];
                        mesh[k++] = rect[c][2];
                        // t holds u0, v0, u1, v1. The local coordinate is scaled into the tile
                        // shrunk by half a texel on each side. For t[0] = 0.25 and t[2] = 0.5, ru
                        // = 0 gives about 0.250122 and ru = 1 gives about 0.499878, so filtering
                        // never reaches the neighbouring tile.
                        mesh[k++] = t[0] + du + ru * (t[2] - t[0] - 2f * du);
                        mesh[k++] = t[1] + dv + rv * (t[3] - t[1] - 2f * dv);
                        mesh[k++] = rect[c][n0];
                        mesh[k++] = rect[c][n0 + 1];
                        mesh[k++] = rect[c][n0 + 2];
                    }
                }
                CarModel.Part part = new CarModel.Part(mesh);
                part.lod = lod;
                // lod 3 « loin » et lod 4 « silhouette » : ramenés au lod 0 avec leur drapeau.
                if (lod == 3) { part.lod = 0; part.farOnly = true; }
                if (lod == 4) { part.lod = 0; part.silhouette = true; model.hasSilhouette = true; }
                part.bogie = bogie;
                // Kinds other than 2 to 6 keep only the mesh, lod and bogie. Kind 6 reuses the oy
                // value as ry.
                switch (kind) {
                    case 2 -> { part.spin = true; part.oy = oy; part.oz = oz; }
                    case 3 -> { part.doorSlide = slide; part.doorOut = out; }
                    case 4 -> { part.lamp = end; part.white = white != 0; }
                    case 5 -> { part.glow = true; }
                    case 6 -> { part.roll = true; part.ry = oy; }
                }
                model.parts.add(part);
            }
            return model;
        } catch (IOException e) {
            // Any IOException is rethrown unchecked with the model name attached. This includes
            // EOFException from truncated data and ZipException from a non-gzip resource.
            throw new IllegalStateException("Modèle de train " + name + " : " + e.getMessage(), e);
        }
    }

    public static CarModel mpl75(boolean cab) {
        // The cab and mid cars differ only in the resource and in which displays are added.
        CarModel m = load(cab ? "mpl75_cab" : "mpl75_mid", 6.3f, 0.5f);
        float DW = 2.94f, pz = 8.987f, dh = 0.0045f, sw = 210f;
        m.displays.add(new CarModel.Display(0, DW, -pz, 0, 0, dh, sw, 0, 0xFFFFA020));
        if (cab) {
            m.displays.add(new CarModel.Display(0, DW, 7.817f, 180, 0, dh, sw, 0, 0xFFFFA020));
            // The z comes from the nose profile at the display's x and height, plus 0.018.
            // mplNose(0.73, 2.76) is about 9.278, so z is about 9.296.
            m.displays.add(new CarModel.Display(-0.73f, 2.76f, (float) mplNose(0.73, 2.76) + 0.018f, 0, -19f, 0.0105f, 66f, 2, 0xFFFFA020));
            m.displays.add(new CarModel.Display(0.60f, 2.097f, 8.568f, 180f, -58f, 0.0040f, 120f, 1, 0xFF7CFC6A));
        } else
            m.displays.add(new CarModel.Display(0, DW, pz, 180, 0, dh, sw, 0, 0xFFFFA020));
        return m;
    }

    /** Locotracteur travaux. */
    public static CarModel workLoco() {
        CarModel m = load("work_loco", 6.85f, 0.53f);
        float DW = 2.418f, pz = 9.95f, dh = 0.0040f, sw = 120f;
        int w1 = 0xFF7CFC6A;
        m.displays.add(new CarModel.Display(0.01f, DW, pz, 180, -90, dh, sw, 1, w1));
        m.displays.add(new CarModel.Display(-0.01f, DW, -pz, 0, -90, dh, sw, 1, w1));
        return m;
    }

    public static CarModel workLayer() {
        return load("work_layer", 5.6f, 0.46f);
    }

    public static CarModel workMaterial() {
        return load("work_material", 5.6f, 0.46f);
    }

    /** Tunnelier. */
    public static CarModel tunnelBorer() {
        return load("tunnel_borer", 5.6f, 0.46f);
    }

    public static CarModel rer(boolean cab) {
        CarModel m = load(cab ? "rer_cab" : "rer_mid", 8.0f, 0.42f);
        float DW = 3.575f, dh = 0.0045f, sw = 170f;
        // s = 1 and s = -1 mirror each display to both car ends, with the heading flipped.
        for (int s : new int[]{1, -1}) {
            m.displays.add(new CarModel.Display(0, DW, 6.103f * s, s > 0 ? 180 : 0, 0, dh, sw, 0, 0xFFFFA020));
            // On a cab car, the second display is added only at the s = -1 end.
            if (!cab || s < 0)
                m.displays.add(new CarModel.Display(0, 3.5f, 8.297f * s, s > 0 ? 0 : 180, 0, dh, sw, 0, 0xFFFFA020));
        }
        if (cab) {
            m.displays.add(new CarModel.Display(0, 3.72f, 10.352f, 0, -23f, 0.0095f, 180f, 2, 0xFFFFA020));
            m.displays.add(new CarModel.Display(-0.34f, 2.057f, 10.850f, 180f, -90f, 0.0040f, 110f, 1, 0xFF7CFC6A));
        }
        return m;
    }

    /** Locomotive de fret. */
    public static CarModel freightLoco() {
        CarModel m = load("fret_loco", 6.85f, 0.53f);
        float DW = 2.418f, pz = 9.95f, dh = 0.0040f, sw = 120f;
        int w1 = 0xFF7CFC6A;
        m.displays.add(new CarModel.Display(0.01f, DW, pz, 180, -90, dh, sw, 1, w1));
        m.displays.add(new CarModel.Display(-0.01f, DW, -pz, 0, -90, dh, sw, 1, w1));
        return m;
    }

    /** Wagon de fret ; le minerai reçoit en plus un tas de chargement. */
    public static CarModel freightWagon(String name, float bogieHalf) {
        CarModel m = load("fret_" + name, bogieHalf, 0.46f);
        if (name.equals("ore")) m.heap = new float[]{1.38f, 6.4f, 1.42f, 3.24f};
        return m;
    }

    public static CarModel metro(boolean cab) {
        CarModel m = load(cab ? "metro_cab" : "metro_mid", 6.3f, 0.42f);
        float DW = 3.08f, dh = 0.0040f, sw = 190f;
        for (int s : new int[]{1, -1}) {
            // At each end, two displays face opposite headings, 0.044 apart along z.
            m.displays.add(new CarModel.Display(0, DW, 4.522f * s, s > 0 ? 0 : 180, 0, dh, sw, 0, 0xFFFFA020));
            m.displays.add(new CarModel.Display(0, DW, 4.478f * s, s > 0 ? 180 : 0, 0, dh, sw, 0, 0xFFFFA020));
        }
        if (cab) {
            m.displays.add(new CarModel.Display(0, 3.21f, 8.925f, 0, -17f, 0.0080f, 150f, 2, 0xFFFFA020));
            m.displays.add(new CarModel.Display(-0.30f, 1.937f, 8.910f, 180f, -90f, 0.0040f, 110f, 1, 0xFF7CFC6A));
        }
        return m;
    }

    public static CarModel locomotive() {
        CarModel m = load("loco_nezcasse", 4.85f, 0.625f);
        float DW = 2.391f, pz = 7.446f, dh = 0.0040f, sw = 120f;
        int w1 = 0xFF7CFC6A;
        m.displays.add(new CarModel.Display(0, DW, pz, 180, -63f, dh, sw, 1, w1));
        m.displays.add(new CarModel.Display(0, DW, -pz, 0, -63f, dh, sw, 1, w1));
        return m;
    }

    public static CarModel tram(boolean cab) {
        CarModel m = load(cab ? "tram_cab" : "tram_mid", 3.5f, 0.30f);
        float DW = 2.60f, dh = 0.0040f;
        // yn places the back-to-back display pair at a different z on cab and mid cars.
        float yn = cab ? -1.6f : 1.9f;
        m.displays.add(new CarModel.Display(0, DW, yn + 0.035f, 0, 0, dh, 170f, 0, 0xFFFFA020));
        m.displays.add(new CarModel.Display(0, DW, yn - 0.035f, 180, 0, dh, 170f, 0, 0xFFFFA020));
        if (cab) {
            m.displays.add(new CarModel.Display(0, 2.49f, 6.263f, 0, -18f, 0.0072f, 160f, 2, 0xFFFFA020));
            m.displays.add(new CarModel.Display(0.00f, 1.352f, 5.988f, 180f, -63f, 0.0036f, 100f, 1, 0xFF7CFC6A));
        }
        return m;
    }

    public static CarModel vectron() {
        CarModel m = load("vectron", 4.95f, 0.625f);
        float DW = 2.391f, pz = 8.668f, dh = 0.0040f, sw = 120f;
        int w1 = 0xFF7CFC6A;
        m.displays.add(new CarModel.Display(0.04f, DW, pz, 180, -63f, dh, sw, 1, w1));
        m.displays.add(new CarModel.Display(-0.04f, DW, -pz, 0, -63f, dh, sw, 1, w1));
        return m;
    }

    public static CarModel coach() {
        CarModel m = load("coach", 8.6f, 0.46f);
        float DW = 2.740f, dh = 0.0055f, sw = 135f;
        int w1 = 0xFFFFA020;
        // Each end gets two side displays at x = ±1.452, turned ±90. It also gets one end display
        // at 9.6s − 0.072s, which is 9.528 for s = 1.
        for (int s : new int[]{1, -1}) {
            for (int c : new int[]{1, -1})
                m.displays.add(new CarModel.Display(1.452f * c, DW, 9.6f * s, c > 0 ? 90 : -90, 0, dh, sw, 2, w1));
            float pz = 9.6f * s - s * 0.020f;
            m.displays.add(new CarModel.Display(0, 2.675f, pz - s * 0.052f, s > 0 ? 180 : 0, 0, 0.0045f, 170f, 0, 0xFFFFA020));
        }
        return m;
    }

    public static CarModel tgvPower() {
        CarModel m = load("tgv_power", 7.0f, 0.46f);
        // ban is the bevel angle, about 9.67°. The display is moved 0.25 along the bevel and 0.032
        // off it, giving y ≈ 2.244 and z ≈ 6.841, and is tilted by ban − 90 ≈ −80.3°.
        double ban = Math.atan2(0.22999999999999998, 1.3500000000000005);
        double ca = 0.25; // décalage le long du biseau
        m.displays.add(new CarModel.Display(0,
                (float) (2.170 + ca * Math.sin(ban) + 0.032 * Math.cos(ban)),
                (float) (6.600 + ca * Math.cos(ban) - 0.032 * Math.sin(ban)),
                180f, (float) (Math.toDegrees(ban) - 90), 0.0042f, 85f, 1, 0xFF7CFC6A));
        return m;
    }

    public static CarModel tgvTrailer() {
        CarModel m = load("tgv_trailer", 9.35f, 0.46f);
        float DW = 2.59f, dh = 0.0045f, sw = 160f;
        int w1 = 0xFFFFA020;
        // The two side displays sit only at z = 6.95, while end displays are placed at both 7.048
        // and −9.018.
        for (int c : new int[]{1, -1})
            m.displays.add(new CarModel.Display(1.467f * c, DW, 6.95f, c > 0 ? 90 : -90, 0, dh, sw, 2, w1));
        m.displays.add(new CarModel.Display(0, 2.565f, 7.048f, 180, 0, dh, 170f, 0, 0xFFFFA020));
        m.displays.add(new CarModel.Display(0, 2.565f, -9.018001f, 0, 0, dh, 170f, 0, 0xFFFFA020));
        return m;
    }

    /** Profil du nez du MPL75 : position longitudinale de la face avant selon x et la hauteur z. */
    static double mplNose(double x, double z) {
        // u clamps to 1 beyond |x| = 1.45, so the profile is symmetric in x and flat outside that
        // width.
        double u = Math.min(1, Math.abs(x) / 1.45);
        double y = 9.40 - 0.30 * u * u - 0.22 * Math.pow(u, 6);
        // Above z = 2.55 the face recedes by a power curve, reaching 0.48 at z = 3.43.
        if (z > 2.55) y -= 0.48 * Math.pow((z - 2.55) / 0.88, 1.7);
        // Below z = 1.30 the face recedes linearly, by 0.05 for every 0.30 of height.
        if (z < 1.30) y -= 0.05 * (1.30 - z) / 0.30;
        return y;
    }

    /** v2 : région nommée d'{@link Atlas} ; {@code METAL} si inconnue. */
    static float[] region(String id) {
        try {
            // getField sees only public fields, and get(null) reads a static one. A missing name
            // raises NoSuchFieldException, which leads to the METAL fallback.
            return (float[]) fr.beltavan.rail.client.model.Atlas.class.getField(id).get(null);
        } catch (ReflectiveOperationException e) { return fr.beltavan.rail.client.model.Atlas.METAL; }
    }

    /** v1 : tuile {@code BL_<MATERIAU>} d'{@link Atlas} ; {@code METAL} si inconnue. */
    static float[] tile(String jsonName) {
        try {
            // Locale.ROOT keeps the uppercasing independent of the default locale, so the BL_
            // field name is the same on every system.
            return (float[]) fr.beltavan.rail.client.model.Atlas.class.getField("BL_" + jsonName.toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException e) { return fr.beltavan.rail.client.model.Atlas.METAL; }
    }

    /** Statistiques : nombre de quads par lod (0, 1, 2 et plus). */
    public static List<Integer> stats(CarModel m) {
        // The list holds three counters: lod 0, lod 1, and lod 2 and above. Parts loaded as lod 3
        // or 4 were remapped to lod 0, so they count in the first bucket.
        List<Integer> out = new ArrayList<>(java.util.List.of(0, 0, 0));
        for (CarModel.Part p : m.parts)
            out.set(Math.min(2, p.lod), out.get(Math.min(2, p.lod)) + p.mesh.length / 32);
        return out;
    }
}
