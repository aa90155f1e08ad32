/*
 * Keeps the chunks around server-side work loaded by adding region tickets of type TICKET. The
 * segment overload samples points along a track segment and passes each one to the point overload.
 * Both overloads do nothing when WORK_LOAD_CHUNKS is off.
 */
package fr.beltavan.rail.server;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.TrackSegment;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Maintient chargés, par un ticket de région temporaire, les secteurs où un chantier serveur agit.
 */
public final class WorkChunks {
    private WorkChunks() {}

    /**
     * Tickets expire after 100 ticks, so keep must be called again to hold the chunks loaded.
     */
    public static final TicketType<ChunkPos> TICKET =
            TicketType.create("paxrail_work", Comparator.comparingLong(ChunkPos::toLong), 100);

    public static void keep(ServerLevel level, Vec3 pos, int radius) {
        if (!RailConfig.WORK_LOAD_CHUNKS.get()) return;
        ChunkPos c = new ChunkPos(BlockPos.containing(pos));
        level.getChunkSource().addRegionTicket(TICKET, c, radius, c);
    }

    /** Echantillonne le chantier le long de la voie. */
    public static void keep(ServerLevel level, TrackSegment seg) {
        if (!RailConfig.WORK_LOAD_CHUNKS.get()) return;
        // Takes about one sample every 12 blocks, with at least one interval. For example, a
        // length of 30 gives n=3 and samples at 0, 10, 20 and 30, each with radius 1.
        int n = Math.max(1, (int) Math.ceil(seg.length() / 12.0));
        for (int i = 0; i <= n; i++) {
            keep(level, seg.posAt(seg.length() * i / n), 1);
        }
    }
}
