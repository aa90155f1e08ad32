/*
 * Builds a short line with a train through server commands, then checks what the client makes of
 * it. The tests cover rendered cars, the client-side simulation compared with the server's
 * RailManager, the rolling sound, the driver's cab and keys, the onboard camera and cleanup on
 * disconnect. Each test opens its own client game through ligne() and closes it with
 * try-with-resources. Server-side facts come from g.game.server or RailManager, and client-side
 * ones from Minecraft.getInstance() and the client data holders.
 */
package fr.beltavan.rail.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.server.RailManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.Test;

/** Les trains vus par le client : dessin, simulation locale, sons, poste de conduite, caméra, déconnexion. */
class TrainClientTest {

    /**
     * Render-type key of the train texture atlas in the buffer's draw counts; its count shows how
     * much train geometry a tick drew.
     */
    private static final String ATLAS = "entity_cutout[paxrail:textures/entity/train_atlas.png]";

    /** Ligne nord de 60 blocs avec une rame de 3 voitures ; le joueur regarde la voie depuis l'est. */
    private static TestGame ligne() throws Exception {
        TestGame g = TestGame.client();
        // The first line point is taken where the player starts and the second at z 60.5, so the
        // track runs along z. The player then stands 30 blocks east at yaw 90, which faces west
        // toward the track, and 25 ticks let the spawned train reach the client.
        g.run("/paxrail line create nord", "/paxrail line point nord", "/tp 0.5 -60 60.5", "/paxrail line point nord",
                "/paxrail line station nord Terminus", "/paxrail line build nord", "/tp 30.5 -60 30.5 90",
                "/paxrail train spawn nord 2", "/tick sprint 25");
        // The caller owns the returned game and has to close it.
        return g;
    }

