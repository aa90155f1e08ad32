/*
 * Drives train audio from the client's rail views, once per call to tick(). For each non-empty
 * train whose nearest car is within range, tick() keeps one Emitter in ACTIVE, keyed by train id,
 * and update() adjusts that train's rolling and diesel loops and fires its one-shot sounds. Each
 * Emitter remembers the previous call's speed, phase and dwell timer. Departures, braking and
 * doors are triggered by comparing those remembered values with the current ones. Emitters of
 * trains not seen in a call have their loops stopped and are removed.
 */
package fr.beltavan.rail.client;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Client-side train sounds: a rolling loop chosen by sound family (mainline / freight / urban / tyre metro /
 * tram) whose volume and pitch follow speed, a separate diesel engine loop for diesel-equipped trains, and
 * one-shot departure, brake and door sounds. Trains within range are heard in 3D; a train the player rides
 * uses the onboard variant positioned at the player's eyes.
 */
public final class TrainSounds {
    private TrainSounds() {}

    /** Audible range in blocks. */
    private static final double RANGE = 80.0;

    /**
     * Variable-range events take their audible distance from the volume, so quiet loops also carry
     * less far.
     */
    static SoundEvent ev(String name) {
        return SoundEvent.createVariableRangeEvent(PaxRail.id(name));
    }

    private static final SoundEvent ROLL_ELECTRIC = ev("roll_electric"); // Observer
    private static final SoundEvent ROLL_ELECTRIC_INT = ev("roll_electric_int"); // Onboard
    private static final SoundEvent ROLL_FREIGHT = ev("roll_freight");
    private static final SoundEvent ROLL_URBAN = ev("roll_urban");
    private static final SoundEvent ROLL_TRAM = ev("roll_tram");
    private static final SoundEvent ROLL_TYRE = ev("roll_metro_tyre");
    private static final SoundEvent DIESEL = ev("motor_diesel");
    private static final SoundEvent DEPART = ev("depart_electric");
    private static final SoundEvent BRAKE = ev("brake");
    private static final SoundEvent DOORS = ev("doors");
    private static final SoundEvent DOORS_PNEU = ev("doors_pneumatic"); // Pneumatic doors

    /** Looping sound whose volume and pitch ease towards their targets each step. */
    static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Written by update() on every call. The audible volume only moves towards it through
         * step().
         */
        float targetVol;
        float targetPitch = 1f;

