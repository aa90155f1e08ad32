// Stand-in for the host (Minecraft), written from the mod's calls: a FriendlyByteBuf that also knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf buf, RegistryAccess registryAccess) {
        super(buf);
    }
}
