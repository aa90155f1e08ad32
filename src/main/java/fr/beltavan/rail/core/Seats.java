/*
 * Maps a vehicle type and a seat index to the weapon mounted at that seat and to the post name
 * shown for it. Both lookups are stateless switches over CarType that number seats the same way,
 * so a seat that gains a weapon in weapon() also needs its post named in role().
 */
package fr.beltavan.rail.core;

/**
 * Table des places des véhicules : arme portée et poste tenu à chaque place.
 */
public final class Seats {
  private Seats() {}

  /**
   * NONE is the all-zero entry returned for unarmed seats; only CANNON and AGL have a non-zero
   * blast.
   */
  public enum Weapon {
    NONE("", 0, 0, 0, 0),
    MG("Mitrailleuse 12,7 mm", 140, 6.0f, 3, 0.0f),
    AA("Bitube antia\u00e9rien 23 mm", 180, 9.0f, 3, 0.0f),
    CANNON("Canon automatique 30 mm", 200, 14.0f, 8, 1.4f),
    AGL("Lance-grenades 40 mm", 110, 8.0f, 14, 2.0f);
    public final String label;
    public final double range;
    public final float damage;
    public final int cooldown;
    public final float blast;

    Weapon(String label, double range, float damage, int cooldown, float blast) {
      this.label = label;
      this.range = range;
      this.damage = damage;
      this.cooldown = cooldown;
      this.blast = blast;
    }
  }

  /** Arme portée par une place — {@code NONE} si la place n'a rien. */
  public static Weapon weapon(CarType t, int seat) {
    // Only ARM_COMBAT and ARM_LOCO carry weapons; any other type, or any seat not listed, gets
    // NONE.
    return switch (t) {
      case ARM_COMBAT -> switch (seat) {
        case 0, 1 -> Weapon.AA; // tireurs antiaériens gauche/droite
        case 2 -> Weapon.CANNON; // chef de tourelle
        case 3 -> Weapon.AGL; // lance-grenades
        default -> Weapon.NONE;
      };
      case ARM_LOCO -> seat == 2 ? Weapon.MG : Weapon.NONE; // mitrailleur de toit
      default -> Weapon.NONE;
    };
  }

  /** Poste tenu à la place {@code seat}. */
  public static String role(CarType t, int seat) {
    return switch (t) {
      case ARM_COMBAT -> switch (seat) {
        case 0 -> "Tireur antia\u00e9rien (gauche)";
        case 1 -> "Tireur antia\u00e9rien (droite)";
        case 2 -> "Chef de tourelle \u2014 canon 30 mm";
        case 3 -> "Servant du lance-grenades";
        case 4 -> "Observateur (tourelleau)";
        // Passenger places restart at 1 after the five crew posts, so seat 5 reads "place 1" and
        // seat 7 reads "place 3".
        default -> "Section \u2014 place " + (seat - 4);
      };
      case ARM_LOCO -> switch (seat) {
        case 0 -> "Poste de conduite";
        case 1 -> "Aide-conducteur";
        default -> "Mitrailleur de toit";
      };
      // Seat 0 is the observer, seats 1 to 5 are radio operators numbered by seat index, and seats
      // from 6 on are staff numbered from 1.
      case ARM_COMMAND -> seat == 0 ? "Observateur (tourelleau)"
        : seat <= 5 ? "Op\u00e9rateur radio " + seat : "\u00c9tat-major \u2014 place " + (seat - 5);
      case TRACK_LAYER -> "Grutier du portique";
      case TUNNEL_BORER -> seat == 0 ? "Pilote du tunnelier" : "Op\u00e9rateur de l'\u00e9recteur de voussoirs";
      // Vehicles with a cab put the driver at seat 0 and name seat 1 only when the type has at
      // most three seats; every other seat shows a 1-based number, so seat 2 reads "Place 3".
      default -> t.hasCab() && seat == 0 ? "Poste de conduite"
        : t.hasCab() && seat == 1 && t.seats <= 3 ? "Si\u00e8ge d'accompagnement" : "Place " + (seat + 1);
    };
  }
}