        /**
         * Starts at a near-silent volume and relies on canStartSilent() so the sound manager still
         * starts it, then fades in through step().
         */
        Loop(SoundEvent e) {
            super(e, SoundSource.NEUTRAL, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            this.pitch = 1f;
            this.relative = false;
        }

        void at(Vec3 p) {
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        void end() {
            this.stop();
        }

        float vol() {
            return this.volume;
        }

        float pit() {
            return this.pitch;
        }

        /**
         * Exponential easing. From volume 0.001 with a target of 0.7, one step gives 0.001 + 0.699
         * * 0.12 ≈ 0.085. Pitch moves more slowly, at 8% per step. The floor keeps the volume at
         * 0.001 or above even when the target is 0.
         */
        void step() {
            volume += (targetVol - volume) * 0.12f;
            pitch += (targetPitch - pitch) * 0.08f;
            volume = Math.max(0.001f, volume);
        }

        @Override
        public void tick() {}

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * Per-train state carried between tick() calls. The last* fields hold the previous call's
     * values, and braked latches after one brake sound until the train nearly stops.
     */
    private static final class Emitter {
        Loop roll;
        Loop motor;
        SoundEvent rollKind;
        double lastSpeed;
        TrainState.Phase lastPhase;
        boolean braked;
        int lastTimer;

        /**
         * True only on the call where the timer crosses from above the threshold to at or below
         * it. With a threshold of 140, lastTimer 141 and timer 140 give true; on the next call
         * lastTimer is 140, so it gives false.
         */
        boolean lastTimerAbove(int timer, int threshold) {
            return lastTimer > threshold && timer <= threshold;
        }
    }

    /**
     * Lives only on the client thread. Entries are created in tick() and dropped there, or in
     * stopAll().
     */
    private static final Map<Integer, Emitter> ACTIVE = new HashMap<>();

    // --- Diagnostic (paxrail.soundDebug=true) ---

    private static final boolean DEBUG = Boolean.getBoolean("paxrail.soundDebug");
    private static final Logger LOG = LogUtils.getLogger();

    /** Logs only when the debug flag is set. */
    private static void dbg(String what, Object... args) {
        if (DEBUG) LOG.info("[sons] " + what, args);
    }

    enum Family {
        MAINLINE,
        FREIGHT,
        URBAN,
        TYRE,
        TRAM
    }

    /** Sound family, mostly decided by the head car. */
    static Family familyOf(CarType[] cars) {
        // Assumes at least one car; tick() skips trains with an empty car array before calling
        // update().
        CarType head = cars[0];
        return switch (head.family()) {
            case TRAM -> Family.TRAM;
            case METRO, REGIO, FLIRT -> head == CarType.MPL75_CAB
                    || head == CarType.MPL75_CAB_REAR
                    || head == CarType.MPL75_MID
                ? Family.TYRE
                : Family.URBAN;
            case TGV -> Family.MAINLINE;
            // Families not matched above fall back on composition. Any passenger or couchette car
            // makes the train mainline; otherwise a LOCOMOTIVE or E_LOCO head gives mainline and
            // every other head gives freight.
            default -> {
                // Any passenger or couchette car makes it a mainline train.
                for (CarType c : cars)
                    if (c == CarType.PASSENGER || c == CarType.COUCHETTE) yield Family.MAINLINE;
                yield switch (head) {
                    case LOCOMOTIVE, E_LOCO -> Family.MAINLINE;
                    default -> Family.FREIGHT;
                };
            }
        };
    }

    /** Cars with a diesel engine. */
    static boolean diesel(CarType c) {
        return switch (c) {
            case DIESEL, WORK_LOCO, ARM_LOCO -> true;
            default -> false;
        };
    }

    /** Electric traction cars. */
    static boolean electric(CarType c) {
        // Used with the family to decide which trains get departure sounds.
        return switch (c.family()) {
            case METRO, REGIO, FLIRT, TGV -> true;
            default -> c == CarType.LOCOMOTIVE || c == CarType.E_LOCO;
        };
    }

    /** Updates the sounds of every train within {@code RANGE} and stops the others. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player there is no listener, so every running loop is stopped and the
        // emitter map is cleared.
        if (mc.level == null || mc.player == null) {
            stopAll();
            return;
        }
        Vec3 ear = mc.player.getEyePosition();
        // Id of the train the player is riding, or -1.
        int onboard = mc.player.getVehicle() instanceof TrainCarEntity car ? car.trainId() : -1;

        Set<Integer> seen = new HashSet<>();
        for (ClientRailData.View v : ClientRailData.views()) {
            TrainState t = v.state();
            if (t.cars.length == 0) continue;
            Spline sp = v.line().spline();
            double gap = v.params().gap();
            // Negative head positions are clamped to the spline start, here and for each car
            // below.
            Vec3 lead = sp.posAt(Math.max(0, t.head));
            // The margin adds the whole train span, so a train whose head is far away but whose
            // tail is within range is still examined.
            if (lead.distanceTo(ear) > RANGE + t.span(gap) + 10) continue; // Coarse check on the whole train length
            Vec3 near = null;
            double nd = Double.MAX_VALUE;
            // Squared distances avoid a square root per car; the root is taken once, for the
            // winner, below.
            for (int i = 0; i < t.cars.length; i++) { // Nearest car is the sound source
                Vec3 c = sp.posAt(Math.max(0, t.head - t.offset(i, gap)));
                double d = c.distanceToSqr(ear);
                if (d < nd) {
                    nd = d;
                    near = c;
                }
            }
            // The coarse check passes trains whose nearest car may still be beyond RANGE; those
            // are skipped here and not added to seen.
            if (near == null || Math.sqrt(nd) > RANGE) continue;
            // Only ids added here keep their emitter at the removal step.
            seen.add(t.id);
            update(
                mc,
                ACTIVE.computeIfAbsent(t.id, id -> {
                    Emitter e = new Emitter();
                    e.lastSpeed = t.speed;
                    return e;
                }),
                v,
                lead,
                t.id == onboard ? ear : near.add(0, 1.0, 0),
                t.id == onboard);
        }
        // Loops are stopped before the entry is removed, so trains that left range or vanished do
        // not keep playing.
        ACTIVE.entrySet().removeIf(e -> {
            if (seen.contains(e.getKey())) return false;
            stop(e.getValue());
            return true;
        });
    }

    private static void update(
            Minecraft mc, Emitter em, ClientRailData.View v, Vec3 lead, Vec3 near, boolean onboard) {
        TrainState t = v.state();
        CarType head = t.cars[0];
        Family fam = familyOf(t.cars);
        double speed = t.speed;
        // The 0.5 floor keeps the speed ratio below from dividing by a tiny or zero maximum.
        double max = Math.max(0.5, v.params().max(t));
        // Speed change since the previous call, used as acceleration for the diesel load and brake
        // detection.
        double accel = speed - em.lastSpeed;
        // Treated as a tunnel when the block four above the sound source has no sky view.
        boolean tunnel = !mc.level.canSeeSky(BlockPos.containing(near).above(4));

        // --- Rolling loop ---
        SoundManager sm = mc.getSoundManager();
        SoundEvent kind = switch (fam) {
            case MAINLINE -> onboard ? ROLL_ELECTRIC_INT : ROLL_ELECTRIC;
            case FREIGHT -> ROLL_FREIGHT;
            case URBAN -> ROLL_URBAN;
            case TYRE -> ROLL_TYRE;
            case TRAM -> ROLL_TRAM;
        };
        // The loop restarts when it is missing, was stopped by the sound manager, or its kind
        // changes. Boarding a mainline train switches ROLL_ELECTRIC to ROLL_ELECTRIC_INT this way.
        if (em.roll == null || em.roll.isStopped() || em.rollKind != kind) {
            if (em.roll != null) em.roll.end();
            em.roll = new Loop(kind);
            em.rollKind = kind;
            sm.play(em.roll);
            dbg("train #{} roulement {}", t.id, kind.getLocation().getPath());
        }
        em.roll.at(near);
        // The ratio saturates at a speed of 2 even on faster lines. With max 3 and speed 1: r =
        // 0.5, rv = √0.5 * 0.7 ≈ 0.495, in a tunnel 0.643, and pitch is 0.95, or 0.874 in a
        // tunnel.
        double r = Math.min(1, speed / Math.min(max, 2.0)); // Speed ratio
        float rv = (float) (Math.sqrt(r) * (onboard ? 0.55 : 0.7));
        em.roll.targetVol = tunnel ? Math.min(1f, rv * 1.3f) : rv;
        em.roll.targetPitch = (float) (0.80 + 0.30 * r) * (tunnel ? 0.92f : 1f); // Slightly lower pitch in tunnels

        // --- Diesel engine, placed above the first diesel car ---
        int motorCar = -1;
        // Stops at the first diesel car, so the engine sound comes from one car only.
        for (int i = 0; i < t.cars.length && motorCar < 0; i++)
            if (diesel(t.cars[i])) motorCar = i;
        // A parked train, or one with no diesel car, has its engine loop ended and cleared.
        if (motorCar >= 0 && t.phase != TrainState.Phase.PARKED) {
            if (em.motor == null || em.motor.isStopped()) {
                em.motor = new Loop(DIESEL);
                sm.play(em.motor);
                dbg("train #{} diesel", t.id);
            }
            em.motor.at(
                    v.line().spline().posAt(Math.max(0, t.head - t.offset(motorCar, v.params().gap()))).add(0, 2.0, 0));
            // Pulling means speeding up, or a positive notch under manual control. With r = 0.2
            // and pulling, volume is 0.35 + 0.35 * 0.5 = 0.525 and pitch is 1.0; when not pulling,
            // volume is 0.37.
            boolean pulling = accel > 0.0001 || (t.phase == TrainState.Phase.MANUAL && t.notch > 0);
            em.motor.targetVol = (float) (0.35 + (pulling ? 0.35 : 0.1) * Math.max(r, pulling ? 0.5 : 0));
            em.motor.targetPitch = (float) (0.85 + 0.35 * r + (pulling ? 0.08 : 0));
        } else if (em.motor != null) {
            em.motor.end();
            em.motor = null;
        }

        // --- Departures & braking ---
        if (electric(head)
                && fam != Family.TRAM
                && t.phase == TrainState.Phase.RUNNING
                && em.lastPhase == TrainState.Phase.DWELLING) play(mc, DEPART, onboard ? near : lead.add(0, 2, 0), onboard ? 0.5f : 0.6f, 1f);
        // In MANUAL, a departure sound when the train starts moving from standstill.
        if (t.phase == TrainState.Phase.MANUAL && em.lastSpeed < 0.005 && speed >= 0.005 && electric(head)
                && fam != Family.TRAM)
            play(mc, DEPART, onboard ? near : lead.add(0, 2, 0), onboard ? 0.5f : 0.6f, 1f);
        // Braking counts only between the speeds 0.02 and 0.35, so hard slowing at high speed does
        // not fire the sound early.
        if (!em.braked && accel < -0.002 && speed > 0.02 && speed < 0.35) { // One brake sound per stop
            em.braked = true;
            play(mc, BRAKE, near, fam == Family.TRAM ? 0.35f : 0.5f, fam == Family.FREIGHT ? 0.9f : 1f);
        }
        if (speed < 0.005) em.braked = false; // Re-armed once nearly stopped

        // --- Doors at stations (once, when the dwell timer crosses the threshold) ---
        if (fam != Family.FREIGHT
                && t.phase == TrainState.Phase.DWELLING
                && v.line().stationAt(t.head) != null
                && t.timer <= (fam == Family.MAINLINE ? 140 : 40)
                && em.lastTimerAbove(t.timer, fam == Family.MAINLINE ? 140 : 40)) play(mc, fam == Family.MAINLINE ? DOORS : DOORS_PNEU, near, 0.5f, 1f);

        // Eases towards the targets set above, once per call.
        em.roll.step();
        if (em.motor != null) em.motor.step();

        if (DEBUG && mc.level.getGameTime() % 100 == 0) { // Periodic family, speed and rolling volume/pitch
            dbg(
                "train #{} {} km/h {} vol {} pitch {}",
                t.id,
                Math.round(speed * 72),
                fam,
                String.format("%.2f", em.roll.vol()),
                String.format("%.2f", em.roll.pit()));
        }
        // Recorded last so the next call compares against this call's values. Storing them earlier
        // would zero accel and hide the phase, speed and timer edges that trigger departures,
        // brakes and doors.
        em.lastSpeed = speed;
        em.lastPhase = t.phase;
        em.lastTimer = t.timer;
    }

    /**
     * Fire-and-forget, non-looping sound at a fixed point; it does not follow the train.
     */
    private static void play(Minecraft mc, SoundEvent e, Vec3 at, float vol, float pitch) {
        dbg("{} vol={} pitch={}", e.getLocation().getPath(), String.format("%.2f", vol), String.format("%.2f", pitch));
        mc.getSoundManager()
                .play(
                        new SimpleSoundInstance(
                                e,
                                SoundSource.NEUTRAL,
                                vol,
                                pitch,
                                RandomSource.create(),
                                at.x,
                                at.y,
                                at.z));
    }

    /**
     * Ends the loops but leaves the references; callers discard the emitter right after.
     */
    private static void stop(Emitter em) {
        if (em.roll != null) em.roll.end();
        if (em.motor != null) em.motor.end();
    }

    /**
     * Also called by tick() when the level or player is missing. Clearing the map means each train
     * gets a freshly seeded emitter next time.
     */
    public static void stopAll() {
        for (Emitter e : ACTIVE.values()) stop(e);
        ACTIVE.clear();
    }
}
