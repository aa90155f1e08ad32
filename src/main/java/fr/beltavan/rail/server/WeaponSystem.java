/*
 * Fires a hitscan shot for a player seated at a train car's weapon post. It passes through four
 * gates in order: the seat must have a weapon, weapons must be enabled, the player's cooldown must
 * have run out, and the player must pass the optional nation check. A jittered ray is then traced
 * against blocks and then entities, and muzzle, tracer and impact particles are shown along with a
 * sound. Damage and an optional explosion follow. NEXT is the only shared state, and valid keeps
 * the shooter's own train from being hit.
 */
package fr.beltavan.rail.server;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.Seats;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.entity.TrainCarPart;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Tir des postes d'armes servants (dispersion selon l'arme, réservé à la nation si configuré). */
public final class WeaponSystem {
    private WeaponSystem() {}

    /**
     * Next game tick at which each player may fire again. It is keyed by player, not by seat or
     * car, so changing seats does not reset the wait.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    public static void fire(ServerLevel level, ServerPlayer p, TrainCarEntity car) {
        Seats.Weapon w = Seats.weapon(car.carType(), car.seatOf(p));
        if (w == Seats.Weapon.NONE) return;
        if (!RailConfig.WEAPONS_ENABLED.get()) {
            p.displayClientMessage(Component.literal("Les armes des trains sont désactivées sur ce serveur"), true);
            return;
        }
        long now = level.getGameTime();
        // A player with no entry gets 0, so the first shot passes. For example, a cooldown of 10
        // fired at tick 100 stores 110, and a try at tick 105 returns silently.
        if (now < NEXT.getOrDefault(p.getUUID(), 0L)) return;
        // The cooldown is stored before the nation check, so a refused shot still starts the wait.
        NEXT.put(p.getUUID(), now + w.cooldown);
        RailManager m = RailManager.get();
        // With no manager or no matching train, t stays null and the nation restriction is
        // skipped.
        TrainState t = m == null ? null : m.train(car.trainId());
        if (t != null && RailConfig.WEAPONS_NATION_ONLY.get()
                && !NationsHook.get().canManage(p, t.nation)) {
            p.displayClientMessage(Component.literal(
                    "Seuls les soldats de " + t.nation + " peuvent servir cette arme"), true);
            return;
        }
        // Dispersion selon l'arme
        double spread = switch (w) {
            case MG -> 0.012;
            case AA -> 0.016;
            case CANNON -> 0.004;
            case AGL -> 0.010;
            default -> 0.0;
        };
        Vec3 look = p.getLookAngle();
        // Each axis gets Gaussian noise scaled by the weapon's spread, and the result is
        // normalized back to unit length, so a larger spread gives a wider cone.
        Vec3 dir = look.add(level.random.nextGaussian() * spread, level.random.nextGaussian() * spread,
                level.random.nextGaussian() * spread).normalize();
        Vec3 start = p.getEyePosition().add(dir.scale(1.6));
        Vec3 end = start.add(dir.scale(w.range));
        BlockHitResult bh = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // On a miss the full-range end point is used, so the entity search covers the whole range.
        // On a block hit, entities behind that block are out of reach.
        Vec3 hit = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
        // The box spans the segment and is inflated by 1. ProjectileUtil returns the nearest
        // entity that valid accepts along the segment.
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(level, p, start, hit,
                new AABB(start, hit).inflate(1.0), e -> valid(e, car.trainId()));
        // An entity hit moves the impact point, which the tracer length, impact particles and
        // explosion then use.
        if (eh != null) hit = eh.getLocation();

        // Effets de bouche : flamme et fumée
        level.sendParticles(ParticleTypes.FLAME, start.x, start.y, start.z, 2, 0.05, 0.05, 0.05, 0.01);
        level.sendParticles(ParticleTypes.SMOKE, start.x, start.y, start.z, 4, 0.1, 0.1, 0.1, 0.02);
        // Traceur (points le long du trajet)
        ParticleOptions tracer = (w == Seats.Weapon.CANNON || w == Seats.Weapon.AGL)
                ? ParticleTypes.SMOKE : ParticleTypes.CRIT;
        double len = hit.distanceTo(start);
        // Tracer dots start 2 blocks out and are spaced every 2.5 blocks. For example, a length of
        // 10 gives dots at 2, 4.5, 7 and 9.5.
        for (double d = 2; d < len; d += 2.5) {
            Vec3 q = start.add(dir.scale(d));
            level.sendParticles(tracer, q.x, q.y, q.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        switch (w) {
            case MG -> level.playSound(null, start.x, start.y, start.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 3f, 1.8f);
            case AA -> level.playSound(null, start.x, start.y, start.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 4f, 1.3f);
            case CANNON -> level.playSound(null, start.x, start.y, start.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2f, 1.9f);
            // AGL and any other weapon without its own case land here.
            default -> level.playSound(null, start.x, start.y, start.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9f, 2f);
        }

        // Per-weapon base damage is scaled by the global config multiplier. For example, 6 × 1.5
        // gives 9.
        float dmg = (float) (w.damage * RailConfig.WEAPON_DAMAGE.get());
        if (eh != null) {
            eh.getEntity().hurt(level.damageSources().playerAttack(p), dmg);
            level.sendParticles(ParticleTypes.CRIT, hit.x, hit.y, hit.z, 6, 0.2, 0.2, 0.2, 0.2);
        } else if (bh.getType() != HitResult.Type.MISS) {
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, level.getBlockState(bh.getBlockPos())),
                    hit.x, hit.y, hit.z, 8, 0.1, 0.1, 0.1, 0.1);
        }
        // A shot that ends in open air at full range never explodes. The config chooses whether
        // the explosion breaks blocks.
        if (w.blast > 0 && (eh != null || bh.getType() != HitResult.Type.MISS)) {
            level.explode(p, hit.x, hit.y, hit.z, w.blast,
                    RailConfig.WEAPONS_BREAK_BLOCKS.get()
                            ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        }
    }

    /**
     * Rejects spectators, unpickable entities, cars of this train, parts whose parent car is on
     * it, and anything whose root vehicle is a car of this train.
     */
    private static boolean valid(Entity e, int trainId) {
        if (e.isSpectator() || !e.isPickable()) return false;
        if (e instanceof TrainCarEntity tc && tc.trainId() == trainId) return false;
        if (e instanceof TrainCarPart part
                && part.getParent().trainId() == trainId) return false;
        if (e.getRootVehicle() instanceof TrainCarEntity root && root.trainId() == trainId) return false;
        return true;
    }
}
