package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import org.junit.jupiter.api.Test;

/** /paxrail test vitres, loco et tgv : une voie droite et une rame garée dessus, chacune à 100 blocs de la précédente. */
class DemoRamesTest {

    @Test
    void chaqueDemoPoseSaRameGareeSurSaVoie() throws Exception {
        try (TestGame g = TestGame.server()) {
            String[][] demos = {{"vitres", "Rame voyageurs à l'arrêt"}, {"loco", "Locomotive électrique"}, {"tgv", "Rame TGV"}};
            CarType[][] rames = {
                    {CarType.LOCOMOTIVE, CarType.PASSENGER, CarType.COUCHETTE, CarType.PASSENGER},
                    {CarType.E_LOCO, CarType.PASSENGER, CarType.PASSENGER},
                    {CarType.TGV_POWER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_POWER_REAR}};
            RailManager m = RailManager.get();
            for (int i = 0; i < 3; i++) {
                assertTrue(g.run("/tp " + (100 * i + 0.5) + " -60 0.5", "/paxrail test " + demos[i][0], "/tick sprint 100")
                        .contains(demos[i][1]));
                TrainState t = m.data().trains.get(i + 1);
                assertArrayEquals(rames[i], t.cars);
                assertEquals(TrainState.Phase.PARKED, t.phase);
                // Les voitures sont dans le monde près du joueur, sur la voie posée (x = 100 i + 0,5), tête côté +Z.
                TrainCarEntity[] cars = m.liveCars(t.id);
                assertEquals(rames[i].length, cars.length);
                for (int k = 0; k < cars.length; k++) {
                    assertEquals(100 * i + 0.5, cars[k].getX(), 1e-6);
                    if (k > 0) assertTrue(cars[k].getZ() < cars[k - 1].getZ());
                }
            }
        }
    }
}
