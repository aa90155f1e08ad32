/*
 * Sets up the mod when the loader constructs it: it attaches the deferred registers, the mod-bus
 * listeners and the server and client configs, then hooks the server lifecycle on the game bus.
 * Server start creates the rail and road managers, server stop tears down the planner, the
 * holograms and both managers, and each server tick advances the rail manager and the map planner.
 * The managers are reached through their static get(), which the listeners treat as possibly null,
 * so every event that uses a manager checks for null first. Player login pushes lines, roads and
 * holograms to that player, and logout releases the player's holograms.
 */
package fr.beltavan.rail;

import fr.beltavan.rail.core.AtelierRecipes;
import fr.beltavan.rail.network.PaxNetwork;
import fr.beltavan.rail.registry.ModBlockEntities;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.registry.ModEntities;
import fr.beltavan.rail.registry.ModMenus;
import fr.beltavan.rail.server.RailCommands;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.rail.server.RoadManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Point d'entrée du mod : registres, configs et écouteurs d'événements serveur.
 */
@Mod(PaxRail.MODID)
public final class PaxRail {

    public static final String MODID = "paxrail";

    /**
     * The deferred registers have to be attached to the mod bus during construction, so that their
     * entries exist when the registry events fire.
     */
    public PaxRail(IEventBus modBus, ModContainer container) {
        ModEntities.ENTITIES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.ITEMS.register(modBus);
        ModBlocks.TABS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        modBus.addListener(ModBlockEntities::capabilities);
        modBus.addListener(ModBlocks::addToVanillaTabs);
        modBus.addListener(PaxNetwork::register);
        container.registerConfig(ModConfig.Type.SERVER, RailConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, RailClientConfig.SPEC);

        // The game bus carries server, tick, player and command events, while modBus above only
        // carries loading events.
        IEventBus game = NeoForge.EVENT_BUS;

        // Compatibilité Territoires, seulement si ce mod est chargé
        if (ModList.get().isLoaded("paxterritoires")) {
            // The compat class is only resolved when this branch runs, so it is never loaded when
            // that mod is absent.
            fr.beltavan.rail.compat.territoires.TerritoiresCompat.init(game);
        }

        // --- Démarrage / arrêt / tick des gestionnaires (serveur) ---
        game.addListener(ServerStartedEvent.class, e -> {
            RailManager.start(e.getServer());
            RoadManager.start(e.getServer());
        });

        game.addListener(ServerStoppingEvent.class, e -> {
            // Teardown runs in this order: planner and holograms first, then both managers.
            fr.beltavan.rail.server.MapPlanner.stop();
            fr.beltavan.rail.server.PlanHolograms.clear();
            RailManager.stop();
            RoadManager.stop();
        });

        // Le RailManager n'avance que s'il a été démarré (instance non nulle)
        game.addListener(ServerTickEvent.Post.class, e -> {
            RailManager m = RailManager.get();
            if (m != null) {
                m.tick();
            }
            // The planner ticks even when no rail manager exists, because it is outside the null
            // check.
            fr.beltavan.rail.server.MapPlanner.tick(e.getServer());
        });

        // Les recettes d'atelier sont recalculées après le rechargement des tags
        game.addListener(TagsUpdatedEvent.class, e -> AtelierRecipes.invalidate());

        game.addListener(RegisterCommandsEvent.class, e -> RailCommands.register(e.getDispatcher()));

        // Synchro des lignes, des routes et des hologrammes à la connexion d'un joueur
        game.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            RailManager m = RailManager.get();
            // Each sync step checks its own condition, so a missing manager skips only its own
            // part; if RoadManager.get() is null, the lines and holograms are still sent.
            if (m != null && e.getEntity() instanceof ServerPlayer sp) {
                m.sendAllLines(sp);
            }
            RoadManager rm = RoadManager.get();
            if (rm != null && e.getEntity() instanceof ServerPlayer sp) {
                rm.sendAll(sp);
            }
            if (e.getEntity() instanceof ServerPlayer sp) {
                fr.beltavan.rail.server.PlanHolograms.onLogin(sp);
            }
        });

        // Nettoyage des hologrammes du joueur à la déconnexion
        game.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                fr.beltavan.rail.server.PlanHolograms.onLogout(sp);
            }
        });
    }

    /**
     * For example, id("rame") gives the location paxrail:rame.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
