package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class AllItemsTest {

    /** Chaque objet du mod, tenu en main : clic au sol, clic dans le vide ; une voiture ou une rame
     *  se pose sur la voie et chacune de ses voitures se laisse utiliser à main nue. */
    @Test
    void chaqueObjetSeTientEtSUtilise() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            var p = g.game.player;
            // 270 m de voie droite, assez pour la rame TGV
            g.run("/gamemode creative");
            p.setYRot(-90);
            for (int x = 0; x <= 270; x += 90) Mains.surSol(g, ModBlocks.TRACK_PLANNER.get(), x, 0);
            int z = 20;
            for (var h : ModBlocks.ITEMS.getEntries()) {
                int zi = z += 8; // une place neuve par objet
                Item item = h.get();
                String id = String.valueOf(BuiltInRegistries.ITEM.getKey(item));
                Mains.tenir(g, null);
                g.run("/tp 135 -60 " + zi + " -90");
                p.setXRot(5);
                p.setShiftKeyDown(false);
                assertDoesNotThrow(() -> Mains.surSol(g, item, 140, zi), id);
                assertDoesNotThrow(() -> Mains.enLAir(g, item), id);
                if (item instanceof CarItem car) {
                    String msg = Mains.surBloc(g, car, new BlockPos(135, -60, 0));
                    assertEquals(1, m.allTrains().size(), id + " : " + msg);
                    TrainState t = m.allTrains().iterator().next();
                    assertArrayEquals(car.set != null ? car.set : new CarType[]{car.type}, t.cars, id);
                    g.run("/tp 135 -60 3");
                    for (TrainCarEntity c : Mains.voitures(g, t.id)) {
                        assertDoesNotThrow(() -> Mains.surVoiture(g, null, c), id);
                        p.stopRiding();
                        g.run("/tick sprint 2");
                    }
                    m.removeTrain(t.id);
                }
            }
        }
    }
}
