package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

/**
 * FLIRT (voiture d'extrémité et voiture intermédiaire).
 * Valeurs en mètres, convention de la classe (y = hauteur, z = longueur, centrée).
 */
final class FlirtModels {

  private FlirtModels() {
  }

  // Constantes géométriques et chemises locales partagées entre l'extrémité et la voiture intermédiaire.
  static final double FLOOR = 0.80;
  static final double PODIUM = 1.15;
  static final double NOSE = 10.20;      // sommet du capot de la cabine
  static final double CAB_BACK = 8.25;   // limite habitacle / cabine
  static final double WIN_Y0 = 1.55;   // bandeau de fenêtres
  static final double WIN_Y1 = 2.62;
  static final double DOOR_Y0 = 0.80;
  static final double DOOR_Y1 = 2.82;    // hauteur de passage

  /** Fenêtres de la voiture d'extrémité (z0,z1). */
  static final double[][] CAB_WINS = {{-5.6, -4.1}, {-3.8, -1.2}, {2.8, 5.0}, {5.3, 7.4}};
  /** Fenêtres de la voiture intermédiaire (z0,z1). */
  static final double[][] MID_WINS = {{-6.6, -4.3}, {-4.0, -1.0}, {1.0, 4.0}, {4.3, 6.6}};

  /**
   * Demi-section extérieure du caisson. x = ½ largeur (≤ 1,44), y = hauteur.
   */
  static final CarModels.Profile SHELL = new CarModels.Profile(new double[][]{
      {1.44, 1.05}, {1.44, 1.40}, {1.44, 2.00}, {1.44, 2.60}, {1.43, 3.00}, {1.40, 3.30},
      {1.36, 3.55}, {1.26, 3.68}, {1.08, 3.79}, {0.82, 3.86}, {0.45, 3.90}, {0.00, 3.91}
  }, 6);

  /** Demi-section extérieure complète, bas de caisse inclus. */
  static final CarModels.Profile SHELL_FULL = new CarModels.Profile(new double[][]{
      {1.34, 0.60}, {1.42, 0.68}, {1.44, 0.85}, {1.44, 1.40}, {1.44, 2.00}, {1.44, 2.60}, {1.43, 3.00}, {1.40, 3.30},
      {1.36, 3.55}, {1.26, 3.68}, {1.08, 3.79}, {0.82, 3.86}, {0.45, 3.90}, {0.00, 3.91}
  }, 8);

  /** Demi-section intérieure. */
  static final CarModels.Profile LINER = new CarModels.Profile(new double[][]{
      {1.34, 0.8}, {1.36, 0.9}, {1.36, 1.55}, {1.36, 2.62}, {1.35, 3.00}, {1.30, 3.20},
      {1.15, 3.30}, {0.85, 3.37}, {0.45, 3.40}, {0.00, 3.41}
  }, 5);
  /** Demi-section intérieure de la cabine de conduite. */
  static final CarModels.Profile CAB_LINER = new CarModels.Profile(new double[][]{
      {1.34, 1.15}, {1.36, 1.25}, {1.36, 2.20}, {1.36, 3.00}, {1.30, 3.20},
      {1.15, 3.32}, {0.85, 3.39}, {0.45, 3.42}, {0.00, 3.43}
  }, 4);

  /**
   * Profil du bec de la cabine : z de la face avant en fonction de x et de la hauteur y.
   */
  static double nose(double x, double y) {
    // par tranches de hauteur : bas du bec, renflement, pare-brise incliné, arrondi du toit
    double surplomb;
    if (y < 1.15) {
      surplomb = NOSE - 0.18 * Math.pow((1.15 - y) / 0.55, 2.0);
    } else if (y < 1.95) {
      surplomb = NOSE - 0.30 * Math.pow((y - 1.15) / 0.80, 2.0);
    } else if (y < 3.25) {
      surplomb = (NOSE - 0.30) - 0.80 * (y - 1.95) / 1.30
          - 0.06 * Math.sin(Math.PI * (y - 1.95) / 1.30);
    } else {
      surplomb = 9.10 - 0.62 * Math.pow((y - 3.25) / 0.66, 1.5);
    }
    // recul progressif vers les côtés
    double halfX = Math.abs(x);
    double u = CarModels.clamp01((halfX - 0.55) / 0.89);
    return surplomb - 0.65 * Math.pow(u, 1.6);
  }

  static CarModel cab() {
    return build(true);
  }

