package fr.beltavan.rail.core;

/**
 * Gabarits de route. Les anciens gabarits (5..13) sont conservés en « legacy » : ils restent lisibles mais ne sont plus
 * proposés par {@link #next()}.
 */
public enum RoadType {
  CHEMIN("Chemin empierr\u00e9", 3, true, Style.PATH, false),
  ROUTE_5("Route communale (5, ancien gabarit)", 5, false, Style.LOCAL, true),
  ROUTE_7("Route d\u00e9partementale (7, ancien gabarit)", 7, false, Style.ROAD, true),
  ROUTE_9("Route nationale (9, ancien gabarit)", 9, false, Style.ROAD, true),
  VOIE_RAPIDE("Voie rapide 2\u00d72 (13, ancien gabarit)", 13, false, Style.EXPRESS, true),

  COMMUNALE("Route communale (7)", 7, false, Style.LOCAL, false),
  DEPARTEMENTALE("Route d\u00e9partementale (9)", 9, false, Style.ROAD, false),
  NATIONALE("Route nationale (11)", 11, false, Style.ROAD, false),
  VOIE_EXPRESS("Voie rapide 2\u00d72 (17)", 17, false, Style.EXPRESS, false),
  AUTOROUTE("Autoroute 2\u00d72 (23)", 23, false, Style.MOTORWAY, false);

  public enum Style { PATH, LOCAL, ROAD, EXPRESS, MOTORWAY }

  public final String label;
  public final int width;
  public final boolean gravel;
  public final Style style;
  /** Gabarits abandonnés : ne sont plus proposés. */
  public final boolean legacy;

  RoadType(String label, int width, boolean gravel, Style style, boolean legacy) {
    this.label = label;
    this.width = width;
    this.gravel = gravel;
    this.style = style;
    this.legacy = legacy;
  }

  /** Demi-largeur de la plateforme. */
  public double halfWidth() {
    return width / 2.0;
  }

  /**
   * Rayon minimal du gabarit : jamais sous la demi-largeur + 3, et relevé pour les classes rapides (25 pour les voies
   * express, 40 pour les autoroutes).
   */
  public double minRadius(double configured) {
    double r = Math.max(configured, halfWidth() + 3.0);
    if (style == Style.EXPRESS) {
      r = Math.max(r, 25.0);
    }
    if (style == Style.MOTORWAY) {
      r = Math.max(r, 40.0);
    }
    return r;
  }

  /** Barrière centrale : autoroute uniquement, sur la colonne du milieu. */
  public boolean barrierAt(double dlat) {
    return style == Style.MOTORWAY && dlat >= -0.5 && dlat < 0.5;
  }

  /**
   * Marquage au sol : {@code NONE}, {@code WHITE} ou {@code YELLOW}, selon le déport latéral {@code dlat} et l'abscisse
   * {@code along}. Les lignes discontinues alternent par tronçons de 3 :
   * - CHEMIN : rien ;
   * - LOCAL : axe discontinu ;
   * - ROAD : bords pleins + axe discontinu ;
   * - EXPRESS : bords pleins + axe jaune + séparatifs discontinus ;
   * - MOTORWAY : deux lignes pleines par sens + un séparatif discontinu, rien sur l'axe.
   */
  public int mark(double dlat, double along) {
    if (gravel) {
      return NONE;
    }
    double a = Math.abs(dlat);
    double h = halfWidth();
    boolean dash = Math.floorMod((int) Math.floor(along / 3.0), 2) == 0;
    boolean center = dlat >= -0.5 && dlat < 0.5;
    switch (style) {
      case LOCAL:
        return center && dash ? WHITE : NONE;
      case ROAD:
        if (a > h - 1.0) {
          return WHITE;
        }
        return center && dash ? WHITE : NONE;
      case EXPRESS:
        if (a > h - 1.0) {
          return WHITE;
        }
        if (center) {
          return YELLOW;
        }
        return Math.round(a) == Math.round(expressDivider()) && dash ? WHITE : NONE;
      case MOTORWAY:
        if (center) {
          return NONE;
        }
        if (Math.round(a) == Math.round(MW_LEFT) || Math.round(a) == Math.round(MW_RIGHT)) {
          return WHITE; // lignes pleines de part et d'autre de la chaussée
        }
        if (Math.round(a) == Math.round(MW_DIVIDER) && dash) {
          return WHITE; // séparation entre les deux voies : discontinue
        }
        return NONE;
      default:
        return NONE;
    }
  }

  /** Valeurs de marquage renvoyées par {@link #mark}. */
  public static final int NONE = 0;
  public static final int WHITE = 1;
  public static final int YELLOW = 2;

  /** Déports latéraux des éléments d'une autoroute. */
  public static final double MW_MEDIAN = 1.5;
  public static final double MW_LEFT = 1.7;
  public static final double MW_DIVIDER = 5.4;
  public static final double MW_RIGHT = 9.1;

  /** Déport du séparatif discontinu d'une voie express. */
  public double expressDivider() {
    double inner = 0.3 + halfWidth() - 0.45;
    return inner / 2.0;
  }

  public RoadType next() {
    RoadType[] v = values();
    int i = ordinal();
    do {
      i = (i + 1) % v.length;
    } while (v[i].legacy);
    return v[i];
  }

  public static RoadType byId(int id) {
    RoadType[] v = values();
    return id >= 0 && id < v.length ? v[id] : DEPARTEMENTALE;
  }
}
