package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Les trains au fil des ticks : arrêt en gare, forage du tunnelier. */
class RailTicksTest {

    @Test
    void trainSiffleSArreteALaGarePosee() throws Exception {
        try (TestGame g = TestGame.server()) {
            g.run("/paxrail test nezcasse", "/tick sprint 20");
            RailManager m = RailManager.get();
            var level = g.game.server.overworld();
            var p = g.game.player;
            // Le joueur pose une borne de gare au bord de la voie, à z+85.
            BlockPos gare = new BlockPos(3, -60, 85);
            var st = ModBlocks.STATION.get().defaultBlockState();
            level.setBlock(gare, st, 11);
            st.getBlock().setPlacedBy(level, gare, st, p, new ItemStack(ModBlocks.STATION_ITEM.get()));
            // puis siffle le train garé
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.WHISTLE.get()));
            m.liveCars(1)[0].interact(p, InteractionHand.MAIN_HAND);
            assertEquals("Gare 3 85", m.stationName(gare));
            TrainState t = m.train(1);
            assertEquals(TrainState.Phase.DWELLING, t.phase);
            boolean enGare = false;
            for (int i = 0; i < 20 && !enGare; i++) {
                g.run("/tick sprint 20");
                enGare = t.phase == TrainState.Phase.DWELLING && t.head > 160.5;
            }
            // arrêt à la gare (s≈185), pas au bout de la voie (s=200)
            assertTrue(enGare);
            assertEquals(185, t.head, 1);
            assertEquals("Gare 3 85", m.data().lines.get(t.lineId).stationAt(t.head));
        }
    }

    @Test
    void tunnelierCreuseLaCollineEtPoseLaVoie() throws Exception {
        try (TestGame g = TestGame.server()) {
            g.run("/paxrail test tunnel");
            RailManager m = RailManager.get();
            var level = g.game.server.overworld();
            int tronçons = m.data().plans.size();
            assertTrue(tronçons > 1);
            assertTrue(m.data().plans.values().stream().allMatch(PlannedTrack::tunnel));
            // au cœur de la colline (z+47), la roche au niveau du gabarit
            BlockPos gabarit = new BlockPos(0, -57, 47), voute = new BlockPos(0, -54, 47);
            assertFalse(level.getBlockState(gabarit).isAir());
            var vous = m.data().storageFor(1, 1);
            for (int i = 0; i < 30 && !m.data().plans.isEmpty(); i++) g.run("/tick sprint 100");
            assertTrue(m.data().plans.isEmpty());
            assertTrue(level.getBlockState(gabarit).isAir());
            assertTrue(level.getBlockState(voute).is(ModBlocks.TUNNEL_LINING.get()));
            assertTrue(level.getBlockState(new BlockPos(0, -60, 47)).is(ModBlocks.TRACK_BED.get()));
            // voussoirs posés (un par mètre) et déblais chargés dans les wagons
            assertTrue(vous.countItem(ModBlocks.TUNNEL_SEGMENT.get()) < 64 - 40);
            assertTrue(vous.countItem(Blocks.COBBLESTONE.asItem()) + m.data().storageFor(1, 2)
                    .countItem(Blocks.COBBLESTONE.asItem()) > 0);
            assertEquals(tronçons, m.data().segments.values().stream()
                    .filter(x -> "paxrail:tunnel_lining".equals(x.fill)).count());
        }
    }
}
