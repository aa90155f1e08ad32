/*
 * Maps named surfaces to rectangles in one texture atlas. Each public float[4] constant holds {u0,
 * v0, u1, v1} as fractions of a 4096 x 3072 pixel image, so multiplying u by WIDTH and v by HEIGHT
 * gives pixel positions. Every edge sits 0.02 pixel inside a whole-pixel boundary. For example,
 * COACH_SIDE starts at 4.8828124e-06, and 4.8828124e-06 × 4096 = 0.02; its u1 is 0.2812451, and
 * 0.2812451 × 4096 = 1151.98, so it covers pixel columns 0 to 1152. The class has no state beyond
 * these static finals and is never instantiated, so callers read the arrays directly by name.
 */
package fr.beltavan.rail.client.model;

/**
 * Rectangles UV normalisés { u0, v0, u1, v1 } dans l'atlas de textures
 * (WIDTH x HEIGHT pixels).
 */
public final class Atlas {

    /**
     * Private and empty, so the class is only reached statically as Atlas.NAME. Each constant is a
     * final reference to a single float[4] that every caller shares. Final stops the field from
     * being reassigned but not its elements from being written, so a write such as Atlas.SEAT[0] =
     * 0 would change what every other reader of SEAT sees.
     */
    private Atlas() {
    }

    /**
     * Pixel width of the atlas, the divisor for every u value: u = (pixel x ± 0.02) / WIDTH. For
     * example, COACH_WALL's u0 0.28223145 × 4096 = 1156.02 and its u1 0.5634717 × 4096 = 2307.98,
     * so it spans columns 1156 to 2308, 1152 wide. No array below is computed from WIDTH because
     * the fractions are literals. Changing this value leaves every normalized rectangle as it is,
     * but moves any pixel position derived from it.
     */
    public static final int WIDTH = 4096;
    /**
     * Pixel height of the atlas, the divisor for every v value. For example, 6.510417e-06 × 3072 =
     * 0.02, the top inset shared by the entries that start at row 0. The largest v1 below is
     * RER_FRONT's 0.84048826, and 0.84048826 × 3072 = 2581.98, so no constant here refers to rows
     * from 2582 to 3072.
     */
    public static final int HEIGHT = 3072;

    // --- Voitures voyageurs ---
    public static final float[] COACH_SIDE  = { 4.8828124e-06F, 6.510417e-06F, 0.2812451F, 0.036777344F };
    /**
     * Same 1152 pixel width as COACH_SIDE on the line above: that one spans 0.02 to 1151.98 and
     * this one 1156.02 to 2307.98, leaving a 4 column gap between them. This one is shorter, 94
     * rows against 113, because its v1 0.030592447 × 3072 = 93.98 while COACH_SIDE's 0.036777344 ×
     * 3072 = 112.98.
     */
    public static final float[] COACH_WALL  = { 0.28223145F, 6.510417e-06F, 0.5634717F, 0.030592447F }; // paroi intérieure
    /**
     * Covers columns 2312 to 2449 and rows 0 to 141 (0.564458 × 4096 = 2312.02, 0.5978955 × 4096 =
     * 2448.98, 0.045891926 × 3072 = 140.98), a 137 x 141 area. COACH_END_IN on the next line
     * starts at column 2452.02, so three columns lie between the two.
     */
    public static final float[] COACH_END   = { 0.564458F, 6.510417e-06F, 0.5978955F, 0.045891926F }; // pignon
    /**
     * 128 x 108 pixels: columns 2452.02 to 2579.98 (0.6298779 × 4096) and rows 0.02 to 107.98
     * (0.03514974 × 3072). RACK later uses the same left edge 0.5986377 and starts just below this
     * rectangle.
     */
    public static final float[] COACH_END_IN = { 0.5986377F, 6.510417e-06F, 0.6298779F, 0.03514974F }; // pignon intérieur
    /**
     * DOOR_OUT and DOOR_IN below are both 48 x 88 pixels, spanning columns 2584.02 to 2631.98 and
     * 2636.02 to 2683.98. Both end at v 0.028639322, which is 87.98 × 3072-scaled rows. CAB_SCREEN
     * uses the same u0, 0.63086426, but starts at row 90, two rows under this rectangle's bottom
     * edge.
     */
    public static final float[] DOOR_OUT    = { 0.63086426F, 6.510417e-06F, 0.64257324F, 0.028639322F }; // porte
    public static final float[] DOOR_IN     = { 0.6435596F, 6.510417e-06F, 0.65526855F, 0.028639322F }; // porte int.
    /**
     * 44 x 56 pixels: columns 2688.02 to 2731.98 and rows 0.02 to 55.98, since 0.018222656 × 3072
     * = 55.98.
     */
    public static final float[] PARTITION_DOOR = { 0.6562549F, 6.510417e-06F, 0.6669873F, 0.018222656F }; // cloison

    // --- Locomotives ---
    public static final float[] LOCO_SIDE  = { 0.66797364F, 6.510417e-06F, 0.88354003F, 0.032871094F };
    /**
     * LOCO_FRONT and LOCO_FRONT_IN are both 144 x 127 pixels, at columns 3624.02 to 3767.98 and
     * 3772.02 to 3915.98. They share v1 0.041334637, and 0.041334637 × 3072 = 126.98, so the two
     * rectangles have the same 144:127 aspect ratio.
     */
    public static final float[] LOCO_FRONT = { 0.8847705F, 6.510417e-06F, 0.919917F, 0.041334637F }; // face avant
    public static final float[] LOCO_FRONT_IN = { 0.9209033F, 6.510417e-06F, 0.9560498F, 0.041334637F }; // face int.
    /**
     * CAB_WALL and CAB_BACK share the left edge 0.95703614, column 3920.02. CAB_WALL is 110 x 82
     * and ends at row 81.98. CAB_BACK begins at row 0.02735026 × 3072 = 84.02 and runs to 191.98,
     * making it 134 x 108, so it sits directly under CAB_WALL in the image.
     */
    public static final float[] CAB_WALL   = { 0.95703614F, 6.510417e-06F, 0.98388183F, 0.026686197F }; // cloison cab.
    public static final float[] CAB_BACK   = { 0.95703614F, 0.02735026F, 0.9897412F, 0.06249349F }; // fond cab.
    /**
     * 64 x 40 pixels: columns 2584 to 2648 (0.6464795 × 4096 = 2647.98) and rows 90 to 130
     * (0.029303385 × 3072 = 90.02, 0.0423112 × 3072 = 129.98). ROOF starts four columns to its
     * right on the same top row.
     */
    public static final float[] CAB_SCREEN = { 0.63086426F, 0.029303385F, 0.6464795F, 0.0423112F }; // écran/tableau

    /**
     * Starts at COACH_WALL's column 1156.02 and occupies rows 96 to 220 (0.03125651 × 3072 =
     * 96.02, 0.071608074 × 3072 = 219.98). It is 585 pixels wide (to 0.42504394 × 4096 = 1740.98),
     * against 291 for CONT20_SIDE. The two share v0 and v1, so both are 124 rows tall.
     */
    public static final float[] CONT40_SIDE = { 0.28223145F, 0.03125651F, 0.42504394F, 0.071608074F };
    public static final float[] CONT20_SIDE = { 0.42578614F, 0.03125651F, 0.49682128F, 0.071608074F };
    /**
     * CONT_END (columns 2040 to 2157) and CONT_DOORS (2160 to 2277) are both 117 x 124 pixels and
     * use the same v range as the two container sides. The whole group therefore lines up on rows
     * 96 to 220.
     */
    public static final float[] CONT_END    = { 0.49805176F, 0.03125651F, 0.52660644F, 0.071608074F };
    public static final float[] CONT_DOORS  = { 0.52734864F, 0.03125651F, 0.5559033F, 0.071608074F };
    /**
     * A 32 x 32 square at columns 4056.02 to 4087.98 (0.99023926 and 0.998042 times 4096) and rows
     * 0 to 32. UNDER, BOGIE and TGV_SEAT reuse exactly these u values further down, forming a
     * column of 32 pixel squares near the atlas's right edge. Their top rows are 34, 86 and 120.
     */
    public static final float[] CONT_TOP    = { 0.99023926F, 6.510417e-06F, 0.998042F, 0.010410156F };
    /**
     * 64 x 32 pixels: columns 2652.02 to 2715.98 and rows 90.02 to 121.98 (0.03970703 × 3072). It
     * sits beside CAB_SCREEN on the same top row.
     */
    public static final float[] ROOF        = { 0.6474658F, 0.029303385F, 0.66308105F, 0.03970703F };
    public static final float[] UNDER       = { 0.99023926F, 0.011074219F, 0.998042F, 0.021477865F }; // dessous
    /**
     * METAL and DARKMETAL are 16 x 16 swatches on rows 68 to 84 (0.022141928 × 3072 = 68.02,
     * 0.02733724 × 3072 = 83.98). METAL covers columns 4056 to 4072 and DARKMETAL 4076 to 4092.
     * Both lie below UNDER, whose bottom edge is row 66, and above BOGIE, which starts at row 86.
     */
    public static final float[] METAL       = { 0.99023926F, 0.022141928F, 0.99413574F, 0.02733724F }; // métal clair
    public static final float[] DARKMETAL   = { 0.9951221F, 0.022141928F, 0.99901855F, 0.02733724F }; // métal sombre
    public static final float[] BOGIE       = { 0.99023926F, 0.028001303F, 0.998042F, 0.03840495F }; // bogie/essieu
    /**
     * FRAME, GRILLE and SPRING are 32 x 32 squares on rows 103 to 135 (0.033535156 × 3072 =
     * 103.02, 0.0439388 × 3072 = 134.98). They start at columns 2720, 2756 and 2792, a 36 column
     * step.
     */
    public static final float[] FRAME       = { 0.6640674F, 0.033535156F, 0.6718701F, 0.0439388F };
    public static final float[] GRILLE      = { 0.67285645F, 0.033535156F, 0.6806592F, 0.0439388F };
    /**
     * A 16 x 16 square at columns 2280.02 to 2295.98 and rows 96.02 to 111.98, on the container
     * group's top row 96.
     */
    public static final float[] INSULATOR   = { 0.5566455F, 0.03125651F, 0.560542F, 0.036451824F }; // isolateur
    public static final float[] SPRING      = { 0.6816455F, 0.033535156F, 0.68944824F, 0.0439388F }; // suspension
    /**
     * TREAD keeps the 32 column width of its neighbours (2828.02 to 2859.98) but is only 8 rows
     * tall, rows 103 to 111, since 0.0361263 × 3072 = 110.98. AXLEBOX uses the same u range
     * starting at row 113, which stacks a 32 x 32 square two rows below it.
     */
    public static final float[] TREAD       = { 0.6904346F, 0.033535156F, 0.6982373F, 0.0361263F };
    /**
     * RUBBER through GOLD form one row of 16 x 16 swatches on rows 103 to 119 (v1 0.03873047 ×
     * 3072 = 118.98), each starting 20 columns after the last. The left edges are RUBBER 2864,
     * STEP 2884, YELLOW 2904, BLACK 2924, RED 2944, SILVER 2964 and GOLD 2984. GOLD ends at
     * 0.732417 × 4096 = 2999.98.
     */
    public static final float[] RUBBER      = { 0.69922364F, 0.033535156F, 0.7031201F, 0.03873047F }; // caoutchouc
    public static final float[] STEP        = { 0.70410645F, 0.033535156F, 0.7080029F, 0.03873047F };
    public static final float[] YELLOW      = { 0.70898926F, 0.033535156F, 0.71288574F, 0.03873047F };
    public static final float[] BLACK       = { 0.7138721F, 0.033535156F, 0.71776855F, 0.03873047F }; // noir
    public static final float[] RED         = { 0.7187549F, 0.033535156F, 0.72265136F, 0.03873047F };
    public static final float[] SILVER      = { 0.7236377F, 0.033535156F, 0.7275342F, 0.03873047F }; // argent
    public static final float[] GOLD        = { 0.7285205F, 0.033535156F, 0.732417F, 0.03873047F }; // or
    /**
     * An 8 x 8 square: columns 2300.02 to 2307.98 and rows 96.02 to 103.98. Its right edge is
     * COACH_WALL's u1, 0.5634717, but it lies below that rectangle, which stops at row 94, and
     * just right of INSULATOR.
     */
    public static final float[] LIGHT_W     = { 0.5615283F, 0.03125651F, 0.5634717F, 0.033847656F };

