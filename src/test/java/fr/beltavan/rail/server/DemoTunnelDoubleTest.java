/*
 * Runs the double-track tunnel demo. It first checks that every planned section is a tunnel with a
 * partner, then waits up to 5000 ticks for the plans to empty and train 1 to park. After that it
 * checks the track bed at each pre-recorded midpoint and one cleared block inside the bore.
 */
package fr.beltavan.rail.server;

import static fr.beltavan.rail.server.DemoSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.TrainState;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /paxrail test tunnel2 : tunnel à voie double, le tunnelier de la voie de gauche creuse les deux. */
class DemoTunnelDoubleTest {

    @Test
    void tunnelierPerceLesDeuxVoies() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test tunnel2").contains("Démo tunnel à voie double"));
            RailManager m = RailManager.get();
            ServerLevel l = g.game.server.overworld();
            // Tronçons en paires jumelles, tous en tunnel.
            assertTrue(m.data().plans.values().stream().allMatch(p -> p.tunnel() && p.partner() >= 0));
            // The midpoints are read now, because the plans are removed as they get built.
            List<Vec3> mid = planMiddles(m);
            assertTrue(until(g, 5000, () -> m.data().plans.isEmpty()
                    && m.data().trains.get(1).phase == TrainState.Phase.PARKED));
            for (Vec3 p : mid) assertTrue(bed(l, p), "voie posée en " + p);
            // This single position inside the tunnel is expected to be air once boring ends.
            assertTrue(l.getBlockState(new BlockPos(0, -58, 48)).isAir());
        }
    }
}
