// Stand-in for the host (Minecraft), written from the mod's calls: a server level's chunks. Every chunk of the flat
// world is there; the region tickets asked for are recorded, and those with a lifespan expire after it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() { return generator; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** Adds the ticket, or renews it if the same one is already held. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        Ticket t = find(type, pos, radius, value);
        if (t != null) t.created = level.getGameTime();
        else tickets.add(new Ticket(type, pos, radius, value, level.getGameTime()));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        Ticket t = find(type, pos, radius, value);
        if (t != null) tickets.remove(t);
    }

    /** Drops the tickets whose lifespan is over (called by the level each tick). */
    public void tick() {
        long now = level.getGameTime();
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.type.timeout() > 0 && now - t.created >= t.type.timeout()) it.remove();
        }
    }

    private Ticket find(TicketType<?> type, ChunkPos pos, int radius, Object value) {
        for (Ticket t : tickets)
            if (t.type == type && t.pos.equals(pos) && t.radius == radius && Objects.equals(t.value, value)) return t;
        return null;
    }

    public static final class Ticket {
        public final TicketType<?> type;
        public final ChunkPos pos;
        public final int radius;
        public final Object value;
        long created;

        Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value, long created) {
            this.type = type;
            this.pos = pos;
            this.radius = radius;
            this.value = value;
            this.created = created;
        }

        @Override
        public String toString() { return type + " " + pos + " r" + radius; }
    }
}