    /**
     * LIGHT_R (columns 3004 to 3012) and LIGHT_CEIL (3016 to 3024) are 8 x 8 squares on rows 103
     * to 111. They carry on the swatch row after GOLD with a 12 column step instead of 20.
     */
    public static final float[] LIGHT_R  = { 0.7334033F, 0.033535156F, 0.7353467F, 0.0361263F };
    public static final float[] LIGHT_CEIL = { 0.736333F, 0.033535156F, 0.73827636F, 0.0361263F };
    /**
     * LENS and SCREEN are 16 x 16 squares at columns 3028 and 3048 on rows 103 to 119, back to the
     * 20 column step of the earlier swatches.
     */
    public static final float[] LENS     = { 0.7392627F, 0.033535156F, 0.7431592F, 0.03873047F };
    public static final float[] SCREEN   = { 0.7441455F, 0.033535156F, 0.748042F, 0.03873047F }; // écran
    /**
     * 48 x 24 pixels: columns 3068.02 to 3115.98 and rows 103 to 127, since 0.041334637 × 3072 =
     * 126.98.
     */
    public static final float[] HAZARD   = { 0.7490283F, 0.033535156F, 0.7607373F, 0.041334637F };
    /**
     * 192 x 40 pixels: columns 3120 to 3312 (0.80858886 × 4096 = 3311.98) and rows 103 to 143
     * (0.04654297 × 3072 = 142.98).
     */
    public static final float[] HEAD_HAZARD = { 0.76172364F, 0.033535156F, 0.80858886F, 0.04654297F };
    public static final float[] DAMPER   = { 0.8095752F, 0.033535156F, 0.8134717F, 0.03873047F }; // amortisseur
    /**
     * A 32 x 32 square at columns 3336.02 to 3367.98, rows 103 to 135. WALL_PANEL follows as a 16
     * x 16 swatch at column 3372.
     */
    public static final float[] CEILING  = { 0.814458F, 0.033535156F, 0.82226074F, 0.0439388F };
    public static final float[] WALL_PANEL = { 0.8232471F, 0.033535156F, 0.82714355F, 0.03873047F };
    /**
     * 64 x 64 pixels: columns 3392.02 to 3455.98 and rows 103.02 to 166.98 (0.05435547 × 3072),
     * the largest square on this row.
     */
    public static final float[] CARPET   = { 0.8281299F, 0.033535156F, 0.8437451F, 0.05435547F }; // moquette
    /**
     * SEAT is a 32 x 32 square at columns 3460 to 3492. SEAT_BACK through FLOOR_DARK that follow
     * are 16 x 16 swatches starting at 3496, 3516, 3536, 3556, 3576 and 3596. FLOOR_DARK ends at
     * 0.88183105 × 4096 = 3611.98.
     */
    public static final float[] SEAT     = { 0.84473145F, 0.033535156F, 0.8525342F, 0.0439388F };
    public static final float[] SEAT_BACK = { 0.8535205F, 0.033535156F, 0.857417F, 0.03873047F }; // dossier
    public static final float[] HEADREST = { 0.8584033F, 0.033535156F, 0.8622998F, 0.03873047F }; // appuie-tête
    public static final float[] LEATHER  = { 0.86328614F, 0.033535156F, 0.8671826F, 0.03873047F }; // cuir
    public static final float[] TABLE    = { 0.86816895F, 0.033535156F, 0.8720654F, 0.03873047F }; // table
    public static final float[] DESK     = { 0.87305176F, 0.033535156F, 0.87694824F, 0.03873047F }; // bureau
    public static final float[] FLOOR_DARK = { 0.8779346F, 0.033535156F, 0.88183105F, 0.03873047F }; // sol
    /**
     * Shares COACH_END_IN's left edge 0.5986377 (column 2452) and starts at row 110, two rows
     * below that rectangle's bottom at 107.98. It is 32 x 16: columns 2452 to 2484 and rows 110 to
     * 126.
     */
    public static final float[] RACK     = { 0.5986377F, 0.0358138F, 0.6064404F, 0.041009113F }; // filet bagages
    /**
     * 64 x 64 pixels: columns 2488.02 to 2551.98 and rows 110.02 to 173.98 (0.056634113 × 3072),
     * on the same top row as RACK.
     */
    public static final float[] WHEEL    = { 0.60742676F, 0.0358138F, 0.623042F, 0.056634113F }; // roue
    public static final float[] AXLEBOX  = { 0.6904346F, 0.036790363F, 0.6982373F, 0.04719401F }; // boîte d'essieu

    // --- TGV ---
    public static final float[] TGV_SIDE    = { 4.8828124e-06F, 0.037441406F, 0.26024902F, 0.07225911F };
    /**
     * 169 x 44 pixels: columns 2864.02 to 3032.98 and rows 121.02 to 164.98. It shares RUBBER's
     * left edge 0.69922364 and starts two rows under RUBBER's bottom at 118.98.
     */
    public static final float[] TGV_CHIN    = { 0.69922364F, 0.03939453F, 0.7404736F, 0.053704426F };
    /**
     * TGV_FRONT and TGV_FRONT_IN are both 186 x 177 pixels on rows 129 to 306 (0.0419987 × 3072 =
     * 129.02, 0.09960286 × 3072 = 305.98). They span columns 3496 to 3682 and 3684 to 3870.
     * TGV_DOOR_OUT starts on the same top row 129, at column 3872.
     */
    public static final float[] TGV_FRONT   = { 0.8535205F, 0.0419987F, 0.8989209F, 0.09960286F };
    public static final float[] TGV_FRONT_IN = { 0.89941895F, 0.0419987F, 0.94481933F, 0.09960286F };
    /**
     * 139 x 132 pixels: columns 2556.02 to 2694.98 and rows 132.02 to 263.98 (0.08593099 × 3072).
     */
    public static final float[] TGV_BACK    = { 0.6240283F, 0.04297526F, 0.6579541F, 0.08593099F };
    /**
     * 32 x 16 pixels: columns 1068.02 to 1099.98 and rows 115 to 131. TGV_CAR_SIDE uses the same
     * left edge 0.26074708 lower down, from row 222.
     */
    public static final float[] TGV_SKIRT   = { 0.26074708F, 0.037441406F, 0.2685498F, 0.04263672F }; // jupe côté
    /**
     * 240 x 79 pixels: columns 3036.02 to 3275.98 and rows 145.02 to 223.98 (0.07291016 × 3072).
     */
    public static final float[] TGV_CAB_WALL = { 0.7412158F, 0.04720703F, 0.7997998F, 0.07291016F };
    /**
     * TGV_CAR_SIDE (columns 1068 to 1942, rows 222 to 335) and TGV_CAR_WALL (columns 0 to 874,
     * rows 224 to 313) are both 874 pixels wide. The side is 113 rows tall and the wall 89.
     * DUPLEX_CAR_SIDE and DUPLEX_CAR_SIDE_R repeat this 874 width.
     */
    public static final float[] TGV_CAR_SIDE = { 0.26074708F, 0.07227214F, 0.4741162F, 0.10904297F };
    public static final float[] TGV_CAR_WALL = { 4.8828124e-06F, 0.072923176F, 0.21337402F, 0.10188151F };
    /**
     * 139 x 138 pixels: columns 2280.02 to 2418.98 and rows 143.02 to 280.98. It shares
     * INSULATOR's left edge 0.5566455.
     */
    public static final float[] TGV_CAR_END  = { 0.5566455F, 0.04655599F, 0.5905713F, 0.09146485F };
    /**
     * 43 x 87 pixels: columns 3872.02 to 3914.98 and rows 129 to 216 (0.07030599 × 3072 = 215.98).
     * GRAPHITE begins in the same column two rows below it.
     */
    public static final float[] TGV_DOOR_OUT = { 0.9453174F, 0.0419987F, 0.95580566F, 0.07030599F }; // porte extérieure
    public static final float[] TGV_SEAT   = { 0.99023926F, 0.03906901F, 0.998042F, 0.049472656F };

    // --- Diesels ---
    public static final float[] DIESEL_SIDE  = { 0.59180176F, 0.08659505F, 0.83324707F, 0.117832035F };
    /**
     * Same 989 x 96 size as DIESEL_SIDE on the line above. That one spans 2424.02 to 3412.98
     * across and 266.02 to 361.98 down; this one spans 0.02 to 988.98 and 315.02 to 410.98, since
     * 0.13378255 × 3072 = 410.98.
     */
    public static final float[] WORK_DIESEL_SIDE = { 4.8828124e-06F, 0.102545574F, 0.24145019F, 0.13378255F };
    /**
     * DIESEL_FRONT, DIESEL_FRONT_IN and WORK_DIESEL_FRONT are all 170 x 166 pixels. Their left
     * edges are columns 3920, 1944 and 2116, and their top rows 194, 222 and 283. The last ends at
     * v 0.14615235 × 3072 = 448.98.
     */
    public static final float[] DIESEL_FRONT = { 0.95703614F, 0.06315755F, 0.99853027F, 0.11718099F };
    public static final float[] DIESEL_FRONT_IN = { 0.47461426F, 0.07227214F, 0.5161084F, 0.12629557F };
    public static final float[] WORK_DIESEL_FRONT = { 0.51660645F, 0.0921289F, 0.5581006F, 0.14615235F };
    /**
     * 106 x 84 pixels at columns 2288 to 2394 and rows 283 to 367. It starts two columns after
     * WORK_DIESEL_FRONT ends (2285.98) and shares its top row 0.0921289.
     */
    public static final float[] DIESEL_CAB_WALL = { 0.55859864F, 0.0921289F, 0.58446777F, 0.11945964F }; // cloison cab
    /**
     * 64 x 64 pixels: columns 3416.02 to 3479.98 and rows 169.02 to 232.98.
     */
    public static final float[] FAN = { 0.83398926F, 0.05501953F, 0.8496045F, 0.07583985F };
    /**
     * GRAPHITE (columns 3872 to 3888) and SIGNAL (3892 to 3908) are 16 x 16 squares on rows 218 to
     * 234. GRAPHITE shares TGV_DOOR_OUT's left edge and sits two rows under it.
     */
    public static final float[] GRAPHITE = { 0.9453174F, 0.07097005F, 0.94921386F, 0.07616536F };
    public static final float[] SIGNAL = { 0.9502002F, 0.07097005F, 0.9540967F, 0.07616536F };

