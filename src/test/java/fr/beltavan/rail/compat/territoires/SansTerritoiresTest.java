package fr.beltavan.rail.compat.territoires;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.api.NationsHook;

import org.junit.jupiter.api.Test;

/** Sans le mod Territoires, rien de sa compatibilité ne se branche. */
class SansTerritoiresTest {

    @Test
    void sansTerritoiresLesNationsParDefautRestent() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertSame(NationsHook.DEFAULT, NationsHook.get());
            assertEquals("admin", NationsHook.get().nationOf(g.game.player));
            // Les commandes de test du commerce n'existent pas.
            assertTrue(g.run("/paxrail test commerce").contains("Unknown or incomplete command at position 13"));
        }
    }
}
