package fr.beltavan.rail.item;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Gestes du joueur pour les tests des objets : l'objet en main, utilisé comme le jeu l'utilise. */
final class Mains {
    private Mains() {}

    /** Met l'objet en main (garde la pile déjà tenue si c'est le même objet, avec ses données). */
    static ItemStack tenir(TestGame g, Item item) {
        var p = g.game.player;
        if (item == null) p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        else if (p.getItemInHand(InteractionHand.MAIN_HAND).getItem() != item)
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return p.getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Clic droit de l'objet sur la face du dessus d'un bloc ; rend ce que le joueur a reçu. */
    static String surBloc(TestGame g, Item item, BlockPos pos) {
        var p = g.game.player;
        tenir(g, item);
        return g.act(() -> item.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
    }

    /** Clic droit sur le sol plat (herbe en y = -61). */
    static String surSol(TestGame g, Item item, int x, int z) {
        return surBloc(g, item, new BlockPos(x, -61, z));
    }

    /** Clic droit dans le vide (visée lointaine). */
    static String enLAir(TestGame g, Item item) {
        tenir(g, item);
        return g.act(() -> item.use(g.game.server.overworld(), g.game.player, InteractionHand.MAIN_HAND));
    }

    /** Clic droit sur une voiture, l'objet en main (null : main nue). */
    static String surVoiture(TestGame g, Item item, TrainCarEntity car) {
        tenir(g, item);
        return g.act(() -> car.interact(g.game.player, InteractionHand.MAIN_HAND));
    }

    /** Voie droite posée au planificateur en créatif, de (x0, z) à (x1, z), vers +x ; le joueur repasse en survie. */
    static void voie(TestGame g, int x0, int x1, int z) {
        g.run("/gamemode creative");
        g.game.player.setYRot(-90);
        surSol(g, ModBlocks.TRACK_PLANNER.get(), x0, z);
        surSol(g, ModBlocks.TRACK_PLANNER.get(), x1, z);
        tenir(g, null);
        g.run("/gamemode survival");
    }

    /** Les voitures d'un train, matérialisées près du joueur (une fois par seconde). */
    static TrainCarEntity[] voitures(TestGame g, int trainId) {
        g.run("/tick sprint 21");
        return RailManager.get().liveCars(trainId);
    }
}
