/*
 * Removes naturally grown trees while leaving built trunks and their persistent leaves in place.
 * naturalLog decides whether a log belongs to a live tree by walking connected logs until it meets
 * a non-persistent leaf, and isTreeBlock and fell both rely on that test. fell moves a clicked
 * leaf or accessory to a nearby natural log through nearbyLog, flood-fills the connected logs,
 * then gathers leaves and accessories within six face steps of those logs, and clears everything
 * from the top down. clearBox scans a box and calls fell on each vegetation block it meets, so
 * blocks cleared by an earlier call read as air later in the scan.
 */
package fr.beltavan.rail.core;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Abattage d'arbre : on ne casse que les bûches de l'arbre qui a poussé,
 * et on ne touche ni aux troncs construits ni à leurs feuilles décoratives.
 * Le distinguo se fait en CONNECTIVITÉ :
 *  - une bûche est d'origine naturelle si, en suivant les bûches voisines,
 *    on atteint une feuille NATURELLE (persistent=false). Une colonne
 *    construite à la main n'a jamais de telles feuilles adossées → intacte ;
 *  - les feuilles qui partent avec l'arbre sont celles ADOSSÉES AU BOIS :
 *    on part des bûches naturelles et on remonte leurs feuilles à portée (≤6),
 *    ce qui embarque cime ET ramures ; pas de flood-fill aveugle sur les feuilles.
 * Un accessoire (vigne, cacao, mousse, propagule) ne vit pas seul : on le
 * ramène à l'arbre le plus proche avant de tester sa naturalité.
 */
public final class TreeFeller {

    /**
     * Caps the log flood fill; the size is checked only before each dequeue, so one dequeued log
     * can still add up to 26 more and the set may end slightly above this.
     */
    private static final int MAX_LOGS   = 600;
    private static final int MAX_LEAVES = 4000;
    /**
     * Bounds the log fill in x and z around the starting log only; height is limited by MAX_LOGS
     * alone.
     */
    private static final int RADIUS     = 14;
    private TreeFeller() {}

    /** Feuille NATURELLE : feuille non persistante ; les feuilles de
     *  construction ont persistent=true → non comptées. */
    public static boolean naturalLeaves(BlockState st) {
        // Checks for the PERSISTENT property before reading it, because getValue on a state
        // without that property throws.
        return st.getBlock() instanceof LeavesBlock && st.hasProperty(LeavesBlock.PERSISTENT)
                && !st.getValue(LeavesBlock.PERSISTENT);
    }
    static boolean log(BlockState st) {
        // Mangrove roots count as logs for connectivity, but fell never passes them to the wood
        // consumer.
        return st.is(BlockTags.LOGS) || st.is(Blocks.MANGROVE_ROOTS);
    }
    static boolean decoration(BlockState st) {
        return st.getBlock() instanceof VineBlock || st.getBlock() instanceof CocoaBlock
                || st.is(Blocks.MOSS_CARPET) || st.is(Blocks.MANGROVE_PROPAGULE);
    }

    /** Bloc d'arbre EN PLACE : feuille naturelle, accessoire, ou bûche
     *  naturelle (reliée à une feuille d'arbre). Les troncs construits ne
     *  sont jamais en place ici. */
    public static boolean isTreeBlock(BlockGetter level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        // Leaves and accessories qualify at once; only logs pay for the connectivity search.
        if (naturalLeaves(st) || decoration(st)) return true;
        return log(st) && naturalLog(level, p);
    }

