package fr.beltavan.rail.server;

import static fr.beltavan.rail.server.DemoSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /paxrail test tunnel : la colline est percée par le tunnelier, voussoirs posés, voie au fond. */
class DemoTunnelTest {

    @Test
    void tunnelierPerceLaCollineEtPoseLaVoie() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test tunnel").contains("Démo tunnel"));
            RailManager m = RailManager.get();
            ServerLevel l = g.game.server.overworld();
            assertTrue(m.data().plans.values().stream().allMatch(PlannedTrack::tunnel));
            List<Vec3> mid = planMiddles(m);
            BlockPos axe = new BlockPos(0, -58, 47);
            assertFalse(l.getBlockState(axe).isAir());
            assertTrue(until(g, 5000, () -> m.data().plans.isEmpty()
                    && m.data().trains.get(1).phase == TrainState.Phase.PARKED));
            assertTrue(l.getBlockState(axe).isAir());
            assertTrue(l.getBlockState(new BlockPos(-4, -58, 47)).is(ModBlocks.TUNNEL_LINING.get()));
            for (Vec3 p : mid) assertTrue(bed(l, p), "voie posée en " + p);
            assertTrue(m.data().storageFor(1, 1).countItem(ModBlocks.TUNNEL_SEGMENT.get().asItem()) < 64);
        }
    }
}
