/*
 * A plain item whose only custom behaviour is its tooltip: three lines on lashing a vehicle to a
 * heavy flat wagon and releasing it. No use handling is defined in this class.
 */
package fr.beltavan.rail.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Attache d'arrimage : arrime un véhicule lourd dans un wagon plat SBW. */
public class LashingItem extends Item {
    public LashingItem(Properties props) { super(props); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // Lines are appended in order: gray for the two actions, dark green for the compatibility
        // note.
        lines.add(Component.literal("Clic droit sur un wagon plat lourd : arrimer le véhicule le plus proche")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic droit : désarrimer (posé à côté de la voie)").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Fonctionne avec les véhicules SBW").withStyle(ChatFormatting.DARK_GREEN));
    }
}
