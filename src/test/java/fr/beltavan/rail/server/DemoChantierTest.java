/*
 * Checks the work-train demo. "remplir" is refused before any demo exists, and the demo then plans
 * two sections with neither laid. After the first is laid and the train waits for materials,
 * filling lets it lay the second and park.
 */
package fr.beltavan.rail.server;

import static fr.beltavan.rail.server.DemoSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrainState;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /paxrail test chantier puis /paxrail test remplir. */
class DemoChantierTest {

    @Test
    void trainDeTravauxPoseLesTracesEtRepartApresRemplir() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test remplir").contains("Pas de démo en cours"));
            assertTrue(g.run("/paxrail test chantier").contains("Démo chantier posée"));
            RailManager m = RailManager.get();
            ServerLevel l = g.game.server.overworld();
            List<Vec3> mid = planMiddles(m);
            assertEquals(2, mid.size());
            // Both midpoints must start without a bed, so the later bed checks prove that the
            // train laid them.
            assertFalse(bed(l, mid.get(0)) || bed(l, mid.get(1)));
            // 20 voies : le premier tronçon (15) est posé, puis le train revient en gare attendre des matériaux.
            assertTrue(untilSaid(g, 3000, "en gare de Base travaux : en attente de matériaux"));
            assertTrue(bed(l, mid.get(0)));
            // Only the unbuilt second section is still planned while the train waits.
            assertEquals(1, m.data().plans.size());
            assertTrue(g.run("/paxrail test remplir").contains("remplis"));
            assertTrue(until(g, 2000, () -> m.data().plans.isEmpty()));
            assertTrue(bed(l, mid.get(1)));
            // Counts every segment in the data, not only the two built plans.
            assertEquals(3, m.data().segments.size());
            assertEquals(TrainState.Phase.PARKED, m.data().trains.get(1).phase);
        }
    }
}
