// Stand-in for the host (Minecraft), written from the mod's calls: a player logged in to the server, without a
// network connection: every chat and action-bar message it gets is printed to standard output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    private boolean disconnected;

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

    /** Marks the player gone (PlayerList does this at logout). */
    public void disconnect() { disconnected = true; }

    public boolean hasDisconnected() { return disconnected; }
}
