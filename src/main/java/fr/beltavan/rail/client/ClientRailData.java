package fr.beltavan.rail.client;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.LineSyncPayload;
import fr.beltavan.rail.network.TrainSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Réplique client du réseau ferré.
 *
 * <p>Les trains sont simulés ICI à partir de snapshots serveur PÉRIODIQUES :
 * entre deux snapshots la position est reconstruite par dead reckoning, et un
 * faible écart avec le snapshot n'est rattrapé que progressivement.</p>
 */
public final class ClientRailData {

    private static final class ClientTrain {
        TrainState state;
        TrainMotion.Params params;
        double correction;   // écart à corriger doucement (blocs)
        long lastSync;       // tick client du dernier snapshot
    }

    private static final Map<String, RailLine> LINES = new HashMap<>();
    private static final Map<Integer, ClientTrain> TRAINS = new HashMap<>();
    private static long clientTicks;

    private ClientRailData() {}

    public static void onLine(LineSyncPayload p) {
        if (p.line() == null) LINES.remove(p.id()); else LINES.put(p.id(), p.line());
    }

    public static void onTrain(TrainSyncPayload p) {
        ClientTrain ct = TRAINS.get(p.trainId());
        if (ct == null) {
            ct = new ClientTrain();
            ct.state = p.toState();
            TRAINS.put(p.trainId(), ct);
        } else {
            double predicted = ct.state.head;
            p.applyTo(ct.state);
            // Écart entre ce que le client avait prévu et la vérité serveur :
            // s'il est faible, on le rattrape en douceur ; sinon on suit le serveur.
            double error = p.head() - predicted;
            if (Math.abs(error) < 4.0) {
                ct.state.head = predicted;       // pas de saut
                ct.correction = error;           // écart rattrapé progressivement
            } else {
                ct.correction = 0;               // discordance réelle : on suit le serveur
            }
        }
        ct.params = p.params();
        ct.lastSync = clientTicks;
    }

    private static final boolean DEBUG_WORK = Boolean.getBoolean("paxrail.debugWork");

    public static void tick() {
        clientTicks++;
        TRAINS.values().removeIf(ct -> clientTicks - ct.lastSync > 200); // ~10 s sans signe de vie
        for (ClientTrain ct : TRAINS.values()) {
            RailLine line = LINES.get(ct.state.lineId);
            if (line == null) continue;
            TrainState st = ct.state;
            // Train de travaux à quai : on le maintient en attente
            if (st.phase == TrainState.Phase.DWELLING
                    && (st.cars[0].isTrackLayer() || st.cars[st.cars.length - 1].isTrackLayer())) {
                st.timer = Math.max(st.timer, 2);
            }
            TrainMotion.step(st, line, ct.params);
            if (DEBUG_WORK && clientTicks % 5L == 0L
                    && (st.cars[0].isTrackLayer() || st.cars[st.cars.length - 1].isTrackLayer())) {
                LogUtils.getLogger().info("[travaux-client] head={} dir={} phase={}",
                        String.format("%.2f", st.head), st.dir, st.phase);
            }
            if (ct.correction != 0) {
                // Rattrapage progressif : un quart de l'écart restant par tick.
                double d = ct.correction * 0.25;
                ct.state.head += d;
                ct.correction -= d;
                if (Math.abs(ct.correction) < 0.001) ct.correction = 0;
            }
        }
    }

    /** Vrai si l'entité wagon est pilotée par la simulation client. */
    public static boolean isSimulated(TrainCarEntity e) {
        ClientTrain ct = TRAINS.get(e.trainId());
        return ct != null && LINES.containsKey(ct.state.lineId);
    }

    public static void positionCar(TrainCarEntity e) {
        ClientTrain ct = TRAINS.get(e.trainId());
        if (ct == null) return;
        RailLine line = LINES.get(ct.state.lineId);
        if (line == null || line.spline() == null || e.carIndex() >= ct.state.cars.length) return;
        e.placeOnSpline(line.spline(), ct.state.head - ct.state.offset(e.carIndex(), ct.params.gap()));
        // Portes : ouvertes à quai (train arrêté), fermées en marche
        boolean open = ct.state.phase == TrainState.Phase.DWELLING && ct.state.speed < 0.001
                && ct.state.timer > 40
                || ct.state.phase == TrainState.Phase.MANUAL && ct.state.speed < 0.001
                && line.stationAt(ct.state.head) != null;
        e.doorOpenO = e.doorOpen;
        e.doorOpen = (float) Math.max(0, Math.min(1, e.doorOpen + (open ? 0.04 : -0.05)));
    }

