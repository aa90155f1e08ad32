// Stand-in for the host (Minecraft), written from the mod's calls: the parameters of a particle effect.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
