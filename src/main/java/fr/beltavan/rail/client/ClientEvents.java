/*
 * Client-side wiring for the mod. The MOD-bus handlers register the entity renderers, the workshop
 * screen, the five driving key mappings, the HUD layer and a reload listener that clears cached
 * texture data. The GAME-bus handlers run the per-tick client work, pass camera-distance and
 * interaction events to the camera and driver code, draw the world overlays, and empty the client
 * caches on logout.
 */
package fr.beltavan.rail.client;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.registry.ModEntities;
import fr.beltavan.rail.registry.ModMenus;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Câblage bus MOD (enregistrements) et bus GAME (cycle de vie) côté client. */
public final class ClientEvents {

    private ClientEvents() {}

    @EventBusSubscriber(modid = "paxrail", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.TRAIN_CAR.get(), TrainCarRenderer::new);
            event.registerEntityRenderer(ModEntities.ROAD_PAVER.get(), PaverRenderer::new);
            event.registerEntityRenderer(ModEntities.ROADHEADER.get(), RoadheaderRenderer::new);
            // Pilotage de la route rase au clavier (tick du véhicule, client).
            RoadPaverEntity.clientInput = () -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.screen != null) return new float[]{0f, 0f}; // immobile tant qu'un écran est ouvert (pause)
                // Forward axis: up alone gives 1, down alone gives -1, and both or neither give 0.
                float f = (mc.options.keyUp.isDown() ? 1f : 0f) - (mc.options.keyDown.isDown() ? 1f : 0f);
                // Side axis: left is positive and right is negative, so holding left alone gives
                // 1.
                float l = (mc.options.keyLeft.isDown() ? 1f : 0f) - (mc.options.keyRight.isDown() ? 1f : 0f);
                // Index 0 is the forward axis and index 1 is the side axis.
                return new float[]{f, l};
            };
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(ModMenus.ATELIER.get(), AtelierScreen::new);
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // These are the same instances that ClientDriver.tick polls with consumeClick.
            // Registering them puts them in the controls options so they receive key presses.
            event.register(ClientDriver.REVERSE);
            event.register(ClientDriver.MODE);
            event.register(ClientDriver.HORN);
            event.register(ClientDriver.ENGINE);
            event.register(ClientDriver.SEAT);
        }

        @SubscribeEvent
        public static void hud(RegisterGuiLayersEvent event) {
            // Drawn above every other layer. renderHud returns early when the GUI is hidden or the
            // player holds no cab.
            event.registerAboveAll(PaxRail.id("driver_hud"), ClientDriver::renderHud);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // The cast selects the single-method listener type, so this lambda runs each time
            // client resources are reloaded.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> {
                // L'atlas est recousu : les coordonnées de texture gardées ne valent plus.
                TrackRenderer.dropAll();
                TunnelOverlay.dropAll();
                RoadOverlay.dropAll();
                // Clearing the map makes the cached sprites be looked up again against the rebuilt
                // atlas.
                TrainCarRenderer.HEAP_SPRITES.clear();
            });
        }
    }

    @EventBusSubscriber(modid = "paxrail", value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Données rail gelées pendant la pause.
            if (mc.level != null && !mc.isPaused()) ClientRailData.tick();
            // Previews and driver input need a loaded level, because ClientDriver.tick reads the
            // level's game time for the weapon cooldown.
            if (mc.level != null) {
                TrackRenderer.tickPreview();
                RoadRenderer.tickPreview();
                // This runs even while the game is paused. The pause screen is then open, so
                // ClientDriver purges queued key clicks and resets key auto-repeat, and nothing
                // fires when the screen closes.
                ClientDriver.tick();
            }
            // Train sounds advance only while the game is unpaused, like the rail data above.
            if (!mc.isPaused()) TrainSounds.tick();
            VehicleCamera.tick();
        }

        @SubscribeEvent
        public static void cameraDistance(CalculateDetachedCameraDistanceEvent event) {
            VehicleCamera.distance(event);
        }

        @SubscribeEvent
        public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
            // A left click from an armed seat is cancelled here. Shots are instead sent by
            // ClientDriver.tick while attack is held, at the weapon's cooldown rate.
            ClientDriver.onInteraction(event);
        }

        @SubscribeEvent
        public static void renderStage(RenderLevelStageEvent event) {
            // Pas de géométrie pendant la passe d'ombre des shaders.
            if (ShaderCompat.inShadowPass()) {
                return;
            }
            TrackRenderer.onRenderStage(event);
            RoadRenderer.onRenderStage(event);
            RoadOverlay.render(event);
            TunnelOverlay.render(event);
            ClientPlanHolos.render(event);
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing these caches stops the tracks, roads and trains of the world being left
            // from showing up in the next one.
            ClientRailData.clear();
            ClientTrackNet.clear();
            ClientRoads.clear();
            ClientPlanHolos.clear();
            // heures de jeu du monde quitté : sans objet dans le suivant
            fr.beltavan.rail.item.TrackPlannerItem.clientQuietUntil = 0;
            fr.beltavan.rail.item.RoadPlannerItem.clientQuietUntil = 0;
        }
    }
}
