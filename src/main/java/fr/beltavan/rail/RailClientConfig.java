/*
 * Declares the client-side rendering and camera settings and wraps each one in an accessor that
 * still answers before the config file is loaded. If the spec is not loaded, or reading it throws
 * IllegalStateException, an accessor returns a hard-coded default equal to the one declared in the
 * spec. The three render distances go through one helper, which halves them when low-end mode is
 * on.
 */
package fr.beltavan.rail;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Réglages de rendu côté client.
 * Tant que la config n'est pas chargée, les valeurs par défaut sont utilisées.
 */
public final class RailClientConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue LOW_END;
    public static final ModConfigSpec.IntValue INTERIOR_DISTANCE;
    public static final ModConfigSpec.IntValue DETAIL_DISTANCE;
    public static final ModConfigSpec.IntValue SILHOUETTE_DISTANCE;
    public static final ModConfigSpec.BooleanValue AUTO_VIEW;
    public static final ModConfigSpec.DoubleValue VIEW_DISTANCE;

    static {
        // Each push opens a group that the matching pop closes, so keys are stored as, for
        // example, affichageTrains.distanceInterieur.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("affichageTrains");
        LOW_END = b.comment("Mode petite config : divise par deux les distances ci-dessous (intérieur seulement à bord ou tout près).")
                .define("modePetiteConfig", false);
        INTERIOR_DISTANCE = b.comment("Distance (blocs) sous laquelle l'intérieur des voitures est dessiné (toujours à bord)")
                .defineInRange("distanceInterieur", 28, 0, 128);
        DETAIL_DISTANCE = b.comment("Distance (blocs) sous laquelle les voitures sont dessinées en détail ; au-delà : version allégée")
                .defineInRange("distanceDetails", 56, 8, 512);
        SILHOUETTE_DISTANCE = b.comment("Distance (blocs) au-delà de laquelle les trains modélisés dans Blender ne sont plus qu'une silhouette",
                        "(les trains ne sont de vraies entités qu'à moins de ~96 blocs d'un joueur : voir materializeDistance côté serveur)")
                .defineInRange("distanceSilhouette", 80, 16, 1024);
        b.pop();
        b.push("vueVehicules");
        AUTO_VIEW = b.comment("En montant dans un train, un tram, un métro ou le finisseur : vue extérieure (3e personne) automatique,",
                        "la vue d'avant revient en descendant. F5 change de vue comme d'habitude.")
                .define("vueExterieureAuto", true);
        VIEW_DISTANCE = b.comment("Recul de la caméra en 3e personne à bord (1.0 = adapté à la taille du véhicule)")
                .defineInRange("reculCamera", 1.0, 0.3, 3.0);
        b.pop();
        SPEC = b.build();
    }

    private RailClientConfig() {}

    public static boolean autoView() {
        try {
            // Before loading this returns true, the same as the declared default.
            return !SPEC.isLoaded() || AUTO_VIEW.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static double viewDistance() {
        try {
            return SPEC.isLoaded() ? VIEW_DISTANCE.get() : 1.0;
        } catch (IllegalStateException e) {
            return 1.0;
        }
    }

    /**
     * Reads the value, or def if the spec is not loaded or the read fails, then halves it in
     * low-end mode. For example, a detail distance of 56 with modePetiteConfig on gives 28.0.
     */
    private static double get(ModConfigSpec.IntValue v, int def) {
        double d;
        try {
            d = SPEC.isLoaded() ? v.get() : def;
        } catch (IllegalStateException e) {
            d = def;
        }
        return lowEnd() ? d / 2.0 : d;
    }

    private static boolean lowEnd() {
        try {
            // Before loading this is false, so the fallback defaults are never halved.
            return SPEC.isLoaded() && LOW_END.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Range 0 to 128; the maximum of 128 becomes 64.0 in low-end mode.
     */
    public static double interiorDistance() { return get(INTERIOR_DISTANCE, 28); }

    public static double detailDistance() { return get(DETAIL_DISTANCE, 56); }

    /**
     * The default 80 becomes 40.0 in low-end mode, and the minimum of 16 becomes 8.0.
     */
    public static double silhouetteDistance() { return get(SILHOUETTE_DISTANCE, 80); }
}
