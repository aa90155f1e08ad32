/*
 * Models one car of a train as a multipart entity made of a body and nine hitbox parts, with the
 * train itself looked up by id in the server rail manager. The car's pose comes from
 * placeOnSpline, which takes the track spline and an arc-length position and sets the body, pitch,
 * bogie angles and parts together. Synced data carries the train id, car index, car type, the
 * passenger-to-seat map, the boring flag and the load to clients, which follow a local simulation
 * instead of the usual interpolation. Server ticks end the boring effect, discard cars no train
 * owns and strike living entities in the way. Player use is routed by held item and car type to
 * coupling, lashing, whistle or car items, tanks, storage or riding, and positionRider maps each
 * seat index to an offset from a per-type table.
 */
package fr.beltavan.rail.entity;

import fr.beltavan.rail.core.CarType;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A single rail vehicle of a train. It sits between its two bogie pivots on the track spline,
 * pitched to follow slopes; nine part hitboxes are laid out along the body axis.
 */
public class TrainCarEntity extends Entity {
    /**
     * Train id, car index and car type are synced so client code can resolve this car's train and
     * pose without the server manager; the type travels as an enum ordinal, so both sides need the
     * same CarType order.
     */
    private static final EntityDataAccessor<Integer> TRAIN_ID = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAR_INDEX = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAR_TYPE = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);

    /** Passenger -> seat index, synced to all clients. */
    private static final EntityDataAccessor<CompoundTag> SEATS = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Tunnel-boring visual effect (client side), synced from the server. */
    private static final EntityDataAccessor<Boolean> BORING = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-only game time at which the boring effect ends; zero means no deadline is pending,
     * and tick() clears BORING once the game time passes it.
     */
    private long boringUntil;
    /**
     * Cutterhead angle in degrees and its previous-tick value, advanced only on the client while
     * BORING is set; keeping the old value lets a renderer blend between ticks.
     */
    public float cutAngle, cutAngleO;
    /** Carried load fill level and load id, synced to clients. */
    private static final EntityDataAccessor<Float> LOAD = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> LOAD_ID = SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.STRING);
    public float load() { return entityData.get(LOAD); }
    public String loadId() { return entityData.get(LOAD_ID); }
    /**
     * Writes happen only on real changes: a fill change of 0.004 or less is dropped, so small
     * drifts don't mark the synced value dirty and resend it every tick, and the id is written
     * only when the string differs.
     */
    public void setLoad(float fill, String id) {
        if (Math.abs(entityData.get(LOAD) - fill) > 0.004f) entityData.set(LOAD, fill);
        if (!entityData.get(LOAD_ID).equals(id)) entityData.set(LOAD_ID, id);
    }
    /**
     * Each call pushes the deadline to the new value, while the synced flag is set only when it is
     * not already true, so repeated calls don't resend it.
     */
    public void markBoring(long until) {
        boringUntil = until;
        if (!entityData.get(BORING)) entityData.set(BORING, true);
    }
    public boolean boring() { return entityData.get(BORING); }

    /** Height of the car position above the track spline (blocks). */
    public static final double RAIL_TOP = 0.384375;

    /** Bogie pivot yaw (degrees) relative to the body, front and rear. */
    public float bogieYawFront, bogieYawRear, bogieYawFrontO, bogieYawRearO;

    /** Arc-length position of this car on its spline. */
    public double travel, travelO;
    /** Spline it is currently on (transient). */
    public transient fr.beltavan.rail.core.Spline placedOn;
    public float doorOpen, doorOpenO;

    /**
     * Hitbox count per car; setId and the constructor reserve one entity id per part after the
     * car's own.
     */
    public static final int PARTS = 9;
    private final TrainCarPart[] parts = new TrainCarPart[PARTS];

    public TrainCarEntity(EntityType<? extends TrainCarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
        // The counter is advanced by 10 so the car and its nine parts get ten consecutive ids: the
        // car takes base+1 and setId gives the parts base+2 to base+10.
        for (int i = 0; i < PARTS; i++) parts[i] = new TrainCarPart(this);
        setId(ENTITY_COUNTER.getAndAdd(10) + 1);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // parts is still null while the superclass constructor runs, so the guard keeps an early
        // setId call from failing; later calls keep the part ids directly after the car id, e.g.
        // car 501 gives parts 502 to 510.
        if (parts != null)
            for (int i = 0; i < PARTS; i++) parts[i].setId(id + i + 1);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return parts; }

    /** Re-pose the part hitboxes along the body axis. */
    private void updateParts() {
        // The body axis is the unit vector from yaw and pitch in this game's convention (yaw 0
        // faces +z, positive pitch tilts the nose down), and part i sits at the centre of the i-th
        // of nine equal slices of the body. For a length of 18, halfLen is 9 and t runs from -8
        // (i=0) through 0 (i=4) to +8 (i=8).
        double halfLen = carType().length / 2.0;
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (int i = 0; i < PARTS; i++) {
            double t = -halfLen + (2.0 * halfLen) * (i + 0.5) / PARTS;
            TrainCarPart p = parts[i];
            // The previous position is copied into both old-position fields before moving, so a
            // part's interpolation starts from where it was last tick instead of jumping.
            p.xo = p.getX(); p.yo = p.getY(); p.zo = p.getZ();
            p.xOld = p.xo; p.yOld = p.yo; p.zOld = p.zo;
            p.setPos(getX() + dx * t, getY() - 0.10 + dy * t, getZ() + dz * t);
        }
    }

    /** Binds this car to its train, index and type. */
    public void setup(int trainId, int index, CarType type) {
        entityData.set(TRAIN_ID, trainId);
        entityData.set(CAR_INDEX, index);
        entityData.set(CAR_TYPE, type.ordinal());
        // The part sizes depend on carType(), which was just changed, so they are recomputed here
        // for the server; clients do the same in onSyncedDataUpdated.
        for (TrainCarPart p : parts) p.refreshDimensions();
    }

    /** Whether trains hit entities; true while the config isn't loaded yet. */
    public static boolean solid() {
        // Reading the config value before it is loaded throws IllegalStateException; that case is
        // treated as solid so trains still hit entities early on.
        try { return fr.beltavan.rail.RailConfig.SOLID_TRAINS.get(); }
        catch (IllegalStateException ex) { return true; }
    }

    public int trainId() { return entityData.get(TRAIN_ID); }
    public int carIndex() { return entityData.get(CAR_INDEX); }
    public CarType carType() { return CarType.byId(entityData.get(CAR_TYPE)); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // A train id of -1 marks a car not yet bound by setup; new cars default to the passenger
        // type and an empty seat map.
        b.define(TRAIN_ID, -1);
        b.define(CAR_INDEX, 0);
        b.define(CAR_TYPE, CarType.PASSENGER.ordinal());
        b.define(SEATS, new CompoundTag());
        b.define(BORING, false);
        b.define(LOAD, 0f);
        b.define(LOAD_ID, "");
    }

    /** Refresh the part hitboxes when the car type changes. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only a car type change resizes the parts; other synced keys need no hitbox refresh.
        if (key == CAR_TYPE) for (TrainCarPart p : parts) p.refreshDimensions();
    }

    /** Seat of a passenger; falls back to its passenger index when the seat map doesn't list it. */
    public int seatOf(Entity passenger) {
        // The seat map is keyed by the passenger's entity id as a string. Without an entry, the
        // passenger's place in the passenger list is used, and an entity not riding at all
        // (indexOf -1) is clamped to seat 0.
        CompoundTag t = entityData.get(SEATS);
        String k = Integer.toString(passenger.getId());
        if (t.contains(k)) return t.getInt(k);
        return Math.max(0, getPassengers().indexOf(passenger));
    }

    /** The occupant of a seat, if any (driver, co-pilot, a normal passenger…).
     *  Freight cars carry vehicles, so their non-player passengers don't count as riders.
     *  Works server- and client-side (synced seat map + passengers). */
    @org.jetbrains.annotations.Nullable
    public Entity occupant(int seat) {
        // Every passenger is checked against the seat, but on vehicle-carrying cars only players
        // qualify, so a lashed vehicle is never returned as a seat occupant.
        for (Entity p : getPassengers())
            if (!carType().carriesVehicle() || p instanceof net.minecraft.world.entity.player.Player)
                if (seatOf(p) == seat) return p;
        return null;
    }

    /**
     * The except argument lets a passenger look for a seat without its own entry or list position
     * counting as taking it.
     */
    private boolean seatTaken(int seat, Entity except) {
        for (Entity p : getPassengers()) if (p != except && seatOf(p) == seat) return true;
        return false;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // The seat map is only written on the server and reaches clients through the synced data.
        if (level().isClientSide) return;
        // Freight cars carry vehicles — only players get seats.
        if (carType().carriesVehicle() && !(passenger instanceof net.minecraft.world.entity.player.Player)) return;
        // At least seat 0 is offered even for a type listing zero seats. When every seat up to max
        // is taken, the passenger gets no entry and seatOf falls back to its list position; for
        // example with two seats both held, a third rider shares seat 2's fallback index.
        int max = Math.max(1, carType().seats);
        // The stored tag is copied before being changed: modifying and re-setting the same
        // instance would compare equal to itself and the change would not be sent to clients.
        CompoundTag t = entityData.get(SEATS).copy();
        for (int s = 0; s < max; s++) {
            if (!seatTaken(s, passenger)) {
                t.putInt(Integer.toString(passenger.getId()), s);
                break;
            }
        }
        entityData.set(SEATS, t);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (level().isClientSide) return;
        // Dropping the key lets the seat be handed to the next passenger; a copy is written for
        // the same sync reason as in addPassenger.
        CompoundTag t = entityData.get(SEATS).copy();
        t.remove(Integer.toString(passenger.getId()));
        entityData.set(SEATS, t);
    }

    /** Switch to the next free seat of the car. Returns the new seat, -1 if none. */
    public int switchSeat(Entity passenger) {
        // Seats are tried in cyclic order after the current one; with four seats and the passenger
        // in seat 2, the order is 3, 0, 1. With zero or one seat the loop never runs and -1 is
        // returned, as it is when every other seat is taken.
        int max = carType().seats;
        int cur = seatOf(passenger);
        for (int k = 1; k < max; k++) {
            int s = (cur + k) % max;
            if (!seatTaken(s, passenger)) {
                CompoundTag t = entityData.get(SEATS).copy();
                t.putInt(Integer.toString(passenger.getId()), s);
                entityData.set(SEATS, t);
                return s;
            }
        }
        return -1;
    }

    /** Pose this car on the track centre-line: anchors on the bogie pivots, snaps to the rail, tilts. */
    public void placeOnSpline(fr.beltavan.rail.core.Spline spline, double s) {
        CarType type = carType();
        double half = type.bogieHalf;
        // The two pivots are read at half the bogie spacing ahead of and behind the car position
        // along the spline, so on a curve the body forms a chord between them rather than
        // following the tangent at s.
        Vec3 a = spline.posAt(s + half); // front bogie pivot
        Vec3 b = spline.posAt(s - half); // rear bogie pivot
        Vec3 axis = a.subtract(b);
        double horiz = Math.sqrt(axis.x * axis.x + axis.z * axis.z);
        // On a purely vertical axis the heading can't be derived, so the previous yaw is kept
        // instead of atan2 of two near-zero values.
        float yaw = horiz < 1.0e-6 ? getYRot() : (float) Math.toDegrees(Math.atan2(-axis.x, axis.z));
        Vec3 centre = a.add(b).scale(0.5);
        setPos(centre.x, centre.y + RAIL_TOP, centre.z);
        setYRot(yaw);
        // Pitch is the slope angle negated, matching the game's nose-down-positive convention; the
        // 1.0e-6 floor on the horizontal length avoids dividing by zero on a vertical axis. A rise
        // of 1 over a horizontal run of 10 gives about -5.7 degrees.
        setXRot((float) -Math.toDegrees(Math.atan2(axis.y, Math.max(1.0e-6, horiz))));
        // The previous bogie angles and travel are saved before the new ones are written, so a
        // renderer can blend between the last two poses.
        bogieYawFrontO = bogieYawFront;
        bogieYawRearO = bogieYawRear;
        travelO = travel;
        updateParts(); // the hull moved above: part centres follow in the same tick
        float frontYaw = yawOf(spline.tangentAt(s + half));
        float rearYaw = yawOf(spline.tangentAt(s - half));
        // Bogie angles are the track tangent yaw at each pivot minus the body yaw, wrapped to
        // [-180, 180); a front tangent of 95 degrees under a body at 90 gives +5, and 179 against
        // -179 wraps to -2 instead of 358.
        bogieYawFront = Mth.wrapDegrees(frontYaw - yaw);
        bogieYawRear = Mth.wrapDegrees(rearYaw - yaw);
        travel = s;
        this.placedOn = spline;
    }

    /**
     * Heading of a direction vector in the same convention as placeOnSpline, so bogie angles and
     * body yaw can be subtracted directly.
     */
    private static float yawOf(Vec3 t) {
        return (float) Math.toDegrees(Math.atan2(-t.x, t.z));
    }

    /** Living entities touched by the moving train are thrown aside; above a crawl they also
     * take damage scaled with speed. Riders of trains are spared. */
    private void strike() {
        // Without a manager, a train, or a speed of at least 0.02 nothing happens. The km/h figure
        // is speed times 72, so a speed of 0.1 reads as 7.2 and already passes the damage
        // threshold below.
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null || t.speed < 0.02) return;
        double kmh = t.speed * 72.0;
        double yaw = Math.toRadians(getYRot());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // The coarse search uses the culling box, which spans the whole car length; anyone riding
        // something whose root vehicle is a train car is excluded so passengers and lashed cargo
        // are not struck.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBoxForCulling(),
                v -> !v.isSpectator() && v.isAlive() && !(v.getRootVehicle() instanceof TrainCarEntity))) {
            boolean hit = false;
            // Only a real overlap with one of the nine part boxes counts, so entities inside the
            // coarse box but beside a pitched or angled body are left alone.
            for (TrainCarPart part : parts) if (part.getBoundingBox().intersects(e.getBoundingBox())) { hit = true; break; }
            if (!hit) continue;
            // Side-throw: lateral away from the hull + a little in the direction of travel
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            // The along-track part of the offset is removed, leaving the lateral part to push
            // along. An entity exactly on the axis has no lateral part, so it is thrown toward the
            // car's right side (the same basis positionRider uses).
            double along = dx * fx + dz * fz;
            double lx = dx - along * fx, lz = dz - along * fz;
            double l = Math.hypot(lx, lz);
            if (l < 1.0e-3) { lx = fz; lz = -fx; l = 1; }
            // The push grows with speed: at 0.2 the sideways part is 0.8, plus 0.2 along the
            // direction of travel signed by t.dir, and always 0.25 upward.
            double push = 0.5 + t.speed * 1.5;
            e.push(lx / l * push + fx * t.dir * t.speed, 0.25, lz / l * push + fz * t.dir * t.speed);
            // Marking the entity makes the new velocity reach the client, which for players is
            // what actually moves them.
            e.hurtMarked = true;
            double per10 = fr.beltavan.rail.RailConfig.TRAIN_HIT_DAMAGE.get();
            // Damage is the configured per-10 km/h value scaled by speed and only applies above 6
            // km/h; at speed 0.2 (14.4 km/h) with a setting of 2 the hit deals 2.88.
            if (kmh > 6 && per10 > 0) e.hurt(level().damageSources().generic(), (float) (per10 * kmh / 10.0));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // On the client the pose comes from the local train simulation rather than server
            // packets; cars that simulation does not handle re-pose their parts here instead.
            fr.beltavan.rail.client.ClientRailData.positionCar(this); // follow the local simulation
            if (!fr.beltavan.rail.client.ClientRailData.isSimulated(this)) updateParts();
            // Tunnel boring effect: the cutterhead spins, stone spits out of the nose.
            cutAngleO = cutAngle;
            // The cutterhead turns 5 degrees per tick while boring; every third tick four stone
            // particles spawn at a point length/2 + 0.6 ahead of the centre and 2.4 up, scattered
            // within a 2.6-block disc across the travel direction.
            if (boring()) {
                cutAngle += 5f;
                if (tickCount % 3 == 0) {
                    double yaw = Math.toRadians(getYRot());
                    double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                    double f = carType().length / 2.0 + 0.6;
                    net.minecraft.world.level.block.state.BlockState st = net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
                    for (int i = 0; i < 4; i++) {
                        double a = random.nextDouble() * Math.PI * 2;
                        double r = random.nextDouble() * 2.6;
                        level().addParticle(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                                getX() + fx * f + Math.cos(a) * r * fz, getY() + 2.4 + Math.sin(a) * r,
                                getZ() + fz * f - Math.cos(a) * r * fx, 0, 0, 0);
                    }
                }
            }
        } else {
            // The branches are exclusive: on the tick the boring deadline passes only the flag is
            // cleared; otherwise every 20 ticks a car no train owns is discarded; any other tick
            // strikes if trains are solid.
            if (boringUntil > 0 && level().getGameTime() > boringUntil) {
                boringUntil = 0;
                entityData.set(BORING, false);
            } else if (tickCount % 20 == 0 && !fr.beltavan.rail.server.RailManager.owns(this)) {
                discard(); // ghost cleanup: no train owns this car any more
            } else if (solid()) {
                strike();
            }
        }
    }

    /** Cars moved by the local simulation skip the server interpolation. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Cars driven by the local simulation ignore position packets; cars it does not handle
        // still interpolate normally.
        if (!fr.beltavan.rail.client.ClientRailData.isSimulated(this)) super.lerpTo(x, y, z, yRot, xRot, steps);
    }
    /**
     * Server motion packets are ignored entirely, so no velocity ever drifts a car between poses.
     */
    @Override public void lerpMotion(double x, double y, double z) {}

    /** For the driver (seat 0) of a cab car: +1, or -1 if the car is reversed; 0 otherwise. */
    public int cabDirection(Entity player) {
        CarType c = carType();
        // Only seat 0 of a cab type gets a direction, and a reversed car type flips it, so the
        // driver of a rear cab drives the train backward relative to its body.
        return c.hasCab() && hasPassenger(player) && seatOf(player) == 0 ? (c.reversed ? -1 : 1) : 0;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Checks run in a fixed order: held tool items first, then freight cargo, tank, storage
        // and finally riding. Sneaking skips the last four, so a sneaking player with no tool gets
        // PASS.
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof fr.beltavan.rail.item.WhistleItem || held.getItem() instanceof fr.beltavan.rail.item.CarItem) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) useItemOnTrain(sp, held);
            // Server work is done only for a real ServerPlayer; both sides report success so the
            // client swings the arm while the server consumes the action.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.getItem() instanceof fr.beltavan.rail.item.CouplingKeyItem) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) coupling(sp);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.getItem() instanceof fr.beltavan.rail.item.LashingItem) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) lash(sp);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Freight wagons open their cargo (not while sneaking)
        if (!level().isClientSide && player instanceof ServerPlayer sp
                && !player.isSecondaryUseActive()
                && fr.beltavan.rail.server.RailManager.openFreightCargo(sp, trainId(), carIndex()))
            return InteractionResult.CONSUME;
        // Tank wagons: fluid exchange with the held container
        if (carType().isTank() && !player.isSecondaryUseActive()) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) useTank(sp, hand);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Storage wagons open their container
        if (carType().hasStorage() && !player.isSecondaryUseActive()) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) openStorage(sp);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Players mount only through canAddPassenger, so a full car or a vehicle-carrying car does
        // not take them here.
        if (!player.isSecondaryUseActive() && canAddPassenger(player)) {
            if (!level().isClientSide) player.startRiding(this);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /** Coupling key: sneak to couple this car, a plain use uncouples on the side where the
     * player stands; the rear part becomes a separate, stopped train. */
    private void coupling(ServerPlayer player) {
        // Without a manager or train the key does nothing; players who may not manage the train's
        // nation get a message naming the owner and nothing changes.
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null) return;
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce train appartient à " + fr.beltavan.rail.api.NationsHook.get().displayName(t.nation)), true);
            return;
        }
        int idx = carIndex();
        String err;
        // Sneaking couples at this car's index; on success two sounds play and the message reports
        // the train's car count read back after coupling.
        if (player.isSecondaryUseActive()) {
            err = m.couple(t.id, idx);
            if (err == null) {
                level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.CHAIN_PLACE,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1.5f, 0.6f);
                level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.4f, 1.6f);
                fr.beltavan.rail.core.TrainState nt = m.train(t.id);
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Attelé : " + (nt == null ? "" : nt.cars.length + " véhicules")), true);
            }
        } else {
            // The player chooses WHERE the train parts by where they stand
            double yaw = Math.toRadians(getYRot());
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            // The sign of the player's offset projected on the body's forward vector tells which
            // end they stand at. With this car at index 3, a player ahead of the centre uncouples
            // coupling 2, between cars 2 and 3; behind it, coupling 3, between 3 and 4.
            double side = (player.getX() - getX()) * fx + (player.getZ() - getZ()) * fz;
            int k = side > 0 ? idx - 1 : idx; // front side -> coupling before this car, rear side -> coupling after it
            err = m.uncouple(t.id, k);
            if (err == null) {
                level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.CHAIN_BREAK,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1.5f, 0.6f);
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Dételé : la partie arrière est maintenant un train à part (immobilisé)"), true);
            }
        }
        // Any error text from couple or uncouple is shown to the player as is, in the action bar.
        if (err != null) player.displayClientMessage(net.minecraft.network.chat.Component.literal(err), true);
    }

    /** Lashing straps on a heavy flat wagon: sneak to release the lashed vehicle; otherwise the
     *  nearest vehicle is lashed onto the stopped wagon. */
    private void lash(ServerPlayer player) {
        // Only vehicle-carrying cars accept straps; ownership is checked as for the other tools.
        if (!carType().carriesVehicle()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Les sangles s'utilisent sur un wagon plat lourd"), true);
            return;
        }
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null) return;
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce train appartient à " + fr.beltavan.rail.api.NationsHook.get().displayName(t.nation)), true);
            return;
        }
        // The lashed vehicle is taken to be the first non-player passenger; canAddPassenger allows
        // at most one on these cars.
        Entity cargo = getPassengers().stream().filter(e -> !(e instanceof Player)).findFirst().orElse(null);
        if (player.isSecondaryUseActive()) {
            if (cargo == null) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Rien n'est arrimé sur ce wagon"), true);
                return;
            }
            // Releasing sets the vehicle beside the car and has the manager forget its cargo
            // record for this car.
            dropBeside(this, cargo);
            m.forgetCargo(this);
            level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.CHAIN_BREAK,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.9f);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Véhicule désarrimé : " + cargo.getName().getString()), true);
            return;
        }
        if (cargo != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce wagon porte déjà " + cargo.getName().getString()), true);
            return;
        }
        // Lashing requires a car already carrying nothing and a stopped train: any speed above
        // 0.001 is refused.
        if (t.speed > 0.001) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Arrête d'abord le train"), true);
            return;
        }
        Vec3 c = position();
        Entity best = null;
        double bd = Double.MAX_VALUE;
        // The search box extends the car box by half its length plus 4 blocks horizontally and 4
        // vertically; the nearest lashable entity by squared distance to the car position wins.
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(carType().length / 2.0 + 4, 4, carType().length / 2.0 + 4),
                TrainCarEntity::lashable)) {
            double d = e.distanceToSqr(c);
            if (d < bd) { bd = d; best = e; }
        }
        if (best == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Aucun véhicule près du wagon : amène-le à côté ou dessus, puis sangles"), true);
            return;
        }
        best.startRiding(this, true); // forced ride
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.CHAIN_PLACE,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.8f);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Véhicule arrimé : " + best.getName().getString() + " (sneak + sangles pour le libérer)"), true);
    }

    /** Things that can ride a flat/wagon: vehicles and machines — never riders, trains, mobs, items. */
    static boolean lashable(Entity e) {
        // Vehicles qualify by exclusion: players, train cars and their parts, mobs, dropped items,
        // experience orbs, projectiles, hanging decorations and effect clouds are rejected, along
        // with anything dead or already riding.
        return !(e instanceof Player) && !(e instanceof TrainCarEntity) && !(e instanceof TrainCarPart)
                && !(e instanceof Mob) && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e instanceof net.minecraft.world.entity.ExperienceOrb) && !(e instanceof net.minecraft.world.entity.projectile.Projectile)
                && !(e instanceof net.minecraft.world.entity.decoration.HangingEntity) && !(e instanceof net.minecraft.world.entity.AreaEffectCloud)
                && e.getVehicle() == null && e.isAlive();
    }

    /** Unlash a vehicle and set it down on the ground beside the car. */
    public static void dropBeside(TrainCarEntity car, Entity vehicle) {
        // The vehicle is placed 3.6 blocks to the car's right side, at the spline height (car Y
        // minus RAIL_TOP) plus 0.2, facing along the car.
        vehicle.stopRiding();
        double yaw = Math.toRadians(car.getYRot());
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        vehicle.moveTo(car.getX() + rx * 3.6, car.getY() - RAIL_TOP + 0.2, car.getZ() + rz * 3.6,
                car.getYRot(), 0f);
    }

    /** Opens the wagon's cargo container for players allowed to manage the train. */
    private void openStorage(ServerPlayer player) {
        // Ownership is checked before the manager's per-car container is fetched by train id and
        // car index.
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null) return;
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce train appartient à " + fr.beltavan.rail.api.NationsHook.get().displayName(t.nation)), true);
            return;
        }
        net.minecraft.world.SimpleContainer box = m.data().storageFor(trainId(), carIndex());
        fr.beltavan.rail.core.CarType.Cargo c = carType().cargo();
        // The menu is built around the shared container and the car type's cargo kind, and its
        // title comes from the cargo rules.
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, p) -> new fr.beltavan.rail.server.CargoMenu(id, inv, box, c),
                net.minecraft.network.chat.Component.literal(fr.beltavan.rail.core.CargoRules.title(c))));
    }

    /** Tank wagon exchange: the hand's fluid handler (bucket, fuel can) tops up / empties the cistern. */
    private void useTank(ServerPlayer player, InteractionHand hand) {
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null) return;
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce train appartient à " + fr.beltavan.rail.api.NationsHook.get().displayName(t.nation)), true);
            return;
        }
        net.neoforged.neoforge.fluids.capability.templates.FluidTank tank = m.data().fluidFor(trainId(), carIndex());
        ItemStack held = player.getItemInHand(hand);
        // Only a held item exposing a fluid handler exchanges fluid; success resyncs the displayed
        // load and shows the new level, while failure shows it in red (the leading section sign is
        // a text colour code).
        if (!held.isEmpty() && net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(held).isPresent()) {
            if (net.neoforged.neoforge.fluids.FluidUtil.interactWithFluidHandler(player, hand, tank)) {
                m.refreshLoad(this); // resync the displayed load
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(tankText(tank)), true);
            } else {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "§c" + (tank.isEmpty() ? "Citerne vide" : "Impossible : " + tankText(tank))), true);
            }
            return;
        }
        // With an empty hand or a plain item, the player only sees the tank level plus a grey
        // hint.
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                tankText(tank) + "  §7(seau ou bidon pour remplir / vider, poste de remplissage pour l'automatiser)"), true);
    }

    public static String tankText(net.neoforged.neoforge.fluids.capability.templates.FluidTank tank) {
        // Amounts are shown divided by 1000: capacity uses integer division and the fill one
        // decimal, so 4500 of 16000 reads 4.5 / 16, and a capacity of 1500 shows as 1.
        if (tank.isEmpty()) return "Citerne vide (0 / " + (tank.getCapacity() / 1000) + " m³)";
        return String.format("Citerne : %s  %.1f / %d m³",
                tank.getFluid().getHoverName().getString(),
                tank.getFluidAmount() / 1000.0, tank.getCapacity() / 1000);
    }

    /** Whistle or car item used on the train: a car item adds that car; the whistle toggles
     * service, or removes the train when sneaking. Restricted to players who manage the train. */
    private void useItemOnTrain(ServerPlayer player, ItemStack held) {
        fr.beltavan.rail.server.RailManager m = fr.beltavan.rail.server.RailManager.get();
        fr.beltavan.rail.core.TrainState t = m == null ? null : m.train(trainId());
        if (t == null) return;
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Ce train appartient à " + fr.beltavan.rail.api.NationsHook.get().displayName(t.nation)), true);
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        if (held.getItem() instanceof fr.beltavan.rail.item.CarItem car) {
            // Single pieces only: full train sets are placed on free track.
            if (car.set != null) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Une rame complète se pose sur un rail libre"), true);
                return;
            }
            // Attach at the end of the train nearest the player
            boolean front = m.nearHead(t.id, player.position());
            String err = m.addCar(t.id, car.type, front);
            if (err != null) { player.displayClientMessage(net.minecraft.network.chat.Component.literal(err), true); return; }
            if (!creative) held.shrink(1);
            // After the addition, the manager may start the train working; the message then adds a
            // notice that the work train is complete and leaves for the site.
            boolean work = m.maybeStartWork(t.id);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    (front ? "Attelée en tête" : "Attelée en queue")
                            + " (" + t.cars.length + " véhicules)"
                            + (work ? " — §6train de chantier complet : il part vers le chantier" : "")), true);
        } else {
            if (player.isSecondaryUseActive()) {
                // Pick up: storage contents are given back first, then each car → its item (not in creative).
                List<ItemStack> loot = m.takeStorage(t.id);
                fr.beltavan.rail.core.TrainState removed = m.removeTrain(t.id);
                for (ItemStack st : loot) player.getInventory().placeItemBackInInventory(st);
                if (removed != null && !creative)
                    for (CarType c : removed.cars)
                        player.getInventory().placeItemBackInInventory(new ItemStack(fr.beltavan.rail.registry.ModBlocks.itemFor(c)));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Train retiré du service"), true);
            } else {
                // A plain whistle toggles service, records this train as the player's last
                // whistled one, and plays a flute sound, high when the train now runs and low when
                // it stops; the message adds the itinerary and destination, or notes that switch
                // levers decide the route.
                boolean running = m.toggleService(t.id);
                m.lastWhistled.put(player.getUUID(), t.id); // remember the last train this player whistled
                level().playSound(null, getX(), getY(), getZ(),
                        net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(), net.minecraft.sounds.SoundSource.NEUTRAL, 2.0f, running ? 1.6f : 0.8f);
                String route = t.itinerary.isEmpty()
                        ? "  §7(sans itinéraire : suit les leviers d'aiguillage)"
                        : "  §b→ " + t.destination() + " §7(itinéraire : " + String.join(" › ", t.itinerary) + ")";
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        (running ? "En voiture ! Départ dans 3 s" : "Le train s'arrête") + route), true);
            }
        }
    }

    protected boolean canAddPassenger(Entity passenger) {
        // Vehicle-carrying cars take one non-player passenger and no players; other cars take
        // passengers up to the type's seat count.
        if (carType().carriesVehicle())
            return !(passenger instanceof Player) && getPassengers().isEmpty();
        return getPassengers().size() < carType().seats;
    }

    /**
     * Seat tables hold {lateral, along} offsets from the car centre, with an optional height as
     * third value; lateral is positive to the car's right and along positive toward its front.
     */
    private static final double[][] COACH_SEATS = {
            {-1.03, -0.59}, {1.03, -0.59}, {-1.03, 0.59}, {1.03, 0.59},
            {-0.54, -0.59}, {0.54, -0.59}, {-0.54, 0.59}, {0.54, 0.59}
    };

    /** Loco cab seats, {lateral, along}. */
    private static final double[][] CAB_SEATS = {{-0.55, 7.75}, {0.55, 7.75}};

    /** TGV power car cab: driver seat and second seat. */
    private static final double[][] TGV_CAB_SEATS = {{0.0, 6.0}, {0.78, 5.55}};

    /** Diesel and work loco cab seats, {lateral, along, height}. */
    private static final double[][] DIESEL_SEATS = {{-0.55, 8.95, 1.23}, {0.55, 8.95, 1.23}};

    /** Regiolis cab car: driver seat first, then the lower and upper deck passenger seats. */
    private static final double[][] REGIO_CAB_SEATS = {{0.0, 10.3, 1.02}, {1.035, 3.13, 0.35}, {0.565, 3.13, 0.35}, {1.035, 3.97, 0.35}, {0.565, 3.97, 0.35}, {-0.565, 3.13, 0.35}, {-1.035, 3.13, 0.35}, {-0.565, 3.97, 0.35}, {-1.035, 3.97, 0.35}, {1.035, 4.53, 0.35}, {0.565, 4.53, 0.35}, {1.035, 5.37, 0.35}, {0.565, 5.37, 0.35}, {-0.565, 4.53, 0.35}, {-1.035, 4.53, 0.35}, {-0.565, 5.37, 0.35}, {-1.035, 5.37, 0.35}, {1.035, 3.23, 2.28}, {0.565, 3.23, 2.28}, {1.035, 4.07, 2.28}, {0.565, 4.07, 2.28}, {-0.565, 3.23, 2.28}, {-1.035, 3.23, 2.28}, {-0.565, 4.07, 2.28}, {-1.035, 4.07, 2.28}, {1.035, 4.83, 2.28}, {0.565, 4.83, 2.28}, {1.035, 5.67, 2.28}, {0.565, 5.67, 2.28}, {-0.565, 4.83, 2.28}, {-1.035, 4.83, 2.28}, {-0.565, 5.67, 2.28}, {-1.035, 5.67, 2.28}, {-1.035, -3.13, 0.35}, {-0.565, -3.13, 0.35}, {-1.035, -3.97, 0.35}, {-0.565, -3.97, 0.35}, {0.565, -3.13, 0.35}, {1.035, -3.13, 0.35}, {0.565, -3.97, 0.35}, {1.035, -3.97, 0.35}, {-1.035, -4.53, 0.35}, {-0.565, -4.53, 0.35}, {-1.035, -5.37, 0.35}, {-0.565, -5.37, 0.35}, {0.565, -4.53, 0.35}, {1.035, -4.53, 0.35}, {0.565, -5.37, 0.35}, {1.035, -5.37, 0.35}, {-1.035, -3.23, 2.28}, {-0.565, -3.23, 2.28}, {-1.035, -4.07, 2.28}, {-0.565, -4.07, 2.28}, {0.565, -3.23, 2.28}, {1.035, -3.23, 2.28}, {0.565, -4.07, 2.28}, {1.035, -4.07, 2.28}, {-1.035, -4.83, 2.28}, {-0.565, -4.83, 2.28}, {-1.035, -5.67, 2.28}, {-0.565, -5.67, 2.28}, {0.565, -4.83, 2.28}, {1.035, -4.83, 2.28}, {0.565, -5.67, 2.28}, {1.035, -5.67, 2.28}, {-1.035, -9.28, 0.98}, {-0.565, -9.28, 0.98}, {-1.035, -10.12, 0.98}, {-0.565, -10.12, 0.98}, {0.565, -9.28, 0.98}, {1.035, -9.28, 0.98}, {0.565, -10.12, 0.98}, {1.035, -10.12, 0.98}};

    /** Regiolis trailer: lower and upper deck passenger seats. */
    private static final double[][] REGIO_SEATS = {{1.035, 3.13, 0.35}, {0.565, 3.13, 0.35}, {1.035, 3.97, 0.35}, {0.565, 3.97, 0.35}, {-0.565, 3.13, 0.35}, {-1.035, 3.13, 0.35}, {-0.565, 3.97, 0.35}, {-1.035, 3.97, 0.35}, {1.035, 4.53, 0.35}, {0.565, 4.53, 0.35}, {1.035, 5.37, 0.35}, {0.565, 5.37, 0.35}, {-0.565, 4.53, 0.35}, {-1.035, 4.53, 0.35}, {-0.565, 5.37, 0.35}, {-1.035, 5.37, 0.35}, {1.035, 3.23, 2.28}, {0.565, 3.23, 2.28}, {1.035, 4.07, 2.28}, {0.565, 4.07, 2.28}, {-0.565, 3.23, 2.28}, {-1.035, 3.23, 2.28}, {-0.565, 4.07, 2.28}, {-1.035, 4.07, 2.28}, {1.035, 4.83, 2.28}, {0.565, 4.83, 2.28}, {1.035, 5.67, 2.28}, {0.565, 5.67, 2.28}, {-0.565, 4.83, 2.28}, {-1.035, 4.83, 2.28}, {-0.565, 5.67, 2.28}, {-1.035, 5.67, 2.28}, {1.035, 9.28, 0.98}, {0.565, 9.28, 0.98}, {1.035, 10.12, 0.98}, {0.565, 10.12, 0.98}, {-0.565, 9.28, 0.98}, {-1.035, 9.28, 0.98}, {-0.565, 10.12, 0.98}, {-1.035, 10.12, 0.98}, {-1.035, -3.13, 0.35}, {-0.565, -3.13, 0.35}, {-1.035, -3.97, 0.35}, {-0.565, -3.97, 0.35}, {0.565, -3.13, 0.35}, {1.035, -3.13, 0.35}, {0.565, -3.97, 0.35}, {1.035, -3.97, 0.35}, {-1.035, -4.53, 0.35}, {-0.565, -4.53, 0.35}, {-1.035, -5.37, 0.35}, {-0.565, -5.37, 0.35}, {0.565, -4.53, 0.35}, {1.035, -4.53, 0.35}, {0.565, -5.37, 0.35}, {1.035, -5.37, 0.35}, {-1.035, -3.23, 2.28}, {-0.565, -3.23, 2.28}, {-1.035, -4.07, 2.28}, {-0.565, -4.07, 2.28}, {0.565, -3.23, 2.28}, {1.035, -3.23, 2.28}, {0.565, -4.07, 2.28}, {1.035, -4.07, 2.28}, {-1.035, -4.83, 2.28}, {-0.565, -4.83, 2.28}, {-1.035, -5.67, 2.28}, {-0.565, -5.67, 2.28}, {0.565, -4.83, 2.28}, {1.035, -4.83, 2.28}, {0.565, -5.67, 2.28}, {1.035, -5.67, 2.28}, {-1.035, -9.28, 0.98}, {-0.565, -9.28, 0.98}, {-1.035, -10.12, 0.98}, {-0.565, -10.12, 0.98}, {0.565, -9.28, 0.98}, {1.035, -9.28, 0.98}, {0.565, -10.12, 0.98}, {1.035, -10.12, 0.98}};
    /** Metro cab car: seat 0 = the driver, then the passenger benches. */
    private static final double[][] METRO_CAB_SEATS = {{0.0, 8.22, 0.88}, {-1.08, -0.72, 0.8}, {1.08, -0.72, 0.8}, {-1.08, 0.72, 0.8}, {1.08, 0.72, 0.8}, {-1.08, -4.5, 0.8}, {1.08, -4.5, 0.8}, {-1.08, 4.5, 0.8}};

    /** MPL75 cab car: driver seat first, then the passenger benches. */
    private static final double[][] MPL75_CAB_SEATS = {{0.575, 8.03, 0.85}, {0.64, -5.44, 0.83}, {1.08, -5.44, 0.83}, {0.64, -3.46, 0.83}, {1.08, -3.46, 0.83}, {-0.64, -5.44, 0.83}, {-1.08, -5.44, 0.83}, {-0.64, -3.46, 0.83}, {-1.08, -3.46, 0.83}, {0.64, -1.03, 0.83}, {1.08, -1.03, 0.83}, {0.64, 0.93, 0.83}, {1.08, 0.93, 0.83}, {-0.64, -1.03, 0.83}, {-1.08, -1.03, 0.83}, {-0.64, 0.93, 0.83}, {-1.08, 0.93, 0.83}, {0.64, 3.37, 0.83}, {1.08, 3.37, 0.83}, {0.64, 4.94, 0.83}, {1.08, 4.94, 0.83}, {-0.64, 3.37, 0.83}, {-1.08, 3.37, 0.83}, {-0.64, 4.94, 0.83}, {-1.08, 4.94, 0.83}};

    /** MPL75 middle car: passenger benches. */
    private static final double[][] MPL75_SEATS = {{0.64, -5.38, 0.83}, {1.08, -5.38, 0.83}, {0.64, -3.42, 0.83}, {1.08, -3.42, 0.83}, {-0.64, -5.38, 0.83}, {-1.08, -5.38, 0.83}, {-0.64, -3.42, 0.83}, {-1.08, -3.42, 0.83}, {0.64, -0.98, 0.83}, {1.08, -0.98, 0.83}, {0.64, 0.98, 0.83}, {1.08, 0.98, 0.83}, {-0.64, -0.98, 0.83}, {-1.08, -0.98, 0.83}, {-0.64, 0.98, 0.83}, {-1.08, 0.98, 0.83}, {0.64, 3.42, 0.83}, {1.08, 3.42, 0.83}, {0.64, 5.38, 0.83}, {1.08, 5.38, 0.83}, {-0.64, 3.42, 0.83}, {-1.08, 3.42, 0.83}, {-0.64, 5.38, 0.83}, {-1.08, 5.38, 0.83}};
    /** Metro car: bench seats against both side walls. */
    private static final double[][] METRO_SEATS = {{-1.08, -0.72, 0.8}, {1.08, -0.72, 0.8}, {-1.08, 0.72, 0.8}, {1.08, 0.72, 0.8}, {-1.08, -4.5, 0.8}, {1.08, -4.5, 0.8}, {-1.08, 4.5, 0.8}, {1.08, 4.5, 0.8}, {-1.08, -8.25, 0.8}, {1.08, 8.25, 0.8}};

    /** Duplex trailer: seven seats on the lower deck, seven on the upper deck. */
    private static final double[][] DUPLEX_SEATS = {{-1.045, -0.55, 0.37}, {1.045, -0.55, 0.37}, {-1.045, 0.55, 0.37}, {1.045, 0.55, 0.37}, {-0.555, -0.55, 0.37}, {0.555, -0.55, 0.37}, {-0.555, 0.55, 0.37}, {-1.045, -0.55, 2.3}, {1.045, -0.55, 2.3}, {-1.045, 0.55, 2.3}, {1.045, 0.55, 2.3}, {-0.555, -0.55, 2.3}, {0.555, -0.55, 2.3}, {-0.555, 0.55, 2.3}};

    /** FLIRT cab car: driver seat first, then passenger seats. */
    private static final double[][] FLIRT_CAB_SEATS = {{0.0, 8.65, 0.93}, {-1.025, -2.07, 0.55}, {1.025, -2.07, 0.55}, {-1.025, -1.03, 0.55}, {1.025, -1.03, 0.55}, {-0.535, -2.07, 0.55}, {0.535, -2.07, 0.55}, {-0.535, -1.03, 0.55}};

    /** FLIRT middle car: passenger seats. */
    private static final double[][] FLIRT_SEATS = {{-1.025, -2.72, 0.55}, {1.025, -2.72, 0.55}, {-1.025, -1.68, 0.55}, {1.025, -1.68, 0.55}, {-0.535, -2.72, 0.55}, {0.535, -2.72, 0.55}, {-0.535, -1.68, 0.55}, {0.535, -1.68, 0.55}, {-1.025, 1.68, 0.55}, {1.025, 1.68, 0.55}, {-1.025, 2.72, 0.55}, {1.025, 2.72, 0.55}};

    /** Locomotive cab seats. */
    private static final double[][] NC_SEATS = {{-0.55, 6.8, 1.23}, {0.55, 6.8, 1.23}};

    /** Electric locomotive cab seats. */
    private static final double[][] ELOC_SEATS = {{-0.55, 7.85, 1.23}, {0.55, 7.85, 1.23}};

    /** Tram cab car: driver seat first, then passenger seats. */
    private static final double[][] TRAM_CAB_SEATS = {{0.0, 4.65, 0.63}, {-0.66, -3.065, 0.55}, {0.66, -3.065, 0.55}, {-0.66, -2.365, 0.55}, {0.66, -2.365, 0.55}, {-0.66, 3.525, 0.55}};

    /** Tram middle car: passenger seats on each side of the aisle. */
    private static final double[][] TRAM_SEATS = {{-0.66, -3.065, 0.55}, {0.66, -3.065, 0.55}, {-0.66, -2.365, 0.55}, {0.66, -2.365, 0.55}, {-0.66, 2.365, 0.55}, {0.66, 2.365, 0.55}, {-0.66, 3.065, 0.55}, {0.66, 3.065, 0.55}};

    /** Couchette car berths. */
    private static final double[][] COUCHETTE_SEATS = {{1.05, -1.605, 0.97}, {1.05, -0.345, 0.97}, {0.45, -1.605, 0.97}, {0.45, -0.345, 0.97}, {-0.15, -1.605, 0.97}, {-0.15, -0.345, 0.97}, {1.05, 0.345, 0.97}, {1.05, 1.605, 0.97}, {0.45, 0.345, 0.97}, {0.45, 1.605, 0.97}, {-0.15, 0.345, 0.97}, {-0.15, 1.605, 0.97}};

    /** Military locomotive: two cab seats and a roof seat. */
    private static final double[][] ARM_LOCO_SEATS = {{-0.55, 7.5, 1.23}, {0.55, 7.5, 1.23}, {0.0, -6.2, 3.3}};

    /** Combat wagon: roof positions first, then seats inside. */
    private static final double[][] ARM_COMBAT_SEATS = {{-0.45, -5.2, 2.29}, {0.45, -5.2, 2.29}, {0.45, 4.35, 2.54}, {0.0, 0.85, 2.24}, {0.0, 0.2, 2.09}, {-1.1, -7.6, 0.83}, {1.1, -7.6, 0.83}, {-1.1, -6.4, 0.83}, {1.1, -6.4, 0.83}, {-1.1, 2.0, 0.83}};

    /** Command car: command seat first, then the crew seats. */
    private static final double[][] ARM_COMMAND_SEATS = {{0.0, 4.2, 2.65}, {0.45, -7.0, 0.87}, {0.45, -5.2, 0.87}, {0.45, -3.4, 0.87}, {0.45, 3.4, 0.87}, {0.45, 5.2, 0.87}, {-0.65, -1.6, 0.87}, {-0.65, 2.0, 0.87}, {0.4, -0.2, 0.87}};

    /** Track-laying machine: the operator seat. */
    private static final double[][] LAYER_SEATS = {{0.9, 4.3, 3.1}};

    /** Tunnel-boring machine: the operator seats. */
    private static final double[][] BORER_SEATS = {{-0.55, -4.7, 1.17}, {0.55, -4.7, 1.17}};

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // A passenger not riding this car is left where it is.
        if (!hasPassenger(passenger)) return;
        CarType type = carType();
        // Freight cars carry vehicles riding ON the hull (not players in seats).
        if (type.carriesVehicle() && !(passenger instanceof Player)) {
            // A carried vehicle sits 1.28 above the car position on the body centre and is turned
            // to the car's heading, including body and head for living vehicles, so it travels
            // aligned with the wagon.
            callback.accept(passenger, getX(), getY() + 1.28, getZ());
            passenger.setYRot(getYRot());
            passenger.yRotO = getYRot();
            if (passenger instanceof LivingEntity le) {
                le.setYBodyRot(getYRot());
                le.setYHeadRot(getYRot());
            }
            return;
        }
        // The table is chosen by car type; any type not listed uses the coach table.
        double[][] seats = switch (type) {
            case LOCOMOTIVE -> NC_SEATS;
            case TGV_POWER, TGV_POWER_REAR, DUPLEX_POWER, DUPLEX_POWER_REAR -> TGV_CAB_SEATS;
            case DUPLEX_TRAILER -> DUPLEX_SEATS;
            case FLIRT_CAB, FLIRT_CAB_REAR -> FLIRT_CAB_SEATS;
            case FLIRT_MID -> FLIRT_SEATS;
            case E_LOCO -> ELOC_SEATS;
            case TRAM_CAB, TRAM_CAB_REAR -> TRAM_CAB_SEATS;
            case TRAM_MID -> TRAM_SEATS;
            case COUCHETTE -> COUCHETTE_SEATS;
            case DIESEL, WORK_LOCO -> DIESEL_SEATS;
            case ARM_LOCO -> ARM_LOCO_SEATS;
            case ARM_COMBAT -> ARM_COMBAT_SEATS;
            case ARM_COMMAND -> ARM_COMMAND_SEATS;
            case TRACK_LAYER -> LAYER_SEATS;
            case TUNNEL_BORER -> BORER_SEATS;
            case REGIO_CAB, REGIO_CAB_REAR -> REGIO_CAB_SEATS;
            case REGIO_TRAILER -> REGIO_SEATS;
            case METRO_CAB, METRO_CAB_REAR -> METRO_CAB_SEATS;
            case METRO_CAR -> METRO_SEATS;
            case MPL75_CAB, MPL75_CAB_REAR -> MPL75_CAB_SEATS;
            case MPL75_MID -> MPL75_SEATS;
            default -> COACH_SEATS;
        };
        // Seat indices past the end of the table are clamped to its last entry: with the 8-entry
        // coach table, seat 10 uses entry 7, so surplus riders share that spot.
        double[] seat = seats[Math.min(seatOf(passenger), seats.length - 1)];
        double yaw = Math.toRadians(getYRot());
        // Body basis: dir = -sin*x + cos*z ; lateral (+x) = cos*x + sin*z
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        // A third table value sets the seat height directly; two-value tables fall back to a
        // per-type height, 1.0 for most types.
        double seatY = (seat.length > 2) ? seat[2] : switch (type) {
            case LOCOMOTIVE -> 1.23;
            case TGV_POWER, TGV_POWER_REAR, DUPLEX_POWER, DUPLEX_POWER_REAR -> 1.20;
            default -> type == CarType.TGV_TRAILER ? 0.9 : 1.0;
        };
        // Reversed car types mirror both lateral and along offsets, which is a half turn of the
        // table about the car centre.
        if (type.reversed) seat = new double[] {-seat[0], -seat[1], seatY};
        // World position is the car centre plus along times the forward vector plus lateral times
        // the right vector; at yaw 0 forward is +z and right is +x, so seat {1.03, -0.59} ends up
        // 1.03 east and 0.59 south-to-north behind centre.
        callback.accept(passenger,
                getX() + fx * seat[1] + rx * seat[0], getY() + seatY,
                getZ() + fz * seat[1] + rz * seat[0]);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dismounting riders are placed 2.6 blocks to the car's right, at spline height plus 0.1.
        double yaw = Math.toRadians(getYRot());
        return new Vec3(getX() + Math.cos(yaw) * 2.6, getY() - RAIL_TOP + 0.1, getZ() + Math.sin(yaw) * 2.6);
    }

    /**
     * Cars never take damage; they stay pickable so players can aim at and use them, but can't be
     * pushed or collided with.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    /**
     * Cars are never written to chunk data and read or write no extra fields; together with the
     * ghost cleanup in tick(), a car only exists while a train owns it.
     */
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * The culling box spans the whole car length plus a block, which strike() also reuses as its
     * coarse entity search area.
     */
    @Override public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(carType().length / 2.0 + 1, 1, carType().length / 2.0 + 1);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