    /**
     * ORANGE, WALKWAY and EXHAUST are 16 x 16 squares at columns 992, 1012 and 1032 on rows 224 to
     * 240. This is the same top row, 0.072923176, as TGV_CAR_WALL.
     */
    public static final float[] ORANGE    = { 0.24219239F, 0.072923176F, 0.24608886F, 0.07811849F };
    public static final float[] WALKWAY   = { 0.2470752F, 0.072923176F, 0.25097167F, 0.07811849F };
    public static final float[] EXHAUST   = { 0.251958F, 0.072923176F, 0.2558545F, 0.07811849F };

    /**
     * 634 x 154 pixels: columns 992.02 to 1625.98 and rows 337.02 to 490.98. It shares ORANGE's
     * left edge 0.24219239.
     */
    public static final float[] HOPPER_SIDE  = { 0.24219239F, 0.10970703F, 0.39696777F, 0.15982422F };
    public static final float[] HOPPER_SLOPE = { 0.83398926F, 0.0765039F, 0.841792F, 0.08690755F };
    public static final float[] HOPPER_ROOF  = { 0.8427783F, 0.0765039F, 0.85058105F, 0.08690755F };
    public static final float[] GRAIN        = { 0.9453174F, 0.076829426F, 0.94921386F, 0.08202474F };
    /**
     * 146 x 230 pixels, taller than wide: columns 3416 to 3562 and rows 308 to 538 (0.17512369 ×
     * 3072 = 537.98). TANK_HEAD next to it is a 64 x 64 square at column 3564 with the same top
     * row.
     */
    public static final float[] TANK_BARREL  = { 0.83398926F, 0.100266926F, 0.869624F, 0.17512369F };
    public static final float[] TANK_HEAD    = { 0.8701221F, 0.100266926F, 0.8857373F, 0.12108724F };
    public static final float[] PLACARD = { 0.9453174F, 0.0826888F, 0.95507324F, 0.09244141F };
    public static final float[] HAZMAT  = { 0.9453174F, 0.093105465F, 0.9531201F, 0.10350911F };
    public static final float[] TANK_WHITE = { 0.5849658F, 0.0921289F, 0.5888623F, 0.09732422F };

    /**
     * REGIO_SIDE, REGIO_CAB_SIDE and REGIO_CAB_SIDE_R all measure 1238 x 137 pixels. Their left
     * edges are columns 1628, 0 and 1240, and their top rows 451, 493 and 590. For example,
     * REGIO_CAB_SIDE_R runs from 0.30273926 × 4096 = 1240.02 to 0.6049756 × 4096 = 2477.98.
     */
    public static final float[] REGIO_SIDE   = { 0.39746583F, 0.1468164F, 0.69970214F, 0.19139974F };
    public static final float[] REGIO_CAB_SIDE = { 4.8828124e-06F, 0.16048828F, 0.3022412F, 0.20507161F };
    public static final float[] REGIO_CAB_SIDE_R = { 0.30273926F, 0.19206381F, 0.6049756F, 0.23664713F };
    public static final float[] REGIO_BELLY = { 0.7002002F, 0.17578776F, 0.8923291F, 0.18716797F };
    public static final float[] REGIO_FRONT  = { 0.8935596F, 0.100266926F, 0.9396924F, 0.16698568F };
    public static final float[] REGIO_FRONT_IN = { 0.9404346F, 0.11784505F, 0.9865674F, 0.1845638F };
    public static final float[] REGIO_END    = { 0.8935596F, 0.16764975F, 0.92821777F, 0.21776693F };
    /**
     * Has the same 1238 column span as REGIO_CAB_SIDE, since both use u1 0.3022412. It begins at
     * row 632, two rows under that rectangle's bottom at 629.98, and is 160 rows tall, to 0.257806
     * × 3072 = 791.98.
     */
    public static final float[] REGIO_WALL   = { 4.8828124e-06F, 0.20573568F, 0.3022412F, 0.257806F };
    public static final float[] REGIO_CAB_WALL = { 0.9287158F, 0.18522787F, 0.9445752F, 0.21874349F };
    public static final float[] REGIO_DOOR   = { 0.9873096F, 0.11784505F, 0.99608886F, 0.14973307F };
    public static final float[] REGIO_DOOR_IN = { 0.9873096F, 0.15039714F, 0.99608886F, 0.18228516F };
    public static final float[] REGIO_SEAT   = { 0.9873096F, 0.18294922F, 0.9951123F, 0.19335286F };
    public static final float[] REGIO_FLOOR  = { 0.9453174F, 0.18522787F, 0.9531201F, 0.1956315F };

    /**
     * METRO_SIDE, METRO_CAB_SIDE and METRO_CAB_SIDE_R are all 878 x 108 pixels. The first two
     * share columns 2480 to 3358 and stack on rows 590 to 698 and 700 to 808. The third spans
     * columns 1240 to 2118 and rows 729 to 837.
     */
    public static final float[] METRO_SIDE   = { 0.60547364F, 0.19206381F, 0.81981933F, 0.22720703F };
    public static final float[] METRO_CAB_SIDE = { 0.60547364F, 0.22787109F, 0.81981933F, 0.26301432F };
    public static final float[] METRO_CAB_SIDE_R = { 0.30273926F, 0.2373112F, 0.51708496F, 0.27245444F };
    public static final float[] METRO_FRONT  = { 0.8203174F, 0.18783203F, 0.8640088F, 0.24511068F };
    public static final float[] METRO_FRONT_IN = { 0.95410645F, 0.19401693F, 0.99779785F, 0.25129557F };
    public static final float[] METRO_END    = { 0.86523926F, 0.218431F, 0.89794433F, 0.26138672F };
    public static final float[] METRO_END_IN = { 0.8984424F, 0.21940756F, 0.9296826F, 0.2532487F };
    public static final float[] METRO_CAB_WALL = { 0.93066895F, 0.21940756F, 0.9470166F, 0.24999349F };
    /**
     * 878 x 94 pixels: columns 0 to 878 (0.21435058 × 4096 = 877.98) and rows 794 to 888. It has
     * the same width as the other metro sides.
     */
    public static final float[] METRO_WALL   = { 4.8828124e-06F, 0.25847006F, 0.21435058F, 0.289056F };
    /**
     * METRO_DOOR (columns 2120 to 2154) and METRO_DOOR_IN (2156 to 2190) are 34 x 94 pixels on
     * rows 729 to 823. That is the same top row, 0.2373112, as METRO_CAB_SIDE_R, which ends at
     * column 2118.
     */
    public static final float[] METRO_DOOR   = { 0.517583F, 0.2373112F, 0.525874F, 0.26789713F };
    public static final float[] METRO_DOOR_IN = { 0.5263721F, 0.2373112F, 0.5346631F, 0.26789713F };
    public static final float[] METRO_MAP    = { 0.53516114F, 0.2373112F, 0.58202636F, 0.24511068F };
    public static final float[] METRO_FLOOR  = { 0.5830127F, 0.2373112F, 0.5908154F, 0.24771485F };
    public static final float[] METRO_SEAT   = { 0.9482471F, 0.19629557F, 0.95214355F, 0.20149088F };
    public static final float[] STAINLESS = { 0.9482471F, 0.20215495F, 0.95214355F, 0.20735025F };
    /**
     * LED_GREEN (columns 3884 to 3892) and LED_RED (3896 to 3904) are 8 x 8 squares on rows 639 to
     * 647.
     */
    public static final float[] LED_GREEN = { 0.9482471F, 0.20801432F, 0.9501904F, 0.21060547F };
    public static final float[] LED_RED   = { 0.95117676F, 0.20801432F, 0.9531201F, 0.21060547F };

    /**
     * 1066 x 107 pixels: columns 2192.02 to 3257.98 and rows 810.02 to 916.98.
     */
    public static final float[] DUPLEX_SIDE   = { 0.53516114F, 0.26367837F, 0.79540527F, 0.2984961F };
    public static final float[] DUPLEX_FRONT  = { 0.93066895F, 0.25195962F, 0.97606933F, 0.30956382F };
    public static final float[] DUPLEX_BACK   = { 0.8203174F, 0.24577475F, 0.85424316F, 0.28873047F };
    public static final float[] DUPLEX_SKIRT  = { 0.85547364F, 0.24577475F, 0.86327636F, 0.25097007F };
    public static final float[] DUPLEX_CHIN   = { 0.21484864F, 0.25847006F, 0.25609863F, 0.27277994F };
    /**
     * DUPLEX_CAR_SIDE (columns 1052 to 1926, rows 839 to 976) and DUPLEX_CAR_SIDE_R (columns 0 to
     * 874, rows 890 to 1027) are both 874 x 137, the same width as TGV_CAR_SIDE.
     */
    public static final float[] DUPLEX_CAR_SIDE = { 0.25684083F, 0.2731185F, 0.47020996F, 0.31770182F };
    public static final float[] DUPLEX_CAR_SIDE_R = { 4.8828124e-06F, 0.28972006F, 0.21337402F, 0.33430338F };
    public static final float[] DUPLEX_BELLY  = { 0.470708F, 0.29916015F, 0.63354003F, 0.30923828F };
    public static final float[] DUPLEX_END    = { 0.85547364F, 0.26205078F, 0.89013183F, 0.31216797F };
    public static final float[] DUPLEX_WALL   = { 0.6347705F, 0.29916015F, 0.84813964F, 0.35123047F };
    public static final float[] DUPLEX_DOOR   = { 0.9765674F, 0.25195962F, 0.98705566F, 0.28319663F };
    public static final float[] DUPLEX_SEAT   = { 0.98828614F, 0.25195962F, 0.99608886F, 0.26236328F };

