/*
 * Declares the mod's server settings as one NeoForge configuration spec, built once in a static
 * initializer that walks a single builder through named sections. Each public field is a handle to
 * one entry of the resulting file. The builder's push and pop calls must stay paired and in order,
 * because every define lands under whatever section is currently open. SPEC is built last, after
 * every entry has been defined.
 */
package fr.beltavan.rail;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static handles. All are final and assigned exactly once in the static block below, so
 * a new field needs its define call there or the class will not compile.
 */
public final class RailConfig {

    /**
     * The built spec that NeoForge registers. The handles below take their values from the config
     * file only once this spec has been registered and loaded.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue MAX_TRAINS_PER_NATION;
    /**
     * The field name differs from its key. In the file this entry is materializeDistance under
     * trains, ranging from 32 to 256 blocks with a default of 96.
     */
    public static final ModConfigSpec.IntValue VIEW_DISTANCE;
    public static final ModConfigSpec.DoubleValue MAX_SPEED;
    public static final ModConfigSpec.DoubleValue ACCELERATION;
    public static final ModConfigSpec.DoubleValue DECELERATION;
    public static final ModConfigSpec.IntValue DWELL_TICKS;
    public static final ModConfigSpec.DoubleValue COUPLER_GAP;
    public static final ModConfigSpec.IntValue SYNC_INTERVAL;
    public static final ModConfigSpec.BooleanValue TEST_COMMANDS;
    public static final ModConfigSpec.DoubleValue ATELIER_TIME;
    public static final ModConfigSpec.IntValue TERR_TRAIN_BONUS;
    public static final ModConfigSpec.DoubleValue MAP_PRICE_RAIL;
    public static final ModConfigSpec.DoubleValue MAP_PRICE_ROAD;
    public static final ModConfigSpec.DoubleValue MAP_MAX_LENGTH;
    public static final ModConfigSpec.DoubleValue MAP_GRADE_RAIL;
    public static final ModConfigSpec.DoubleValue MAP_GRADE_ROAD;
    public static final ModConfigSpec.IntValue MAP_MAX_CHUNKS;
    public static final ModConfigSpec.BooleanValue TERR_FREIGHT;
    public static final ModConfigSpec.IntValue TERR_QUAY_RADIUS;
    public static final ModConfigSpec.DoubleValue HS_MAX_SPEED;
    public static final ModConfigSpec.DoubleValue HS_ACCELERATION;
    public static final ModConfigSpec.DoubleValue TRACK_MAX_LENGTH;
    public static final ModConfigSpec.DoubleValue TRACK_MIN_RADIUS;
    public static final ModConfigSpec.DoubleValue TRACK_MAX_GRADE;
    public static final ModConfigSpec.IntValue FILL_MAX_DEPTH;
    public static final ModConfigSpec.ConfigValue<String> FILL_BLOCK;
    public static final ModConfigSpec.BooleanValue WORK_TRAIN_REQUIRED;
    public static final ModConfigSpec.DoubleValue BUILD_RATE;
    public static final ModConfigSpec.DoubleValue WORK_REACH;
    public static final ModConfigSpec.BooleanValue WORK_LOAD_CHUNKS;
    public static final ModConfigSpec.BooleanValue WEAPONS_ENABLED;
    public static final ModConfigSpec.DoubleValue WEAPON_DAMAGE;
    public static final ModConfigSpec.BooleanValue WEAPONS_BREAK_BLOCKS;
    public static final ModConfigSpec.BooleanValue WEAPONS_NATION_ONLY;
    public static final ModConfigSpec.BooleanValue SOLID_TRAINS;
    public static final ModConfigSpec.DoubleValue TRAIN_HIT_DAMAGE;
    public static final ModConfigSpec.BooleanValue ROAD_PAVER_REQUIRED;
    public static final ModConfigSpec.DoubleValue ROAD_BUILD_RATE;
    public static final ModConfigSpec.DoubleValue ROAD_BORE_RATE;
    public static final ModConfigSpec.DoubleValue MAP_TUNNEL_PRICE;
    public static final ModConfigSpec.DoubleValue MAP_TUNNEL_WEIGHT;
    public static final ModConfigSpec.BooleanValue ROAD_FINE_SLOPES;
    public static final ModConfigSpec.IntValue MAP_PARALLEL_CHUNKS;
    public static final ModConfigSpec.DoubleValue ROAD_REACH;
    public static final ModConfigSpec.IntValue ROAD_SPOIL_MAX;
    public static final ModConfigSpec.DoubleValue ROAD_MAX_LENGTH;
    public static final ModConfigSpec.DoubleValue ROAD_MIN_RADIUS;
    public static final ModConfigSpec.DoubleValue ROAD_MAX_GRADE;
    public static final ModConfigSpec.IntValue ROAD_CLEARANCE;
    public static final ModConfigSpec.IntValue ROAD_MAX_FILL;
    public static final ModConfigSpec.BooleanValue ROAD_KEEP_SPOIL;
    public static final ModConfigSpec.BooleanValue ROAD_MARKING_BLOCKS;
    public static final ModConfigSpec.ConfigValue<String> ROAD_ASPHALT;
    public static final ModConfigSpec.ConfigValue<String> ROAD_ASPHALT_SLAB;
    public static final ModConfigSpec.ConfigValue<String> ROAD_WHITE;
    public static final ModConfigSpec.ConfigValue<String> ROAD_WHITE_SLAB;
    public static final ModConfigSpec.ConfigValue<String> ROAD_YELLOW;
    public static final ModConfigSpec.ConfigValue<String> ROAD_YELLOW_SLAB;
    public static final ModConfigSpec.ConfigValue<String> ROAD_GRAVEL;
    public static final ModConfigSpec.ConfigValue<String> ROAD_GRAVEL_SLAB;
    public static final ModConfigSpec.ConfigValue<String> ROAD_SHOULDER;
    /**
     * Typed with a wildcard because defineListAllowEmpty yields a list of some String subtype. The
     * element check further down admits only strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ROAD_FILL_MATERIALS;

    static {
        // One builder is reused for every section, and its current path decides where each defined
        // key lands.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Opens the trains section, so keys here become trains.maxSpeed and so on. Keys such as
        // maxSpeed, acceleration, buildRate, reach, maxLength, minRadius, maxGrade and
        // maxFillDepth reappear in later sections without clashing only because each section is
        // pushed separately.
        b.push("trains");
        MAX_TRAINS_PER_NATION = b
                .comment("Nombre max de trains par nation (la nation 'admin' est exemptée)")
                .defineInRange("maxTrainsPerNation", 3, 0, 100);
        VIEW_DISTANCE = b
                .comment("Distance (blocs) joueur→train sous laquelle le train devient une vraie entité")
                .defineInRange("materializeDistance", 96, 32, 256);
        // Speeds are in blocks per tick. At 20 ticks per second the default 0.8 gives 16 blocks
        // per second, and 16 × 3.6 = 57.6 km/h, which the description rounds to 58.
        MAX_SPEED = b
                .comment("Vitesse max en blocs/tick (0.8 = 16 b/s ≈ 58 km/h)")
                .defineInRange("maxSpeed", 0.8, 0.05, 3.0);
        // Neither this entry nor the next calls comment, so both appear in the file without a
        // description. They share the bounds 0.0005 to 0.1, and the default for deceleration
        // (0.006) is the larger of the two.
        ACCELERATION = b.defineInRange("acceleration", 0.004, 0.0005, 0.1);
        DECELERATION = b.defineInRange("deceleration", 0.006, 0.0005, 0.1);
        // At 20 ticks per second the default of 200 ticks is 10 seconds, and the allowed range
        // runs from 1 second to 5 minutes.
        DWELL_TICKS = b.comment("Durée d'arrêt en gare (ticks)")
                .defineInRange("dwellTicks", 200, 20, 6000);
        COUPLER_GAP = b.comment("Jeu entre tampons de deux voitures (blocs). Les longueurs réelles sont dans CarType.")
                .defineInRange("couplerGap", 0.1, 0.0, 3.0);
        // The default of 20 ticks is one second. The lower bound of 2 keeps the interval from ever
        // being zero.
        SYNC_INTERVAL = b.comment("Intervalle de resynchronisation client (ticks)")
                .defineInRange("syncInterval", 20, 2, 200);
        // The section must be closed before the next push, or the following keys would nest under
        // trains.
        b.pop();

        b.push("grandeVitesse");
        // Uses the same unit as the trains speed: 2.2 × 20 = 44 blocks per second, and × 3.6 =
        // 158.4 km/h. The ceiling of 5.0 works out to 360 km/h.
        HS_MAX_SPEED = b
                .comment("Vitesse max des rames TGV en blocs/tick (2.2 ≈ 158 km/h ; 4.4 ≈ 320 km/h, lourd pour le chargement des chunks côté client)")
                .defineInRange("maxSpeed", 2.2, 0.1, 5.0);
        HS_ACCELERATION = b.defineInRange("acceleration", 0.006, 0.0005, 0.1);
        b.pop();

        b.push("gabarit");
        // Limits for laying track with the gauge tool. In the grade entry below, 0.2 means one
        // block of rise per five blocks of run.
        TRACK_MAX_LENGTH = b.comment("Longueur max d'un tronçon posé au gabarit (blocs)")
                .defineInRange("maxLength", 96.0, 8.0, 512.0);
        TRACK_MIN_RADIUS = b.comment("Rayon de courbure minimal (blocs)")
                .defineInRange("minRadius", 12.0, 3.0, 500.0);
        TRACK_MAX_GRADE = b.comment("Pente max (0.2 = 20 %)")
                .defineInRange("maxGrade", 0.2, 0.01, 1.0);
        FILL_MAX_DEPTH = b
                .comment("Remblai : nombre max de blocs comblés sous la voie (au-delà, la voie passe en pont)")
                .defineInRange("maxFillDepth", 24, 0, 128);
        // Stored as a plain identifier string. It is not checked against existing blocks here, so
        // a misspelled id is accepted and must be dealt with wherever it is resolved.
        FILL_BLOCK = b
                .comment("Remblai : bloc utilisé quand le joueur ne tient pas de bloc plein en main gauche")
                .define("fillMaterial", "minecraft:cobblestone");
        b.pop();

        b.push("chantier");
        // Passing two strings makes the builder write two comment lines in the file. The same
        // pattern is used for the other multi-line descriptions.
        WORK_TRAIN_REQUIRED = b
                .comment("Survie : le gabarit ne pose plus la voie directement, il trace un fantôme que seul un train de travaux",
                        "(wagon poseur de voie en bout de rame + wagons de matériaux) peut construire. Créatif : pose immédiate.")
                .define("workTrainRequired", true);
        // The default of 2 metres per second amounts to 0.1 metre per tick at 20 ticks per second.
        BUILD_RATE = b.comment("Vitesse d'avancement du chantier (mètres de voie par seconde)")
                .defineInRange("buildRate", 2.0, 0.1, 50.0);
        WORK_REACH = b.comment("Distance max (blocs) entre le bout du wagon poseur et le début du tracé pour travailler")
                .defineInRange("reach", 12.0, 2.0, 64.0);
        WORK_LOAD_CHUNKS = b
                .comment("Les trains de travaux, finisseurs et tunneliers en service gardent chargés les chunks de leur chantier :",
                        "ils travaillent même sans joueur à côté (ticket temporaire, relâché dès qu'ils s'arrêtent)")
                .define("chargerChantiers", true);
        b.pop();

        b.push("armes");
        WEAPONS_ENABLED = b
                .comment("Armes du train blindé (mitrailleuse, bitube antiaérien, canon 30 mm, lance-grenades)")
                .define("enabled", true);
        // A multiplier of 0.0 is accepted, separately from the enabled flag above.
        WEAPON_DAMAGE = b.comment("Multiplicateur de dégâts des armes")
                .defineInRange("damageMultiplier", 1.0, 0.0, 20.0);
        WEAPONS_BREAK_BLOCKS = b.comment("Les obus de 30 mm et les grenades détruisent les blocs")
                .define("breakBlocks", false);
        WEAPONS_NATION_ONLY = b.comment("Seuls les membres de la nation propriétaire du train peuvent tirer")
                .define("nationOnly", true);
        b.pop();

        b.push("collisions");
        SOLID_TRAINS = b
                .comment("Trains solides : on ne traverse plus les voitures (boîtes de collision le long de la caisse).",
                        "Coût très faible : quelques boîtes par voiture, testées seulement près des entités qui bougent.")
                .define("solidTrains", true);
        // One 10 km/h step equals 10 / 3.6 ≈ 2.78 blocks per second, or about 0.139 blocks per
        // tick. The default 2.0 is the damage the description assigns to each such step.
        TRAIN_HIT_DAMAGE = b
                .comment("Dégâts subis en étant percuté par un train, par tranche de 10 km/h (0 = simple poussée)")
                .defineInRange("hitDamagePer10Kmh", 2.0, 0.0, 50.0);
        b.pop();

        b.push("routes");
        ROAD_PAVER_REQUIRED = b
                .comment("Survie : le gabarit routier trace un chantier que seul le finisseur construit (créatif : pose immédiate)")
                .define("paverRequired", true);
        ROAD_BUILD_RATE = b.comment("Avancement du finisseur (mètres de route par seconde)")
                .defineInRange("buildRate", 1.5, 0.1, 20.0);
        ROAD_BORE_RATE = b.comment("Avancement du tunnelier routier (mètres de tunnel par seconde)")
                .defineInRange("boreRate", 0.5, 0.05, 10.0);
        ROAD_FINE_SLOPES = b
                .comment("Pentes douces : dans les montées, la chaussée est posée en couches de 1/8 de bloc (rampe presque lisse)",
                        "au lieu de demi-blocs (dalles, marches visibles). Les routes déjà construites gardent leurs dalles.")
                .define("pentesDouces", true);
        ROAD_REACH = b.comment("Distance max (blocs) entre le finisseur et le début d'un tracé pour s'y rendre en mode chantier")
                .defineInRange("reach", 16.0, 2.0, 64.0);
        // The upper bound of 3456 is 54 stacks of 64 blocks. The description gives 0 as keeping
        // nothing, and the range accepts it.
        ROAD_SPOIL_MAX = b
                .comment("Déblais : le finisseur garde la terre et la pierre creusées pour reboucher les creux, jusqu'à ce nombre",
                        "de blocs de remblai dans sa trémie ; au-delà, le surplus est évacué (0 : rien n'est gardé)")
                .defineInRange("remblaiMax", 256, 0, 3456);
        ROAD_MAX_LENGTH = b.comment("Longueur max d'un tronçon de route (blocs)")
                .defineInRange("maxLength", 128.0, 8.0, 512.0);
        // Ranges from 3 to 500 blocks. The default of 8 is tighter than the track default of 12.
        ROAD_MIN_RADIUS = b.comment("Rayon de virage minimal (blocs ; relevé automatiquement pour les routes larges)")
                .defineInRange("minRadius", 8.0, 3.0, 500.0);
        ROAD_MAX_GRADE = b.comment("Pente max (0.15 = 15 %)")
                .defineInRange("maxGrade", 0.15, 0.01, 1.0);
        ROAD_CLEARANCE = b.comment("Hauteur dégagée au-dessus de la chaussée (blocs : arbres, terre, pierre)")
                .defineInRange("clearance", 4, 2, 12);
        ROAD_MAX_FILL = b.comment("Profondeur max de remblai sous la route (au-delà : la route passe en pont)")
                .defineInRange("maxFillDepth", 12, 0, 64);
        ROAD_KEEP_SPOIL = b
                .comment("Les déblais (terre, pierre…) sont rangés dans le finisseur et resservent de remblai")
                .define("keepSpoil", true);
        ROAD_MARKING_BLOCKS = b
                .comment("false (défaut) : lignes peintes et bords arrondis dessinés par-dessus les blocs, en suivant les virages.",
                        "true : lignes posées en blocs de ligne (ancien mode, ou blocs d'un autre mod).")
                .define("markingBlocks", false);
        // A comment call with no define right after it is held by the builder for the next entry.
        // This text therefore ends up attached to asphalt alone, not to each block id below.
        b.comment("Blocs posés (identifiants). Compatibles avec d'autres mods, ex. l'asphalte de Saro's Road Blocks.",
                "Pour les lignes, l'orientation est appliquée si le bloc a une propriété axis ou facing horizontale.");
        // These block ids have no comment call and no range, and define with a string default
        // accepts any string as the value.
        ROAD_ASPHALT = b.define("asphalt", "paxrail:asphalt");
        ROAD_ASPHALT_SLAB = b.define("asphaltSlab", "paxrail:asphalt_slab");
        ROAD_WHITE = b.define("lineWhite", "paxrail:asphalt_line_white");
        ROAD_WHITE_SLAB = b.define("lineWhiteSlab", "paxrail:asphalt_line_white_slab");
        ROAD_YELLOW = b.define("lineYellow", "paxrail:asphalt_line_yellow");
        ROAD_YELLOW_SLAB = b.define("lineYellowSlab", "paxrail:asphalt_line_yellow_slab");
        ROAD_GRAVEL = b.define("gravelRoad", "paxrail:gravel_road");
        ROAD_GRAVEL_SLAB = b.define("gravelRoadSlab", "paxrail:gravel_road_slab");
        ROAD_SHOULDER = b.comment("Accotements").define("shoulder", "minecraft:coarse_dirt");
        // Empty lists are allowed. The supplier gives cobblestone as the value of a newly added
        // element, and the predicate admits any string, so ids are not checked against real blocks
        // here.
        ROAD_FILL_MATERIALS = b.comment("Blocs acceptés comme remblai dans le finisseur")
                .defineListAllowEmpty("fillMaterials", List.of(
                        "minecraft:cobblestone", "minecraft:dirt", "minecraft:coarse_dirt",
                        "minecraft:stone", "minecraft:cobbled_deepslate", "minecraft:andesite",
                        "minecraft:diorite", "minecraft:granite", "minecraft:tuff",
                        "minecraft:gravel", "minecraft:netherrack", "minecraft:mud",
                        "minecraft:packed_mud"), () -> "minecraft:cobblestone",
                        o -> o instanceof String);
        b.pop();

        b.push("atelier");
        // A multiplier from 0.01 to 20. By the description's own figures, 0.5 cuts a one-hour
        // locomotive build to 30 minutes of game time.
        ATELIER_TIME = b
                .comment("Atelier ferroviaire : multiplicateur des durées de construction (1.0 = une locomotive en 1 h de jeu,",
                        "une rame TGV complète en un peu plus de 7 h ; 0.5 = deux fois plus vite).")
                .defineInRange("dureeMultiplicateur", 1.0, 0.01, 20.0);
        b.pop();

        b.push("territoires");
        TERR_TRAIN_BONUS = b.comment("Pax Territoires : trains en plus pour une nation qui a l'avancée « +1 train de fret » (focus Réseau ferré…)")
                .defineInRange("trainsBonusReseauFerre", 1, 0, 20);
        TERR_FREIGHT = b
                .comment("Pax Territoires : le fret commercial (Entrepôt de gare) utilise les vrais trains du mod",
                        "(false = train virtuel de Pax Territoires)")
                .define("vraisTrainsDeFret", true);
        TERR_QUAY_RADIUS = b.comment("Distance max (blocs) entre un Entrepôt de gare et un wagon pour que le train soit « à quai »")
                .defineInRange("rayonQuai", 20, 6, 64);
        b.pop();

        b.push("traceCarte");
        // Prices are per metre. At the defaults, a maximum-length line of 4000 m costs 4000 × 10 =
        // 40 000, plus 25 per metre for any stretch in tunnel.
        MAP_PRICE_RAIL = b
                .comment("Tracé commandé depuis la carte (JourneyMap) : prix d'une voie ferrée, par mètre, payé par les caisses de l'État")
                .defineInRange("prixVoieParMetre", 10.0, 0.0, 1_000_000.0);
        MAP_PRICE_ROAD = b.comment("Prix d'une route départementale (9 m) par mètre ; les autres gabarits au prorata de la largeur, chemin moins cher")
                .defineInRange("prixRouteParMetre", 6.0, 0.0, 1_000_000.0);
        MAP_MAX_LENGTH = b.comment("Longueur maximale d'un tracé commandé en une fois (m)")
                .defineInRange("longueurMax", 4000.0, 50.0, 50_000.0);
        MAP_MAX_CHUNKS = b
                .comment("Chunks relevés au plus pour le profil d'un tracé (chargés en arrière-plan, sans figer le serveur)")
                .defineInRange("chunksMaxTrace", 1500, 16, 20000);
        MAP_PARALLEL_CHUNKS = b
                .comment("Chunks demandés en même temps pendant le relevé du terrain (plus = plus rapide, plus de charge)")
                .defineInRange("chunksEnParallele", 6, 1, 64);
        MAP_TUNNEL_PRICE = b
                .comment("Supplément par mètre de tunnel (voie ou route), en plus du prix au mètre")
                .defineInRange("prixTunnelParMetre", 25.0, 0.0, 1_000_000.0);
        // A relative weight, not a price. At 25, one metre of tunnel counts as much as 25 metres
        // of one-metre-high fill when the automatic profile is chosen.
        MAP_TUNNEL_WEIGHT = b
                .comment("Profil automatique : coût d'un mètre de tunnel comparé à un mètre de remblai d'un mètre de haut.",
                        "Plus haut = moins de tunnels (la ligne monte et descend davantage) ; plus bas = plus de tunnels.")
                .defineInRange("poidsTunnel", 25.0, 2.0, 500.0);
        // Grades are fractions: 0.035 means 3.5 metres of rise per 100 metres. The road entry
        // below has a ceiling of 0.15, which equals the default of the general road grade entry.
        MAP_GRADE_RAIL = b
                .comment("Pente maximale visée par le profil d'une voie tracée sur la carte (0.035 = 3,5 %)")
                .defineInRange("rampeVoie", 0.035, 0.005, 0.2);
        MAP_GRADE_ROAD = b
                .comment("Pente maximale visée par le profil d'une route tracée sur la carte")
                .defineInRange("rampeRoute", 0.07, 0.01, 0.15);
        b.pop();

        b.push("administration");
        // Only the flag is stored here. The single-player exception given in the description is
        // not applied by this class.
        TEST_COMMANDS = b
                .comment("Commandes /paxrail test (démos et test de charge : posent des voies et des trains autour du joueur).",
                        "Désactivées par défaut sur un serveur dédié ; toujours actives en solo.")
                .define("testCommands", false);
        b.pop();

        // Must stay last, since build takes the structure defined so far and every handle above
        // belongs to this spec.
        SPEC = b.build();
    }

    /**
     * Private so the holder is never instantiated, and everything is reached statically.
     */
    private RailConfig() {}
}
