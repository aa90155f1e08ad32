/*
 * Uncouples and recouples two cars with the coupling key. A locomotive is placed on a straight
 * track, and a key click on it alone is refused. A passenger car is then coupled behind it.
 * Standing in front of the second car, a plain key click splits the train into two one-car trains.
 * A sneak click on the same end joins them back into one two-car train.
 */
package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CouplingKeyItemTest {

    @Test
    void deteleePuisAtteleeALaCle() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            var key = ModBlocks.COUPLING_KEY.get();
            var p = g.game.player;
            Mains.voie(g, 0, 90, 0);
            Mains.surBloc(g, ModBlocks.itemFor(CarType.LOCOMOTIVE), new BlockPos(50, -60, 0));
            g.run("/tp 60 -60 3");
            int id = m.allTrains().iterator().next().id;
            // seule sur la voie : rien à atteler
            p.setShiftKeyDown(true);
            assertTrue(Mains.surVoiture(g, key, Mains.voitures(g, id)[0]).contains("Aucun véhicule à atteler"));
            p.setShiftKeyDown(false);
            // Without sneaking, the passenger car couples behind the locomotive; c1 is that second
            // car.
            Mains.surVoiture(g, ModBlocks.itemFor(CarType.PASSENGER), Mains.voitures(g, id)[0]);
            TrainCarEntity c1 = Mains.voitures(g, id)[1];
            // debout devant la seconde voiture : l'attelage entre les deux cède
            double yaw = Math.toRadians(c1.getYRot());
            g.run("/tp " + (c1.getX() - Math.sin(yaw) * 3) + " -60 " + (c1.getZ() + Math.cos(yaw) * 3));
            assertTrue(Mains.surVoiture(g, key, c1).contains("Dételé"));
            assertEquals(2, m.allTrains().size());
            for (var t : m.allTrains()) assertEquals(1, t.cars.length);
            // That side is now free, so a second plain click finds no coupling.
            assertTrue(Mains.surVoiture(g, key, c1).contains("Pas d'attelage de ce côté"));
            // sneak + clé sur le bout : les deux rames n'en font plus qu'une
            p.setShiftKeyDown(true);
            // Sneaking turns the key into coupling: back to one train of 2 cars.
            assertTrue(Mains.surVoiture(g, key, c1).contains("Attelé : 2 véhicules"));
            assertEquals(1, m.allTrains().size());
            assertEquals(2, m.allTrains().iterator().next().cars.length);
        }
    }
}
