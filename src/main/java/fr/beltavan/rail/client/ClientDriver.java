package fr.beltavan.rail.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.beltavan.rail.core.Seats;
import fr.beltavan.rail.core.TrainState;
import fr.beltavan.rail.entity.RoadPaverEntity;
import fr.beltavan.rail.entity.TrainCarEntity;
import fr.beltavan.rail.network.DriverInputPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pilotage côté joueur.
 * <ul>
 *   <li><b>Touches configurables</b> (Options → Contrôles) : inverser le sens,
 *       mode auto/manuel, klaxon, moteur, changement de place.</li>
 *   <li>{@code keyUp}/{@code keyDown} : manipuler la manette ±1
 *       — appui maintenu = auto-répétition. {@code keyJump} :
 *       freinage d'urgence (uniquement dans ce contexte).</li>
 *   <li>HUD latéral gauche : mode, VITESSE en grand, manette colorée, prochain
 *       arrêt. Bandeau de place et réticule de tir au-dessus du viseur.</li>
 * </ul>
 */
public final class ClientDriver {

    public static final String CATEGORY = "key.categories.paxrail";
    public static final KeyMapping REVERSE = new KeyMapping("key.paxrail.reverse",
            InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping MODE = new KeyMapping("key.paxrail.mode",
            InputConstants.Type.KEYSYM, InputConstants.KEY_M, CATEGORY);
    public static final KeyMapping HORN = new KeyMapping("key.paxrail.horn",
            InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);
    public static final KeyMapping ENGINE = new KeyMapping("key.paxrail.engine",
            InputConstants.Type.KEYSYM, InputConstants.KEY_I, CATEGORY);
    public static final KeyMapping SEAT = new KeyMapping("key.paxrail.seat",
            InputConstants.Type.KEYSYM, InputConstants.KEY_V, CATEGORY);

    private static long nextFire;

    private static int upHeld;
    private static int downHeld;
    private static boolean jumpWas;

    private ClientDriver() {}

    /** Véhicule dont le joueur tient la cabine (null si hors conduite). */
    public static TrainCarEntity cab() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null
                && mc.player.getVehicle() instanceof TrainCarEntity t
                && t.cabDirection(mc.player) != 0) {
            return t;
        }
        return null;
    }

    private static void send(int cmd) {
        PacketDistributor.sendToServer(new DriverInputPayload(cmd));
    }

    /** Véhicule rail dans lequel le joueur est monté (null si à pied). */
    public static TrainCarEntity riding() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof TrainCarEntity t ? t : null;
    }

    /** Arme de la place occupée (NONE si place sans tir ou à pied). */
    public static Seats.Weapon weapon() {
        TrainCarEntity t = riding();
        Minecraft mc = Minecraft.getInstance();
        return t == null ? Seats.Weapon.NONE : Seats.weapon(t.carType(), t.seatOf(mc.player));
    }

    /** Clic gauche sur une place armée : annule l'attaque vanilla et le
     *  balancement du bras (le tir part du tick). */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered e) {
        if (e.isAttack() && weapon() != Seats.Weapon.NONE) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    /** Tick client : auto-répétition des commandes manuelles (appui maintenu)
     *  et touches de conduite. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Pilote de la route rase : touche mode dédiée, contrôle au clavier
        // via le tick du véhicule. Bloqué derrière tout écran (pause).
        if (mc.player != null && mc.player.getVehicle() instanceof RoadPaverEntity) {
            if (mc.screen == null) {
                while (MODE.consumeClick()) send(9);
            }
            return;
        }
        TrainCarEntity t = riding();
        if (t != null && mc.screen == null) {
            while (SEAT.consumeClick()) send(7);
            // Tir maintenu : cadence limitée par le cooldown de l'arme.
            Seats.Weapon w = weapon();
            long gameTime = mc.level.getGameTime();
            if (w != Seats.Weapon.NONE
                    && mc.options.keyAttack.isDown() && gameTime >= nextFire) {
                send(8);
                nextFire = gameTime + w.cooldown;
            }
        } else {
            // Touches de place : purgées à pied ou derrière un écran.
            while (SEAT.consumeClick()) {}
        }
        TrainCarEntity t2 = cab();
        if (t2 == null || mc.screen != null) {
            // Purge tant que l'écran est ouvert (sinon les fronts accumulés
            // déclenchent tous d'un coup à la fermeture).
            while (REVERSE.consumeClick()) { }
            while (MODE.consumeClick()) { }
            while (HORN.consumeClick()) { }
            while (ENGINE.consumeClick()) { }
            // Remise à zéro de l'auto-répétition.
            downHeld = 0;
            upHeld = 0;
            jumpWas = false;
            return;
        }
        boolean up = mc.options.keyUp.isDown();
        boolean down = mc.options.keyDown.isDown();
        boolean jump = mc.options.keyJump.isDown();
        upHeld = up ? upHeld + 1 : 0;
        downHeld = down ? downHeld + 1 : 0;
        if (upHeld == 1 || (upHeld > 1 && upHeld % 8 == 0)) send(1);
        if (downHeld == 1 || (downHeld > 1 && downHeld % 8 == 0)) send(2);
        if (jump && !jumpWas) send(3);
        jumpWas = jump;
        while (REVERSE.consumeClick()) send(4);
        while (MODE.consumeClick()) send(5);
        while (HORN.consumeClick()) send(6);
        while (ENGINE.consumeClick()) send(10);
    }

    /** HUD : vitesse en grand, manette, prochain arrêt, bandeau siège. */
    public static void renderHud(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;

        // Place au-dessus du viseur — indépendant de la conduite.
        TrainCarEntity rider = riding();
        if (rider != null) seatHud(g, mc, rider);

        TrainCarEntity t = cab();
        if (t == null) return;
        TrainState st = ClientRailData.state(t.trainId());
        if (st == null) return;

        Font f = mc.font;
        int cabDir = t.cabDirection(mc.player);
        boolean manual = st.phase == TrainState.Phase.MANUAL;
        boolean parked = st.phase == TrainState.Phase.PARKED;

        // --- Panneau latéral ---
        int x = 8, w = 168, h = 92;
        int y = g.guiHeight() / 2 - h / 2;
        g.fill(x, y, x + w, y + h, 0xB0101418);
        g.fill(x, y, x + w, y + 12, parked ? 0xE0505458 : manual ? 0xE0B03A2E : 0xE02E6AB0);
        String header = parked ? "MOTEUR ÉTEINT  ·  " + key(ENGINE) + " : démarrer"
                : manual ? "CONDUITE MANUELLE" : "PILOTE AUTOMATIQUE";
        g.drawString(f, header, x + 5, y + 2, 0xFFFFFFFF, false);

        // Vitesse en grand + vitesse maximale.
        int kmh = ClientRailData.speedKmh(t.trainId());
        int vmax = (int) Math.round(ClientRailData.maxSpeed(t.trainId()) * 72.0);
        g.pose().pushPose();
        g.pose().translate(x + 6, y + 17, 0);
        g.pose().scale(2.0f, 2.0f, 1.0f);
        g.drawString(f, String.valueOf(kmh), 0, 0, 0xFFFFE070, false);
        g.pose().popPose();
        g.drawString(f, "km/h  / " + vmax, x + 8 + f.width(String.valueOf(kmh)) * 2, y + 24,
                0xFFB0B4BA, false);
        // Barre de vitesse (rouge au-delà de 90 % de la vitesse maximale).
        int bw = w - 12;
        g.fill(x + 6, y + 36, x + 6 + bw, y + 39, 0xFF30343A);
        g.fill(x + 6, y + 36, x + 6 + Math.min(bw, bw * kmh / Math.max(1, vmax)), y + 39,
                kmh > vmax * 0.9 ? 0xFFE05040 : 0xFF60C060);

        // --- Manette ---
        String[] lbl = {"U", "F3", "F2", "F1", "0", "T1", "T2", "T3", "T4"};
        int cw = (w - 12) / lbl.length;
        for (int i = 0; i < lbl.length; i++) {
            int v = i - 4;
            boolean cur = manual && st.notch == v;
            int col = v < 0 ? (v == -4 ? 0xFF8A1E1E : 0xFF7A5A20)
                    : v == 0 ? 0xFF505560 : 0xFF2E6A3A;
            int cx = x + 6 + i * cw;
            g.fill(cx, y + 44, cx + cw - 2, y + 56, cur ? (col | 0xFF000000) + 0x303030 : 0x60202428);
            if (cur) g.renderOutline(cx, y + 44, cw - 2, 12, 0xFFFFFFFF);
            g.drawCenteredString(f, lbl[i], cx + (cw - 2) / 2, y + 46, cur ? 0xFFFFFFFF : 0xFF8A9098);
        }
        String sens = st.dir == cabDir ? "▲ marche avant" : "▼ marche arrière";
        g.drawString(f, sens, x + 6, y + 60, st.dir == cabDir ? 0xFF9AE09A : 0xFFE0B060, false);

        // --- Prochain arrêt + avertissement fin de voie ---
        String next = ClientRailData.nextStop(t.trainId());
        double end = ClientRailData.distanceToEnd(t.trainId());
        int nextCol = 0xFFFFA020;
        if (next.isEmpty()) {
            next = "Voie libre";
            nextCol = 0xFF9AE09A;
        }
        if (manual && end >= 0 && end < 250) {
            next = end < 1 ? "■ Heurtoir : fin de la voie"
                    : String.format("⚠ Fin de voie dans %d m", (int) end);
            nextCol = end < 60 ? 0xFFFF5040 : 0xFFFFC040;
        }
        g.drawString(f, f.plainSubstrByWidth(next, w - 12), x + 6, y + 70, nextCol, false);

        String hint = key(mc.options.keyUp) + "/" + key(mc.options.keyDown) + " manip  "
                + key(mc.options.keyJump) + " urg  " + key(REVERSE) + " sens  " + key(MODE)
                + " auto  " + key(ENGINE) + " moteur  " + key(HORN) + " klaxon";
        g.pose().pushPose();
        g.pose().translate(x + 6, y + 81, 0);
        g.pose().scale(0.75f, 0.75f, 1.0f);
        g.drawString(f, f.plainSubstrByWidth(hint, (int) ((w - 12) / 0.75f)), 0, 0, 0xFF8A9098, false);
        g.pose().popPose();
    }

    /** Rôle de la place occupée + rappels clavier, au-dessus du viseur. */
    private static void seatHud(GuiGraphics g, Minecraft mc, TrainCarEntity t) {
        Font f = mc.font;
        int seat = t.seatOf(mc.player);
        String role = Seats.role(t.carType(), seat);
        Seats.Weapon w = Seats.weapon(t.carType(), seat);
        String line2 = key(SEAT) + " : changer de place"
                + (w != Seats.Weapon.NONE ? "   ·   clic gauche : tirer" : "");
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() - 72;
        int bw = Math.max(f.width(role), f.width(line2)) + 12;
        g.fill(x - bw / 2, y, x + bw / 2, y + 24, 0x90101418);
        g.drawCenteredString(f, role, x, y + 3, w != Seats.Weapon.NONE
                ? 0xFFFFC060 : 0xFFE0E4EA);
        g.drawCenteredString(f, line2, x, y + 14, 0xFF9AA0A8);
        if (w != Seats.Weapon.NONE) {
            // Réticule de tir autour du viseur.
            int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
            int col = 0xC0FF4030;
            g.fill(cx - 12, cy, cx - 4, cy + 1, col);
            g.fill(cx + 5, cy, cx + 13, cy + 1, col);
            g.fill(cx, cy - 12, cx + 1, cy - 4, col);
            g.fill(cx, cy + 5, cx + 1, cy + 13, col);
            g.renderOutline(cx - 7, cy - 7, 15, 15, 0x80FF4030);
            g.drawCenteredString(f, w.label, cx, cy + 18, 0xFFFFC060);
        }
    }

    private static String key(KeyMapping m) {
        String s = m.getTranslatedKeyMessage().getString();
        return s.length() > 6 ? s.substring(0, 5) + "." : s;
    }

}
