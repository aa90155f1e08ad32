// Stand-in for the host (NeoForge), written from the mod's calls: kinds of config file.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    public enum Type {
        CLIENT, SERVER
    }
}
