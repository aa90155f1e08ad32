/*
 * Declares the mod's blocks, items and creative tab as deferred entries in three NeoForge
 * registers that share the paxrail namespace. Static fields initialise in textual order, and each
 * one passes register a supplier that builds the object only when registration fires. Block items
 * reuse their block holder through blockItem, car items come from a loop over CarType, and
 * multi-car items come from set. itemFor maps any car type back to its registered item, and
 * addToVanillaTabs copies chosen holders into vanilla creative tabs when given the tab contents
 * event.
 */
package fr.beltavan.rail.registry;

import fr.beltavan.rail.block.AtelierBlock;
import fr.beltavan.rail.block.CargoLoaderBlock;
import fr.beltavan.rail.block.RoadBarrierBlock;
import fr.beltavan.rail.block.RoadLayerBlock;
import fr.beltavan.rail.block.RoadLineBlock;
import fr.beltavan.rail.block.StationBlock;
import fr.beltavan.rail.block.SwitchLeverBlock;
import fr.beltavan.rail.block.TrackBedBlock;
import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.item.CarItem;
import fr.beltavan.rail.item.CouplingKeyItem;
import fr.beltavan.rail.item.LashingItem;
import fr.beltavan.rail.item.PaverItem;
import fr.beltavan.rail.item.RoadPlannerItem;
import fr.beltavan.rail.item.TrackPieceItem;
import fr.beltavan.rail.item.TrackPlannerItem;
import fr.beltavan.rail.item.WhistleItem;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocs, objets et onglet créatif du mod. Les joueurs n'obtiennent les objets que par ces
 * registres : chaque classe d'objet du mod y a donc au moins une entrée.
 */
public final class ModBlocks {

