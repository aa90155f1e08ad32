package fr.beltavan.rail.compat.territoires;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.server.RailCommands;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.fret.FreightService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Commandes de test du commerce inter-nations : bilan des stocks, mise en
 *  ministre, lancement d'une tournée de test, pillage d'un wagon et conduite
 *  du train de fret.
 */
final class CommerceDemo {
    private CommerceDemo() {
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("paxrail").requires(s -> s.hasPermission(2))
                .then(Commands.literal("test").requires(RailCommands::testAllowed)
                .then(Commands.literal("commerce")
                        /* tournée automatique, ou manuelle */
                        .executes(c -> run(c.getSource(), true))
                        .then(Commands.literal("manuel")
                                .executes(c -> run(c.getSource(), false)))
                        /* bilan des stocks et des tournées */
                        .then(Commands.literal("bilan")
                                .executes(c -> report(c.getSource())))
                        /* piller la cargaison d'un wagon en tournée */
                        .then(Commands.literal("piller")
                                .executes(c -> pillage(c.getSource())))
                        .then(Commands.literal("ministre")
                                .executes(c -> minister(c.getSource())))
                        .then(Commands.literal("conduire")
                                .then(Commands.argument("cran", IntegerArgumentType.integer(-4, 4))
                                        .then(Commands.argument("sens", IntegerArgumentType.integer(-1, 1))
                                                .executes(c -> drive(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "cran"),
                                                        IntegerArgumentType.getInteger(c, "sens")))))))));
    }

    /* --- bilan des nations -------------------------------------------- */

    /** Dump des stocks des nations de la démo + état des tournées. S'appuie sur
     *  les Machines déjà enregistrées par {@link #run}. */
    private static int report(CommandSourceStack src) {
        NationData d = NationData.get(src.getServer());
        StringBuilder sb = new StringBuilder("[commerce] bilan :");
        for (String c : new String[]{"france", "belgique", "suisse"}) {
            Nation n = d.byCountry(c);
            if (n == null) continue;
            int wheat = 0, iron = 0;
            for (Machine w : n.machines.values()) {
                if (w.inventory == null) continue;
                for (int i = 0; i < w.inventory.getContainerSize(); i++) {
                    ItemStack st = w.inventory.getItem(i);
                    if (st.is(Items.WHEAT)) wheat += st.getCount();
                    if (st.is(Items.IRON_INGOT)) iron += st.getCount();
                }
            }
            sb.append(' ').append(c).append(" blé=").append(wheat)
              .append(" fer=").append(iron).append(';');
        }
        sb.append(" tournées=").append(d.runs().size())
          .append(" commandes=").append(d.orders().size());
        LogUtils.getLogger().info(sb.toString());
        final String msg = sb.toString();
        src.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /* --- conduire le train de fret (test) ----------------------------- */

    /** Passe en conduite manuelle tous les trains en tournée de fret et règle
     *  {@code cran} (-4..4) et {@code sens} (-1 ou 1 ; 0 garde le sens actuel).
     *  Le sens ne change que si le train est quasi arrêté. */
    private static int drive(CommandSourceStack src, int notch, int dir) {
        RailManager m = RailManager.get();
        if (m == null) return 0;
        for (TrainState t : m.allTrains()) {
            if (t.freightRun.isEmpty()) continue;	// seules les tournées de fret
            t.phase = TrainState.Phase.MANUAL;
            t.notch = notch;
            if (dir != 0 && t.speed < 0.01) t.dir = dir;
            LogUtils.getLogger().info(
                    "[commerce] conduite train #{} : cran {} sens {}", t.id, notch, t.dir);
        }
        return 1;
    }

    /* --- pillage d'un wagon de fret ----------------------------------- */

    /** Pille le premier wagon de fret en tournée dont le menu de cargaison
     *  s'ouvre pour le joueur, par des clics simulés dans ce menu, puis le
     *  referme et journalise le nombre de blé et de fer pris. */
    private static int pillage(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        RailManager m = RailManager.get();
        if (m == null) return 0;
        for (TrainState t : m.allTrains()) {
            if (t.freightRun.isEmpty()) continue;
            for (int car : FreightTrains.freightCars(t)) {
                if (!TransitCargo.open(p, t, car)) continue;
                if (!(p.containerMenu instanceof TransitCargo.Menu menu)) continue;
                int before = p.getInventory().countItem(Items.WHEAT)
                        + p.getInventory().countItem(Items.IRON_INGOT);
                // Transfert rapide du slot 0, puis le slot 1 pris au curseur et
                // versé dans l'inventaire du joueur.
                menu.clicked(0, 0, ClickType.QUICK_MOVE, p);
                menu.clicked(1, 0, ClickType.PICKUP, p);
                ItemStack carried = menu.getCarried().copy();
                menu.setCarried(ItemStack.EMPTY);
                p.getInventory().placeItemBackInInventory(carried);
                // Transfert rapide du slot 60.
                menu.clicked(60, 0, ClickType.QUICK_MOVE, p);
                p.closeContainer();
                int after = p.getInventory().countItem(Items.WHEAT)
                        + p.getInventory().countItem(Items.IRON_INGOT);
                LogUtils.getLogger().info(
                        "[commerce] pillage du wagon {} : {} objets pris", car, after - before);
                return 1;
            }
        }
        src.sendFailure(Component.literal("Aucun train en tournée à piller"));
        return 0;
    }

    /** Fait du joueur un ministre de la nation de test « france » (créée au
     *  besoin ; le joueur y est ajouté s'il n'a pas de nation), puis met à jour
     *  et journalise le trésor. */
    private static int minister(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        NationData d = NationData.get(p.server);
        Nation n = d.byCountry("france");
        if (n == null) {
            n = d.create("france", RegimeType.DEMOCRATIE, UUID.randomUUID(),
                    "Test france", System.currentTimeMillis());
        }
        if (d.ofPlayer(p.getUUID()) == null) {
            d.addMember(n, p.getUUID(), p.getGameProfile().getName());
        }
        d.setMinister(n, p.getUUID(), true);
        // met le trésor à jour avant de l'afficher
        Money.settle(n, System.currentTimeMillis());
        LogUtils.getLogger().info(
                "[carte] {} ministre de France, trésor {}", p.getGameProfile().getName(),
                Money.fmt(n.treasury));
        return 1;
    }

    private static int run(CommandSourceStack src, boolean auto) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        RailManager m = RailManager.get();
        if (m == null) return 0;
        BlockPos[] q = new BlockPos[3];
        String e = m.demoCommerceTrack(p, q);
        if (e != null) {
            src.sendFailure(Component.literal(e));
            return 0;
        }
        NationData d = NationData.get(p.server);
        long now = System.currentTimeMillis();
        String[] countries = {"france", "belgique", "suisse"};
        Nation[] n = new Nation[3];
        for (int i = 0; i < 3; i++) {
            n[i] = d.byCountry(countries[i]);
            if (n[i] == null)
                n[i] = d.create(countries[i], RegimeType.DEMOCRATIE, UUID.randomUUID(),
                        "Test " + countries[i], now);

            /* entrepôt de la nation, posé en tonneau sur le quai */
            Machine w = new Machine(Machine.Type.ENTREPOT, q[i].asLong());
            n[i].machines.put(w.pos, w);
            d.watch(w);
            p.serverLevel().setBlockAndUpdate(q[i], Blocks.BARREL.defaultBlockState());
        }

        /* stocks : 384 blés et 128 fers dans l'entrepôt de A */
        Machine home = n[0].machines.get(q[0].asLong());
        for (int k = 0; k < 6; k++) home.inventory.setItem(k, new ItemStack(Items.WHEAT, 64));
        home.inventory.setItem(6, new ItemStack(Items.IRON_INGOT, 64));
        home.inventory.setItem(7, new ItemStack(Items.IRON_INGOT, 64));

        /* commandes : 320 blés pour la Belgique (B), 128 fer pour la Suisse (C) */
        FreightService.order(d, n[0].id, n[1].id, null, "Blé pour la Belgique",
                "minecraft:wheat", 320, now);
        FreightService.order(d, n[0].id, n[2].id, null, "Fer pour la Suisse",
                "minecraft:iron_ingot", 128, now);

        /* auto-affectation puis validation de la tournée */
        Map<UUID, List<Integer>> assign = FreightService.autoAssign(
                p.serverLevel(), d, n[0], home, now);
        String err = FreightService.validate(p.serverLevel(), d, n[0], home, assign,
                List.of(), auto, now);
        if (err != null) {
            src.sendFailure(Component.literal("Territoires : " + err));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Tournée lancée (" + assign.size() + " commandes, "
                + (auto ? "automatique" : "manuelle") + ") : quai A " + q[0].toShortString()
                + ", B " + q[1].toShortString() + ", C " + q[2].toShortString()), false);
        return 1;
    }
}
