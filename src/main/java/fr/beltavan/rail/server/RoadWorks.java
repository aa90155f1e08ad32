package fr.beltavan.rail.server;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.block.RoadBarrierBlock;
import fr.beltavan.rail.block.RoadLayerBlock;
import fr.beltavan.rail.block.RoadLineBlock;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.RoadJunctions;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TreeFeller;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/**
 * Travaux de route — les opérations de mutation du monde
 * (le calcul pur est dans {@link RoadLayout}, appliqué ici).
 *
 * <ul>
 *   <li>Le <strong>remblai</strong> pose, sous chaque colonne du tracé,
 *       les blocs manquants sous le sol du passage ({@code base − 1}) —
 *       piochés dans les matériaux de remblai ({@link #fillItems()}).</li>
 *   <li>Le <strong>déblai</strong> vide le gabarit du tracé au-dessus
 *       du sol ; si la config le demande, les blocs retirés partent
 *       dans {@link Materials#spoil}.</li>
 * </ul>
 */
public final class RoadWorks {

    private RoadWorks() {
    }

    /** Source de matériaux — {@link #CREATIVE} en créatif. */
    public interface Materials {
        /** Nombre d'items disponibles. */
        int count(Item item);

        /** Retire {@code count} items. */
        void take(Item item, int count);

        /** Un bloc de matériau de remblai disponible, ou null s'il n'y en a pas. */
        @Nullable
        Item anyFill();

        /** Blocs retirés par le déblai. */
        void spoil(ItemStack stack);

        /** En créatif tout est infini et rien n'est récupéré. */
        Materials CREATIVE = new Materials() {
            public int count(Item item) {
                return Integer.MAX_VALUE / 4;
            }

            public void take(Item item, int count) {
            }

            @Nullable
            public Item anyFill() {
                return Items.COBBLESTONE;
            }

            public void spoil(ItemStack stack) {
            }
        };
    }

    // ----- monde -> RoadLayout.Kind -----

    public static RoadLayout.Kind kind(BlockGetter level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (st.isAir()) return RoadLayout.Kind.FREE;
        if (TreeFeller.naturalLeaves(st)
                || (st.is(BlockTags.LOGS) && TreeFeller.naturalLog(level, pos)))
            return RoadLayout.Kind.FREE;
        Block b = st.getBlock();
        if (st.hasBlockEntity() || b instanceof TrackBedBlock
                || b instanceof TrackBlock
                || st.getDestroySpeed(level, pos) < 0) return RoadLayout.Kind.HARD;
        if (st.canBeReplaced() || (!st.getFluidState().isEmpty()
                && st.getCollisionShape(level, pos).isEmpty()))
            return RoadLayout.Kind.FREE;
        return RoadLayout.Kind.SOLID;
    }

    /** Vue terrain d'un niveau, pour {@link RoadLayout} — position réutilisée. */
    public static RoadLayout.Terrain terrain(Level level) {
        int min = level.getMinBuildHeight();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        return new RoadLayout.Terrain() {
            public RoadLayout.Kind kind(int x, int y, int z) {
                return RoadWorks.kind(level, mp.set(x, y, z));
            }

            public boolean loaded(int x, int z) {
                return level.hasChunk(x >> 4, z >> 4);
            }

            public int minY() {
                return min;
            }
        };
    }

    public static RoadLayout.Params params() {
        return new RoadLayout.Params(RailConfig.ROAD_CLEARANCE.get(),
                RailConfig.ROAD_MAX_FILL.get(), newSteps());
    }

    /** Paramètres de calcul pour un croquis — son kit de pentes. */
    public static RoadLayout.Params params(RoadPlan plan) {
        return params().withSteps(plan.steps);
    }

    /** Le pas de pentes fin (1/8) n'a d'intérêt que si la route
     *  sait le représenter : pas de blocs de marquage et les blocs
     *  de surface par défaut du mod. */
    public static int newSteps() {
        try {
            if (!RailConfig.ROAD_FINE_SLOPES.get()) return 2;
            if (RailConfig.ROAD_MARKING_BLOCKS.get()
                    || !"paxrail:asphalt".equals(RailConfig.ROAD_ASPHALT.get())
                    || !"paxrail:gravel_road".equals(RailConfig.ROAD_GRAVEL.get()))
                return 2;
            return 8;
        } catch (Throwable t) {
            return 8; // config pas prête
        }
    }

    // ----- couche remplaçable par tronçon -----

    /** État d'une couche remplaçable au cran donné, dans le matériau de la route. */
    public static BlockState layer(RoadType type, int frac) {
        Block b = type.gravel ? ModBlocks.GRAVEL_ROAD_LAYER.get()
                : ModBlocks.ASPHALT_LAYER.get();
        return b.defaultBlockState().setValue(RoadLayerBlock.LAYERS, Math.max(1, Math.min(8, frac)));
    }

