/*
 * Holds the client's copies of the built track network and of the planned work-site tracks, fed by
 * full or delta sync payloads. Each handler clears everything first when the payload is full, then
 * applies removals, then additions, dropping the cached render of every touched id so it gets
 * redrawn. VIEW joins both networks for planning, and clear resets both along with the received
 * limits.
 */
package fr.beltavan.rail.client;

import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.network.SegmentSyncPayload;
import fr.beltavan.rail.server.RailManager;

/** Réseau ferré côté client : alimenté par les paquets de sync (complets ou delta). */
public final class ClientTrackNet {

    public static final TrackNet NET = new TrackNet();
    /** Tracés-plans (chantiers). */
    public static final TrackNet PLANS = new TrackNet();
    /** Indicateur reçu avec la sync des chantiers. */
    public static boolean workRequired = true;
    public static final TrackPlanner.NetView VIEW = RailManager.both(NET, PLANS);

    /** Limites reçues du serveur ; valeurs par défaut tant qu'aucune sync ne les fournit. */
    public static TrackPlanner.Limits limits = TrackPlanner.Limits.DEFAULT;

    private ClientTrackNet() {}

    public static void onPlans(PlanSyncPayload p) {
        if (p.full()) {
            PLANS.clear();
            TrackRenderer.dropPlans();
        }
        for (int id : p.remove()) {
            PLANS.remove(id);
            TrackRenderer.dropPlan(id);
        }
        // Each added segment first removes any entry with the same id, so a re-sent segment
        // replaces the old one instead of duplicating it.
        for (TrackSegment s : p.add()) {
            PLANS.remove(s.id);
            TrackRenderer.dropPlan(s.id);
            PLANS.add(s);
        }
        workRequired = p.workRequired();
    }

    public static void onSync(SegmentSyncPayload p) {
        if (p.full()) {
            NET.clear();
            TrackRenderer.dropAll();
            TunnelOverlay.dropAll();
        }
        for (int id : p.remove()) {
            NET.remove(id);
            TrackRenderer.drop(id);
            // The removed segment's tunnel status is not checked, so any removal drops the whole
            // tunnel overlay.
            TunnelOverlay.dropAll();
        }
        for (TrackSegment s : p.add()) {
            NET.remove(s.id);
            TrackRenderer.drop(s.id);
            NET.add(s);
            if (TunnelOverlay.isTunnel(s)) TunnelOverlay.dropAll();
        }
        // A payload without limits keeps the previously received values.
        if (p.limits() != null) limits = p.limits();
    }

    public static void clear() {
        NET.clear();
        PLANS.clear();
        TrackRenderer.dropPlans();
        TrackRenderer.dropAll();
        TunnelOverlay.dropAll();
        limits = TrackPlanner.Limits.DEFAULT;
    }
}