    /**
     * FLIRT_CAB_SIDE and FLIRT_CAB_SIDE_R are both 821 x 142 and sit side by side on rows 978 to
     * 1120, starting at columns 876 and 1700. FLIRT_MID_SIDE keeps the 142 row height but is 720
     * wide (0.17577636 × 4096 = 719.98).
     */
    public static final float[] FLIRT_CAB_SIDE = { 0.21387208F, 0.31836587F, 0.41430175F, 0.36457682F };
    public static final float[] FLIRT_CAB_SIDE_R = { 0.41504395F, 0.31836587F, 0.6154736F, 0.36457682F };
    public static final float[] FLIRT_MID_SIDE = { 4.8828124e-06F, 0.33496743F, 0.17577636F, 0.38117838F };
    /**
     * FLIRT_FRONT and FLIRT_FRONT_IN are both 184 x 211 pixels on rows 953 to 1164, at columns
     * 3648 to 3832 and 3836 to 4020.
     */
    public static final float[] FLIRT_FRONT  = { 0.8906299F, 0.31022787F, 0.935542F, 0.37889975F }; // face avant
    public static final float[] FLIRT_FRONT_IN = { 0.9365283F, 0.31022787F, 0.9814404F, 0.37889975F }; // intérieur
    public static final float[] FLIRT_WALL_CAB = { 0.6162158F, 0.35189453F, 0.8166455F, 0.3893164F };
    public static final float[] FLIRT_WALL_MID = { 0.1767627F, 0.36524087F, 0.35253417F, 0.40266275F };
    public static final float[] FLIRT_CAB_WALL = { 0.8486377F, 0.31283203F, 0.87157714F, 0.34472007F };
    public static final float[] FLIRT_DOOR   = { 0.98828614F, 0.26302734F, 0.9958447F, 0.29458985F };
    public static final float[] FLIRT_DOOR_IN = { 0.98242676F, 0.2952539F, 0.98998535F, 0.3268164F };
    public static final float[] FLIRT_END    = { 0.8486377F, 0.34538412F, 0.88231933F, 0.39680338F };
    public static final float[] FLIRT_SEAT   = { 0.9912158F, 0.2952539F, 0.99901855F, 0.30565757F };
    // --- Électrique ---
    public static final float[] ELOC_SIDE    = { 0.3535205F, 0.36524087F, 0.56688964F, 0.39647788F };
    public static final float[] ELOC_FRONT   = { 0.5673877F, 0.36524087F, 0.6142529F, 0.41828775F };
    public static final float[] ELOC_FRONT_IN = { 0.8828174F, 0.3795638F, 0.9296826F, 0.4326107F };
    /**
     * 72 x 84 pixels whose right edge 0.9999951 × 4096 = 4095.98 reaches the last column of the
     * 4096 wide atlas. The PAVER_HOSE to PAVER_RED swatches share this u1.
     */
    public static final float[] ELOC_CAB_WALL = { 0.98242676F, 0.32748047F, 0.9999951F, 0.3548112F };
    public static final float[] FOREST = { 0.8173877F, 0.35189453F, 0.8212842F, 0.35708985F };

    /**
     * TRAM_CAB_SIDE (columns 0 to 485, rows 1173 to 1298) and TRAM_CAB_SIDE_R (columns 2520 to
     * 3005, rows 1198 to 1323) are both 485 x 125. TRAM_MID_SIDE keeps the 125 row height at 336
     * wide, starting at column 3008 on the _R rows.
     */
    public static final float[] TRAM_CAB_SIDE = { 4.8828124e-06F, 0.38184243F, 0.11840332F, 0.42251953F };
    public static final float[] TRAM_CAB_SIDE_R = { 0.61523926F, 0.38998047F, 0.7336377F, 0.43065757F };
    public static final float[] TRAM_MID_SIDE = { 0.7343799F, 0.38998047F, 0.81640136F, 0.43065757F };
    public static final float[] TRAM_FRONT   = { 0.93066895F, 0.3795638F, 0.96825683F, 0.44205078F };
    public static final float[] TRAM_FRONT_IN = { 0.119145505F, 0.38184243F, 0.1567334F, 0.44432944F };
    public static final float[] TRAM_WALL_CAB = { 0.3535205F, 0.39714193F, 0.44555175F, 0.43228516F };
    public static final float[] TRAM_WALL_MID = { 0.44629395F, 0.39714193F, 0.5283154F, 0.43228516F };
    public static final float[] TRAM_CAB_WALL = { 0.8173877F, 0.3577539F, 0.8437451F, 0.38671225F };
    public static final float[] TRAM_END     = { 0.9687549F, 0.3795638F, 0.9968213F, 0.42544922F };
    public static final float[] TRAM_DOOR    = { 0.15723145F, 0.38184243F, 0.16479003F, 0.41470703F };
    public static final float[] TRAM_DOOR_IN = { 0.16602051F, 0.38184243F, 0.1735791F, 0.41470703F };
    public static final float[] TRAM_SEAT    = { 0.8173877F, 0.3873763F, 0.8251904F, 0.39777994F };

    public static final float[] COUCHETTE_SIDE = { 0.52930176F, 0.43132162F, 0.8339795F, 0.46809244F };
    public static final float[] COUCHETTE_END  = { 0.8349658F, 0.39746743F, 0.8684033F, 0.44335288F };
    public static final float[] COUCHETTE_WALL = { 0.15723145F, 0.43294922F, 0.46190917F, 0.46353516F };
    public static final float[] COUCHETTE_DOOR = { 0.8691455F, 0.39746743F, 0.8791455F, 0.42610025F };
    /**
     * COUCHETTE_BED is a 32 x 32 square at columns 0 to 32 and rows 1300 to 1332. WOOD through
     * TIRE share its top row 0.4231836: WOOD is 32 x 16 at column 36, NIGHT 16 x 16 at 72, and
     * CAMO 128 x 128 at 92 to 220. MIL_OLIVE, TRACK and TIRE are 16 x 16 at 224, 244 and 264.
     */
    public static final float[] COUCHETTE_BED  = { 4.8828124e-06F, 0.4231836F, 0.007807617F, 0.43358725F };
    public static final float[] WOOD = { 0.008793945F, 0.4231836F, 0.01659668F, 0.4283789F };
    public static final float[] NIGHT = { 0.017583007F, 0.4231836F, 0.021479493F, 0.4283789F };
    public static final float[] CAMO = { 0.02246582F, 0.4231836F, 0.053706054F, 0.46483725F };
    public static final float[] MIL_OLIVE = { 0.054692384F, 0.4231836F, 0.058588866F, 0.4283789F };
    public static final float[] TRACK = { 0.059575196F, 0.4231836F, 0.06347168F, 0.4283789F };
    public static final float[] TIRE = { 0.064458005F, 0.4231836F, 0.068354495F, 0.4283789F };
    /**
     * 758 x 28 pixels: columns 224 to 982 and rows 1426 to 1454 (0.47330078 × 3072 = 1453.98). It
     * starts in MIL_OLIVE's column.
     */
    public static final float[] MIL_FLAT_SIDE = { 0.054692384F, 0.46419922F, 0.2397412F, 0.47330078F };
    public static final float[] MIL_DECK = { 0.8691455F, 0.44271484F, 0.96166503F, 0.46483725F };

    /**
     * CTN_A_SIDE is 585 x 139 (columns 984 to 1569, rows 1426 to 1565), and CTN_A_DOOR and
     * CTN_A_END are 117 x 139. The B to E rectangles are 124 rows tall instead. CTN_B_SIDE is 585
     * x 124 like CONT40_SIDE, while the C, D and E sides are 291 x 124 like CONT20_SIDE. Their
     * doors and ends are 117 x 124 like CONT_END.
     */
    public static final float[] CTN_A_SIDE = { 0.24023926F, 0.46419922F, 0.38305175F, 0.50943357F };
    public static final float[] CTN_A_DOOR = { 0.9687549F, 0.42611328F, 0.99730957F, 0.47134766F };
    public static final float[] CTN_A_END  = { 0.4628955F, 0.43294922F, 0.4914502F, 0.4781836F };
    public static final float[] CTN_B_SIDE = { 0.4921924F, 0.4687565F, 0.6350049F, 0.50910807F };
    public static final float[] CTN_B_DOOR = { 0.8349658F, 0.44401693F, 0.8635205F, 0.4843685F };
    public static final float[] CTN_B_END  = { 0.38379395F, 0.46419922F, 0.41234863F, 0.50455076F };
    public static final float[] CTN_C_SIDE = { 0.8642627F, 0.4655013F, 0.93529785F, 0.5058529F };
    public static final float[] CTN_C_DOOR = { 0.41309083F, 0.46419922F, 0.4416455F, 0.50455076F };
    public static final float[] CTN_C_END  = { 4.8828124e-06F, 0.4655013F, 0.028559571F, 0.5058529F };
    public static final float[] CTN_D_SIDE = { 0.6357471F, 0.4687565F, 0.7067822F, 0.50910807F };
    public static final float[] CTN_D_DOOR = { 0.9365283F, 0.4655013F, 0.965083F, 0.5058529F };
    public static final float[] CTN_D_END  = { 0.7080127F, 0.4687565F, 0.7365674F, 0.50910807F };
    public static final float[] CTN_E_SIDE = { 0.7373096F, 0.4687565F, 0.8083447F, 0.50910807F };
    public static final float[] CTN_E_DOOR = { 0.9658252F, 0.47201172F, 0.9943799F, 0.51236326F };
    public static final float[] CTN_E_END  = { 0.029301757F, 0.47396484F, 0.057856444F, 0.5143164F };
    public static final float[] CTN_ROOF   = { 0.4423877F, 0.46419922F, 0.45019042F, 0.46939453F };
    public static final float[] TANKC      = { 0.45117676F, 0.46419922F, 0.4589795F, 0.47460288F };

