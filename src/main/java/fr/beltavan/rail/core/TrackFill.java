package fr.beltavan.rail.core;

import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Enveloppes de ballast et remblai le long d'un segment de tracé.
 *
 * <p>Sous chaque colonne : sol plein à portée ⇒ remblai ; colonne trop
 * profonde, bloquée ou au-dessus d'une autre voie ⇒ comptée comme pont.</p>
 *
 * <p>Calcul pur derrière l'interface {@link Terrain}, testable sans monde.
 * Le remblai est trié du bas vers le haut.</p>
 */
public final class TrackFill {
    /** Décalages latéraux des colonnes de remblai par rapport à l'axe. */
    private static final double[] LATERAL = {-1.35, -0.68, 0, 0.68, 1.35};
    /** Marge ajoutée à la hauteur de l'enveloppe. */
    private static final double WALK = 0.21;

    /** Plan de pose : enveloppes (ballast) + jupe (remblai terrain). */
    public record Result(Map<BlockPos, Integer> beds, List<BlockPos> fill,
                         int bridgeColumns, @Nullable BlockPos obstacle) {
        public boolean ok() { return obstacle == null; }
        public @Nullable BlockPos obstacle() { return obstacle; }
    }

    private TrackFill() {}

    /** Niveau (entier) d'un point du tracé, avec une tolérance de 0,06. */
    public static int level(double y) {
        return (int) Math.floor(y + 0.06);
    }

    /** Vide ou remplaçable, sauf les enveloppes de ballast. */
    public static boolean replaceable(BlockState st) {
        return (st.isAir() || st.canBeReplaced())
                && !(st.getBlock() instanceof TrackBedBlock);
    }

    /** Classe de terrain sous une maille. */
    public enum Kind { FREE, SOLID, BED, RAIL }

    /** Vue terrain : SEUL {@code kind} touche le monde. Cote basse = {@code minY}. */
    public interface Terrain {
        Kind kind(BlockPos pos);
        default int minY() { return -64; }
    }

    /** Classe d'un état réel : remplaçable = vide, enveloppe = BED,
     *  voie = RAIL, tout le reste est PLEIN. */
    public static Kind kindOf(BlockState st) {
        if (st.getBlock() instanceof TrackBedBlock) return Kind.BED;
        if (st.getBlock() instanceof TrackBlock) return Kind.RAIL;
        return replaceable(st) ? Kind.FREE : Kind.SOLID;
    }

    /** Calcul sur le monde réel. */
    public static Result compute(BlockGetter level, TrackSegment s, @Nullable TrackNet net,
                                  boolean doFill, int maxDepth, Predicate<BlockPos> loaded) {
        int min = level.getMinBuildHeight();
        return compute(new Terrain() {
            @Override
            public Kind kind(BlockPos p) {
                var st = level.getBlockState(p);
                /* Feuillage et troncs naturels comptent comme vides. */
                if (TreeFeller.naturalLeaves(st)) return Kind.FREE;
                if (st.is(BlockTags.LOGS)
                        && TreeFeller.naturalLog(level, p)) return Kind.FREE;
                return kindOf(st);
            }
            @Override
            public int minY() { return min; }
        }, s, net, doFill, maxDepth, loaded);
    }

