package fr.beltavan.rail.client;

import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TfTrace;
import fr.beltavan.rail.core.TraceAlignment;
import fr.beltavan.rail.core.TrackNet;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.network.MapPlanPayload;
import fr.beltavan.rail.network.MapPlanReplyPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Session de tracé sur la carte + dernière réponse du serveur (devis ou commande). */
public final class MapPlanClient {

    private MapPlanClient() {}

    // ───── état de la session de tracé ─────
    public static int kind = -2;                                // −2 aucun · −1 ferré · ≥0 RoadType
    public static final List<int[]> points = new ArrayList<>(); // (bloc x, z) des points posés
    public static final List<Integer> spans = new ArrayList<>(); // mode de chaque passage (0 auto · 1 tunnel · 2 surface)
    public static boolean noTunnels;                            // « aucun tunnel » : passages auto → surface
    public static byte[] quotedMarks = new byte[0];             // marques de règlement du dernier devis
    public static byte[] orderedMarks = new byte[0];            // marques de règlement de la dernière commande

    // dernier retour serveur
    public static int[] quoted = new int[0];                    // tracé devisé
    public static boolean quoteValid;
    public static int[] ordered = new int[0];                   // dernier tracé commandé

    @Nullable public static Runnable listener;                  // notifié à chaque changement

    public static final double SNAP_END = 12.0;
    public static final double SNAP_SIDE = 6.0;

    public static boolean active() { return kind > -2; }

    public static String label(int k) { return k == -1 ? "Voie ferrée" : RoadType.values()[k].label; }

    // ───── saisie des points ─────

    public static void start(int k, BlockPos p) {
        kind = k;
        points.clear();
        spans.clear();
        noTunnels = false;
        // premier point accroché au réseau existant s'il y en a un à portée
        TraceAlignment.Snap n = netSnap(p.getX() + 0.5, p.getZ() + 0.5);
        points.add(n != null ? new int[]{(int) Math.floor(n.x()), (int) Math.floor(n.z())}
                : new int[]{p.getX(), p.getZ()});
        changed("Tracé « " + label(k) + " » commencé" + (n != null ? " (" + n.why() + ")" : "")
                + " : clic gauche pour poser le tronçon suivant, Retour arrière pour l'annuler, Entrée : devis.");
    }

    /** Points posés, en centres de blocs. */
    static List<double[]> pts() {
        List<double[]> l = new ArrayList<>();
        for (int[] p : points) {
            l.add(new double[]{p[0] + 0.5, p[1] + 0.5});
        }
        return l;
    }

    /** Raccord ferré : bout de voie (réseau, puis chantiers) à moins de 12 blocs, sinon projection
     *  sur une voie à moins de 8 blocs. {@code {x, z, dx, dz}}, direction orientée vers le tracé si
     *  {@code start}, inversée sinon ; null hors voie ferrée ou sans voie proche. */
    @Nullable
    public static double[] railJoin(double x, double z, double ox, double oz, boolean start) {
        if (kind != -1) return null;
        TrackNet net = ClientTrackNet.NET;
        var e = net.endpointNear2D(x, z, 12.0);
        if (e == null) e = ClientTrackNet.PLANS.endpointNear2D(x, z, 12.0);
        if (e != null) {
            Vec3 d = start ? e.into().reverse() : e.into();
            return new double[]{e.pos().x, e.pos().z, d.x, d.z};
        }
        Object[] h = net.nearest2D(x, z, 8.0);
        if (h == null) return null;
        TrackSegment seg = (TrackSegment) h[0];
        Vec3 p = seg.posAt((double) h[1]);
        Vec3 t = seg.tangentAt((double) h[1]);
        double l = Math.hypot(t.x, t.z);
        double tx = t.x / l, tz = t.z / l;
        double dot = (ox - p.x) * tx + (oz - p.z) * tz;   // côté du point suivant
        double ax = dot >= 0 ? tx : -tx, az = dot >= 0 ? tz : -tz;
        return start ? new double[]{p.x, p.z, ax, az} : new double[]{p.x, p.z, -ax, -az};
    }

