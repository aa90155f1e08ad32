package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.DriverInputPayload;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * Drives a locomotive from its cab through the client-to-server driver input payload. Each key
 * press goes through touche and returns the text the player receives. The test mounts with a bare
 * hand and starts the engine. It throttles up four notches and runs 60 ticks, then brakes to a
 * halt and reverses only once the train is stopped. Automatic pilot, engine shutdown and a change
 * of seat follow.
 */
class TrainDrivingTest {

    /** Touche de conduite : le client envoie l'action au serveur. */
    private static String touche(TestGame g, int action) {
        return g.act(() -> PacketDistributor.sendToServer(new DriverInputPayload(action)));
    }

    @Test
    void monterEnCabineEtConduireLeTrain() throws Exception {
        try (TestGame g = TestGame.server()) {
            var p = g.game.player;
            Mains.voie(g, 0, 90, 0);
            // Locomotive on the track at x 40; the player stands beside it to mount.
            Mains.surBloc(g, ModBlocks.itemFor(CarType.LOCOMOTIVE), new BlockPos(40, -60, 0));
            g.run("/tp 40 -60 3");
            TrainState t = RailManager.get().allTrains().iterator().next();
            TrainCarEntity loco = Mains.voitures(g, t.id)[0];
            // main nue : on monte, au poste de conduite
            Mains.surVoiture(g, null, loco);
            assertSame(loco, p.getVehicle());
            // Mounting with a bare hand seats the player at the driving position, cab direction 1.
            assertEquals(1, loco.cabDirection(p));
            // Throttle is refused while the engine is off; the engine key switches to manual
            // driving.
            assertTrue(touche(g, DriverInputPayload.THROTTLE_UP).contains("Moteur éteint"));
            assertTrue(touche(g, DriverInputPayload.ENGINE).contains("conduite manuelle"));
            for (int i = 0; i < 4; i++) touche(g, DriverInputPayload.THROTTLE_UP);
            assertEquals(4, t.notch);
            double s0 = t.head, x0 = p.getX();
            g.run("/tick sprint 60");
            // After 60 ticks at notch 4 the head has moved more than 5 and the rider has moved
            // along +x with it.
            assertTrue(t.head > s0 + 5 && t.speed > 0, "s=" + t.head + " v=" + t.speed);
            assertTrue(p.getX() > x0 + 5); // le conducteur suit sa cabine
            // Reverse is refused while moving; after the emergency brake, 100 ticks bring speed to
            // zero and reverse sets dir to -1.
            assertTrue(touche(g, DriverInputPayload.REVERSE).contains("Arrête le train avant d'inverser"));
            touche(g, DriverInputPayload.HORN);
            touche(g, DriverInputPayload.EMERGENCY);
            g.run("/tick sprint 100");
            assertEquals(0, t.speed, 1e-9);
            assertTrue(touche(g, DriverInputPayload.REVERSE).contains("marche arrière"));
            assertEquals(-1, t.dir);
            assertTrue(touche(g, DriverInputPayload.TOGGLE_AUTO).contains("Pilote automatique"));
            // Automatic pilot puts the train into DWELLING; switching the engine off parks it.
            assertEquals(TrainState.Phase.DWELLING, t.phase);
            assertTrue(touche(g, DriverInputPayload.ENGINE).contains("Moteur éteint : train garé"));
            assertEquals(TrainState.Phase.PARKED, t.phase);
            // à l'autre place de la cabine, les commandes ne répondent plus
            assertTrue(touche(g, DriverInputPayload.SWITCH_SEAT).contains("Place :"));
            // The other seat has cab direction 0, and the engine key there leaves the train
            // parked.
            assertEquals(0, loco.cabDirection(p));
            touche(g, DriverInputPayload.ENGINE);
            assertEquals(TrainState.Phase.PARKED, t.phase);
        }
    }
}
