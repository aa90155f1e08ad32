package fr.beltavan.rail.compat.territoires;

import static org.junit.jupiter.api.Assertions.*;

import fr.beltavan.rail.TestGame;
import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.core.AtelierRecipes;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.fret.FreightRun;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Le mod Territoires chargé : nations, tournées de fret par de vrais trains et commandes de test. */
class TerritoiresTest {

    @BeforeAll
    static void quaisCourts() {
        // Territoires compte ses temps à quai en temps réel : sa configuration les raccourcit.
        Config.set(Config.DWELL_MS, 300L);
    }

    /** Fait tourner le serveur, le temps réel compris, jusqu'à ce que la condition tienne. */
    private static boolean jusqua(TestGame g, BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            g.run("/tick sprint 20");
            Thread.sleep(10);
        }
        return c.getAsBoolean();
    }

    /** Tape un tracé et rend tout ce que le joueur a reçu jusqu'à la réponse du calcul (le profil
     *  en long se calcule sur un fil à part : on attend la réponse, 60 s au plus). */
    private static String trace(TestGame g, String line) throws InterruptedException {
        StringBuilder s = new StringBuilder(g.run(line));
        long fin = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < fin && !s.toString().matches("(?s).*\\[chat\\] §.\\[Tracé\\].*")) {
            s.append(g.run("/tick sprint 1"));
            Thread.sleep(2);
        }
        return s.toString();
    }

    /** Ce que le joueur reçoit pendant un geste fait hors du chat. */
    private static String capte(Runnable geste) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            geste.run();
        } finally {
            System.setOut(old);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static FreightRun tournee(TestGame g) {
        return NationData.get(g.game.server).runs().stream().findFirst().orElse(null);
    }

    private static TrainState train() {
        return RailManager.get().allTrains().iterator().next();
    }

    @Test
    void lesNationsDecidentDesTravauxEtLEtatPaie() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            ServerPlayer p = g.game.player;
            g.run("/paxrail test commerce");
            p.setPermissionLevel(0);
            // Sans les droits d'opérateur, /paxrail est refusé, commandes du commerce comprises.
            for (String c : new String[]{"/paxrail train list", "/paxrail test commerce ministre"})
                assertTrue(g.run(c).contains("Unknown or incomplete command at position 0"), c);
            // Sans nation, un joueur ordinaire ne commande pas de travaux et ne touche pas aux
            // trains de l'administration.
            assertTrue(trace(g, "/trace commande voie -40,0 -40,100")
                    .contains("Seuls les ministres et le chef de l'État commandent des travaux"));
            assertTrue(jusqua(g, () -> RailManager.get().liveCars(train().id) != null));
            TrainCarEntity wagon = RailManager.get().liveCars(train().id)[1];
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.COUPLING_KEY.get()));
            assertTrue(capte(() -> wagon.interact(p, InteractionHand.MAIN_HAND))
                    .contains("Ce train appartient à l'administration"));
            assertEquals(4, train().cars.length);

            // Ministre de la France : il commande, les caisses de l'État paient.
            p.setPermissionLevel(4);
            g.run("/paxrail test commerce ministre");
            p.setPermissionLevel(0);
            Nation france = NationData.get(g.game.server).byCountry("france");
            double caisse = france.treasury;
            assertTrue(trace(g, "/trace commande voie -40,0 -40,100")
                    .contains("Commande passée et payée par l'État · Voie ferrée : 100 m en 2 tronçons — 1 000 écus"));
            assertEquals(caisse - 1000, france.treasury, 1);

            // Un coffre posé sur le tracé après le paiement : la commande est annulée et remboursée.
            caisse = france.treasury;
            g.run("/trace commande voie -80,0 -80,100");
            // Le paiement suit le calcul du profil, fait sur un fil à part : on attend le tick où
            // l'État paie (60 s au plus), avant celui où les plans sont posés.
            for (long fin = System.nanoTime() + 60_000_000_000L; System.nanoTime() < fin && france.treasury > caisse - 1; ) {
                g.run("/tick sprint 1");
                Thread.sleep(2);
            }
            assertEquals(caisse - 1000, france.treasury, 1);
            // Une autre demande attend que la commande payée soit enregistrée.
            assertTrue(g.run("/trace devis voie -160,0 -160,100").contains("Une commande est encore en cours d'enregistrement"));
            for (int y = -60; y <= -58; y++)
                g.game.server.overworld().setBlockAndUpdate(new BlockPos(-80, y, 50), Blocks.CHEST.defaultBlockState());
            assertTrue(trace(g, "/tick sprint 1").contains("Commande annulée et remboursée"));
            assertEquals(caisse, france.treasury, 1);

            // Au-delà des caisses de l'État, rien n'est commandé ni payé.
            caisse = france.treasury;
            assertTrue(trace(g, "/trace commande voie -120,0 -120,1200")
                    .contains("Caisses de l'État insuffisantes : 9 000 écus pour 12 000 écus"));
            assertEquals(caisse, france.treasury, 1);

            // Le tronçon de l'entrepôt belge est à la Belgique : un Français n'y trace pas.
            assertTrue(trace(g, "/trace devis voie 24,360 24,200").contains("Territoire d'une autre nation vers"));

            // Sans la recherche du train blindé, l'atelier de la nation refuse de le construire.
            BlockPos at = new BlockPos(-20, -60, -20);
            g.game.server.overworld().setBlockAndUpdate(at, ModBlocks.ATELIER.get().defaultBlockState());
            AtelierBlockEntity atelier = (AtelierBlockEntity) g.game.server.overworld().getBlockEntity(at);
            int blinde = AtelierRecipes.all().indexOf(AtelierRecipes.byResult(
                    BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("paxrail", "arm_loco"))));
            assertTrue(capte(() -> atelier.select(p, blinde))
                    .contains("Construction impossible : recherche requise : train_blinde"));
        }
    }

    @Test
    void tourneeAutomatiqueLivreLesAcheteursParLeTrain() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            assertTrue(g.run("/paxrail test commerce").contains("Tournée lancée (2 commandes, automatique)"));
            TrainState t = train();
            // Le train garé au quai A est pris pour la tournée ; blé et fer quittent l'entrepôt.
            assertTrue(jusqua(g, () -> !t.freightRun.isEmpty()));
            assertTrue(g.run("/paxrail test commerce bilan").contains("france blé=64 fer=0; belgique blé=0 fer=0"));
            // Le train conduit lui-même jusqu'au quai belge, sur l'embranchement.
            assertTrue(jusqua(g, () -> tournee(g).phase == FreightRun.Phase.QUAI));
            Vec3 tete = RailManager.get().carPos(t, 0);
            assertTrue(tete.x > 20 && tete.z > 270, "train au quai B : " + tete);
            // Puis la Suisse et le retour au quai A, où la tournée se termine et libère le train.
            assertTrue(jusqua(g, () -> tournee(g) == null && t.freightRun.isEmpty()));
            assertTrue(g.run("/paxrail test commerce bilan")
                    .contains("belgique blé=320 fer=0; suisse blé=0 fer=128; tournées=0 commandes=0"));
            assertTrue(RailManager.get().carPos(t, 0).z < 40);
        }
    }

    @Test
    void tourneeManuelleConduiteParLeJoueur() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            assertTrue(g.run("/paxrail test commerce manuel").contains("(2 commandes, manuelle)"));
            // Le levier d'aiguillage envoie le train vers l'embranchement du quai belge.
            BlockPos levier = new BlockPos(-2, -60, 190);
            var level = g.game.server.overworld();
            level.setBlockAndUpdate(levier, ModBlocks.SWITCH_LEVER.get().defaultBlockState());
            level.getBlockState(levier).useWithoutItem(level, g.game.player,
                    new BlockHitResult(Vec3.atCenterOf(levier), Direction.UP, levier, false));
            assertTrue(jusqua(g, () -> tournee(g).phase == FreightRun.Phase.ROUTE));
            // En manuel, personne ne donne de but au train : il attend son conducteur.
            g.run("/tick sprint 100");
            assertNull(train().destination());
            assertEquals(TrainState.Phase.PARKED, train().phase);
            g.run("/paxrail test commerce conduire 2 1");
            assertTrue(jusqua(g, () -> tournee(g).phase == FreightRun.Phase.QUAI));
            assertTrue(g.run("/paxrail test commerce bilan").contains("belgique blé=320 fer=0; suisse blé=0 fer=0"));
            // Le temps à quai passé, la tournée manuelle reste à quai tant que le train ne repart pas.
            Thread.sleep(400);
            g.run("/tick sprint 100");
            assertEquals(FreightRun.Phase.QUAI, tournee(g).phase);
            g.run("/paxrail test commerce conduire 2 -1");
            assertTrue(jusqua(g, () -> tournee(g).phase == FreightRun.Phase.ROUTE && tournee(g).stop == 1));
        }
    }

    @Test
    void wagonEnTransitMontreSesMarchandises() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            ServerPlayer p = g.game.player;
            g.run("/paxrail test commerce");
            TrainState t = train();
            assertTrue(jusqua(g, () -> !t.freightRun.isEmpty() && RailManager.get().liveCars(t.id) != null));
            TrainCarEntity[] voitures = RailManager.get().liveCars(t.id);
            // Premier wagon : les cinq piles de blé pour la Belgique, où l'on ne dépose rien.
            voitures[1].interact(p, InteractionHand.MAIN_HAND);
            TransitCargo.Menu menu = assertInstanceOf(TransitCargo.Menu.class, p.containerMenu);
            assertTrue(menu.slots.get(4).getItem().is(Items.WHEAT) && menu.slots.get(4).getItem().getCount() == 64);
            assertTrue(menu.slots.get(5).getItem().isEmpty());
            assertFalse(menu.slots.get(5).mayPlace(new ItemStack(Items.WHEAT)));
            // Le menu tient à portée du wagon et se ferme quand le joueur s'en éloigne.
            Vec3 w = RailManager.get().carPos(t, 1);
            g.run(String.format(java.util.Locale.ROOT, "/tp %.1f %.1f %.1f", w.x + 3, w.y, w.z), "/tick sprint 1");
            assertSame(menu, p.containerMenu);
            g.run("/tp 500 -60 500", "/tick sprint 1");
            assertNotSame(menu, p.containerMenu);
            // Deuxième : le fer pour la Suisse ; troisième : rien à bord.
            voitures[2].interact(p, InteractionHand.MAIN_HAND);
            menu = assertInstanceOf(TransitCargo.Menu.class, p.containerMenu);
            assertTrue(menu.slots.get(1).getItem().is(Items.IRON_INGOT) && menu.slots.get(2).getItem().isEmpty());
            p.closeContainer();
            assertTrue(capte(() -> voitures[3].interact(p, InteractionHand.MAIN_HAND))
                    .contains("Wagon vide (tournée de Test france)"));
            assertNotEquals(TransitCargo.Menu.class, p.containerMenu.getClass());
            // Inventaire plein : la pile pillée au curseur tombe aux pieds du joueur.
            for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            g.run("/paxrail test commerce piller");
            assertEquals(1, g.game.server.overworld().getEntitiesOfClass(ItemEntity.class,
                    p.getBoundingBox().inflate(1), e -> e.getItem().is(Items.WHEAT) && e.getItem().getCount() == 64).size());
        }
    }

    @Test
    void pillageAlerteLaNationEtPriveLAcheteur() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            ServerPlayer p = g.game.player;
            assertTrue(g.run("/paxrail test commerce piller").contains("Aucun train en tournée à piller"));
            g.run("/paxrail test commerce ministre", "/paxrail test commerce");
            assertTrue(jusqua(g, () -> !train().freightRun.isEmpty()));
            // Deux piles de blé prises au premier wagon : les membres de la nation sont alertés.
            assertTrue(g.run("/paxrail test commerce piller").contains("⚠ Votre train de fret est pillé près de "));
            assertEquals(128, p.getInventory().countItem(Items.WHEAT));
            // La Belgique ne reçoit que le reste ; sa commande attend le blé manquant.
            assertTrue(jusqua(g, () -> tournee(g) == null));
            assertTrue(g.run("/paxrail test commerce bilan")
                    .contains("belgique blé=192 fer=0; suisse blé=0 fer=128; tournées=0 commandes=1"));
        }
    }

    @Test
    void trainDisparuLaTourneeFinitSelonSesHoraires() throws Exception {
        try (TestGame g = TestGame.territoires()) {
            g.run("/paxrail test commerce");
            assertTrue(jusqua(g, () -> tournee(g).phase == FreightRun.Phase.ROUTE));
            // Le train est retiré en route : plus personne ne signale ses arrivées.
            assertTrue(g.run("/paxrail train remove 1").contains("Train retiré"));
            long depuis = System.currentTimeMillis();
            while (tournee(g).phase == FreightRun.Phase.ROUTE && System.currentTimeMillis() - depuis < 45_000) {
                g.run("/tick sprint 20");
                Thread.sleep(100);
            }
            // Passé le délai de grâce, les horaires de Territoires mènent la tournée au quai belge.
            assertTrue(System.currentTimeMillis() - depuis >= 30_000);
            assertEquals(FreightRun.Phase.QUAI, tournee(g).phase);
            assertTrue(g.run("/paxrail test commerce bilan").contains("belgique blé=320 fer=0"));
        }
    }
}
