/*
 * Places one of two road-building machines in the block next to the clicked face. The header flag,
 * fixed at construction, decides which one. On the server it creates the entity, centres it on
 * that block facing the player's yaw, and refuses when its shrunken bounding box collides. When
 * the user is a server player it also records that player's nation. It then adds the entity to the
 * world and consumes one item unless the player is in creative. The tooltip branches on the same
 * flag to describe the matching machine.
 */
package fr.beltavan.rail.item;

import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** Item « Finisseur routier » ou « Tunnelier routier ».
 *  Clic droit sur un bloc pour poser la machine sur la face visée. */
public class PaverItem extends Item {
    /**
     * true selects the roadheader entity and its texts, false the road paver.
     */
    private final boolean header;

    /**
     * Default constructor builds the paver variant.
     */
    public PaverItem(Properties p) { this(p, false); }

    public PaverItem(Properties p, boolean roadheader) { super(p); this.header = roadheader; }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, only success is returned. Creating and placing the machine is done
        // server-side.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Target is the neighbour across the clicked face. For example, clicking the top of a
        // block at y=64 places the machine at y=65.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        RoadPaverEntity e = header
                ? ModEntities.ROADHEADER.get().create(level)
                : ModEntities.ROAD_PAVER.get().create(level);
        // If the entity type cannot be created, nothing is placed or consumed.
        if (e == null) return InteractionResult.FAIL;
        // Without a player the machine faces yaw 0. Pitch is always 0.
        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;
        // Adding 0.5 centres X and Z in the block, while Y stays at the block's bottom.
        e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0f);
        // The box is shrunk by 0.05 on every side, so merely touching adjacent blocks at its edges
        // does not count as a collision.
        if (!level.noCollision(e, e.getBoundingBox().deflate(0.05))) {
            if (ctx.getPlayer() != null) ctx.getPlayer().displayClientMessage(Component.literal(
                    header ? "Pas assez de place pour le tunnelier" : "Pas assez de place pour le finisseur"), true);
            return InteractionResult.FAIL;
        }
        // Nation à la pose : l'engin naît enregistré à la nation du joueur.
        if (ctx.getPlayer() instanceof ServerPlayer sp) {
            // Only set when a server player placed it. Otherwise the entity keeps whatever nation
            // it was created with.
            e.setNation(NationsHook.get().nationOf(sp));
        }
        // Added only after every check has passed, so a refused placement leaves no entity behind.
        level.addFreshEntity(e);
        // Consumed when there is no player as well. Only a creative player keeps the item.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // The roadheader texts return early, so the paver lines below are never appended to them.
        if (header) {
            lines.add(Component.literal("Tunnelier routier (machine à attaque ponctuelle sur chenilles)")
                    .withStyle(ChatFormatting.GOLD));
            lines.add(Component.literal("Creuse les tunnels des tracés routiers, avant le finisseur")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Clic : monter · Z/S/Q/D : conduire · M : mode chantier")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Sneak + clic : caisse (voussoirs ; les déblais y sont rangés)")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("Frapper : démonter (rend l'engin et son contenu)")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        lines.add(Component.literal("Engin de chantier routier (finisseur à chenilles)")
                .withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Clic : monter · Z/S/Q/D : conduire").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("M : mode chantier — suit le tracé et construit la route")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic : trémie (enrobé, remblai, colorants)")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Frapper : démonter (rend l'engin et son contenu)")
                .withStyle(ChatFormatting.GRAY));
    }
}