    /**
     * 864 x 144 pixels: columns 1572 to 2436 and rows 1566 to 1710. ARM_CAR_SIDE and ARM_CMD_SIDE
     * below are both 922 wide, at 101 and 127 rows tall.
     */
    public static final float[] ARM_LOCO_SIDE = { 0.38379395F, 0.5097721F, 0.5947217F, 0.5566341F };
    public static final float[] ARM_CAR_SIDE = { 0.595708F, 0.5097721F, 0.8207959F, 0.5426367F };
    public static final float[] ARM_CMD_SIDE = { 0.058598634F, 0.5100977F, 0.28368652F, 0.55142576F };
    public static final float[] ARM_ROOF   = { 0.82129395F, 0.50651693F, 0.933833F, 0.5331966F };
    public static final float[] ARM_FRONT  = { 0.28418458F, 0.5100977F, 0.31981933F, 0.5524023F };
    public static final float[] ARM_FRONT_IN = { 0.3203174F, 0.5100977F, 0.35595214F, 0.5524023F };
    public static final float[] ARM_CAB_WALL = { 4.8828124e-06F, 0.50651693F, 0.024653321F, 0.53384763F };
    public static final float[] ARM_WALL    = { 0.82129395F, 0.5338607F, 0.89623535F, 0.5439388F };
    public static final float[] WORK_FLAT_SIDE = { 0.595708F, 0.5433008F, 0.78075683F, 0.5524023F }; // wagon plat
    public static final float[] WORK_YELLOW  = { 0.9951221F, 0.47201172F, 0.99901855F, 0.47720703F };
    public static final float[] BEACON     = { 0.9951221F, 0.4778711F, 0.9970654F, 0.48046225F };
    public static final float[] ARM_END     = { 0.9345752F, 0.51302737F, 0.97020996F, 0.55435544F };
    /**
     * 16 x 16 pixels at columns 1460 to 1476 and rows 1566 to 1582. PAVER_CHECKER has the same
     * size at column 1528.
     */
    public static final float[] PAVER_TRACK   = { 0.3564502F, 0.5100977F, 0.37206542F, 0.5205013F };
    public static final float[] PAVER_LOUVRE  = { 0.970708F, 0.51302737F, 0.98632324F, 0.523431F };
    /**
     * 256 x 48 pixels: columns 3200.02 to 3455.98 and rows 1673 to 1721. This is the same size as
     * TBM_LOGO.
     */
    public static final float[] PAVER_LOGO    = { 0.7812549F, 0.5446029F, 0.8437451F, 0.5602148F };
    public static final float[] PAVER_CHECKER = { 0.37305176F, 0.5100977F, 0.3808545F, 0.5205013F };
    public static final float[] PAVER_SCREEN  = { 0.9873096F, 0.51302737F, 0.9951123F, 0.5208268F };
    public static final float[] PAVER_CONVEYOR = { 0.025395507F, 0.5149805F, 0.03319824F, 0.5253841F };
    public static final float[] PAVER_MIX     = { 0.03418457F, 0.5149805F, 0.041987304F, 0.5253841F };
    public static final float[] PAVER_SCREED_SIDE = { 0.84473145F, 0.5446029F, 0.9072217F, 0.5550065F };
    /**
     * PAVER_HOSE, PAVER_CHROME, PAVER_GLASS and PAVER_RED form a column of 16 x 16 swatches at
     * columns 4080 to 4096, with tops at rows 1478, 1496, 1514 and 1532, an 18 row step. ORE_BROWN
     * at 1550 and BOX_ALU at 1568 continue the same column and step.
     */
    public static final float[] PAVER_HOSE    = { 0.99609864F, 0.4811263F, 0.9999951F, 0.48632163F };
    public static final float[] PAVER_CHROME  = { 0.99609864F, 0.48698568F, 0.9999951F, 0.492181F };
    public static final float[] PAVER_GLASS   = { 0.99609864F, 0.49284506F, 0.9999951F, 0.49804038F };
    public static final float[] PAVER_RED     = { 0.99609864F, 0.49870443F, 0.9999951F, 0.50389975F };
    public static final float[] PAVER_PLATE   = { 0.3564502F, 0.5211654F, 0.37206542F, 0.5263607F };
    /**
     * 32 x 8 pixels: columns 176.02 to 207.98 and rows 1582.02 to 1589.98.
     */
    public static final float[] PAVER_LEDBAR   = { 0.042973634F, 0.5149805F, 0.050776366F, 0.5175716F };

