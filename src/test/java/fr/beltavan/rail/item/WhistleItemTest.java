/*
 * Uses the whistle to start a train, set its itinerary, stop it, then take it out of service. A
 * station block is placed and its setPlacedBy is called with the player, as when a player places
 * it. Clicking the station first is refused because no train has been whistled. After a whistle on
 * the train, a station click adds that station to its itinerary, and a sneak click in the air
 * clears the itinerary. A plain whistle parks the train; a sneak whistle removes it and gives the
 * locomotive back in survival.
 */
package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WhistleItemTest {

    @Test
    void siffletDepartItinerairePuisRetrait() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            var whistle = ModBlocks.WHISTLE.get();
            var p = g.game.player;
            var level = g.game.server.overworld();
            Mains.voie(g, 0, 90, 0);
            Mains.surBloc(g, ModBlocks.itemFor(CarType.LOCOMOTIVE), new BlockPos(50, -60, 0));
            g.run("/tp 55 -60 3");
            TrainState t = m.allTrains().iterator().next();
            // une borne de gare posée par le joueur
            BlockPos gare = new BlockPos(60, -60, 4);
            // Sets the block and then calls setPlacedBy by hand, standing in for a player
            // placement.
            level.setBlock(gare, ModBlocks.STATION.get().defaultBlockState(), 3);
            ModBlocks.STATION.get().setPlacedBy(level, gare, level.getBlockState(gare), p, new ItemStack(ModBlocks.STATION_ITEM.get()));
            // A station click before any train is whistled is refused.
            assertTrue(Mains.surBloc(g, whistle, gare).contains("Siffle d'abord le train à programmer"));
            // sifflet sur le train : en service
            assertTrue(Mains.surVoiture(g, whistle, Mains.voitures(g, t.id)[0]).contains("En voiture ! Départ dans 3 s"));
            assertNotEquals(TrainState.Phase.PARKED, t.phase);
            // The station click now targets train t and stores the station name as its only
            // itinerary entry.
            assertTrue(Mains.surBloc(g, whistle, gare).contains("Itinéraire du train #" + t.id + " : Gare 60 4"));
            assertEquals(List.of("Gare 60 4"), t.itinerary);
            p.setShiftKeyDown(true);
            // Sneak in the air clears the itinerary.
            assertTrue(Mains.enLAir(g, whistle).contains("effacé"));
            assertTrue(t.itinerary.isEmpty());
            p.setShiftKeyDown(false);
            // A plain whistle on the running train stops it and parks it.
            assertTrue(Mains.surVoiture(g, whistle, Mains.voitures(g, t.id)[0]).contains("Le train s'arrête"));
            assertEquals(TrainState.Phase.PARKED, t.phase);
            // sneak + sifflet : le train est retiré et la locomotive rendue (survie)
            p.setShiftKeyDown(true);
            // Sneak whistle on the parked train removes it from the manager and gives exactly one
            // locomotive item to the survival player.
            assertTrue(Mains.surVoiture(g, whistle, Mains.voitures(g, t.id)[0]).contains("Train retiré du service"));
            assertTrue(m.allTrains().isEmpty());
            assertEquals(1, p.getInventory().countItem(ModBlocks.itemFor(CarType.LOCOMOTIVE)));
        }
    }
}