    // ----- état / registres -----

    static Block block(String id, Block fallback) {
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(
                id == null ? "" : id));
        return b != null && b != Blocks.AIR ? b : fallback;
    }

    /** État du bloc de surface — configuré si dispo, sinon le défaut mod. */
    public static BlockState surface(RoadType type, int mark, boolean slab,
                                     boolean axisX) {
        Block b;
        if (type.gravel)
            b = slab ? block(RailConfig.ROAD_GRAVEL_SLAB.get(), ModBlocks.GRAVEL_ROAD_SLAB.get())
                    : block(RailConfig.ROAD_GRAVEL.get(), ModBlocks.GRAVEL_ROAD.get());
        else if (mark == 1)
            b = slab ? block(RailConfig.ROAD_WHITE_SLAB.get(), ModBlocks.LINE_WHITE_SLAB.get())
                    : block(RailConfig.ROAD_WHITE.get(), ModBlocks.LINE_WHITE.get());
        else if (mark == 2)
            b = slab ? block(RailConfig.ROAD_YELLOW_SLAB.get(), ModBlocks.LINE_YELLOW_SLAB.get())
                    : block(RailConfig.ROAD_YELLOW.get(), ModBlocks.LINE_YELLOW.get());
        else
            b = slab ? block(RailConfig.ROAD_ASPHALT_SLAB.get(), ModBlocks.ASPHALT_SLAB.get())
                    : block(RailConfig.ROAD_ASPHALT.get(), ModBlocks.ASPHALT.get());
        BlockState st = b.defaultBlockState();
        if (st.hasProperty(SlabBlock.TYPE)) st = st.setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        if (st.hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
            st = st.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    axisX ? Direction.Axis.X : Direction.Axis.Z);
        else if (st.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            st = st.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    axisX ? Direction.EAST : Direction.SOUTH);
        return st;
    }

    public static Item surfaceItem(RoadType type) {
        return type.gravel
                ? block(RailConfig.ROAD_GRAVEL.get(), ModBlocks.GRAVEL_ROAD.get()).asItem()
                : block(RailConfig.ROAD_ASPHALT.get(), ModBlocks.ASPHALT.get()).asItem();
    }

    /** Le bloc à cette position fait déjà partie de la route
     *  (enrobé, couches remplaçables, marquages) ? */
    public static boolean isSurface(BlockState st) {
        Block b = st.getBlock();
        if (b instanceof RoadLineBlock || b instanceof RoadLayerBlock) return true;
        if (b == ModBlocks.ASPHALT.get() || b == ModBlocks.ASPHALT_SLAB.get()
                || b == ModBlocks.GRAVEL_ROAD.get() || b == ModBlocks.GRAVEL_ROAD_SLAB.get()
                || b == ModBlocks.LINE_WHITE_SLAB.get()
                || b == ModBlocks.LINE_YELLOW_SLAB.get()) return true;
        try {
            for (String id : new String[] {
                    RailConfig.ROAD_ASPHALT.get(), RailConfig.ROAD_ASPHALT_SLAB.get(),
                    RailConfig.ROAD_WHITE.get(), RailConfig.ROAD_WHITE_SLAB.get(),
                    RailConfig.ROAD_YELLOW.get(), RailConfig.ROAD_YELLOW_SLAB.get(),
                    RailConfig.ROAD_GRAVEL.get(), RailConfig.ROAD_GRAVEL_SLAB.get() }) {
                if (b == block(id, Blocks.AIR)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static Item dye(int mark) {
        return mark == 2 ? Items.YELLOW_DYE : Items.WHITE_DYE;
    }

    private static Set<Item> fillCache;
    private static List<? extends String> fillCacheKey;

    /** Matériaux de remblai — items des blocs listés en config
     *  (toujours la même instance tant que la liste ne change pas). */
    public static Set<Item> fillItems() {
        List<? extends String> ids = RailConfig.ROAD_FILL_MATERIALS.get();
        if (fillCache == null || fillCacheKey != ids) {
            Set<Item> s = new HashSet<>();
            for (String id : ids) {
                Block b = block(id, Blocks.AIR);
                if (b != Blocks.AIR && b.asItem() != Items.AIR) s.add(b.asItem());
            }
            fillCache = s;
            fillCacheKey = ids;
        }
        return fillCache;
    }

    /**
     * Item récupéré par le déblai pour ce bloc — les sols herbeux
     * donnent de la terre ; vide si ce n'est pas un matériau de remblai.
     */
    static ItemStack spoilOf(BlockState st) {
        Block b = st.getBlock();
        Item it;
        if (b == Blocks.STONE) it = Items.COBBLESTONE;
        else if (b == Blocks.DEEPSLATE) it = Items.COBBLED_DEEPSLATE;
        else if (b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL
                || b == Blocks.MYCELIUM || b == Blocks.DIRT_PATH
                || b == Blocks.ROOTED_DIRT || b == Blocks.FARMLAND)
            it = Items.DIRT;
        else it = b.asItem();
        return it != Items.AIR && fillItems().contains(it)
                ? new ItemStack(it) : ItemStack.EMPTY;
    }

    // ----- opérations sur une colonne -----

    /**
     * Remblai + déblai d'une colonne. Null en cas de succès ;
     * message d'erreur sinon.
     */
    @Nullable
    public static String earthwork(Level level, RoadLayout.Column c,
                                   RoadLayout.Params p, Materials m) {
        RoadLayout.Terrain t = terrain(level);
        int top = c.base() + (c.shoulder() ? p.clearance() - 1 : p.clearance());
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Abattage des arbres qui gênent : le bois part dans spoil
        TreeFeller.clearBox(level, new BlockPos(c.x(), c.base() - 1 - p.maxFill(),
                        c.z()), new BlockPos(c.x(), top, c.z()),
                m::spoil);
        for (int y = c.base() - 1; y < top; y++) {
            if (kind(level, mp.set(c.x(), y, c.z())) == RoadLayout.Kind.HARD)
                return String.format("obstacle en %d %d %d (%s)", c.x(), y, c.z(),
                        level.getBlockState(mp).getBlock().getName().getString());
        }
        int lowest = c.base() - 1;
        int depth = RoadLayout.fillDepth(t, c.x(), c.z(), lowest - 1, p.maxFill());
        if (depth > 0) {
            if (fillCount(m) < depth)
                return "remblai : " + fillCount(m) + "/" + depth + " blocs";
            for (int i = 0; i < depth; i++) {
                Item f = m.anyFill();
                m.take(f, 1);
                level.setBlock(mp.set(c.x(), lowest - depth + i, c.z()),
                        ((BlockItem) f).getBlock().defaultBlockState(), 3);
            }
        }
        boolean keep = RailConfig.ROAD_KEEP_SPOIL.get();
        for (int y = c.clearFrom(); y < top; y++) {
            BlockState st = level.getBlockState(mp.set(c.x(), y, c.z()));
            if (st.isAir() || (!st.getFluidState().isEmpty() && st.canBeReplaced()))
                continue; // l'air et les fluides remplaçables restent en place
            if (keep) {
                ItemStack sp = spoilOf(st);
                if (!sp.isEmpty()) m.spoil(sp);
            }
            level.setBlock(mp, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return null;
    }

    /**
     * Pose la surface d'une colonne (accotement, pavage ou couche
     * remplaçable demi-haut). Suppose le décapage fait.
     * {@code paintCounter} est tenu par l'appelant le long du tracé :
     * slot 1 = blanc, 2 = jaune — la peinture consomme le colorant 1
     * fois sur 4 par teinte.
     */
    @Nullable
    public static String pave(Level level, RoadLayout.Column c, RoadType type,
                              boolean yellow, Materials m, int[] paintCounter) {
        int paintMark = yellow && c.mark() == 1 ? 2 : c.mark(); // en jaune, le blanc devient jaune
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        if (kind(level, mp.set(c.x(), c.base() - 1, c.z())) == RoadLayout.Kind.HARD
                || (c.half() && kind(level, mp.set(c.x(), c.base(),
                c.z())) == RoadLayout.Kind.HARD))
            return String.format("obstacle en %d %d %d", c.x(), c.base() - 1, c.z());
        boolean keep = RailConfig.ROAD_KEEP_SPOIL.get();
        if (c.shoulder()) {
            if (isSurface(level.getBlockState(mp.set(c.x(), c.base() - 1, c.z())))
                    || isSurface(level.getBlockState(mp.set(c.x(), c.base(), c.z()))))
                return null; // jamais de terre sur la chaussée
            if (RoadLayout.fillDepth(terrain(level), c.x(), c.z(), c.base() - 2,
                    RailConfig.ROAD_MAX_FILL.get()) < 0)
                return null; // accotement laissé tel quel
            if (fillCount(m) < 1) return "remblai pour les accotements";
            m.take(m.anyFill(), 1);
            replace(level, mp.set(c.x(), c.base() - 1, c.z()),
                    block(RailConfig.ROAD_SHOULDER.get(), Blocks.COARSE_DIRT)
                            .defaultBlockState(), m, keep);
            return null;
        }
        Item surf = surfaceItem(type);
        boolean needDye = paintMark != 0 && paintCounter[paintMark] % 4 == 0;
        if (m.count(surf) < 1)
            return (type.gravel ? "gravier compacté" : "enrobé")
                    + " (" + surf.getDescription().getString() + ")";
        if (c.half() && fillCount(m) < 1)
            return "remblai (support des dalles et couches des pentes)";
        if (needDye && m.count(dye(paintMark)) < 1)
            return paintMark == 2 ? "colorant jaune (peinture)" : "colorant blanc (peinture)";
        Item gba = ModBlocks.ROAD_BARRIER_ITEM.get();
        if (c.barrier() && m.count(gba) < 1)
            return "glissières béton (GBA) pour le terre-plein central";
        m.take(surf, 1);
        if (needDye) m.take(dye(paintMark), 1);
        if (paintMark != 0) paintCounter[paintMark]++;
        if (c.half()) {
            Item f = m.anyFill();
            m.take(f, 1);
            replace(level, mp.set(c.x(), c.base() - 1, c.z()),
                    ((BlockItem) f).getBlock().defaultBlockState(), m, keep);
            replace(level, mp.set(c.x(), c.base(), c.z()),
                    c.frac() == 4 ? surface(type, blockMark(c),
                            true, c.axisX()) : layer(type, c.frac()), m, keep);
        } else {
            replace(level, mp.set(c.x(), c.base() - 1, c.z()),
                    surface(type, blockMark(c), false, c.axisX()), m, keep);
        }
        if (c.barrier()) {
            m.take(gba, 1);
            replace(level, mp.set(c.x(), c.clearFrom(), c.z()),
                    ModBlocks.ROAD_BARRIER.get().defaultBlockState(), m, keep);
        }
        return null;
    }

    /**
     * Teinte du bloc de surface si les blocs de marquage sont activés
     * en config, sinon 0.
     */
    private static int blockMark(RoadLayout.Column c) {
        return RailConfig.ROAD_MARKING_BLOCKS.get() ? c.mark() : 0;
    }

    private static void replace(Level level, BlockPos p, BlockState st,
                               Materials m, boolean keep) {
        BlockState old = level.getBlockState(p);
        if (old == st) return;
        if (keep && !old.isAir()) {
            ItemStack sp = spoilOf(old);
            if (!sp.isEmpty()) m.spoil(sp);
        }
        level.setBlock(p, st, Block.UPDATE_ALL);
    }

    /** Total de matériaux de remblai — le compte s'arrête au-delà d'un million. */
    static int fillCount(Materials m) {
        int n = 0;
        for (Item it : fillItems()) {
            n += m.count(it);
            if (n > 1_000_000) break;
        }
        return n;
    }

    // ----- carrefours -----

    /**
     * Pose le pavage d'un carrefour, cellule par cellule, sans marquage.
     * Les cellules déjà pavées et celles des chunks non chargés sont
     * laissées. Retourne le nombre de cellules posées.
     */
    public static int paveJunction(Level level, RoadJunctions.Junction j, Materials m) {
        RoadLayout.Params p = params();
        int[] paint = new int[3]; // un carrefour n'a pas de marquage
        int done = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        List<RoadJunctions.Cell> cells = RoadJunctions.cells(j);
        // deux passes, selon c.what()
        for (int pass = 0; pass < 2; pass++) {
            for (RoadJunctions.Cell c : cells) {
                if (c.what() != pass || !level.hasChunk(c.x() >> 4, c.z() >> 4))
                    continue; // autre passe ou chunk non chargé
                double y = RoadLayout.quantize(c.owner().yAt(c.x() + 0.5, c.z() + 0.5));
                int base = (int) Math.floor(y);
                boolean half = pass == 0 && y - base > 0.25;
                if (isSurface(level.getBlockState(mp.set(c.x(), base - 1, c.z())))
                        || isSurface(level.getBlockState(mp.set(c.x(), base, c.z()))))
                    continue; // déjà pavé
                RoadLayout.Column col = new RoadLayout.Column(c.x(), c.z(), 0, 0, base,
                        half ? 4 : 0, 0, true, pass == 1, 0, false, false);
                if (earthwork(level, col, p, m) == null
                        && pave(level, col, c.owner().type, false, m, paint) == null) done++;
            }
        }
        return done;
    }

    // ----- passe complète -----

    /**
     * Construit intégralement un tracé en créatif. Ordre :
     * tout le déblai, puis tout le pavage. Retourne les messages
     * d'échec agrégés (vide si tout va bien).
     */
    public static List<String> buildAll(Level level, RoadLayout.Result r, RoadType type,
                                        boolean yellow) {
        List<String> errs = new ArrayList<>();
        RoadLayout.Params p = params();
        int[] paint = new int[3]; // partagé par toute la passe de pavage
        for (RoadLayout.Column c : r.cols()) {
            String e = earthwork(level, c, p, Materials.CREATIVE);
            if (e != null) errs.add(e);
        }
        for (RoadLayout.Column c : r.cols()) {
            String e = pave(level, c, type, yellow, Materials.CREATIVE, paint);
            if (e != null) errs.add(e);
        }
        return errs;
    }
}
