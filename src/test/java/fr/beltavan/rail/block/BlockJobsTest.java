/*
 * Drives the mod's blocks through a TestGame the way a player would. use() replays the vanilla
 * right-click order on a block, act() captures the chat text that one action produces, and ligne()
 * and wagon() build a straight line and lone cars for the tests. Each test starts its own server,
 * runs chat commands and tick sprints, then checks both the player's messages and the state held
 * by RailManager, the level or a block entity.
 */
package fr.beltavan.rail.block;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.AtelierRecipes;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.menu.AtelierMenu;
import fr.beltavan.rail.network.AtelierActionPayload;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Les blocs du mod utilisés comme un joueur le fait : poser, cliquer, casser. */
class BlockJobsTest {

    /** Clic droit du joueur sur la face du dessus d'un bloc, objet en main, dans l'ordre du jeu. */
    static String use(TestGame g, BlockPos pos, ItemStack held) {
        ServerPlayer p = g.game.player;
        ServerLevel level = p.serverLevel();
        // UseOnContext reads the stack from the player's hand, so the item must be in the main
        // hand before the action runs.
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is the block's centre on its top face, so a placed block lands at pos.above().
        // The tests therefore pass borne.below() or quai.below() to put a block at borne or quai.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        return act(g, () -> {
            BlockState st = level.getBlockState(pos);
            // Crouching with an item skips the block entirely, so the item is used even on an
            // interactive block. Crouching with an empty hand still reaches the block.
            if (!(p.isSecondaryUseActive() && !held.isEmpty())) {
                ItemInteractionResult r = st.useItemOn(held, level, p, InteractionHand.MAIN_HAND, hit);
                // SUCCESS or CONSUME ends the click. Any other result except
                // PASS_TO_DEFAULT_BLOCK_INTERACTION goes straight to the item.
                if (r == ItemInteractionResult.SUCCESS || r == ItemInteractionResult.CONSUME) return;
                if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                    // Only PASS_TO_DEFAULT_BLOCK_INTERACTION gives the block a use without the
                    // item. If that also fails, the item's own useOn runs.
                    InteractionResult u = st.useWithoutItem(level, p, hit);
                    if (u == InteractionResult.SUCCESS || u == InteractionResult.CONSUME) return;
                }
            }
            // Reached when no block use succeeded; an empty hand has nothing to use.
            if (!held.isEmpty()) held.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        });
    }

    /** Le joueur agit (bloc cassé, entité cliquée, paquet envoyé…) ; rend ce qu'il a reçu. */
    static String act(TestGame g, Runnable action) {
        // The first run() with no lines returns and discards any text printed before the action,
        // so the second returns only what the action produced.
        g.run();
        action.run();
        return g.run();
    }

    static ItemStack stack(ItemLike it, int n) { return new ItemStack(it, n); }

    /** Ligne droite de 60 blocs le long de z (rails posés en x = 0, y = -60). */
    static void ligne(TestGame g) {
        // The /tp between the two point commands puts the second point 60 blocks further along z.
        // The last /tp returns the player to the start.
        g.run("/paxrail line create l", "/paxrail line point l", "/tp 0.5 -60 60.5", "/paxrail line point l",
                "/paxrail line build l", "/tp 0.5 -60 0.5");
    }

    /** Pose un wagon seul sur la voie en z, et rend son train. */
    static TrainState wagon(TestGame g, CarType type, int z) {
        RailManager m = RailManager.get();
        // Counting trains before and after checks that placing the car item created exactly one
        // new train.
        int before = m.allTrains().size();
        use(g, new BlockPos(0, -60, z), new ItemStack(ModBlocks.itemFor(type)));
        assertEquals(before + 1, m.allTrains().size());
        // The newest train is taken to be the one with the highest id.
        return m.allTrains().stream().max((a, b) -> a.id - b.id).orElseThrow();
    }

    @Test
    void gareNommeeAffichéeSiffléeEtRetirée() throws Exception {
        try (TestGame g = TestGame.server()) {
            ligne(g);
            g.run("/paxrail train spawn l 0", "/tick sprint 20");
            RailManager m = RailManager.get();
            ServerPlayer p = g.game.player;
            BlockPos borne = new BlockPos(3, -60, 10);
            ItemStack item = stack(ModBlocks.STATION_ITEM.get(), 1);
            // The custom name on the stack becomes the station name, which stationName then
            // reports at the block's position.
            item.set(DataComponents.CUSTOM_NAME, Component.literal("Lyon"));
            assertTrue(use(g, borne.below(), item).contains("Gare « Lyon » ouverte"));
            assertEquals("Lyon", m.stationName(borne));
            // le sifflet : d'abord le train, puis la borne
            var loco = m.liveCars(1)[0];
            p.setItemInHand(InteractionHand.MAIN_HAND, stack(ModBlocks.WHISTLE.get(), 1));
            // loco is the first live car of train 1, the train spawned by the command above, so
            // the later reply names train #1.
            act(g, () -> loco.interact(p, InteractionHand.MAIN_HAND));
            assertTrue(use(g, borne, stack(ModBlocks.WHISTLE.get(), 1)).contains("Itinéraire du train #1 : Lyon"));
            assertEquals(List.of("Lyon"), m.train(1).itinerary);
            // destroyBlock with drops enabled must also clear the station's name from the manager.
            act(g, () -> p.serverLevel().destroyBlock(borne, true));
            assertNull(m.stationName(borne));
        }
    }

    @Test
    void levierManoeuvreLAiguillage() throws Exception {
        try (TestGame g = TestGame.server()) {
            // The test command sets up the scene, including the lever at (-3, -60, 40).
            g.run("/paxrail test aiguillage");
            ServerLevel level = g.game.player.serverLevel();
            BlockPos levier = new BlockPos(-3, -60, 40);
            // With an empty hand, the switch reply goes to the action bar and the lever must end
            // up powered.
            assertTrue(use(g, levier, ItemStack.EMPTY).contains("[action bar] Aiguillage : voie déviée"));
            assertTrue(level.getBlockState(levier).getValue(LeverBlock.POWERED));
        }
    }

    @Test
    void litCasséDéfaitSaVoie() throws Exception {
        try (TestGame g = TestGame.server()) {
            g.run("/paxrail test aiguillage");
            RailManager m = RailManager.get();
            ServerLevel level = g.game.player.serverLevel();
            BlockPos lit = new BlockPos(0, -60, -20), loin = new BlockPos(0, -60, -28);
            assertNotNull(m.segmentAt(lit));
            // un lit dont seule la hauteur change garde sa voie
            level.setBlock(lit, level.getBlockState(lit).setValue(TrackBedBlock.HEIGHT, 16), 3);
            assertNotNull(m.segmentAt(lit));
            act(g, () -> level.destroyBlock(lit, true));
            assertNull(m.segmentAt(lit));
            // loin lies 8 blocks further along z, so breaking one bed block must also remove bed
            // blocks beyond it.
            assertTrue(level.getBlockState(loin).isAir());
        }
    }

    @Test
    void quaisChargentEtDéchargentLeWagonArrêté() throws Exception {
        try (TestGame g = TestGame.server()) {
            ligne(g);
            RailManager m = RailManager.get();
            ServerPlayer p = g.game.player;
            ServerLevel level = p.serverLevel();
            // The hopper at z = 20 and the tank at z = 45 sit beside the loaders placed two blocks
            // away in x.
            TrainState trémie = wagon(g, CarType.HOPPER, 20);
            TrainState citerne = wagon(g, CarType.TANK, 45);
            g.run("/tick sprint 20");
            BlockPos quai = new BlockPos(2, -60, 20), poste = new BlockPos(2, -60, 45);
            use(g, quai.below(), stack(ModBlocks.CARGO_LOADER_ITEM.get(), 1));
            use(g, poste.below(), stack(ModBlocks.FLUID_LOADER_ITEM.get(), 1));
            // blé et pierre déposés dans le quai par sa vue coffre (clic maj depuis la barre d'objets)
            p.getInventory().setItem(1, stack(Items.WHEAT, 64));
            p.getInventory().setItem(2, stack(Blocks.STONE.asItem(), 64));
            use(g, quai, ItemStack.EMPTY);
            // The index 18 + 27 + 1 assumes the loader's 18 slots come first, then the 27
            // main-inventory slots, then the hotbar. It shift-moves hotbar slot 1, which holds the
            // wheat; + 2 moves the stone.
            p.containerMenu.quickMoveStack(p, 18 + 27 + 1);
            p.containerMenu.quickMoveStack(p, 18 + 27 + 2);
            p.closeContainer();
            // un seau de lave vidé dans le poste
            assertTrue(use(g, poste, stack(Items.LAVA_BUCKET, 1)).contains("1.0 / 32 m³"));
            g.run("/tick sprint 20");
            // la trémie prend le blé (tag paxrail:cargo/grain) et refuse la pierre
            var box = m.data().storageFor(trémie.id, 0);
            assertEquals(64, box.countItem(Items.WHEAT));
            assertEquals(0, box.countItem(Blocks.STONE.asItem()));
            CargoLoaderBlockEntity be = (CargoLoaderBlockEntity) level.getBlockEntity(quai);
            // The stone the hopper refused stays in the loader, all 64 of it.
            assertEquals(64, be.items().countItem(Blocks.STONE.asItem()));
            assertEquals(1000, m.data().fluidFor(citerne.id, 0).getFluidAmount());
            assertEquals("minecraft:wheat", m.liveCars(trémie.id)[0].loadId());
            assertEquals("minecraft:lava", m.liveCars(citerne.id)[0].loadId());
            // accroupi : le quai passe en déchargement et vide la trémie
            p.setShiftKeyDown(true);
            // Because the hand is empty, use() still calls the block while crouching. Shift is
            // released before ticking so that later clicks are ordinary ones.
            assertTrue(use(g, quai, ItemStack.EMPTY).contains("Mode DÉCHARGEMENT"));
            assertTrue(use(g, poste, ItemStack.EMPTY).contains("Mode DÉCHARGEMENT"));
            p.setShiftKeyDown(false);
            g.run("/tick sprint 20");
            assertTrue(box.isEmpty());
            // Unloading returns the hopper's wheat to the loader, which now holds 64 wheat next to
            // the 64 stone.
            assertEquals(64, be.items().countItem(Items.WHEAT));
            assertTrue(m.data().fluidFor(citerne.id, 0).isEmpty());
            assertTrue(use(g, poste, ItemStack.EMPTY).contains("Poste de vidange — "));
            assertEquals("", m.liveCars(trémie.id)[0].loadId());
        }
    }

    @Test
    void atelierConstruitUnWagonPuisRendSesPiècesCassé() throws Exception {
        try (TestGame g = TestGame.server()) {
            ServerPlayer p = g.game.player;
            ServerLevel level = p.serverLevel();
            BlockPos atelier = new BlockPos(2, -60, 2);
            // Placing on atelier.below() puts the atelier at atelier. The empty-hand use then
            // opens its menu, which is checked by type and position.
            use(g, atelier.below(), stack(ModBlocks.ATELIER_ITEM.get(), 1));
            use(g, atelier, ItemStack.EMPTY);
            AtelierMenu menu = assertInstanceOf(AtelierMenu.class, p.containerMenu);
            assertEquals(atelier, menu.pos);
            // pièces d'un wagon couvert déposées dans l'atelier, puis la commande envoyée par l'écran
            p.getInventory().setItem(1, stack(ModBlocks.PART_BOGIE.get(), 3));
            p.getInventory().setItem(2, stack(Items.IRON_INGOT, 12));
            // Here the offset is 19 + 27, so the atelier menu is assumed to have 19 slots of its
            // own before the player's inventory. Hotbar slots 1 and 2 hold the bogies and the
            // iron.
            menu.quickMoveStack(p, 19 + 27 + 1);
            menu.quickMoveStack(p, 19 + 27 + 2);
            Item wagon = ModBlocks.itemFor(CarType.FREIGHT);
            // The screen sends the freight car's recipe index in AtelierActionPayload; byResult
            // finds it from the car item.
            int recette = AtelierRecipes.byResult(wagon).index();
            assertTrue(act(g, () -> PacketDistributor.sendToServer(new AtelierActionPayload(recette)))
                    .contains("Atelier : construction de « Wagon de fret » — déposez les pièces"));
            g.run("/tick sprint 40");
            assertEquals(AtelierBlockEntity.BUILDING, menu.state());
            // After exactly the recipe's durationTicks further ticks, the finished car must be in
            // output slot 0.
            g.run("/tick sprint " + AtelierBlockEntity.durationTicks(AtelierRecipes.byResult(wagon)));
            AtelierBlockEntity be = (AtelierBlockEntity) level.getBlockEntity(atelier);
            assertTrue(be.output.getItem(0).is(wagon));
            // une seconde commande à moitié livrée, et l'atelier cassé : tout tombe au sol
            act(g, () -> PacketDistributor.sendToServer(new AtelierActionPayload(recette)));
            g.run("/tick sprint 20");
            assertTrue(be.input.isEmpty());
            act(g, () -> level.destroyBlock(atelier, true));
            List<ItemStack> sol = level.getEntities(null, new AABB(atelier).inflate(2), e -> e instanceof ItemEntity)
                    .stream().map(e -> ((ItemEntity) e).getItem()).toList();
            // Breaking the atelier must drop, within two blocks, exactly one bogie and the built
            // car that was still in the output.
            assertEquals(1, sol.stream().filter(s -> s.is(ModBlocks.PART_BOGIE.get())).mapToInt(ItemStack::getCount).sum());
            assertTrue(sol.stream().anyMatch(s -> s.is(wagon)));
        }
    }
}
