package fr.beltavan.rail.compat.territoires;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.server.RailManager;
import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.fret.FreightCarrier;
import fr.beltavan.territoires.fret.FreightRun;
import fr.beltavan.territoires.fret.FreightService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Fait porter les tournées de fret de territoires par de vrais trains :
 *  prise en charge d'un train à quai, conduite d'arrêt en arrêt, affichage du
 *  chargement sur les wagons, et fin en virtuel si le train disparaît.
 *  Option fret désactivée : le transporteur se comporte comme le transporteur
 *  virtuel.
 */
final class FreightTrains {
    private FreightTrains() {
    }

    /** Distance « pas de route train » entre deux quais. */
    static final double NOT_LINKED = Double.MAX_VALUE;
    /** Plafond de longueur d'une route train cherchée par rail. */
    private static final double MAX_ROUTE = 200_000;

    /* =============================================================== */
    /*  Politique & géométrie                                           */
    /* =============================================================== */

    /** L'option fret par trains est-elle active ? */
    static boolean enabled() {
        return RailConfig.TERR_FREIGHT.get();
    }

    /** @return rayon en blocs autour d'un quai pour y trouver un train ou un
     *  rail. */
    static double radius() {
        return RailConfig.TERR_QUAY_RADIUS.get();
    }

    /** Un wagon compte comme wagon de fret s'il offre un stockage, s'il est de
     *  fret, ou s'il est un plat à conteneurs. */
    static boolean isFreightCar(CarType c) {
        return c.hasStorage() || c == CarType.FREIGHT
                || c == CarType.CTN_FLAT_A || c == CarType.CTN_FLAT_B
                || c == CarType.CTN_FLAT_C;
    }

