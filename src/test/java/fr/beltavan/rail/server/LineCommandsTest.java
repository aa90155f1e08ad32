/*
 * Drives a line's whole life through chat commands and checks only the reply text. It creates the
 * line and rejects a duplicate, adds two points 60 blocks apart (before and after a teleport),
 * adds a station and builds the line. It then lists it, spawns a train and waits for it to reach
 * the terminus. Finally it checks the stats, removes the train, deletes an unknown line and then
 * the real one.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import org.junit.jupiter.api.Test;

class LineCommandsTest {

    @Test
    void lineIsBuiltAndATrainRunsItToTheStation() throws Exception {
        try (TestGame g = TestGame.server()) {
            assertTrue(g.run("/paxrail line create nord").contains("Ligne nord créée"));
            assertTrue(g.run("/paxrail line create nord").contains("La ligne existe déjà"));
            g.run("/paxrail line point nord", "/tp 0.5 -60 60.5", "/paxrail line point nord");
            assertTrue(g.run("/paxrail line station nord Terminus").contains("Gare « Terminus »"));
            // The line is 60 blocks long (see the list reply), yet 61 rails are expected, one more
            // than its length.
            assertTrue(g.run("/paxrail line build nord").contains("61 rails posés"));
            assertTrue(g.run("/paxrail line list").contains("- nord [admin] 2 pts, 1 gares, 60 blocs"));
            assertTrue(g.run("/paxrail train spawn nord 2").contains("Train créé sur nord"));
            // La rame part du début de la ligne et s'arrête au terminus.
            boolean arrived = false;
            // At most 40 rounds of 50 ticks, 2000 ticks in all. The loop ends when the train list
            // shows the train at s=60, the line's end, and dwelling.
            for (int i = 0; i < 40 && !arrived; i++)
                arrived = g.run("/tick sprint 50", "/paxrail train list").contains("3 voitures, s=60, DWELLING");
            assertTrue(arrived);
            assertTrue(g.run("/paxrail stats").contains("1 trains"));
            assertTrue(g.run("/paxrail train remove 1").contains("Train retiré"));
            assertTrue(g.run("/paxrail line delete sud").contains("Ligne inconnue"));
            assertTrue(g.run("/paxrail line delete nord").contains("nord"));
            assertFalse(g.run("/paxrail line list").contains("- nord"));
        }
    }
}
