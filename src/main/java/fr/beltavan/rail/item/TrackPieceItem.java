/*
 * Places a fixed-length straight piece of track in a single server-side action. On the server,
 * useOn takes the clicked ground point from TrackPlannerItem.groundOf and passes it to plan. plan
 * anchors the track, projects the piece's length along the anchor direction, and lets the terrain
 * height at the far end set the arrival elevation. The resulting segment is then checked against
 * territory and placed through RailManager, and one item is consumed unless the player is in
 * creative. The client only pushes the planner's shared quiet timer forward.
 */
package fr.beltavan.rail.item;

import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.server.RailManager;

import java.util.List;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Voie droite préfabriquée de longueur fixe, posée d'un coup (sans train de chantier).
 *
 *  - Visée sur un bout de voie : la prolonge dans son axe.
 *  - Visée ailleurs : part du bloc visé, dans la direction du regard.
 *
 * Consommée à la pose, sauf en créatif.
 */
public class TrackPieceItem extends Item {

    /**
     * Straight distance covered along the anchor direction; the tooltip shows it rounded to whole
     * metres.
     */
    public final double length;

    public TrackPieceItem(double length, Properties props) {
        super(props);
        this.length = length;
    }

    /**
     * Tracé d'une pose : ligne droite de la longueur due, cote d'arrivée suivant le sol.
     */
    public static TrackPlanner.Plan plan(TrackPlanner.NetView net, Vec3 ground, double yaw, double len,
                            TrackPlanner.Limits lim, @Nullable ToDoubleBiFunction<Double, Double> groundY) {
        TrackPlanner.Anchor anchor = TrackPlanner.start(net, ground, yaw);
        // The horizontal end point is the anchor plus dir·len, so it assumes dir is a horizontal
        // unit vector.
        Vec3 end = anchor.pos().add(anchor.dir().scale(len));
        // le sol décide de la cote d'arrivée (adoucie à 90 % du plafond de pente)
        double y = anchor.pos().y;
        if (groundY != null) {
            double gy = groundY.applyAsDouble(end.x, end.z);
            // NaN means the end chunk is not loaded, so the track stays level at the anchor
            // height.
            if (!Double.isNaN(gy)) {
                // The height change is clamped to ±90% of the grade limit over len. Example: with
                // maxGrade 0.05 and len 16, max is 0.72. Ground 3 blocks higher is clamped to
                // +0.72, so a 64 start becomes 64.72, then round(129.44)/2 gives 64.5.
                double max = lim.maxGrade() * len * 0.9;
                y = anchor.pos().y + Math.max(-max, Math.min(max, gy - anchor.pos().y));
                y = Math.round(y * 2.0) / 2.0;
            }
        }
        return TrackPlanner.plan(net, anchor, new Vec3(end.x, y, end.z), yaw, false, lim);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (ctx.getLevel().isClientSide) {
            // côté client : la pose elle-même est faite par le serveur
            TrackPlannerItem.clientQuietUntil = ctx.getLevel().getGameTime() + 40;
            return InteractionResult.SUCCESS;
        }
        if (!(ctx.getPlayer() instanceof ServerPlayer player)
                || !(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.FAIL;
        RailManager mgr = RailManager.get();
        if (mgr == null || level.dimension() != Level.OVERWORLD) {
            player.displayClientMessage(Component.literal("Les voies ne se posent que dans l'Overworld pour l'instant"), true);
            return InteractionResult.FAIL;
        }
        Vec3 ground = TrackPlannerItem.groundOf(ctx.getLevel(), ctx.getClickedPos(), ctx.getClickedFace());
        // The heightmap lookup is passed as groundY so plan can follow the terrain at the
        // segment's end.
        TrackPlanner.Plan plan = plan(mgr.plannerView(), ground, player.getYRot(), length, mgr.limits(),
                (x, z) -> groundTop(level, x, z));
        if (!plan.ok()) {
            player.displayClientMessage(Component.literal("✖ " + plan.error()), true);
            return InteractionResult.FAIL;
        }
        TrackSegment seg = plan.segment();
        String terr = TrackPlannerItem.outsideTerritory(player, seg);
        if (terr != null) { player.displayClientMessage(Component.literal("✖ " + terr), true); return InteractionResult.FAIL; }
        // A non-null return is an error message; nothing is consumed in that case.
        String err = mgr.placeSegment(level, seg, player, true, false);
        if (err != null) {
            player.displayClientMessage(Component.literal("✖ " + err), true);
            return InteractionResult.FAIL;
        }
        // The stack shrinks only after placement succeeded, and never in creative (instabuild).
        if (!player.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        player.displayClientMessage(Component.literal("✔ Voie posée : " + TrackPlanner.describe(seg)
                + (plan.snappedEnd() ? "  (raccordée)" : "")), true);
        return InteractionResult.CONSUME;
    }

    /** Surface du sol en un point XZ quelconque (chargement du chunk requis) — NaN si non chargé. */
    public static double groundTop(Level level, double x, double z) {
        // floor before the cast so negative coordinates map to the right block: x = -0.5 gives -1,
        // not 0.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // >> 4 converts block coordinates to chunk coordinates, e.g. -1 becomes chunk -1; the
        // check avoids reading unloaded terrain.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
        // The server ignores leaves when finding the surface, while the client's heightmap counts
        // them.
        return level.getHeight(level.isClientSide
                ? Heightmap.Types.MOTION_BLOCKING : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(String.format("Voie droite de %.0f m, posée d'un coup (sans train de chantier)", length))
                .withStyle(ChatFormatting.AQUA));
        lines.add(Component.literal("Clic droit sur un bout de voie : la prolonge dans son axe").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Ailleurs : part du bloc visé, dans la direction du regard").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Remblai : bloc en main gauche (sinon gravier)").withStyle(ChatFormatting.GRAY));
    }
}
