// Stand-in for the host (Minecraft), written from the mod's calls: records sounds played, ticks the live ones, notes those stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;

public class SoundManager {
    /** Every sound started, in order. */
    public final List<AbstractSoundInstance> played = new ArrayList<>();
    /** Tickable sounds that were playing and stopped themselves. */
    public final List<AbstractSoundInstance> stopped = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> playing = new ArrayList<>();

    public void play(AbstractSoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped()) playing.add(t);
    }

    /** Sounds still playing (looping or tickable ones not stopped). */
    public List<AbstractTickableSoundInstance> playing() { return playing; }

    /** One client tick: live sounds tick, stopped ones are dropped. */
    public void tick() {
        for (Iterator<AbstractTickableSoundInstance> it = playing.iterator(); it.hasNext(); ) {
            AbstractTickableSoundInstance s = it.next();
            if (!s.isStopped()) s.tick();
            if (s.isStopped()) {
                it.remove();
                stopped.add(s);
            }
        }
    }
}