    /**
     * Holders from these registers stay unbound until NeoForge fires registration, so nothing here
     * calls get() on a holder during class initialisation. Each such call sits inside a supplier
     * or lambda that runs later.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "paxrail");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "paxrail");
    /**
     * The tab gets its own register because creative tabs live in a game registry separate from
     * blocks and items.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "paxrail");

    // ── Voie ferrée ──────────────────────────────────────────────────────

    public static final DeferredHolder<Block, TrackBlock> TRACK = BLOCKS.register("track",
            () -> new TrackBlock(BlockBehaviour.Properties.of().strength(0.7f).sound(SoundType.METAL).noOcclusion()));
    /** Ballast sous les tronçons posés : posé par le mod seul, sans objet. */
    public static final DeferredHolder<Block, TrackBedBlock> TRACK_BED = BLOCKS.register("track_bed",
            () -> new TrackBedBlock(BlockBehaviour.Properties.of().strength(0.6f).sound(SoundType.GRAVEL).noLootTable()));
    /**
     * Shares the track's metal sound but takes longer to break (1.5 against 0.7). Only TRACK,
     * STATION and ROAD_BARRIER set noOcclusion among the blocks declared here.
     */
    public static final DeferredHolder<Block, StationBlock> STATION = BLOCKS.register("station",
            () -> new StationBlock(BlockBehaviour.Properties.of().strength(1.5f).sound(SoundType.METAL).noOcclusion()));
    /**
     * Copies every property of the vanilla lever, strength and sound included, instead of building
     * its own set.
     */
    public static final DeferredHolder<Block, SwitchLeverBlock> SWITCH_LEVER = BLOCKS.register("switch_lever",
            () -> new SwitchLeverBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LEVER)));
    /** Revêtement des tunnels ; son id sert aussi de remblai d'un tronçon en tunnel. */
    public static final DeferredHolder<Block, Block> TUNNEL_LINING = BLOCKS.register("tunnel_lining",
            () -> new Block(BlockBehaviour.Properties.of().strength(3.0f).sound(SoundType.STONE)));

    // ── Fret et atelier ──────────────────────────────────────────────────

    public static final DeferredHolder<Block, CargoLoaderBlock> CARGO_LOADER = BLOCKS.register("cargo_loader",
            () -> new CargoLoaderBlock(false, BlockBehaviour.Properties.of().strength(2.5f).sound(SoundType.METAL)));
    /**
     * Same class and properties as CARGO_LOADER. The boolean first argument, true here and false
     * there, is the only difference between the two loaders.
     */
    public static final DeferredHolder<Block, CargoLoaderBlock> FLUID_LOADER = BLOCKS.register("fluid_loader",
            () -> new CargoLoaderBlock(true, BlockBehaviour.Properties.of().strength(2.5f).sound(SoundType.METAL)));
    public static final DeferredHolder<Block, AtelierBlock> ATELIER = BLOCKS.register("atelier",
            () -> new AtelierBlock(BlockBehaviour.Properties.of().strength(2.5f).sound(SoundType.METAL)));

    // ── Routes (ids des défauts de RailConfig) ───────────────────────────

    public static final DeferredHolder<Block, Block> ASPHALT = BLOCKS.register("asphalt",
            () -> new Block(road(SoundType.STONE)));
    /**
     * All road blocks and slabs take their properties from road(), so they share strength 1.5 and
     * differ only by sound. Each slab id is its full block's id plus _slab.
     */
    public static final DeferredHolder<Block, SlabBlock> ASPHALT_SLAB = BLOCKS.register("asphalt_slab",
            () -> new SlabBlock(road(SoundType.STONE)));
    /**
     * White and yellow lines use the same RoadLineBlock class and properties; only the registry id
     * tells them apart.
     */
    public static final DeferredHolder<Block, RoadLineBlock> LINE_WHITE = BLOCKS.register("asphalt_line_white",
            () -> new RoadLineBlock(road(SoundType.STONE)));
    public static final DeferredHolder<Block, SlabBlock> LINE_WHITE_SLAB = BLOCKS.register("asphalt_line_white_slab",
            () -> new SlabBlock(road(SoundType.STONE)));
    public static final DeferredHolder<Block, RoadLineBlock> LINE_YELLOW = BLOCKS.register("asphalt_line_yellow",
            () -> new RoadLineBlock(road(SoundType.STONE)));
    public static final DeferredHolder<Block, SlabBlock> LINE_YELLOW_SLAB = BLOCKS.register("asphalt_line_yellow_slab",
            () -> new SlabBlock(road(SoundType.STONE)));
    public static final DeferredHolder<Block, Block> GRAVEL_ROAD = BLOCKS.register("gravel_road",
            () -> new Block(road(SoundType.GRAVEL)));
    public static final DeferredHolder<Block, SlabBlock> GRAVEL_ROAD_SLAB = BLOCKS.register("gravel_road_slab",
            () -> new SlabBlock(road(SoundType.GRAVEL)));
    /** Couches de rampe (1/8 de bloc) posées par le finisseur dans les pentes douces. */
    public static final DeferredHolder<Block, RoadLayerBlock> ASPHALT_LAYER = BLOCKS.register("asphalt_layer",
            () -> new RoadLayerBlock(road(SoundType.STONE)));
    /**
     * Gravel counterpart of ASPHALT_LAYER: same class, with the gravel sound passed to road().
     */
    public static final DeferredHolder<Block, RoadLayerBlock> GRAVEL_ROAD_LAYER = BLOCKS.register("gravel_road_layer",
            () -> new RoadLayerBlock(road(SoundType.GRAVEL)));
    /** Glissière béton (GBA) du terre-plein central. */
    public static final DeferredHolder<Block, RoadBarrierBlock> ROAD_BARRIER = BLOCKS.register("road_barrier",
            () -> new RoadBarrierBlock(BlockBehaviour.Properties.of().strength(2.0f).sound(SoundType.STONE).noOcclusion()));

    // ── Objets des blocs ─────────────────────────────────────────────────

    public static final DeferredHolder<Item, BlockItem> TRACK_ITEM = blockItem("track", TRACK);
    /**
     * Each block item id repeats its block's id, for example "station" for STATION. Each one goes
     * through ITEMS, so it also appears in the mod tab.
     */
    public static final DeferredHolder<Item, BlockItem> STATION_ITEM = blockItem("station", STATION);
    public static final DeferredHolder<Item, BlockItem> SWITCH_LEVER_ITEM = blockItem("switch_lever", SWITCH_LEVER);
    public static final DeferredHolder<Item, BlockItem> TUNNEL_LINING_ITEM = blockItem("tunnel_lining", TUNNEL_LINING);
    public static final DeferredHolder<Item, BlockItem> CARGO_LOADER_ITEM = blockItem("cargo_loader", CARGO_LOADER);
    public static final DeferredHolder<Item, BlockItem> FLUID_LOADER_ITEM = blockItem("fluid_loader", FLUID_LOADER);
    public static final DeferredHolder<Item, BlockItem> ATELIER_ITEM = blockItem("atelier", ATELIER);
    public static final DeferredHolder<Item, BlockItem> ASPHALT_ITEM = blockItem("asphalt", ASPHALT);
    public static final DeferredHolder<Item, BlockItem> ASPHALT_SLAB_ITEM = blockItem("asphalt_slab", ASPHALT_SLAB);
    public static final DeferredHolder<Item, BlockItem> LINE_WHITE_ITEM = blockItem("asphalt_line_white", LINE_WHITE);
    public static final DeferredHolder<Item, BlockItem> LINE_WHITE_SLAB_ITEM =
            blockItem("asphalt_line_white_slab", LINE_WHITE_SLAB);
    public static final DeferredHolder<Item, BlockItem> LINE_YELLOW_ITEM = blockItem("asphalt_line_yellow", LINE_YELLOW);
    public static final DeferredHolder<Item, BlockItem> LINE_YELLOW_SLAB_ITEM =
            blockItem("asphalt_line_yellow_slab", LINE_YELLOW_SLAB);
    public static final DeferredHolder<Item, BlockItem> GRAVEL_ROAD_ITEM = blockItem("gravel_road", GRAVEL_ROAD);
    public static final DeferredHolder<Item, BlockItem> GRAVEL_ROAD_SLAB_ITEM = blockItem("gravel_road_slab", GRAVEL_ROAD_SLAB);
    public static final DeferredHolder<Item, BlockItem> ROAD_BARRIER_ITEM = blockItem("road_barrier", ROAD_BARRIER);

    // ── Outils ───────────────────────────────────────────────────────────

    public static final DeferredHolder<Item, TrackPlannerItem> TRACK_PLANNER = ITEMS.register("track_planner",
            () -> new TrackPlannerItem(new Item.Properties().stacksTo(1)));
    /** Voie droite préfabriquée de 16 m, posée d'un coup. */
    public static final DeferredHolder<Item, TrackPieceItem> TRACK_PIECE = ITEMS.register("track_piece",
            () -> new TrackPieceItem(16.0, new Item.Properties()));
    /**
     * The tools stack to 1, while TRACK_PIECE keeps the default stack size, so several prebuilt
     * pieces fit in one slot.
     */
    public static final DeferredHolder<Item, CouplingKeyItem> COUPLING_KEY = ITEMS.register("coupling_key",
            () -> new CouplingKeyItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, LashingItem> LASHING = ITEMS.register("lashing",
            () -> new LashingItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, WhistleItem> WHISTLE = ITEMS.register("whistle",
            () -> new WhistleItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, RoadPlannerItem> ROAD_PLANNER = ITEMS.register("road_planner",
            () -> new RoadPlannerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, PaverItem> ROAD_PAVER = ITEMS.register("road_paver",
            () -> new PaverItem(new Item.Properties().stacksTo(1)));
    /**
     * Same PaverItem class as ROAD_PAVER; only the extra true argument separates the roadheader
     * from the paver.
     */
    public static final DeferredHolder<Item, PaverItem> ROADHEADER = ITEMS.register("roadheader",
            () -> new PaverItem(new Item.Properties().stacksTo(1), true));

    // ── Matériaux et pièces d'atelier ────────────────────────────────────

    /** Voussoir : un anneau de tunnel par mètre creusé. */
    public static final DeferredHolder<Item, Item> TUNNEL_SEGMENT = simple("tunnel_segment");
    /**
     * Workshop parts are plain items with no behaviour of their own. simple() registers them with
     * default properties, so unlike the tools they stack beyond 1.
     */
    public static final DeferredHolder<Item, Item> PART_BOGIE = simple("part_bogie");
    public static final DeferredHolder<Item, Item> PART_MOTEUR = simple("part_moteur");
    public static final DeferredHolder<Item, Item> PART_PANNEAUX = simple("part_panneaux");
    public static final DeferredHolder<Item, Item> PART_PANTOGRAPHE = simple("part_pantographe");
    public static final DeferredHolder<Item, Item> PART_POSTE = simple("part_poste");
    public static final DeferredHolder<Item, Item> PART_AMENAGEMENT = simple("part_amenagement");
    public static final DeferredHolder<Item, Item> PART_BLINDAGE = simple("part_blindage");

    // ── Véhicules ────────────────────────────────────────────────────────

    /** Un objet par type de voiture de tête ou de milieu ; les cabines arrière n'en ont pas. */
    private static final Map<CarType, DeferredHolder<Item, CarItem>> CARS = new EnumMap<>(CarType.class);

    static {
        // This block must stay above TUNNEL_BORER and the sets. Static initialisers run in textual
        // order, so reading CARS before the loop fills it would store null in TUNNEL_BORER.
        for (CarType t : CarType.values()) {
            // Types flagged reversed get no item, which is why itemFor redirects them through
            // flipped() before the lookup.
            if (t.reversed) continue;
            // The item id is the enum constant's name in lower case, so TUNNEL_BORER becomes
            // tunnel_borer. Locale.ROOT keeps that result independent of the machine's default
            // locale. Each iteration captures its own t, so every supplier builds the CarItem for
            // its own type.
            CARS.put(t, ITEMS.register(t.name().toLowerCase(Locale.ROOT),
                    () -> new CarItem(t, new Item.Properties().stacksTo(1))));
        }
    }

    /** Le tunnelier se fabrique à l'établi, pas à l'atelier. */
    public static final DeferredHolder<Item, CarItem> TUNNEL_BORER = CARS.get(CarType.TUNNEL_BORER);

    /** Rame TGV complète : 12 voitures, le maximum d'un train (un peu plus de 7 h d'atelier). */
    public static final DeferredHolder<Item, CarItem> TGV_SET = set("tgv_set",
            CarType.TGV_POWER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER,
            CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER,
            CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_TRAILER, CarType.TGV_POWER_REAR);
    /** Rame de métro : deux cabines encadrant trois voitures. */
    public static final DeferredHolder<Item, CarItem> METRO_SET = set("metro_set",
            CarType.METRO_CAB, CarType.METRO_CAR, CarType.METRO_CAR, CarType.METRO_CAR, CarType.METRO_CAB_REAR);
    /** Tramway : deux cabines encadrant trois modules. */
    public static final DeferredHolder<Item, CarItem> TRAM_SET = set("tram_set",
            CarType.TRAM_CAB, CarType.TRAM_MID, CarType.TRAM_MID, CarType.TRAM_MID, CarType.TRAM_CAB_REAR);
    /** Rame RER à deux niveaux : cabine, remorque, cabine arrière. */
    public static final DeferredHolder<Item, CarItem> RER_SET = set("rer_set",
            CarType.REGIO_CAB, CarType.REGIO_TRAILER, CarType.REGIO_CAB_REAR);
    /** Rame MPL 75 : cabine, voiture intermédiaire, cabine arrière. */
    public static final DeferredHolder<Item, CarItem> MPL75_SET = set("mpl75_set",
            CarType.MPL75_CAB, CarType.MPL75_MID, CarType.MPL75_CAB_REAR);

    // ── Onglet créatif ───────────────────────────────────────────────────

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("paxrail",
            () -> CreativeModeTab.builder()
                    .title(Component.literal("PaxRail"))
                    .icon(() -> new ItemStack(CARS.get(CarType.LOCOMOTIVE).get()))
                    .displayItems((params, out) -> {
                        // Adds every ITEMS entry, including block items, tools, parts, single cars
                        // and sets, so any new ITEMS registration shows in this tab with no
                        // further edit. The icon resolves CARS for LOCOMOTIVE lazily, which needs
                        // that type to be present in CARS, that is, not reversed.
                        for (DeferredHolder<Item, ? extends Item> e : ITEMS.getEntries()) out.accept(e.get());
                    })
                    .build());

    /**
     * Never instantiated: the class only holds static registrations.
     */
    private ModBlocks() {
    }

    /** Objet à rendre pour une voiture : une cabine arrière rend l'objet de sa cabine de tête. */
    public static Item itemFor(CarType type) {
        // A non-reversed type such as FREIGHT is looked up directly. A reversed type goes through
        // flipped(), which must land on a type the static loop registered; otherwise CARS.get
        // returns null and the trailing get() throws a NullPointerException. The holder's get()
        // also needs registration to have run already.
        return CARS.get(type.reversed ? type.flipped() : type).get();
    }

    /** Les objets les plus courants figurent aussi dans les onglets du jeu. */
    public static void addToVanillaTabs(BuildCreativeModeTabContentsEvent e) {
        // Each branch matches one vanilla tab key and adds a fixed group. Single car items and
        // sets go into no vanilla tab and appear only in the mod's own tab.
        if (e.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            accept(e, TRACK_PLANNER, TRACK_PIECE, ROAD_PLANNER, WHISTLE, COUPLING_KEY, LASHING, ROAD_PAVER, ROADHEADER);
        } else if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            accept(e, TRACK_ITEM, STATION_ITEM, CARGO_LOADER_ITEM, FLUID_LOADER_ITEM, ATELIER_ITEM);
        } else if (e.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            accept(e, SWITCH_LEVER_ITEM);
        } else if (e.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            // Road surfaces, the barrier and the tunnel lining go to building blocks. The two road
            // layers have no block item, so they appear in no tab at all.
            accept(e, ASPHALT_ITEM, ASPHALT_SLAB_ITEM, LINE_WHITE_ITEM, LINE_WHITE_SLAB_ITEM, LINE_YELLOW_ITEM,
                    LINE_YELLOW_SLAB_ITEM, GRAVEL_ROAD_ITEM, GRAVEL_ROAD_SLAB_ITEM, ROAD_BARRIER_ITEM, TUNNEL_LINING_ITEM);
        } else if (e.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            accept(e, TUNNEL_SEGMENT, PART_BOGIE, PART_MOTEUR, PART_PANNEAUX, PART_PANTOGRAPHE, PART_POSTE,
                    PART_AMENAGEMENT, PART_BLINDAGE);
        }
    }

    /**
     * SafeVarargs silences the generic-array warning for Supplier<? extends Item>. Java accepts it
     * here because the method is private static, and the array is only read.
     */
    @SafeVarargs
    private static void accept(BuildCreativeModeTabContentsEvent e, Supplier<? extends Item>... items) {
        // s.get() resolves each holder when the event fires, which is after registration, so the
        // items exist by then.
        for (Supplier<? extends Item> s : items) e.accept(s.get());
    }

    private static BlockBehaviour.Properties road(SoundType sound) {
        // A fresh Properties object is built on each call, so one caller's settings never carry
        // over to another block.
        return BlockBehaviour.Properties.of().strength(1.5f).sound(sound);
    }

    private static DeferredHolder<Item, BlockItem> blockItem(String id, DeferredHolder<Block, ? extends Block> block) {
        // block.get() is called inside the supplier, so the block must already be registered when
        // items are built. NeoForge ensures this by registering blocks before items.
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    private static DeferredHolder<Item, Item> simple(String id) {
        // A plain Item with default properties, for crafting materials that need no behaviour.
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    /** Rame complète posée d'un coup (objet-rame), du type de sa voiture de tête. */
    private static DeferredHolder<Item, CarItem> set(String id, CarType... cars) {
        // cars[0] is the lead car and gives the item its type, while the whole array is also
        // handed to CarItem. For TGV_SET that means TGV_POWER as the type, with 12 entries in the
        // array.
        return ITEMS.register(id, () -> new CarItem(cars[0], cars, new Item.Properties().stacksTo(1)));
    }
}
