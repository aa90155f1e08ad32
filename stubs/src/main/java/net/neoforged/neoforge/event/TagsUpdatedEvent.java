// Stand-in for the host (NeoForge), written from the mod's calls: game-bus event fired once tags are (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
