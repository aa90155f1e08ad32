// Stand-in for the host (NeoForge), written from the mod's calls: what a payload handler knows of its sender.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Server side: the player who sent the payload. Client side: the local player. */
    Player player();
}
