// Stand-in for the host (NeoForge), written from the mod's calls: sends payloads, through the loopback of a
// single-player game (see NetworkRegistry).
package net.neoforged.neoforge.network;

import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PacketDistributor {
    private static final Logger LOG = LoggerFactory.getLogger(PacketDistributor.class);

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        for (ServerPlayer p : players()) NetworkRegistry.sendToClient(p, payload);
    }

    /** From the client: the sender is the (only) player of the running server. */
    public static void sendToServer(CustomPacketPayload payload) {
        List<ServerPlayer> players = players();
        if (players.isEmpty()) {
            LOG.warn("No player on the server: payload {} dropped", payload.type().id());
            return;
        }
        NetworkRegistry.sendToServer(players.get(0), payload);
    }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.getPlayerList().getPlayers());
    }
}
