package fr.beltavan.rail.server;

import static fr.beltavan.rail.server.DemoSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /paxrail test chantiercarte. */
class DemoChantierCarteTest {

    @Test
    void traceCommandeSurLaCartePuisPoseParLeTrainCompose() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test chantiercarte").contains("Démo : tracé commandé"));
            RailManager m = RailManager.get();
            ServerLevel l = g.game.server.overworld();
            // Le train n'est composé qu'une fois le tracé commandé ; le profil en long se calcule
            // sur un fil à part : les ticks laissent le temps passer (60 s au plus).
            for (long fin = System.nanoTime() + 60_000_000_000L; System.nanoTime() < fin && !m.data().trains.containsKey(1); ) {
                g.game.tick(20);
                Thread.sleep(20);
            }
            assertTrue(m.data().trains.containsKey(1));
            List<Vec3> mid = planMiddles(m);
            assertFalse(mid.isEmpty());
            TrainState t = m.data().trains.get(1);
            assertArrayEquals(new CarType[]{CarType.TRACK_LAYER, CarType.WORK_LOCO, CarType.MATERIAL_CAR}, t.cars);
            assertTrue(until(g, 4000, () -> m.data().plans.isEmpty() && t.phase == TrainState.Phase.PARKED));
            for (Vec3 p : mid) assertTrue(bed(l, p), "voie posée en " + p);
        }
    }
}
