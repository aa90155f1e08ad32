package fr.beltavan.rail.client;

import fr.beltavan.rail.RailClientConfig;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.TrainCarEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client camera while riding a mod vehicle: optional switch to third person, a detached distance scaled to
 * the vehicle, the view turning with the train car, and a gentle return to the direction of travel after a
 * while without mouse input.
 */
public final class VehicleCamera {
    private VehicleCamera() {}

    @Nullable
    private static Entity riding;

    @Nullable
    private static CameraType before;

    /** Current detached camera distance (smoothed). */
    private static float current = 4.0F;

    /** Vehicle yaw at the previous tick. */
    private static float lastVehicleYaw = Float.NaN;
    /** Player view at the previous tick, to detect mouse input. */
    private static float lastYaw;

    private static float lastPitch;
    /** Ticks in a row without view input. */
    private static int idle;

    static boolean isModVehicle(@Nullable Entity e) {
        return e instanceof TrainCarEntity || e instanceof RoadPaverEntity;
    }

    /** Wanted distance, scaled with the vehicle length. */
    static float wanted(Entity v) {
        double len = v instanceof TrainCarEntity car ? car.carType().length : 8;
        double d = Math.max(7, Math.min(18, len * 0.5 + 5));
        return (float) (d * RailClientConfig.viewDistance());
    }

    /** Direction of travel of the vehicle. */
    static float travelYaw(Entity v) {
        if (v instanceof TrainCarEntity car) return ClientRailData.travelYaw(car.trainId(), car.carIndex());
        double dx = v.getX() - v.xo, dz = v.getZ() - v.zo;
        return (dx * dx + dz * dz > 1.0E-4) ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : v.getYRot();
    }

    static boolean moving(Entity v) {
        if (v instanceof TrainCarEntity car) return ClientRailData.speed(car.trainId()) > 0.02;
        double dx = v.getX() - v.xo, dz = v.getZ() - v.zo;
        return dx * dx + dz * dz > 1.0E-4;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        // No player (world left) counts as on foot: the saved camera mode is restored.
        Entity v = p == null ? null : p.getVehicle();
        Entity now = isModVehicle(v) ? v : null;
        if (now != null && riding == null) {
            current = 4F;
            idle = 0;
            lastVehicleYaw = now.getYRot();
            float ty = travelYaw(now);
            if (!Float.isNaN(ty)) {
                p.setYRot(ty);
                p.yRotO = ty;
            } // view along the track
            // Start looking slightly down.
            p.setXRot(15F);
            p.xRotO = 15F;
            if (RailClientConfig.autoView() && mc.options.getCameraType() == CameraType.FIRST_PERSON) {
                before = CameraType.FIRST_PERSON;
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            } else before = null;
        } else if (now == null && riding != null) {
            if (before != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK)
                mc.options.setCameraType(before);
            before = null;
            lastVehicleYaw = Float.NaN;
        }
        riding = now;
        if (now == null) return;

        // Did the player move the view since the last tick?
        boolean turning = Math.abs(Mth.wrapDegrees(p.getYRot() - lastYaw)) > 0.05F || Math.abs(p.getXRot() - lastPitch) > 0.05F;
        if (turning) idle = 0;
        else idle++;

        // Turn the view with the train car; large jumps are ignored.
        if (now instanceof TrainCarEntity) {
            float vy = now.getYRot();
            if (!Float.isNaN(lastVehicleYaw)) {
                float d = Mth.wrapDegrees(vy - lastVehicleYaw);
                if (Math.abs(d) < 30F) p.setYRot(p.getYRot() + d);
            }
            lastVehicleYaw = vy;
        }

        // After ~2 s without input while moving, ease the view back along the direction of travel.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON && idle > 40 && moving(now)) {
            float ty = travelYaw(now);
            if (!Float.isNaN(ty)) {
                float d = Mth.wrapDegrees(ty - p.getYRot());
                p.setYRot(p.getYRot() + Mth.clamp(d * 0.06F, -3F, 3F));
                // Pitch back towards 15 degrees
                p.setXRot(p.getXRot() + Mth.clamp((15.0F - p.getXRot()) * 0.06F, -2F, 2F));
            }
        }
        lastYaw = p.getYRot();
        lastPitch = p.getXRot();
    }

    /** Detached camera distance while riding: smoothed towards the vehicle-scaled distance. */
    public static void distance(CalculateDetachedCameraDistanceEvent e) {
        Minecraft mc = Minecraft.getInstance();
        Entity v = mc.player == null ? null : mc.player.getVehicle();
        if (!isModVehicle(v)) return;
        float target = wanted(v);
        current += (target - current) * 0.08F; // smooth approach
        if (Math.abs(target - current) < 0.01F) current = target;
        // Never closer than the default distance.
        e.setDistance(Math.max(e.getDistance(), current));
    }
}
