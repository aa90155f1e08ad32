/*
 * Registers a JourneyMap client plugin that draws the rail and road network and the route being
 * traced as polygon overlays on the fullscreen map, and turns map clicks, keys and context-menu
 * picks into calls on MapPlanClient. A plain left click is only remembered at the PRE stage,
 * flagged if a drag follows, and committed on the NeoForge mouse release, preferring the snapped
 * hover point; Shift+click adds a point at once. Mouse moves update the hover point and redraw at
 * most once per 80 ms, and the render hook catches up on owed redraws and rechecks the network
 * every 30 frames. Overlays live in two static lists: NET for the network, rebuilt only when a
 * hash of segment and road ids changes, and DYN for the live trace, rebuilt on each redraw. The
 * toNet flag, true only inside drawNetwork, decides which list show() files each overlay in, and
 * nothing draws until initialize has stored the API.
 */
package fr.beltavan.rail.compat.journeymap;

import com.mojang.logging.LogUtils;

import fr.beltavan.rail.client.ClientPlanHolos;
import fr.beltavan.rail.client.ClientRoads;
import fr.beltavan.rail.client.ClientTrackNet;
import fr.beltavan.rail.client.MapPlanClient;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TraceAlignment;
import fr.beltavan.rail.core.TrackSegment;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.FullscreenEventRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Carte JourneyMap (API 2.0) : trace le RÉSEAU validé (voies + routes) et son
 * tracé en cours, plus la saisie de ce tracé au clic sur la carte fullscreen.
 * Tout côté client ; ces overlays ne sont jamais envoyés au serveur. 2D (vue
 * plan) : le Y affiché est indicatif.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class PaxJourneyMap implements IClientPlugin {
    /**
     * Set once by initialize; redraw returns early and hud skips the network refresh while it is
     * still null.
     */
    private static IClientAPI api;

    /** Saisie de tracé par simple clic : le point est posé au RELÂCHE, et un
     *  glisser (drag) est ignoré. */
    @Nullable private static BlockPos pendingClick; // position saisie au clic gauche
    /**
     * Set by the drag event only while a click is pending, reset by each new click; released drops
     * the pending point when it is set.
     */
    private static boolean dragged;
    /** Aperçu live : souris redessinée max ~12×/s. */
    private static long lastRedraw;
    /**
     * True when the hover point changed but the redraw was held back by the 80 ms limit; move or
     * hud clears it when they finally redraw.
     */
    private static boolean pending;

    /**
     * The same id is used as the key of every event subscription and as the mod id of every
     * overlay.
     */
    @Override public String getModId() { return "paxrail"; }

    @Override
    public void initialize(IClientAPI client) {
        // Stored before the listeners are wired, so a redraw fired by MapPlanClient or by any
        // event already finds the API.
        api = client;
        // Redessine la carte quand le tracé change
        MapPlanClient.listener = PaxJourneyMap::redraw;
        FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT
                .subscribe("paxrail", PaxJourneyMap::menu);
        // Tracé : Maj+clic = ajout de point, DRAG = annulation du clic
        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT
                .subscribe("paxrail", PaxJourneyMap::click);
        FullscreenEventRegistry.FULLSCREEN_MAP_MOVE_EVENT
                .subscribe("paxrail", PaxJourneyMap::move);
        FullscreenEventRegistry.FULLSCREEN_MAP_DRAG_EVENT
                .subscribe("paxrail", e -> { if (pendingClick != null) dragged = true; });
        // These two come from NeoForge screen events, not JourneyMap, so they fire on every
        // screen; both handlers filter with onMap.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(PaxJourneyMap::released);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(PaxJourneyMap::key);
        FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT
                .subscribe("paxrail", PaxJourneyMap::hud);
        LogUtils.getLogger().info("[carte] JourneyMap : tracé des voies et routes sur la carte activé");
    }

    /** Tracé carte : SHIFT + clic gauche ajoute un point tout de suite ; un
     *  clic gauche simple est retenu et posé au relâche. */
    private static void click(FullscreenMapEvent.ClickEvent e) {
        // Only the left button (0) counts, and only while a trace is being drawn.
        if (!MapPlanClient.active() || e.getButton() != 0) return;
        // Only the PRE stage is handled, so a click that also reports later stages adds at most
        // one point.
        if (e.getStage() != FullscreenMapEvent.Stage.PRE) return;
        if (Screen.hasShiftDown()) {
            // Ajout immédiat
            MapPlanClient.add(e.getLocation());
            // The click is consumed only when the event allows it; the point has been added either
            // way.
            if (e.isCancellable()) e.cancel();
            return;
        }
        // A plain click is not cancelled: it is only remembered, and released decides on the
        // button release whether it becomes a point.
        pendingClick = e.getLocation();
        dragged = false;
    }

    private static boolean onMap(Screen screen) {
        // The screen is recognised by its class-name prefix, because the NeoForge events only hand
        // over a plain Screen.
        return screen != null && screen.getClass().getName().startsWith("journeymap.client.ui.fullscreen");
    }

    /** Pose du point au RELÂCHE du clic, sauf si la souris a bougé (drag). */
    private static void released(ScreenEvent.MouseButtonReleased.Post e) {
        if (e.getButton() != 0 || pendingClick == null) return;
        BlockPos p = pendingClick;
        // Cleared before the checks below, so a rejected click can never be committed by a later
        // release.
        pendingClick = null;
        // A drag, a release on another screen or a trace ended in the meantime all discard the
        // point.
        if (dragged || !onMap(e.getScreen()) || !MapPlanClient.active()) return;
        // Point aimanté déjà calculé par move() : réutilisé tel quel.
        MapPlanClient.add(MapPlanClient.hoverPos() != null ? MapPlanClient.hoverPos() : p);
    }

    /** Clavier du mode tracé, UNIQUEMENT sur l'écran carte. Consomme ce qu'il
     *  gère. */
    private static void key(ScreenEvent.KeyPressed.Pre e) {
        if (!onMap(e.getScreen()) || !MapPlanClient.active()) return;
        int k = e.getKeyCode();
        boolean ctrl = Screen.hasControlDown();
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE
                || (ctrl && k == org.lwjgl.glfw.GLFW.GLFW_KEY_Z)) {
            // With more than one point, Backspace or Ctrl+Z removes the last one; with one point
            // or none the whole trace is cancelled instead.
            if (MapPlanClient.points.size() > 1) MapPlanClient.undo();
            else MapPlanClient.cancel();
            // Cancelling the event keeps the map screen from also acting on a key the trace has
            // used.
            e.setCanceled(true);
        } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) {
            MapPlanClient.cancel();
            e.setCanceled(true);
        } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                || k == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            // Entrée : DEVIS puis COMMANDE au 2e appui.
            if (MapPlanClient.quoteValid) MapPlanClient.order();
            else MapPlanClient.quote();
            e.setCanceled(true);
        }
    }

    // ---- Rendu du réseau + tracé en cours -------------------------------------

    private static final java.util.List<PolygonOverlay> DYN = new java.util.ArrayList<>();
    /** Overlays du réseau persistant, séparés du tracé vivant (DYN). */
    private static final java.util.List<PolygonOverlay> NET = new java.util.ArrayList<>();
    /**
     * Hash of the network last drawn; it differs from 17, the hash of an empty network, so even an
     * empty first call goes through.
     */
    private static long netKey = Long.MIN_VALUE;
    /**
     * Render-frame counter used by hud to recheck the network every 30th frame.
     */
    private static int frames;

    // ---- Palette de la carte ----
    private static final int C_POINTS   = 0xFFE040;  // points posés : jaune
    /**
     * Colours are 24-bit RGB: opacity is set apart in ShapeProperties, and hud adds full alpha
     * only for its text.
     */
    private static final int C_FORCE_TUNNEL = 0xB070FF; // passage imposé en tunnel : violet clair
    private static final int C_SURFACE  = 0x60C0FF;  // passage imposé sans tunnel : bleu clair
    private static final int C_OPEN     = 0xFF8020;  // orange
    private static final int C_TUNNEL   = 0x9040E0;  // passage en tunnel : violet
    private static final int C_BRIDGE   = 0x30B0E0;  // passage en pont/viaduc : bleu
    private static final int C_ORDERED  = 0x40D040;  // tracé COMMANDÉ : vert vif
    private static final int C_ORDERED_TUNNEL = 0x207850; // commandé en tunnel : vert sombre
    private static final int C_HOVER    = 0x60F0FF;  // point aimanté : cyan
    private static final int C_TIGHT    = 0xFF3030;  // virage trop serré : rouge
    private static final int C_GUIDE    = 0xFFFFFF;  // trait guide vers la souris
    /**
     * Network colours: built rail light grey, built roads grey, rail and roads under construction
     * amber.
     */
    private static final int C_NET_RAIL = 0xE8E8E8;
    private static final int C_NET_ROAD = 0xA0A0A0;
    private static final int C_NET_PLAN = 0xC08040;
    private static final int C_JOIN     = 0x40FFA0;  // raccord au réseau : vert

  /**
   * Reset in a finally block, so an exception while drawing the network cannot leave later
   * live-trace overlays filed in NET.
   */
  private static boolean toNet; // route les nouveaux overlays vers NET au lieu de DYN

  private static void move(FullscreenMapEvent.MouseMoveEvent e) {
        // Outside trace mode a hover point left over from the last trace is cleared once and the
        // map redrawn to erase it.
        if (!MapPlanClient.active()) {
            // Hors mode tracé : effacer l'aperçu resté affiché
            if (MapPlanClient.hover != null) { MapPlanClient.hover(null); redraw(); }
            return;
        }
        // A true result from hover marks a redraw as owed; the redraw itself waits for the 80 ms
        // limit below.
        if (MapPlanClient.hover(e.getLocation())) pending = true;
        // Bornage client : un redraw max toutes les 80 ms.
        long now = System.currentTimeMillis();
        // Example: last redraw at 1000 ms, a move at 1050 gives 50, not over 80, so only pending
        // stays set; a move at 1081 redraws; if the mouse stops at 1050, hud does the owed redraw.
        if (pending && now - lastRedraw > 80) { pending = false; lastRedraw = now; redraw(); }
    }

    private static void hud(FullscreenRenderEvent e) {
        // Every 30th frame the network hash is checked; drawNetwork returns at once when nothing
        // changed.
        if (++frames % 30 == 0 && api != null) drawNetwork(api, false);
        // Échelle de la carte (blocs/pixel).
        try {
            // blockSize is read as pixels per block, so blocks per pixel is its inverse; the 1e-6
            // guard avoids dividing by zero.
            double bs = e.getFullscreen().getUiState().blockSize;
            if (bs > 1e-6) MapPlanClient.blocksPerPixel = 1.0 / bs;
        } catch (Exception ignored) {}
        if (!MapPlanClient.active()) return;
        if (pending && System.currentTimeMillis() - lastRedraw > 80) {      // rattrapage si la souris se tait
            pending = false; lastRedraw = System.currentTimeMillis(); redraw();
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = e.getGraphics();
        java.util.List<String> lines = new java.util.ArrayList<>();
        java.util.List<Integer> colors = new java.util.ArrayList<>();
        // Points and the hover position are [x, z] arrays in block coordinates.
        java.util.List<int[]> pts = MapPlanClient.points;
        int[] h = MapPlanClient.hover;
        TraceAlignment.Result pv = MapPlanClient.preview;
        // The minimum radius is only used to word the too-tight message.
        double minR = ClientPlanHolos.minRadius(MapPlanClient.kind);

        lines.add(MapPlanClient.label(MapPlanClient.kind) + " · "
                + pts.size() + " point" + (pts.size() > 1 ? "s" : ""));
        colors.add(C_POINTS);
        if (h != null && !pts.isEmpty()) {
            int[] last = pts.get(pts.size() - 1);
            // Horizontal distance from the last placed point to the hover point: last (0, 0) and
            // hover (30, 40) give "+ 50 m".
            double leg = Math.hypot(h[0] - last[0], h[1] - last[1]);
            String s = String.format("+ %.0f m", leg);
            if (MapPlanClient.hoverWhy != null) s += "  ⇢ " + MapPlanClient.hoverWhy;
            lines.add(s);
            // Cyan when the hover point was snapped and carries a reason, white otherwise.
            colors.add(MapPlanClient.hoverWhy != null ? 0x7FF5FF : 0xFFFFFF);
            if (pv != null) {
                for (TraceAlignment.Curve c : pv.curves()) {
                    // Only the curve whose pi equals the last placed point's index is reported; a
                    // too-tight one over 150° is worded as a U-turn.
                    if (c.pi() == pts.size() - 1) {
                        lines.add(String.format("virage %.0f° · rayon %.0f m · ≈ %d km/h %s",
                                c.deflectionDeg(), c.radius(),
                                fr.beltavan.rail.core.TfTrace.speed(c.radius()),
                                c.tooTight() ? (c.deflectionDeg() > 150 ? "✖ demi-tour"
                                        : "✖ trop serré (min " + Math.round(minR) + ")") : "✔"));
                        colors.add(c.tooTight() ? 0xFF5050 : 0x80FF80);
                    }
                }
            }
        }
        if (pv != null) {
            double ppm = ClientPlanHolos.pricePerMeter(MapPlanClient.kind);
            // Cost is length times the per-metre price of the kind; for rail (negative kind) a
            // piece count of ceil(length / 2) is added, e.g. 101 m gives 51.
            lines.add(String.format("total %.0f m · ≈ %s pax%s", pv.length(), money(pv.length() * ppm),
                    MapPlanClient.kind < 0 ? String.format(" · %d voies", (int) Math.ceil(pv.length() / 2.0)) : ""));
            colors.add(0xDDDDDD);
            // All too-tight curves of the preview are counted, not just the one at the last point.
            long tight = pv.curves().stream().filter(TraceAlignment.Curve::tooTight).count();
            if (tight > 0) {
                lines.add(tight + " virage(s) à revoir en rouge (trop serré ou demi-tour) : écarte les points");
                colors.add(0xFF5050);
            }
        }
        // Network join hints are only shown for rail (kind -1).
        if (MapPlanClient.kind == -1) {
            if (MapPlanClient.joinStart != null) { lines.add("départ raccordé au réseau ✔"); colors.add(C_JOIN); }
            else if (!pts.isEmpty()) { lines.add("départ non raccordé : commence sur une voie (trait clair)"); colors.add(0xFFB040); }
            if (MapPlanClient.joinEnd != null && h != null) { lines.add("⇢ arrivée raccordée à la voie"); colors.add(C_JOIN); }
        }
        lines.add("clic : poser · Retour arr. : annuler le tronçon · Suppr : tout annuler");
        colors.add(0x909090);
        lines.add(MapPlanClient.quoteValid ? "Entrée : COMMANDER (payé par l'État)" : "Entrée : devis · Alt : sans aimant");
        colors.add(0x909090);

        // Box width comes from the widest line, with 10 px per line and a 3 px margin painted
        // before the text.
        int x = 34, y = 34, w = 0;
        for (String l : lines) w = Math.max(w, mc.font.width(l));
        g.pose().pushPose();
        // The z translation lifts the box and text above what the map has drawn.
        g.pose().translate(0, 0, 400);
        g.fill(x - 3, y - 3, x + w + 3, y + lines.size() * 10 + 1, 0xC0101018);
        for (int i = 0; i < lines.size(); i++)
            g.drawString(mc.font, lines.get(i), x, y + i * 10, 0xFF000000 | colors.get(i), false);
        g.pose().popPose();
    }

    private static String money(double v) {
        // Grouping uses ROOT commas, then swaps them for spaces: 1234567.4 becomes "1 234 567".
        return String.format(java.util.Locale.ROOT, "%,.0f", v).replace(',', ' ');
    }

    /** Menu contextuel de la carte : démarrage d'un tracé, ou actions sur le
     *  tracé en cours (doublon des raccourcis Maj+clic / Entrée). */
    private static void menu(journeymap.api.v2.client.event.PopupMenuEvent.FullscreenPopupMenuEvent e) {
        journeymap.api.v2.client.fullscreen.ModPopupMenu m = e.getPopupMenu();
        // Outside trace mode the menu only offers to start a trace here: rail as kind -1, each
        // non-legacy road type by its ordinal.
        if (!MapPlanClient.active()) {
            ModPopupMenu sub = m.createSubItemList("Tracer d'ici (Pax Imperia)");
            sub.addMenuItem("Voie ferrée", p -> MapPlanClient.start(-1, p));
            for (RoadType t : RoadType.values()) {
                if (t.legacy) continue;
                // t is a fresh loop variable on each pass, so each item starts its own road type.
                sub.addMenuItem(t.label, p -> MapPlanClient.start(t.ordinal(), p));
            }
            return;
        }
        ModPopupMenu sub = m.createSubItemList("Tracé en cours (" + MapPlanClient.points.size() + " points)");
        sub.addMenuItem("Ajouter un point ici", MapPlanClient::add);
        sub.addMenuItem("Retirer le dernier point", p -> MapPlanClient.undo());
        // Span options need at least two points, i.e. at least one span; setSpan codes 1 (forced
        // tunnel), 2 (surface) and 0 (automatic) are read back by passColor.
        if (MapPlanClient.points.size() >= 2) {
            ModPopupMenu tun = sub.createSubItemList("Passage le plus proche…");
            tun.addMenuItem("Tunnel imposé ici", p -> MapPlanClient.setSpan(p, 1));
            tun.addMenuItem("Sans tunnel ici (en surface)", p -> MapPlanClient.setSpan(p, 2));
            tun.addMenuItem("Automatique (tunnel sous les gros reliefs)", p -> MapPlanClient.setSpan(p, 0));
            sub.addMenuItem(MapPlanClient.noTunnels ? "Autoriser les tunnels automatiques"
                    : "Aucun tunnel sur ce tracé", p -> MapPlanClient.toggleNoTunnels());
        }
        sub.addMenuItem("Devis", p -> MapPlanClient.quote());
        // Ordering is only offered once the current quote is valid, matching the Enter key.
        if (MapPlanClient.quoteValid) sub.addMenuItem("Commander (payé par l'État)", p -> MapPlanClient.order());
        sub.addMenuItem("Annuler", p -> MapPlanClient.cancel());
    }

    /** Couleur d'un échantillon selon son passage, en aperçu d'édition. */
    private static int passColor(double[] q, int fixedPass) {
        // The third component of a preview sample is the index of the pass (span) it belongs to.
        int pass = (int) q[2];
        // Passes from fixedPass on lead to the mouse: with 3 placed points fixedPass is 2, passes
        // 0 and 1 join placed points and pass 2 is drawn cyan.
        if (pass >= fixedPass) return C_HOVER;
        // A pass with no entry in spans counts as automatic (0) and is drawn yellow.
        int mode = pass < MapPlanClient.spans.size() ? MapPlanClient.spans.get(pass) : 0;
        return mode == 1 ? C_FORCE_TUNNEL : mode == 2 ? C_SURFACE : C_POINTS;
    }

    /** Tracé en cours de saisie : points d'ancrage + aperçu (couleur par passage,
     *  cercles rouges sur les virages trop serrés) + trait guide vers la souris. */
    static void redraw() {
        IClientAPI client = api;
        if (client == null) return;
        // Old live overlays are removed from the map before the list is emptied, or they would
        // stay on screen with no handle left.
        for (PolygonOverlay o : DYN) client.remove(o);
        DYN.clear();
        // Not forced, so the network is only rebuilt when its id hash has changed.
        drawNetwork(client, false);
        java.util.List<int[]> pts = MapPlanClient.points;
        TraceAlignment.Result pv = MapPlanClient.preview;

        // The editing preview is drawn only while there is no quote of at least two points (four
        // ints).
        if (pv != null && MapPlanClient.quoted.length < 4) {
            java.util.List<double[]> sm = pv.samples();
            // Clamped to 0 so an empty point list still gives a valid index.
            int fixedPass = Math.max(0, pts.size() - 1);
            // Aperçu : une polyligne par section de même couleur
            int start = 0;
            // The loop runs one past the end so the last section is flushed; each section ends on
            // the first sample of the next, so colours join without a gap.
            for (int i = 1; i <= sm.size(); i++) {
                if (i >= sm.size() || passColor(sm.get(i), fixedPass) != passColor(sm.get(start), fixedPass)) {
                    // Example: colours Y Y C: at i=2 samples 0..2 go out yellow; at i=3 the single
                    // sample 2 is passed to line, which draws nothing under two points.
                    int end = Math.min(sm.size() - 1, i);
                    int[] xz = new int[(end - start + 1) * 2];
                    for (int k = start; k <= end; k++) {
                        xz[2 * (k - start)] = (int) Math.floor(sm.get(k)[0]);
                        xz[2 * (k - start) + 1] = (int) Math.floor(sm.get(k)[1]);
                    }
                    int c = passColor(sm.get(start), fixedPass);
                    // Placed and mouse passes are drawn thin (1.5), forced tunnel and surface
                    // passes wider (3).
                    line(client, xz, c, c == C_POINTS || c == C_HOVER ? 1.5f : 3f,
                            c == C_HOVER ? "Aperçu vers la souris" : c == C_FORCE_TUNNEL ? "Passage en tunnel imposé"
                            : c == C_SURFACE ? "Passage sans tunnel" : "Tracé en cours");
                    start = i;
                }
            }
            // Virages trop serrés : cercle rouge sur la pointe
            for (TraceAlignment.Curve cv : pv.curves()) {
                if (!cv.tooTight()) continue;
                // The ring radius is the curve radius clamped to 6..40 blocks, so huge or tiny
                // radii stay readable.
                int r = (int) Math.max(6, Math.min(40, cv.radius()));
                ring(client, (int) cv.x(), (int) cv.z(), r, C_TIGHT,
                        "Virage trop serré : rayon " + Math.round(cv.radius()) + " m");
            }
            // Trait guide du prochain segment vers la souris
            int[] h = MapPlanClient.hover;
            // The guide is drawn only when the hover point was snapped for a reason.
            if (h != null && MapPlanClient.hoverWhy != null && !pts.isEmpty()) {
                int[] last = pts.get(pts.size() - 1);
                double dx = h[0] - last[0], dz = h[1] - last[1];
                double l = Math.hypot(dx, dz);
                if (l > 1) {
                    // The guide runs from the last point past the mouse to max(2 × distance, 300)
                    // blocks: 50 blocks away gives 300, 200 away gives 400.
                    int[] xz = { last[0], last[1], (int) (last[0] + dx / l * Math.max(l * 2, 300)),
                            (int) (last[1] + dz / l * Math.max(l * 2, 300)) };
                    line(client, xz, C_GUIDE, 0.5f, "Guide : " + MapPlanClient.hoverWhy);
                }
            }
        }

        // Points posés : carrés.
        for (int[] p : pts) square(client, p[0], p[1], C_POINTS);

        // Raccords au réseau (départ/arrivée).
        for (double[] j : new double[][] { MapPlanClient.joinStart, MapPlanClient.joinEnd }) {
            // Start and end joins get a ring of radius 6 at their floored x and z.
            if (j != null) ring(client, (int) Math.floor(j[0]), (int) Math.floor(j[1]), 6, C_JOIN, "Raccord au réseau");
        }

        // Point aimanté (suit la souris)
        if (MapPlanClient.hover != null)
            square(client, MapPlanClient.hover[0], MapPlanClient.hover[1],
                    MapPlanClient.hoverWhy != null ? C_HOVER : C_GUIDE);

        // Largeur selon le type de tracé (demi-largeur de la route, 2 pour la voie).
        float w = MapPlanClient.kind >= 0
                ? (float) RoadType.values()[MapPlanClient.kind].halfWidth() : 2f;
        // Devis et tracé commandé : couleur par marque (surface / tunnel / pont).
        if (MapPlanClient.quoted.length >= 4)
            runs(client, MapPlanClient.quoted, MapPlanClient.quotedMarks, w,
                    new int[]{ 0xFF8020, C_TUNNEL, C_BRIDGE },
                    new String[]{ "Devis : " + MapPlanClient.label(Math.max(-1, MapPlanClient.kind)),
                            "Devis : tunnel (tunnelier nécessaire)", "Devis : pont / viaduc" });
        // The ordered trace keeps a fixed width of 2.5 whatever the kind, with tunnel runs in dark
        // green.
        if (MapPlanClient.ordered.length >= 4)
            runs(client, MapPlanClient.ordered, MapPlanClient.orderedMarks, 2.5f,
                    new int[]{ C_ORDERED, C_ORDERED_TUNNEL, C_ORDERED }, // vert vif / sombre = tunnel
                    new String[]{ "Tracé commandé", "Tracé commandé : tunnel", "Tracé commandé : pont / viaduc" });
    }

    /** Dessine une base en LIGNES DE COULEUR PAR MARQUE (0 surface / 1 tunnel /
     *  2 pont) ; sans marques valides, une seule ligne. */
    private static void runs(IClientAPI client, int[] xz, byte[] marks, float width,
            int[] colors, String[] titles) {
        // xz holds n points as x, z pairs.
        int n = xz.length / 2;
        // Marks are only used when there is exactly one per point; otherwise the whole base is one
        // line in the first colour and title.
        if (marks == null || marks.length != n) {
            line(client, xz, colors[0], width, titles[0]); return;
        }
        int start = 0;
        for (int i = 1; i <= n; i++) {
            // Same run splitting as in redraw: each run ends on the first point of the next so
            // runs join.
            if (i >= n || marks[i] != marks[start]) {
                int end = Math.min(n - 1, i);
                // Copies points start..end inclusive, hence the exclusive bound 2 * end + 2.
                int[] part = java.util.Arrays.copyOfRange(xz, 2 * start, 2 * end + 2);
                // Marks outside 0..2 are clamped to the nearest colour instead of indexing out of
                // range.
                int m = Math.max(0, Math.min(2, marks[start]));
                // Runs of a single point (fewer than four ints) are skipped.
                if (part.length >= 4)
                    line(client, part, colors[m], m == 1 ? width + 1.5f : width, titles[m]);
                start = i;
            }
        }
    }

    /** Polyligne large : polygone de demi-largeur max(1,5 ; width) blocs. */
    private static void line(IClientAPI client, int[] xz, int color, float width, String title) {
        int n = xz.length / 2;
        // A polyline needs two points; anything shorter draws nothing.
        if (n < 2) return;
        double half = Math.max(1.5, width);
        java.util.List<BlockPos> left = new java.util.ArrayList<>();
        java.util.List<BlockPos> right = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Direction at each point comes from its neighbours (i-1, i+1); the two ends use the
            // one neighbour they have.
            int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
            double dx = xz[2 * i1] - xz[2 * i0], dz = xz[2 * i1 + 1] - xz[2 * i0 + 1];
            double l = Math.hypot(dx, dz);
            // Coincident neighbours would divide by zero, so an arbitrary x direction is used.
            if (l < 1e-6) { dx = 1; dz = 0; l = 1; }
            // The direction turned 90° and scaled to half: direction (1, 0) with half 2 gives the
            // offset (0, 2).
            double nx = -dz / l * half, nz = dx / l * half;
            // Y is fixed at 70 since the map is a 2D plan view.
            left.add(new BlockPos((int) Math.round(xz[2 * i] + nx), 70, (int) Math.round(xz[2 * i + 1] + nz)));
            right.add(new BlockPos((int) Math.round(xz[2 * i] - nx), 70, (int) Math.round(xz[2 * i + 1] - nz)));
        }
        // The right edge is reversed so the outline goes out along one side and back along the
        // other, closing the ribbon.
        java.util.Collections.reverse(right);
        left.addAll(right);
        show(client, new MapPolygon(left),
                new ShapeProperties().setStrokeColor(color).setStrokeOpacity(1f).setStrokeWidth(2f)
                        .setFillColor(color).setFillOpacity(0.7f), title);
    }

    /**
     * An 8 by 8 block square centred on the point, outlined in dark grey.
     */
    private static void square(IClientAPI client, int x, int z, int color) {
        java.util.List<BlockPos> v = java.util.List.of(
                new BlockPos(x - 4, 70, z - 4), new BlockPos(x + 4, 70, z - 4),
                new BlockPos(x + 4, 70, z + 4), new BlockPos(x - 4, 70, z + 4));
        show(client, new MapPolygon(v),
                new ShapeProperties().setStrokeColor(0x202020).setStrokeWidth(3f)
                        .setFillColor(color).setFillOpacity(0.9f), "Point du tracé");
    }

    private static void ring(IClientAPI client, int x, int z, int r, int color, String title) {
        java.util.List<BlockPos> v = new java.util.ArrayList<>();
        // 24 vertices, one every 15° (π/12), approximate the circle.
        for (int k = 0; k < 24; k++) {
            v.add(new BlockPos((int) Math.round(x + r * Math.cos(k * Math.PI / 12)), 70,
                    (int) Math.round(z + r * Math.sin(k * Math.PI / 12))));
        }
        show(client, new MapPolygon(v),
                new ShapeProperties().setStrokeColor(color).setStrokeOpacity(1f).setStrokeWidth(3f)
                        .setFillColor(color).setFillOpacity(0.25f), title);
    }

    private static void show(IClientAPI client, MapPolygon poly, ShapeProperties sp, String title) {
        // Overlays are always placed in the Overworld.
        PolygonOverlay o = new PolygonOverlay("paxrail", Level.OVERWORLD, sp, poly);
        // Groupe séparé pour le réseau et pour le tracé vivant.
        o.setOverlayGroupName(toNet ? "Réseau Pax Imperia" : "Tracés Pax Imperia");
        o.setTitle(title);
        // The overlay is added to a list only once shown, so the removal loops only touch overlays
        // on the map; a failed show is dropped.
        try { client.show(o); (toNet ? NET : DYN).add(o); } catch (Exception ignored) {}
    }

    /** Réseau persistant : voies (clair), routes (gris), chantiers (ambre).
     *  Ignoré si rien n'a changé, sauf si force. */
   static void drawNetwork(IClientAPI client, boolean force) {
        // The hash mixes ids in iteration order with a different multiplier per collection, so
        // adding or removing a segment or road changes it; geometry changed under the same ids
        // goes unseen unless force is set.
        long key = 17;
        for (TrackSegment sg : ClientTrackNet.NET.segments.values()) key = key * 31 + sg.id;
        for (TrackSegment sg : ClientTrackNet.PLANS.segments.values()) key = key * 37 + sg.id;
        for (RoadPlan r : ClientRoads.ROADS.values()) key = key * 41 + r.id();
        for (RoadPlan r : ClientRoads.PLANS.values()) key = key * 43 + r.id();
        if (!force && key == netKey) return;
        netKey = key;
        // Old network overlays are removed from the map before the list is emptied.
        for (PolygonOverlay o : NET) client.remove(o);
        NET.clear();
        // From here on show() files every overlay in NET.
        toNet = true;
        try {
            for (TrackSegment sg : ClientTrackNet.NET.segments.values()) seg(client, sg, C_NET_RAIL, 1.2f, "Voie ferrée");
            for (TrackSegment sg : ClientTrackNet.PLANS.segments.values()) seg(client, sg, C_NET_PLAN, 1.2f, "Voie en chantier");
            for (RoadPlan r : ClientRoads.ROADS.values()) seg(client, r.seg, C_NET_ROAD, (float) r.type.halfWidth(), r.type.label);
            for (RoadPlan r : ClientRoads.PLANS.values()) seg(client, r.seg, C_NET_PLAN, (float) r.type.halfWidth(), "Route en chantier");
        } finally {
            toNet = false;
        }
    }

    private static void seg(IClientAPI client, TrackSegment sg, int color, float width, String title) {
        double len = sg.length();
        // Sampled about every 6 blocks with at least two intervals: length 20 gives ceil(3.33) = 4
        // intervals, so 5 points.
        int n = Math.max(2, (int) Math.ceil(len / 6.0));
        int[] xz = new int[(n + 1) * 2];
        for (int k = 0; k <= n; k++) {
            net.minecraft.world.phys.Vec3 q = sg.posAt(len * k / n);
            xz[2 * k] = (int) Math.floor(q.x);
            xz[2 * k + 1] = (int) Math.floor(q.z);
        }
        line(client, xz, color, width, title);
    }
}
