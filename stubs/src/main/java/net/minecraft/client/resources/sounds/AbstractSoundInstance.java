// Stand-in for the host (Minecraft), written from the mod's calls: a sound to play (event, category, volume, pitch, position).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Keeps playback settings; this stub, unlike Minecraft's class, has no pitch or position getters.
 */
public abstract class AbstractSoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1f;
    protected float pitch = 1f;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    public ResourceLocation getLocation() { return sound.getLocation(); }

    public float getVolume() { return volume; }

    public boolean canStartSilent() { return false; }
}