    /** Les index des wagons de fret du train, dans l'ordre de la rame. */
    static List<Integer> freightCars(TrainState t) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < t.cars.length; i++) {
            if (isFreightCar(t.cars[i])) out.add(i);
        }
        return out;
    }

    /** @return slots par wagon, pris dans la config Territoires. */
    static int slots() {
        return Config.get(Config.WAGON_SLOTS);
    }

    /* =============================================================== */
    /*  Géométrie du wagon                                              */
    /* =============================================================== */

    /** @return distance horizontale du wagon le plus proche du point, parmi
     *  ceux à 8 blocs de hauteur au plus ; {@code Double.MAX_VALUE} si aucun. */
    static double near(RailManager m, TrainState t, BlockPos p) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < t.cars.length; i++) {
            Vec3 c = m.carPos(t, i);
            if (c == null) continue;
            if (Math.abs(c.y - p.getY()) > 8) continue;
            best = Math.min(best, Math.hypot(c.x - (p.getX() + 0.5), c.z - (p.getZ() + 0.5)));
        }
        return best;
    }

    /** Le train est-il à l'arrêt ? */
    static boolean stopped(TrainState t) {
        return t.speed < 0.02;
    }

    /* =============================================================== */
    /*  Résolution quai → train                                         */
    /* =============================================================== */

    /** Le train libre le plus proche du quai, dans le rayon : arrêté, avec
     *  cabine et wagons de fret, appartenant à {@code owner} ou à « admin ».
     *  {@code owner} {@code null} accepte tout train. {@code null} si aucun. */
    @Nullable
    static TrainState trainAtQuay(RailManager m, BlockPos quay, @Nullable String owner) {
        TrainState best = null;
        double bd = radius();
        for (TrainState t : m.allTrains()) {
            if (!t.freightRun.isEmpty()) continue;						// déjà en tournée
            if (!m.hasCab(t)) continue;								// sans cabine
            if (t.speed > 0.05) continue;								// en mouvement
            if (t.phase == TrainState.Phase.RUNNING) continue;				// en service
            if (owner != null && !owner.equals(t.nation) && !"admin".equals(t.nation)) continue;
            if (freightCars(t).isEmpty()) continue;					// aucun wagon de fret
            double d = near(m, t, quay);
            if (d <= bd) {
                bd = d;
                best = t;
            }
        }
        return best;
    }

    /** Le train lié à cette tournée, {@code null} si aucun. */
    @Nullable
    static TrainState bound(RailManager m, UUID run) {
        String id = run.toString();
        for (TrainState t : m.allTrains()) {
            if (id.equals(t.freightRun)) return t;
        }
        return null;
    }

    /** Ramène une position de quai à celle d'une machine : telle quelle si une
     *  machine s'y trouve, sinon l'entrepôt de même x,z, sinon inchangée. */
    static BlockPos resolve(MinecraftServer server, BlockPos p) {
        NationData d = NationData.get(server);
        if (d.machineAt(p.asLong()) != null) return p;				// machine à cette position
        for (Nation n : d.all()) {
            for (Machine mc : n.machines.values()) {
                BlockPos q = BlockPos.of(mc.pos);
                if (mc.type.isWarehouse() && q.getX() == p.getX() && q.getZ() == p.getZ()) {
                    return q;							// entrepôt de même x,z
                }
            }
        }
        return p;
    }

    /** Cache des distances rail : clé « a>b », valeur {distance, expiration}. */
    private static final Map<String, double[]> DIST = new HashMap<>();

    /** Distance par rail entre deux quais résolus (voir {@link #resolve}), mise
     *  en cache 20 s ; {@code Double.MAX_VALUE} sans rail proche d'un quai. */
    static double railDistance(MinecraftServer server, BlockPos a, BlockPos b) {
        RailManager m = RailManager.get();
        if (m == null) return Double.MAX_VALUE;
        BlockPos ra = resolve(server, a);
        BlockPos rb = resolve(server, b);
        String key = ra.asLong() + ">" + rb.asLong();
        long now = System.currentTimeMillis();
        double[] c = DIST.get(key);
        if (c != null && c[1] > now) return c[0];
        Vec3 pa = m.railNear(ra, radius());
        Vec3 pb = m.railNear(rb, radius());
        double d = (pa == null || pb == null)
                ? Double.MAX_VALUE
                : m.railDistance(pa, pb, MAX_ROUTE);
        if (DIST.size() > 4096) DIST.clear();
        DIST.put(key, new double[]{d, now + 20_000});
        return d;
    }

    /** Nom d'arrêt donné au train pour un quai : « Fret &lt;nation&gt; (x, z) ». */
    static String stopName(MinecraftServer server, long pos) {
        Nation n = NationData.get(server).machineOwner(pos);
        BlockPos p = BlockPos.of(pos);
        return "Fret " + (n == null ? "" : n.shortName() + " ") + "(" + p.getX() + ", " + p.getZ() + ")";
    }

    /* =============================================================== */
    /*  Suivi des tournées                                              */
    /* =============================================================== */

    /** 1) libère les trains dont la tournée n'existe plus ; 2) lie un train à
     *  quai à chaque tournée en chargement ; 3) affiche le chargement et conduit
     *  chaque train lié, ou passe par {@link #lost} s'il n'y en a pas. */
    static void tick(MinecraftServer server) {
        RailManager m = RailManager.get();
        if (m == null || !enabled()) return;
        NationData d = NationData.get(server);
        Map<String, FreightRun> runs = new HashMap<>();
        for (FreightRun r : d.runs()) {
            if (!r.ship) runs.put(r.id.toString(), r);
        }
        for (TrainState t : new ArrayList<>(m.allTrains())) {
            if (!t.freightRun.isEmpty() && !runs.containsKey(t.freightRun)) release(m, t);
        }
        long now = System.currentTimeMillis();
        for (FreightRun r : runs.values()) {
            TrainState t = bound(m, r.id);
            if (t == null && r.phase == FreightRun.Phase.CHARGEMENT) {
                Nation owner = d.byId(r.nation);
                t = trainAtQuay(m, BlockPos.of(r.home), owner == null ? null : owner.id.toString());
                if (t != null) {
                    t.freightRun = r.id.toString();
                    LOG.info("[commerce] tournée {} : train #{} ({} wagons)",
                            r.id, t.id, freightCars(t).size());
                }
            }
            if (t == null) {
                lost(server, r, now);
                continue;											// rien à guider (encore / plus)
            }
            LOST.remove(r.id);
            showLoad(m, t, r);
            drive(server, m, t, r);
        }
        LOST.keySet().removeIf(id -> !runs.containsKey(id.toString()));
    }

    /** Vide les indications du train et le détache de sa tournée. */
    private static void release(RailManager m, TrainState t) {
        LOG.info("[commerce] train #{} libéré (tournée {} terminée)", t.id, t.freightRun);
        t.freightRun = "";
        for (int i = 0; i < t.cars.length; i++) m.setFreightLoad(t.id, i, -1f, "");
        m.setFreightGoal(t, null, null);
    }

    /** Donne au train l'arrêt à rejoindre : point de rail près du quai et nom
     *  d'arrêt. */
    private static void goTo(MinecraftServer server, RailManager m, TrainState t, long pos) {
        Vec3 at = m.railNear(BlockPos.of(pos), radius());
        if (at == null) return;
        m.setFreightGoal(t, stopName(server, pos), at);
    }

    /** Conduit le train selon la phase de la tournée ; en manuel, seuls les
     *  arrivées et départs sont constatés. */
    private static void drive(MinecraftServer server, RailManager m, TrainState t, FreightRun r) {
        boolean manual = !r.auto || t.phase == TrainState.Phase.MANUAL;
        double rad = radius();
        switch (r.phase) {
            case CHARGEMENT, DECHARGE_RETOUR -> m.holdTrain(t.id);	// retenu à quai
            case ROUTE -> {
                if (!manual) goTo(server, m, t, r.currentStop());
                if (!stopped(t)) return;					// encore en marche
                if (near(m, t, BlockPos.of(r.currentStop())) <= rad) {
                    arrived(server, t, r, r.currentStop());
                }
            }
            case QUAI -> {
                if (!manual) {
                    m.holdTrain(t.id);							// en auto, retenu à quai
                    return;
                }
                if (t.speed > 0.05 && near(m, t, BlockPos.of(r.currentStop())) > rad + 8) {
                    LOG.info("[commerce] train #{} repart de {} (conduite)",
                            t.id, BlockPos.of(r.currentStop()).toShortString());
                    FreightService.leave(server, r.id);
                }
            }
            case RETOUR -> {
                if (!manual) goTo(server, m, t, r.home);
                if (stopped(t) && near(m, t, BlockPos.of(r.home)) <= rad) {
                    arrived(server, t, r, r.home);
                }
            }
            default -> {
            }
        }
    }

    /** Signale à territoires l'arrivée du train à l'arrêt {@code at}. */
    private static void arrived(MinecraftServer server, TrainState t, FreightRun r, long at) {
        LOG.info("[commerce] train #{} à quai {} ({})", t.id, BlockPos.of(at).toShortString(), r.phase);
        FreightService.arrived(server, r.id, at);
    }

    /** Affiche sur chaque wagon de fret son remplissage (piles / slots) et
     *  l'objet le plus présent dans sa cargaison. */
    private static void showLoad(RailManager m, TrainState t, FreightRun r) {
        List<Integer> fc = freightCars(t);
        float cap = Math.max(1, slots());
        Map<Integer, FreightRun.Wagon> byCar = new HashMap<>();
        for (FreightRun.Wagon w : r.wagons) {
            if (w.index >= 0 && w.index < fc.size()) byCar.put(fc.get(w.index), w);
        }
        for (int car : fc) {
            FreightRun.Wagon w = byCar.get(car);
            if (w == null) {											// wagon sans cargaison
                m.setFreightLoad(t.id, car, 0f, "");
                continue;
            }
            Map<Item, Integer> count = new HashMap<>();
            int stacks = 0;
            for (FreightRun.Cargo c : w.cargo) {
                if (c.stack.isEmpty()) continue;
                stacks++;
                count.merge(c.stack.getItem(), c.stack.getCount(), Integer::sum);
            }
            Item top = count.entrySet().stream().max(
                    Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            m.setFreightLoad(t.id, car, Math.min(1f, stacks / cap),
                    top == null ? "" : BuiltInRegistries.ITEM.getKey(top).toString());
        }
    }

    /* =============================================================== */
    /*  Le train a disparu                                              */
    /* =============================================================== */

    /** Délai sans train avant de finir la tournée en virtuel. */
    private static final long GRACE_MS = 30_000;

    /** Instant où chaque tournée s'est retrouvée sans train. */
    private static final Map<UUID, Long> LOST = new HashMap<>();

    /** Tournée sans train, hors chargement et déchargement : passé le délai de
     *  grâce, elle se termine en virtuel selon ses horaires. */
    private static void lost(MinecraftServer server, FreightRun r, long now) {
        if (r.phase == FreightRun.Phase.CHARGEMENT
                || r.phase == FreightRun.Phase.DECHARGE_RETOUR) {
            return;											// à quai : rien à constater
        }
        long since = LOST.computeIfAbsent(r.id, k -> now);
        if (now - since < GRACE_MS) return;
        if (now - since < GRACE_MS + 1_000) {
            LOG.info("[commerce] tournée {} : plus de train, fin en virtuel", r.id);
        }
        switch (r.phase) {
            case ROUTE -> {
                if (now >= r.legEnd) FreightService.arrived(server, r.id, r.currentStop());
            }
            case QUAI -> {
                if (!r.auto && now >= r.dwellStart + FreightService.dwellMs()) {
                    FreightService.leave(server, r.id);
                }
            }
            case RETOUR -> {
                if (now >= r.legEnd) FreightService.arrived(server, r.id, r.home);
            }
            default -> {
            }
        }
    }

    /* =============================================================== */
    /*  Adapter                                                         */
    /* =============================================================== */

    /** Transporteur virtuel de repli quand l'option est désactivée. */
    private static @Nullable FreightCarrier virtual;

    /** Transporteur de fret par trains pour territoires ; délègue au
     *  transporteur virtuel quand l'option est désactivée. */
    static final class Carrier implements FreightCarrier {
        private static FreightCarrier fallback() {
            if (virtual == null) virtual = FreightCarrier.virtual("Train de fret",
                    Config.get(Config.WAGONS), Config.get(Config.WAGON_SLOTS));
            return virtual;
        }

        @Override
        public List<Integer> wagonsAtQuay(ServerLevel level, BlockPos quay) {
            if (!enabled()) return fallback().wagonsAtQuay(level, quay);
            RailManager m = RailManager.get();
            if (m == null) return List.of();
            Nation owner = NationData.get(level.getServer()).machineOwner(quay.asLong());
            TrainState t = trainAtQuay(m, quay, owner == null ? null : owner.id.toString());
            return t == null ? List.of() : Collections.nCopies(freightCars(t).size(), slots());
        }

        @Override
        public boolean linked(ServerLevel level, BlockPos a, BlockPos b) {
            if (!enabled()) return fallback().linked(level, a, b);
            return railDistance(level.getServer(), a, b) < Double.MAX_VALUE;
        }

        @Override
        public double distance(ServerLevel level, BlockPos a, BlockPos b) {
            if (!enabled()) return fallback().distance(level, a, b);
            double d = railDistance(level.getServer(), a, b);
            // Sans route par rail : distance à vol d'oiseau majorée de 50 %.
            return d < Double.MAX_VALUE ? d : Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()) * 1.5;
        }

        public boolean canDrive() {
            return enabled();
        }

        public boolean reportsArrivals() {
            return enabled();
        }

        public String name() {
            return "Train de fret";
        }
    }

    private static final Logger LOG = LogUtils.getLogger();
}
