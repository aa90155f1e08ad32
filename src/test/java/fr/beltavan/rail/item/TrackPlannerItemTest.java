/*
 * Uses the track planner item in survival and in creative. In survival, a start click and an end
 * click only record a plan in the manager's data and lay no track. A sneak click in the air
 * cancels a pending start. In creative, an end aimed far off in the air lays real track at once.
 * The second test cycles the single and double track modes with sneak clicks in the air, plans a
 * double track, then deletes both plans with one sneak click.
 */
package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class TrackPlannerItemTest {

    @Test
    void departPuisArriveeTraceEnSurvieEtPoseEnCreatif() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            Item planner = ModBlocks.TRACK_PLANNER.get();
            var p = g.game.player;
            // Yaw -90 faces +x, the direction of the planned tracks.
            p.setYRot(-90);
            // survie : le tracé devient un chantier pour le train de travaux
            assertTrue(Mains.surSol(g, planner, 0, 0).contains("Départ posé"));
            // While a start is pending the held item shows the enchantment glint.
            assertTrue(planner.isFoil(Mains.tenir(g, planner)));
            // 40 blocks along x at the same height gives a 40 m straight plan at 0 % grade, held
            // in plans while trackNet stays empty.
            String devis = Mains.surSol(g, planner, 40, 0);
            assertTrue(devis.contains("[action bar] ✔ Tracé planifié : 40 m  ·  pente 0.0 %  ·  ligne droite"), devis);
            assertEquals(1, m.data().plans.size());
            assertTrue(m.trackNet.segments.isEmpty());
            // sneak dans le vide : le départ suivant est annulé
            p.setShiftKeyDown(true);
            // Sneak in the air with a start pending clears it, so startOf returns null.
            assertTrue(Mains.enLAir(g, planner).contains("Pose de voie annulée"));
            p.setShiftKeyDown(false);
            assertNull(TrackPlannerItem.startOf(Mains.tenir(g, planner)));
            // créatif : départ au clic, arrivée visée au loin (clic dans le vide)
            g.run("/gamemode creative", "/tp 0.5 -60 20.5 -90");
            Mains.surSol(g, planner, 0, 20);
            // A pitch of 3° looks slightly down, so the aim meets the ground some distance ahead.
            p.setXRot(3);
            assertTrue(Mains.enLAir(g, planner).contains("✔ Voie posée"));
            double len = m.trackNet.segments.values().stream().mapToDouble(s -> s.length()).sum();
            // The laid length is checked only within a range, and a track bed block must appear at
            // x 10 along z 20.
            assertTrue(len > 20 && len < 40, "longueur " + len);
            assertInstanceOf(TrackBedBlock.class,
                    g.game.server.overworld().getBlockState(new BlockPos(10, -60, 20)).getBlock());
            // Laying track in creative adds no plan; the count stays at the survival plan.
            assertEquals(1, m.data().plans.size());
        }
    }

    @Test
    void modesVoieDoubleEtSuppressionDuTrace() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            Item planner = ModBlocks.TRACK_PLANNER.get();
            var p = g.game.player;
            p.setYRot(-90);
            // sneak dans le vide sans départ : simple+remblai → simple+pont → double+remblai
            p.setShiftKeyDown(true);
            assertTrue(Mains.enLAir(g, planner).contains("Voie simple · remblai DÉSACTIVÉ"));
            assertTrue(Mains.enLAir(g, planner).contains("Voie DOUBLE · remblai ACTIVÉ"));
            p.setShiftKeyDown(false);
            // A double track start reports its 4.2 m spacing, and one arrival yields two plans,
            // one per track.
            assertTrue(Mains.surSol(g, planner, 0, 0).contains("Départ de VOIE DOUBLE posé (entraxe 4.2 m)"));
            assertTrue(Mains.surSol(g, planner, 40, 0).contains("✔ Voie double planifiée"));
            assertEquals(2, m.data().plans.size());
            // arrivée sur le départ : refusée, rien de plus n'est planifié
            assertTrue(Mains.surSol(g, planner, 40, 0).contains("✖"));
            assertEquals(2, m.data().plans.size());
            // sneak : annuler le départ, puis sneak + clic sur une des deux voies : les deux partent
            p.setShiftKeyDown(true);
            // This first sneak click in the air only cancels the pending start, so the next sneak
            // click on track deletes.
            Mains.enLAir(g, planner);
            assertTrue(Mains.surSol(g, planner, 20, 2).contains("Tracé planifié supprimé (40 m)"));
            assertTrue(m.data().plans.isEmpty());
            // Deleting one track of the pair removes both plans and clears the plan network.
            assertTrue(m.planNet.segments.isEmpty());
        }
    }
}