    private static List<TrainCarEntity> voituresClient() {
        List<TrainCarEntity> out = new ArrayList<>();
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering())
            if (e instanceof TrainCarEntity c) out.add(c);
        return out;
    }

    private static TrainCarEntity voitureServeur(TestGame g, int index) {
        for (Entity e : g.game.server.overworld().getAllEntities())
            if (e instanceof TrainCarEntity c && c.carIndex() == index) return c;
        // Throwing AssertionError turns a missing car into a test failure instead of a null that
        // would break later.
        throw new AssertionError("voiture " + index + " absente");
    }

    @Test
    void voituresDessineesAvecLeursModeles() throws Exception {
        try (TestGame g = ligne()) {
            Minecraft mc = Minecraft.getInstance();
            assertEquals(3, voituresClient().size());
            assertEquals(voitureServeur(g, 0).carType(), voituresClient().stream()
                    .filter(c -> c.carIndex() == 0).findFirst().orElseThrow().carType());
            var drawn = mc.renderBuffers().bufferSource().drawn();
            drawn.clear();
            g.run("/tick sprint 1");
            assertTrue(drawn.getOrDefault(ATLAS, 0) > 1000, drawn.toString());
            // Dos à la voie : aucune voiture dans le champ, rien n'est dessiné.
            mc.player.setYRot(-90);
            drawn.clear();
            g.run("/tick sprint 1");
            // After the clear, an absent key means the atlas was not drawn at all during that
            // tick.
            assertNull(drawn.get(ATLAS));
        }
    }

    @Test
    void simulationClienteSuitLeServeur() throws Exception {
        try (TestGame g = ligne()) {
            g.run("/tick sprint 80");
            TrainState serveur = RailManager.get().train(1);
            TrainState client = ClientRailData.state(1);
            assertEquals(serveur.phase, client.phase);
            assertTrue(serveur.head > 1, "le train a roulé");
            // A half-block tolerance is allowed because the client runs its own simulation and
            // only tracks the server.
            assertEquals(serveur.head, client.head, 0.5);
            // Les voitures du client sont posées par la simulation locale, sur la voie.
            TrainCarEntity tete = voituresClient().stream().filter(c -> c.carIndex() == 0).findFirst().orElseThrow();
            // Only Z is compared because the line runs along z.
            assertEquals(voitureServeur(g, 0).getZ(), tete.getZ(), 0.5);
        }
    }

    @Test
    void sonsDuTrainSuiventLaVitesse() throws Exception {
        try (TestGame g = ligne()) {
            var sons = Minecraft.getInstance().getSoundManager();
            // Runs ticks in steps of 20, at most 400 in all, until the server train's speed
            // reaches 0.2.
            for (int i = 0; i < 20 && RailManager.get().train(1).speed < 0.2; i++) g.run("/tick sprint 20");
            var roulement = sons.playing().stream()
                    .filter(s -> s.getLocation().getPath().equals("roll_electric")).findFirst().orElseThrow();
            assertTrue(roulement.getVolume() > 0.05f, "roulement audible en marche");
            // Train retiré : le client l'oublie au bout de 10 s sans synchro, et son roulement se tait.
            g.run("/paxrail train remove 1", "/tick sprint 150");
            // At 20 ticks a second, the 10 s timeout is 200 ticks, so the sound is still playing
            // after 150 ticks and stopped by 210.
            assertFalse(roulement.isStopped());
            g.run("/tick sprint 60");
            assertTrue(roulement.isStopped());
        }
    }

    @Test
    void posteDeConduiteEtTouches() throws Exception {
        try (TestGame g = ligne()) {
            Minecraft mc = Minecraft.getInstance();
            voitureServeur(g, 0).interact(g.game.player, InteractionHand.MAIN_HAND);
            g.run("/tick sprint 2");
            assertNotNull(ClientDriver.cab(), "le joueur tient la cabine");
            assertTrue(textes(g).contains("PILOTE AUTOMATIQUE"), textes(g));
            // M : conduite manuelle ; Z maintenu : un cran de traction.
            ClientDriver.MODE.setDown(true);
            g.run("/tick sprint 1");
            ClientDriver.MODE.setDown(false);
            mc.options.keyUp.setDown(true);
            g.run("/tick sprint 2");
            mc.options.keyUp.setDown(false);
            TrainState t = RailManager.get().train(1);
            assertEquals(TrainState.Phase.MANUAL, t.phase);
            assertEquals(1, t.notch);
            g.run("/tick sprint 2");
            assertTrue(textes(g).contains("CONDUITE MANUELLE"), textes(g));
            // À pied, plus de HUD ni de commande.
            g.game.player.stopRiding();
            g.run("/tick sprint 2");
            assertFalse(textes(g).contains("CONDUITE MANUELLE"));
        }
    }

    @Test
    void cameraEmbarqueeSuitLaVoiture() throws Exception {
        try (TestGame g = ligne()) {
            Minecraft mc = Minecraft.getInstance();
            voitureServeur(g, 1).interact(g.game.player, InteractionHand.MAIN_HAND);
            g.run("/tick sprint 40");
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
            // Regard le long de la voie (vers le sud, lacet 0) et caméra reculée au-delà des 4 blocs par défaut.
            assertEquals(0, mc.player.getYRot(), 2);
            assertTrue(GameLauncher.CAMERA.getPosition().distanceTo(mc.player.getEyePosition()) > 6);
            g.game.player.stopRiding();
            g.run("/tick sprint 2");
            assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        }
    }

    @Test
    void donneesClientEffaceesALaDeconnexion() throws Exception {
        try (TestGame g = ligne()) {
            g.run("/trace devis voie 0,10 0,110");
            // Waits up to 400 rounds of 5 ticks each, with a short sleep, because the quote's
            // holograms arrive asynchronously from the server.
            for (int i = 0; i < 400 && ClientPlanHolos.HOLOS.isEmpty(); i++) {
                g.run("/tick sprint 5");
                Thread.sleep(5);
            }
            assertFalse(ClientRailData.views().isEmpty());
            assertFalse(ClientPlanHolos.HOLOS.isEmpty());
            assertFalse(ClientTrackNet.NET.segments.isEmpty());
        }
        // These checks run after the try block has closed the game, so they test that
        // disconnecting emptied every client-side holder.
        assertTrue(ClientRailData.views().isEmpty());
        assertNull(ClientRailData.state(1));
        assertTrue(ClientPlanHolos.HOLOS.isEmpty());
        assertTrue(ClientTrackNet.NET.segments.isEmpty());
    }

    private static String textes(TestGame g) {
        StringBuilder sb = new StringBuilder();
        // Joins the shown HUD texts one per line; the result serves both for contains checks and
        // as the failure message.
        for (var t : g.game.gui.texts) sb.append(t.text()).append('\n');
        return sb.toString();
    }
}
