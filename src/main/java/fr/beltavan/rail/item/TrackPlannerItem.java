package fr.beltavan.rail.item;

import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Planificateur de voie : on vise le sol, premier clic = départ, second clic = arrivée
 * (jusqu'à 96 m). On peut aussi maintenir le clic et relâcher sur l'arrivée.
 *
 * Le départ et les réglages (remblai, voie double) sont mémorisés dans les données de
 * l'objet. En survie, le tracé devient un chantier pour le train de travaux.
 */
public class TrackPlannerItem extends Item {

    /** Temps de jeu (côté client) jusqu'auquel le planificateur reste au calme après un clic. */
    public static long clientQuietUntil;

    /** Portée de visée, en blocs. */
    public static final double REACH = 96.0;
    /** Durée minimale de maintien (ticks) pour qu'un relâchement vise l'arrivée. */
    public static final int DRAG_TICKS = 6;

    public TrackPlannerItem(Properties props) {
        super(props);
    }

    /** Départ planifié mémorisé sur l'objet, ou null. */
    @Nullable
    public static TrackPlanner.Anchor startOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (!tag.contains("sx")) return null;
        return new TrackPlanner.Anchor(new Vec3(tag.getDouble("sx"), tag.getDouble("sy"), tag.getDouble("sz")),
                new Vec3(tag.getDouble("dx"), 0, tag.getDouble("dz")).normalize(), tag.getBoolean("sfree"));
    }

    /** Remblai actif ? Désactivé : les trous restent en pont. */
    public static boolean fillEnabled(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null || !data.copyTag().getBoolean("nofill");
    }

    /** Mode voie double ? */
    public static boolean doubleMode(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean("double");
    }

    /** Demi-entraxe mémorisé au départ en voie double (2,1 par défaut). */
    public static double halfOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        double h = data == null ? 0 : data.copyTag().getDouble("sh");
        return h > 0.5 ? h : 2.1;
    }

    /** Remplace le mode (remblai / voie double) sans toucher au départ en cours. */
    static void setMode(ItemStack stack, boolean fill, boolean dbl) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (fill) tag.remove("nofill"); else tag.putBoolean("nofill", true);
        if (dbl) tag.putBoolean("double", true); else tag.remove("double");
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    static void setStart(ItemStack stack, @Nullable TrackPlanner.Anchor a) { setStart(stack, a, 0); }

    static void setStart(ItemStack stack, @Nullable TrackPlanner.Anchor a, double half) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        for (String key : new String[]{"sx", "sy", "sz", "dx", "dz", "sh", "sfree"}) tag.remove(key);
        if (half > 0) tag.putDouble("sh", half);
        if (a != null) {
            tag.putDouble("sx", a.pos().x);
            tag.putDouble("sy", a.pos().y);
            tag.putDouble("sz", a.pos().z);
            tag.putDouble("dx", a.dir().x);
            tag.putDouble("dz", a.dir().z);
            if (a.free()) tag.putBoolean("sfree", true);
        }
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    static void setFill(ItemStack stack, boolean on) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (on) tag.remove("nofill"); else tag.putBoolean("nofill", true);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // client : la pose est faite par le serveur ; sans départ, le clic au sol
        // commence aussi le maintien (relâcher vise l'arrivée).
        if (ctx.getLevel().isClientSide) {
            clientQuietUntil = ctx.getLevel().getGameTime() + 40;
            if (startOf(ctx.getItemInHand()) == null && !ctx.getPlayer().isShiftKeyDown()) {
                ctx.getPlayer().startUsingItem(ctx.getHand());
            }
            return InteractionResult.SUCCESS;
        }
        if (!(ctx.getPlayer() instanceof ServerPlayer player)
                || !(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.FAIL;
        boolean wasFree = startOf(ctx.getItemInHand()) == null && !player.isShiftKeyDown();
        InteractionResult result = act(ctx.getItemInHand(), player, level,
                groundOf(level, ctx.getClickedPos(), ctx.getClickedFace()));
        // départ posé par ce clic : le maintien continue, le relâchement visera l'arrivée
        if (wasFree && startOf(ctx.getItemInHand()) != null) player.startUsingItem(ctx.getHand());
        return result;
    }

    /** Logique de clic sur le point de sol {@code ground} (commune au clic et au relâchement). */
    private InteractionResult act(ItemStack stack, ServerPlayer player, ServerLevel level, Vec3 ground) {
        RailManager mgr = RailManager.get();
        if (mgr == null || level.dimension() != Level.OVERWORLD) {
            msg(player, "Les voies ne se posent que dans l'Overworld pour l'instant", true);
            return InteractionResult.FAIL;
        }
        TrackPlanner.Anchor start = startOf(stack);

        // accroupi sans départ : supprimer le tracé planifié visé
        if (start == null && player.isShiftKeyDown()) {
            double len = mgr.removePlanNear(ground);
            if (len >= 0) {
                msg(player, String.format("Tracé planifié supprimé (%.0f m)", len), true);
                return InteractionResult.CONSUME;
            }
        }

        if (doubleMode(stack)) {
            return useDouble(stack, player, level, mgr, ground, start);
        }

        // départ : sur le flanc d'une voie existante, départ en aiguillage ; sinon départ normal
        if (start == null) {
            TrackPlanner.Anchor side = TrackPlanner.sideStart(mgr.trackNet, ground, player.getYRot());
            TrackPlanner.Anchor anchor = side != null ? side
                    : TrackPlanner.start(mgr.plannerView(), ground, player.getYRot());
            setStart(stack, anchor);
            msg(player, side != null
                    ? "Départ en aiguillage sur cette voie. Vise l'arrivée (jusqu'à 96 m) : clic, ou relâche si tu as glissé."
                    : "Départ posé. Vise l'arrivée (jusqu'à 96 m) : clic, ou maintiens et relâche (sneak : arrivée dans l'axe du regard).", true);
            return InteractionResult.CONSUME;
        }

        // arrivée : sur le flanc d'une voie, le tracé s'y branche (aiguillage)
        TrackPlanner.Endpoint sideEnd = TrackPlanner.sideEnd(mgr.trackNet, ground, start);
        TrackPlanner.Plan plan = TrackPlanner.planRail(mgr.plannerView(), start, ground, player.getYRot(),
                player.isShiftKeyDown(), mgr.limits(), sideEnd);
        if (!plan.ok()) {
            msg(player, "✖ " + plan.error(), true);
            return InteractionResult.FAIL;
        }
        // chaque pièce du tracé doit rester en territoire autorisé
        for (TrackSegment part : plan.parts()) {
            String terr = TrackPlannerItem.outsideTerritory(player, part);
            if (terr != null) { msg(player, "✖ " + terr, true); return InteractionResult.FAIL; }
        }
        boolean planOnly = RailManager.workTrainRequired(player);
        String nation = NationsHook.get().nationOf(player);
        TrackSegment last = null;
        boolean tunnel = false;
        for (TrackSegment part : plan.parts()) {
            String err = planOnly ? mgr.addPlan(level, part, player, fillEnabled(stack), nation)
                    : mgr.placeSegment(level, part, player, fillEnabled(stack));
            if (err != null) {
                if (last != null) setStart(stack, new TrackPlanner.Anchor(last.p3, last.dirB())); // posé jusqu'au virage
                msg(player, "✖ " + err + (last != null ? " (posé jusqu'au virage)" : ""), true);
                return last != null ? InteractionResult.CONSUME : InteractionResult.FAIL;
            }
            tunnel |= planOnly && mgr.lastPlanTunnel;
            last = part;
        }
        // raccordé : le tracé est fini ; sinon le clic suivant repart du bout posé
        setStart(stack, (plan.snappedEnd()) ? null : new TrackPlanner.Anchor(last.p3, last.dirB()));
        String what = TrackPlanner.describe(plan);
        String tail = sideEnd != null && plan.snappedEnd() ? "  (aiguillage : pose un levier d'aiguillage à côté)"
                : plan.snappedEnd() ? "  (raccordée)" : "  — clic suivant pour continuer";
        msg(player, planOnly
                ? ((tunnel ? "⛏ Tunnel planifié : " : "✔ Tracé planifié : ") + what
                + (tunnel ? " — un train tunnelier doit venir le creuser" : " — un train de travaux doit venir le construire") + tail)
                : "✔ Voie posée : " + what + tail, true);
        return InteractionResult.CONSUME;
    }

    /** Point de sol visé à distance (jusqu'à {@link #REACH}), ou null si aucun bloc n'est visé. */
    @Nullable
    public static Vec3 farGround(Player p) {
        HitResult hit = p.pick(REACH, 1.0f, false);
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            return groundOf(p.level(), block.getBlockPos(), block.getDirection());
        }
        return null;
    }

    /** Point de sol visé ; sur un bloc de voie, le centre de ce bloc. */
    public static Vec3 groundOf(Level level, BlockPos pos, Direction face) {
        if (level.getBlockState(pos).getBlock() instanceof TrackBlock) {
            return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
        return TrackPlanner.groundPoint(pos, face);
    }

    // ---------- Maintien du clic : relâcher vise l'arrivée ----------

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE; // pas d'animation pendant le maintien
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // un maintien trop court ne fait rien ; sinon le relâchement vise l'arrivée
        int used = getUseDuration(stack, entity) - timeLeft;
        if (used < DRAG_TICKS || !(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel sl)) return;
        if (startOf(stack) == null) return;
        Vec3 g = farGround(player);
        if (g == null) {
            msg(player, "Vise le sol pour l'arrivée (jusqu'à 96 m)", true);
            return;
        }
        act(stack, player, sl, g);
    }

    /** Première case du tracé hors des territoires accessibles (null si tout va). */
    @Nullable
    static String outsideTerritory(ServerPlayer player, TrackSegment s) {
        NationsHook nations = NationsHook.get();
        for (Vec3 p : s.sample(8)) {
            BlockPos tile = BlockPos.containing(p);
            if (!nations.canBuildAt(player, tile))
                return "Territoire d'une autre nation (" + tile.getX() + " " + tile.getZ() + ")";
        }
        return null;
    }

    /** Départ puis arrivée en voie double : le demi-entraxe est mémorisé au départ (sh). */
    private InteractionResult useDouble(ItemStack stack, ServerPlayer player, ServerLevel level,
                                        RailManager mgr, Vec3 ground, @Nullable TrackPlanner.Anchor start) {
        if (start == null) {
            TrackPlanner.PairAnchor pair = TrackPlanner.pairStart(mgr.plannerView(), ground, player.getYRot());
            setStart(stack, pair.axis(), pair.half());
            msg(player, "Départ de VOIE DOUBLE posé (entraxe "
                    + String.format("%.1f", pair.half() * 2) + " m). Vise l'arrivée et clic droit.", true);
            return InteractionResult.CONSUME;
        }
        double half = halfOf(stack);
        TrackPlanner.PairAnchor pa = new TrackPlanner.PairAnchor(start, half);
        TrackPlanner.Plan plan = TrackPlanner.planDouble(mgr.plannerView(), pa, ground, player.getYRot(),
                player.isShiftKeyDown(), mgr.limits());
        if (!plan.ok()) {
            msg(player, "✖ " + plan.error(), true);
            return InteractionResult.FAIL;
        }
        boolean planOnly = RailManager.workTrainRequired(player);
        String nation = NationsHook.get().nationOf(player);
        TrackSegment seg = plan.segment();
        // chacune des deux voies doit rester en territoire autorisé
        for (TrackSegment part : TrackPlanner.pair(seg, half)) {
            String terr = TrackPlannerItem.outsideTerritory(player, part);
            if (terr != null) { msg(player, "✖ " + terr, true); return InteractionResult.FAIL; }
        }
        String err = planOnly ? mgr.addPlanDouble(level, seg, half, player, fillEnabled(stack), nation)
                : mgr.placeDouble(level, seg, half, player, fillEnabled(stack));
        if (err != null) {
            msg(player, "✖ " + err, true);
            return InteractionResult.FAIL;
        }
        setStart(stack, (plan.snappedEnd()) ? null : new TrackPlanner.Anchor(seg.p3, seg.dirB()), half);
        String what = planOnly
                ? ((mgr.lastPlanTunnel ? "⛏ Tunnel à voie double planifié : " : "✔ Voie double planifiée : ")
                + TrackPlanner.describe(seg) + (mgr.lastPlanTunnel
                ? " — un train tunnelier creusera un seul grand tube" : " — le train de travaux posera les deux voies"))
                : "✔ Voie double posée : " + TrackPlanner.describe(seg);
        msg(player, what + (plan.snappedEnd() ? "  (raccordée)" : "  — clic suivant pour continuer"), true);
        return InteractionResult.CONSUME;
    }

    // ---------- Clic dans le vide : visée lointaine (jusqu'à 96 m) ----------

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            // accroupi : avec un départ en cours, l'annuler ; sinon changer de mode
            if (level.isClientSide) clientQuietUntil = level.getGameTime() + 40;
            else if (startOf(stack) != null) { setStart(stack, null); msg(player, "Pose de voie annulée", true); }
            else {
                // cycle simple/double × remblai : simple+remblai → simple+pont →
                // double+remblai → double+pont
                boolean fill = fillEnabled(stack);
                boolean dbl = doubleMode(stack);
                int mode = (dbl ? 2 : 0) + (fill ? 0 : 1);
                mode = (mode + 1) % 4;
                fill = mode % 2 == 0; dbl = mode >= 2;
                setMode(stack, fill, dbl);
                msg(player, (dbl ? "Voie DOUBLE" : "Voie simple") + " · " + (fill
                        ? "remblai ACTIVÉ (bloc en main gauche, sinon gravier)"
                        : "remblai DÉSACTIVÉ (pont au-dessus du vide)"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // sans bloc visé à portée : rien à faire (PASS), côté client comme serveur
        if (level.isClientSide) {
            clientQuietUntil = level.getGameTime() + 40;
            if (farGround(player) == null) return InteractionResultHolder.pass(stack);
            if (startOf(stack) == null) player.startUsingItem(hand); // sans départ : commencer le maintien
            return InteractionResultHolder.success(stack);
        }
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResultHolder.pass(stack);
        Vec3 g = farGround(sp);
        if (g == null) return InteractionResultHolder.pass(stack);
        boolean wasFree = startOf(stack) == null;
        act(stack, sp, sl, g);
        if (wasFree && startOf(stack) != null) sp.startUsingItem(hand); // départ posé : le relâchement visera l'arrivée
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return startOf(stack) != null; // brille tant qu'un départ est mémorisé
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Clic : départ, puis arrivée (aperçu fantôme), jusqu'à 96 m").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Ou maintiens le clic, glisse et relâche (façon Transport Fever)").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Depuis une voie : virage puis ligne droite ; raccord à 4 m près").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic : arrivée dans l'axe du regard").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Clic au milieu d'une voie : embranchement (aiguillage)").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + clic dans le vide : annuler / mode (simple, double, remblai)").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Mode : " + (doubleMode(stack) ? "voie double (entraxe 4,2 m)" : "voie simple"))
                .withStyle(doubleMode(stack) ? ChatFormatting.AQUA : ChatFormatting.WHITE));
        lines.add(Component.literal("Survie : trace un chantier pour le train de travaux").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Sneak + clic sur un tracé (sans départ) : le supprimer").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Remblai : " + (fillEnabled(stack) ? "activé (bloc en main gauche)" : "désactivé"))
                .withStyle(fillEnabled(stack) ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    static void msg(Player player, String text, boolean bar) {
        player.displayClientMessage(Component.literal(text), bar);
    }
}
