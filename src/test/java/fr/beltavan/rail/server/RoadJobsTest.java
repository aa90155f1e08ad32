package fr.beltavan.rail.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.network.DriverInputPayload;
import fr.beltavan.rail.registry.ModBlocks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Traceur de routes, finisseur et tunnelier routier, joués comme un joueur (sol du monde plat en y = -61). */
class RoadJobsTest {
    static final InteractionHand MAIN = InteractionHand.MAIN_HAND;

    /** Ce que le joueur reçoit pendant l'action (barre d'action comprise). */
    static String said(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** Clic droit de l'objet en main sur le dessus du sol en (x, z). */
    static String click(TestGame g, int x, int z) {
        var p = g.game.player;
        BlockPos b = new BlockPos(x, -61, z);
        return said(() -> p.getItemInHand(MAIN).getItem().useOn(new UseOnContext(p, MAIN,
                new BlockHitResult(Vec3.atCenterOf(b), Direction.UP, b, false))));
    }

    /** Sneak + clic droit dans le vide. */
    static String sneakUse(TestGame g) {
        var p = g.game.player;
        p.setShiftKeyDown(true);
        String s = said(() -> p.getItemInHand(MAIN).getItem().use(p.level(), p, MAIN));
        p.setShiftKeyDown(false);
        return s;
    }

    static Block at(TestGame g, int x, int y, int z) {
        return g.game.server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    static <T extends RoadPaverEntity> T machine(TestGame g, Class<T> c) {
        return g.game.server.overworld().getEntitiesOfClass(c, new AABB(-64, -64, -64, 64, 0, 64), e -> true).get(0);
    }

    /** Sneak + clic sur l'engin : sa caisse s'ouvre, on y passe tout l'inventaire en maj-clic. */
    static void fill(TestGame g, RoadPaverEntity e, ItemStack... stacks) {
        var p = g.game.player;
        for (ItemStack s : stacks) p.getInventory().add(s);
        p.setShiftKeyDown(true);
        e.interact(p, MAIN);
        p.setShiftKeyDown(false);
        var menu = p.containerMenu;
        for (int i = 54; i < menu.slots.size(); i++) menu.quickMoveStack(p, i);
        p.closeContainer();
    }

    /** Monter, touche M (mode chantier), descendre. */
    static void startAuto(TestGame g, RoadPaverEntity e) {
        var p = g.game.player;
        e.interact(p, MAIN);
        assertSame(e, p.getVehicle());
        PacketDistributor.sendToServer(new DriverInputPayload(DriverInputPayload.PAVER_AUTO));
        assertTrue(e.auto());
        p.stopRiding();
    }

    /** Le joueur suit l'engin, par pas de 100 ticks, jusqu'au texte attendu ; rend tout le texte reçu. */
    static String until(TestGame g, RoadPaverEntity e, String text, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < max && sb.indexOf(text) < 0; i++)
            sb.append(g.run(String.format(java.util.Locale.ROOT, "/tp %.1f %.1f %.1f", e.getX() + 3, e.getY(), e.getZ()),
                    "/tick sprint 100"));
        return sb.toString();
    }

    @Test
    void traceurConstruitEnCreatifEtPoseUnChantierEnSurvie() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            g.game.player.setItemInHand(MAIN, new ItemStack(ModBlocks.ROAD_PLANNER.get()));
            g.run("/gamemode creative");
            assertTrue(click(g, 0, 0).contains("Départ posé (Route départementale (9)"));
            assertTrue(click(g, 0, 40).contains("✔ Route construite"));
            assertEquals(1, m.builtRoads().size());
            assertTrue(m.planNet.segments.isEmpty());
            // Chaussée de 9 blocs d'enrobé, accotements en terre grossière.
            for (int x = -4; x <= 4; x++) assertEquals(ModBlocks.ASPHALT.get(), at(g, x, -61, 20));
            assertEquals(Blocks.COARSE_DIRT, at(g, 5, -61, 20));
            assertEquals(Blocks.GRASS_BLOCK, at(g, 6, -61, 20));

            // Survie : amorce annulée, lignes jaunes, puis le tracé devient un chantier sans rien poser.
            g.run("/gamemode survival");
            assertTrue(sneakUse(g).contains("Tracé annulé"));
            assertTrue(sneakUse(g).contains("Gabarit : Route départementale (9) — lignes jaunes"));
            click(g, 40, 0);
            String chantier = click(g, 40, 60);
            assertTrue(chantier.contains("✔ Chantier routier") && chantier.contains("— clic suivant pour continuer"), chantier);
            assertEquals(1, m.planNet.segments.size());
            RoadPlan plan = m.plan(m.planNet.segments.keySet().iterator().next());
            assertTrue(plan.yellow);
            assertEquals(Blocks.GRASS_BLOCK, at(g, 40, -61, 30));
            // Sneak + clic sur le chantier, sans amorce : il est supprimé.
            sneakUse(g);
            g.game.player.setShiftKeyDown(true);
            assertTrue(click(g, 41, 30).contains("Chantier routier supprimé (60 m)"));
            g.game.player.setShiftKeyDown(false);
            assertTrue(m.planNet.segments.isEmpty());
            assertEquals(1, m.builtRoads().size());
        }
    }

    @Test
    void finisseurPoseLeChantierAvecSaTremie() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            var p = g.game.player;
            p.setItemInHand(MAIN, new ItemStack(ModBlocks.ROAD_PLANNER.get()));
            // Trois chantiers à la suite, dont un court au milieu : 30 m, 2 m, 28 m.
            click(g, 0, 0);
            click(g, 0, 30);
            click(g, 0, 32);
            click(g, 0, 60);
            assertEquals(3, m.planNet.segments.size());
            p.setItemInHand(MAIN, new ItemStack(ModBlocks.ROAD_PAVER.get()));
            click(g, 0, -5);
            RoadPaverEntity e = machine(g, RoadPaverEntity.class);
            // Trémie sans enrobé : le finisseur dit ce qui manque.
            fill(g, e, new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.WHITE_DYE, 64));
            startAuto(g, e);
            assertTrue(until(g, e, "il manque : enrobé", 10).contains("Finisseur arrêté — il manque : enrobé"));
            assertEquals(3, m.planNet.segments.size());

            Item asphalt = ModBlocks.ASPHALT_ITEM.get();
            for (int i = 0; i < 3; i++)
                fill(g, e, new ItemStack(asphalt, 64), new ItemStack(asphalt, 64), new ItemStack(asphalt, 64));
            // ROAD_BUILD_RATE mètres par seconde, 20 ticks par seconde.
            RoadPlan plan = m.plan(m.findWork(e.position(), 16).plan().id());
            g.run("/tick sprint 100");
            assertEquals(5 * RailConfig.ROAD_BUILD_RATE.get(), plan.done, 0.1);
            String s = until(g, e, "Route posée (28 m", 40);
            assertTrue(s.indexOf("✔ Route posée (30 m, Route départementale (9))") < s.indexOf("✔ Route posée (2 m"));
            assertTrue(m.planNet.segments.isEmpty());
            assertEquals(3, m.builtRoads().size());
            for (int z = 1; z <= 59; z += 2)
                for (int x = -4; x <= 4; x++) assertEquals(ModBlocks.ASPHALT.get(), at(g, x, -61, z), "z = " + z);
            assertEquals(Blocks.COARSE_DIRT, at(g, -5, -61, 12));
            // Autant d'enrobé pris dans la trémie que de blocs posés, plus le rang de 9 blocs que le chantier
            // suivant repose à chacune des deux jonctions ; déblais gardés, sans dépasser ROAD_SPOIL_MAX.
            int laid = 0;
            for (int x = -8; x <= 8; x++)
                for (int z = -8; z <= 68; z++) if (at(g, x, -61, z) == ModBlocks.ASPHALT.get()) laid++;
            assertEquals(576 - laid - 2 * 9, e.box.countItem(asphalt));
            int fillCount = e.box.countItem(Items.COBBLESTONE) + e.box.countItem(Items.DIRT);
            assertTrue(e.box.countItem(Items.DIRT) > 0);
            assertTrue(fillCount <= RailConfig.ROAD_SPOIL_MAX.get(), "remblai " + fillCount);
        }
    }

    @Test
    void tunnelierCreuseLeTunnelDuChantier() throws Exception {
        try (TestGame g = TestGame.server()) {
            RoadManager m = RoadManager.get();
            var p = g.game.player;
            var level = g.game.server.overworld();
            // Butte de pierre de 11 blocs de haut, et un bloc de terre à l'entrée du tunnel.
            for (int x = -12; x <= 12; x++)
                for (int z = 12; z <= 40; z++)
                    for (int y = -60; y <= -50; y++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(new BlockPos(0, -58, 11), Blocks.DIRT.defaultBlockState(), 2);
            p.setItemInHand(MAIN, new ItemStack(ModBlocks.ROAD_PLANNER.get()));
            click(g, 0, 0);
            assertTrue(click(g, 0, 56).contains("dont 30 m de tunnel"));
            RoadPlan tunnel = m.planNet.segments.keySet().stream().map(m::plan).filter(q -> q.tunnel)
                    .findFirst().orElseThrow();
            // Le finisseur n'a rien à faire tant que le tunnel n'est pas creusé.
            assertNull(m.findWork(tunnel.seg.posAt(15), 4));

            p.setItemInHand(MAIN, new ItemStack(ModBlocks.ROADHEADER.get()));
            click(g, 0, 4);
            var e = machine(g, fr.beltavan.rail.entity.RoadheaderEntity.class);
            Item seg = ModBlocks.TUNNEL_SEGMENT.get();
            fill(g, e, new ItemStack(seg, 8));
            startAuto(g, e);
            assertTrue(until(g, e, "voussoirs : 0 / 1", 20).contains("Tunnelier arrêté — voussoirs : 0 / 1"));
            assertTrue(tunnel.needsBoring());
            fill(g, e, new ItemStack(seg, 32));
            assertTrue(until(g, e, "Tunnel creusé", 20).contains("✔ Tunnel creusé (30 m)"));
            assertFalse(tunnel.needsBoring());
            assertEquals(40 - 30, e.box.countItem(seg));
            assertTrue(e.box.countItem(Items.COBBLESTONE) > 0);
            // Section creusée et revêtue ; l'entrée aussi est dégagée.
            for (int y = -60; y <= -56; y++) assertEquals(Blocks.AIR, at(g, 0, y, 25));
            assertEquals(ModBlocks.TUNNEL_LINING.get(), at(g, 6, -58, 25));
            assertEquals(Blocks.AIR, at(g, 0, -58, 11));
            assertNotNull(m.findWork(tunnel.seg.posAt(15), 4));
        }
    }
}
