// Stand-in for the host (NeoForge), written from the mod's calls: the physical side.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
