/*
 * Checks /trace on a three-point rail line. A quote (devis) reports length and material without
 * planning anything, and an order (commande) turns the same points into planned tracks in
 * RailManager.
 */
package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import org.junit.jupiter.api.Test;

class TraceCommandTest {

    @Test
    void devisPuisCommandeDevientDesTracesPlanifies() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            // Each result joins the command's reply with an awaited message, so text that arrives
            // later is covered.
            String devis = g.run("/trace devis voie 0,0 60,0 120,40") + g.await("Devis ·");
            assertTrue(devis.contains("Devis · Voie ferrée : 134 m en 3 tronçons"), devis);
            assertTrue(devis.contains("68 voies ferrées"));
            // The quote must leave RailManager with no plans.
            assertTrue(m.data().plans.isEmpty());
            String commande = g.run("/trace commande voie 0,0 60,0 120,40") + g.await("Commande passée");
            assertTrue(commande.contains("Commande passée et payée par l'État"), commande);
            assertEquals(3, m.data().plans.size());
            assertEquals(3, m.planNet.segments.size());
            double len = m.planNet.segments.values().stream().mapToDouble(s -> s.length()).sum();
            // Straight legs 0,0→60,0→120,40 measure 60 + √5200 ≈ 72.1, so 132.1 in all. The three
            // segments must sum to 134 within 2.
            assertEquals(134, len, 2);
        }
    }
}
