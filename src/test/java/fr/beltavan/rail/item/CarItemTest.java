/*
 * Places train cars in a headless server game and checks both the text the player receives and the
 * RailManager's train list. Two straight tracks are laid along x at z 0 and z 40. A locomotive is
 * placed, and a second placement on the same track is refused. Then a set that is too long is
 * rejected and an RER set is placed. The RER refuses a fourth car, and a passenger car couples to
 * the locomotive while a car of another family does not.
 */
package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CarItemTest {

    @Test
    void locomotivePuisRamePoseesSurLaVoie() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            // Two parallel tracks from x 0 to 90, 40 blocks apart.
            Mains.voie(g, 0, 90, 0);
            Mains.voie(g, 0, 90, 40);
            var loco = ModBlocks.itemFor(CarType.LOCOMOTIVE);
            // hors de la voie : l'objet ne fait rien
            assertTrue(Mains.surSol(g, loco, 50, 20).isEmpty());
            assertTrue(m.allTrains().isEmpty());
            // The held stack is kept so that its consumption can be checked; Mains.surBloc holds
            // the same item and so uses this very stack.
            ItemStack stack = Mains.tenir(g, loco);
            assertTrue(Mains.surBloc(g, loco, new BlockPos(50, -60, 0)).contains("Posé. Clic droit sur le train"));
            assertTrue(stack.isEmpty()); // consommé en survie
            TrainState t = m.allTrains().iterator().next();
            assertArrayEquals(new CarType[]{CarType.LOCOMOTIVE}, t.cars);
            assertEquals(TrainState.Phase.PARKED, t.phase);
            // Two blocks further along the same track a second train is refused.
            assertTrue(Mains.surBloc(g, loco, new BlockPos(52, -60, 0)).contains("Un train est déjà là"));
            // rames : trop longue pour la voie, puis RER posé d'un coup
            assertTrue(Mains.surBloc(g, ModBlocks.TGV_SET.get(), new BlockPos(50, -60, 40)).contains("Voie trop courte pour cette rame"));
            assertTrue(Mains.surBloc(g, ModBlocks.RER_SET.get(), new BlockPos(50, -60, 40)).contains("Rame posée (3 véhicules)"));
            assertEquals(2, m.allTrains().size());
            // RER complet : une quatrième voiture est refusée, en tête aussi
            TrainState rer = m.allTrains().stream().filter(x -> x != t).findFirst().orElseThrow();
            Vec3 tete = m.carPos(rer, 0);
            // Locale.ROOT keeps a dot as decimal separator so the command parses; the player
            // stands 3 blocks off the RER's head car.
            g.run(String.format(java.util.Locale.ROOT, "/tp %.1f -60 %.1f", tete.x, tete.z + 3));
            // Refused when clicked on the head car too; the set stays at 3 cars.
            assertTrue(Mains.surVoiture(g, ModBlocks.itemFor(CarType.REGIO_TRAILER), Mains.voitures(g, rer.id)[0])
                    .contains("Une rame RER compte 3 voitures au maximum"));
            assertEquals(3, rer.cars.length);
            // voiture sur le train : attelée ; une voiture d'une autre famille est refusée
            g.run("/tp 60 -60 3");
            var cars = Mains.voitures(g, t.id);
            assertTrue(Mains.surVoiture(g, ModBlocks.itemFor(CarType.PASSENGER), cars[0]).contains("(2 véhicules)"));
            assertEquals(2, t.cars.length);
            // A car of another family is refused, and the length stays 2.
            assertTrue(Mains.surVoiture(g, ModBlocks.itemFor(CarType.REGIO_TRAILER), cars[0]).contains("ne s'attelle pas"));
            assertEquals(2, t.cars.length);
        }
    }
}
