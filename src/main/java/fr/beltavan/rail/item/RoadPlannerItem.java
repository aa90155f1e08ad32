/*
 * A two-click road planner whose state lives in the stack's custom data: a start anchor (position
 * plus horizontal direction), a road type ordinal and a yellow-lines flag. The first server-side
 * click on a block stores an anchor, possibly a branch off a road's side. The second asks
 * TrackPlanner for a segment, then either registers a plan for the paver or builds immediately.
 * After that, the next start is chained from the segment end unless the end snapped onto the
 * network. Sneak-use in the air clears the anchor or cycles the type, and a sneak-click on a block
 * with no anchor can delete a nearby plan.
 */
package fr.beltavan.rail.item;

import fr.beltavan.rail.core.RoadJunctions;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.server.RoadManager;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Traceur de routes : clic pour le départ, clic pour l'arrivée.
 *  En survie il pose des chantiers pour le finisseur routier, sinon la route
 *  est construite tout de suite. Sneak + clic dans le vide : annuler le tracé
 *  ou changer de gabarit. */
public class RoadPlannerItem extends Item {
    /** Côté client : heure de jeu jusqu'à laquelle un clic récent du traceur est signalé. */
    public static long clientQuietUntil;

    public RoadPlannerItem(Properties props) { super(props); }

    /**
     * Returns a copy, so changes reach the stack only once put writes them back. A stack without
     * custom data yields a fresh empty tag.
     */
    private static CompoundTag tag(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag();
    }

