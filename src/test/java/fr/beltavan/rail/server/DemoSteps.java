package fr.beltavan.rail.server;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.PlannedTrack;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.registry.ModBlocks;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Outils des tests de démos : le joueur opérateur est à l'origine d'un monde plat (sol en y = -61). */
final class DemoSteps {
    private DemoSteps() {}

    /** Avance par pas de 50 ticks jusqu'à la condition, au plus max ticks. */
    static boolean until(TestGame g, int max, BooleanSupplier done) {
        for (int n = 0; n < max && !done.getAsBoolean(); n += 50) g.game.tick(50);
        return done.getAsBoolean();
    }

    /** Avance par pas de 50 ticks jusqu'à ce que le joueur reçoive le texte, au plus max ticks. */
    static boolean untilSaid(TestGame g, int max, String text) {
        for (int n = 0; n < max; n += 50) if (g.run("/tick sprint 50").contains(text)) return true;
        return false;
    }

    /** Milieux des tracés planifiés, relevés avant leur construction. */
    static List<Vec3> planMiddles(RailManager m) {
        return m.data().plans.values().stream().map(PlannedTrack::seg).map(s -> s.posAt(s.length() / 2)).toList();
    }

    /** Lit de voie posé au point donné. */
    static boolean bed(ServerLevel l, Vec3 p) {
        return l.getBlockState(BlockPos.containing(p.x, TrackFill.level(p.y), p.z)).is(ModBlocks.TRACK_BED.get());
    }
}
