package fr.beltavan.rail.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.VertexBuffer;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Voies vues par le client : aperçu et devis du traceur, voies posées, tracés, tunnels. */
class TrackClientTest {

    private static final String TRANSLUCIDE = "entity_translucent[minecraft:textures/atlas/blocks.png]";

    /** Appels de dessin de maillages de voie pendant un tick. */
    private static int dessins(TestGame g) {
        int d0 = VertexBuffer.draws;
        g.run("/tick sprint 1");
        return VertexBuffer.draws - d0;
    }

    /** Barre d'action du client après n ticks. */
    private static String barre(TestGame g, int n) {
        g.run("/tick sprint " + n);
        return Minecraft.getInstance().gui.overlayMessage.getString();
    }

    @Test
    void apercuDuTraceurAvecSonDevis() throws Exception {
        try (TestGame g = TestGame.client()) {
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            // En survie, le tracé revient au train de travaux.
            assertTrue(barre(g, 1).startsWith("Clic droit : point de départ de la voie  §6(tracé pour le train de travaux"));
            Joueur.clicDroit(g);
            Joueur.viser(g, 0, 8);
            // Le devis suit la visée (après le calme de 2 s qui suit un clic) : 7 m, 4 voies à construire.
            assertEquals("§a7 m  ·  pente 0.0 %  ·  ligne droite  §6| tracé à construire : 4 voies", barre(g, 40));
            var drawn = Minecraft.getInstance().renderBuffers().bufferSource().drawn();
            drawn.clear();
            g.run("/tick sprint 1");
            assertTrue(drawn.getOrDefault(TRANSLUCIDE, 0) > 0, "fantôme de la voie");
            // En créatif, sans voie en poche : la pose est immédiate et gratuite.
            g.run("/gamemode creative");
            assertFalse(barre(g, 1).contains("tracé à construire"));
        }
    }

    @Test
    void laPartieSuivanteMontreLApercuDuTraceur() throws Exception {
        // Un clic du traceur fait taire la barre 2 s, à l'heure du monde où il a eu lieu.
        try (TestGame g = TestGame.client()) {
            g.run("/tick sprint 200");
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            Joueur.clicDroit(g);
        }
        // Le monde suivant repart de l'heure 0 : l'aperçu s'y affiche dès le premier tick.
        try (TestGame g = TestGame.client()) {
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            assertTrue(barre(g, 1).startsWith("Clic droit : point de départ de la voie"));
        }
    }

    @Test
    void voiesPoseesEtTracesDessines() throws Exception {
        try (TestGame g = TestGame.client()) {
            // Survie : un tracé-plan, dessiné en ambre translucide.
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            Joueur.clicDroit(g);
            Joueur.viser(g, 0, 8);
            Joueur.clicDroit(g);
            assertEquals(1, ClientTrackNet.PLANS.segments.size());
            Joueur.tenir(g, Items.AIR);
            var drawn = Minecraft.getInstance().renderBuffers().bufferSource().drawn();
            drawn.clear();
            g.run("/tick sprint 1");
            assertTrue(drawn.getOrDefault(TRANSLUCIDE, 0) > 0, drawn.toString());
            assertEquals(0, dessins(g));
            // Créatif : une voie posée, un maillage envoyé au GPU et dessiné à chaque image.
            g.run("/gamemode creative", "/tp 0.5 -60 20.5");
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            Joueur.clicDroit(g);
            Joueur.viser(g, 0, 8);
            Joueur.clicDroit(g);
            assertEquals(1, ClientTrackNet.NET.segments.size());
            g.run("/tick sprint 2");
            assertEquals(1, dessins(g));
            // Hors de vue : plus rien n'est dessiné.
            Joueur.viser(g, 180, 0);
            assertEquals(0, dessins(g));
        }
    }

    @Test
    void revetementDuTunnel() throws Exception {
        try (TestGame g = TestGame.client()) {
            // Une butte de pierre en travers ; la voie posée en créatif la perce en tunnel.
            var lvl = g.game.server.overworld();
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-8, -60, 14), new BlockPos(8, -50, 20)))
                lvl.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
            g.run("/gamemode creative");
            Joueur.tenir(g, ModBlocks.TRACK_PLANNER.get());
            Joueur.viser(g, 0, 20);
            Joueur.clicDroit(g);
            g.run("/tp 0.5 -60 40.5 180");
            Joueur.viser(g, 180, 20);
            Joueur.clicDroit(g);
            assertEquals(1, ClientTrackNet.NET.segments.size());
            assertTrue(TunnelOverlay.isTunnel(ClientTrackNet.NET.segments.values().iterator().next()));
            g.run("/tick sprint 2");
            // La voie et son revêtement : deux maillages dessinés.
            assertEquals(2, dessins(g));
        }
    }
}
