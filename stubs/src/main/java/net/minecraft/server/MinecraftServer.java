// Stand-in for the host (Minecraft), written from the mod's calls: the server, with its flat overworld, its players,
// its command dispatcher and its tick: each tick() posts ServerTickEvent.Pre, ticks the overworld, then posts
// ServerTickEvent.Post, and records how long it took. saveEverything() saves the levels' saved data.
package net.minecraft.server;

import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final boolean singleplayer;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;

    /** A server for a single-player game (true) or a dedicated one (false). */
    public MinecraftServer(boolean singleplayer) {
        this.singleplayer = singleplayer;
        TreeFeatures.bootstrap(registryAccess.registryOrThrow(Registries.CONFIGURED_FEATURE));
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.playerList = new PlayerList();
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return overworld; }

    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public boolean isSingleplayer() { return singleplayer; }

    public int getTickCount() { return tickCount; }

    /** Duration of the last 100 ticks, indexed by tick count modulo 100. */
    public long[] getTickTimesNanos() { return tickTimesNanos; }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimesNanos) sum += t;
        return sum / tickTimesNanos.length;
    }

    /** One server tick. */
    public void tick() {
        long t0 = System.nanoTime();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - t0;
    }

    /** Saves the saved data of every level (each dirty SavedData is written through its save). */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) level.getDataStorage().save();
        return true;
    }
}
