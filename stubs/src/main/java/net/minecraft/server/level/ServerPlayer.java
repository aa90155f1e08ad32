// Stand-in for the host (Minecraft), written from the mod's calls: a player logged in to the server, without a
// network connection: every chat and action-bar message it gets is printed to standard output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    private boolean disconnected;
    /** Menus opened for this player's client and not yet read by it (the host's open-screen packet), while a client is on. */
    public final List<OpenScreen> openScreens = new ArrayList<>();

    public record OpenScreen(int containerId, MenuType<?> type, Component title, byte[] data) {
    }

    /** A player standing on the ground at the level's origin. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0f, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** A command source acting as this player, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, getPermissionLevel());
    }

    public void sendSystemMessage(Component message) { System.out.println("[chat] " + message.getString()); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) System.out.println("[action bar] " + message.getString());
        else sendSystemMessage(message);
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /** Opens the menu and sends the client its type, title and the extra data written here. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt id = super.openMenu(provider);
        if (id.isEmpty()) return id;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraData.accept(buf);
        byte[] data = new byte[buf.getBuffer().readableBytes()];
        buf.getBuffer().readBytes(data);
        if (NetworkRegistry.isClientActive())
            openScreens.add(new OpenScreen(id.getAsInt(), containerMenu.getType(), provider.getDisplayName(), data));
        return id;
    }

    /** As in the game, a menu that no longer holds for this player is closed at its tick. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Marks the player gone (PlayerList does this at logout). */
    public void disconnect() { disconnected = true; }

    public boolean hasDisconnected() { return disconnected; }
}
