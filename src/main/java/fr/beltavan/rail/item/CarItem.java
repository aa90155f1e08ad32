/*
 * Places rail vehicles when used on a track or track-bed block. On the server it checks the
 * dimension and the player's nation rights, then passes an array of car types to the rail manager
 * to spawn. One item is consumed unless the player is in creative, and the action-bar message
 * depends on whether the spawned cars can run on their own. An item built without a set spawns a
 * single vehicle of its type, and an item built with a set spawns that whole composition. The
 * client side only reports success, so the server checks decide the real outcome.
 */
package fr.beltavan.rail.item;

import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Place un véhicule sur rails : locomotive, wagon ou voiture selon son gabarit. */
public class CarItem extends Item {
    /**
     * Vehicle spawned when set is null. startsTrain also reads it to tell whether a lone item can
     * begin a train.
     */
    public final CarType type;
    // Non-null = item-set : clic sur rail pose un train complet
    // (composition pré-définie) au lieu d'un véhicule unique.
    @Nullable public final CarType[] set;

    /**
     * Single-vehicle item: the null set makes useOn wrap type into a one-element array.
     */
    public CarItem(CarType type, Properties props) { this(type, null, props); }

    /**
     * The set array is stored as given, and useOn later hands that same array to the rail manager.
     */
    public CarItem(CarType type, @Nullable CarType[] set, Properties props) {
        super(props);
        this.type = type;
        this.set = set;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Chooses the text by identity against the registered tunnel borer item, so only that
        // exact item instance shows the workbench line.
        tip.add(Component.literal(this == ModBlocks.TUNNEL_BORER.get()
                ? "Se fabrique à l'établi"
                : "Se construit à l'atelier ferroviaire").withStyle(ChatFormatting.GRAY));
    }

    /** Peut servir d'amorce : rame (item-set) ou locomotive isolée. */
    public boolean startsTrain() { return set != null || type.isLead(); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Block on = level.getBlockState(ctx.getClickedPos()).getBlock();
        // Clicks on other blocks pass, so other handling can run. This test runs on both sides, so
        // client and server agree on when the item reacts.
        if (!(on instanceof TrackBlock) && !(on instanceof TrackBedBlock)) return InteractionResult.PASS;
        // The client only reports success. Spawning, checks and item consumption happen on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (ctx.getPlayer() instanceof ServerPlayer sp) {
            if (level.dimension() != Level.OVERWORLD) {
                msg(sp, "Les trains ne roulent que dans l'Overworld pour l'instant", true);
                return InteractionResult.FAIL;
            }
            // A null nation means the player has none, and it is refused the same way as a nation
            // the player cannot manage.
            String nation = NationsHook.get().nationOf(sp);
            if (nation == null || !NationsHook.get().canManage(sp, nation)) {
                msg(sp, "Tu n'as pas le droit de mettre un train en service", true);
                return InteractionResult.FAIL;
            }
            CarType[] cars = set != null ? set : new CarType[]{type};
            // A non-null return is an error message. It is shown to the player and the item is
            // kept.
            String err = RailManager.get().spawnTrainOnTrack(ctx.getClickedPos(), nation, sp.getLookAngle(), cars);
            if (err != null) { msg(sp, err, true); return InteractionResult.FAIL; }
            // The item is shrunk only after a successful spawn, and creative players keep it.
            if (!sp.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
            // Un train avec sa traction : prêt. Sinon, amorce à composer.
            boolean ready = false;
            // ready becomes true if any car reports hasCab. For example, a three-car set with one
            // cab car gives true, and a single cabless car gives false.
            for (CarType t : cars) ready |= t.hasCab();
            // No cab gives the composing instructions. A set with a cab reports its car count, and
            // a single cab car gets the coupling hint.
            msg(sp, !ready
                            ? "Posé sans locomotive : il ne part pas seul. Ajoute des wagons derrière (clic droit sur lui), puis attelle une loco (clé d'attelage, sneak + clic)."
                            : set != null
                            ? "Rame posée (" + cars.length + " véhicules). Sifflet pour partir."
                            : "Posé. Clic droit sur le train avec une voiture pour atteler, sifflet pour partir.",
                    true);
            return InteractionResult.CONSUME;
        }
        // Reached on the server when the user is not a ServerPlayer, such as a null player.
        return InteractionResult.FAIL;
    }

    /**
     * With bar true the text goes to the action bar instead of chat. Package-private so other
     * items in this package can reuse it.
     */
    static void msg(Player p, String s, boolean bar) { p.displayClientMessage(Component.literal(s), bar); }
}
