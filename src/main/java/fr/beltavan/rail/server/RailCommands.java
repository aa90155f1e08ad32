/*
 * Registers the Brigadier command trees for /trace and /paxrail, and implements the handlers they
 * call. /trace turns a typed list of x,z points into a route request that MapPlanner computes in
 * the background. /paxrail manages rail lines and trains, and exposes a gated set of demo and test
 * actions. Handlers read their arguments, check nation rights through NationsHook, then change the
 * line and train maps held by RailManager, broadcasting each changed line. Every handler replies
 * through ok or fail, which return 1 or 0 as the command result. A line must get all its points
 * before any station, and build and spawn need a spline.
 */
package fr.beltavan.rail.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.beltavan.rail.block.TrackBlock;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Commandes /trace et /paxrail (cette dernière réservée au niveau de permission 2). */
public final class RailCommands {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private RailCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // tracé sur la carte joueurs : /trace [devis|commande] [type] [points]
        for (String mode : new String[]{"devis", "commande"}) {
            // The loop registers "trace" twice, once per mode; Brigadier merges sibling literals
            // with the same name, so both modes end up under a single /trace node. Each lambda
            // captures its own mode, and only "commande" passes confirm = true.
            d.register(Commands.literal("trace")
                    .then(Commands.literal(mode)
                            .then(Commands.argument("type", StringArgumentType.word())
                                    .suggests((c, b) -> SharedSuggestionProvider.suggest(mapKinds(), b))
                                    .then(Commands.argument("points", StringArgumentType.greedyString())
                                            .executes(c -> mapOrder(c, mode.equals("commande")))))));
        }
        // Permission level 2 gates the whole /paxrail tree, including line, train and stats; the
        // test branch below adds testAllowed on top of it.
        d.register(Commands.literal("paxrail")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("line")
                        .then(Commands.literal("create")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(RailCommands::lineCreate)))
                        .then(Commands.literal("point")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(RailCommands::linePoint)))
                        .then(Commands.literal("station")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(RailCommands::lineStation))))
                        .then(Commands.literal("build")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(RailCommands::lineBuild)))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(RailCommands::lineDelete)))
                        .then(Commands.literal("list").executes(RailCommands::lineList)))
                .then(Commands.literal("train")
                        .then(Commands.literal("spawn")
                                .then(Commands.argument("line", StringArgumentType.word())
                                        .then(Commands.argument("wagons", IntegerArgumentType.integer(0, 8))
                                                .executes(c -> trainSpawn(c, 0))
                                                .then(Commands.argument("freight",
                                                        IntegerArgumentType.integer(0, 8))
                                                        .executes(c -> trainSpawn(c,
                                                                IntegerArgumentType.getInteger(c, "freight")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(RailCommands::trainRemove)))
                        .then(Commands.literal("list").executes(RailCommands::trainList)))
                // Fonctions de test : en solo, ou sur serveur si la configuration les autorise.
                .then(Commands.literal("test")
                        .requires(RailCommands::testAllowed)
                        // Démo chantier : le train de travaux part seul.
                        .then(Commands.literal("chantier")
                                .executes(c -> { String e = mgr().demoWorksite(
                                        c.getSource().getPlayerOrException());
                                    // Each demo action returns null on success or a message
                                    // explaining the refusal; this ternary, repeated for every
                                    // test subcommand, maps that to ok (result 1) or fail (result
                                    // 0).
                                    return e == null ? ok(c, "Démo chantier posée : le train de travaux part tout seul") : fail(c, e); }))
                        // Remplit les wagons de matériaux de la démo.
                        .then(Commands.literal("remplir")
                                .executes(c -> { String e = mgr().demoRefill();
                                    return e == null ? ok(c, "Wagons de matériaux de la démo remplis (+20 voies ferrées)") : fail(c, e); }))
                        // Routes de démonstration.
                        .then(Commands.literal("route")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    // RoadManager.get() can return null, and then the road demos
                                    // reply with a fixed refusal instead of calling into it; the
                                    // same guard appears on every road subcommand.
                                    String e = rm == null ? "Routes indisponibles" : rm.demoRoad(
                                            c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Routes de démonstration construites") : fail(c, e); }))
                        // Démo aiguillage : itinéraire Gare B › Gare A, embranchement construit par
                        // le train de travaux.
                        .then(Commands.literal("aiguillage")
                                .executes(c -> { String e = mgr().demoSwitch(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo aiguillage : train avec itinéraire Gare B › Gare A, embranchement à construire par le train de travaux") : fail(c, e); }))
                        // Démo tunnel : colline + train tunnelier chargé.
                        .then(Commands.literal("tunnel")
                                .executes(c -> { String e = mgr().demoTunnel(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo tunnel : colline + train tunnelier chargé (voies, voussoirs)") : fail(c, e); }))
                        // Même démo sur voie double, tunnelier sur la voie de gauche.
                        .then(Commands.literal("tunnel2")
                                .executes(c -> { String e = mgr().demoTunnelDouble(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo tunnel à voie double : colline + tunnelier sur la voie de gauche") : fail(c, e); }))
                        // Colline + route commandée à travers, tunnelier routier et finisseur en chantier.
                        .then(Commands.literal("tunnelroute")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    String e = rm == null ? "Routes indisponibles" : rm.demoMapTunnel(
                                            c.getSource().getPlayerOrException(), false);
                                    return e == null ? ok(c, "Colline + route commandée à travers ; tunnelier routier et finisseur en mode chantier") : fail(c, e); }))
                        // Idem avec une voie ferrée.
                        .then(Commands.literal("tunnelvoie")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    String e = rm == null ? "Routes indisponibles" : rm.demoMapTunnel(
                                            c.getSource().getPlayerOrException(), true);
                                    return e == null ? ok(c, "Colline + voie ferrée commandée à travers") : fail(c, e); }))
                        // Test d'abattage (résultat dans le message).
                        .then(Commands.literal("arbres")
                                .executes(c -> { String e = mgr().demoTrees(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Test d'abattage fait (voir le message)") : fail(c, e); }))
                        // Démo fret : train de marchandises + quais de chargement.
                        .then(Commands.literal("fret")
                                .executes(c -> { String e = mgr().demoFreight(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo fret : train de marchandises + quais de chargement") : fail(c, e); }))
                        // Rame voyageurs à l'arrêt, pour juger le rendu de loin.
                        .then(Commands.literal("vitres")
                                .executes(c -> { String e = mgr().demoGlass(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Rame voyageurs à l'arrêt (rendu de loin)") : fail(c, e); }))
                        // Conduite pas à pas : transmet une action (1..10) comme entrée de conduite
                        // du joueur, puis journalise l'état du train.
                        .then(Commands.literal("conduite")
                                .then(Commands.argument("action", IntegerArgumentType.integer(1, 10))
                                        .executes(c -> {
                                            // getPlayerOrException throws a CommandSyntaxException
                                            // when the source is not a player, and Brigadier
                                            // reports it as a command error.
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            // The argument type already bounds the action to
                                            // 1..10, so driverInput never receives a value outside
                                            // that range from here.
                                            mgr().driverInput(p, IntegerArgumentType.getInteger(c, "action"));
                                            // Relève l'état pour que l'effet soit visible dans le journal du serveur.
                                            var vehicle = p.getVehicle();
                                            // State is only logged when the player is riding a
                                            // TrainCarEntity whose trainId still exists in the
                                            // train map; otherwise the input is still sent but
                                            // nothing is logged.
                                            if (vehicle instanceof TrainCarEntity e) {
                                                var t = mgr().data().trains.get(e.trainId());
                                                // Speed is printed with three decimals and head
                                                // position with one, for example speed 0.4567
                                                // becomes "0.457" and head 123.45 becomes "123.5".
                                                if (t != null) com.mojang.logging.LogUtils.getLogger().info(
                                                        "[conduite] action {} → phase={} cran={} dir={} cabine={} v={} tête={}",
                                                        IntegerArgumentType.getInteger(c, "action"),
                                                        t.phase, t.notch, t.dir, e.cabDirection(p),
                                                        String.format("%.3f", t.speed), String.format("%.1f", t.head));
                                            }
                                            // Returns 1 whether or not a state line was written,
                                            // since the input itself was already delivered.
                                            return 1; })))
                        // Route commandée sur la carte + finisseur posé au milieu du tracé.
                        .then(Commands.literal("finisseurcarte")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    String e = rm == null ? "Routes indisponibles" : rm.demoMapPaver(
                                            c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo : route commandée sur la carte + finisseur posé au milieu du tracé") : fail(c, e); }))
                        // Tracé commandé sur la carte + train de chantier composé à la main.
                        .then(Commands.literal("chantiercarte")
                                .executes(c -> { String e = mgr().demoMapWork(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Démo : tracé commandé sur la carte + train de chantier composé à la main") : fail(c, e); }))
                        // Locomotive électrique + voitures voyageurs.
                        .then(Commands.literal("loco")
                                .executes(c -> { String e = mgr().demoVectron(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Locomotive électrique + voitures voyageurs (modèles Blender)") : fail(c, e); }))
                        // Rame TGV.
                        .then(Commands.literal("tgv")
                                .executes(c -> { String e = mgr().demoTgv(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Rame TGV (modèles Blender)") : fail(c, e); }))
                        // Train de chantier : locomotive de travaux, poseuse et deux wagons de matériaux.
                        .then(Commands.literal("trainchantier")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.WORK_LOCO, CarType.TRACK_LAYER, CarType.MATERIAL_CAR,
                                        CarType.MATERIAL_CAR);
                                    // demoConsist receives car types in the written order; the
                                    // surrounding comments describe the consists in that same
                                    // order, for example cab, three cars, then rear cab for the
                                    // metro.
                                    return e == null ? ok(c, "Train de chantier (modèles Blender)") : fail(c, e); }))
                        // Train de conteneurs : diesel, wagon de fret et trois wagons plats.
                        .then(Commands.literal("conteneurs")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.DIESEL, CarType.FREIGHT,
                                        CarType.CTN_FLAT_A, CarType.CTN_FLAT_B, CarType.CTN_FLAT_C);
                                    return e == null ? ok(c, "Train de conteneurs (modèles Blender)") : fail(c, e); }))
                        // Rame de métro : deux cabines encadrant trois voitures.
                        .then(Commands.literal("metro")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.METRO_CAB, CarType.METRO_CAR, CarType.METRO_CAR,
                                        CarType.METRO_CAR, CarType.METRO_CAB_REAR);
                                    return e == null ? ok(c, "Rame de métro (modèles Blender)") : fail(c, e); }))
                        // Test de charge (mesures dans le journal du serveur).
                        .then(Commands.literal("charge")
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> { String e = mgr().demoLoad(
                                                c.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(c, "n"));
                                            // The argument bounds n to 1..64 before demoLoad sees
                                            // it; results go to the server log and to /paxrail
                                            // stats.
                                            return e == null ? ok(c, "Test de charge lancé (mesures dans le journal du serveur, /paxrail stats)") : fail(c, e); })))
                        // Locomotive « nez cassé » + deux voitures voyageurs.
                        .then(Commands.literal("nezcasse")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.LOCOMOTIVE, CarType.PASSENGER, CarType.PASSENGER);
                                    return e == null ? ok(c, "Locomotive « nez cassé » + voitures (modèles Blender)") : fail(c, e); }))
                        // Tramway type Citadis : deux cabines encadrant trois modules.
                        .then(Commands.literal("tram")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.TRAM_CAB, CarType.TRAM_MID, CarType.TRAM_MID, CarType.TRAM_MID, CarType.TRAM_CAB_REAR);
                                    return e == null ? ok(c, "Tramway type Citadis (modèles Blender)") : fail(c, e); }))
                        // Rame RER à deux niveaux : cabine, remorque, cabine arrière.
                        .then(Commands.literal("rer")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.REGIO_CAB, CarType.REGIO_TRAILER, CarType.REGIO_CAB_REAR);
                                    return e == null ? ok(c, "Rame RER à deux niveaux (modèles Blender)") : fail(c, e); }))
                        // Train tunnelier à l'arrêt.
                        .then(Commands.literal("tunnelier")
                                .executes(c -> { String e = mgr().demoConsist(
                                        c.getSource().getPlayerOrException(),
                                        CarType.TUNNEL_BORER, CarType.MATERIAL_CAR, CarType.WORK_LOCO);
                                    return e == null ? ok(c, "Train tunnelier à l'arrêt (modèles Blender)") : fail(c, e); }))
                        // Rame MPL 75 (métro de Lyon) à quai, portes ouvertes.
                        .then(Commands.literal("lyon")
                                .executes(c -> { String e = mgr().demoLyon(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Rame MPL 75 (métro de Lyon) à quai, portes ouvertes") : fail(c, e); }))
                        // Manœuvre un levier.
                        .then(Commands.literal("levier")
                                .executes(c -> { String e = mgr().demoLever(
                                        c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Levier manœuvré") : fail(c, e); }))
                        // Carrefours de démonstration (T, croix, bretelles d'autoroute, fourche).
                        .then(Commands.literal("carrefour")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    String e = rm == null ? "Routes indisponibles" : rm.demoJunctions(
                                            c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Carrefours de démonstration construits (T, croix, bretelles d'autoroute, fourche)") : fail(c, e); }))
                        // Chantier routier + finisseur en mode chantier.
                        .then(Commands.literal("finisseur")
                                .executes(c -> { RoadManager rm = RoadManager.get();
                                    String e = rm == null ? "Routes indisponibles" : rm.demoPaver(
                                            c.getSource().getPlayerOrException());
                                    return e == null ? ok(c, "Chantier routier + finisseur en mode chantier posés") : fail(c, e); }))
                        // Coup de sifflet.
                        .then(Commands.literal("sifflet")
                                .executes(c -> { String e = mgr().demoWhistle();
                                    // Unlike most test subcommands, this one and "remplir" never
                                    // ask for a player, so a console or command-block source can
                                    // run them.
                                    return e == null ? ok(c, "Coup de sifflet") : fail(c, e); })))
                .then(Commands.literal("stats")
                        .executes(c -> ok(c, mgr().stats()))));
    }

    /**
     * Fetches the manager on every call rather than caching it, so each handler uses whatever
     * RailManager.get() currently returns.
     */
    private static fr.beltavan.rail.server.RailManager mgr() {
        return fr.beltavan.rail.server.RailManager.get();
    }

    /** Refus : message au joueur et trace dans le journal du serveur. */
    private static int fail(CommandContext<CommandSourceStack> c, String msg) {
        // The failure message goes to the command source, and the same text is also logged so
        // refusals can be traced on the server.
        c.getSource().sendFailure(Component.literal(msg));
        com.mojang.logging.LogUtils.getLogger().info("[paxrail] commande refusée : {}", msg);
        // A result of 0 tells Brigadier the command did nothing.
        return 0;
    }

    /** Types proposés à la complétion : « voie » (ferré) et les types de route non anciens. */
    private static List<String> mapKinds() {
        // "voie" always comes first, followed by each non-legacy RoadType in enum order.
        // Locale.ROOT keeps the lowercasing independent of the server locale, so mapOrder can map
        // a suggestion back with toUpperCase(Locale.ROOT).
        java.util.List<String> l = new java.util.ArrayList<>(java.util.List.of("voie"));
        for (fr.beltavan.rail.core.RoadType t : fr.beltavan.rail.core.RoadType.values())
            if (!t.legacy) l.add(t.name().toLowerCase(java.util.Locale.ROOT));
        return l;
    }

    /** /trace [devis|commande] <type> x,z … : tracé sur la carte du joueur.
     *  Entre deux points, « tunnel » ou « surface » fixe le contexte du segment
     *  suivant ; « sanstunnel » interdit les tunnels. Seul « commande » confirme. */
    private static int mapOrder(CommandContext<CommandSourceStack> c,
                                boolean confirm) throws CommandSyntaxException {
        // The route is submitted on behalf of this player, and the planner's result messages are
        // later sent to them.
        ServerPlayer p = c.getSource().getPlayerOrException();
        String kind = StringArgumentType.getString(c, "type");
        fr.beltavan.rail.core.RoadType road = null;
        // "voie" selects rail, and road stays null in the request. Any other word is upper-cased
        // and matched to a RoadType; an unknown name or a legacy type is refused, matching what
        // mapKinds offers for completion.
        if (!kind.equals("voie")) {
            try { road = fr.beltavan.rail.core.RoadType.valueOf(kind.toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException e) { return fail(c, "Type inconnu : " + kind); }
            if (road.legacy) return fail(c, "Gabarit ancien, plus proposé");
        }
        // pts holds the points in typed order. spans holds one context code per segment between
        // consecutive points. pending carries the last keyword seen until the next segment is
        // closed.
        java.util.List<int[]> pts = new java.util.ArrayList<>();
        java.util.List<Integer> spans = new java.util.ArrayList<>(); // 0 auto, 1 tunnel, 2 surface
        boolean noTunnels = false;
        int pending = 0;
        // Tokens are separated by any run of whitespace after trimming, so extra spaces between
        // points do not create empty tokens.
        for (String w : StringArgumentType.getString(c, "points").trim().split("\\s+")) {
            String lw = w.toLowerCase(java.util.Locale.ROOT);
            // Keywords are matched case-insensitively. A later keyword overrides an earlier one
            // before the same point, so "tunnel surface" leaves pending at 2. A keyword typed
            // before the first point survives until the second point and applies to the first
            // segment.
            if (lw.equals("tunnel")) { pending = 1; continue; }
            if (lw.equals("surface")) { pending = 2; continue; }
            // "sanstunnel" applies to the whole request wherever it appears, and it does not touch
            // pending.
            if (lw.equals("sanstunnel")) { noTunnels = true; continue; }
            // A point must contain exactly one comma. "10,20,30" and "10" fail the length check;
            // ",5" passes it but then fails parsing.
            String[] xz = w.split(",");
            if (xz.length != 2) return fail(c, "Points : x,z x,z … (mots possibles entre deux points : tunnel, surface ; ou sanstunnel)");
            // Each half is trimmed before parsing, and anything that is not an int, including
            // overflow, ends the command with the offending token quoted.
            try { pts.add(new int[]{Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())}); }
            catch (NumberFormatException e) { return fail(c, "Point illisible : " + w); }
            // Example: "0,0 tunnel 100,0 200,50" gives spans [1] when 100,0 closes the first
            // segment and [1,0] after 200,50, so spans always has one entry fewer than pts.
            if (pts.size() > 1) { spans.add(pending); pending = 0; } // contexte du segment qui vient d'être fermé
        }
        int[] sp = spans.stream().mapToInt(Integer::intValue).toArray();
        // The command does not wait for the result. The callback splits the planner's text on
        // newlines and sends each line to the player, with a gold prefix when good is true and a
        // red one otherwise.
        MapPlanner.submit(p, new MapPlanner.Request(road, pts, sp, noTunnels), confirm, (good, ordered, text, path, marks) -> {
            for (String line : text.split("\n"))
                p.sendSystemMessage(Component.literal((good ? "§6[Tracé] §r" : "§c[Tracé] ") + line));
        });
        // Success here only means the request was submitted; the real outcome arrives later
        // through the callback.
        return ok(c, "Tracé en cours de calcul (relevé du terrain en arrière-plan)…");
    }

    /** Tests autorisés : sans serveur, en monde solo, ou si la configuration
     *  n'est pas chargée ou active TEST_COMMANDS. */
    public static boolean testAllowed(CommandSourceStack s) {
        // A source with no server, or a singleplayer server, always gets the test commands. Used
        // as a requires predicate, a false result hides the test branch from that source entirely.
        var srv = s.getServer();
        if (srv == null || srv.isSingleplayer()) return true;
        // Before the config spec is loaded the tests are allowed; once it is loaded, TEST_COMMANDS
        // decides.
        return !fr.beltavan.rail.RailConfig.SPEC.isLoaded()
                || fr.beltavan.rail.RailConfig.TEST_COMMANDS.get();
    }

    /**
     * The message is built through a supplier, and false means it is not broadcast to other
     * operators.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Reads the "id" string argument, so only handlers whose node defines "id" as a string may
     * call this; an unknown id yields null, which every caller checks.
     */
    private static fr.beltavan.rail.core.RailLine line(CommandContext<CommandSourceStack> c) {
        return mgr().data().lines.get(StringArgumentType.getString(c, "id"));
    }

    /**
     * Creation needs a free id and a player who belongs to a nation. The new line is owned by that
     * nation, and later point and station edits check canManage against it.
     */
    private static int lineCreate(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(c, "id");
        if (mgr().data().lines.containsKey(id)) return fail(c, "La ligne existe déjà");
        String nation = fr.beltavan.rail.api.NationsHook.get().nationOf(p);
        if (nation == null) return fail(c, "Tu n'appartiens à aucune nation");
        fr.beltavan.rail.core.RailLine l = new fr.beltavan.rail.core.RailLine(id, nation);
        mgr().data().lines.put(id, l);
        // The broadcast follows the map insert, so clients receive a line that the server already
        // holds.
        mgr().broadcastLine(l);
        return ok(c, "Ligne " + id + " créée pour " + nation
                + ". Ajoute des points avec /paxrail line point " + id);
    }

    /**
     * Checks run in order: line exists, rights on the line's nation, no train on the line, no
     * station yet. Stations store an arc-length position on the spline, and a new point would
     * reshape the curve under both stations and running trains.
     */
    private static int linePoint(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        fr.beltavan.rail.core.RailLine l = line(c);
        if (l == null) return fail(c, "Ligne inconnue");
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(p, l.nation))
            return fail(c, "Pas autorisé pour cette nation");
        if (mgr().data().trains.values().stream().anyMatch(t -> t.lineId.equals(l.id)))
            return fail(c, "Retire d'abord les trains de cette ligne");
        if (!l.stations.isEmpty()) return fail(c, "Ajoute tous les points AVANT les gares (les gares dépendent de la courbe)");
        // Position du joueur, hauteur arrondie au bloc inférieur.
        Vec3 pos = new Vec3(p.getX(), Math.floor(p.getY()), p.getZ());
        l.addPoint(pos);
        mgr().broadcastLine(l);
        // spline() stays null until the line has enough points to form a curve, and the length
        // suffix is only shown once it exists.
        String len = l.spline() != null ? String.format(" — longueur %.0f blocs",
                l.spline().length()) : "";
        // The reported number is the point count after the add, so the first point reports "Point
        // 1".
        return ok(c, "Point " + l.points.size() + " ajouté" + len);
    }

    /**
     * A station needs a line with a spline and rights on the line's nation; the name argument is
     * greedy and may contain spaces.
     */
    private static int lineStation(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        fr.beltavan.rail.core.RailLine l = line(c);
        if (l == null || l.spline() == null) return fail(c, "Ligne inconnue ou incomplète");
        if (!fr.beltavan.rail.api.NationsHook.get().canManage(p, l.nation))
            return fail(c, "Pas autorisé pour cette nation");
        // nearestS gives the arc-length position on the curve closest to the player. The distance
        // check then compares the player with that curve point in 3D, so height counts toward the
        // 8-block limit.
        double s = l.spline().nearestS(p.position());
        if (l.spline().posAt(s).distanceTo(p.position()) > 8)
            return fail(c, "Place-toi à moins de 8 blocs de la ligne");
        String name = StringArgumentType.getString(c, "name");
        l.addStation(name, s);
        mgr().broadcastLine(l);
        // s is in blocks and is shown divided by 1000 as kilometres, for example s = 2350 prints
        // "km 2.35".
        return ok(c, String.format("Gare « %s » ajoutée au km %.2f", name, s / 1000));
    }

    /** Pose la voie le long du tracé : gravier dessous, rail orienté selon la
     *  tangente, quatre blocs dégagés au-dessus. */
    private static int lineBuild(CommandContext<CommandSourceStack> c) {
        // The build needs a line with a spline and uses the level of the command source, not a
        // level stored on the line.
        RailLine l = line(c);
        if (l == null || l.spline() == null) return fail(c, "Ligne inconnue ou incomplète");
        ServerLevel level = c.getSource().getLevel();
        fr.beltavan.rail.core.Spline sp = l.spline();
        java.util.Set<BlockPos> done = new java.util.HashSet<>();
        int placed = 0, skipped = 0;
        // Échantillonne la courbe tous les 0,5 bloc ; chaque bloc n'est traité qu'une fois.
        for (double s = 0; s <= sp.length(); s += 0.5) {
            Vec3 v = sp.posAt(s);
            // Adding 0.01 to y keeps a curve point sitting at an exact block height from landing
            // in the block below through rounding, for example 63.9999 becomes 64.0099 and maps to
            // block 64.
            BlockPos pos = BlockPos.containing(v.x, v.y + 0.01, v.z);
            // The position enters done before the load check, so an unloaded block is counted in
            // skipped only once.
            if (!done.add(pos)) continue;
            // Chunk non chargé : on saute et on le signale pour que l'opérateur relance sur place.
            if (!level.isLoaded(pos)) { skipped++; continue; }
            Vec3 t = sp.tangentAt(s);
            // atan2(-x, z) turns the horizontal tangent into a yaw in degrees, where (0,0,1) gives
            // 0 and (-1,0,0) gives 90. TrackBlock.angleFromYaw then maps that yaw to the ANGLE
            // property.
            int angle = TrackBlock.angleFromYaw(Math.toDegrees(Math.atan2(-t.x, t.z)));
            // Writes gravel beneath, the oriented track at the curve position and air in the four
            // blocks above, overwriting whatever was there. UPDATE_CLIENTS sends each change to
            // clients without triggering neighbour updates.
            level.setBlock(pos.below(), net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pos, ModBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.ANGLE, angle), Block.UPDATE_CLIENTS);
            for (int h = 1; h <= 4; h++)
                level.setBlock(pos.above(h), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // placed counts block positions written, not samples, so it matches the number of
            // track blocks set.
            placed++;
        }
        // When blocks were skipped, the reply tells the operator to rerun the command near them;
        // rerunning rewrites blocks that were already placed as well.
        return ok(c, placed + " rails posés"
                + (skipped > 0 ? ", " + skipped + " ignorés (chunks non chargés — relance la commande sur place)" : ""));
    }

    /**
     * Removal is done by the manager's removeLine using the line's id; this handler only checks
     * that the line exists.
     */
    private static int lineDelete(CommandContext<CommandSourceStack> c) {
        RailLine l = line(c);
        if (l == null) return fail(c, "Ligne inconnue");
        mgr().removeLine(l.id);
        return ok(c, "Ligne " + l.id + " supprimée (et ses trains)");
    }

    /**
     * One row per line, with a length of 0 when the line has no spline yet.
     */
    private static int lineList(CommandContext<CommandSourceStack> c) {
        StringBuilder sb = new StringBuilder("Lignes :");
        for (RailLine l : mgr().data().lines.values())
            sb.append(String.format("\n- %s [%s] %d pts, %d gares, %.0f blocs",
                    l.id, l.nation, l.points.size(), l.stations.size(),
                    l.spline() != null ? l.spline().length() : 0));
        return ok(c, sb.toString());
    }

    /**
     * freight is 0 when the optional argument is omitted; both counts are limited to 0..8 by their
     * argument types.
     */
    private static int trainSpawn(CommandContext<CommandSourceStack> c, int freight) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String lineId = StringArgumentType.getString(c, "line");
        RailLine l = mgr().data().lines.get(lineId);
        if (l == null) return fail(c, "Ligne inconnue");
        // Rights are checked against the player's own nation, and that nation is the one passed to
        // spawnTrain and reported in the count.
        String nation = fr.beltavan.rail.api.NationsHook.get().nationOf(p);
        if (nation == null || !fr.beltavan.rail.api.NationsHook.get().canManage(p, nation))
            return fail(c, "Pas autorisé");
        // spawnTrain returns null on success or a refusal message. countTrains is read after the
        // spawn, so the new train is included in the total.
        String err = mgr().spawnTrain(lineId, nation,
                IntegerArgumentType.getInteger(c, "wagons"), freight);
        return err != null ? fail(c, err)
                : ok(c, "Train créé sur " + lineId + " (" + mgr().countTrains(nation)
                        + " pour " + nation + ")");
    }

    /**
     * removeTrain returns a non-null value when a train with that id existed; ids below 1 are
     * rejected by the argument type.
     */
    private static int trainRemove(CommandContext<CommandSourceStack> c) {
        return mgr().removeTrain(IntegerArgumentType.getInteger(c, "id")) != null
                ? ok(c, "Train retiré") : fail(c, "Train inconnu");
    }

    /**
     * One row per train: id, line, nation, car count, head position rounded to whole blocks, and
     * phase.
     */
    private static int trainList(CommandContext<CommandSourceStack> c) {
        StringBuilder sb = new StringBuilder("Trains :");
        for (fr.beltavan.rail.core.TrainState t : mgr().data().trains.values())
            sb.append(String.format("\n#%d %s [%s] %d voitures, s=%.0f, %s",
                    t.id, t.lineId, t.nation, t.cars.length, t.head, t.phase));
        return ok(c, sb.toString());
    }
}
