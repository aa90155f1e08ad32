/*
 * Catalogue of rolling-stock kinds, each holding a seat count, body length, bogie half-spacing,
 * wheel radius and two flags, all fixed by the constructor. The query methods are identity tests
 * or switches over the constants: family grouping, lead and cab status, freight, cargo kind and
 * storage, and track-laying machines. rearVariant and flipped pair each front cab with its
 * rear-cab constant, and flipping twice always gives back the starting type. byId turns an ordinal
 * back into a constant and falls back to PASSENGER when the id is out of range.
 */
package fr.beltavan.rail.core;

/** Type de voiture, de wagon ou de locomotive d'une rame. */
public enum CarType {
    /**
     * Arguments are, in order: seats, length, bogieHalf, wheelRadius, articulated, reversed.
     * LOCOMOTIVE, for example, has 2 seats, length 17.48 and wheel radius 0.625. byId indexes
     * values() by ordinal, so inserting or reordering constants changes which type a given id
     * resolves to.
     */
    LOCOMOTIVE(2, 17.48, 4.85, 0.625, false, false), PASSENGER(8, 24.5, 8.6, 0.46, false, false), FREIGHT(0, 19.6, 7.1, 0.46, false, false),
    TGV_POWER(2, 22.15, 7.0, 0.46, false, false), TGV_TRAILER(8, 18.7, 9.35, 0.46, true, false), TGV_POWER_REAR(2, 22.15, 7.0, 0.46, false, true),
    DIESEL(2, 21.4, 6.85, 0.53, false, false), HOPPER(0, 15.0, 4.90, 0.46, false, false), TANK(0, 16.6, 5.60, 0.46, false, false),
    REGIO_CAB(73, 22.5, 8.0, 0.42, false, false), REGIO_TRAILER(80, 22.5, 8.0, 0.42, false, false), REGIO_CAB_REAR(73, 22.5, 8.0, 0.42, false, true),
    METRO_CAB(8, 18.6, 6.3, 0.42, false, false), METRO_CAR(10, 18.6, 6.3, 0.42, false, false), METRO_CAB_REAR(8, 18.6, 6.3, 0.42, false, true),
    DUPLEX_POWER(2, 22.15, 7.0, 0.46, false, false), DUPLEX_TRAILER(14, 18.7, 9.35, 0.46, true, false), DUPLEX_POWER_REAR(2, 22.15, 7.0, 0.46, false, true),
    FLIRT_CAB(8, 13.8, 6.9, 0.40, true, false), FLIRT_MID(12, 15.0, 7.5, 0.40, true, false), FLIRT_CAB_REAR(8, 13.8, 6.9, 0.40, true, true),
    E_LOCO(2, 18.98, 4.95, 0.625, false, false), TRAM_CAB(6, 7.0, 3.5, 0.30, true, false), TRAM_MID(8, 7.0, 3.5, 0.30, true, false),
    TRAM_CAB_REAR(6, 7.0, 3.5, 0.30, true, true),
    COUCHETTE(12, 26.4, 9.5, 0.46, false, false), MIL_FLAT(0, 16.4, 5.6, 0.46, false, false),
    MIL_FLAT_TANK(0, 16.4, 5.6, 0.46, false, false), MIL_FLAT_APC(0, 16.4, 5.6, 0.46, false, false),
    CTN_FLAT_A(0, 19.6, 7.1, 0.46, false, false), CTN_FLAT_B(0, 19.6, 7.1, 0.46, false, false), CTN_FLAT_C(0, 19.6, 7.1, 0.46, false, false),
    ARM_LOCO(3, 18.9, 6.0, 0.53, false, false), ARM_COMBAT(10, 19.9, 6.8, 0.46, false, false), ARM_COMMAND(9, 19.9, 6.8, 0.46, false, false), CONTROL_FLAT(0, 16.4, 5.6, 0.46, false, false),
    WORK_LOCO(2, 21.4, 6.85, 0.53, false, false), TRACK_LAYER(1, 16.4, 5.6, 0.46, false, false), MATERIAL_CAR(0, 16.4, 5.6, 0.46, false, false),
    TUNNEL_BORER(2, 16.4, 5.6, 0.46, false, false), ORE_CAR(0, 14.04, 4.6, 0.46, false, false), BOXCAR(0, 18.0, 6.2, 0.46, false, false),
    // MPL75 — matériel de métro : cabine, voiture intermédiaire, cabine arrière.
    MPL75_CAB(25, 18.2, 6.3, 0.50, false, false), MPL75_MID(24, 18.2, 6.3, 0.50, false, false),
    MPL75_CAB_REAR(25, 18.2, 6.3, 0.50, false, true);
    public final int seats;
    public final double length, bogieHalf, wheelRadius;
    /** Caisse articulée. */
    public final boolean articulated;
    /**
     * True for exactly the seven *_REAR constants, which are the values rearVariant returns.
     * isLead lists none of them, so hasCab checks this flag as well.
     */
    public final boolean reversed;