    /** "Gare : X" si à quai, sinon "Prochain arrêt : Y". */
    public static String nextStop(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        if (ct == null) return "";
        RailLine line = LINES.get(ct.state.lineId);
        if (line == null || line.spline() == null) return "";
        TrainState t = ct.state;
        if (t.phase != TrainState.Phase.RUNNING) {
            String here = line.stationAt(t.head);
            if (here != null) return "Gare : " + here;
            if (t.phase == TrainState.Phase.PARKED) return "Train garé";
        }
        double min = Math.min(TrainMotion.minHead(t, ct.params), line.spline().length());
        double s = TrainMotion.nextStop(t, line, min, line.spline().length());
        if (Double.isInfinite(s)) return "";
        String name = line.stationAt(s);
        return "Prochain arrêt : " + (name != null ? name : "Terminus");
    }

    /** Vitesse affichée, km/h. */
    public static int speedKmh(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null ? 0 : (int) Math.round(ct.state.speed * 20 * 3.6);
    }

    /** {sens, longueur} d'un train simulé, sinon {1, 1}. */
    public static int[] trainInfo(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null ? new int[]{1, 1} : new int[]{ct.state.dir, ct.state.cars.length};
    }

    /** Composition d'un train simulé, sinon null. */
    public static CarType[] trainCars(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null ? null : ct.state.cars;
    }

    public static TrainState state(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null ? null : ct.state;
    }

    /** Blocs restants jusqu'en butée de ce train — pour le rappel « voie en cul-de-sac » ; -1 = pas concerné. */
    public static double distanceToEnd(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        if (ct == null || ct.params == null) return -1;
        RailLine line = LINES.get(ct.state.lineId);
        if (line == null || line.spline() == null) return -1;
        if (ct.state.dir > 0 ? line.openEnd : line.openStart) return -1;
        double len = line.spline().length();
        double min = Math.min(TrainMotion.minHead(ct.state, ct.params), len);
        return ct.state.dir > 0 ? len - ct.state.head : ct.state.head - min;
    }

    /** Vitesse max en marche du train simulé (1 si inconnu). */
    public static double maxSpeed(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null || ct.params == null ? 1.0 : ct.params.max(ct.state);
    }

    /** Cap de marche (degrés) mesuré au niveau du wagon 'carIndex' ; NaN si inconnu. */
    public static float travelYaw(int trainId, int carIndex) {
        ClientTrain ct = TRAINS.get(trainId);
        if (ct == null || ct.params == null) return Float.NaN;
        RailLine line = LINES.get(ct.state.lineId);
        if (line == null || line.spline() == null) return Float.NaN;
        double sAt = Math.max(0, ct.state.head - ct.state.offset(
                Math.min(carIndex, ct.state.cars.length - 1), ct.params.gap()));
        Vec3 tan = line.spline().tangentAt(sAt).scale(ct.state.dir);
        if (tan.x * tan.x + tan.z * tan.z < 1e-9) return Float.NaN;
        return (float) Math.toDegrees(Math.atan2(-tan.x, tan.z));
    }

    /** Vitesse du train simulé, en blocs/tick. */
    public static double speed(int trainId) {
        ClientTrain ct = TRAINS.get(trainId);
        return ct == null ? 0 : ct.state.speed;
    }

    /** Train simulé complet (état + conduite) pour un rendu poli par frame. */
    public record View(TrainState state, RailLine line, TrainMotion.Params params) {}

    public static List<View> views() {
        List<View> out = new ArrayList<>();
        for (ClientTrain ct : TRAINS.values()) {
            RailLine line = LINES.get(ct.state.lineId);
            if (line != null && line.spline() != null && ct.params != null) {
                out.add(new View(ct.state, line, ct.params));
            }
        }
        return out;
    }

    public static void clear() {
        LINES.clear();
        TRAINS.clear();
    }
}
