// Stand-in for the host (NeoForge), written from the mod's calls: a loaded mod. Making one marks the mod loaded
// in ModList; a config registered here is loaded at once with its default values.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public ModContainer(String modId) {
        ModList.get().add(modId);
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load();
    }
}
