// Stand-in for the host (JourneyMap), written from the mod's calls: the right-click menu of the fullscreen map; items act on the clicked block.
package journeymap.api.v2.client.fullscreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

public class ModPopupMenu {
    private final Map<String, Consumer<BlockPos>> items = new LinkedHashMap<>();
    private final Map<String, ModPopupMenu> subMenus = new LinkedHashMap<>();

    public ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action) {
        items.put(label, action);
        return this;
    }

    public ModPopupMenu createSubItemList(String label) {
        return subMenus.computeIfAbsent(label, k -> new ModPopupMenu());
    }

    public Map<String, Consumer<BlockPos>> items() { return items; }

    public Map<String, ModPopupMenu> subMenus() { return subMenus; }
}
