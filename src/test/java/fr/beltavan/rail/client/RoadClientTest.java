package fr.beltavan.rail.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.VertexBuffer;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.RoadheaderEntity;
import fr.beltavan.rail.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Routes vues par le client : aperçu et devis du planificateur, marquages, engins de chantier. */
class RoadClientTest {

    /** Départ au sol à 4 blocs devant le joueur, puis arrivée 20 blocs plus loin. */
    private static void traceRoute(TestGame g) {
        Joueur.viser(g, 0, 20);
        Joueur.clicDroit(g);
        g.run("/tp 0.5 -60 20.5", "/tick sprint 41");
    }

    @Test
    void apercuDuPlanificateurAvecSonDevis() throws Exception {
        try (TestGame g = TestGame.client()) {
            Minecraft mc = Minecraft.getInstance();
            Joueur.tenir(g, ModBlocks.ROAD_PLANNER.get());
            Joueur.viser(g, 0, 20);
            assertEquals("§6Route départementale (9) — lignes blanches§r  Clic droit : départ de la route"
                    + "  §7(sneak + clic dans le vide : autre gabarit)", mc.gui.overlayMessage.getString());
            traceRoute(g);
            String devis = mc.gui.overlayMessage.getString();
            assertTrue(devis.startsWith("§a20 m  ·  pente 0.0 %  ·  rayon droit  §7| enrobé "), devis);
            assertTrue(devis.endsWith("§6| chantier pour le finisseur"), devis);
            // Le clic confie le chantier au finisseur ; le client le reçoit.
            Joueur.clicDroit(g);
            assertEquals(1, ClientRoads.PLANS.size());
            assertEquals(20, ClientRoads.PLANS.values().iterator().next().seg.length(), 0.5);
        }
    }

    @Test
    void marquagesDeLaRouteConstruite() throws Exception {
        try (TestGame g = TestGame.client()) {
            g.run("/gamemode creative");
            Joueur.tenir(g, ModBlocks.ROAD_PLANNER.get());
            traceRoute(g);
            assertTrue(Minecraft.getInstance().gui.overlayMessage.getString().contains("§b| construite tout de suite"));
            Joueur.clicDroit(g);
            assertEquals(1, ClientRoads.ROADS.size());
            g.run("/tick sprint 2");
            // Un maillage de décalques par route, dessiné à chaque image tant qu'elle est en vue.
            int d0 = VertexBuffer.draws;
            g.run("/tick sprint 1");
            assertEquals(1, VertexBuffer.draws - d0);
            g.run("/tp 0.5 -60 250.5");
            d0 = VertexBuffer.draws;
            g.run("/tick sprint 1");
            assertEquals(0, VertexBuffer.draws - d0);
        }
    }

    @Test
    void finisseurEtTunnelierRoutierDessines() throws Exception {
        try (TestGame g = TestGame.client()) {
            Minecraft mc = Minecraft.getInstance();
            var drawn = mc.renderBuffers().bufferSource().drawn();
            String atlas = "entity_cutout[paxrail:textures/entity/train_atlas.png]";
            // Le finisseur posé devant soi, puis vu avec du recul.
            Joueur.tenir(g, ModBlocks.ROAD_PAVER.get());
            Joueur.viser(g, 0, 20);
            Joueur.clicDroit(g);
            g.run("/tp 5.5 -60 -15.5");
            drawn.clear();
            g.run("/tick sprint 1");
            assertTrue(drawn.getOrDefault(atlas, 0) > 100);
            // Le tunnelier routier à côté : le client reçoit les deux engins.
            g.run("/tp 10.5 -60 0.5");
            Joueur.tenir(g, ModBlocks.ROADHEADER.get());
            Joueur.clicDroit(g);
            g.run("/tp 5.5 -60 -15.5");
            g.run("/tick sprint 1");
            long engins = 0, tunneliers = 0;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof RoadPaverEntity) engins++;
                if (e instanceof RoadheaderEntity) tunneliers++;
            }
            assertEquals(2, engins);
            assertEquals(1, tunneliers);
        }
    }
}
