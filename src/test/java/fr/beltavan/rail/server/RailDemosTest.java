/*
 * Covers the /paxrail test demos. It checks the consists and positions of the parked showcase
 * trains, the load test (every other train in service), the Lyon train's doors-open sync state,
 * the lever that flips the switch demo's points, and the whistle that holds and restarts the work
 * train. Each test starts its own server, and the ones that watch network payloads clear the hook
 * in finally.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.TrainSyncPayload;
import fr.beltavan.rail.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

import static fr.beltavan.rail.core.CarType.*;

/** Démos /paxrail test : rames de présentation, charge, Lyon, levier et sifflet. */
class RailDemosTest {

    @Test
    void ramesPoseesALArretSurLeurVoie() throws Exception {
        // demos and rames are parallel arrays indexed by k. The test relies on the k-th demo
        // creating train k+1.
        String[] demos = {"trainchantier", "conteneurs", "metro", "nezcasse", "tram", "rer", "tunnelier"};
        CarType[][] rames = {
                {WORK_LOCO, TRACK_LAYER, MATERIAL_CAR, MATERIAL_CAR},
                {DIESEL, FREIGHT, CTN_FLAT_A, CTN_FLAT_B, CTN_FLAT_C},
                {METRO_CAB, METRO_CAR, METRO_CAR, METRO_CAR, METRO_CAB_REAR},
                {LOCOMOTIVE, PASSENGER, PASSENGER},
                {TRAM_CAB, TRAM_MID, TRAM_MID, TRAM_MID, TRAM_CAB_REAR},
                {REGIO_CAB, REGIO_TRAILER, REGIO_CAB_REAR},
                {TUNNEL_BORER, MATERIAL_CAR, WORK_LOCO}};
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            var level = g.game.server.overworld();
            // Une démo tous les 40 blocs en x, vue par le joueur sur place.
            for (int k = 0; k < demos.length; k++) {
                // The player is moved 40 blocks further in x before each demo, so each one is
                // built at a fresh spot.
                assertTrue(g.run("/tp " + (40 * k + 0.5) + " -60 0.5", "/paxrail test " + demos[k])
                        .contains("(modèles Blender)"), demos[k]);
                g.run("/tick sprint 100");
                TrainState t = m.train(k + 1);
                assertArrayEquals(rames[k], t.cars, demos[k]);
                // garée : la tête reste à z+60 sur la voie de z-100 à z+100
                assertEquals(TrainState.Phase.PARKED, t.phase);
                // The track runs from z-100 to z+100, so s=160 from its start lands at z+60.
                assertEquals(160, t.head, 0.5);
                TrainCarEntity[] cars = m.liveCars(t.id);
                // Starts just past the head at z+60. Each car must be strictly further toward -z
                // than the previous one, so cars are ordered from the head back.
                double z = 61;
                for (int i = 0; i < cars.length; i++) {
                    assertEquals(rames[k][i], cars[i].carType());
                    assertEquals(40 * k + 0.5, cars[i].getX(), 0.01);
                    assertTrue(cars[i].getZ() < z, demos[k] + " voiture " + i);
                    z = cars[i].getZ();
                }
                // Samples the bed near both ends and the middle, at block x 40k under the player's
                // x of 40k+0.5.
                for (int zz : new int[]{-99, 0, 99})
                    assertTrue(level.getBlockState(new BlockPos(40 * k, -60, zz)).is(ModBlocks.TRACK_BED.get()));
            }
            // une seconde rame au même endroit est refusée
            assertTrue(g.run("/paxrail test metro").contains("Un train est déjà là"));
            assertEquals(demos.length, m.data().trains.size());
        }
    }

    /**
     * The load test lays four parallel tracks. Trains 1 and 3 (even k) must have left, with head
     * past 215. Trains 2 and 4 stay parked at s=210. Each train has four cars.
     */
    @Test
    void chargeMetUnTrainSurDeuxEnService() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test charge 4").contains("Test de charge lancé"));
            g.run("/tick sprint 300");
            RailManager m = RailManager.get();
            var level = g.game.server.overworld();
            for (int k = 0; k < 4; k++) {
                TrainState t = m.train(k + 1);
                assertEquals(4, t.cars.length);
                // voies parallèles de 300 blocs tous les 12 blocs en x
                assertTrue(level.getBlockState(new BlockPos(12 * (k - 2), -60, 9 * k - 140))
                        .is(ModBlocks.TRACK_BED.get()));
                if (k % 2 == 0) assertTrue(t.head > 215, "train " + t.id + " parti");
                else {
                    assertEquals(TrainState.Phase.PARKED, t.phase);
                    assertEquals(210, t.head, 0.5);
                }
            }
            // All four trains are materialised with 4 cars each, 16 in all.
            assertTrue(g.run("/paxrail stats").contains("4 trains (4 matérialisés, 16 voitures)"));
        }
    }

    @Test
    void rameDeLyonAQuaiPortesOuvertes() throws Exception {
        List<TrainSyncPayload> sync = new ArrayList<>();
        // Registered before the server starts, so sync from the first tick is captured. Only train
        // sync payloads are kept.
        NetworkRegistry.watchClientBound((p, pl) -> { if (pl instanceof TrainSyncPayload t) sync.add(t); });
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test lyon").contains("portes ouvertes"));
            g.run("/tick sprint 400");
            TrainState t = RailManager.get().train(1);
            assertArrayEquals(new CarType[]{MPL75_CAB, MPL75_MID, MPL75_CAB_REAR}, t.cars);
            // Le client ouvre les portes d'un train à quai, arrêté, dont l'attente dépasse 40 ticks.
            TrainSyncPayload last = sync.get(sync.size() - 1);
            // The phase is sent as an ordinal.
            assertEquals(TrainState.Phase.DWELLING.ordinal(), last.phase());
            assertEquals(0, last.speed());
            assertTrue(last.timer() > 40);
            assertEquals(90, last.head(), 0.5);
        } finally {
            NetworkRegistry.watchClientBound(null);
        }
    }

    @Test
    void levierBasculeLAiguillageDeLaDemo() throws Exception {
        try (TestGame g = TestGame.server()) {
            // Without the demo, no switch is within 10 blocks.
            assertTrue(g.run("/paxrail test levier").contains("Aucun aiguillage à moins de 10 blocs"));
            g.run("/paxrail test aiguillage");
            RailManager m = RailManager.get();
            // The switches map stays empty until the lever is first pulled. Afterwards it holds
            // one entry whose value is the chosen segment id.
            assertTrue(m.data().switches.isEmpty());
            assertTrue(g.run("/paxrail test levier").contains("Levier manœuvré"));
            // voie déviée : le tronçon choisi mène vers l'embranchement (x+26)
            var sw = m.data().switches;
            assertEquals(1, sw.size());
            int devie = sw.values().iterator().next();
            var seg = m.data().segments.get(devie);
            // Only the branch reaches past x 10.
            assertTrue(Math.max(seg.p0.x, seg.p3.x) > 10, "voie déviée");
            g.run("/paxrail test levier");
            int direct = sw.values().iterator().next();
            assertNotEquals(devie, direct);
            seg = m.data().segments.get(direct);
            // The direct route stays on x 0.5 at both ends.
            assertEquals(0.5, seg.p0.x, 0.01);
            assertEquals(0.5, seg.p3.x, 0.01);
            // refusé tant que le train de voyageurs passe sur l'aiguillage
            String r = "";
            int avant = direct;
            // Up to 40 rounds of 10 ticks, each ending with a lever pull. The switch value is
            // saved before each round, so the final check shows that the refused pull left it
            // unchanged.
            for (int i = 0; i < 40 && !r.contains("occupé"); i++) {
                avant = sw.values().iterator().next();
                r = g.run("/tick sprint 10", "/paxrail test levier");
            }
            assertTrue(r.contains("Aiguillage occupé : un train est dessus"));
            assertEquals(avant, sw.values().iterator().next());
        }
    }

    @Test
    void siffletArreteEtRelanceLeTrainDeLaDemo() throws Exception {
        try (TestGame g = TestGame.server()) {
            // With no demo running, the whistle is refused.
            assertTrue(g.run("/paxrail test sifflet").contains("Pas de démo en cours"));
            g.run("/paxrail test chantier");
            RailManager m = RailManager.get();
            TrainState t = m.train(1);
            assertTrue(g.run("/paxrail test sifflet").contains("Coup de sifflet"));
            assertEquals(TrainState.Phase.PARKED, t.phase);
            double head = t.head;
            g.run("/tick sprint 300");
            assertEquals(TrainState.Phase.PARKED, t.phase);
            // The head is compared exactly: the first whistle keeps the train from moving at all
            // over 300 ticks.
            assertEquals(head, t.head);
            // second coup : il repart vers le bout de la voie prolongée
            g.run("/paxrail test sifflet");
            // The second whistle puts the train back in DWELLING, and it then advances more than
            // 10 blocks.
            assertEquals(TrainState.Phase.DWELLING, t.phase);
            g.run("/tick sprint 400");
            assertTrue(t.head > head + 10);
        }
    }
}
