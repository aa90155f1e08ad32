package fr.beltavan.rail.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Clé d'attelage : pour les trains à l'arrêt.
 *  Clic droit près d'un attelage = dételer à ce point ; sneak + clic droit sur
 *  un bout de train = atteler au train qui le touche. */
public class CouplingKeyItem extends Item {
    public CouplingKeyItem(Properties props) { super(props); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Clic droit près d'un attelage : dételer").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic droit sur un bout de train : atteler au train qui le touche")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Trains arrêtés · wagons, voitures et locomotives").withStyle(ChatFormatting.DARK_GRAY));
    }
}