    /**
     * 128 x 128 pixels: columns 104 to 232 and rows 1616 to 1744, the same size as CAMO.
     */
    public static final float[] TBM_CUTTER   = { 0.025395507F, 0.5260482F, 0.05663574F, 0.5677018F };
    public static final float[] TBM_SHIELD   = { 0.970708F, 0.52409506F, 0.98632324F, 0.5344987F }; // bouclier
    public static final float[] TBM_SEGMENT  = { 0.37305176F, 0.5211654F, 0.3808545F, 0.531569F }; // voussoir
    public static final float[] TBM_LOGO   = { 0.05762207F, 0.55208987F, 0.12011231F, 0.5677018F };
    public static final float[] ORE_SIDE = { 0.12109863F, 0.55208987F, 0.2734326F, 0.5833268F };
    public static final float[] ORE_END = { 0.27441895F, 0.55306643F, 0.30834472F, 0.5843034F };
    public static final float[] ORE_INNER = { 0.9873096F, 0.5214909F, 0.9951123F, 0.5318945F };
    public static final float[] ORE_BROWN   = { 0.99609864F, 0.5045638F, 0.9999951F, 0.5097591F };
    public static final float[] BOX_SIDE = { 0.3095752F, 0.5572982F, 0.5029248F, 0.59797525F };
    public static final float[] BOX_END = { 0.595708F, 0.55306643F, 0.6296338F, 0.5937435F };
    public static final float[] BOX_ROOF    = { 0.9873096F, 0.5325586F, 0.9951123F, 0.54296225F };
    public static final float[] BOX_ALU  = { 0.99609864F, 0.5104232F, 0.9999951F, 0.5156185F };
    public static final float[] MC1_SIDE    = { 0.63086426F, 0.55306643F, 0.78026855F, 0.57909507F };
    public static final float[] MC1_FRONT  = { 0.908208F, 0.55501956F, 0.9423779F, 0.6002539F };
    public static final float[] MC2_SIDE    = { 0.63086426F, 0.5797591F, 0.7871045F, 0.60416013F };
    public static final float[] MC2_FRONT  = { 0.94336426F, 0.55501956F, 0.97924316F, 0.59634763F };
    public static final float[] MC3_SIDE    = { 4.8828124e-06F, 0.5839909F, 0.18749511F, 0.61067057F };
    public static final float[] MC3_FRONT  = { 0.84473145F, 0.55567056F, 0.88183105F, 0.60318357F };
    public static final float[] MC4_SIDE    = { 0.18848145F, 0.5986393F, 0.36425292F, 0.62662107F };
    public static final float[] MC4_FRONT  = { 0.50391114F, 0.5572982F, 0.54345214F, 0.6064388F };
    public static final float[] MC5_SIDE    = { 0.7880908F, 0.6038477F, 0.9658154F, 0.63182944F };
    public static final float[] MC5_FRONT  = { 0.5439502F, 0.5572982F, 0.5834912F, 0.601556F };
    /**
     * MPL_WHITE is 728 x 76 (columns 2228 to 2956, rows 1858 to 1934). MPL_RED on the next line
     * has the same 728 width but only 17 rows (1865 to 1882).
     */
    public static final float[] MPL_WHITE  = { 0.5439502F, 0.60482424F, 0.7216748F, 0.62955076F };
    public static final float[] MPL_RED    = { 0.36523926F, 0.6071029F, 0.54296386F, 0.6126237F };
    public static final float[] MPL_ROOF   = { 4.8828124e-06F, 0.6113346F, 0.10668457F, 0.63410807F };
    public static final float[] MPL_FRONT  = { 0.72266114F, 0.60482424F, 0.7680615F, 0.6568945F };
    public static final float[] MPL_END    = { 0.107426755F, 0.6113346F, 0.1501416F, 0.6585221F };
    public static final float[] MPL_WALL   = { 0.36523926F, 0.61328775F, 0.50731933F, 0.6315039F };
    public static final float[] MPL_CEIL   = { 0.15137208F, 0.6272852F, 0.25805175F, 0.649082F };
    /**
     * MPL_FAR_CAB (columns 2080 to 2517) and MPL_FAR_MID (2520 to 2957) are both 437 x 46 and
     * share rows 1936 to 1982.
     */
    public static final float[] MPL_FAR_CAB   = { 0.5078174F, 0.63021487F, 0.61449707F, 0.64517576F };
    public static final float[] MPL_FAR_MID   = { 0.61523926F, 0.63021487F, 0.72191894F, 0.64517576F };
    public static final float[] MPL_FLOOR  = { 0.25879395F, 0.632168F, 0.40087402F, 0.6614518F };
    public static final float[] MPL_DOOR   = { 0.98047364F, 0.5436263F, 0.9897412F, 0.5800716F };
    public static final float[] MPL_SEAT   = { 0.99023926F, 0.5436263F, 0.998042F, 0.55402994F };
    public static final float[] MPL_TACTILE     = { 0.99023926F, 0.554694F, 0.99413574F, 0.5598893F };
    public static final float[] MPL_MAP   = { 0.40137208F, 0.632168F, 0.45995605F, 0.64192057F };
    public static final float[] MPL_NUM   = { 0.96680176F, 0.59701174F, 0.98876464F, 0.6064388F };
    /**
     * ELX_SIDE and ELXF_SIDE are both 720 x 93. ELX_SIDE spans columns 3148 to 3868 and rows 1943
     * to 2036; ELXF_SIDE spans columns 1644 to 2364 and rows 1984 to 2077. ELX_FRONT and
     * ELXF_FRONT are both 192 x 172.
     */
    public static final float[] ELX_SIDE     = { 0.7685596F, 0.6324935F, 0.94433105F, 0.6627539F };
    public static final float[] ELX_FRONT  = { 0.9453174F, 0.6324935F, 0.9921826F, 0.68847007F };
    public static final float[] ELX_ROOF    = { 4.8828124e-06F, 0.6347721F, 0.10546387F, 0.6581966F };
    public static final float[] ELXF_SIDE   = { 0.40137208F, 0.64583987F, 0.57714355F, 0.67610025F };
    public static final float[] ELXF_FRONT = { 0.5781299F, 0.64583987F, 0.6249951F, 0.7018164F };
    public static final float[] ELXF_ROOF= { 0.15137208F, 0.6497461F, 0.25683105F, 0.67317057F };
    public static final float[] ELX_LOUVRE    = { 0.62598145F, 0.64583987F, 0.6337842F, 0.6562435F };
    public static final float[] PXC_SIDE = { 0.62598145F, 0.663418F, 0.8603467F, 0.6940039F };
    public static final float[] PXC_END    = { 4.8828124e-06F, 0.6588607F, 0.03344238F, 0.70474607F };
    public static final float[] PXC_ROOF = { 0.2578174F, 0.6621159F, 0.3984326F, 0.6845638F };
    public static final float[] PXC_DOOR    = { 0.03418457F, 0.6588607F, 0.045893554F, 0.6874935F };
    public static final float[] PXC_WALL     = { 0.046879884F, 0.6738346F, 0.23437011F, 0.69465494F };
    public static final float[] PXC_CARPET  = { 0.39941895F, 0.6767643F, 0.5400342F, 0.6975846F };
    public static final float[] PXC_CEND   = { 0.861333F, 0.663418F, 0.89257324F, 0.6985612F };
    public static final float[] TGV2_SIDE   = { 0.62598145F, 0.694668F, 0.7993115F, 0.73046225F };
    public static final float[] TGV2_FRONT   = { 0.8935596F, 0.663418F, 0.92748535F, 0.7171159F };
    public static final float[] TGV2_ROOF = { 0.23535645F, 0.6852279F, 0.3437451F, 0.70409507F };
    public static final float[] TGV2_BACK    = { 0.5410205F, 0.6767643F, 0.5637158F, 0.7053971F };
    public static final float[] TGV2_CAR_SIDE = { 0.03418457F, 0.695319F, 0.21190917F, 0.72590494F };
    public static final float[] TGV2_CAR_END  = { 0.34473145F, 0.6852279F, 0.36742675F, 0.71516275F };
    public static final float[] TGV2_DOOR   = { 0.9287158F, 0.663418F, 0.9392041F, 0.69172525F };
    public static final float[] TGV2_WALL     = { 0.36816895F, 0.6982487F, 0.510249F, 0.7174414F };
    public static final float[] TGV2_CARPET  = { 0.21289551F, 0.7047591F, 0.3195752F, 0.72590494F };
    public static final float[] TGV2_CEND    = { 0.9404346F, 0.6891341F, 0.9721631F, 0.7216732F };
    public static final float[] WKL_SIDE    = { 0.3203174F, 0.7181055F, 0.48046386F, 0.7405534F };
    public static final float[] WKL_FRONT    = { 0.97266114F, 0.6891341F, 0.99853027F, 0.7219987F };
    public static final float[] WKL_ROOF  = { 0.7998096F, 0.69922525F, 0.8798779F, 0.7132096F };
    public static final float[] WK_FLAT_SIDE = { 0.7998096F, 0.72233725F, 0.9540967F, 0.7294857F };
    public static final float[] WK_DECK   = { 0.5107471F, 0.7060612F, 0.6032666F, 0.72623044F };
    public static final float[] WK_SLEEPER   = { 0.6044971F, 0.7024805F, 0.6122998F, 0.70767576F };
    public static final float[] WK_BIGBAG   = { 0.61328614F, 0.7024805F, 0.62108886F, 0.7128841F };
    public static final float[] WK_BALLAST = { 4.8828124e-06F, 0.7054102F, 0.007807617F, 0.7158138F };
    public static final float[] FRL_SIDE     = { 4.8828124e-06F, 0.726569F, 0.16015136F, 0.74901694F };
    public static final float[] FRL_FRONT   = { 0.4814502F, 0.7181055F, 0.50731933F, 0.75097007F };
    public static final float[] FRL_ROOF = { 0.1611377F, 0.726569F, 0.24120605F, 0.7405534F };
    public static final float[] TANKW_SIDE  = { 0.5078174F, 0.72689456F, 0.59276855F, 0.74966794F };
    /**
     * MT_SIDE, MT_SIDE_L, MT_CAB_SIDE and MT_CAB_SIDE_L are all 586 x 77 pixels. Their left edges
     * are columns 3276, 2432, 660 and 1248, and their top rows 2243, 2246, 2277 and 2277.
     */
    public static final float[] MT_SIDE = { 0.7998096F, 0.73014975F, 0.9428662F, 0.7552018F };
    public static final float[] MT_SIDE_L = { 0.5937549F, 0.7311263F, 0.7368115F, 0.7561784F };
    public static final float[] MT_CAB_SIDE = { 0.1611377F, 0.74121743F, 0.30419433F, 0.7662695F };
    public static final float[] MT_CAB_SIDE_L = { 0.3046924F, 0.74121743F, 0.44774902F, 0.7662695F };
    public static final float[] MT_FRONT = { 0.955083F, 0.72266275F, 0.9987744F, 0.7942643F };
    public static final float[] MT_END = { 0.7373096F, 0.7311263F, 0.75927246F, 0.75943357F };
    public static final float[] MT_ROOF   = { 4.8828124e-06F, 0.749681F, 0.053706054F, 0.7607357F };
    public static final float[] MT_DOOR = { 0.94336426F, 0.73014975F, 0.95165527F, 0.7607357F };
    public static final float[] MT_SEAT = { 0.7597705F, 0.7311263F, 0.76757324F, 0.74152994F };
    public static final float[] MT_MAP = { 0.7685596F, 0.7311263F, 0.7919873F, 0.7350195F };
    /**
     * RER_SIDE, RER_SIDE_L, RER_CAB_SIDE and RER_CAB_SIDE_L are all 720 x 107 pixels, the same
     * width as ELX_SIDE. For example, RER_SIDE spans 0.7597705 × 4096 = 3112.02 to 0.935542 × 4096
     * = 3831.98.
     */
    public static final float[] RER_SIDE = { 0.7597705F, 0.7558659F, 0.935542F, 0.79068357F };
    public static final float[] RER_SIDE_L = { 0.44824708F, 0.75684243F, 0.62401855F, 0.79166013F };
    public static final float[] RER_CAB_SIDE = { 4.8828124e-06F, 0.7669336F, 0.17577636F, 0.8017513F };
    public static final float[] RER_CAB_SIDE_L = { 0.1767627F, 0.7669336F, 0.35253417F, 0.8017513F };
    /**
     * 186 x 257 pixels: columns 2560 to 2746 and rows 2325 to 2582. Its v1 0.84048826 is the
     * largest in the class, so it marks the lowest row any constant here reaches.
     */
    public static final float[] RER_FRONT = { 0.6250049F, 0.75684243F, 0.67040527F, 0.84048826F };
    public static final float[] RER_END = { 0.6709033F, 0.75684243F, 0.6935986F, 0.7913346F };
    public static final float[] RER_ROOF   = { 0.3535205F, 0.7669336F, 0.4194287F, 0.7783138F };
    public static final float[] RER_DOOR = { 0.6943408F, 0.75684243F, 0.70580566F, 0.78873044F };
    public static final float[] RER_SEAT = { 0.70703614F, 0.75684243F, 0.71483886F, 0.76724607F };
    public static final float[] NC_SIDE = { 0.6943408F, 0.7913477F, 0.81933105F, 0.8144466F };
    public static final float[] NC_SIDE_L = { 0.8203174F, 0.7913477F, 0.9453076F, 0.8144466F };
    public static final float[] NC_FRONT = { 0.3535205F, 0.7789779F, 0.39940917F, 0.8346289F };
    public static final float[] NC_ROOF   = { 0.4003955F, 0.7789779F, 0.44726074F, 0.79035807F };
    /**
     * The BL_ constants are 8 x 8 cells. This group stacks at columns 3900 to 3908 (0.9521533 and
     * 0.9540967 times 4096), starting at row 2243 and moving down 10 rows per entry. BL_WHITE
     * starts at 2243, BL_RED at 2253, and so on to BL_LAMP at 2333.
     */
    public static final float[] BL_WHITE = { 0.9521533F, 0.73014975F, 0.9540967F, 0.7327409F };
    public static final float[] BL_RED   = { 0.9521533F, 0.73340493F, 0.9540967F, 0.73599607F };
    public static final float[] BL_GREY    = { 0.9521533F, 0.7366602F, 0.9540967F, 0.7392513F };
    public static final float[] BL_FRAME     = { 0.9521533F, 0.7399154F, 0.9540967F, 0.7425065F };
    public static final float[] BL_GLASS   = { 0.9521533F, 0.74317056F, 0.9540967F, 0.7457617F };
    public static final float[] BL_UNDER   = { 0.9521533F, 0.7464258F, 0.9540967F, 0.74901694F };
    public static final float[] BL_STEEL = { 0.9521533F, 0.749681F, 0.9540967F, 0.7522721F };
    public static final float[] BL_RUBBER  = { 0.9521533F, 0.7529362F, 0.9540967F, 0.7555273F };
    public static final float[] BL_SKIRT  = { 0.9521533F, 0.75619143F, 0.9540967F, 0.75878257F };
    public static final float[] BL_LAMP   = { 0.9521533F, 0.7594466F, 0.9540967F, 0.76203775F };
    /**
     * BL_LED and BL_BOGIE open two more 8 x 8 columns at 3876 and 3888, starting at row 2339 with
     * the same 10 row step. BL_ROOF then resumes the 3900 column at 2343, so that column's rows
     * sit 4 rows off from the other two.
     */
    public static final float[] BL_LED     = { 0.94629395F, 0.76139975F, 0.9482373F, 0.7639909F };
    public static final float[] BL_BOGIE = { 0.94922364F, 0.76139975F, 0.951167F, 0.7639909F };
    public static final float[] BL_ROOF       = { 0.9521533F, 0.7627018F, 0.9540967F, 0.76529294F };
    public static final float[] BL_WALL   = { 0.94629395F, 0.76465493F, 0.9482373F, 0.76724607F };
    public static final float[] BL_CEILING     = { 0.94922364F, 0.76465493F, 0.951167F, 0.76724607F };
    public static final float[] BL_FLOOR   = { 0.9521533F, 0.76595706F, 0.9540967F, 0.7685482F };
    public static final float[] BL_SEAT    = { 0.94629395F, 0.7679102F, 0.9482373F, 0.7705013F };
    public static final float[] BL_SEATSHELL = { 0.94922364F, 0.7679102F, 0.951167F, 0.7705013F };
    public static final float[] BL_POLE    = { 0.9521533F, 0.76921225F, 0.9540967F, 0.7718034F };
    public static final float[] BL_LIGHT = { 0.94629395F, 0.7711654F, 0.9482373F, 0.7737565F };
    public static final float[] BL_DESK = { 0.94922364F, 0.7711654F, 0.951167F, 0.7737565F };
    public static final float[] BL_SCREEN      = { 0.9521533F, 0.77246743F, 0.9540967F, 0.77505857F };
    public static final float[] BL_TAILLAMP = { 0.94629395F, 0.77442056F, 0.9482373F, 0.7770117F };
    public static final float[] BL_YELLOW   = { 0.94922364F, 0.77442056F, 0.951167F, 0.7770117F };
    public static final float[] BL_MAP       = { 0.9521533F, 0.7757227F, 0.9540967F, 0.7783138F };
    public static final float[] BL_NUMBER  = { 0.94629395F, 0.7776758F, 0.9482373F, 0.78026694F };
    public static final float[] BL_VENT    = { 0.94922364F, 0.7776758F, 0.951167F, 0.78026694F };
    public static final float[] BL_GRILLE    = { 0.9521533F, 0.7789779F, 0.9540967F, 0.781569F };
    public static final float[] BL_STRAP   = { 0.94629395F, 0.780931F, 0.9482373F, 0.7835221F };
    public static final float[] BL_DISPLAY       = { 0.94922364F, 0.780931F, 0.951167F, 0.7835221F };
    public static final float[] BL_WHITE_FAR= { 0.9521533F, 0.78223306F, 0.9540967F, 0.7848242F };
    public static final float[] BL_TREAD   = { 0.94629395F, 0.7841862F, 0.9482373F, 0.7867773F };
    public static final float[] BL_WHEELWEB = { 0.94922364F, 0.7841862F, 0.951167F, 0.7867773F };
    public static final float[] BL_DISC = { 0.9521533F, 0.7854883F, 0.9540967F, 0.78807944F };
    public static final float[] BL_DAMPER  = { 0.94629395F, 0.78744143F, 0.9482373F, 0.79003257F };
    public static final float[] BL_BODY    = { 0.94922364F, 0.78744143F, 0.951167F, 0.79003257F };
    public static final float[] BL_ROOFDARK  = { 0.9521533F, 0.7887435F, 0.9540967F, 0.7913346F };
    public static final float[] BL_LOUVRE  = { 0.94629395F, 0.7906966F, 0.9482373F, 0.79328775F };
    public static final float[] BL_SPRING    = { 0.94922364F, 0.7906966F, 0.951167F, 0.79328775F };
    /**
     * Starts a row of 8 x 8 cells on rows 2430 to 2438 (0.7910221 × 3072 = 2430.02). The cells run
     * from column 1640 for BL_HAZARD to 1820 for BL_PANEL, 12 columns apart, giving 16 cells.
     */
    public static final float[] BL_HAZARD = { 0.4003955F, 0.7910221F, 0.40233886F, 0.79361326F };
    public static final float[] BL_INSULATOR   = { 0.4033252F, 0.7910221F, 0.40526855F, 0.79361326F };
    public static final float[] BL_PANT  = { 0.4062549F, 0.7910221F, 0.40819824F, 0.79361326F };
    public static final float[] BL_GRAPHITE  = { 0.40918458F, 0.7910221F, 0.41112792F, 0.79361326F };
    public static final float[] BL_CABWALL    = { 0.41211426F, 0.7910221F, 0.4140576F, 0.79361326F };
    public static final float[] BL_CABBACK    = { 0.41504395F, 0.7910221F, 0.4169873F, 0.79361326F };
    public static final float[] BL_BUFFER  = { 0.41797364F, 0.7910221F, 0.419917F, 0.79361326F };
    public static final float[] BL_COACHBODY = { 0.42090333F, 0.7910221F, 0.42284667F, 0.79361326F };
    public static final float[] BL_COACHROOF   = { 0.423833F, 0.7910221F, 0.42577636F, 0.79361326F };
    public static final float[] BL_COACHEND = { 0.4267627F, 0.7910221F, 0.42870605F, 0.79361326F };
    public static final float[] BL_COACHDOOR = { 0.4296924F, 0.7910221F, 0.43163574F, 0.79361326F };
    public static final float[] BL_FABRIC = { 0.43262208F, 0.7910221F, 0.43456542F, 0.79361326F };
    public static final float[] BL_HEADREST    = { 0.43555176F, 0.7910221F, 0.4374951F, 0.79361326F };
    public static final float[] BL_TABLE   = { 0.43848145F, 0.7910221F, 0.4404248F, 0.79361326F };
    public static final float[] BL_RACK = { 0.44141114F, 0.7910221F, 0.4433545F, 0.79361326F };
    public static final float[] BL_PANEL = { 0.44434083F, 0.7910221F, 0.44628417F, 0.79361326F };
    /**
     * BL_PDOOR through BL_TGVWALL are 8 x 8 cells on rows 2433 to 2441, at columns 2748 to 2832 in
     * 12 column steps. BL_TGVCARPET uses the same rows but sits in the 3900 column.
     */
    public static final float[] BL_PDOOR = { 0.6709033F, 0.7919987F, 0.6728467F, 0.7945898F };
    public static final float[] BL_CEND   = { 0.673833F, 0.7919987F, 0.67577636F, 0.7945898F };
    public static final float[] BL_TGVBODY     = { 0.6767627F, 0.7919987F, 0.67870605F, 0.7945898F };
    public static final float[] BL_TGVNOSE = { 0.6796924F, 0.7919987F, 0.68163574F, 0.7945898F };
    public static final float[] BL_TGVROOF = { 0.6826221F, 0.7919987F, 0.6845654F, 0.7945898F };
    public static final float[] BL_TGVEND = { 0.68555176F, 0.7919987F, 0.6874951F, 0.7945898F };
    public static final float[] BL_TGVDOOR   = { 0.68848145F, 0.7919987F, 0.6904248F, 0.7945898F };
    public static final float[] BL_TGVWALL     = { 0.69141114F, 0.7919987F, 0.6933545F, 0.7945898F };
    public static final float[] BL_TGVCARPET  = { 0.9521533F, 0.7919987F, 0.9540967F, 0.7945898F };
    /**
     * Starts the longest row of 8 x 8 cells on rows 2434 to 2442. It runs from column 1832 here to
     * 2540 at BL_TANKHEAD in 12 column steps, which gives (2540 − 1832) / 12 + 1 = 60 cells.
     */
    public static final float[] BL_TGVCEND = { 0.4472705F, 0.79232424F, 0.44921386F, 0.7949154F };
    public static final float[] BL_TGVSEAT   = { 0.4502002F, 0.79232424F, 0.45214355F, 0.7949154F };
    public static final float[] BL_LEATHER     = { 0.4531299F, 0.79232424F, 0.45507324F, 0.7949154F };
    public static final float[] BL_WKBODY      = { 0.45605958F, 0.79232424F, 0.45800292F, 0.7949154F };
    public static final float[] BL_WKFRONT   = { 0.45898926F, 0.79232424F, 0.4609326F, 0.7949154F };
    public static final float[] BL_WKROOF  = { 0.46191895F, 0.79232424F, 0.4638623F, 0.7949154F };
    public static final float[] BL_WKYELLOW     = { 0.46484864F, 0.79232424F, 0.466792F, 0.7949154F };
    public static final float[] BL_WKSILL     = { 0.46777833F, 0.79232424F, 0.46972167F, 0.7949154F };
    public static final float[] BL_WKDECK     = { 0.470708F, 0.79232424F, 0.47265136F, 0.7949154F };
    public static final float[] BL_SLEEPER   = { 0.4736377F, 0.79232424F, 0.47558105F, 0.7949154F };
    public static final float[] BL_RAILBAR    = { 0.4765674F, 0.79232424F, 0.47851074F, 0.7949154F };
    public static final float[] BL_BIGBAG    = { 0.47949708F, 0.79232424F, 0.48144042F, 0.7949154F };
    public static final float[] BL_BALLAST = { 0.48242676F, 0.79232424F, 0.4843701F, 0.7949154F };
    public static final float[] BL_BEACON      = { 0.48535645F, 0.79232424F, 0.4872998F, 0.7949154F };
    public static final float[] BL_WALKWAY      = { 0.48828614F, 0.79232424F, 0.4902295F, 0.7949154F };
    public static final float[] BL_BEAM   = { 0.49121583F, 0.79232424F, 0.49315917F, 0.7949154F };
    public static final float[] BL_TBMRED      = { 0.4941455F, 0.79232424F, 0.49608886F, 0.7949154F };
    public static final float[] BL_TBMSHIELD  = { 0.4970752F, 0.79232424F, 0.49901855F, 0.7949154F };
    public static final float[] BL_TBMSEG    = { 0.5000049F, 0.79232424F, 0.50194824F, 0.7949154F };
    public static final float[] BL_TBMLOGO      = { 0.5029346F, 0.79232424F, 0.5048779F, 0.7949154F };
    public static final float[] BL_TBMDISC      = { 0.50586426F, 0.79232424F, 0.5078076F, 0.7949154F };
    public static final float[] BL_TBMHUB      = { 0.50879395F, 0.79232424F, 0.5107373F, 0.7949154F };
    public static final float[] BL_TBMTANK     = { 0.51172364F, 0.79232424F, 0.513667F, 0.7949154F };
    public static final float[] BL_TBMBELT  = { 0.5146533F, 0.79232424F, 0.5165967F, 0.7949154F };
    public static final float[] BL_TBMCAB       = { 0.517583F, 0.79232424F, 0.51952636F, 0.7949154F };
    public static final float[] BL_TBMCHK      = { 0.5205127F, 0.79232424F, 0.52245605F, 0.7949154F };
    public static final float[] BL_TBMSCREW    = { 0.5234424F, 0.79232424F, 0.52538574F, 0.7949154F };
    public static final float[] BL_TBMMUCK      = { 0.5263721F, 0.79232424F, 0.5283154F, 0.7949154F };
    public static final float[] BL_RERBODY    = { 0.52930176F, 0.79232424F, 0.5312451F, 0.7949154F };
    public static final float[] BL_RERBODYL    = { 0.53223145F, 0.79232424F, 0.5341748F, 0.7949154F };
    public static final float[] BL_RERROOF  = { 0.53516114F, 0.79232424F, 0.5371045F, 0.7949154F };
    public static final float[] BL_RERFRONT = { 0.5380908F, 0.79232424F, 0.5400342F, 0.7949154F };
    public static final float[] BL_REREND    = { 0.5410205F, 0.79232424F, 0.54296386F, 0.7949154F };
    public static final float[] BL_RERDOOR = { 0.5439502F, 0.79232424F, 0.54589355F, 0.7949154F };
    public static final float[] BL_RERWALL   = { 0.5468799F, 0.79232424F, 0.54882324F, 0.7949154F };
    public static final float[] BL_RERCEIL = { 0.5498096F, 0.79232424F, 0.5517529F, 0.7949154F };
    public static final float[] BL_RERSEAT      = { 0.55273926F, 0.79232424F, 0.5546826F, 0.7949154F };
    public static final float[] BL_RERSTEP   = { 0.55566895F, 0.79232424F, 0.5576123F, 0.7949154F };
    public static final float[] BL_RERUNDER    = { 0.55859864F, 0.79232424F, 0.560542F, 0.7949154F };
    public static final float[] BL_PVTRACK = { 0.5615283F, 0.79232424F, 0.5634717F, 0.7949154F };
    public static final float[] BL_PVLOGO  = { 0.564458F, 0.79232424F, 0.56640136F, 0.7949154F };
    public static final float[] BL_PVCHK     = { 0.5673877F, 0.79232424F, 0.56933105F, 0.7949154F };
    public static final float[] BL_PVCONV      = { 0.5703174F, 0.79232424F, 0.57226074F, 0.7949154F };
    public static final float[] BL_PVMIX    = { 0.5732471F, 0.79232424F, 0.5751904F, 0.7949154F };
    public static final float[] BL_PVLED   = { 0.57617676F, 0.79232424F, 0.5781201F, 0.7949154F };
    public static final float[] BL_PVPLATE      = { 0.57910645F, 0.79232424F, 0.5810498F, 0.7949154F };
    public static final float[] BL_PVCHROME      = { 0.58203614F, 0.79232424F, 0.5839795F, 0.7949154F };
    public static final float[] BL_PVRED       = { 0.5849658F, 0.79232424F, 0.5869092F, 0.7949154F };
    public static final float[] BL_PVGRILLE  = { 0.5878955F, 0.79232424F, 0.58983886F, 0.7949154F };
    public static final float[] BL_PVEXH = { 0.5908252F, 0.79232424F, 0.59276855F, 0.7949154F };
    public static final float[] BL_PVLEATHER = { 0.5937549F, 0.79232424F, 0.59569824F, 0.7949154F };
    public static final float[] BL_PVMIRROR = { 0.5966846F, 0.79232424F, 0.5986279F, 0.7949154F };
    public static final float[] BL_CTNROOF     = { 0.59961426F, 0.79232424F, 0.6015576F, 0.7949154F };
    public static final float[] BL_TANKC   = { 0.60254395F, 0.79232424F, 0.6044873F, 0.7949154F };
    public static final float[] BL_HOPSIDE  = { 0.60547364F, 0.79232424F, 0.607417F, 0.7949154F };
    public static final float[] BL_HOPSLOPE = { 0.6084033F, 0.79232424F, 0.6103467F, 0.7949154F };
    public static final float[] BL_HOPROOF = { 0.611333F, 0.79232424F, 0.61327636F, 0.7949154F };
    public static final float[] BL_GRAIN  = { 0.6142627F, 0.79232424F, 0.61620605F, 0.7949154F };
    public static final float[] BL_TANKW  = { 0.6171924F, 0.79232424F, 0.61913574F, 0.7949154F };
    public static final float[] BL_TANKHEAD = { 0.6201221F, 0.79232424F, 0.6220654F, 0.7949154F };
    /**
     * BL_PLACARD and BL_HAZMAT continue the 3876 and 3888 columns at row 2439.
     */
    public static final float[] BL_PLACARD = { 0.94629395F, 0.7939518F, 0.9482373F, 0.79654294F };
    public static final float[] BL_HAZMAT    = { 0.94922364F, 0.7939518F, 0.951167F, 0.79654294F };
    public static final float[] BL_ORESIDE = { 0.4003955F, 0.79427737F, 0.40233886F, 0.7968685F };
    public static final float[] BL_OREINNER   = { 0.4033252F, 0.79427737F, 0.40526855F, 0.7968685F };
    public static final float[] BL_OREEND      = { 0.4062549F, 0.79427737F, 0.40819824F, 0.7968685F };
    public static final float[] BL_OREBROWN  = { 0.40918458F, 0.79427737F, 0.41112792F, 0.7968685F };
    public static final float[] BL_BOXSIDE  = { 0.41211426F, 0.79427737F, 0.4140576F, 0.7968685F };
    public static final float[] BL_BOXEND    = { 0.41504395F, 0.79427737F, 0.4169873F, 0.7968685F };
    public static final float[] BL_BOXROOF    = { 0.41797364F, 0.79427737F, 0.419917F, 0.7968685F };
    public static final float[] BL_BOXALU = { 0.42090333F, 0.79427737F, 0.42284667F, 0.7968685F };
    public static final float[] BL_MTBODY = { 0.423833F, 0.79427737F, 0.42577636F, 0.7968685F };
    public static final float[] BL_MTBODYL  = { 0.4267627F, 0.79427737F, 0.42870605F, 0.7968685F };
    public static final float[] BL_MTROOF = { 0.4296924F, 0.79427737F, 0.43163574F, 0.7968685F };
    public static final float[] BL_MTFRONT      = { 0.43262208F, 0.79427737F, 0.43456542F, 0.7968685F };
    public static final float[] BL_MTEND    = { 0.43555176F, 0.79427737F, 0.4374951F, 0.7968685F };
    public static final float[] BL_MTDOOR     = { 0.43848145F, 0.79427737F, 0.4404248F, 0.7968685F };
    public static final float[] BL_MTWALL = { 0.44141114F, 0.79427737F, 0.4433545F, 0.7968685F };
    public static final float[] BL_MTCEIL  = { 0.44434083F, 0.79427737F, 0.44628417F, 0.7968685F };
    /**
     * Starts a row of 15 cells on rows 2442 to 2450. It runs from column 3912 here to 4080 at
     * BL_TDARK, 12 columns apart, since (4080 − 3912) / 12 + 1 = 15.
     */
    public static final float[] BL_MTSEAT      = { 0.955083F, 0.7949284F, 0.95702636F, 0.7975195F };
    public static final float[] BL_MTINOX     = { 0.9580127F, 0.7949284F, 0.95995605F, 0.7975195F };
    public static final float[] BL_MTUNDER  = { 0.9609424F, 0.7949284F, 0.96288574F, 0.7975195F };
    public static final float[] BL_MTMAP      = { 0.9638721F, 0.7949284F, 0.9658154F, 0.7975195F };
    public static final float[] BL_MTIND      = { 0.96680176F, 0.7949284F, 0.9687451F, 0.7975195F };
    public static final float[] BL_MWHITE  = { 0.96973145F, 0.7949284F, 0.9716748F, 0.7975195F };
    public static final float[] BL_MNAVY     = { 0.97266114F, 0.7949284F, 0.9746045F, 0.7975195F };
    public static final float[] BL_MTURQ      = { 0.9755908F, 0.7949284F, 0.9775342F, 0.7975195F };
    public static final float[] BL_MGRAPH       = { 0.9785205F, 0.7949284F, 0.98046386F, 0.7975195F };
    public static final float[] BL_MSILVER    = { 0.9814502F, 0.7949284F, 0.98339355F, 0.7975195F };
    public static final float[] BL_MPURPLE   = { 0.9843799F, 0.7949284F, 0.98632324F, 0.7975195F };
    public static final float[] BL_MGREYDOOR         = { 0.9873096F, 0.7949284F, 0.9892529F, 0.7975195F };
    public static final float[] BL_TWHITE    = { 0.99023926F, 0.7949284F, 0.9921826F, 0.7975195F };
    public static final float[] BL_TTEAL    = { 0.99316895F, 0.7949284F, 0.9951123F, 0.7975195F };
    public static final float[] BL_TDARK      = { 0.99609864F, 0.7949284F, 0.998042F, 0.7975195F };
    /**
     * BL_TRED through BL_TGOLD reuse the 2748 to 2832 columns of BL_PDOOR's row, 10 rows lower, on
     * rows 2443 to 2451.
     */
    public static final float[] BL_TRED     = { 0.6709033F, 0.79525393F, 0.6728467F, 0.79784507F };
    public static final float[] BL_TSILVER      = { 0.673833F, 0.79525393F, 0.67577636F, 0.79784507F };
    public static final float[] BL_TCREAM       = { 0.6767627F, 0.79525393F, 0.67870605F, 0.79784507F };
    public static final float[] BL_TRED2       = { 0.6796924F, 0.79525393F, 0.68163574F, 0.79784507F };
    public static final float[] BL_TROOF       = { 0.6826221F, 0.79525393F, 0.6845654F, 0.79784507F };
    public static final float[] BL_TINNER      = { 0.68555176F, 0.79525393F, 0.6874951F, 0.79784507F };
    public static final float[] BL_TSEAT      = { 0.68848145F, 0.79525393F, 0.6904248F, 0.79784507F };
    public static final float[] BL_TGOLD     = { 0.69141114F, 0.79525393F, 0.6933545F, 0.79784507F };
    public static final float[] BL_HDRED      = { 0.9521533F, 0.79525393F, 0.9540967F, 0.79784507F };
    /**
     * Starts a row of 35 cells on rows 2444 to 2452, from column 1832 here to 2240 at BL_RHWHITE
     * in 12 column steps.
     */
    public static final float[] BL_HDGREY= { 0.4472705F, 0.79557943F, 0.44921386F, 0.79817057F };
    public static final float[] BL_HDWHITE       = { 0.4502002F, 0.79557943F, 0.45214355F, 0.79817057F };
    public static final float[] BL_PDARK   = { 0.4531299F, 0.79557943F, 0.45507324F, 0.79817057F };
    public static final float[] BL_PSILVER      = { 0.45605958F, 0.79557943F, 0.45800292F, 0.79817057F };
    public static final float[] BL_PRED   = { 0.45898926F, 0.79557943F, 0.4609326F, 0.79817057F };
    public static final float[] BL_PCREAM   = { 0.46191895F, 0.79557943F, 0.4638623F, 0.79817057F };
    public static final float[] BL_PRED2   = { 0.46484864F, 0.79557943F, 0.466792F, 0.79817057F };
    public static final float[] BL_PROOF   = { 0.46777833F, 0.79557943F, 0.46972167F, 0.79817057F };
    public static final float[] BL_PWHITE  = { 0.470708F, 0.79557943F, 0.47265136F, 0.79817057F };
    public static final float[] BL_PNAVY       = { 0.4736377F, 0.79557943F, 0.47558105F, 0.79817057F };
    public static final float[] BL_PTURQ      = { 0.4765674F, 0.79557943F, 0.47851074F, 0.79817057F };
    public static final float[] BL_PGRAPH       = { 0.47949708F, 0.79557943F, 0.48144042F, 0.79817057F };
    public static final float[] BL_PPURPLE     = { 0.48242676F, 0.79557943F, 0.4843701F, 0.79817057F };
    public static final float[] BL_PBLUE       = { 0.48535645F, 0.79557943F, 0.4872998F, 0.79817057F };
    public static final float[] BL_PFRED     = { 0.48828614F, 0.79557943F, 0.4902295F, 0.79817057F };
    public static final float[] BL_PGREY       = { 0.49121583F, 0.79557943F, 0.49315917F, 0.79817057F };
    public static final float[] BL_PSEAT      = { 0.4941455F, 0.79557943F, 0.49608886F, 0.79817057F };
    public static final float[] BL_PSEAT2      = { 0.4970752F, 0.79557943F, 0.49901855F, 0.79817057F };
    public static final float[] BL_PINNER    = { 0.5000049F, 0.79557943F, 0.50194824F, 0.79817057F };
    public static final float[] BL_PGOLD  = { 0.5029346F, 0.79557943F, 0.5048779F, 0.79817057F };
    public static final float[] BL_PWOOD    = { 0.50586426F, 0.79557943F, 0.5078076F, 0.79817057F };
    public static final float[] BL_NCBODY      = { 0.50879395F, 0.79557943F, 0.5107373F, 0.79817057F };
    public static final float[] BL_NCBODYL     = { 0.51172364F, 0.79557943F, 0.513667F, 0.79817057F };
    public static final float[] BL_NCFRONT  = { 0.5146533F, 0.79557943F, 0.5165967F, 0.79817057F };
    public static final float[] BL_NCROOF      = { 0.517583F, 0.79557943F, 0.51952636F, 0.79817057F };
    public static final float[] BL_NCINOX      = { 0.5205127F, 0.79557943F, 0.52245605F, 0.79817057F };
    public static final float[] BL_NCDARK = { 0.5234424F, 0.79557943F, 0.52538574F, 0.79817057F };
    public static final float[] BL_RHPICK     = { 0.5263721F, 0.79557943F, 0.5283154F, 0.79817057F };
    public static final float[] BL_RHDRUM = { 0.52930176F, 0.79557943F, 0.5312451F, 0.79817057F };
    public static final float[] BL_RHCONV   = { 0.53223145F, 0.79557943F, 0.5341748F, 0.79817057F };
    public static final float[] BL_RHDUCT   = { 0.53516114F, 0.79557943F, 0.5371045F, 0.79817057F };
    public static final float[] BL_RHROCK    = { 0.5380908F, 0.79557943F, 0.5400342F, 0.79817057F };
    public static final float[] BL_RHCONC    = { 0.5410205F, 0.79557943F, 0.54296386F, 0.79817057F };
    public static final float[] BL_RHROAD      = { 0.5439502F, 0.79557943F, 0.54589355F, 0.79817057F };
    public static final float[] BL_RHWHITE     = { 0.5468799F, 0.79557943F, 0.54882324F, 0.79817057F };
    /**
     * A 32 x 32 square at columns 2252 to 2284 and rows 2444 to 2476 (0.80598307 × 3072 =
     * 2475.98). It begins 12 columns after BL_RHWHITE on that row's top line, keeping the row's
     * step but not its 8 pixel size.
     */
    public static final float[] MC_ROOF_LIGHT    = { 0.5498096F, 0.79557943F, 0.5576123F, 0.80598307F };

}
