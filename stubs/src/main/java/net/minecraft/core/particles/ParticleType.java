// Stand-in for the host (Minecraft), written from the mod's calls: a kind of particle, known by its name (the stand-in draws nothing).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    ParticleType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