  static CarModel mid() {
    return build(false);
  }

  static CarModel build(boolean cab) {
    CarType type = cab ? CarType.FLIRT_CAB : CarType.FLIRT_MID;
    double piv = type.bogieHalf;
    // extrémité : la caisse s'arrête au bec ; intermédiaire : cloisons aux deux bouts
    double zFront = cab ? NOSE : piv - 0.05;
    double zRear = -(piv - 0.05);
    double[][] wins = cab ? CAB_WINS : MID_WINS;
    double door0 = cab ? 1.35 : -0.65;
    double door1 = cab ? 2.65 : 0.65;
    float[] sideL = cab ? Atlas.FLIRT_CAB_SIDE : Atlas.FLIRT_MID_SIDE;
    float[] sideR = cab ? Atlas.FLIRT_CAB_SIDE_R : Atlas.FLIRT_MID_SIDE;
    double zt0 = -piv;          // étendue de la texture de toiture
    double zt1 = cab ? NOSE : piv;

    CarModel model = new CarModel((float) piv, (float) type.wheelRadius);
    CarModel.Kit kit = new CarModel.Kit(model);
    MeshBuilder far = kit.body(0);
    MeshBuilder near = kit.body(1);
    MeshBuilder in = kit.body(2);
    MeshBuilder glowIn = kit.glow(2);

    /* ---------------- caisson ---------------- */
    DoubleBinaryOperator front = cab ? FlirtModels::nose : (x, y) -> zFront;
    CarModels.shellLR(far, SHELL, front, (x, y) -> zRear, sideL, sideR, 0.60, 3.55, Atlas.ROOF, zt0, zt1, false, 2.2);
    // bandeaux latéraux pleins du bas de caisse, zone basse entre les bogies
    CarModels.sidePanel(far, 1.44, -(piv - 1.95), piv - 1.95, 0.60, 1.05, sideL, sideR, zt0, zt1, 0.60, 3.55);

    // dessous de la zone basse et plancher au-dessus des bogies
    double bellyZ = -(piv - 1.95);
    double bellyZ2 = piv - (cab ? 1.95 : 1.95);
    far.box(-1.44, 0.60, bellyZ, 1.44, 1.05, bellyZ2, Atlas.UNDER, null,
        Atlas.DARKMETAL, Atlas.DARKMETAL, null, null);
    far.box(-1.40, 1.04, zRear + 0.05, 1.40, 1.05, zFront - (cab ? 1.0 : 0.05),
        Atlas.UNDER, null, null, null, null, null);

    // lisières métalliques sombres au-dessus des bogies
    for (int side : new int[]{1, -1}) {
      for (double[] zz : cab ? new double[][]{{zRear, bellyZ}, {bellyZ2, 8.85}}
          : new double[][]{{zRear, bellyZ}, {bellyZ2, zFront}}) {
        near.box(Math.min(side * 1.40, side * 1.44), 0.90, zz[0], Math.max(side * 1.40, side * 1.44), 1.05,
            zz[1], Atlas.DARKMETAL);
      }
    }

    /* ---------------- cloisons d'extrémité ---------------- */
    for (int end : cab ? new int[]{-1} : new int[]{1, -1}) {
      double z0 = end * (piv - 0.05);
      CarModels.endWall(far, SHELL_FULL, z0, end, Atlas.FLIRT_END);
      // encadrement en caoutchouc de l'intercirculation + seuil
      double za = Math.min(z0, end * piv), zb = Math.max(z0, end * piv);
      for (int side : new int[]{1, -1}) {
        far.box(Math.min(side * 0.95, side * 1.06), 0.80, za, Math.max(side * 0.95, side * 1.06), 2.98, zb, Atlas.RUBBER);
      }
      far.box(-1.06, 2.95, za, 1.06, 3.06, zb, Atlas.RUBBER);
      far.box(-0.95, 0.76, za, 0.95, 0.80, zb, Atlas.DARKMETAL, Atlas.REGIO_FLOOR, null, null, null, null);
    }

    if (cab) {
      /* ---------------- face avant de la cabine ---------------- */
      CarModels.frontSurface(far, SHELL_FULL, FlirtModels::nose, 1, Atlas.FLIRT_FRONT, false, 0.0,
          1.44, 0.60, 3.90, 18);

      // fond sous le bec : polygone entre la courbe du bec et z = 8,85
      List<float[]> under = new ArrayList<>(), uu = new ArrayList<>();
      for (int j = 0; j <= 8; j++) {
        double x = -1.34 + 2.68 * j / 8;
        under.add(MeshBuilder.p(x, 0.60, nose(x, 0.60)));
        uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 0.0));
      }
      for (int j = 8; j >= 0; j--) {
        double x = -1.34 + 2.68 * j / 8;
        under.add(MeshBuilder.p(x, 0.60, 8.85));
        uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 1.0));
      }
      far.polygon(under, uu, 0f, -1f, 0f);

      // bandeau latéral bas sous la cabine
      CarModels.sidePanel(far, 1.44, 8.85, 9.4, 0.60, 1.05, sideL, sideR, zt0, zt1, 0.60, 3.55);
      // jupe sombre sous le bec, par tranches de 0,20 m suivant la courbe
      for (int j = 0; j < 10; j++) {
        double xa = -1.0 + 0.20 * j, xb = xa + 0.20, xm = (xa + xb) / 2;
        double zt = nose(xm, 0.62) - 0.04;
        near.extrudeX(List.of(
            new double[]{zt - 0.30, 0.30}, new double[]{zt - 0.02, 0.30},
            new double[]{zt + 0.06, 0.40}, new double[]{zt, 0.62}, new double[]{zt - 0.30, 0.62}
        ), xa, xb, Atlas.DARKMETAL, Atlas.DARKMETAL);
      }
      Cabs.autoCoupler(far, near, 10.0, 10.45, 0.8, 1);

      // feux bas gauche et droit, dans un boîtier noir
      for (int side : new int[]{1, -1}) {
        double x = side * 0.82, y = 1.42, z = nose(x, y);
        near.push().translate(x, y, z); near.box(-0.30, -0.07, -0.15, 0.30, 0.07, 0.01, Atlas.BLACK); near.pop();
        CarModels.lampDisc(kit, x - side * 0.14, y, z + 0.02, 1, true, 0.055);
        CarModels.lampDisc(kit, x + side * 0.16, y, z + 0.02, 1, false, 0.045);
      }
      // feu haut central
      CarModels.lampDisc(kit, 0.0, 3.55, nose(0.0, 3.55) + 0.02, 1, true, 0.050);
      // essuie-glace
      near.rod(-0.55, 2.00, nose(-0.55, 2.00) + 0.02, 0.05, 3.00, nose(0.05, 3.00) + 0.02, 0.012, Atlas.BLACK);

      /* ---- fenêtre latérale de la cabine ---- */
      for (int side : new int[]{1, -1}) {
        CarModels.windowFrame(near, side, 1.36, 1.445, 8.35, 9.05, 1.75, 2.75);
      }
      Cabs.Spec spec = new Cabs.Spec(CAB_LINER, SHELL_FULL, FlirtModels::nose, CAB_BACK, NOSE, Atlas.FLIRT_CAB_WALL,
          PODIUM, 3.20, Atlas.FLIRT_FRONT_IN, Atlas.CAB_BACK, 1.15, 9.05, 8.65, new double[]{0.0}, 1.44, 0.6, 3.9, 18);
      Cabs.cab(kit, in, glowIn, spec, 1);
      // afficheur de destination derrière le pare-brise
      kit.display(0f, 3.33f, (float) (nose(0.0, 3.33) + 0.012), 0f, 0f, 0.0055f, 140f, 2, 0xFFFF_A020);
    }

    /* ---------------- portes d'accès à deux vantaux ---------------- */
    double dzc = (door0 + door1) / 2;
    for (int side : new int[]{1, -1}) {
      for (int leaf : new int[]{-1, 1}) {
        MeshBuilder d = new MeshBuilder();
        double za = dzc, zb = dzc + leaf * 0.65;
        double x0 = side * 1.442, x1 = side * 1.460;
        d.box(Math.min(x0, x1), DOOR_Y0, Math.min(za, zb), Math.max(x0, x1), DOOR_Y1, Math.max(za, zb),
            Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.RUBBER, Atlas.RUBBER,
            side > 0 ? Atlas.FLIRT_DOOR_IN : Atlas.FLIRT_DOOR,
            side > 0 ? Atlas.FLIRT_DOOR : Atlas.FLIRT_DOOR_IN);
        kit.door(d, (float) (leaf * 0.62), (float) (side * 0.06));
      }
      near.box(Math.min(side * 1.30, side * 1.52), 0.74, door0, Math.max(side * 1.30, side * 1.52), DOOR_Y0, door1, Atlas.STEP);
      // bouton d'ouverture lumineux à côté de la porte
      MeshBuilder btn = new MeshBuilder();
      btn.box(Math.min(side * 1.44, side * 1.47), 1.25, door1 + 0.08, Math.max(side * 1.44, side * 1.47), 1.37, door1 + 0.20, Atlas.LED_GREEN);
      kit.add(btn).glow = true;
      // fenêtres latérales
      for (double[] w : wins) {
        CarModels.windowFrame(near, side, 1.36, 1.445, w[0], w[1], WIN_Y0, WIN_Y1);
      }
    }

    /* ---------------- toiture : équipements ---------------- */
    far.box(-1.10, 3.86, zRear + 0.4, 1.10, 3.98, cab ? 8.0 : zFront - 0.4, Atlas.ROOF);
    if (cab) {
      // caisson d'équipements de toiture
      far.box(-0.85, 3.96, 3.20, 0.85, 4.20, 6.20,
          Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
      // deux ventilateurs sur le dessus (disque noir + hélice)
      for (double z : new double[]{4.0, 5.4}) {
        near.cylY(0, 4.205, z, 0.30, 0.01, 16, Atlas.BLACK, Atlas.FAN);
      }
      // second caisson de toiture, plus bas
      far.box(-0.80, 3.96, -5.6, 0.80, 4.16, -2.4, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
      // deux cylindres à l'avant du toit
      for (int side : new int[]{1, -1}) {
        near.cylZ(side * 0.45, 3.86, 8.6, 0.05, 0.25, 8, Atlas.DARKMETAL, Atlas.BLACK);
      }
    } else {
      CarModels.pantograph(far, near, 2.0, 1, 3.98);
      // caisson de toiture
      far.box(-0.85, 3.96, -6.2, 0.85, 4.20, -3.2, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
      // deux ventilateurs sur le caisson
      for (double z : new double[]{-5.6, -3.8}) {
        near.cylY(0, 4.205, z, 0.30, 0.01, 16, Atlas.BLACK, Atlas.FAN);
      }
      // isolateurs de la ligne de toiture
      for (double z : new double[]{4.3, 6.0}) {
        CarModels.insulator(near, 0, 3.98, z, 0.18);
      }
      // barre de toit au-dessus des isolateurs
      near.rod(0, 4.16, 2.8, 0, 4.16, 6.0, 0.022, Atlas.METAL);
      // boîtier de toit
      far.box(-0.70, 3.96, 4.6, 0.70, 4.18, 6.6, Atlas.DARKMETAL);
    }
    // caisson d'équipements sous le plancher bas
    far.box(-1.10, 0.48, bellyZ + 0.6, 1.10, 0.60, bellyZ2 - 0.6, Atlas.DARKMETAL);

    /* ---------------- aménagement intérieur ---------------- */
    double zIn1 = cab ? CAB_BACK : zFront - 0.02, zIn0 = zRear + 0.02;
    CarModels.shell2(in, LINER, (x, y) -> zIn1, (x, y) -> zIn0,
        cab ? Atlas.FLIRT_WALL_CAB : Atlas.FLIRT_WALL_MID,
        FLOOR, 3.20, Atlas.CEILING, zt0, zt1, true, 2.0);
    if (cab) {
      CarModels.endWall(in, CAB_LINER, 8.24, -1, Atlas.COACH_END_IN);
    }
    in.box(-1.35, FLOOR - 0.05, bellyZ, 1.35, FLOOR, bellyZ2,
        null, Atlas.REGIO_FLOOR, null, null, null, null);
    double[][] podiums = cab ? new double[][]{{zIn0, bellyZ}, {bellyZ2, CAB_BACK}}
        : new double[][]{{zIn0, bellyZ}, {bellyZ2, zIn1}};
    for (double[] pd : podiums) {
      double pa = pd[0], pb = pd[1];
      boolean rear = pb <= bellyZ + 1e-6;
      double pRamp = 0.45, r0 = rear ? pb - pRamp : pa, r1 = rear ? pb : pa + pRamp;
      // podium au-dessus des bogies, avec rampe d'accès côté zone basse
      in.box(-1.35, FLOOR, Math.min(pa, pb), 1.35, PODIUM, Math.max(pa, pb), Atlas.STEP,
          Atlas.REGIO_FLOOR, Atlas.STEP, Atlas.STEP, null, null);
      in.box(-0.45, FLOOR, r0, 0.45, 0.975, r1, Atlas.STEP, Atlas.YELLOW,
          Atlas.STEP, Atlas.STEP, Atlas.STEP, Atlas.STEP);
      // sièges seulement sur les podiums assez longs
      double zc = (pa + pb) / 2;
      if (Math.abs(pb - pa) > 1.6) {
        for (int side : new int[]{1, -1}) {
          CarModels.doubleSeat(in, side * 0.78, PODIUM, zc - 0.50, false, -side, Atlas.FLIRT_SEAT);
          CarModels.doubleSeat(in, side * 0.78, PODIUM, zc + 0.50, true, side, Atlas.FLIRT_SEAT);
        }
      }
    }
    double[] bays = cab ? new double[]{-3.75, -1.55, 4.05} : new double[]{-4.4, -2.2, 2.2, 4.4};
    for (double zc : bays) {
      for (int side : new int[]{1, -1}) {
        CarModels.doubleSeat(in, side * 0.78, FLOOR, zc - 0.52, false, -side, Atlas.FLIRT_SEAT);
        CarModels.doubleSeat(in, side * 0.78, FLOOR, zc + 0.52, true, side, Atlas.FLIRT_SEAT);
      }
    }
    for (int side : new int[]{1, -1}) {
      // barres de maintien verticales de part et d'autre des portes, bande jaune au seuil
      in.cylY(side * 0.50, 2.05, door0 - 0.25, 0.022, 2.5, 8, Atlas.YELLOW, Atlas.YELLOW);
      in.cylY(side * 0.50, 2.05, door1 + 0.25, 0.022, 2.5, 8, Atlas.YELLOW, Atlas.YELLOW);
      in.box(Math.min(side * 1.05, side * 1.34), DOOR_Y0, door0, Math.max(side * 1.05, side * 1.34),
          0.804, door1, Atlas.YELLOW);
      // main courante longitudinale sous le plafond
      in.rod(side * 0.95, 3.00, zIn0 + 0.3, side * 0.95, 3.00, zIn1 - 0.3, 0.018, Atlas.METAL);
      // bandeau lumineux du plafond
      double x0 = side * 0.40, x1 = side * 0.58;
      glowIn.quad(MeshBuilder.p(x0, 3.385, zIn0 + 0.3), MeshBuilder.p(x1, 3.385, zIn0 + 0.3),
          MeshBuilder.p(x1, 3.385, zIn1 - 0.3), MeshBuilder.p(x0, 3.385, zIn1 - 0.3),
          MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
          MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0),
          0, -1, 0);
    }
    for (int side : new int[]{1, -1}) {
      for (double[] w : wins) {
        double xa = side * 1.02, xb = side * 1.34;
        double za = w[0] + 0.10, zb = w[1] - 0.10;  // porte-bagages au-dessus de chaque fenêtre
        in.box(Math.min(xa, xb), 2.78, za, Math.max(xa, xb), 2.80, zb, Atlas.RACK);
        in.rod(side * 1.03, 2.82, za, side * 1.03, 2.82, zb, 0.012, Atlas.METAL);
        // supports du porte-bagages aux extrémités
        for (double zz : new double[]{za + 0.05, zb - 0.05}) {
          in.rod(side * 1.33, 2.62, zz, side * 1.06, 2.79, zz, 0.012, Atlas.METAL);
        }
      }
    }
    for (int dir : new int[]{1, -1}) {
      double zs = dzc + dir * 0.03;  // écrans d'information au-dessus des portes, dans les deux sens
      in.box(-0.42, 2.98, Math.min(zs, zs + dir * 0.04), 0.42, 3.20, Math.max(zs, zs + dir * 0.04), Atlas.SCREEN);
      kit.display(0f, 3.09f, (float) (zs + dir * 0.042), dir > 0 ? 0f : 180f, 0f, 0.0045f, 170f, 0, 0xFFFF_A020);
    }

    /* ---------------- bogies ---------------- */
    CarModels.BogieSpec bs = new CarModels.BogieSpec((float) type.wheelRadius, 2.70f, 0.82f, cab, !cab, false);
    MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
    CarModels.bogie(bs, bFar, bNear);
    float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
    for (int b : new int[]{1, -1}) {
      for (float z : new float[]{-1.35f, 1.35f}) {
        kit.wheelset(ws, wf, b, bs.r(), z);
      }
    }

    return kit.finish(bFar, bNear);
  }
}
