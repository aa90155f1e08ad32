/*
 * Tests road ordering through /trace. A quote is computed in the background: the command only says
 * that the calculation started, and g.await waits for the result text. The quote leaves planNet
 * empty. An order over the same points yields six road sections of about 191 m that join the first
 * point to the last, with nothing built yet. The second test covers malformed requests and an
 * unbreakable block that blocks the order.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrackSegment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** /trace devis|commande : le devis, puis la commande qui devient des chantiers de route. */
class MapOrderTest {

    @Test
    void devisPuisCommandeDeviennentDesChantiers() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            assertTrue(g.run("/trace devis departementale 0,0 0,100 60,160").contains("Tracé en cours de calcul"));
            String devis = g.await("le finisseur suffit");
            assertTrue(devis.contains("Devis · Route départementale (9) : 191 m en 6 tronçons"), devis);
            assertTrue(devis.contains("Pas de tunnel : le finisseur suffit."));
            // A quote alone must not create any planned section.
            assertTrue(m.planNet.segments.isEmpty());

            g.run("/trace commande departementale 0,0 0,100 60,160");
            String cmd = g.await("Les fantômes sont posés");
            assertTrue(cmd.contains("Commande passée et payée par l'État · Route départementale (9) : 191 m en 6 tronçons"));
            assertEquals(6, m.planNet.segments.size());
            // The straight legs measure 100 and sqrt(60²+60²)≈84.85, about 184.85 in all. The
            // summed sections must match the quoted 191 m within 1.5.
            double len = 0;
            for (TrackSegment s : m.planNet.segments.values()) len += s.length();
            assertEquals(191, len, 1.5);
            // Chantiers bout à bout du premier au dernier point, et rien n'est encore posé.
            assertNotNull(m.planNet.endpointNear(new Vec3(0.5, -60, 0.5), 1.5));
            assertNotNull(m.planNet.endpointNear(new Vec3(60.5, -60, 160.5), 1.5));
            assertTrue(m.builtRoads().isEmpty());
            // The ground midway along the first leg is still grass, because ordering only places
            // plans.
            assertEquals(Blocks.GRASS_BLOCK, g.game.server.overworld().getBlockState(new BlockPos(0, -61, 50)).getBlock());
        }
    }

    @Test
    void demandesFaussesEtObstacleSontRefusees() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            assertTrue(g.run("/trace devis bidon 0,0 0,100").contains("Type inconnu : bidon"));
            assertTrue(g.run("/trace devis route_9 0,0 0,100").contains("Gabarit ancien, plus proposé"));
            // A semicolon instead of a comma breaks the x,z format.
            assertTrue(g.run("/trace devis departementale 0,0 0;100").contains("Points : x,z x,z"));
            assertTrue(g.run("/trace devis departementale 0,0 0,x").contains("Point illisible : 0,x"));
            // Three blocks is rejected as too short.
            assertTrue(g.run("/trace devis departementale 0,0 0,3").contains("Tracé trop court"));
            // Un bloc incassable sur le tracé : la commande est refusée, aucun chantier.
            g.game.server.overworld().setBlock(new BlockPos(0, -60, 50), Blocks.BEDROCK.defaultBlockState(), 2);
            g.run("/trace commande departementale 0,0 0,100");
            String r = g.await("Obstacle");
            // The refusal must name the obstacle's coordinates.
            assertTrue(r.contains("✖ Obstacle sur le tracé") && r.contains("0 -60 50"), r);
            assertFalse(r.contains("Commande passée"));
            assertTrue(m.planNet.segments.isEmpty());
        }
    }
}
