/*
 * Drives the JourneyMap integration by firing the map API's own events and NeoForge screen events
 * by hand, then reads the outcome from MapPlanClient, the overlays shown on the map and the client
 * render buffers. The first test follows one whole session: the popup menu starts a route, clicks
 * add points, a first Enter asks the server for a quote and a second Enter places the order. The
 * second test checks the in-world holograms of a quote requested by command.
 */
package fr.beltavan.rail.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;


import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.GameLauncher;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Tracés sur la carte JourneyMap (menu, clics, devis, commande) et hologrammes des devis. */
class MapClientTest {

    /**
     * Matches the title exactly, so any change to the text of a shown overlay makes the checks
     * below fail.
     */
    private static boolean carteMontre(String titre) {
        return GameLauncher.MAP.shown().stream().map(PolygonOverlay::getTitle).anyMatch(titre::equals);
    }

    /** Clic gauche sur la carte en (x, z), relâché sur place. */
    private static void clic(Fullscreen carte, int x, int z) {
        BlockPos p = new BlockPos(x, 64, z);
        // The order matters: move, then press, then release, with no move in between. Press and
        // release at the same spot make this a click that places a point. The drag case in the
        // test shows that moving in between adds nothing.
        FullscreenEventRegistry.FULLSCREEN_MAP_MOVE_EVENT.fire(new FullscreenMapEvent.MouseMoveEvent(p));
        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.fire(new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.PRE, p, 0));
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(carte, 0));
    }

    private static void entree(Fullscreen carte) {
        // Only the Pre stage of the key event is posted. In the test, the first Enter asks for a
        // quote and the second places the order.
        NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(carte, GLFW.GLFW_KEY_ENTER));
    }

    @Test
    void traceSurLaCarteDevisPuisCommande() throws Exception {
        try (TestGame g = TestGame.client()) {
            Minecraft mc = Minecraft.getInstance();
            Fullscreen carte = new Fullscreen();
            mc.setScreen(carte);
            // Clic droit sur la carte : « Tracer d'ici » › « Voie ferrée ».
            ModPopupMenu menu = new ModPopupMenu();
            // Firing the popup event lets the registered handlers fill the menu, so the submenu
            // and its item can be looked up by their labels. The item's action is then called with
            // the start position, as a right-click there would do.
            FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.fire(new PopupMenuEvent.FullscreenPopupMenuEvent(menu));
            menu.subMenus().get("Tracer d'ici (Pax Imperia)").items().get("Voie ferrée").accept(new BlockPos(0, 64, 0));
            assertTrue(MapPlanClient.active());
            // Un glisser n'ajoute rien ; un clic relâché sur place pose le point.
            FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.fire(new FullscreenMapEvent.ClickEvent(
                    FullscreenMapEvent.Stage.PRE, new BlockPos(0, 64, 60), 0));
            // Press at z 60, drag to z 70, then release: the point count stays at one, so the drag
            // added no point.
            FullscreenEventRegistry.FULLSCREEN_MAP_DRAG_EVENT.fire(new FullscreenMapEvent.MouseDraggedEvent(new BlockPos(0, 64, 70)));
            NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(carte, 0));
            assertEquals(1, MapPlanClient.points.size());
            clic(carte, 0, 100);
            assertEquals(2, MapPlanClient.points.size());
            assertTrue(carteMontre("Point du tracé"));
            // Entrée : devis, affiché sur la carte ; Entrée encore : commande.
            entree(carte);
            // The quote comes back from the server asynchronously, so the test waits on quoteValid
            // before it looks at the map.
            assertTrue(g.until(() -> MapPlanClient.quoteValid), "réponse du serveur");
            assertTrue(carteMontre("Devis : Voie ferrée"));
            g.run("/tick sprint 1");
            assertTrue(g.game.gui.texts.stream().anyMatch(t -> t.text().equals("Entrée : COMMANDER (payé par l'État)")));
            entree(carte);
            // A non-empty ordered array is the server's answer to the order, and the same answer
            // ends the session.
            assertTrue(g.until(() -> MapPlanClient.ordered.length > 0), "réponse du serveur");
            assertFalse(MapPlanClient.active(), "la commande clôt la session");
            assertTrue(carteMontre("Tracé commandé"));
            g.run("/tick sprint 1");
            assertFalse(ClientTrackNet.PLANS.segments.isEmpty(), "les tracés commandés arrivent au client");
        }
    }

    @Test
    void hologrammeDuDevisDansLeMonde() throws Exception {
        try (TestGame g = TestGame.client()) {
            Minecraft mc = Minecraft.getInstance();
            g.run("/trace devis voie 0,10 0,110");
            assertTrue(g.until(() -> !ClientPlanHolos.HOLOS.isEmpty()), "réponse du serveur");
            // Clearing the counts just before one tick limits the check to what that single tick
            // draws.
            var drawn = mc.renderBuffers().bufferSource().drawn();
            drawn.clear();
            g.run("/tick sprint 1");
            assertTrue(drawn.getOrDefault("debug_quads", 0) > 0 && drawn.getOrDefault("lines", 0) > 0, drawn.toString());
            assertTrue(mc.font.batched.contains("▶ Départ · Voie ferrée"), mc.font.batched.toString());
            assertTrue(mc.font.batched.contains("ton devis · 100 m · amène la voie ici"), mc.font.batched.toString());
            assertTrue(mc.font.batched.contains("■ Arrivée · Voie ferrée"));
        }
    }
}
