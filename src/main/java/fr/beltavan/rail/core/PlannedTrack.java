package fr.beltavan.rail.core;

import net.minecraft.nbt.CompoundTag;

/**
 * Tronçon de voie planifié. Les sauvegardes sans « fillOn » se lisent avec
 * fill à true ; « partner » absent vaut -1.
 */
public record PlannedTrack(TrackSegment seg, boolean fill, String nation, boolean tunnel, int partner) {
    public PlannedTrack(TrackSegment seg, boolean fill, String nation) {
        this(seg, fill, nation, false, -1);
    }
    public PlannedTrack(TrackSegment seg, boolean fill, String nation, boolean tunnel) {
        this(seg, fill, nation, tunnel, -1);
    }
    /** Copie (records immuables) avec id de partenaire de paire assigné. */
    public PlannedTrack withPartner(int p) {
        return new PlannedTrack(seg, fill, nation, tunnel, p);
    }

    public int id() {
        return seg.id;
    }

    public CompoundTag save() {
        CompoundTag t = seg.save();
        t.putBoolean("fillOn", fill);
        t.putString("nation", nation);
        t.putBoolean("tunnel", tunnel);
        t.putInt("partner", partner);
        return t;
    }

    public static PlannedTrack load(CompoundTag t) {
        return new PlannedTrack(TrackSegment.load(t), !t.contains("fillOn") || t.getBoolean("fillOn"),
                t.getString("nation"), t.getBoolean("tunnel"), t.contains("partner") ? t.getInt("partner") : -1);
    }
}
