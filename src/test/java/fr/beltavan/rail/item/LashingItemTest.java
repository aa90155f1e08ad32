package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * Lashes a road paver onto a heavy flat wagon and unlashes it again. A locomotive at x 70 and a
 * flat wagon at x 30 sit on one track, with the player between them. The lashing is refused on the
 * locomotive, and also on the flat while nothing is near it. With a paver placed next to the flat,
 * it becomes the flat's passenger, and a second lashing is refused. A sneak click unlashes the
 * paver and leaves it beside the track.
 */
class LashingItemTest {

    @Test
    void finisseurArrimeSurLeWagonPlatPuisDesarrime() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            var lashing = ModBlocks.LASHING.get();
            Mains.voie(g, 0, 90, 0);
            Mains.surBloc(g, ModBlocks.itemFor(CarType.LOCOMOTIVE), new BlockPos(70, -60, 0));
            Mains.surBloc(g, ModBlocks.itemFor(CarType.MIL_FLAT), new BlockPos(30, -60, 0));
            g.run("/tp 50 -60 4");
            TrainCarEntity loco = null, flat = null;
            // Tells the two trains apart by their first car type, since each holds one car.
            for (var t : m.allTrains()) {
                TrainCarEntity c = Mains.voitures(g, t.id)[0];
                if (t.cars[0] == CarType.MIL_FLAT) flat = c; else loco = c;
            }
            // On the locomotive the message names the heavy flat wagon; on the bare flat there is
            // nothing to lash.
            assertTrue(Mains.surVoiture(g, lashing, loco).contains("wagon plat lourd"));
            assertTrue(Mains.surVoiture(g, lashing, flat).contains("Aucun véhicule près du wagon"));
            // le finisseur posé à côté du wagon (objet « Finisseur routier »), puis arrimé
            Mains.surSol(g, ModBlocks.ROAD_PAVER.get(), (int) flat.getX(), 4);
            assertTrue(Mains.surVoiture(g, lashing, flat).contains("Véhicule arrimé"));
            // After lashing, the paver is the flat's first passenger, and the flat refuses a
            // second load.
            assertInstanceOf(RoadPaverEntity.class, flat.getPassengers().get(0));
            RoadPaverEntity paver = (RoadPaverEntity) flat.getPassengers().get(0);
            assertTrue(Mains.surVoiture(g, lashing, flat).contains("Ce wagon porte déjà"));
            // sneak : désarrimé, posé à côté de la voie
            g.game.player.setShiftKeyDown(true);
            assertTrue(Mains.surVoiture(g, lashing, flat).contains("Véhicule désarrimé"));
            assertTrue(flat.getPassengers().isEmpty());
            assertNull(paver.getVehicle());
            // The track lies at z 0, so more than 3 blocks in z means it was set down beside the
            // track.
            assertTrue(Math.abs(paver.getZ()) > 3);
        }
    }
}
