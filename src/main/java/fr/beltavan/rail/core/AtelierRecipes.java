/*
 * Builds the Atelier's recipes by walking the item registry for paxrail `CarItem`s, skipping the
 * tunnel borer. For each car type the item places, `car()` adds that car's part counts to one
 * shared `EnumMap`; `ingredient()` then turns each summed part into a `Need`. A recipe's build
 * time is the sum of its cars' minutes, scaled by three quarters for multi-car sets. The finished
 * list is immutable and cached in a static field. `all()` and `invalidate()` both synchronize on
 * the class, while `get` and `byResult` always read through `all()`.
 */
package fr.beltavan.rail.core;

import fr.beltavan.rail.item.CarItem;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * The Atelier's recipe book, computed rather than authored.
 *
 * <p>A recipe here is not a shaped/shapeless JSON grid. It is the question
 * "what does this car cost?", answered by summing the parts of every
 * {@link CarType} the item places. The list is built lazily and cached until
 * {@link #invalidate()}.
 */
public final class AtelierRecipes {

    private AtelierRecipes() {}

    /** A kind of material a recipe can require. */
    public enum Part {
        /**
         * The declaration order matters: `EnumMap` iterates in this order, so every recipe lists
         * its needs in this order.
         */
        BOGIE, MOTEUR, PANNEAUX, PANTOGRAPHE, POSTE, AMENAGEMENT, BLINDAGE,
        ACIER, DIAMANT, COFFRE, SEAU, PISTON, POUDRE, REDSTONE
    }

    /**
     * One line of a bill: `count` items, each matching `ingredient`, for the given part.
     */
    public record Need(Part part, Ingredient ingredient, int count) {
        /** The item to show for it — the first the ingredient matches. */
        public ItemStack icon() {
            ItemStack[] it = ingredient.getItems();
            // An ingredient that matches nothing, such as an empty tag, gives an empty icon;
            // otherwise the first match is shown with a count of 1.
            return it.length == 0 ? ItemStack.EMPTY : it[0].copyWithCount(1);
        }
    }

    /**
     * `index` equals the recipe's position in `all()`, and `minutes` is the build time computed in
     * `build()`.
     */
    public record Recipe(int index, Item result, List<Need> needs, int minutes) {
        public ItemStack stack() { return new ItemStack(result); }
    }

    /**
     * Null until the first `all()` and again after `invalidate()`. It is only written inside the
     * synchronized methods.
     */
    private static List<Recipe> all;

    /**
     * The first call builds the list; later calls return the same immutable list until it is
     * invalidated.
     */
    public static synchronized List<Recipe> all() {
        if (all == null) all = build();
        return all;
    }

    /**
     * The next `all()` walks the registry again, so both the set of car items and the steel tag
     * check in `steel()` are re-evaluated.
     */
    public static synchronized void invalidate() {
        all = null; // re-read at the next call
    }

    @Nullable
    public static Recipe get(int index) {
        List<Recipe> l = all();
        // Negative or too-large indices return null instead of throwing.
        return index < 0 || index >= l.size() ? null : l.get(index);
    }

    @Nullable
    public static Recipe byResult(@Nullable net.minecraft.world.item.Item item) {
        if (item == null) return null;
        // Compares items by identity and returns the first match, scanning linearly.
        for (Recipe r : all()) if (r.result == item) return r;
        return null;
    }

    private static List<Recipe> build() {
        List<Recipe> out = new ArrayList<>();
        // Registry iteration order decides the indices. If the registered items change, the same
        // index can point to a different recipe.
        for (var it : BuiltInRegistries.ITEM) {
            if (!(it instanceof CarItem ci)) continue;
            // paxRail's own cars only.
            var key = BuiltInRegistries.ITEM.getKey(it);
            if (!"paxrail".equals(key.getNamespace())) continue;
            // The tunnel borer gets no recipe here.
            if (it == ModBlocks.TUNNEL_BORER.get()) continue;
            // A set item's bill covers every car in its set, and a type listed twice in a set is
            // counted twice. A single-car item uses its one type.
            CarType[] cars = ci.set != null ? ci.set : new CarType[] { ci.type };
            Map<Part, Integer> sum = new EnumMap<>(Part.class);
            int minutes = 0;
            for (CarType c : cars) minutes += car(c, sum);
            // A multi-car set takes three quarters of its summed build time.
            if (cars.length > 1) minutes = Math.round(minutes * 0.75f);
            // Only parts that some car actually added appear here. A set made only of types
            // falling to the switch default ends up with an empty needs list.
            List<Need> needs = new ArrayList<>();
            for (var e : sum.entrySet()) {
                needs.add(new Need(e.getKey(), ingredient(e.getKey()), e.getValue()));
            }
            // `out.size()` is read before the add, so indices run 0, 1, 2… with no gaps.
            out.add(new Recipe(out.size(), it, List.copyOf(needs), minutes));
        }
        return List.copyOf(out);
    }

    private static Ingredient ingredient(Part p) {
        // The switch expression must cover every `Part`, so a new constant added to the enum needs
        // a case here or the code will not compile.
        return switch (p) {
            case BOGIE       -> Ingredient.of(ModBlocks.PART_BOGIE.get());
            case MOTEUR      -> Ingredient.of(ModBlocks.PART_MOTEUR.get());
            case PANNEAUX    -> Ingredient.of(ModBlocks.PART_PANNEAUX.get());
            case PANTOGRAPHE -> Ingredient.of(ModBlocks.PART_PANTOGRAPHE.get());
            case POSTE       -> Ingredient.of(ModBlocks.PART_POSTE.get());
            case AMENAGEMENT -> Ingredient.of(ModBlocks.PART_AMENAGEMENT.get());
            case BLINDAGE    -> Ingredient.of(ModBlocks.PART_BLINDAGE.get());
            // Accept whatever a pack put in its steel tag; fall back to iron.
            case ACIER       -> steel();
            case DIAMANT     -> Ingredient.of(Items.DIAMOND);
            // Either a chest or a barrel satisfies this need.
            case COFFRE      -> Ingredient.of(Items.CHEST, Items.BARREL);
            case SEAU        -> Ingredient.of(Items.BUCKET);
            case PISTON      -> Ingredient.of(Items.PISTON);
            case POUDRE      -> Ingredient.of(Items.GUNPOWDER);
            case REDSTONE    -> Ingredient.of(Items.REDSTONE);
        };
    }

    /** The common steel ingot tag. */
    public static final TagKey<Item> STEEL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "ingots/steel"));

    private static Ingredient steel() {
        // The steel tag is used only if it is bound and non-empty; otherwise plain iron ingots
        // stand in. The result is fixed until `invalidate()`.
        boolean has = BuiltInRegistries.ITEM.getTag(STEEL)
                .map(t -> t.size() > 0).orElse(false);
        return has ? Ingredient.of(STEEL) : Ingredient.of(Items.IRON_INGOT);
    }

    private static void add(Map<Part, Integer> m, Part p, int n) {
        // Adds `n` to the existing count, or inserts `n` if the part is not present yet.
        m.merge(p, n, Integer::sum);
    }

    /**
     * Adds the bill for one car to {@code m} and returns its build time in
     * minutes.
     */
    private static int car(CarType t, Map<Part, Integer> m) {
        // Each case adds to the map rather than replacing it, so counts from all cars in a set
        // accumulate. For example, two LOCOMOTIVE cars give 4 BOGIE and 32 ACIER. The value
        // yielded is that car's build time in minutes.
        return switch (t) {
            // Power.
            case LOCOMOTIVE, E_LOCO -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 4); add(m, Part.PANNEAUX, 6);
                add(m, Part.PANTOGRAPHE, 2); add(m, Part.POSTE, 2); add(m, Part.ACIER, 16);
                yield 60;
            }
            case DIESEL, WORK_LOCO -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 6); add(m, Part.PANNEAUX, 6);
                add(m, Part.POSTE, 2); add(m, Part.ACIER, 20);
                yield 60;
            }
            case ARM_LOCO -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 6); add(m, Part.BLINDAGE, 12);
                add(m, Part.POSTE, 2); add(m, Part.ACIER, 16);
                yield 90;
            }
            case TGV_POWER, TGV_POWER_REAR, DUPLEX_POWER, DUPLEX_POWER_REAR -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 6); add(m, Part.PANNEAUX, 8);
                // Each TGV or duplex power car adds one pantograph and one post, so a set with a
                // front and a rear power car needs two of each.
                add(m, Part.PANTOGRAPHE, 1); add(m, Part.POSTE, 1); add(m, Part.ACIER, 20);
                yield 90;
            }
            case TGV_TRAILER -> {
                add(m, Part.BOGIE, 1); add(m, Part.PANNEAUX, 8); add(m, Part.AMENAGEMENT, 8);
                yield 40;
            }
            case DUPLEX_TRAILER -> {
                add(m, Part.BOGIE, 1); add(m, Part.PANNEAUX, 10); add(m, Part.AMENAGEMENT, 12);
                yield 50;
            }
            case PASSENGER, COUCHETTE -> {
                add(m, Part.BOGIE, 2); add(m, Part.PANNEAUX, 8); add(m, Part.AMENAGEMENT, 6);
                yield 30;
            }
            // Régional (TER).
            case REGIO_CAB, REGIO_CAB_REAR -> {
                add(m, Part.BOGIE, 2); add(m, Part.PANNEAUX, 8); add(m, Part.AMENAGEMENT, 8);
                add(m, Part.PANTOGRAPHE, 1); add(m, Part.POSTE, 1);
                yield 45;
            }
            case REGIO_TRAILER -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 4); add(m, Part.PANNEAUX, 8);
                add(m, Part.AMENAGEMENT, 8);
                yield 45;
            }
            // Métro lourd + MPL 75 : les têtes ont un poste.
            case METRO_CAB, METRO_CAB_REAR, MPL75_CAB, MPL75_CAB_REAR -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 4); add(m, Part.PANNEAUX, 6);
                add(m, Part.AMENAGEMENT, 4); add(m, Part.POSTE, 1);
                yield 40;
            }
            case METRO_CAR, MPL75_MID -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 2); add(m, Part.PANNEAUX, 6);
                add(m, Part.AMENAGEMENT, 4);
                yield 30;
            }
            // Métro léger FLIRT.
            case FLIRT_CAB, FLIRT_CAB_REAR -> {
                add(m, Part.BOGIE, 1); add(m, Part.MOTEUR, 2); add(m, Part.PANNEAUX, 6);
                add(m, Part.AMENAGEMENT, 6); add(m, Part.PANTOGRAPHE, 1); add(m, Part.POSTE, 1);
                yield 40;
            }
            case FLIRT_MID -> {
                add(m, Part.BOGIE, 1); add(m, Part.PANNEAUX, 6); add(m, Part.AMENAGEMENT, 6);
                yield 30;
            }
            // Tramway.
            case TRAM_CAB, TRAM_CAB_REAR -> {
                add(m, Part.BOGIE, 1); add(m, Part.MOTEUR, 2); add(m, Part.PANNEAUX, 4);
                add(m, Part.AMENAGEMENT, 3); add(m, Part.POSTE, 1);
                yield 25;
            }
            case TRAM_MID -> {
                add(m, Part.BOGIE, 1); add(m, Part.MOTEUR, 1); add(m, Part.PANNEAUX, 4);
                add(m, Part.AMENAGEMENT, 3); add(m, Part.PANTOGRAPHE, 1);
                yield 20;
            }
            // Cargo.
            case FREIGHT, MIL_FLAT, CONTROL_FLAT, MATERIAL_CAR -> {
                // Plain cargo cars need only bogies and steel, with the shortest build time.
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 12);
                yield 15;
            }
            // Conteneurs.
            case CTN_FLAT_A, CTN_FLAT_B, CTN_FLAT_C -> {
                // Container flats add four storage items each, satisfied by chests or barrels
                // through `ingredient()`.
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 16); add(m, Part.COFFRE, 4);
                yield 20;
            }
            case MIL_FLAT_TANK -> {
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 12); add(m, Part.BLINDAGE, 8);
                yield 30;
            }
            case MIL_FLAT_APC -> {
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 12); add(m, Part.BLINDAGE, 8);
                yield 30;
            }
            case HOPPER, ORE_CAR, BOXCAR -> {
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 10); add(m, Part.PANNEAUX, 4);
                yield 20;
            }
            case TANK -> {
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 10); add(m, Part.SEAU, 4);
                yield 20;
            }
            // Specialised.
            case TRACK_LAYER -> {
                add(m, Part.BOGIE, 2); add(m, Part.ACIER, 16); add(m, Part.MOTEUR, 2);
                add(m, Part.PISTON, 4);
                yield 40;
            }
            case ARM_COMBAT -> {
                add(m, Part.BOGIE, 2); add(m, Part.BLINDAGE, 10); add(m, Part.PANNEAUX, 2);
                add(m, Part.ACIER, 8); add(m, Part.POUDRE, 16);
                yield 60;
            }
            case ARM_COMMAND -> {
                add(m, Part.BOGIE, 2); add(m, Part.BLINDAGE, 8); add(m, Part.PANNEAUX, 4);
                add(m, Part.POSTE, 1); add(m, Part.REDSTONE, 16);
                yield 60;
            }
            // `build()` skips the tunnel borer item itself, so this bill is counted only when some
            // other car item's type or set is `TUNNEL_BORER`.
            case TUNNEL_BORER -> {
                add(m, Part.BOGIE, 2); add(m, Part.MOTEUR, 6); add(m, Part.ACIER, 24);
                add(m, Part.DIAMANT, 8);
                yield 120;
            }
            // Anything else: no parts, a flat build time.
            default -> 30;
        };
    }
}
