/*
 * Keeps the live rail network on the server: coupling and uncoupling trains, driver controls, and
 * switching trains in and out of service, all working on the trains, lines and per-car contents
 * held in data. Each car's inventory, cargo tag and fluid tank are stored under carKey(trainId,
 * index), so any change to a train's car order is followed by remapCars to move those entries to
 * their new keys. Live car entities are tracked per train in live and re-set up whenever a train's
 * id or car order changes. After a state change, sendTrain pushes the train to nearby players and
 * data.setDirty marks it for saving.
 */
package fr.beltavan.rail.server;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.api.NationsHook;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.RailLine;
import fr.beltavan.rail.core.Seats;
import fr.beltavan.rail.core.Spline;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.LineSyncPayload;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class RailManager {

    /**
     * Persistent store for trains, lines, car contents and the next train id, shared by every
     * method here.
     */
    private final RailSavedData data;
    /** id train -> ses entités voiture vivantes. */
    private final Map<Integer, TrainCarEntity[]> live = new HashMap<>();
    /**
     * Tick counter that tell compares against Work.nextMsg to space out messages.
     */
    private long ticks;

    /** Progression d'une mission de chantier. */
    private static final class Work { int planId = -1; double progress; long nextMsg; int segs; }

    /**
     * Worksite progress per train id; coupling and uncoupling drop the entries for the trains they
     * change.
     */
    private final Map<Integer, Work> work = new HashMap<>();

    private final Set<Integer> homing = new HashSet<>();
    private final Map<Integer, Long> idleAtEnd = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();
    private int demoTrain = -1;

    /**
     * Sums the item across all containers; pairs with take, which does not report a shortfall, so
     * callers that need all n must check this first.
     */
    private static int count(List<SimpleContainer> boxes, Item item) {
        int n = 0;
        for (SimpleContainer b : boxes) n += b.countItem(item);
        return n;
    }

    /**
     * Removes up to n items, emptying matching stacks in container order; if fewer than n exist it
     * takes what is there and stops. The inner loop ends once n reaches 0, but setChanged still
     * runs on every container, touched or not.
     */
    private static void take(List<SimpleContainer> boxes, Item item, int n) {
        for (SimpleContainer b : boxes) {
            for (int i = 0; i < b.getContainerSize() && n > 0; i++) {
                ItemStack st = b.getItem(i);
                if (st.is(item)) {
                    int k = Math.min(n, st.getCount());
                    st.shrink(k);
                    n -= k;
                }
            }
            b.setChanged();
        }
    }

    /** Message de chantier en actionbar, cadencé (1 s), aux joueurs à bord ou à moins de 32 blocs. */
    private void tell(TrainState t, TrainCarEntity[] cars, Work w, String msg) {
        // Throttle: nextMsg is pushed 20 ticks ahead, so one message per second at most, and calls
        // in between are silently dropped.
        if (ticks < w.nextMsg) return;
        w.nextMsg = ticks + 20;
        // The log fires only when a sent message falls in the first 20 ticks of a 100-tick window,
        // so with the 20-tick throttle the demo train logs about once every five seconds.
        if (t.id == demoTrain && ticks % 100 < 20) LOG.info("[chantier] démo #{} : {}", t.id, msg);
        Component c = Component.literal(msg);
        for (ServerPlayer pl : level().players()) {
            for (TrainCarEntity e : cars) {
                // 1024 is 32 squared, since distanceToSqr returns a squared distance; the break
                // sends the message once per player even when several cars qualify.
                if (e != null && (pl.getVehicle() == e || pl.distanceToSqr(e) < 1024)) {
                    pl.displayClientMessage(c, true);
                    break;
                }
            }
        }
    }

    /** Re-mappe les trois maps de contenu (inventaires, cargos, réservoirs) de clé vers clé. */
    private void remapCars(Map<Long, Long> moves) {
        // Two phases: every source key is removed into these temporary maps before anything is
        // written back. A key can be both a source and a destination (in couple, A's car 0 may
        // move to index nb while A's car nb moves on), so writing directly would overwrite entries
        // that have not moved yet. Keys not in moves stay untouched, and moves must not send two
        // keys to the same destination.
        Map<Long, SimpleContainer> sto = new HashMap<>();
        Map<Long, CompoundTag> cg = new HashMap<>();
        Map<Long, FluidTank> fls = new HashMap<>();
        for (long from : moves.keySet()) {
            SimpleContainer box = data.storage.remove(from);
            if (box != null) sto.put(moves.get(from), box);
            CompoundTag tag = data.cargo.remove(from);
            if (tag != null) cg.put(moves.get(from), tag);
            FluidTank fl = data.fluids.remove(from);
            if (fl != null) fls.put(moves.get(from), fl);
        }
        data.fluids.putAll(fls); data.storage.putAll(sto); data.cargo.putAll(cg);
    }

    /**
     * Décrochage : coupe la rame en deux après la voiture {@code k}. Les voitures 0..k
     * restent au train d'origine, k+1.. deviennent un nouveau train garé sur la même voie,
     * placé (tête + offset) pile où elles étaient.
     * Les clés des contenus (inventaires, cargos, réservoirs) sont ré-indexées.
     * @return null si réussi, sinon un message pour le joueur.
     */
    @Nullable
    public String uncouple(int trainId, int k) {
        TrainState t = data.trains.get(trainId);
        if (t == null) return "Train inconnu";
        // Valid k runs from 0 to cars.length - 2, so both halves get at least one car; e.g. with 5
        // cars k = 1 keeps cars 0 and 1 and splits off 2, 3 and 4.
        if (k < 0 || k >= t.cars.length - 1) return "Pas d'attelage de ce côté (bout du train)";
        if (t.speed > 0.001) return "Arrête d'abord le train";
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return "Train sans voie";
        double gap = params().gap();
        // The id is taken only after every check has passed, so a refused uncouple consumes no
        // train id.
        int nb = data.nextTrainId++;
        CarType[] a = Arrays.copyOfRange(t.cars, 0, k + 1);
        CarType[] b = Arrays.copyOfRange(t.cars, k + 1, t.cars.length);
        // The split-off half gets its own auto-flagged line copying the points, open ends and
        // stations, so it follows the same geometry; couple deletes such auto lines when their
        // train is absorbed.
        RailLine bl = new RailLine("train-" + nb, t.nation);
        bl.auto = true;
        bl.points.addAll(l.points);
        bl.openStart = l.openStart; bl.openEnd = l.openEnd;
        for (RailLine.Station st : l.stations) bl.addStation(st.name(), st.s());
        TrainState tb = new TrainState(nb, bl.id, t.nation, b);
        // Putting the new head where car k+1's centre was makes the parked half appear exactly
        // where its cars stood.
        tb.head = t.head - t.offset(k + 1, gap);
        tb.dir = t.dir;
        tb.phase = TrainState.Phase.PARKED;
        // Ré-indexer les clés des voitures qui passent au nouveau train (k+1.. -> 0..).
        Map<Long, Long> moves = new HashMap<>();
        // Keys shift down by k+1: with k = 1, car 2 of the old train becomes car 0 of train nb.
        for (int i = k + 1; i < t.cars.length; i++)
            moves.put(RailSavedData.carKey(t.id, i), RailSavedData.carKey(nb, i - k - 1));
        remapCars(moves);
        TrainCarEntity[] cars = live.get(t.id);
        if (cars != null) {
            // The entity arrays are split at the same index as the car types, and each moved
            // entity is set up again under the new id and its new index.
            TrainCarEntity[] ca = Arrays.copyOf(cars, k + 1);
            TrainCarEntity[] cb = Arrays.copyOfRange(cars, k + 1, cars.length);
            for (int j = 0; j < cb.length; j++)
                if (cb[j] != null && !cb[j].isRemoved()) cb[j].setup(nb, j, b[j]);
            live.put(t.id, ca); live.put(nb, cb);
        }
        t.cars = a;
        t.phase = TrainState.Phase.PARKED;
        t.speed = 0; t.notch = 0;
        work.remove(t.id);
        data.lines.put(bl.id, bl);
        data.trains.put(nb, tb);
        broadcastLine(bl);
        // On resynchronise les deux trains autour du point de décrochage.
        Vec3 at = l.spline().posAt(t.head);
        sendTrain(t, params(), at, RailConfig.VIEW_DISTANCE.get() + 64);
        sendTrain(tb, params(), at, RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return null;
    }

    /** Bout d'un train : une des deux extrémités de la rame. */
    private record End(TrainState t, boolean front, Vec3 pos) {}

    /** Les deux extrémités (bouts de tête/queue) de la rame, en coordonnées. */
    private List<End> ends(TrainState t) {
        RailLine l = data.lines.get(t.lineId);
        if (l == null || l.spline() == null) return List.of();
        Spline sp = l.spline();
        double gap = params().gap();
        double len = sp.length();
        // Front end is the head plus half of car 0's length, e.g. head 50 with a 10-long car gives
        // 55; the rear end is the last car's centre minus half its length. Both are clamped to the
        // spline's [0, length] range.
        double sF = t.head + t.cars[0].length / 2.0;
        double sR = t.head - t.offset(t.cars.length - 1, gap) - t.cars[t.cars.length - 1].length / 2.0;
        return List.of(
            new End(t, true, sp.posAt(Math.max(0, Math.min(len, sF)))),
            new End(t, false, sp.posAt(Math.max(0, Math.min(len, sR)))));
    }

    /**
     * Attelage : le bout de la voiture {@code carIndex} (0 = tête de la rame,
     * cars.length-1 = queue) s'attelle à un autre train arrêté dont un bout est à moins
     * de 4,5 m. Les deux rames fusionnent, alignées bout-à-bout, le train absorbé
     * disparaît. Les entités vivantes sont retissées.
     * @return null si réussi, sinon un message pour le joueur.
     */
    @Nullable
    public String couple(int trainId, int carIndex) {
        TrainState a = data.trains.get(trainId);
        if (a == null) return "Train inconnu";
        // For a one-car train, 0 and last are the same index, so both of its ends are tried below.
        int last = a.cars.length - 1;
        if (carIndex != 0 && carIndex != last)
            return "Clique sur la voiture de bout de train (sneak + clé) pour atteler";
        if (a.speed > 0.001) return "Arrête d'abord le train";
        // Le meilleur couple (extrémité de notre rame, extrémité d'un autre train).
        End best = null; End mine = null; double bd = 4.5;
        for (End ea : ends(a)) {
            // Keeps only the end matching the clicked car: the front end for car 0, the rear end
            // for the last car.
            if (ea.front() ? carIndex != 0 : carIndex != last) continue;
            for (TrainState b : data.trains.values()) {
                if (b == a) continue;
                for (End eb : ends(b)) {
                    double d = ea.pos().distanceTo(eb.pos());
                    if (d < bd) { bd = d; best = eb; mine = ea; }
                }
            }
        }
        if (best == null) return "Aucun véhicule à atteler à moins de 4 m de ce bout";
        TrainState b = best.t();
        if (b.speed > 0.001) return "L'autre train roule encore";
        // Compatibilité des rames.
        CarType.Family fa = a.cars[0].family(), fb = b.cars[0].family();
        // Same family couples, and CLASSIC couples with anything; two different non-CLASSIC
        // families are refused.
        if (fa != fb && fa != CarType.Family.CLASSIC && fb != CarType.Family.CLASSIC)
            return "Ces deux rames ne s'attellent pas ensemble";
        if (a.cars.length + b.cars.length > 24) return "24 véhicules maximum par train";
        if ((fa == CarType.Family.REGIO || fb == CarType.Family.REGIO)
                && a.cars.length + b.cars.length > 3)
            return "Une rame RER compte 3 voitures au maximum";
        RailLine la = data.lines.get(a.lineId);
        if (la == null || la.spline() == null) return "Train sans voie";
        Spline sp = la.spline();
        // The other train counts as on our track only if its touching end lies within 2.5 blocks
        // of the nearest point on A's spline.
        if (sp.posAt(sp.nearestS(best.pos())).distanceTo(best.pos()) > 2.5)
            return "L'autre train n'est pas sur la même voie";
        // Ordre des voitures de l'autre rame, à partir du bout qui touche la nôtre.
        int nb = b.cars.length;
        int[] order = new int[nb];
        // Front-to-front or rear-to-rear contact means B faces the opposite way to A, so each of
        // its car types is flipped; startAtB0 walks B from the touching end outward.
        boolean flip = mine.front() == best.front();
        boolean startAtB0 = best.front();
        for (int i = 0; i < nb; i++) order[i] = startAtB0 ? i : nb - 1 - i;
        CarType[] merged = new CarType[a.cars.length + nb];
        int[] newIndexOfB = new int[nb];
        int[] newIndexOfA = new int[a.cars.length];
        if (!mine.front()) {
            // Ajout à la queue : [A][B]
            System.arraycopy(a.cars, 0, merged, 0, a.cars.length);
            for (int i = 0; i < a.cars.length; i++) newIndexOfA[i] = i;
            for (int i = 0; i < nb; i++) {
                int bi = order[i];
                merged[a.cars.length + i] = flip ? b.cars[bi].flipped() : b.cars[bi];
                newIndexOfB[bi] = a.cars.length + i;
            }
        } else {
            // Ajout à la tête : [B…][A] (B passe devant, A derrière)
            for (int i = 0; i < nb; i++) {
                int bi = order[i];
                int ni = nb - 1 - i;
                merged[ni] = flip ? b.cars[bi].flipped() : b.cars[bi];
                newIndexOfB[bi] = ni;
            }
            for (int i = 0; i < a.cars.length; i++) {
                merged[nb + i] = a.cars[i];
                newIndexOfA[i] = nb + i;
            }
        }
        // Nouvelle tête : allonger A par l'avant avance la tête de l'offset des voitures de B.
        double gap = params().gap();
        // Adding in front moves the head forward by the offset of A's old car 0, which is now
        // index nb; adding at the tail leaves the head where it was.
        double head = mine.front() ? a.head + TrainState.offset(merged, nb, gap) : a.head;
        // The whole merged train must fit on A's spline: head no further than its length and last
        // car no lower than 0. Every check up to here returns before anything is changed, so a
        // refusal leaves both trains as they were.
        if (head > sp.length() || head - TrainState.offset(merged, merged.length - 1, gap) < 0)
            return "Pas assez de voie pour la rame attelée";
        // Ré-indexer les contenus (inventaires, cargos, réservoirs) des deux rames vers A.
        Map<Long, Long> moves = new HashMap<>();
        // In the tail case A's mapping is the identity; in the head case every A key moves up by
        // nb, which is why remapCars works in two phases.
        for (int i = 0; i < a.cars.length; i++)
            moves.put(RailSavedData.carKey(a.id, i), RailSavedData.carKey(a.id, newIndexOfA[i]));
        for (int i = 0; i < nb; i++)
            moves.put(RailSavedData.carKey(b.id, i), RailSavedData.carKey(a.id, newIndexOfB[i]));
        remapCars(moves);
        // Retisser les entités vivantes des deux rames dans l'ordre fusionné, sous l'id de A.
        TrainCarEntity[] la2 = live.remove(a.id);
        TrainCarEntity[] lb = live.remove(b.id);
        // If neither train had live entities, no entry is created for A.
        if (la2 != null || lb != null) {
            TrainCarEntity[] nl = new TrainCarEntity[merged.length];
            // The bounds checks on both array lengths guard against entity arrays that differ in
            // length from the car lists.
            if (la2 != null) for (int i = 0; i < la2.length && i < a.cars.length; i++) nl[newIndexOfA[i]] = la2[i];
            if (lb != null) for (int i = 0; i < lb.length && i < nb; i++) nl[newIndexOfB[i]] = lb[i];
            for (int i = 0; i < nl.length; i++)
                if (nl[i] != null && !nl[i].isRemoved()) nl[i].setup(a.id, i, merged[i]);
            live.put(a.id, nl);
        }
        a.cars = merged;
        a.head = head;
        a.speed = 0; a.notch = 0;
        a.phase = TrainState.Phase.PARKED;
        data.trains.remove(b.id);
        work.remove(a.id); work.remove(b.id);
        RailLine lbLine = data.lines.get(b.lineId);
        // Only auto lines, such as those made by uncouple, are deleted with the absorbed train; a
        // named line stays.
        if (lbLine != null && lbLine.auto) {
            data.lines.remove(lbLine.id);
            PacketDistributor.sendToAllPlayers(LineSyncPayload.removal(lbLine.id));
        }
        sendTrain(a, params(), sp.posAt(a.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return null;
    }

    /** Sens « cabine » mémorisé par train, détecté au poste de conduite (cabDirection). */
    private final Map<Integer, Integer> senseCab = new HashMap<>();

    /**
     * Saisie de conduite côté serveur. Actions : 1 accélère, 2 freine graduellement,
     * 3 urgence (désengage de l'auto), 4 inverse le sens, 5 bascule auto/manuel, 6 klaxon,
     * 7 change de place, 8 tir, 10 allume ou éteint le moteur.
     * Hors changement de place et tir, seul un joueur au poste de conduite agit.
     */
    public void driverInput(ServerPlayer player, int action) {
        // Seat changes (7) and firing (8) need only a seat in a car; every other action also needs
        // the driver's position and permission over the train's nation.
        if (!(player.getVehicle() instanceof TrainCarEntity e)) return;
        if (action == 7) { // changer de place
            int s = e.switchSeat(player);
            player.displayClientMessage(Component.literal(s < 0
                    ? "Aucune autre place libre dans cette voiture"
                    : "Place : " + Seats.role(e.carType(), s)), true);
            return;
        }
        if (action == 8) { // tir de l'équipage
            WeaponSystem.fire(level(), player, e);
            return;
        }
        int cabDir = e.cabDirection(player); // 0 = pas au poste de conduite
        if (cabDir == 0) return;
        TrainState t = data.trains.get(e.trainId());
        if (t == null) return;
        if (!NationsHook.get().canManage(player, t.nation)) {
            player.displayClientMessage(Component.literal("Ce train appartient à " + t.nation), true);
            return;
        }
        // 0.001 is the same standstill threshold used by couple and uncouple.
        boolean stopped = t.speed < 0.001;
        switch (action) {
            case 5 -> { // bascule auto ↔ manuel
                if (t.phase != TrainState.Phase.MANUAL) {
                    t.phase = TrainState.Phase.MANUAL;
                    t.notch = 0;
                    player.displayClientMessage(Component.literal(
                            "Conduite manuelle : Z/W traction, S frein, Espace urgence"), true);
                } else {
                    // Returning to autopilot sets DWELLING with timer 60 when stopped, or 1 when
                    // moving.
                    t.notch = 0;
                    t.phase = TrainState.Phase.DWELLING;
                    t.timer = stopped ? 60 : 1;
                    player.displayClientMessage(Component.literal(
                            "Pilote automatique : desserte de gare en gare"), true);
                }
            }
            case 3 -> { // urgence
                if (t.phase == TrainState.Phase.PARKED) return;
                t.phase = TrainState.Phase.MANUAL;
                // -4 is the emergency notch; only actions 3 and 10 set it, because gradual braking
                // below stops at -3.
                t.notch = -4;
            }
            case 2 -> { // frein gradué
                if (t.phase == TrainState.Phase.PARKED) return;
                if (t.phase != TrainState.Phase.MANUAL) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                // Each press lowers the notch by one, floored at -3: 2 becomes 1, and -3 stays -3.
                t.notch = Math.max(-3, t.notch - 1);
            }
            case 1 -> {
                if (t.phase == TrainState.Phase.PARKED) {
                    player.displayClientMessage(Component.literal(
                            "Moteur éteint : appuie sur I pour démarrer le train"), true);
                    return;
                }
                boolean takeOver = t.phase != TrainState.Phase.MANUAL;
                if (takeOver) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                // À l'arrêt, le premier cran pris à la reprise en main ou depuis une autre
                // cabine met le train dans le sens de cette cabine.
                if (t.notch <= 0 && stopped
                        && (takeOver || !Integer.valueOf(cabDir).equals(senseCab.get(t.id)))) {
                    t.dir = cabDir;
                }
                senseCab.put(t.id, cabDir);
                // From emergency (-4) one press goes to -3, then each press adds one up to 4: 3
                // becomes 4, and 4 stays 4.
                t.notch = t.notch <= -4 ? -3 : Math.min(4, t.notch + 1);
            }
            case 4 -> { // inverser le sens : à l'arrêt seulement, remet le cran de traction à zéro
                if (!stopped) {
                    player.displayClientMessage(Component.literal(
                            "Arrête le train avant d'inverser le sens"), true);
                    return;
                }
                if (t.phase != TrainState.Phase.MANUAL) { t.phase = TrainState.Phase.MANUAL; t.notch = 0; }
                t.dir = -t.dir;
                // A positive notch is cleared but a braking notch is kept, so the train does not
                // start off in the new direction.
                if (t.notch > 0) t.notch = 0;
                senseCab.put(t.id, cabDir);
                player.displayClientMessage(Component.literal(
                        t.dir == cabDir ? "Sens : marche avant" : "Sens : marche arrière"), true);
            }
            case 6 -> { // klaxon / cloche
                // Chaque famille a son avertisseur : cloche de tram, trompe de fret pour les
                // locos diesel, de chantier et armées, sifflet sinon. Tonalité plus grave
                // pour le TGV, plus aiguë pour RER, métro et Flirt.
                String horn = switch (e.carType().family()) {
                    case TRAM -> "tram_bell";
                    // Inside the non-tram branch the choice goes by car type, not family: the
                    // listed locomotives get the freight horn, all others the loco horn.
                    default -> switch (e.carType()) {
                        case DIESEL, WORK_LOCO, ARM_LOCO -> "horn_freight";
                        default -> "horn_loco";
                    };
                };
                float hp = switch (e.carType().family()) {
                    case TGV -> 0.9f;
                    case REGIO, METRO, FLIRT -> 1.2f;
                    default -> 1f;
                };
                level().playSound(null, e.getX(), e.getY(), e.getZ(),
                    SoundEvent.createVariableRangeEvent(PaxRail.id(horn)), SoundSource.NEUTRAL,
                    0.85f, hp);
                // The horn changes no train state, so it returns before the resync and save below.
                return;
            }
            case 10 -> { // allumage (I) : démarrer le moteur et (ré)entamer le service
                if (t.phase == TrainState.Phase.PARKED) {
                    // A parked work train is started through toggleService, which also records its
                    // home point; any other parked train goes straight to manual driving.
                    if (workDir(t) != 0) { // train de chantier : la remise en service amorce le départ
                        toggleService(t.id);
                        player.displayClientMessage(Component.literal(
                            "Moteur démarré : le train de chantier part vers le chantier"), true);
                    } else { // redémarrage direct en conduite manuelle
                        t.phase = TrainState.Phase.MANUAL; t.notch = 0;
                        player.displayClientMessage(Component.literal(
                            "Moteur démarré : conduite manuelle (Z/W), M pour le pilote automatique"), true);
                    }
                } else if (!stopped) {
                    // Pressing while moving only sets emergency braking; a second press once
                    // stopped parks the train in the final branch.
                    t.phase = TrainState.Phase.MANUAL; t.notch = -4;
                    player.displayClientMessage(Component.literal(
                        "Freinage : le moteur s'éteindra à l'arrêt (appuie de nouveau)"), true);
                } else {
                    t.phase = TrainState.Phase.PARKED; t.notch = 0;
                    player.displayClientMessage(Component.literal("Moteur éteint : train garé"), true);
                }
                data.setDirty();
            }
            // Unknown action codes do nothing and skip the resync.
            default -> {
                return;
            }
        }
        // All state-changing actions end here, sending the updated train to players around its
        // head.
        RailLine l = data.lines.get(t.lineId);
        if (l != null && l.spline() != null)
            sendTrain(t, params(), l.spline().posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
    }

    /** Rame motorisée ? (au moins une voiture avec cabine). */
    public static boolean hasTraction(TrainState t) {
        for (CarType c : t.cars) if (c.hasCab()) return true;
        return false;
    }

    /**
     * Bouton service : garer un train ou le reprendre en pilote automatique.
     * Un train garé sans voiture à cabine ne peut pas être remis en service.
     * @return l'état résultant (true = en service).
     */
    public boolean toggleService(int trainId) {
        TrainState t = data.trains.get(trainId);
        // An unknown train or a parked train with no cab car returns false, which callers read as
        // "not in service".
        if (t == null || (!hasTraction(t) && t.phase == TrainState.Phase.PARKED)) return false;
        if (t.phase == TrainState.Phase.PARKED) {
            t.phase = TrainState.Phase.DWELLING; t.timer = 60;
            // Train de chantier qui repart : son point de départ est mémorisé ici.
            RailLine hl = data.lines.get(t.lineId);
            // For a work train, the head position at restart becomes its home, and its homing and
            // idle-at-end entries are cleared.
            if (workDir(t) != 0 && hl != null && hl.spline() != null) {
                t.home = hl.spline().posAt(t.head);
                homing.remove(t.id); idleAtEnd.remove(t.id);
            }
        } else {
            // Any phase other than PARKED, including a moving manual train, is parked directly.
            t.phase = TrainState.Phase.PARKED;
        }
        RailLine l = data.lines.get(t.lineId);
        if (l != null && l.spline() != null)
            sendTrain(t, params(), l.spline().posAt(t.head), RailConfig.VIEW_DISTANCE.get() + 64);
        data.setDirty();
        return t.phase != TrainState.Phase.PARKED;
    }

    public void removeLine(String id) {
        // Train ids are collected into a list before any removal, so removeTrain never runs while
        // data.trains is being streamed.
        data.trains.values().stream().filter(t -> t.lineId.equals(id)).map(t -> t.id).toList()
            .forEach(this::removeTrain);
        data.lines.remove(id);
        PacketDistributor.sendToAllPlayers(LineSyncPayload.removal(id));
        data.setDirty();
    }
}
