/*
 * Holds a line's placed points and named stations, builds a spline from the points on demand, and
 * serializes the line to NBT for saving and to a byte buffer for network sync. The spline is
 * cached and cleared each time addPoint adds a point. It exists only once there are at least two
 * points. save/load and write/read must keep the same field order, and the network form leaves out
 * auto, so a line built by read has auto false.
 */
package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Une ligne : ses points posés, ses gares nommées, et sa sérialisation (NBT et réseau). */
public final class RailLine {

    /**
     * s is the position along the line that stationAt compares against.
     */
    public record Station(String name, double s) {}

    public final String id;
    public String nation;
    public boolean auto;
    /** Extrémités libres de la ligne. */
    public boolean openStart;
    public boolean openEnd;
    public final List<Vec3> points = new ArrayList<>();
    public final List<Station> stations = new ArrayList<>();

    /**
     * Cached spline: null until spline() is called on a valid line, and reset to null by
     * invalidate.
     */
    private Spline spline;

    public RailLine(String id, String nation) {
        this.id = id;
        this.nation = nation;
    }

    public boolean isValid() {
        return points.size() >= 2;
    }

    public Spline spline() {
        // Built lazily. With fewer than two points it stays null, and callers get null back.
        if (spline == null && isValid()) spline = new Spline(points);
        return spline;
    }

    public void addPoint(Vec3 p) {
        points.add(p);
        invalidate();
    }

    public void addStation(String name, double s) {
        stations.add(new Station(name, s));
        // Re-sorting after each insert keeps stations ordered by s, so stationAt returns the
        // lowest-s match. For example, with stations at 10.0 and 10.8 and a query at 10.5, both
        // are within range and the one at 10.0 wins.
        stations.sort(Comparator.comparingDouble(Station::s));
    }

    private void invalidate() {
        spline = null;
    }

    /** La première gare à moins d'un bloc de `s`, sinon null. */
    public String stationAt(double s) {
        // The bound is strict: a station at 5.0 matches s = 5.9 but not s = 6.0.
        for (Station st : stations) if (Math.abs(st.s() - s) < 1.0) return st.name();
        return null;
    }

    // ---- persistance NBT ----
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", id);
        t.putString("nation", nation);
        t.putBoolean("auto", auto);
        t.putBoolean("openStart", openStart);
        t.putBoolean("openEnd", openEnd);
        ListTag pts = new ListTag();
        for (Vec3 p : points) {
            CompoundTag c = new CompoundTag();
            c.putDouble("x", p.x); c.putDouble("y", p.y); c.putDouble("z", p.z);
            pts.add(c);
        }
        t.put("points", pts);
        ListTag sts = new ListTag();
        for (Station s : stations) {
            CompoundTag c = new CompoundTag();
            c.putString("name", s.name());
            c.putDouble("s", s.s());
            sts.add(c);
        }
        t.put("stations", sts);
        return t;
    }

    public static RailLine load(CompoundTag t) {
        RailLine l = new RailLine(t.getString("id"), t.getString("nation"));
        l.auto = t.getBoolean("auto");
        l.openStart = t.getBoolean("openStart");
        l.openEnd = t.getBoolean("openEnd");
        for (Tag e : t.getList("points", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            l.points.add(new Vec3(c.getDouble("x"), c.getDouble("y"), c.getDouble("z")));
        }
        // Stations are appended in stored order without re-sorting, so their order is whatever
        // save wrote.
        for (Tag e : t.getList("stations", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            l.stations.add(new Station(c.getString("name"), c.getDouble("s")));
        }
        return l;
    }

    /**
     * The field order must match read exactly, and auto is not sent.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(id);
        buf.writeUtf(nation);
        buf.writeBoolean(openStart);
        buf.writeBoolean(openEnd);
        // A VarInt count precedes each list, so read knows how many entries to consume.
        buf.writeVarInt(points.size());
        for (Vec3 p : points) { buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z); }
        buf.writeVarInt(stations.size());
        for (Station s : stations) { buf.writeUtf(s.name()); buf.writeDouble(s.s()); }
    }

    public static RailLine read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first readUtf yields id and the second
        // yields nation, matching write.
        RailLine l = new RailLine(buf.readUtf(), buf.readUtf());
        l.openStart = buf.readBoolean();
        l.openEnd = buf.readBoolean();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) l.points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        int m = buf.readVarInt();
        for (int i = 0; i < m; i++) l.stations.add(new Station(buf.readUtf(), buf.readDouble()));
        return l;
    }
}
