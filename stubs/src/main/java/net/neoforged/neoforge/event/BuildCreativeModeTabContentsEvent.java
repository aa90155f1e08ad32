// Stand-in for the host (NeoForge), written from the mod's calls: mod-bus event fired once per creative tab, where
// mods add items to existing tabs. The stand-in has no creative screen: the items offered are checked and dropped.
package net.neoforged.neoforge.event;

import java.util.Objects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    public void accept(ItemLike item) {
        Objects.requireNonNull(item.asItem(), "item");
    }
}
