package fr.beltavan.rail.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.menu.AtelierMenu;
import fr.beltavan.rail.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** L'écran de l'atelier : ouvert par le serveur, il commande la construction d'un élément. */
class AtelierScreenTest {

    private static boolean affiche(TestGame g, String texte) {
        return g.game.gui.texts.stream().anyMatch(t -> t.text().equals(texte));
    }

    @Test
    void ecranDeLAtelierLanceEtAnnuleUneCommande() throws Exception {
        try (TestGame g = TestGame.client()) {
            Minecraft mc = Minecraft.getInstance();
            BlockPos pos = new BlockPos(2, -60, 2);
            var lvl = g.game.server.overworld();
            lvl.setBlock(pos, ModBlocks.ATELIER.get().defaultBlockState(), 3);
            // Clic droit sur l'atelier : le serveur ouvre le menu, le client son écran.
            lvl.getBlockState(pos).useWithoutItem(lvl, g.game.player,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            g.run("/tick sprint 1");
            AtelierScreen ecran = assertInstanceOf(AtelierScreen.class, mc.screen);
            AtelierMenu menu = assertInstanceOf(AtelierMenu.class, mc.player.containerMenu);
            assertEquals(pos, menu.pos);
            assertTrue(affiche(g, "Choisissez un"), "aucun véhicule choisi");
            // Première ligne de la liste, puis « Lancer ».
            int left = (ecran.width - 232) / 2, top = (ecran.height - 238) / 2;
            ecran.mouseClicked(left + 10, top + 16, 0);
            g.run("/tick sprint 1");
            ecran.mouseClicked(left + 180, top + 132, 0);
            g.run("/tick sprint 2");
            var be = (AtelierBlockEntity) lvl.getBlockEntity(pos);
            assertEquals(0, be.data.get(0), "commande de la recette 0");
            assertEquals(AtelierBlockEntity.COLLECTING, menu.state());
            assertTrue(affiche(g, "Pièces à déposer"));
            // « Annuler » au même endroit.
            ecran.mouseClicked(left + 180, top + 132, 0);
            g.run("/tick sprint 2");
            assertEquals(AtelierBlockEntity.IDLE, menu.state());
            // Trop loin de l'atelier, le serveur ignore l'écran.
            g.run("/tp 40.5 -60 40.5");
            ecran.mouseClicked(left + 180, top + 132, 0);
            g.run("/tick sprint 2");
            assertEquals(AtelierBlockEntity.IDLE, menu.state());
            // Écran fermé par le joueur : le serveur ferme le menu.
            mc.setScreen(null);
            g.run("/tick sprint 1");
            assertSame(g.game.player.inventoryMenu, g.game.player.containerMenu);
        }
    }
}