    CarType(int seats, double length, double bogieHalf, double wheelRadius, boolean articulated, boolean reversed) {
        this.seats = seats;
        this.length = length;
        this.bogieHalf = bogieHalf;
        this.wheelRadius = wheelRadius;
        this.articulated = articulated;
        this.reversed = reversed;
    }

    /** Motrice ou remorque de TGV. */
    public boolean isTgv() {
        // False for the DUPLEX_* types, even though family() puts them in Family.TGV.
        return this == TGV_POWER || this == TGV_TRAILER || this == TGV_POWER_REAR;
    }

    /** Famille de matériel ; CLASSIC pour tout type sans famille propre. */
    public enum Family { CLASSIC, TGV, REGIO, METRO, FLIRT, TRAM }

    public Family family() {
        // The MPL75 types are grouped with METRO. Every type not named here, including locomotives
        // and all wagons, gets CLASSIC.
        return switch (this) {
            case TGV_POWER, TGV_TRAILER, TGV_POWER_REAR,
                 DUPLEX_POWER, DUPLEX_TRAILER, DUPLEX_POWER_REAR -> Family.TGV;
            case REGIO_CAB, REGIO_TRAILER, REGIO_CAB_REAR -> Family.REGIO;
            case METRO_CAB, METRO_CAR, METRO_CAB_REAR,
                 MPL75_CAB, MPL75_MID, MPL75_CAB_REAR -> Family.METRO;
            case FLIRT_CAB, FLIRT_MID, FLIRT_CAB_REAR -> Family.FLIRT;
            case TRAM_CAB, TRAM_MID, TRAM_CAB_REAR -> Family.TRAM;
            default -> Family.CLASSIC;
        };
    }

    /** Voiture de tête (cabine). */
    public boolean isLead() {
        // Lists front cabs and locomotives only. Rear-cab variants are left out even when they
        // have a cab.
        return this == LOCOMOTIVE || this == DIESEL || this == TGV_POWER || this == REGIO_CAB || this == METRO_CAB || this == MPL75_CAB
                || this == DUPLEX_POWER || this == FLIRT_CAB || this == E_LOCO || this == TRAM_CAB || this == ARM_LOCO || this == WORK_LOCO;
    }

    /** Variante 'cabine arrière' de cette voiture (null si elle n'en a pas). */
    public CarType rearVariant() {
        // Only the seven front-cab types have a rear variant. Every other type, including
        // LOCOMOTIVE and PASSENGER, returns null, so callers must handle null.
        return switch (this) {
            case TGV_POWER -> TGV_POWER_REAR;
            case REGIO_CAB -> REGIO_CAB_REAR;
            case METRO_CAB -> METRO_CAB_REAR;
            case DUPLEX_POWER -> DUPLEX_POWER_REAR;
            case FLIRT_CAB -> FLIRT_CAB_REAR;
            case TRAM_CAB -> TRAM_CAB_REAR;
            case MPL75_CAB -> MPL75_CAB_REAR;
            default -> null;
        };
    }

    /** Variante de cabine opposée ; soi-même si la voiture n'en a pas. */
    public CarType flipped() {
        // Front cabs are resolved first through rearVariant. Only when that returns null does the
        // switch below map a rear cab back to its front; for example, TGV_POWER_REAR becomes
        // TGV_POWER, and PASSENGER returns itself.
        CarType r = rearVariant();
        if (r != null) return r;
        return switch (this) {
            case TGV_POWER_REAR -> TGV_POWER;
            case REGIO_CAB_REAR -> REGIO_CAB;
            case METRO_CAB_REAR -> METRO_CAB;
            case DUPLEX_POWER_REAR -> DUPLEX_POWER;
            case FLIRT_CAB_REAR -> FLIRT_CAB;
            case TRAM_CAB_REAR -> TRAM_CAB;
            case MPL75_CAB_REAR -> MPL75_CAB;
            default -> this;
        };
    }

