// Stand-in for the host (Minecraft), written from the mod's calls: the server's level, with its players, chunk
// source (tickets), saved data, and the entity spawning and particle sending of a server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension, server.registryAccess());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator());
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() { return List.copyOf(players); }

    /** Puts a logged-in player into the level (PlayerList does this at login). */
    public void addNewPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
    }

    /** The entity with this UUID in the level, or null. */
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    /** Every entity in the level, players included. */
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    /** Adds the entity and all its riders, unless one of them is already in the level. */
    public boolean tryAddFreshEntityWithPassengers(Entity e) {
        List<Entity> all = new ArrayList<>();
        all.add(e);
        e.getIndirectPassengers().forEach(all::add);
        for (Entity x : all) if (getEntity(x.getUUID()) != null) return false;
        for (Entity x : all) addFreshEntity(x);
        return true;
    }

    /** Particles are only seen by players; answers how many players the packet would reach. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    @Override
    public void tick() {
        super.tick();
        chunkSource.tick();
        players.removeIf(Entity::isRemoved);
    }
}