    /**
     * @param doFill    false : pas de remblai.
     * @param maxDepth  colonne vide au-delà ⇒ pas de remblai, comptée
     *                  comme pont.
     * @param loaded    positions chargées ; une colonne qui en sort est
     *                  bloquée, une maille hors chargement n'est pas sondée.
     */
    public static Result compute(Terrain level, TrackSegment s, @Nullable TrackNet net,
                                  boolean doFill, int maxDepth, Predicate<BlockPos> loaded) {
        double len = s.length();
        int n = Math.max(1, (int) Math.ceil(len / 0.25));
        Map<BlockPos, Integer> beds = new LinkedHashMap<>();
        Map<Long, Integer> colTop = new LinkedHashMap<>();
        BlockPos obstacle = null;
        /* Distance curviligne min de chaque maille à une extrémité. */
        Map<BlockPos, Double> endDist = new HashMap<>();

        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            Vec3 p = s.posAt(at);
            Vec3 t = s.tangentAt(at);
            int by = level(p.y);
            BlockPos bed = BlockPos.containing(p.x, by, p.z);
            /* Hauteur de l'enveloppe en 16es, marge comprise. */
            int h = Math.max(1, Math.min(16, (int) Math.ceil((p.y - by + WALK) * 16)));
            beds.merge(bed, h, Math::max);
            endDist.merge(bed, Math.min(at, len - at), Math::min);

            /* Obstacle : bloc plein ou voie juste au-dessus d'une
             * enveloppe haute. */
            if (obstacle == null && (p.y - by + 0.4) > 1.0) {
                BlockPos up = bed.above();
                if (loaded.test(up)
                        && (level.kind(up) == Kind.SOLID || level.kind(up) == Kind.RAIL)) {
                    obstacle = up;
                }
            }

            if (doFill && i % 2 == 0) {
                Vec3 nrm = new Vec3(-t.z, 0, t.x);
                nrm = nrm.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : nrm.normalize();
                for (double lat : LATERAL) {
                    Vec3 q = p.add(nrm.scale(lat));
                    colTop.merge(BlockPos.asLong(
                            (int) Math.floor(q.x), 0, (int) Math.floor(q.z)),
                            level(q.y) - 1, Math::max);
                }
            }
        }
        /* Sinon : maille d'enveloppe occupée par un plein, ou par une
         * voie à 15 ou plus des deux extrémités. */
        if (obstacle == null) for (BlockPos b : beds.keySet()) {
            if (!loaded.test(b)) continue;
            Kind k = level.kind(b);
            if ((k == Kind.RAIL && endDist.getOrDefault(b, 99.0) < 15)
                || (k != Kind.SOLID && k != Kind.RAIL)) continue;
            obstacle = b;
            break;
        }

        List<BlockPos> fill = new ArrayList<>();
        int bridges = 0;
        if (doFill) {
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (var e : colTop.entrySet()) {
                int x = BlockPos.getX(e.getKey()), z = BlockPos.getZ(e.getKey());
                int top = e.getValue();
                List<BlockPos> col = new ArrayList<>();
                boolean grounded = false, blocked = false;
                for (int y = top; y > top - maxDepth - 1 && y >= level.minY(); y--) {
                    mp.set(x, y, z);
                    if (!loaded.test(mp)) { blocked = true; break; }
                    Kind k = level.kind(mp);
                    if (k == Kind.FREE) { col.add(mp.immutable()); continue; }
                    /* Plein ⇒ assise. Enveloppe ou voie ⇒ colonne bloquée. */
                    if (k != Kind.SOLID) blocked = true;
                    grounded = true;
                    break;
                }
                if (blocked || !grounded || col.size() > maxDepth) {
                    if (!col.isEmpty()) bridges++;
                    continue;
                }
                if (col.isEmpty()) continue;
                /* Une voie passe sous la colonne : on la laisse vide
                 * (comptée comme pont). */
                if (net != null) {
                    BlockPos low = col.get(col.size() - 1);
                    Vec3 probe = new Vec3(x + 0.5, low.getY() + 1, z + 0.5);
                    var under = net.nearest(probe, 2.8);
                    if (under != null && under.posAt(under.nearest(probe)[0]).y < top - 0.5) {
                        bridges++;
                        continue;
                    }
                }
                fill.addAll(col);
            }
            fill.sort(Comparator.comparingInt(Vec3i::getY));
        }
        return new Result(beds, fill, bridges, obstacle);
    }

    /** Matériau de remblai : bloc plein en main secondaire, sinon le bloc
     *  {@code defaultId}, sinon cobblestone. */
    public static BlockState material(Player p, String defaultId) {
        ItemStack off = p.getOffhandItem();
        if (off.getItem() instanceof BlockItem bi
                && usable(bi.getBlock().defaultBlockState()))
            return bi.getBlock().defaultBlockState();
        Block b = BuiltInRegistries.BLOCK.get(
                ResourceLocation.tryParse(defaultId == null ? "" : defaultId));
        if (b != null && b != Blocks.AIR) return b.defaultBlockState();
        return Blocks.COBBLESTONE.defaultBlockState();
    }

    static boolean usable(BlockState st) {
        return !(st.getBlock() instanceof EntityBlock)
                && !st.isAir()
                && st.isCollisionShapeFullBlock(
                EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }
}