    /** Le modèle a une cabine (tête ou cabine arrière). */
    public boolean hasCab() {
        return isLead() || reversed;
    }

    /** Wagon de marchandises. */
    public boolean isFreight() {
        return switch (this) {
            // This is broader than cargo(): FREIGHT, the MIL_* and CTN_* flats and CONTROL_FLAT
            // count as freight but have Cargo.NONE. TRACK_LAYER and TUNNEL_BORER are not freight.
            case FREIGHT, HOPPER, TANK, MIL_FLAT, MIL_FLAT_TANK, MIL_FLAT_APC, CTN_FLAT_A, CTN_FLAT_B, CTN_FLAT_C, CONTROL_FLAT, MATERIAL_CAR, ORE_CAR, BOXCAR -> true;
            default -> false;
        };
    }

    /** {largeur, hauteur} de la caisse solide. */
    public float[] solidSize() {
        // Builds a new two-element array on every call, so a caller can change the result without
        // affecting other calls. Types not listed, such as passenger coaches, locomotives and the
        // TGV power cars, get 2.9 by 3.9.
        return switch (this) {
            case FREIGHT, CTN_FLAT_A, CTN_FLAT_B, CTN_FLAT_C -> new float[]{2.9f, 1.25f};
            case REGIO_CAB, REGIO_TRAILER, REGIO_CAB_REAR, DUPLEX_TRAILER -> new float[]{2.9f, 4.3f};
            case METRO_CAB, METRO_CAR, METRO_CAB_REAR -> new float[]{2.8f, 3.7f};
            case TRAM_CAB, TRAM_MID, TRAM_CAB_REAR -> new float[]{2.4f, 3.2f};
            case MIL_FLAT, MIL_FLAT_TANK, MIL_FLAT_APC, CONTROL_FLAT, TRACK_LAYER, MATERIAL_CAR -> new float[]{3.0f, 1.3f};
            case TUNNEL_BORER -> new float[]{3.0f, 4.6f};
            case MPL75_CAB, MPL75_MID, MPL75_CAB_REAR -> new float[]{2.9f, 3.45f};
            default -> new float[]{2.9f, 3.9f};
        };
    }

    /** Type de chargement du wagon (NONE = aucun). */
    public enum Cargo { NONE, MATERIAL, GRAIN, ORE, GOODS, FLUID }

    public Cargo cargo() {
        // Only five types carry cargo, and FLUID belongs to TANK alone, so isTank is true only for
        // TANK.
        return switch (this) {
            case HOPPER -> Cargo.GRAIN;
            case TANK -> Cargo.FLUID;
            case MATERIAL_CAR -> Cargo.MATERIAL;
            case ORE_CAR -> Cargo.ORE;
            case BOXCAR -> Cargo.GOODS;
            default -> Cargo.NONE;
        };
    }

    public boolean isTank() {
        return cargo() == Cargo.FLUID;
    }

    /** Wagon de matériaux de travaux. */
    public boolean carriesWorkMaterial() {
        // Also true for BOXCAR, even though its cargo() is GOODS rather than MATERIAL.
        return this == MATERIAL_CAR || this == BOXCAR;
    }

    /** Le wagon transporte un véhicule. */
    public boolean carriesVehicle() {
        return this == MIL_FLAT;
    }
    /** Le wagon a un stockage d'objets (matériaux, grain, minerai ou marchandises). */
    public boolean hasStorage() { Cargo c = cargo();
        // Accepts every cargo except NONE and FLUID. It is therefore true for HOPPER,
        // MATERIAL_CAR, ORE_CAR and BOXCAR, and false for TANK.
        return c == Cargo.MATERIAL || c == Cargo.GRAIN || c == Cargo.ORE || c == Cargo.GOODS; }
    /** Machine de pose de voie (poseuse ou foreuse). */
    public boolean isTrackLayer() {
        return this == TRACK_LAYER || this == TUNNEL_BORER;
    }

    /** Foreuse de tunnel. */
    public boolean isBorer() { return this == TUNNEL_BORER; }

    public static CarType byId(int id) {
        CarType[] v = values();
        // Out-of-range ids do not throw: byId(-1) and byId(values().length) both return PASSENGER.
        // PASSENGER's own ordinal, 1, returns it as well, so the result alone cannot show whether
        // the id was valid.
        return id >= 0 && id < v.length ? v[id] : PASSENGER;
    }
}
