/*
 * Runs a road tunnel-boring vehicle in work mode, driven each server tick by autoTick. When idle,
 * it asks RoadManager for the nearest road tunnel that still needs boring. It then drives to a
 * point HEAD_AHEAD blocks behind that tunnel's bore front, and bores cells from the plan's cell
 * list up to the new front. Debris goes into the vehicle's box, and lining segment items are
 * charged per metre. planId, cursor and used carry job state between ticks. After a finished
 * tunnel, exitTarget makes the machine back out clear before it searches again.
 */
package fr.beltavan.rail.entity;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.RoadBore;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RoadManager;
import fr.beltavan.rail.server.RoadTunnels;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tunnelier routier. En mode chantier, il rejoint le tunnel routier à creuser le plus proche,
 * le creuse en rangeant les déblais dans sa caisse et CONSOMME les voussoirs de sa caisse
 * pour chaque mètre foré. Voussoirs insuffisants → arrêt.
 */
public class RoadheaderEntity extends RoadPaverEntity {

    /** Distance (blocs) entre le point d'attache et la tête de taille. */
    public static final double HEAD_AHEAD = 6.6;
    /** Blocs traités au maximum par tick serveur. */
    private static final int OPS_PER_TICK = 96;
    /** Portée de recherche d'un tunnel au-delà de la portée configurée. */
    private static final double SEARCH_EXTRA = 32.0;

    /** Id du tunnel en cours de forage ; -1 = libre. */
    private int planId = -1;
    /** Index de la prochaine cellule de forage à traiter ; -1 = à recalculer. */
    private int cursor = -1;
    /** Voussoirs déjà comptés sur ce chantier. */
    private double used;
    /** Sortie du tunnel creusé : point vers lequel le tunnelier se dégage. */
    private @Nullable Vec3 exitTarget;

    public RoadheaderEntity(EntityType<? extends RoadheaderEntity> type, Level level) { super(type, level); }

    @Override protected String vehicleName() { return "Ce tunnelier routier"; }

    @Override protected net.minecraft.network.chat.Component boxTitle() {
        return net.minecraft.network.chat.Component.literal("Tunnelier routier — voussoirs (revêtement), déblais");
    }

    @Override protected String driveHelp() { return "Tunnelier routier : Z/S avancer-reculer, Q/D tourner, M mode chantier, sneak + clic : caisse"; }

    @Override protected String autoHelp() { return "§6Mode chantier : le tunnelier rejoint le tunnel routier à creuser le plus proche"; }

    @Override protected net.minecraft.world.item.ItemStack dropItem() {
        return new net.minecraft.world.item.ItemStack(ModBlocks.ROADHEADER.get());
    }

    @Override protected double[] seat() { return new double[]{1.05, 1.3, 0.45}; }

