// Stand-in for the host (Minecraft), written from the mod's calls: the resource packs handed to a reload listener.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