    /** Bûche d'arbre VIVANT : reliée par des bûches à une feuille NATURELLE.
     *  Une colonne de construction n'a pas de telle feuille à portée → false.
     *  Exploration 26-connexe, bornée à 96 bûches. */
    public static boolean naturalLog(BlockGetter level, BlockPos start) {
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        q.enqueue(start.asLong());
        seen.add(start.asLong());
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // The search stops once 96 logs are queued, counting the start, so a tall built column
        // with no natural leaf within reach gives false after a bounded amount of work.
        while (!q.isEmpty() && seen.size() < 96) {
            BlockPos p = BlockPos.of(q.dequeueLong());
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        mp.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        BlockState st = level.getBlockState(mp);
                        // Returns on the first natural leaf among the 26 neighbours of any reached
                        // log, including the start; a log with a natural leaf diagonally above it
                        // is natural without queueing anything.
                        if (naturalLeaves(st)) return true;
                        // Only logs extend the search; two trunks joined only through leaves stay
                        // separate.
                        if (log(st) && seen.add(mp.asLong())) q.enqueue(mp.asLong());
                    }
        }
        return false;
    }

    /**
     * Abat l'arbre qui contient {@code p} (feuille/accessoire rattaché OU bûche
     * naturelle). Bûches par connectivité stricte ; feuilles = celles à portée
     * de chemin (≤6) de CES bûches. Les blocs partent avec le flag 2 et les
     * bûches sont remises à {@code wood}. N'abat JAMAIS les troncs construits
     * ni leurs feuilles de décoration. Retourne le nombre de blocs enlevés.
     */
    public static int fell(Level level, BlockPos p, @Nullable Consumer<ItemStack> wood) {
        BlockState st0 = level.getBlockState(p);
        // A leaf or accessory is redirected to a natural log within six blocks; if there is none,
        // only that block is removed, no wood is given, and 1 is returned.
        if (naturalLeaves(st0) || decoration(st0)) {
            BlockPos trunk = nearbyLog(level, p);
            if (trunk == null) {
                // feuille sans bûche naturelle en rayon → simple bloc, pas d'abattage d'arbre
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return 1;
            }
            p = trunk;
        }
        // Checked again after redirection: a built log or any non-log gives 0 and changes nothing.
        if (!log(level.getBlockState(p)) || !naturalLog(level, p)) return 0;

        // 1) bûches par connectivité stricte, bornées (flood-fill 26-connexe
        //    avec visited pour éviter les recalculs)
        LongOpenHashSet logs = new LongOpenHashSet();
        LongArrayFIFOQueue q = new LongArrayFIFOQueue();
        logs.add(p.asLong());
        q.enqueue(p.asLong());
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        while (!q.isEmpty() && logs.size() < MAX_LOGS) {
            BlockPos c = BlockPos.of(q.dequeueLong());
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        mp.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                        // Measured from p, which after redirection is the found trunk rather than
                        // the clicked block.
                        if (Math.abs(mp.getX() - p.getX()) > RADIUS
                                || Math.abs(mp.getZ() - p.getZ()) > RADIUS) continue;
                        if (!level.isLoaded(mp)) continue;
                        if (!log(level.getBlockState(mp))) continue;
                        // The zero offset is not skipped, but the centre is already in logs, so
                        // add returns false and nothing is queued twice.
                        if (logs.add(mp.asLong())) q.enqueue(mp.asLong());
                    }
        }
        // 2) feuilles ADOSSÉES AU BOIS : BFS multi-source depuis les bûches,
        //    sur les seules feuilles, jusqu'à 6 blocs — cime + ramures.
        //    dist mémorisée, sinon les feuilles milieu-chemin repartent à 0 et
        //    réexplorent toute la portée.
        LongOpenHashSet leaves = new LongOpenHashSet();
        LongArrayFIFOQueue lq = new LongArrayFIFOQueue();
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        // Every log starts at distance 0, making the search multi-source, so each leaf gets its
        // face-step distance to the nearest log.
        for (long l : logs) { lq.enqueue(l); dist.put(l, 0); }
        // As with logs, the cap is checked only before each dequeue and can be slightly overshot.
        while (!lq.isEmpty() && leaves.size() < MAX_LEAVES) {
            long k = lq.dequeueLong();
            BlockPos c = BlockPos.of(k);
            int d = dist.get(k);
            // Blocks at distance 6 are kept but not expanded; a leaf 7 steps from every log is
            // never reached.
            if (d >= 6) continue;
            for (Direction dir : Direction.values()) {
                mp.setWithOffset(c, dir);
                long mk = mp.asLong();
                // dist also holds the logs, so the walk never steps back into wood, and each leaf
                // is queued once.
                if (dist.containsKey(mk)) continue;
                if (!level.isLoaded(mp)) continue;
                BlockState st = level.getBlockState(mp);
                // Only natural leaves and accessories carry the walk; persistent leaves, air and
                // other blocks stop it, so decorative leaves are never collected.
                if (naturalLeaves(st) || decoration(st)) {
                    dist.put(mk, d + 1);
                    leaves.add(mk);
                    lq.enqueue(mk);
                }
            }
        }
        // 3) ordre haut→bas
        List<Long> all = new ArrayList<>(leaves.size() + logs.size());
        for (long l : leaves) all.add(l);
        for (long l : logs) all.add(l);
        // Descending y, so higher blocks are removed first; blocks at the same height keep no
        // particular order.
        all.sort((a, b) -> Integer.compare(BlockPos.getY(b), BlockPos.getY(a)));
        BlockState air = Blocks.AIR.defaultBlockState();
        for (long l : all) {
            mp.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            BlockState st = level.getBlockState(mp);
            // Reads the state at removal time and gives one item of the block per log; leaves,
            // accessories and roots give nothing.
            if (wood != null && log(st) && !st.is(Blocks.MANGROVE_ROOTS))
                wood.accept(new ItemStack(st.getBlock().asItem()));
            // Flag 1 is not set, so neighbours are not notified of the removal.
            level.setBlock(mp, air, Block.UPDATE_CLIENTS);   // poussé aux clients
        }
        if (!all.isEmpty())
            LogUtils.getLogger()
                    .info("[abattage] arbre en {} : {} troncs, {} feuilles", p.toShortString(), logs.size(), leaves.size());
        // A null player means every nearby player hears the sound, played once at the trunk
        // position.
        if (!all.isEmpty()) level.playSound(null, p, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1f, 0.7f);
        // The count covers leaves and accessories as well as logs.
        return all.size();
    }

    /** Première bûche NATURELLE dans un rayon 6 (cube, cœur d'abord). */
    @Nullable
    private static BlockPos nearbyLog(Level level, BlockPos p) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Shells of growing Chebyshev radius: r=1 checks the 26 neighbours before r=2 is tried, so
        // the closest natural log wins.
        for (int r = 1; r <= 6; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Skips cells inside the current shell, which earlier radii have already
                        // tested.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        mp.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        // Each log candidate runs a full naturalLog search before it is accepted.
                        if (log(level.getBlockState(mp)) && naturalLog(level, mp))
                            return mp.immutable();
                    }
        return null;
    }

    /**
     * Détruit toute végétation (feuilles, bûches, accessoires) trouvée dans la
     * boîte [min,max], via {@link #fell} — les arbres naturels touchés partent
     * entiers, les troncs construits restent. Retourne le nombre de blocs
     * enlevés.
     */
    public static int clearBox(Level level, BlockPos min, BlockPos max, @Nullable Consumer<ItemStack> wood) {
        int n = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Order is x, then z, then y upward; a tree felled here may extend outside the box and is
        // removed whole.
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int z = min.getZ(); z <= max.getZ(); z++)
                for (int y = min.getY(); y <= max.getY(); y++) {
                    mp.set(x, y, z);
                    if (!level.isLoaded(mp)) continue;
                    BlockState st = level.getBlockState(mp);
                    if (naturalLeaves(st) || decoration(st) || log(st))
                        n += fell(level, mp.immutable(), wood);
                }
        return n;
    }
}