    /** Particules de taille : poussière de pierre à la tête, un peu de fumée. */
    @Override protected void clientFx() {
        // Minecraft yaw faces (-sin, cos), so at yaw 0 the cutting head sits 6.6 blocks toward +z.
        double yr = Math.toRadians(getYRot());
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double hx = getX() + fx * HEAD_AHEAD, hz = getZ() + fz * HEAD_AHEAD;
        for (int i = 0; i < 3; i++) {
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.STONE.defaultBlockState()),
                    hx + (random.nextDouble() - 0.5) * 2.4, getY() + 1.6 + random.nextDouble() * 1.8,
                    hz + (random.nextDouble() - 0.5) * 2.4, 0, 0, 0);
        }
        level().addParticle(ParticleTypes.CLOUD, hx, getY() + 3.0, hz, fx * 0.02, 0.01, fz * 0.02);
    }

    /**
     * Counts as busy both while boring and while still pulling clear of a finished tunnel.
     */
    @Override protected boolean hasJob() { return planId >= 0 || exitTarget != null; }

    @Override
    protected void autoTick() {
        fr.beltavan.rail.server.RoadManager m = fr.beltavan.rail.server.RoadManager.get();
        // Work happens only in the level RoadManager manages; any other level just gets a status
        // message.
        if (m == null || !(level() instanceof net.minecraft.server.level.ServerLevel sl) || sl != m.level()) {
            status("§cLe tunnelier ne travaille que dans l'Overworld");
            return;
        }
        RoadPlan p = planId >= 0 ? m.plan(planId) : null;
        // An unknown plan id and an already-bored plan both free the machine.
        if (p == null || !p.needsBoring()) {
            setWorking(false);
            planId = -1;
            if (exitTarget != null) {
                double dx = exitTarget.x - getX(), dz = exitTarget.z - getZ(), dist = Math.hypot(dx, dz);
                // Moves at most 0.2 blocks horizontally and 0.25 vertically per tick, with physics
                // off so it passes through rock, until within 0.3 blocks.
                if (dist > 0.3) {
                    noPhysics = true;
                    double step = Math.min(0.2, dist);
                    setPos(getX() + dx / dist * step,
                            getY() + net.minecraft.util.Mth.clamp(exitTarget.y - getY(), -0.25, 0.25),
                            getZ() + dz / dist * step);
                    // The exit move is abandoned as soon as new work is found within reach;
                    // otherwise the machine keeps moving and returns here each tick.
                    if (m.findBoreWork(position(), RailConfig.ROAD_REACH.get() + SEARCH_EXTRA) == null) return;
                }
                exitTarget = null;
            }
            noPhysics = false;
            drive(0, 0);
            // The search for new work runs only every tenth tick.
            if (tickCount % 10 != 0) return;
            RoadManager.Work w = m.findBoreWork(position(), RailConfig.ROAD_REACH.get() + SEARCH_EXTRA);
            if (w == null) {
                status(String.format("§eAucun tunnel routier à creuser à moins de %.0f blocs (le gabarit routier et le "
                        + "tracé sur la carte créent un tunnel là où la route passe sous le relief)",
                        RailConfig.ROAD_REACH.get() + SEARCH_EXTRA));
                return;
            }
            m.beginBore(w.plan(), w.fromStart());
            p = w.plan();
            planId = p.id();
            cursor = -1;
            // Already-bored metres are counted as paid so they are not charged again. With 12.4 m
            // bored at 3 segments per metre, used = floor(37.2) = 37.
            used = Math.floor(p.bored * RoadBore.segmentsPerMeter(RoadTunnels.section(p)));
        }

        java.util.List<RoadBore.Cell> cells = m.boreCells(p);
        double len = p.seg.length();
        // A cursor of -1, after a new job or a reload, is rebuilt by skipping cells whose advance
        // key is behind the front. This assumes the cells are ordered by key.
        if (cursor < 0) {
            cursor = 0;
            while (cursor < cells.size() && key(p, cells.get(cursor)) < p.bored) cursor++;
        }

        // The target trails the front by HEAD_AHEAD so that the head, not the attach point, sits
        // at the rock face.
        Vec3 target = pathPoint(p, p.bored - HEAD_AHEAD);
        float wantYaw = yawAt(p, p.bored);
        double dx = target.x - getX(), dz = target.z - getZ(), dist = Math.hypot(dx, dz);
        if (dist > 0.7 || Math.abs(target.y - getY()) > 1.2) {
            noPhysics = true;
            double step = Math.min(0.2, dist);
            // Heads along the direction of travel, but within 2.5 blocks turns to the tunnel
            // heading instead; the turn is limited to 6 degrees per tick.
            float travelYaw = dist > 0.05 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : wantYaw;
            setYRot(getYRot() + net.minecraft.util.Mth.clamp(
                    Mth.wrapDegrees((dist < 2.5 ? wantYaw : travelYaw) - getYRot()), -6f, 6f));
            double ny = getY() + net.minecraft.util.Mth.clamp(target.y - getY(), -0.25, 0.25);
            // The 1e-6 floor avoids dividing by zero when only the height is off.
            setPos(getX() + dx / Math.max(dist, 1e-6) * step, ny, getZ() + dz / Math.max(dist, 1e-6) * step);
            setWorking(false);
            status(String.format("§6Mode chantier : en route vers le tunnel (%.0f m)", dist));
            return;
        }

        noPhysics = true;
        double perM = RoadBore.segmentsPerMeter(RoadTunnels.section(p));
        // The new front advances ROAD_BORE_RATE / 20 per tick, treating the rate as per second at
        // 20 ticks, and never passes the tunnel length.
        double nb = Math.min(len, p.bored + RailConfig.ROAD_BORE_RATE.get() / 20.0);
        // Segments owed for lining up to the next whole metre after nb, minus those already
        // counted. Example with perM 3, used 36 and nb 12.3: min(len, 13) × 3 − 36 = 3. The 1e-9
        // keeps an exact product from rounding up to one extra segment.
        int need = (int) Math.ceil(Math.min(len, Math.floor(nb) + 1d) * perM - used - 1e-9);
        net.minecraft.world.item.Item vous = RoadTunnels.segmentItem();
        // Stock is checked before any cell is dug, but it is only taken once the whole step is
        // bored.
        if (need > 0 && box.countItem(vous) < need) {
            blocked(String.format("voussoirs : %d / %d (revêtement du mètre suivant)",
                    box.countItem(vous), need));
            return;
        }
        int ops = OPS_PER_TICK;
        // On the final step the limit is unbounded, so every remaining cell is bored, including
        // cells keyed past the length.
        double lim = nb >= len - 1e-6 ? Double.MAX_VALUE / 4 : nb;
        // At most OPS_PER_TICK cells per tick. The key test comes first, so budget is only spent
        // on cells within the limit.
        while (cursor < cells.size() && key(p, cells.get(cursor)) <= lim && ops-- > 0) {
            RoadBore.Cell c = cells.get(cursor);
            // An unloaded cell halts the tick without moving the cursor, so the same cell is
            // retried later.
            if (!level().isLoaded(c.pos())) {
                status("§eTunnel en attente : la suite n'est pas chargée");
                setWorking(false);
                return;
            }
            // Debris stacks go into the box. An error message stops the machine, and the cursor
            // stays on the failed cell.
            String err = RoadTunnels.bore(level(), c, st -> box.addItem(st));
            if (err != null) {
                blocked(err);
                return;
            }
            cursor++;
        }
        // If the budget ran out before the limit, nothing is committed. The next tick recomputes
        // the same nb from the unchanged bored value and carries on from the cursor.
        if (cursor < cells.size() && key(p, cells.get(cursor)) <= lim) {
            setWorking(true);
            return;
        }
        if (need > 0) {
            materials().take(vous, need);
            used += need;
        }
        // boreProgress is told to sync at most once every 40 ticks.
        boolean sync = tickCount >= nextSync;
        if (sync) nextSync = tickCount + 40;
        m.boreProgress(p, nb, sync);

        // Once the step is committed, the machine snaps onto the path at the new front, facing the
        // tunnel heading.
        Vec3 at = pathPoint(p, nb - HEAD_AHEAD);
        setYRot(wantYaw);
        setPos(at.x, at.y, at.z);
        setWorking(true);
        if (tickCount % 20 == 0) {
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.GRINDSTONE_USE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.55F);
        }
        if (nb >= len) {
            // Exit point lies 7.5 blocks past the tunnel end, on the straight extension beyond the
            // end.
            exitTarget = pathPoint(p, len + 7.5);
            LogUtils.getLogger().info("[tunnel routier] {} m creusés (chantier #{}), {} voussoirs posés",
                    Math.round(len), p.id(), Math.round(used));
            planId = -1;
            cursor = -1;
            nextMsg = 0;
            status(String.format("§a✔ Tunnel creusé (%.0f m) : le finisseur peut poser la chaussée. Le tunnelier cherche la suite…", len));
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_USE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.0F);
            return;
        }
        status(String.format("§6⛏ Tunnel %s : %.1f / %.0f m  §7· voussoirs %d",
                p.type.label, nb, len, box.countItem(vous)));
    }

    @Override protected void blocked(String err) {
        setWorking(false);
        status("§c⛔ Tunnelier arrêté — " + err + ". Remplis la caisse (sneak + clic droit).");
    }

    /** Clé d'avancée d'une cellule le long du plan, dans le sens de forage. */
    private static double key(RoadPlan p, RoadBore.Cell c) {
        // Distance along the boring direction. From the end of a 100 m plan, a cell at s = 30 has
        // key 70.
        return p.boreFromStart ? c.s() : p.seg.length() - c.s();
    }

    /** Point central du plan à la clé d'avancée {@code d}, prolongé en ligne droite au-delà des extrémités. */
    private static Vec3 pathPoint(RoadPlan p, double d) {
        double len = p.seg.length();
        // Advance key d is turned back into a plan position. Outside the plan, the point is pushed
        // along the flat end tangent by the overshoot, so d = −6.6 lands 6.6 blocks before the
        // start.
        double s = p.boreFromStart ? d : len - d;
        double cs = net.minecraft.util.Mth.clamp(s, 0, len);
        Vec3 q = p.seg.posAt(cs);
        if (s != cs) {
            Vec3 t = p.seg.tangentAt(cs);
            q = q.add(new Vec3(t.x, 0, t.z).normalize().scale(s - cs));
        }
        // Hauteur quantifiée, arrondie au bloc supérieur au-delà d'un quart de bloc.
        double y = fr.beltavan.rail.core.RoadLayout.quantize(q.y);
        // A quantized height of 64.3 becomes 65, while 64.25 stays as it is.
        y = y - Math.floor(y) > 0.25 ? Math.floor(y) + 1 : y;
        return new Vec3(q.x, y, q.z);
    }

    /** Cap vers l'avant (sens d'avancée), en degrés MC. */
    private static float yawAt(RoadPlan p, double d) {
        double len = p.seg.length();
        Vec3 t = p.seg.tangentAt(net.minecraft.util.Mth.clamp(p.boreFromStart ? d : len - d, 0, len));
        // When boring from the end, the tangent is reversed so the heading points the way the
        // front advances. atan2(−x, z) uses the same yaw convention as clientFx.
        if (!p.boreFromStart) t = t.reverse();
        return (float) Math.toDegrees(Math.atan2(-t.x, t.z));
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {
        super.readAdditionalSaveData(t);
        // cursor is not stored, so after loading it stays -1 and is rebuilt from bored. A missing
        // tag leaves the machine free.
        planId = t.contains("borePlan") ? t.getInt("borePlan") : -1;
        used = t.getDouble("boreUsed");
    }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {
        super.addAdditionalSaveData(t);
        t.putInt("borePlan", planId);
        t.putDouble("boreUsed", used);
    }
}