    /** Direction imposée au prochain tronçon : fin de l'aperçu fixé, sinon voie sous le premier point. */
    @Nullable
    static double[] baseDir() {
        if (fixedPreview != null) return TfTrace.endDir(fixedPreview);
        if (points.size() == 1) {
            int[] a = points.get(0);
            var j = railJoin(a[0] + 0.5, a[1] + 0.5, a[0] + 0.5, a[1] + 0.5, true);
            return j == null || (j[2] == 0 && j[3] == 0) ? null : new double[]{j[2], j[3]};
        }
        return null;
    }

    public static double blocksPerPixel = 1.0;

    /** Raccord de départ du tracé courant (voir {@link #railJoin}). */
    @Nullable public static double[] joinStart;
    /** Raccord de fin du dernier aperçu avec la case survolée. */
    @Nullable public static double[] joinEnd;

    /** Rayons d'accroche élargis selon l'échelle de la carte. */
    static double snapEnd() { return Math.max(12.0, 12.0 * blocksPerPixel); }
    static double snapSide() { return Math.max(6.0, 10.0 * blocksPerPixel); }

    /** Accroche au réseau : bout de voie ou de chantier (distance pondérée par 0.6), retour au
     *  premier point dès trois points posés, sinon point le plus proche sur une voie ; null si rien à portée. */
    @Nullable static TraceAlignment.Snap netSnap(double x, double z) {
        TrackNet[] nets = kind == -1
                ? new TrackNet[]{ClientTrackNet.NET, ClientTrackNet.PLANS}
                : new TrackNet[]{ClientRoads.ROAD_NET, ClientRoads.PLAN_NET};
        TraceAlignment.Snap best = null;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < nets.length; i++) {
            var e = nets[i].endpointNear2D(x, z, snapEnd());
            if (e != null) {
                double d = Math.hypot(e.pos().x - x, e.pos().z - z) * 0.6;
                if (d < bd) {
                    bd = d;
                    best = new TraceAlignment.Snap(e.pos().x, e.pos().z,
                            i == 0 ? "raccord au bout de la voie" : "raccord au bout du chantier");
                }
            }
        }
        if (points.size() >= 3) {   // boucle : retour au premier point
            int[] f = points.get(0);
            double d = Math.hypot(f[0] + 0.5 - x, f[1] + 0.5 - z);
            if (d < snapEnd() && d * 0.6 < bd) {
                bd = d * 0.6;
                best = new TraceAlignment.Snap(f[0] + 0.5, f[1] + 0.5, "retour au départ (boucle)");
            }
        }
        Object[] h = nets[0].nearest2D(x, z, snapSide());
        if (h != null) {
            Vec3 q = ((TrackSegment) h[0]).posAt((double) h[1]);
            double d = Math.hypot(q.x - x, q.z - z);
            if (d < bd) {
                best = new TraceAlignment.Snap(q.x, q.z,
                        kind == -1 ? "aiguillage sur la voie" : "carrefour sur la route");
            }
        }
        return best;
    }

    /**
     * Accroche d'une case : réseau d'abord, sinon alignement sur les points posés.
     * Alt enfoncé ou session inactive : point libre au centre du bloc.
     */
    static TraceAlignment.Snap snapAll(BlockPos p) {
        double x = p.getX() + 0.5, z = p.getZ() + 0.5;
        if (!active() || Screen.hasAltDown()) return new TraceAlignment.Snap(x, z, null);
        TraceAlignment.Snap n = netSnap(x, z);
        if (n != null) return n;
        return TraceAlignment.snap(pts(), x, z, 4.0, baseDir());
    }

    // ───── survol : aperçu continu entre les points posés ─────

    /** Case (bloc) actuellement survolée, après accroche — ajoutée comme dernier point de l'aperçu. */
    @Nullable public static int[] hover;
    /** Libellé de l'accroche courante. */
    @Nullable public static String hoverWhy;
    /** Aperçu = points posés + case survolée. */
    @Nullable public static TraceAlignment.Result preview;
    /** Aperçu = points posés seuls. */
    @Nullable public static TraceAlignment.Result fixedPreview;

    /** Case survolée en position de bloc (y = 64) ; null sans survol. */
    @Nullable public static BlockPos hoverPos() {
        return hover == null ? null : new BlockPos(hover[0], 64, hover[1]);
    }

    /** Met à jour la case survolée ; vrai si l'aperçu a changé. */
    public static boolean hover(@Nullable BlockPos p) {
        if (!active() || p == null) {
            boolean ch = hover != null;
            hover = null;
            hoverWhy = null;
            if (ch) {
                recompute();
            }
            return ch;
        }
        var sn = snapAll(p);
        int[] h = {(int) Math.floor(sn.x()), (int) Math.floor(sn.z())};
        String why = sn.why();
        if (hover != null && hover[0] == h[0] && hover[1] == h[1] && Objects.equals(why, hoverWhy)) {
            return false;   // même case et même accroche : rien à recalculer
        }
        hover = h;
        hoverWhy = why;
        recompute();
        return true;
    }

    /** Recalcule les raccords et les deux aperçus (points posés, puis avec la case survolée). */
    static void recompute() {
        if (!active()) { preview = null; fixedPreview = null; joinEnd = null; joinStart = null; return; }
        double minR = ClientPlanHolos.minRadius(kind);
        fixedPreview = null;

        List<double[]> l = pts();
        joinStart = l.size() >= 2 ? railJoin(l.get(0)[0], l.get(0)[1], l.get(1)[0], l.get(1)[1], true)
                : l.size() == 1 ? railJoin(l.get(0)[0], l.get(0)[1], l.get(0)[0], l.get(0)[1], true) : null;
        fixedPreview = build(l, minR, false);
        // la case survolée ne compte que si elle est à au moins 4 blocs du dernier point
        if (hover != null && (points.isEmpty()
                || Math.hypot(hover[0] - points.get(points.size() - 1)[0],
                              hover[1] - points.get(points.size() - 1)[1]) >= 4)) {
            l.add(new double[]{hover[0] + 0.5, hover[1] + 0.5});
        }
        preview = build(l, minR, true);
    }

    /** Construit un tracé {@link TfTrace} en accrochant ses extrémités aux rails ; {@code withEnd}
     *  accroche aussi la fin et met à jour {@link #joinEnd}. Null sous deux points. */
    @Nullable
    private static TraceAlignment.Result build(List<double[]> l, double minR, boolean withEnd) {
        if (l.size() < 2) return null;
        List<double[]> q = new ArrayList<>();
        for (double[] p : l) q.add(p.clone());
        double[] sd = null, ed = null;
        double[] js = railJoin(q.get(0)[0], q.get(0)[1], q.get(1)[0], q.get(1)[1], true);
        if (js != null) {
            q.get(0)[0] = js[0];
            q.get(0)[1] = js[1];
            sd = new double[]{js[2], js[3]};
        }
        int n = q.size() - 1;
        double[] je = withEnd
                ? railJoin(q.get(n)[0], q.get(n)[1], q.get(n - 1)[0], q.get(n - 1)[1], false) : null;
        if (withEnd) joinEnd = je;
        if (je != null) {
            q.get(n)[0] = je[0];
            q.get(n)[1] = je[1];
            ed = new double[]{je[2], je[3]};
        }
        return TfTrace.build(q, sd, ed, minR, 2.0);
    }

    // ───── actions ─────

    public static void add(BlockPos p) {
        if (!active()) return;
        if (points.size() >= 32) { tell("32 points au maximum", false); return; }
        int[] q = hover != null && hover[0] == p.getX() && hover[1] == p.getZ()
                ? hover.clone() : snapped(p);
        int[] lastP = points.isEmpty() ? null : points.get(points.size() - 1);
        if (lastP != null && Math.hypot(lastP[0] - q[0], lastP[1] - q[1]) < 4) return;
        points.add(q);
        spans.add(0); // le passage se pose en automatique
        changed(null);
    }

    /** Indice du tronçon le plus proche de la case ; -1 sans tronçon. */
    public static int spanNear(BlockPos p) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            double ax = points.get(i)[0], az = points.get(i)[1];
            double bx = points.get(i + 1)[0], bz = points.get(i + 1)[1];
            double dx = bx - ax, dz = bz - az;
            double l2 = dx * dx + dz * dz;
            double t = l2 < 1e-9 ? 0 : Math.max(0, Math.min(1,
                    ((p.getX() - ax) * dx + (p.getZ() - az) * dz) / l2));
            double d = Math.hypot(ax + dx * t - p.getX(), az + dz * t - p.getZ());
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Règle le mode du tronçon (0 auto · 1 tunnel forcé · 2 surface forcée). */
    public static void setSpan(BlockPos p, int mode) {
        int i = spanNear(p);
        if (i < 0) { tell("Ajoute d'abord un deuxième point", false); return; }
        while (spans.size() < points.size() - 1) spans.add(0);
        spans.set(i, mode);
        changed(mode == 1
                ? "Passage " + (i + 1) + " : tunnel imposé (la ligne passe sous le terrain entre ces deux points)"
                : mode == 2
                ? "Passage " + (i + 1) + " : sans tunnel (la ligne reste en surface, en remblai ou en déblai)"
                : "Passage " + (i + 1) + " : automatique (tunnel seulement sous les gros reliefs)");
    }

    public static void toggleNoTunnels() {
        noTunnels = !noTunnels;
        changed(noTunnels
                ? "Aucun tunnel sur ce tracé (sauf passages en tunnel imposé)"
                : "Tunnels automatiques sous les gros reliefs");
    }

    /** Retour arrière : retire le dernier point posé (le premier reste). */
    public static void undo() {
        if (points.size() > 1) {
            points.remove(points.size() - 1);
        }
        while (spans.size() > Math.max(0, points.size() - 1)) spans.remove(spans.size() - 1);
        changed(null);
    }

    /** Annule le tracé et le signale au serveur si connecté. */
    public static void cancel() {
        kind = -2;
        points.clear();
        spans.clear();
        changed("Tracé annulé");
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(
                    new MapPlanPayload(false, -1, new int[0], new byte[0], false));
        }
    }

    /** Demande un devis du tracé au serveur. */
    public static void quote() { send(false); }

    public static void order() {
        if (!quoteValid) { tell("Chiffre d'abord le tracé", false); return; }
        send(true);
    }

    private static void send(boolean confirm) {
        if (!active() || points.size() < 2) { tell("Il faut au moins deux points", false); return; }
        int[] xz = new int[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            xz[2 * i] = points.get(i)[0];
            xz[2 * i + 1] = points.get(i)[1];
        }
        byte[] sp = new byte[points.size() - 1];
        for (int i = 0; i < sp.length && i < spans.size(); i++) sp[i] = (byte) (int) spans.get(i);
        PacketDistributor.sendToServer(new MapPlanPayload(confirm, kind, xz, sp, noTunnels));
        tell(confirm
                ? "Commande envoyée : relevé du terrain et calcul en cours…"
                : "Devis demandé : relevé du terrain et calcul en cours…", true);
    }

    /** Réponse serveur : devis, ou commande qui clôt la session de tracé. */
    public static void onReply(MapPlanReplyPayload r) {
        if (r.ordered()) {
            ordered = r.path();
            orderedMarks = r.marks();
            quoted = new int[0];
            quoteValid = false;
            kind = -2;
            points.clear();
            spans.clear();
            hover = null;
            recompute();
        } else {
            quoted = r.path();
            quotedMarks = r.marks();
            quoteValid = r.ok();
        }
        String[] lines = r.message().split("\n");
        for (int i = 0; i < lines.length; i++) tell(lines[i], r.ok() || i > 0);
        if (listener != null) listener.run();
    }

    // ───── interne ─────

    public static int[] snapped(BlockPos p) { // clic sans survol : mêmes accroches que l'aperçu
        TraceAlignment.Snap s = snapAll(p);
        return new int[]{(int) Math.floor(s.x()), (int) Math.floor(s.z())};
    }

    private static void changed(@Nullable String msg) {
        recompute();
        quoteValid = false;
        quoted = new int[0];
        quotedMarks = new byte[0];
        if (msg != null) tell(msg, true);
        if (listener != null) listener.run();
    }

    private static void tell(String msg, boolean ok) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.displayClientMessage(Component.literal("[Tracé] " + msg)
                .withStyle(ok ? ChatFormatting.GOLD : ChatFormatting.RED), false);
    }
}
