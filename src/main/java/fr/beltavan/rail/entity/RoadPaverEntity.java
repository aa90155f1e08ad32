package fr.beltavan.rail.entity;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RoadManager;
import fr.beltavan.rail.server.RoadWorks;
import fr.beltavan.rail.server.WorkChunks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finisseur routier à chenilles. On le conduit au clavier (Z/S/Q/D) ; en mode
 * chantier (touche M), il rejoint le chantier de route le plus proche, le
 * construit colonne par colonne avec les matériaux de sa trémie (terrassement
 * puis enrobé, remblai, colorants, glissières), dit ce qui manque, et fait du
 * chantier achevé une route.
 *
 * <p>Le tunnelier routier ({@link RoadheaderEntity}) en hérite : conduite,
 * caisse, démontage, nation ; il remplace le travail du mode chantier.</p>
 */
public class RoadPaverEntity extends Entity {

    private static final EntityDataAccessor<Boolean> AUTO =
            SynchedEntityData.defineId(RoadPaverEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.defineId(RoadPaverEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> SCREED =
            SynchedEntityData.defineId(RoadPaverEntity.class, EntityDataSerializers.FLOAT);

    /** Commandes du conducteur {avant, gauche}, lues au tick client ; posées par ClientEvents. */
    public static Supplier<float[]> clientInput;

    /** Vitesse en marche avant et en marche arrière (blocs par tick), virage (degrés par tick). */
    private static final double SPEED = 0.16, REVERSE = 0.08;
    private static final float TURN = 3.0F;
    /** Distance entre le point d'attache et la table de pose, à l'arrière. */
    private static final double SCREED_BEHIND = 2.5;
    /** Colonnes posées au maximum par tick serveur. */
    private static final int OPS_PER_TICK = 48;

    /** Trémie : enrobé, remblai, colorants, glissières ; les déblais y sont rangés. */
    public final SimpleContainer box = new SimpleContainer(54);

    /** Nation propriétaire ; vide = tout le monde. */
    private String nation = "";
    /** Prochain tick où un message d'état peut partir. */
    protected int nextMsg;
    /** Prochain tick où l'avancement est synchronisé aux clients. */
    protected int nextSync;

    /** Id du chantier en cours ; -1 = libre. */
    private int planId = -1;
    /** Index de la prochaine colonne à poser ; -1 = à recalculer. */
    private int cursor = -1;
    /** Compteur de peinture du chantier (1 = blanc, 2 = jaune), voir {@link RoadWorks#pave}. */
    private int[] paint = new int[3];

    public RoadPaverEntity(EntityType<? extends RoadPaverEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(AUTO, false);
        b.define(WORKING, false);
        b.define(SCREED, 2.5F);
    }

    // ── État ────────────────────────────────────────────────────────────────

    public boolean auto() { return entityData.get(AUTO); }

    public boolean working() { return entityData.get(WORKING); }

    /** Largeur de la route en cours (la table de pose s'y règle). */
    public float screedWidth() { return entityData.get(SCREED); }

    public void setAuto(boolean on) {
        entityData.set(AUTO, on);
        if (!on) {
            setWorking(false);
            noPhysics = false;
            cursor = -1;
        }
    }

    protected void setWorking(boolean on) {
        if (entityData.get(WORKING) != on) entityData.set(WORKING, on);
    }

    public void setNation(@Nullable String n) { this.nation = n == null ? "" : n; }

    // ── Ce qui change avec l'engin ──────────────────────────────────────────

    protected String vehicleName() { return "Ce finisseur"; }

    protected Component boxTitle() {
        return Component.literal("Finisseur — trémie : enrobé, remblai, colorants, glissières");
    }

    protected String driveHelp() { return "Finisseur : Z/S avancer-reculer, Q/D tourner, M mode chantier, sneak + clic : trémie"; }

    protected String autoHelp() { return "§6Mode chantier : le finisseur rejoint le chantier de route le plus proche et le construit"; }

    protected ItemStack dropItem() { return new ItemStack(ModBlocks.ROAD_PAVER.get()); }

    /** Place du conducteur {latéral, hauteur, avant}, dans le repère de l'engin. */
    protected double[] seat() { return new double[]{0.62, 1.15, 0.05}; }

    /** Fumée d'échappement et vapeur de l'enrobé sous la table de pose. */
    protected void clientFx() {
        double yr = Math.toRadians(getYRot());
        double fx = -Math.sin(yr), fz = Math.cos(yr), rx = Math.cos(yr), rz = Math.sin(yr);
        if (tickCount % 4 == 0)
            level().addParticle(ParticleTypes.SMOKE, getX() - rx * 0.72 - fx * 1.58, getY() + 3.25,
                    getZ() - rz * 0.72 - fz * 1.58, 0, 0.05, 0);
        double half = Math.max(2.5, screedWidth()) / 2;
        double l = (random.nextDouble() * 2 - 1) * half;
        level().addParticle(ParticleTypes.CLOUD, getX() + rx * l - fx * SCREED_BEHIND, getY() + 0.3,
                getZ() + rz * l - fz * SCREED_BEHIND, 0, 0.02, 0);
    }

    /** Un chantier est en cours (les secteurs autour de l'engin restent chargés). */
    protected boolean hasJob() { return planId >= 0; }

    // ── Messages ────────────────────────────────────────────────────────────

    /** Message d'état en barre d'action, au conducteur ou aux joueurs proches ; au plus un par seconde. */
    protected void status(String msg) {
        if (level().isClientSide || tickCount < nextMsg) return;
        nextMsg = tickCount + 20;
        Component c = Component.literal(msg);
        if (getFirstPassenger() instanceof ServerPlayer sp) {
            sp.displayClientMessage(c, true);
            return;
        }
        for (Player p : level().players())
            if (p.distanceToSqr(this) < 24 * 24) p.displayClientMessage(c, true);
    }

    /** Arrêt sur erreur : obstacle, ou matériau qui manque dans la trémie. */
    protected void blocked(String err) {
        setWorking(false);
        status(err.startsWith("obstacle")
                ? "§c⛔ Finisseur arrêté — " + err + " : retire-le pour continuer."
                : "§c⛔ Finisseur arrêté — il manque : " + err + ". Remplis la trémie (sneak + clic droit).");
    }

    // ── Nation ──────────────────────────────────────────────────────────────

    /** Comme pour les chantiers : libre sans nation, sinon gestionnaire ou membre de la nation. */
    private boolean canUse(ServerPlayer p) {
        NationsHook h = NationsHook.get();
        return nation.isEmpty() || h.canManage(p, nation) || nation.equals(h.nationOf(p));
    }

    private void deny(ServerPlayer p) {
        p.displayClientMessage(Component.literal(
                vehicleName() + " appartient à " + NationsHook.get().displayName(nation)), true);
    }

    /** Touche M du conducteur : mode chantier ou conduite. */
    public void toggleAuto(ServerPlayer sp) {
        if (!canUse(sp)) {
            deny(sp);
            return;
        }
        setAuto(!auto());
        sp.displayClientMessage(Component.literal(auto() ? autoHelp()
                : hasJob() ? "§7Mode chantier suspendu — " + driveHelp() : "§7Conduite manuelle — " + driveHelp()), true);
    }

    // ── Trémie ──────────────────────────────────────────────────────────────

    /** Les matériaux de la trémie, pour {@link RoadWorks}. */
    protected RoadWorks.Materials materials() {
        return new RoadWorks.Materials() {
            @Override public int count(Item item) { return box.countItem(item); }

            @Override public void take(Item item, int count) { box.removeItemType(item, count); }

            @Override @Nullable public Item anyFill() {
                for (int i = 0; i < box.getContainerSize(); i++) {
                    ItemStack st = box.getItem(i);
                    if (!st.isEmpty() && RoadWorks.fillItems().contains(st.getItem())) return st.getItem();
                }
                return null;
            }

            /** Les déblais de remblai sont gardés jusqu'à ROAD_SPOIL_MAX ; le surplus est évacué. */
            @Override public void spoil(ItemStack stack) {
                if (!RoadWorks.fillItems().contains(stack.getItem())) return;
                int kept = 0;
                for (Item it : RoadWorks.fillItems()) kept += box.countItem(it);
                int room = RailConfig.ROAD_SPOIL_MAX.get() - kept;
                if (room <= 0) return;
                box.addItem(stack.copyWithCount(Math.min(room, stack.getCount())));
            }
        };
    }

    // ── Conduite ────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (working()) clientFx();
            if (!auto() && isControlledByLocalInstance()) {
                float[] in = clientInput != null ? clientInput.get() : null;
                drive(in == null ? 0 : in[0], in == null ? 0 : in[1]);
            }
            return;
        }
        if (auto()) {
            autoTick();
            if (hasJob() && tickCount % 20 == 0 && level() instanceof ServerLevel sl)
                WorkChunks.keep(sl, position(), 1);
        } else if (getControllingPassenger() == null) {
            drive(0, 0);
        }
    }

