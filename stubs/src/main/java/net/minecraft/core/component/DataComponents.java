// Stand-in for the host (Minecraft), written from the mod's calls: the stack data kinds the mod uses.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            CustomData::copyTag, t -> CustomData.of((CompoundTag) t));

    /** A stack's name given by the player (an anvil); kept as its text. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
            c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));

    /** Every kind, for ItemStack's save and parse. */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA, CUSTOM_NAME);

    private DataComponents() {}
}
