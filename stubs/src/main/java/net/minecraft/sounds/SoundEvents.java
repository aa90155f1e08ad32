// Stand-in for the host (Minecraft), written from the mod's calls: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ANVIL_LAND = of("block.anvil.land");
    public static final SoundEvent ANVIL_PLACE = of("block.anvil.place");
    public static final SoundEvent ANVIL_USE = of("block.anvil.use");
    public static final SoundEvent CHAIN_BREAK = of("block.chain.break");
    public static final SoundEvent CHAIN_PLACE = of("block.chain.place");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = of("entity.firework_rocket.blast");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(of("entity.generic.explode"));
    public static final SoundEvent LEVER_CLICK = of("block.lever.click");
    public static final SoundEvent GRINDSTONE_USE = of("block.grindstone.use");
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(of("block.note_block.flute"));
    public static final SoundEvent WOOD_BREAK = of("block.wood.break");

    private SoundEvents() {}

    /**
     * Sounds here are never put into a registry, and their holders are direct, unlike Minecraft,
     * which registers each sound.
     */
    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
