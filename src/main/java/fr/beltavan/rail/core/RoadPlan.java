package fr.beltavan.rail.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Un chantier de route, ou une route posée : le tracé, son gabarit, la nation
 * qui l'a commandé, et l'avancement de la pose et du creusement.
 *
 * <p>Avancements comptés en mètres depuis le bout d'attaque ({@link #fromStart},
 * {@link #boreFromStart}). Une route posée a {@code done} = longueur.</p>
 */
public final class RoadPlan {

    public final TrackSegment seg;
    public final RoadType type;
    /** Nation qui a commandé le chantier ; vide = tout le monde. */
    public final String nation;

    /** Point kilométrique du début du tracé (continuité du marquage). */
    public double phase;
    /** Marquage jaune (chantier) au lieu du blanc. */
    public boolean yellow;
    /** Tracé en tunnel : à creuser avant la pose. */
    public boolean tunnel;
    /** Pas des pentes : 2 = dalles (ancien gabarit), 8 = couches fines. */
    public int steps = 2;

    /** Mètres posés depuis le bout d'attaque. */
    public double done;
    public boolean started;
    public boolean fromStart = true;

    /** Mètres creusés depuis le bout d'attaque du tunnelier. */
    public double bored;
    public boolean boreStarted;
    public boolean boreFromStart = true;

    public RoadPlan(TrackSegment seg, RoadType type, String nation) {
        this.seg = seg;
        this.type = type;
        this.nation = nation == null ? "" : nation;
    }

    public int id() {
        return seg.id;
    }

    /** Tunnel pas encore creusé sur toute sa longueur. */
    public boolean needsBoring() {
        return tunnel && bored < seg.length() - 1e-6;
    }

    public CompoundTag save() {
        CompoundTag t = seg.save();
        t.putInt("type", type.ordinal());
        t.putString("nation", nation);
        t.putDouble("phase", phase);
        t.putBoolean("yellow", yellow);
        t.putBoolean("tunnel", tunnel);
        t.putInt("steps", steps);
        t.putDouble("done", done);
        t.putBoolean("started", started);
        t.putBoolean("fromStart", fromStart);
        t.putDouble("bored", bored);
        t.putBoolean("boreStarted", boreStarted);
        t.putBoolean("boreFromStart", boreFromStart);
        return t;
    }

    /** Lecture d'une sauvegarde ; sans type, le gabarit par défaut du planificateur. */
    public static RoadPlan load(CompoundTag t) {
        RoadType type = t.contains("type") ? RoadType.byId(t.getInt("type")) : RoadType.DEPARTEMENTALE;
        RoadPlan p = new RoadPlan(TrackSegment.load(t), type, t.getString("nation"));
        p.phase = t.getDouble("phase");
        p.yellow = t.getBoolean("yellow");
        p.tunnel = t.getBoolean("tunnel");
        if (t.contains("steps")) p.steps = t.getInt("steps");
        p.done = t.getDouble("done");
        p.started = t.getBoolean("started");
        p.fromStart = t.getBoolean("fromStart");
        p.bored = t.getDouble("bored");
        p.boreStarted = t.getBoolean("boreStarted");
        p.boreFromStart = t.getBoolean("boreFromStart");
        return p;
    }

    /** Codec réseau. */
    public void write(FriendlyByteBuf buf) {
        seg.write(buf);
        buf.writeVarInt(type.ordinal());
        buf.writeUtf(nation);
        buf.writeDouble(phase);
        buf.writeBoolean(yellow);
        buf.writeBoolean(tunnel);
        buf.writeVarInt(steps);
        buf.writeDouble(done);
        buf.writeBoolean(started);
        buf.writeBoolean(fromStart);
        buf.writeDouble(bored);
        buf.writeBoolean(boreStarted);
        buf.writeBoolean(boreFromStart);
    }

    public static RoadPlan read(FriendlyByteBuf buf) {
        TrackSegment seg = TrackSegment.read(buf);
        RoadPlan p = new RoadPlan(seg, RoadType.byId(buf.readVarInt()), buf.readUtf());
        p.phase = buf.readDouble();
        p.yellow = buf.readBoolean();
        p.tunnel = buf.readBoolean();
        p.steps = buf.readVarInt();
        p.done = buf.readDouble();
        p.started = buf.readBoolean();
        p.fromStart = buf.readBoolean();
        p.bored = buf.readDouble();
        p.boreStarted = buf.readBoolean();
        p.boreFromStart = buf.readBoolean();
        return p;
    }
}
