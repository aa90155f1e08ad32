// Stand-in for the host (Minecraft), written from the mod's calls: a thing in a level with a position,
// rotation, motion, box, synched data, riding links and NBT save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private EntityDimensions dimensions;
    private AABB bb;
    public boolean noPhysics;
    public boolean hurtMarked;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean onGround;
    @Nullable private RemovalReason removalReason;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        // Minecraft's constructor first defines the base entity's own synched values (flags, air,
        // name, no-gravity, pose and more), while this stub's builder holds only the subclass's.
        defineSynchedData(b);
        this.entityData = b.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public Component getName() { return Component.translatable(type.getDescriptionId()); }

    // ---- position, rotation, motion, box ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    /** Places the entity and its previous position at once (no interpolation). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }

    public void setYRot(float r) { if (Float.isFinite(r)) yRot = r; }

    public float getXRot() { return xRot; }

    public void setXRot(float r) { if (Float.isFinite(r)) xRot = Math.max(-90f, Math.min(90f, r % 360f)); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public boolean onGround() { return onGround; }

    /** Height of a block edge the entity walks up without jumping. */
    public float maxUpStep() { return 0f; }

    /**
     * Moves by the vector, stopped by the collision boxes of blocks (axis by axis: Y, then X, then Z),
     * stepping up to maxUpStep() when a horizontal move is blocked on the ground; a blocked axis
     * of the motion is zeroed. With noPhysics the entity goes straight through.
     */
    public void move(MoverType type, Vec3 d) {
        if (noPhysics) {
            setPos(x + d.x, y + d.y, z + d.z);
            return;
        }
        // The MoverType is ignored, and only block shapes stop the move; Minecraft also collides
        // with entity shapes and the world border.
        List<AABB> boxes = blockBoxes(bb.inflate(Math.abs(d.x) + 1.5, Math.abs(d.y) + 1.5, Math.abs(d.z) + 1.5));
        Vec3 m = collide(boxes, bb, d);
        boolean blockedH = m.x != d.x || m.z != d.z;
        if (blockedH && maxUpStep() > 0 && (onGround || (d.y < 0 && m.y != d.y))) {
            Vec3 up = collide(boxes, bb, new Vec3(d.x, maxUpStep(), d.z));
            Vec3 down = collide(boxes, bb.move(up.x, up.y, up.z), new Vec3(0, -up.y + Math.min(0, d.y), 0));
            Vec3 stepped = up.add(down);
            if (stepped.horizontalDistanceSqr() > m.horizontalDistanceSqr()) m = stepped;
        }
        boolean vertical = m.y != d.y;
        // In Minecraft onGround is true only after a blocked downward move, so the resting check
        // for a zero vertical move happens only in this stub.
        setPos(x + m.x, y + m.y, z + m.z);
        // Landed while moving down; with no vertical move, resting on a block still counts.
        onGround = vertical && d.y < 0
                || d.y == 0 && collide(blockBoxes(bb.inflate(0, 0.01, 0)), bb, new Vec3(0, -0.001, 0)).y > -0.001;
        setDeltaMovement(m.x != d.x ? 0 : deltaMovement.x, vertical ? 0 : deltaMovement.y, m.z != d.z ? 0 : deltaMovement.z);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(area.minX), x1 = (int) Math.floor(area.maxX);
        int y0 = (int) Math.floor(area.minY), y1 = (int) Math.floor(area.maxY);
        int z0 = (int) Math.floor(area.minZ), z1 = (int) Math.floor(area.maxZ);
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    for (AABB b : level.getBlockState(p).getCollisionShape(level, p).toAabbs()) out.add(b.move(bx, by, bz));
                }
        return out;
    }

    private static Vec3 collide(List<AABB> boxes, AABB box, Vec3 d) {
        double dy = clip(boxes, box, 1, d.y);
        box = box.move(0, dy, 0);
        // Minecraft takes Y first and then the larger of the X and Z moves before the smaller,
        // while this stub always takes X before Z.
        double dx = clip(boxes, box, 0, d.x);
        box = box.move(dx, 0, 0);
        double dz = clip(boxes, box, 2, d.z);
        return new Vec3(dx, dy, dz);
    }

    /** The part of a move along one axis (0 x, 1 y, 2 z) that the boxes let through. */
    private static double clip(List<AABB> boxes, AABB box, int axis, double d) {
        if (d == 0) return 0;
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB b : boxes) {
            double[] blo = {b.minX, b.minY, b.minZ}, bhi = {b.maxX, b.maxY, b.maxZ};
            boolean overlap = true;
            for (int k = 0; k < 3; k++)
                if (k != axis && (bhi[k] <= lo[k] + 1e-7 || blo[k] >= hi[k] - 1e-7)) overlap = false;
            if (!overlap) continue;
            if (d > 0 && blo[axis] >= hi[axis] - 1e-7) d = Math.min(d, blo[axis] - hi[axis]);
            else if (d < 0 && bhi[axis] <= lo[axis] + 1e-7) d = Math.max(d, bhi[axis] - lo[axis]);
        }
        return d;
    }

    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }

    /** Unit vector of the view direction from yaw and pitch. */
    public Vec3 getLookAngle() {
        double p = Math.toRadians(xRot), yw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }

    /** The block looked at within the distance (outline shapes, fluids too if asked). */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getLookAngle().scale(distance));
        // partialTick is ignored, and the ray uses the current eye position and rotation, while
        // Minecraft interpolates both by it.
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getEyePosition() { return new Vec3(x, y + dimensions.height() * 0.85, z); }

    public AABB getBoundingBox() { return bb; }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    /**
     * Always STANDING here, while Minecraft reads the pose from synched data.
     */
    public Pose getPose() { return Pose.STANDING; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    /**
     * A plain field here, while Minecraft keeps no-gravity in synched data so that clients see it.
     */
    public void setNoGravity(boolean b) { noGravity = b; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }

    /** Client interpolation target: the stand-in moves there at once. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void lerpMotion(double dx, double dy, double dz) { setDeltaMovement(dx, dy, dz); }

    // ---- ticking ----

    /**
     * Called by the level once per tick: keeps the previous position and rotation, counts the
     * tick and, for a passenger, lets the vehicle seat it.
     */
    public void tick() {
        // Minecraft's tick runs the base tick (fire, fluids, portals, freezing), which this stub
        // skips.
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ---- interaction and flags ----

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * Minecraft sets hurtMarked here unless the entity is invulnerable to the source, and then
     * returns false; this stub only returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean shouldBeSaved() {
        // Minecraft also refuses to save a vehicle whose single passenger is a player, a check
        // this stub lacks.
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger();
    }

    public boolean is(Entity e) { return this == e; }

    @Nullable public ItemStack getPickResult() { return null; }

    public boolean isSpectator() { return false; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isMultipartEntity() { return false; }

    @Nullable public PartEntity<?>[] getParts() { return null; }

    // ---- removal ----

    public boolean isRemoved() { return removalReason != null; }

    /** Marks the entity removed and unseats it and its riders; the level drops removed entities. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        ejectPassengers();
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    // ---- riding ----

    @Nullable public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    @Nullable public LivingEntity getControllingPassenger() { return null; }

    /** Moved by this side: a local player's vehicle on the client, the server otherwise. */
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : !level.isClientSide;
    }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    /** Riders, their riders, and so on. */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            for (Entity q : p.getIndirectPassengers()) out.add(q);
        }
        return out;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean startRiding(Entity v) { return startRiding(v, false); }

    /** Mounts v unless it refuses (force skips its canAddPassenger), or v rides this entity. */
    public boolean startRiding(Entity v, boolean force) {
        if (v == vehicle || v == this) return false;
        for (Entity e = v; e != null; e = e.vehicle) if (e == this) return false;
        // Unless forced, Minecraft also requires canRide, which fails while this entity is
        // crouching or in its boarding cooldown; this stub skips that check.
        if (!force && !v.canAddPassenger(this)) return false;
        if (vehicle != null) stopRiding();
        vehicle = v;
        v.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        Entity v = vehicle;
        if (v == null) return;
        vehicle = null;
        v.removePassenger(this);
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    /** A player goes first in the list, as the host does. */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        if (!level.isClientSide && passenger instanceof Player && !(getFirstPassenger() instanceof Player))
            passengers.add(0, passenger);
        else
            passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (hasPassenger(passenger)) callback.accept(passenger, x, y + getBbHeight(), z);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, bb.maxY, z);
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- save / load ----

    /** Writes the type id and the entity with its riders; false if it cannot be saved. */
    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (key == null) return false;
        tag.putString("id", key.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft stores Pos and Motion as lists of three doubles and the angles as a Rotation
        // list, along with more fields, so tags written here do not match its layout.
        CompoundTag pos = new CompoundTag();
        pos.putDouble("x", x);
        pos.putDouble("y", y);
        pos.putDouble("z", z);
        tag.put("Pos", pos);
        CompoundTag motion = new CompoundTag();
        motion.putDouble("x", deltaMovement.x);
        motion.putDouble("y", deltaMovement.y);
        motion.putDouble("z", deltaMovement.z);
        tag.put("Motion", motion);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putBoolean("NoGravity", noGravity);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        ListTag riders = new ListTag();
        for (Entity p : passengers) {
            CompoundTag t = new CompoundTag();
            if (p.saveAsPassenger(t)) riders.add(t);
        }
        if (!riders.isEmpty()) tag.put("Passengers", riders);
        return tag;
    }

    public void load(CompoundTag tag) {
        CompoundTag pos = tag.getCompound("Pos");
        CompoundTag motion = tag.getCompound("Motion");
        // Minecraft zeroes any saved motion component larger than 10 in size, while this stub
        // restores it as stored.
        setDeltaMovement(motion.getDouble("x"), motion.getDouble("y"), motion.getDouble("z"));
        moveTo(pos.getDouble("x"), pos.getDouble("y"), pos.getDouble("z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }

    /** The saved riders of a tag written by saveAsPassenger. */
    static ListTag savedPassengers(CompoundTag tag) { return tag.getList("Passengers", Tag.TAG_COMPOUND); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + String.format("[%.2f, %.2f, %.2f]", x, y, z);
    }
}
