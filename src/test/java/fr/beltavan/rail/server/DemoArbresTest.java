package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** /paxrail test arbres : arbres sur une voie et une route, abattus à la pose. */
class DemoArbresTest {

    @Test
    void laVoieEtLaRouteAbattentLesArbresDeLeurGabarit() throws Exception {
        try (TestGame g = TestGame.server()) {
            // En survie, la route demande son enrobé au joueur.
            assertTrue(g.run("/paxrail test arbres").contains("route : Il faut"));
            String out = g.run("/gamemode creative", "/tp 200.5 -60 0.5", "/paxrail test arbres");
            Matcher r = Pattern.compile("(\\d+) blocs d'arbre avant ; restent (\\d+) dans le gabarit de la voie, (\\d+) dans celui de la route, (\\d+) au-dessus").matcher(out);
            assertTrue(r.find(), out);
            assertTrue(Integer.parseInt(r.group(1)) > 300);
            assertEquals("0 0 0", r.group(2) + " " + r.group(3) + " " + r.group(4));
            assertTrue(out.contains("Test d'abattage fait"));
        }
    }
}
