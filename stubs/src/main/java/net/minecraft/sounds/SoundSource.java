// Stand-in for the host (Minecraft), written from the mod's calls: the volume category of a sound.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL, PLAYERS
}
