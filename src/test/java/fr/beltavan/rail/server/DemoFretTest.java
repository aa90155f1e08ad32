package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

/** /paxrail test fret : quais posés le long du train arrêté, qui chargent et déchargent ses wagons. */
class DemoFretTest {

    @Test
    void lesQuaisChargentEtDechargentLeTrain() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail test fret").contains("Démo fret"));
            RailManager m = RailManager.get();
            var d = m.data();
            // diesel, minerai, trémie, citerne, couvert (chargé de 16 piles).
            assertEquals(1024, d.storageFor(1, 4).countItem(Items.IRON_INGOT) + d.storageFor(1, 4).countItem(Items.BRICKS)
                    + d.storageFor(1, 4).countItem(Items.OAK_PLANKS) + d.storageFor(1, 4).countItem(Items.GLASS));
            g.run("/tick sprint 600");
            // Le tombereau prend le minerai et le charbon, pas le bois.
            assertEquals(576, d.storageFor(1, 1).countItem(Items.RAW_IRON));
            assertEquals(384, d.storageFor(1, 1).countItem(Items.COAL));
            assertEquals(0, d.storageFor(1, 1).countItem(Items.OAK_LOG));
            assertEquals(768, d.storageFor(1, 2).countItem(Items.WHEAT));
            assertEquals(16000, d.fluidFor(1, 3).getFluidAmount());
            assertSame(Fluids.LAVA, d.fluidFor(1, 3).getFluid().getFluid());
            assertTrue(d.storageFor(1, 4).isEmpty());
        }
    }
}
