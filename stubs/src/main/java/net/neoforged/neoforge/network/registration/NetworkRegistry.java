// Stand-in for the host (NeoForge), written from the mod's calls: the payload types declared through
// PayloadRegistrar, and the loopback of a single-player game. A payload is encoded with its codec into a
// RegistryFriendlyByteBuf, decoded back, and handed to the handler of its direction. Client-bound payloads reach
// the playToClient handlers only while a client side is active (setClient); otherwise they are dropped once decoded.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private record Channel(StreamCodec<Object, CustomPacketPayload> codec,
                           IPayloadHandler<CustomPacketPayload> handler, boolean toClient) {
    }

    private static final Map<ResourceLocation, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final RegistryAccess ACCESS = new RegistryAccess();
    private static volatile Supplier<? extends Player> clientPlayer;
    private static volatile BiConsumer<ServerPlayer, CustomPacketPayload> clientBoundWatcher;

    private NetworkRegistry() {}

    @SuppressWarnings("unchecked")
    static void add(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
                    IPayloadHandler<?> handler, boolean toClient) {
        Channel ch = new Channel((StreamCodec<Object, CustomPacketPayload>) codec,
                (IPayloadHandler<CustomPacketPayload>) handler, toClient);
        if (CHANNELS.putIfAbsent(type.id(), ch) != null)
            throw new IllegalStateException("Payload type registered twice: " + type.id());
    }

    /**
     * Switches the client side on (the launcher's --client mode) or off (null): while on, client-bound payloads go
     * to the playToClient handlers, with the supplied local player as the context's player.
     */
    public static void setClient(@Nullable Supplier<? extends Player> localPlayer) {
        clientPlayer = localPlayer;
    }

    public static boolean isClientActive() {
        return clientPlayer != null;
    }

    /** Lets a test see each client-bound payload once decoded, with its target player (null: none). */
    public static void watchClientBound(@Nullable BiConsumer<ServerPlayer, CustomPacketPayload> watcher) {
        clientBoundWatcher = watcher;
    }

    /** Sends a client-bound payload to the client of this player. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Channel ch = channel(payload, true);
        CustomPacketPayload received = loopback(ch, payload);
        BiConsumer<ServerPlayer, CustomPacketPayload> watcher = clientBoundWatcher;
        if (watcher != null) watcher.accept(target, received);
        Supplier<? extends Player> local = clientPlayer;
        if (local == null) return;
        Player player = local.get();
        ch.handler().handle(received, () -> player);
    }

    /** Sends a server-bound payload as sent by this player. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        Channel ch = channel(payload, false);
        CustomPacketPayload received = loopback(ch, payload);
        IPayloadContext ctx = () -> sender;
        ch.handler().handle(received, ctx);
    }

    private static Channel channel(CustomPacketPayload payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        Channel ch = CHANNELS.get(id);
        if (ch == null) throw new IllegalStateException("Unregistered payload type: " + id);
        if (ch.toClient() != toClient)
            throw new IllegalStateException("Payload " + id + " is not registered as " + (toClient ? "client" : "server") + "-bound");
        return ch;
    }

    private static CustomPacketPayload loopback(Channel ch, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), ACCESS);
        try {
            ch.codec().encode(buf, payload);
            CustomPacketPayload decoded = ch.codec().decode(buf);
            if (buf.getBuffer().isReadable())
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + buf.getBuffer().readableBytes() + " bytes unread");
            return decoded;
        } finally {
            buf.getBuffer().release();
        }
    }
}
