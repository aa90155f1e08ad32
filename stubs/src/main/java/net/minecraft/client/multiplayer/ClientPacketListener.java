// Stand-in for the host (Minecraft), written from the mod's calls: the client's link to the server (present while connected).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
