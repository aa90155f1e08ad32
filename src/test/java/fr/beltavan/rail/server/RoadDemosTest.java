/*
 * Runs the /paxrail test demo commands on a server-side TestGame and checks what they leave
 * behind. It reads blocks back at fixed coordinates on the flat world, and checks RoadManager's
 * built roads and planned segments. Each test opens its own TestGame in try-with-resources and
 * fetches RoadManager.get() once the game is up. Where building takes time, the server is advanced
 * with /tick sprint inside bounded loops, so a build that stalls fails an assertion instead of
 * hanging the test.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Les démos routières de /paxrail test, lancées par le joueur (sol du monde plat en y = -61). */
class RoadDemosTest {

    /**
     * Block at (x, y, z) in the overworld. Ground is y = -61, so road surface is read there and
     * barriers one above, at -60.
     */
    static Block at(TestGame g, int x, int y, int z) {
        return g.game.server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /**
     * True while any planned segment still needs boring. Each segment key is mapped through m.plan
     * to its RoadPlan, so an empty net gives false.
     */
    static boolean boring(RoadManager m) {
        return m.planNet.segments.keySet().stream().map(m::plan).anyMatch(RoadPlan::needsBoring);
    }

    @Test
    void routesEtCarrefoursDeDemonstration() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            // En survie sans enrobé, rien n'est construit.
            assertTrue(g.run("/paxrail test route").contains("Il faut 225"));
            // The refused survival run leaves nothing built, so the count of 6 below comes only
            // from the creative run.
            assertTrue(m.builtRoads().isEmpty());
            // Only the game mode changes before the same command succeeds.
            g.run("/gamemode creative");
            assertTrue(g.run("/paxrail test route").contains("Routes de démonstration construites"));
            assertEquals(6, m.builtRoads().size());
            // Départementale (9), nationale (11), autoroute (23) avec ses glissières au terre-plein.
            for (int x : new int[]{-4, 4, 25, 35, 60, 80}) assertEquals(ModBlocks.ASPHALT.get(), at(g, x, -61, 12));
            // A barrier stands one block above ground at x = 70, inside the motorway's span.
            assertEquals(ModBlocks.ROAD_BARRIER.get(), at(g, 70, -60, 12));
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 20, -61, 48)); // courbe de la départementale

            // The crossing checks below sit around x = 500, next to where the player now stands.
            g.run("/tp 500.5 -60 0.5");
            assertTrue(g.run("/paxrail test carrefour").contains("Carrefours de démonstration construits"));
            // 10 roads more than the 6 left by the route demo.
            assertEquals(16, m.builtRoads().size());
            // Croisement nationale × départementale : les angles sont pavés en plus des deux chaussées.
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 500, -61, 100));
            // (493, 94) and (507, 106) are 7 blocks off the centre (500, 100) on both axes, in
            // opposite corners. Asphalt there shows the corners are paved, beyond the two
            // carriageways.
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 493, -61, 94));
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 507, -61, 106));
        }
    }

    @Test
    void finisseursDeDemonstration() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            // No switch to creative here, unlike the route demo.
            assertTrue(g.run("/paxrail test finisseur").contains("Chantier routier + finisseur en mode chantier posés"));
            assertEquals(2, m.planNet.segments.size());
            // Up to 20 sprints of 100 ticks, stopping early once every segment has been laid.
            for (int i = 0; i < 20 && !m.planNet.segments.isEmpty(); i++) g.run("/tick sprint 100");
            assertTrue(m.planNet.segments.isEmpty());
            assertEquals(2, m.builtRoads().size());
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 0, -61, 8));
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 22, -61, 40));

            // Route commandée sur la carte, finisseur posé au milieu : il coupe le chantier et pose vers l'avant.
            g.run("/tp 300.5 -60 0.5");
            assertTrue(g.run("/paxrail test finisseurcarte").contains("finisseur posé au milieu du tracé"));
            // Le tracé se calcule en arrière-plan, puis le finisseur pose : 60 s au plus.
            for (long fin = System.nanoTime() + 60_000_000_000L; System.nanoTime() < fin && m.builtRoads().size() < 3; ) {
                // Short sprints with a 5 ms sleep leave the background route calculation time to
                // finish. The loop ends at 3 built roads or after 60 s of wall-clock time.
                g.run("/tick sprint 10");
                Thread.sleep(5);
            }
            assertEquals(3, m.builtRoads().size());
            assertEquals(ModBlocks.ASPHALT.get(), at(g, 300, -61, 61));
            // (300, 30) is still grass. The paver was set in the middle and lays only forward, so
            // the part behind it stays unbuilt.
            assertEquals(net.minecraft.world.level.block.Blocks.GRASS_BLOCK, at(g, 300, -61, 30));
            // A plan lies within 0.5 of this point, so the unpaved half is still a planned
            // segment.
            assertEquals(0, m.nearestPlanDistance(new Vec3(300.5, -60, 30.5)), 0.5);
        }
    }

    @Test
    void tunnelsDeDemonstration() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            g.run("/gamemode creative");
            g.run("/paxrail test tunnelroute");
            // The text checked is the awaited message, not the command's immediate reply.
            assertTrue(g.await("Les fantômes sont posés").contains("le tunnelier routier creuse d'abord les tunnels"));
            assertTrue(boring(m));
            // Up to 60 sprints of 100 ticks. The loop stops only when no boring is left and at
            // least 5 roads are built.
            for (int i = 0; i < 60 && (boring(m) || m.builtRoads().size() < 5); i++) g.run("/tick sprint 100");
            assertFalse(boring(m));
            assertTrue(m.builtRoads().size() >= 5);
            // Sous la butte : voûte revêtue, chaussée posée dans le tunnel, air au-dessus.
            boolean lining = false, surface = false;
            // Scans y = -62 to -40 under the mound, x = 6 for lining and x = 0 for road surface.
            // Each flag is set if any level matches, so neither height is pinned.
            for (int y = -62; y <= -40; y++) {
                lining |= at(g, 6, y, 75) == ModBlocks.TUNNEL_LINING.get();
                surface |= RoadWorks.isSurface(g.game.server.overworld().getBlockState(new BlockPos(0, y, 75)));
            }
            assertTrue(lining && surface);

            g.run("/tp -500.5 -60 0.5");
            assertTrue(g.run("/paxrail test tunnelvoie").contains("Colline + voie ferrée commandée à travers"));
            assertTrue(g.await("Les fantômes sont posés").contains("train tunnelier"));
            // The rail plans must include at least one tunnel section and one open section.
            var plans = RailManager.get().data().plans.values();
            assertTrue(plans.stream().anyMatch(PlannedTrack::tunnel));
            assertTrue(plans.stream().anyMatch(p -> !p.tunnel()));
        }
    }
}
