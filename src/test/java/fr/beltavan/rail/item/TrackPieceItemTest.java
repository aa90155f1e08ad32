/*
 * Lays a fixed 16 m straight track piece and extends it. The held stack is given 3 pieces so that
 * each successful placement shows as one fewer. A click on the end block of the first piece, while
 * the player looks 30° off its axis, must still continue the piece straight along that axis. A
 * bedrock column across a later path makes the placement fail, with no item used and no segment
 * added.
 */
package fr.beltavan.rail.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TrackPieceItemTest {

    @Test
    void voieDroitePoseeEtProlongeeDansSonAxe() throws Exception {
        try (TestGame g = TestGame.server()) {
            RailManager m = RailManager.get();
            TrackPieceItem piece = ModBlocks.TRACK_PIECE.get();
            ItemStack stack = Mains.tenir(g, piece);
            stack.setCount(3);
            // Yaw -90 faces +x, so the first piece runs along x at z 0.
            g.game.player.setYRot(-90);
            assertTrue(Mains.surSol(g, piece, 0, 0).contains("✔ Voie posée : 16 m"));
            assertEquals(2, stack.getCount()); // consommée en survie
            TrackSegment a = List.copyOf(m.trackNet.segments.values()).get(0);
            assertEquals(16, a.length(), 0.01);
            // clic sur le bout de la voie, regard de travers : elle est prolongée dans son axe
            g.game.player.setYRot(-60);
            BlockPos bout = BlockPos.containing(a.p3);
            Mains.surBloc(g, piece, bout.below());
            assertEquals(2, m.trackNet.segments.size());
            // The new piece is the one that differs from a both as an object and by id.
            TrackSegment b = m.trackNet.segments.values().stream().filter(s -> s != a && s.id != a.id).findFirst().orElseThrow();
            assertTrue(b.p0.distanceTo(a.p3) < 0.01, "départ " + b.p0);
            // The new piece starts at a's end and keeps the same z: it follows a's axis, not the
            // player's look.
            assertEquals(0, b.p3.z - b.p0.z, 0.01);
            // un obstacle incassable sur le trajet : refus, la pièce n'est pas consommée
            for (int y = -60; y < -50; y++)
                g.game.server.overworld().setBlock(new BlockPos(8, y, 30), Blocks.BEDROCK.defaultBlockState(), 3);
            g.game.player.setYRot(-90);
            assertTrue(Mains.surSol(g, piece, 0, 30).contains("✖ Obstacle en 8"));
            // Three pieces minus two placements leaves 1; the refusal uses none and adds no
            // segment.
            assertEquals(1, stack.getCount());
            assertEquals(2, m.trackNet.segments.size());
        }
    }
}
