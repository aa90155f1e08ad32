// Stand-in for the host (NeoForge), written from the mod's calls: the client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted after the client tick. */
    public static class Post extends ClientTickEvent {
    }
}
