/*
 * Fills the world with rail plans, a built road and road plans by running demos. It then adds a
 * new ServerPlayer and records every clientbound payload sent to that player. The test checks that
 * this join sync carries full segment and plan lists, one payload per line and full road data,
 * each matching the server's state. The payload hook is cleared in finally, even on failure.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.network.LineSyncPayload;
import fr.beltavan.rail.network.PlanSyncPayload;
import fr.beltavan.rail.network.RoadSyncPayload;
import fr.beltavan.rail.network.SegmentSyncPayload;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class LoginSyncTest {

    @Test
    void joueurQuiSeConnecteRecoitLignesVoiesProjetsEtRoutes() throws Exception {
        List<CustomPacketPayload> recu = new ArrayList<>();
        try (TestGame g = TestGame.server()) {
            // The road demos run in creative at separate spots. In survival a road asks the player
            // for materials, as DemoArbresTest shows.
            g.run("/paxrail test aiguillage", "/gamemode creative", "/tp 300.5 -60 0.5", "/paxrail test route",
                    "/tp 300.5 -60 200.5", "/paxrail test finisseur");
            var server = g.game.server;
            RailManager m = RailManager.get();
            RoadSavedData routes = server.overworld().getDataStorage()
                    .computeIfAbsent(RoadSavedData.factory(), "paxroads");
            // All three collections must be non-empty. Otherwise the set comparisons below would
            // pass trivially on empty sets.
            assertFalse(m.data().plans.isEmpty() || routes.roads.isEmpty() || routes.plans.isEmpty());
            ServerPlayer arrivant = new ServerPlayer(server, server.overworld(),
                    new GameProfile(UUID.nameUUIDFromBytes(new byte[]{2}), "Arrivant"));
            // Keeps only payloads sent to the new player, by identity, so traffic to the operator
            // player is ignored.
            NetworkRegistry.watchClientBound((p, pl) -> { if (p == arrivant) recu.add(pl); });
            server.getPlayerList().placeNewPlayer(arrivant);

            // Tout arrive décodé : voies posées (synchro complète), projets, chaque ligne, routes.
            SegmentSyncPayload seg = first(recu, SegmentSyncPayload.class);
            assertTrue(seg.full());
            // Set equality ignores order, so the server's key set can be compared with the TreeSet
            // built by ids.
            assertEquals(m.data().segments.keySet(), ids(seg.add()));
            TrackSegment s0 = seg.add().get(0), v0 = m.data().segments.get(s0.id);
            // Looks up the server segment with the same id and requires the decoded end point to
            // match within 1e-9.
            assertEquals(0, s0.p3.distanceTo(v0.p3), 1e-9);
            PlanSyncPayload plans = first(recu, PlanSyncPayload.class);
            assertTrue(plans.full());
            assertEquals(m.data().plans.keySet(), ids(plans.add()));
            Set<String> lignes = recu.stream().filter(x -> x instanceof LineSyncPayload)
                    .map(x -> ((LineSyncPayload) x).id()).collect(Collectors.toSet());
            // Exactly the server's line ids must arrive across the separate line payloads.
            assertEquals(m.data().lines.keySet(), lignes);
            LineSyncPayload l1 = (LineSyncPayload) recu.stream().filter(x -> x instanceof LineSyncPayload l
                    && l.id().equals("train-1")).findFirst().orElseThrow();
            assertEquals(m.data().lines.get("train-1").spline().length(), l1.line().spline().length(), 1e-6);
            RoadSyncPayload r = first(recu, RoadSyncPayload.class);
            assertTrue(r.full());
            assertEquals(routes.roads.keySet(), r.roads().stream().map(RoadPlan::id).collect(Collectors.toSet()));
            assertEquals(routes.plans.keySet(), r.plans().stream().map(RoadPlan::id).collect(Collectors.toSet()));
        } finally {
            // Removes the global hook so later tests are not recorded into this list.
            NetworkRegistry.watchClientBound(null);
        }
    }

    /**
     * Returns the first payload of the given type, in arrival order. orElseThrow fails the test
     * with NoSuchElementException if none arrived.
     */
    private static <T> T first(List<CustomPacketPayload> l, Class<T> c) {
        return l.stream().filter(c::isInstance).map(c::cast).findFirst().orElseThrow();
    }

    private static Set<Integer> ids(List<TrackSegment> l) {
        // The TreeSet collapses duplicate ids, so the comparison checks which ids arrived, not how
        // many times.
        return l.stream().map(s -> s.id).collect(Collectors.toCollection(TreeSet::new));
    }
}
