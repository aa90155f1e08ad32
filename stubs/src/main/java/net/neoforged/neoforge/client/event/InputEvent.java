// Stand-in for the host (NeoForge), written from the mod's calls: input events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A use, attack or pick key was pressed in the world; cancelling skips the vanilla action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final KeyMapping keyMapping;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping) { this.keyMapping = keyMapping; }

        public boolean isAttack() { return keyMapping == Minecraft.getInstance().options.keyAttack; }

        public void setSwingHand(boolean value) { swingHand = value; }
    }
}
