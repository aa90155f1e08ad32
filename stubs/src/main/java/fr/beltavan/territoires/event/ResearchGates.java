// Stand-in for the Territoires mod, written from the compat code's calls: items a nation may only make once it
// has done the research that unlocks them.
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ResearchGates {
    private ResearchGates() {}

    /** Item id → the unlock it needs: the armoured train. */
    private static final Map<String, String> GATES = Map.of(
            "paxrail:arm_loco", "train_blinde",
            "paxrail:arm_combat", "train_blinde",
            "paxrail:arm_command", "train_blinde");

    /** The key gates are listed by: the item's registry id. */
    public static String itemKey(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Why the player may not make the item {@code key} (his nation lacks its research), or null if he may.
     *  With {@code tell}, the reason is also shown to him. */
    @Nullable
    public static String denied(ServerPlayer p, String key, boolean tell) {
        String need = GATES.get(key);
        if (need == null) return null;
        Nation n = NationData.get(p.server).ofPlayer(p.getUUID());
        if (n != null && n.unlocks.contains(need)) return null;
        String why = "Recherche requise : " + need;
        if (tell) p.displayClientMessage(Component.literal(why), true);
        return why;
    }
}
