package fr.beltavan.rail.client;

import fr.beltavan.rail.core.RoadJunctions;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.network.RoadSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Routes et tracés de routes côté client.
 *
 * <p><b>Routes SARL</b> ({@link #ROADS}) : reflet du modèle serveur, dont on
 * détecte les carrefours pour l'overlay.</p>
 *
 * <p><b>Tracés du joueur</b> ({@link #PLANS}) : plans reçus du serveur.</p>
 */
public final class ClientRoads {

    /** Plans du joueur (tracés libres-main). */
    public static final Map<Integer, RoadPlan> PLANS = new HashMap<>();
    /** Routes SARL = reflet du modèle serveur. */
    public static final Map<Integer, RoadPlan> ROADS = new HashMap<>();
    public static final TrackNet PLAN_NET = new TrackNet();
    public static final TrackNet ROAD_NET = new TrackNet();

    /** Réglages reçus du serveur. */
    public static boolean paverRequired = true;
    public static double maxLength = 128, minRadius = 8, maxGrade = 0.15;

    private ClientRoads() {}

    // ── Analyse de carrefours hors ligne ────────────────────────────────────
    // Snapshot des routes sur le thread jeu, détection (RoadJunctions.detect)
    // en tâche de fond, résultat appliqué sur le thread jeu.

    public static volatile List<RoadJunctions.Junction> JUNCTIONS = List.of();
    private static Map<Integer, List<RoadJunctions.Junction>> byRoad = Map.of();
    private static int junctionVersion;
    private static boolean dirty, running;
    private static long dirtyAt;

    /** Carrefours intéressant UNE route. */
    public static List<RoadJunctions.Junction> junctionsOf(int roadId) {
        return byRoad.getOrDefault(roadId, List.of());
    }

    /** Snapshot des routes SARL et des plans du joueur. */
    public static List<RoadJunctions.Road> snapRoads() {
        List<RoadJunctions.Road> out = new ArrayList<>(ROADS.size() + PLANS.size());
        for (var r : ROADS.values()) out.add(new RoadJunctions.Road(r.id(), r.seg, r.type));
        for (var r : PLANS.values()) out.add(new RoadJunctions.Road(r.id(), r.seg, r.type));
        return out;
    }

    /** Signature des carrefours par route (pour n'invalider que les routes qui changent). */
    private static Map<Integer, String> signatures = Map.of();

    /** Appelé chaque tick client : relance la détection des carrefours après
     *  un délai ; seules les surcouches des routes dont les carrefours
     *  changent sont purgées. */
    public static void pollJunctions(long now) {
        if (!dirty || running || now - dirtyAt < 10) return;
        dirty = false;
        running = true;
        final int version = junctionVersion;
        List<RoadJunctions.Road> snap = new ArrayList<>();
        for (var r : ROADS.values()) snap.add(new RoadJunctions.Road(r.id(), r.seg, r.type));
        CompletableFuture.supplyAsync(
                        () -> RoadJunctions.detect(snap))
                .whenComplete((found, err) -> Minecraft.getInstance().execute(() -> {
                    running = false;
                    if (err != null || found == null || version != junctionVersion) return;
                    Map<Integer, List<RoadJunctions.Junction>> map = new HashMap<>();
                    for (var j : found) for (int id : j.ids())
                        map.computeIfAbsent(id, k -> new ArrayList<>()).add(j);
                    // Une route n'est purgée que si SES carrefours CHANGENT
                    Map<Integer, String> sig = new HashMap<>();
                    for (var e : map.entrySet()) {
                        StringBuilder sb = new StringBuilder();
                        for (var j : e.getValue()) sb.append(j.key()).append(';');
                        sig.put(e.getKey(), sb.toString());
                    }
                    Set<Integer> ids = new HashSet<>(sig.keySet());
                    ids.addAll(signatures.keySet());
                    for (int id : ids)
                        if (!Objects.equals(sig.get(id), signatures.get(id)))
                            RoadOverlay.drop(id);
                    signatures = sig;
                    JUNCTIONS = found;
                    byRoad = map;
                    RoadOverlay.dropJunctions();
                }));
    }

    private static void markDirty() {
        dirty = true;
        dirtyAt = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
    }

    public static void onSync(RoadSyncPayload p) {
        if (p.full()) {
            PLANS.clear(); PLAN_NET.clear();
            ROAD_NET.clear(); ROADS.clear();
            RoadOverlay.dropAll();
        }
        for (int id : p.removePlans()) {
            PLANS.remove(id); PLAN_NET.remove(id); RoadOverlay.drop(id);
        }
        for (RoadPlan pl : p.plans()) { PLANS.put(pl.id(), pl); PLAN_NET.add(pl.seg); }
        // Routes SARL : leur surcouche n'est pas purgée ici, mais via la
        // variation des carrefours (signatures, ci-dessus).
        Set<Integer> added = new HashSet<>();
        for (RoadPlan r : p.roads()) { ROADS.put(r.id(), r); ROAD_NET.add(r.seg); added.add(r.id()); }
        if (p.full() || !added.isEmpty()) markDirty();
        paverRequired = p.paverRequired();
        maxLength = p.maxLength();
        minRadius = p.minRadius();
        maxGrade = p.maxGrade();
    }

    public static void clear() {
        PLANS.clear(); PLAN_NET.clear();
        ROAD_NET.clear(); ROADS.clear();
        RoadOverlay.dropAll();
        junctionVersion++;
        JUNCTIONS = List.of(); byRoad = Map.of();
        signatures = Map.of();
        dirty = false;
    }

    /** Limites de saisie côté client, d'après les réglages reçus. */
    public static TrackPlanner.Limits limits(RoadType t) {
        return new TrackPlanner.Limits(maxLength, t.minRadius(minRadius), maxGrade, 12, "");
    }

    /** Aimantage = autre route SARL si elle est à portée, sinon un plan du joueur. */
    public static final TrackPlanner.NetView VIEW = (p, r) -> {
        TrackPlanner.Endpoint e = ROAD_NET.endpointNear(p, r);
        return e != null ? e : PLAN_NET.endpointNear(p, r);
    };
}
