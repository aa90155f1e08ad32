/*
 * Runs the switch demo on a test server and watches train 1's station stops until two distinct
 * ones are recorded, requiring Gare B before Gare A. It then waits for train 2 to finish the
 * single planned branch and park. The branch midpoint is taken before any building, because the
 * plans map empties once the work is done.
 */
package fr.beltavan.rail.server;

import static fr.beltavan.rail.server.DemoSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrainState;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /paxrail test aiguillage. */
class DemoAiguillageTest {

    @Test
    void trainDessertGareBParLEmbranchementPuisGareAEtLeChantierEstPose() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test aiguillage").contains("Démo aiguillage"));
            RailManager m = RailManager.get();
            List<Vec3> mid = planMiddles(m);
            assertEquals(1, mid.size());
            TrainState t = m.data().trains.get(1);
            List<String> gares = new ArrayList<>();
            // The check runs after each 50-tick step. A station is recorded only while the train
            // dwells and only when it differs from the last one recorded, so a dwell that spans
            // several checks counts once.
            assertTrue(until(g, 3000, () -> {
                String s = m.data().lines.get(t.lineId).stationAt(t.head);
                if (t.phase == TrainState.Phase.DWELLING && s != null && (gares.isEmpty() || !gares.get(gares.size() - 1).equals(s)))
                    gares.add(s);
                return gares.size() >= 2;
            }));
            assertEquals(List.of("Gare B", "Gare A"), gares);
            // Le train de travaux pose l'embranchement planifié puis rentre se garer.
            assertTrue(until(g, 1500, () -> m.data().plans.isEmpty()
                    && m.data().trains.get(2).phase == TrainState.Phase.PARKED));
            // Uses the midpoint captured at the start, since no plan is left to read by now.
            assertTrue(bed(g.game.server.overworld(), mid.get(0)));
        }
    }
}