    /**
     * An empty tag removes the component instead of storing an empty one. This is the case, for
     * example, after clearing the anchor on a stack with no saved type.
     */
    private static void put(ItemStack stack, CompoundTag t) {
        if (t.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** Pose de l'amorce — null si aucune. */
    @Nullable
    public static TrackPlanner.Anchor startOf(ItemStack stack) {
        CompoundTag t = tag(stack);
        // The sx key marks whether an anchor exists. setStart writes all five anchor keys
        // together.
        if (!t.contains("sx")) return null;
        // Only dx and dz are stored. The direction is rebuilt with y=0 and normalised, giving a
        // horizontal unit vector.
        return new TrackPlanner.Anchor(new Vec3(t.getDouble("sx"), t.getDouble("sy"), t.getDouble("sz")),
                new Vec3(t.getDouble("dx"), 0, t.getDouble("dz")).normalize());
    }

    /** Gabarit mémorisé. Les gabarits hérités sont décalés de 4 vers leur
     *  équivalent courant. */
    public static RoadType typeOf(ItemStack stack) {
        CompoundTag t = tag(stack);
        // A stack with no saved type defaults to DEPARTEMENTALE.
        RoadType r = t.contains("road") ? RoadType.byId(t.getInt("road")) : RoadType.DEPARTEMENTALE;
        // A legacy type is replaced by the entry four ordinals later. For example, a legacy type
        // stored as 1 reads back as byId(5).
        return r.legacy ? RoadType.byId(r.ordinal() + 4) : r;
    }

    static void setStart(ItemStack stack, @Nullable TrackPlanner.Anchor a) {
        CompoundTag t = tag(stack);
        // All anchor keys are removed first, so null clears the anchor and a new anchor fully
        // replaces the old one. The road and yellow keys are untouched.
        for (String k : new String[]{"sx", "sy", "sz", "dx", "dz"}) t.remove(k);
        if (a != null) {
            t.putDouble("sx", a.pos().x);
            t.putDouble("sy", a.pos().y);
            t.putDouble("sz", a.pos().z);
            t.putDouble("dx", a.dir().x);
            t.putDouble("dz", a.dir().z);
        }
        put(stack, t);
    }

    /** Lignes jaunes mémorisées — champ indépendant du tracé. */
    public static boolean yellowOf(ItemStack stack) { return tag(stack).getBoolean("yellow"); }

    /** Libellé du gabarit courant, avec le détail des marquages hors gravier. */
    public static String label(ItemStack stack) {
        RoadType t = typeOf(stack);
        // Gravel types get no suffix. Other types append yellow or white lines depending on the
        // stored flag.
        return t.label + (t.gravel ? "" : (yellowOf(stack) ? " — lignes jaunes" : " — lignes blanches"));
    }

    static void setType(ItemStack stack, RoadType type, boolean yellow) {
        CompoundTag t = tag(stack);
        // Saved as the enum ordinal and read back through byId, so the saved value depends on the
        // enum's declaration order.
        t.putInt("road", type.ordinal());
        t.putBoolean("yellow", yellow);
        put(stack, t);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (ctx.getLevel().isClientSide) {
            // Client side only stamps game time plus 40 ticks and reports success. All planning
            // happens on the server.
            clientQuietUntil = ctx.getLevel().getGameTime() + 40;
            return InteractionResult.SUCCESS;
        }
        // Non-player or non-server contexts fail without a message.
        if (!(ctx.getPlayer() instanceof ServerPlayer player)
                || !(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.FAIL;
        RoadManager m = RoadManager.get();
        // A missing road manager is reported with the same Overworld message as a wrong dimension.
        if (m == null || level.dimension() != Level.OVERWORLD) {
            player.displayClientMessage(Component.literal(
                    "Les routes ne se tracent que dans l'Overworld pour l'instant"), true);
            return InteractionResult.FAIL;
        }
        ItemStack stack = ctx.getItemInHand();
        RoadType type = typeOf(stack);
        Vec3 ground = TrackPlanner.groundPoint(ctx.getClickedPos(), ctx.getClickedFace());
        TrackPlanner.Anchor start = startOf(stack);

        // With no anchor, sneaking first tries deletion. If nothing was removed and the result is
        // neither -2 nor non-negative, control falls through and a start anchor is placed instead.
        if (start == null && player.isShiftKeyDown()) {
            // Accroupi sans amorce : supprime le chantier visé, s'il y en a un.
            double len = m.removePlanNear(ground, player);
            // -2 marks a plan owned by another nation. A non-negative value is the removed length
            // in metres.
            if (len == -2) {
                player.displayClientMessage(Component.literal("✖ Ce chantier appartient à une autre nation"), true);
                return InteractionResult.FAIL;
            }
            if (len >= 0) {
                player.displayClientMessage(Component.literal(
                        String.format("Chantier routier supprimé (%.0f m)", len)), true);
                return InteractionResult.CONSUME;
            }
        }
        if (start == null) {
            // A new anchor is chosen from the aimed ground point and the player's yaw, and may
            // branch from a road side.
            TrackPlanner.Anchor a = startAnchor(m.view(), m.snapRoads(), ground, type, player.getYRot());
            setStart(stack, a);
            // Amorce décalée du point visé et loin d'une extrémité : embranchement.
            boolean branch = a.pos().distanceToSqr(ground) > 1e-6
                    && m.view().endpointNear(ground, 2.5) == null;
            player.displayClientMessage(Component.literal((branch
                    ? "Départ en embranchement (" : "Départ posé (") + label(stack)
                    + "). Vise l'arrivée et clic droit."), true);
            return InteractionResult.CONSUME;
        }
        // Computed before planning. A non-null side makes the segment end on a road's side, and
        // the message then says carrefour.
        TrackPlanner.Endpoint side = sideEnd(m.view(), m.snapRoads(), ground, start, type);
        // The sneak state is forwarded for the second click, which the tooltip describes as an
        // arrival along the view axis.
        TrackPlanner.Plan plan = TrackPlanner.plan(
                m.view(), start, ground, player.getYRot(), player.isShiftKeyDown(),
                RoadManager.limits(type), side);
        if (!plan.ok()) {
            player.displayClientMessage(Component.literal("✖ " + plan.error()), true);
            return InteractionResult.FAIL;
        }
        // Whether the player must use the paver decides between registering a plan and building at
        // once.
        boolean planOnly = RoadManager.paverRequired(player);
        boolean yellow = yellowOf(stack);
        String err = planOnly ? m.addPlan(level, plan.segment(), type, yellow, player)
                : m.buildNow(level, plan.segment(), type, yellow, player);
        // In plan mode any error fails. When building at once, an error starting with "Construite"
        // is not a failure: it is kept and later shown in yellow via §e.
        if (err != null && (planOnly || !err.startsWith("Construite"))) {
            player.displayClientMessage(Component.literal("✖ " + err), true);
            return InteractionResult.FAIL;
        }
        TrackSegment seg = plan.segment();
        // Arrivée raccordée : plus d'amorce ; sinon on repart de l'arrivée.
        setStart(stack, plan.snappedEnd() ? null : new TrackPlanner.Anchor(seg.p3, seg.dirB()));
        String desc = TrackPlanner.describe(seg);
        // lastTunnelMeters is read from the manager after addPlan. In plan mode, a positive value
        // switches to the tunnel message with its length rounded to whole metres.
        player.displayClientMessage(Component.literal((planOnly
                ? (m.lastTunnelMeters > 0
                        ? String.format("✔ Chantier routier : %s — §d⛰ dont %.0f m de tunnel : le tunnelier routier creuse d'abord, puis le finisseur", desc, m.lastTunnelMeters)
                        : "✔ Chantier routier : " + desc + " — amène un finisseur et passe en mode chantier (M)")
                : (err != null ? "§e" + err : "✔ Route construite : " + desc))
                + (side != null ? "  (carrefour)" : plan.snappedEnd() ? "  (raccordée)"
                        : "  — clic suivant pour continuer")), true);
        return InteractionResult.CONSUME;
    }

    /** Point de départ : en embranchement si la visée est en bordure d'une route
     *  et loin d'une extrémité, sinon le départ classique du traceur. */
    public static TrackPlanner.Anchor startAnchor(TrackPlanner.NetView view, Collection<RoadJunctions.Road> roads,
                                                  Vec3 ground, RoadType type, double yaw) {
        // A side start is tried only when no endpoint is within 2.5 blocks. If sideStart finds
        // nothing, the regular planner start is used.
        if (view.endpointNear(ground, 2.5) == null) {
            TrackPlanner.Anchor a = RoadJunctions.sideStart(roads, ground, type.halfWidth(), yaw);
            if (a != null) return a;
        }
        return TrackPlanner.start(view, ground, yaw);
    }

    /** Arrivée sur le côté d'une route (carrefour). Jamais près d'une extrémité :
     *  null dans ce cas. */
    @Nullable
    public static TrackPlanner.Endpoint sideEnd(TrackPlanner.NetView view, Collection<RoadJunctions.Road> roads,
                                   Vec3 ground, TrackPlanner.Anchor start, RoadType type) {
        // Uses the same 2.5-block radius as startAnchor, so an aim near an endpoint never turns
        // into a side junction.
        if (view.endpointNear(ground, 2.5) != null) return null;
        return RoadJunctions.sideEnd(roads, ground, start, type.halfWidth());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking the use passes, leaving block clicks to useOn.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        if (level.isClientSide) {
            clientQuietUntil = level.getGameTime() + 40;
        } else if (startOf(stack) != null) {
            setStart(stack, null);
            player.displayClientMessage(Component.literal("Tracé annulé"), true);
        } else {
            // Cycle : lignes blanches → jaunes → gabarit suivant (gravier : gabarit suivant directement).
            RoadType t = typeOf(stack);
            boolean y = yellowOf(stack);
            // Non-gravel with white lines switches to yellow on the same type. Yellow, or any
            // gravel type, moves to the next type with white lines.
            if (t.gravel || y) { t = t.next(); y = false; } else y = true;
            setType(stack, t, y);
            player.displayClientMessage(Component.literal("Gabarit : " + label(stack)
                    + (t.gravel ? "" : "  · chaussée " + t.width + " blocs")), true);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Amorce posée : reflet. */
    @Override
    public boolean isFoil(ItemStack stack) { return startOf(stack) != null; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // The label is read from the stack, so the tooltip follows the type and line colour stored
        // on that stack.
        lines.add(Component.literal("Gabarit : " + label(stack)).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Clic : départ, puis arrivée (aperçu fantôme)").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic : arrivée dans l'axe du regard").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic dans le vide : annuler / changer de gabarit").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic sur un chantier : le supprimer").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Clic sur le côté d'une route : carrefour / bretelle").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Survie : chantier pour le finisseur routier").withStyle(ChatFormatting.YELLOW));
    }
}
