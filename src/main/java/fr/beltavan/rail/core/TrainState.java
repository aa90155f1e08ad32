package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * État mobile d'une rame (cinématique 1-D). La motrice est l'index 0.
 */
public final class TrainState {

    /** 0..4 en traction ; -1..-3 freinage de service ; {@link #NOTCH_EMERGENCY} au plancher. */
    public static final int NOTCH_MAX = 4;
    public static final int NOTCH_BRAKE_MAX = -3;
    public static final int NOTCH_EMERGENCY = -4;

    public enum Phase {RUNNING, DWELLING, PARKED, MANUAL}

    public final int id;
    public final String lineId;
    /** Nation de la rame. */
    public final String nation;
    public CarType[] cars;

    /** Abscisse de la motrice (tête) le long de la spline. */
    public double head;
    /** Vitesse (positive) ; le sens est porté par {@link #dir}. */
    public double speed;
    public int dir = 1;
    public Phase phase = Phase.DWELLING;
    public int timer;
    /** Point d'attache de la rame, ou null. */
    public Vec3 home;
    /** Itinéraire cyclique, parcouru via {@link #leg}. */
    public final List<String> itinerary = new ArrayList<>();
    /** Identifiant du trajet de fret ; vide si aucun. */
    public String freightRun = "";
    /** Position dans l'itinéraire ; voir {@link #destination}. */
    public int leg;

    /** Destination courante, ou null sans itinéraire. */
    public String destination() {
        return itinerary.isEmpty() ? null : itinerary.get(Math.floorMod(leg, itinerary.size()));
    }

    /** Cran de traction ou de freinage en mode MANUAL. */
    public int notch;

    public TrainState(final int id, final String lineId, final String nation, final CarType[] cars) {
        this.id = id;
        this.lineId = lineId;
        this.nation = nation;
        this.cars = cars;
    }

    public CompoundTag save() {
        final CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putString("line", lineId);
        t.putString("nation", nation);
        t.putByteArray("cars", toBytes(cars));
        t.putDouble("head", head);
        t.putDouble("speed", speed);
        t.putInt("dir", dir);
        t.putInt("phase", phase.ordinal());
        t.putInt("timer", timer);
        t.putInt("notch", notch);
        if (home != null) {
            t.putDouble("homeX", home.x);
            t.putDouble("homeY", home.y);
            t.putDouble("homeZ", home.z);
        }
        if (!itinerary.isEmpty()) {
            final ListTag it = new ListTag();
            for (final String g : itinerary) it.add(StringTag.valueOf(g));
            t.put("itinerary", it);
            t.putInt("leg", leg);
        }
        if (!freightRun.isEmpty()) t.putString("freightRun", freightRun);
        return t;
    }

    public static TrainState load(final CompoundTag t) {
        final TrainState s = new TrainState(t.getInt("id"), t.getString("line"),
                t.getString("nation"), fromBytes(t.getByteArray("cars")));
        s.head = t.getDouble("head");
        s.speed = t.getDouble("speed");
        s.dir = t.getInt("dir") >= 0 ? 1 : -1;
        s.phase = Phase.values()[Math.floorMod(t.getInt("phase"), Phase.values().length)];
        s.timer = t.getInt("timer");
        s.notch = t.getInt("notch");
        if (t.contains("homeX")) {
            s.home = new Vec3(t.getDouble("homeX"), t.getDouble("homeY"), t.getDouble("homeZ"));
        }
        for (final Tag g : t.getList("itinerary", Tag.TAG_STRING)) s.itinerary.add(g.getAsString());
        s.leg = t.getInt("leg");
        s.freightRun = t.getString("freightRun");
        return s;
    }

    /** Distance le long de la spline entre la motrice et le wagon i. */
    public static double offset(final CarType[] cars, final int i, final double gap) {
        double d = 0.0;
        for (int k = 1; k <= i; k++) {
            // Demi-longueurs + jeu ; pas de jeu entre deux wagons articulés.
            final double g = (cars[k - 1].articulated && cars[k].articulated) ? 0.0 : gap;
            d += cars[k - 1].length / 2.0 + g + cars[k].length / 2.0;
        }
        return d;
    }

    public double offset(final int i, final double gap) {
        return offset(cars, i, gap);
    }

    /** Distance entre la motrice et le dernier wagon. */
    public double span(final double gap) {
        return offset(cars.length - 1, gap);
    }

    /** Rame grande vitesse : motrice TGV ou Duplex en tête. */
    public boolean highSpeed() {
        return cars.length > 0 && (cars[0] == CarType.TGV_POWER || cars[0] == CarType.DUPLEX_POWER);
    }

    public static byte[] toBytes(final CarType[] c) {
        final byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) b[i] = (byte) c[i].ordinal();
        return b;
    }

    public static CarType[] fromBytes(final byte[] b) {
        return Arrays.stream(toInts(b)).mapToObj(CarType::byId).toArray(CarType[]::new);
    }

    private static int[] toInts(final byte[] b) {
        final int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[i];
        return r;
    }
}
