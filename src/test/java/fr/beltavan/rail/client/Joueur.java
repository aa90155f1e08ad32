package fr.beltavan.rail.client;

import fr.beltavan.rail.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Gestes du joueur côté client, joués comme le jeu les joue (client d'abord, puis serveur). */
final class Joueur {
    private Joueur() {}

    /** Met l'objet dans la main du joueur. */
    static void tenir(TestGame g, Item item) {
        g.game.player.getInventory().setItem(g.game.player.getInventory().selected, new ItemStack(item));
        g.run("/tick sprint 1");
    }

    /** Tourne la souris : lacet et tangage (degrés), puis un tick pour que le serveur le sache. */
    static void viser(TestGame g, float yaw, float pitch) {
        Minecraft.getInstance().player.setYRot(yaw);
        Minecraft.getInstance().player.setXRot(pitch);
        g.run("/tick sprint 1");
    }

    /** Clic droit avec l'objet en main : sur le bloc visé à portée (useOn), sinon dans le vide (use) ;
     *  rend ce que le joueur voit au tick suivant. */
    static String clicDroit(TestGame g) {
        Minecraft mc = Minecraft.getInstance();
        Item item = mc.player.getItemInHand(InteractionHand.MAIN_HAND).getItem();
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            item.useOn(new UseOnContext(mc.player, InteractionHand.MAIN_HAND, hit));
            item.useOn(new UseOnContext(g.game.player, InteractionHand.MAIN_HAND, hit));
        } else {
            item.use(mc.level, mc.player, InteractionHand.MAIN_HAND);
            item.use(g.game.player.level(), g.game.player, InteractionHand.MAIN_HAND);
        }
        return g.run("/tick sprint 1");
    }
}