    /** Un pas de conduite : {@code forward} avant/arrière, {@code turn} positif vers la gauche ; gravité comprise. */
    protected void drive(float forward, float turn) {
        if (turn != 0) setYRot(getYRot() - turn * TURN); // chenilles : on tourne aussi sur place
        double yr = Math.toRadians(getYRot());
        double v = forward > 0 ? forward * SPEED : forward * REVERSE;
        double vy = onGround() ? 0 : getDeltaMovement().y - 0.08;
        setDeltaMovement(-Math.sin(yr) * v, vy, Math.cos(yr) * v);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().multiply(1, 0.98, 1));
    }

    @Override
    public float maxUpStep() { return 1.0F; }

    // ── Mode chantier ───────────────────────────────────────────────────────

    /** Mode chantier : trouver un chantier à portée, le poser colonne par colonne, l'achever. */
    protected void autoTick() {
        RoadManager m = RoadManager.get();
        if (m == null || !(level() instanceof ServerLevel sl) || sl != m.level()) {
            status("§cLe finisseur ne travaille que dans l'Overworld");
            return;
        }
        RoadPlan p = planId >= 0 ? m.plan(planId) : null;
        if (p == null) {
            setWorking(false);
            planId = -1;
            noPhysics = false;
            drive(0, 0);
            if (tickCount % 10 != 0) return;
            // Recherche depuis la table de pose, à l'arrière : un court chantier qui suit celui achevé passe d'abord.
            double yr = Math.toRadians(getYRot());
            Vec3 screed = position().add(Math.sin(yr) * SCREED_BEHIND, 0, -Math.cos(yr) * SCREED_BEHIND);
            RoadManager.Work w = m.findWork(screed, RailConfig.ROAD_REACH.get());
            if (w == null) {
                status(String.format("§eAucun chantier de route à moins de %.0f blocs (trace-le au gabarit routier)",
                        RailConfig.ROAD_REACH.get()));
                return;
            }
            RoadPlan wp = w.plan();
            if (!wp.nation.isEmpty() && !nation.isEmpty() && !wp.nation.equals(nation)) {
                status("§eLe chantier le plus proche appartient à " + NationsHook.get().displayName(wp.nation));
                return;
            }
            boolean fromStart = w.fromStart();
            if (w.splitAt() >= 0) {
                // Posé au milieu d'un chantier : coupé là, on part dans le sens où l'engin regarde.
                RoadPlan[] two = m.splitPlan(wp, w.splitAt());
                Vec3 t = wp.seg.tangentAt(w.splitAt());
                fromStart = -Math.sin(yr) * t.x + Math.cos(yr) * t.z >= 0;
                wp = fromStart ? two[1] : two[0];
            }
            m.begin(wp, fromStart);
            p = wp;
            planId = p.id();
            cursor = -1;
            paint = new int[3];
            entityData.set(SCREED, (float) p.type.width);
        }

        List<RoadLayout.Column> cols = m.columns(p);
        double len = p.seg.length();
        if (cursor < 0) {
            cursor = 0;
            while (cursor < cols.size() && RoadManager.key(p, cols.get(cursor)) < p.done - 1e-9) cursor++;
        }

        Vec3 target = pathPoint(p, p.done + SCREED_BEHIND);
        float wantYaw = yawAt(p, p.done);
        double dx = target.x - getX(), dz = target.z - getZ(), dist = Math.hypot(dx, dz);
        if (dist > 0.7 || Math.abs(target.y - getY()) > 1.2) {
            noPhysics = true;
            double step = Math.min(0.2, dist);
            float travelYaw = dist > 0.05 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : wantYaw;
            setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees((dist < 2.5 ? wantYaw : travelYaw) - getYRot()), -6f, 6f));
            setPos(getX() + dx / Math.max(dist, 1e-6) * step,
                    getY() + Mth.clamp(target.y - getY(), -0.25, 0.25),
                    getZ() + dz / Math.max(dist, 1e-6) * step);
            setWorking(false);
            status(String.format("§6Mode chantier : en route vers le chantier (%.0f m)", dist));
            return;
        }

        noPhysics = true;
        double nd = Math.min(len, p.done + RailConfig.ROAD_BUILD_RATE.get() / 20.0);
        double lim = nd >= len - 1e-6 ? Double.MAX_VALUE / 4 : nd;
        RoadWorks.Materials mat = materials();
        RoadLayout.Params prm = RoadWorks.params(p);
        int ops = OPS_PER_TICK;
        while (cursor < cols.size() && RoadManager.key(p, cols.get(cursor)) <= lim && ops-- > 0) {
            RoadLayout.Column c = cols.get(cursor);
            if (!level().hasChunk(c.x() >> 4, c.z() >> 4)) {
                status("§eChantier en attente : la suite n'est pas chargée");
                setWorking(false);
                return;
            }
            String err = RoadWorks.earthwork(level(), c, prm, mat);
            if (err == null) err = RoadWorks.pave(level(), c, p.type, p.yellow, mat, paint);
            if (err != null) {
                blocked(err);
                return;
            }
            cursor++;
        }
        if (cursor < cols.size() && RoadManager.key(p, cols.get(cursor)) <= lim) {
            setWorking(true); // colonnes restantes pour ce pas : au tick suivant
            return;
        }
        boolean sync = tickCount >= nextSync;
        if (sync) nextSync = tickCount + 40;
        m.progress(p, nd, sync);

        Vec3 at = pathPoint(p, nd + SCREED_BEHIND);
        setYRot(wantYaw);
        setPos(at.x, at.y, at.z);
        setWorking(true);
        if (nd >= len) {
            m.finish(p);
            LogUtils.getLogger().info("[route] chantier #{} posé par le finisseur : {} m de {}",
                    p.id(), Math.round(len), p.type.label);
            planId = -1;
            cursor = -1;
            noPhysics = false;
            nextMsg = 0;
            status(String.format("§a✔ Route posée (%.0f m, %s). Le finisseur cherche la suite…", len, p.type.label));
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_USE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.2F);
            return;
        }
        status(String.format("§6Chantier %s : %.1f / %.0f m  §7· enrobé %d · remblai %d",
                p.type.label, nd, len, box.countItem(RoadWorks.surfaceItem(p.type)), fillCount()));
    }

    private int fillCount() {
        int n = 0;
        for (Item it : RoadWorks.fillItems()) n += box.countItem(it);
        return n;
    }

    /** Point de l'axe à la clé d'avancée {@code d}, prolongé en ligne droite au-delà des bouts, à hauteur de chaussée. */
    private static Vec3 pathPoint(RoadPlan p, double d) {
        double len = p.seg.length();
        double s = p.fromStart ? d : len - d;
        double cs = Mth.clamp(s, 0, len);
        Vec3 q = p.seg.posAt(cs);
        if (s != cs) {
            Vec3 t = p.seg.tangentAt(cs);
            q = q.add(new Vec3(t.x, 0, t.z).normalize().scale(s - cs));
        }
        return new Vec3(q.x, RoadLayout.quantize(q.y, p.steps), q.z);
    }

    /** Cap dans le sens de pose, en degrés MC. */
    private static float yawAt(RoadPlan p, double d) {
        double len = p.seg.length();
        Vec3 t = p.seg.tangentAt(Mth.clamp(p.fromStart ? d : len - d, 0, len));
        if (!p.fromStart) t = t.reverse();
        return (float) Math.toDegrees(Math.atan2(-t.x, t.z));
    }

    // ── Joueur ──────────────────────────────────────────────────────────────

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (!canUse(sp)) {
            deny(sp);
            return InteractionResult.CONSUME;
        }
        if (player.isSecondaryUseActive()) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, pl) -> new ChestMenu(MenuType.GENERIC_9x6, id, inv, box, 6), boxTitle()));
            return InteractionResult.CONSUME;
        }
        if (canAddPassenger(player) && player.startRiding(this)) {
            sp.displayClientMessage(Component.literal(auto() ? autoHelp() : driveHelp()), true);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Frapper l'engin le démonte : le joueur récupère la trémie, et l'engin hors créatif. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved()) return true;
        if (!(source.getEntity() instanceof ServerPlayer sp)) return false;
        if (!canUse(sp)) {
            deny(sp);
            return false;
        }
        ejectPassengers();
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack st = box.removeItemNoUpdate(i);
            if (!st.isEmpty()) sp.getInventory().placeItemBackInInventory(st);
        }
        if (!sp.getAbilities().instabuild) sp.getInventory().placeItemBackInInventory(dropItem());
        sp.displayClientMessage(Component.literal(vehicleName() + " est démonté"), true);
        discard();
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    /** En mode chantier l'engin se conduit seul : le joueur n'est plus qu'un passager. */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return !auto() && getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        double[] s = seat();
        double yr = Math.toRadians(getYRot());
        double fx = -Math.sin(yr), fz = Math.cos(yr), rx = Math.cos(yr), rz = Math.sin(yr);
        callback.accept(passenger, getX() + rx * s[0] + fx * s[2], getY() + s[1], getZ() + rz * s[0] + fz * s[2]);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        double yr = Math.toRadians(getYRot());
        double side = Math.max(2.0, getBbWidth() / 2 + 0.8);
        return new Vec3(getX() + Math.cos(yr) * side, getY() + 0.1, getZ() + Math.sin(yr) * side);
    }

    @Override public boolean isPickable() { return !isRemoved(); }

    @Override public boolean isPushable() { return false; }

    @Override public boolean canBeCollidedWith() { return true; }

    // ── Sauvegarde ──────────────────────────────────────────────────────────

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        nation = t.getString("nation");
        planId = t.contains("plan") ? t.getInt("plan") : -1;
        cursor = -1;
        box.fromTag(t.getList("box", Tag.TAG_COMPOUND), registryAccess());
        setAuto(t.getBoolean("auto"));
        if (t.contains("screed")) entityData.set(SCREED, t.getFloat("screed"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        t.putString("nation", nation);
        t.putInt("plan", planId);
        t.put("box", box.createTag(registryAccess()));
        t.putBoolean("auto", auto());
        t.putFloat("screed", screedWidth());
    }
}
