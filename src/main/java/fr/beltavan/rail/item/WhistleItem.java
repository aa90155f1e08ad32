/*
 * Lets a player program a train's route with the whistle. On the server, right-clicking a station
 * block appends that station to the itinerary of the train the player last whistled.
 * Sneak-right-clicking in the air empties that itinerary, so the train follows the switch levers
 * again. Both paths look up the train in RailManager.lastWhistled by player UUID and report the
 * outcome as an action-bar message. The tooltip lists four uses, including clicks on trains that
 * this class does not handle.
 */
package fr.beltavan.rail.item;

import fr.beltavan.rail.block.StationBlock;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Sifflet : clic sur une borne de gare -> ajout à l'itinéraire du dernier train
 *  sifflé, sneak + clic dans le vide -> effacer l'itinéraire (retour aux aiguillages).
 */
public class WhistleItem extends Item {

    public WhistleItem(Properties props) { super(props); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Any block other than a station returns PASS, so the click falls through to normal
        // handling.
        if (!(ctx.getLevel().getBlockState(ctx.getClickedPos()).getBlock() instanceof StationBlock))
            return InteractionResult.PASS;
        // The client only reports success; the itinerary is changed on the server.
        if (ctx.getLevel().isClientSide) return InteractionResult.SUCCESS;

        RailManager m = RailManager.get();
        // Returns FAIL when the user is not a server player or RailManager.get() has nothing to
        // return.
        if (!(ctx.getPlayer() instanceof ServerPlayer p) || m == null) return InteractionResult.FAIL;
        Integer trainId = m.lastWhistled.get(p.getUUID());
        // addToItinerary returns null on success and an error text otherwise, so a null err here
        // means the station was added.
        String err = trainId == null
            ? "Siffle d'abord le train à programmer"
            : m.addToItinerary(trainId, ctx.getClickedPos());
        // Errors go to the action bar (the true flag), prefixed with a cross.
        if (err != null) {
            p.displayClientMessage(Component.literal("✖ " + err), true);
            return InteractionResult.FAIL;
        }
        // With stations A and B in the itinerary, the message ends with "A › B".
        TrainState t = m.train(trainId);
        p.displayClientMessage(Component.literal("Itinéraire du train #" + trainId + " : "
            + String.join(" › ", t.itinerary)), true);
        return InteractionResult.CONSUME;
    }

    /** Sneak + clic droit dans le vide : effacer l'itinéraire (le train suit les aiguillages). */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack); // sneak seul : effacer
        if (!level.isClientSide && player instanceof ServerPlayer p && RailManager.get() != null) {
            Integer trainId = RailManager.get().lastWhistled.get(p.getUUID());
            // Also rejects a remembered id whose train no longer exists.
            if (trainId == null || RailManager.get().train(trainId) == null) {
                p.displayClientMessage(Component.literal("Aucun train sifflé"), true);
            } else {
                // An empty list clears the itinerary.
                RailManager.get().setItinerary(trainId, List.of());
                p.displayClientMessage(Component.literal("Itinéraire du train #" + trainId
                    + " effacé : il suit les leviers d'aiguillage"), true);
            }
        }
        // Success on the client and consume on the server, whether or not a train was found.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Clic sur un train : départ / arrêt").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic sur un train : le retirer").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Clic sur une borne de gare : l'ajouter à l'itinéraire du train sifflé").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic dans le vide : effacer l'itinéraire").withStyle(ChatFormatting.GRAY));
    }
}
