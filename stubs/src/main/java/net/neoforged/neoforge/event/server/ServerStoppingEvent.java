// Stand-in for the host (NeoForge), written from the mod's calls: game-bus event when the server begins to stop.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
