package fr.beltavan.rail.server;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.RoadBore;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Terrassement des tunnels routiers : carve, revêtement, éclairage et spoil items.
 */
public final class RoadTunnels {
    private RoadTunnels() {}

    public static RoadBore.Section section(RoadPlan p) {
        return RoadBore.section(p.type, RailConfig.ROAD_CLEARANCE.get());
    }

    // ---- Classification terrain -----------------

    /** 0=air ou remplaçable, 1=fluide, 2=solide arrachable, 3=bed
     *  (fondation valide, laissée), 4=refus (inarrachable / bloc-entité). */
    public static int kind(Level level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        Block b = st.getBlock();
        if (b instanceof TrackBedBlock || b instanceof TrackBlock) return 3;
        if (st.isAir()) return 0;
        if (!st.getFluidState().isEmpty() && (st.canBeReplaced() || b instanceof LiquidBlock)) return 1;
        if (st.hasBlockEntity() || st.getDestroySpeed(level, p) < 0f) return 4;
        if (st.canBeReplaced()) return 0;
        return 2;
    }

    /** Solide pour le sondage de terrain : y compris les voûtes déjà posées et les
     *  chunks non chargés. */
    private static boolean solid(Level level, BlockPos p) {
        if (!level.isLoaded(p)) return true;
        int k = kind(level, p);
        return k == 2 || k == 4 || level.getBlockState(p).is(ModBlocks.TUNNEL_LINING.get());
    }

    // ---- Carve --------------------------------------------------------------------------

    /**
     * Cellules à carver le long du tracé, vérifiées sur le terrain réel :
     * une position est couverte si au moins 3 des 4 sondes au-dessus de la
     * chaussée sont solides.
     */
    public static List<RoadBore.Cell> cells(Level level, RoadPlan p) {
        TrackSegment seg = p.seg;
        RoadBore.Section sec = section(p);
        double len = seg.length();
        return RoadBore.cells(seg, sec, at -> {
            double cl = Math.max(0, Math.min(len, at));
            Vec3 c = seg.posAt(cl);
            Vec3 t = seg.tangentAt(cl);
            double hl = Math.hypot(t.x, t.z);
            double tx = t.x / hl, tz = t.z / hl;
            c = c.add(tx * (at - cl), 0, tz * (at - cl)); // prolongement linéaire au-delà des extrémités
            double ry = RoadLayout.quantize(seg.posAt(cl).y);
            double nx = -tz, nz = tx;
            int hits = 0;
            double[][] probes = {{0, sec.height() + 1.5}, {0, sec.height() + 2.5},
                    {-sec.half() * 0.6, sec.wall() + sec.rise() * 0.8 + 1.5},
                    {sec.half() * 0.6, sec.wall() + sec.rise() * 0.8 + 1.5}};
            for (double[] pr : probes) {
                if (solid(level, BlockPos.containing(c.x + nx * pr[0], ry + pr[1], c.z + nz * pr[0]))) hits++;
            }
            return hits >= 3;
        }, p.phase);
    }

    /** Traite une cellule (null si traitée, sinon message d'erreur pour un bloc inarrachable). */
    @Nullable
    public static String bore(Level level, RoadBore.Cell c, @Nullable Consumer<ItemStack> spoil) {
        BlockPos p = c.pos();
        int k = kind(level, p);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState lining = ModBlocks.TUNNEL_LINING.get().defaultBlockState();
        int flags = Block.UPDATE_CLIENTS;
        switch (c.zone()) {
            case INNER, OPEN -> {
                if (k == 4 && c.zone() == RoadBore.Zone.INNER) {
                    return "bloc dur dans le tunnel : " + level.getBlockState(p).getBlock().getName().getString()
                            + " en " + p.getX() + " " + p.getY() + " " + p.getZ();
                }
                if (k == 1 || k == 2) { keep(level, p, spoil); level.setBlock(p, air, flags); }
                else if (k == 0 && !level.getBlockState(p).isAir() && c.zone() == RoadBore.Zone.INNER) {
                    level.setBlock(p, air, flags); // plantes/neige/etc qui bloqueraient le passage
                }
            }
            case LINING, WALL -> { if (k == 1 || k == 2) { keep(level, p, spoil); level.setBlock(p, lining, flags); } }
            case LIGHT -> { if (k == 1 || k == 2) { keep(level, p, spoil); level.setBlock(p, Blocks.SEA_LANTERN.defaultBlockState(), flags); } }
            case FACADE -> { // coffrage : air, fluide et terrain arrachable remplacés par le revêtement
                if (k <= 2 && !level.getBlockState(p).is(lining.getBlock())) {
                    keep(level, p, spoil);
                    level.setBlock(p, lining, flags);
                }
            }
            default -> { }
        }
        return null;
    }

    private static void keep(Level level, BlockPos p, @Nullable Consumer<ItemStack> spoil) {
        if (spoil == null) return;
        ItemStack st = RoadWorks.spoilOf(level.getBlockState(p));
        if (!st.isEmpty()) spoil.accept(st);
    }

    /** Carve tout d'un coup, sans collecte de spoil, dans les chunks chargés. */
    public static void boreAll(Level level, RoadPlan p) {
        for (RoadBore.Cell c : cells(level, p)) {
            if (level.isLoaded(c.pos())) bore(level, c, null);
        }
    }

    public static Item segmentItem() { return ModBlocks.TUNNEL_SEGMENT.get(); }

    // ---- Analyse ------------

    /** Hauteur de la surface au sol (haut+1) sous les voies, très négative si hors chunk chargé. */
    public static int groundTop(Level level, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE / 2;
        LevelChunk c = level.getChunk(x >> 4, z >> 4);
        int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(x, y, z);
        for (int k = 0; k < 3; k++) {
            Block b = c.getBlockState(mp).getBlock();
            if (!(b instanceof TrackBedBlock) && !(b instanceof TrackBlock)) break;
            mp.move(0, -1, 0);
        }
        return mp.getY() + 1;
    }

    /** Spans des sections couvertes du segment. */
    public static List<double[]> spans(Level level, TrackSegment seg) {
        return RoadBore.tunnelSpans(seg, (x, z) -> groundTop(level, x, z),
                RailConfig.ROAD_CLEARANCE.get() + 1.0);
    }
}
