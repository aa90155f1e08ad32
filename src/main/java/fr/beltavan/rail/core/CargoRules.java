package fr.beltavan.rail.core;

import fr.beltavan.rail.PaxRail;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Règles de chargement des wagons : quels objets chaque type de
 * {@link CarType.Cargo chargement} accepte. Matériaux et marchandises
 * acceptent tout, grain et minerai passent par des tags d'objets.
 */
public final class CargoRules {
    private CargoRules() {}

    /** Grain/graines/farine : trémie céréalière. */
    public static final TagKey<Item> GRAIN = TagKey.create(Registries.ITEM, PaxRail.id("cargo/grain"));
    /** Minerai/charbon/sable/gravier : tombereau. */
    public static final TagKey<Item> ORE = TagKey.create(Registries.ITEM, PaxRail.id("cargo/ore"));

    public static boolean accepts(CarType.Cargo c, ItemStack stack) {
        if (stack.isEmpty()) return true;
        return switch (c) {
            case MATERIAL, GOODS -> true;
            case GRAIN -> stack.is(GRAIN);
            case ORE -> stack.is(ORE);
            default -> false;
        };
    }

    public static String title(CarType.Cargo c) {
        return switch (c) {
            case MATERIAL -> "Wagon de matériaux — voies ferrées, remblai";
            case GOODS -> "Wagon couvert — marchandises";
            case GRAIN -> "Trémie céréalière — grain, graines, farine";
            case ORE -> "Tombereau — minerai, charbon, sable, gravier";
            case FLUID -> "Wagon-citerne";
            default -> "Wagon";
        };
    }

    /** Message de refus d'un objet non accepté. */
    public static String refusal(CarType.Cargo c) {
        return switch (c) {
            case GRAIN -> "La trémie ne prend que du grain, des graines, de la farine…";
            case ORE -> "Le tombereau ne prend que du minerai, du charbon, du sable, du gravier…";
            default -> "Ce wagon ne prend pas cet objet";
        };
    }
}
