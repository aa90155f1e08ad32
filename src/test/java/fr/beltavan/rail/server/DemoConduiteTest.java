package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** /paxrail test conduite N : le joueur monté au poste de conduite de la démo loco conduit la rame. */
class DemoConduiteTest {

    @Test
    void leConducteurDemarreAccelereFreineEtGare() throws Exception {
        try (TestGame g = TestGame.server()) {
            g.run("/paxrail test loco", "/tick sprint 20");
            RailManager m = RailManager.get();
            TrainState t = m.data().trains.get(1);
            // À pied, la conduite n'a aucun effet.
            g.run("/paxrail test conduite 10");
            assertEquals(TrainState.Phase.PARKED, t.phase);
            TrainCarEntity loco = m.liveCars(1)[0];
            loco.interact(g.game.player, InteractionHand.MAIN_HAND);
            assertSame(loco, g.game.player.getVehicle());
            assertTrue(g.run("/paxrail test conduite 1").contains("Moteur éteint : appuie sur I"));
            assertTrue(g.run("/paxrail test conduite 10").contains("conduite manuelle"));
            double s0 = t.head;
            g.run("/paxrail test conduite 1", "/paxrail test conduite 1", "/tick sprint 100");
            assertEquals(2, t.notch);
            assertTrue(t.speed > 0 && t.head > s0 + 5);
            g.run("/paxrail test conduite 3", "/tick sprint 200");
            assertEquals(0.0, t.speed);
            assertTrue(g.run("/paxrail test conduite 10").contains("Moteur éteint : train garé"));
            assertEquals(TrainState.Phase.PARKED, t.phase);
        }
    }
}
