/**
 * Per-song tables for every level of both level lists (0x0300016F, 0x030001A9). The same index
 * in levelIds, chartResources and musicIds describes one song; GameFlow.init finds it by level id.
 */
public class Masks {

    /** Level ids, ascending. */
    public static int[] levelIds = {
        103, 112, 121, 131,
        202, 213, 221, 232,
        302, 311, 323, 333,
        401, 412, 423, 432,
        503, 511, 522, 533
    };

    /**
     * Chart data per level. Songs share the five charts by difficulty: 0x230 is the easiest
     * (100 bpm), 0x234 the tier-4 chart (150-165 bpm).
     */
    public static int[] chartResources = {
        0x03000230, 0x03000230, 0x03000230, 0x03000231,
        0x03000231, 0x03000231, 0x03000232, 0x03000232,
        0x03000233, 0x03000232, 0x03000233, 0x03000233,
        0x03000233, 0x03000233, 0x03000233, 0x03000233,
        0x03000234, 0x03000234, 0x03000234, 0x03000234
    };

    /** Music per level (type 0x0B, MIDI). */
    public static int[] musicIds = {
        0x0B000240, 0x0B000241, 0x0B000242, 0x0B000243,
        0x0B000244, 0x0B000245, 0x0B000246, 0x0B000247,
        0x0B000248, 0x0B000249, 0x0B00024A, 0x0B00024B,
        0x0B00024C, 0x0B00024D, 0x0B00024E, 0x0B00024F,
        0x0B000250, 0x0B000251, 0x0B000252, 0x0B000253
    };

    /**
     * Song-list badges: a level id and its flag. The flag is the song's music id, whose type
     * picks the badge (0x0A, MP3, gives 2; any other nonzero type 1).
     */
    public static int[] ids = levelIds;
    public static int[] flags = musicIds;

    /** Bar-line strokes, top to bottom: one for the far lines up to four for the near ones. */
    public static int[] colors1 = {0x505050};
    public static int[] colors2 = {0x808080, 0x404040};
    public static int[] colors3 = {0x606060, 0xA0A0A0, 0x505050};
    public static int[] colors4 = {0x707070, 0xE0E0E0, 0xB0B0B0, 0x585858};
}
