import java.util.Vector;

/**
 * The sprite sets read by SpriteAnimator and SpriteBounds. A set has sequences of timed frames, a
 * frame is a list of parts at offsets, a part is a list of tiles at offsets. Rows are indexed by
 * set; the tile lookups (getTileSize, tileColors, getTileType...) use the set chosen by selectSet.
 * The sets are built here in code from plain colour rectangles (tile ids from 690), with the
 * invisible layout marker tiles that place the play field. Offsets pack x << 16 | y & 0xFFFF.
 */
public class SpriteBank {

    public static int[][][] sequenceDurations;
    public static short[][][] sequenceFrames;
    public static int[][] framePartCounts;
    public static short[][][] frameParts;
    public static int[][][] framePartOffsets;
    public static int[][] partTileCounts;
    public static short[][][] partTiles;
    public static int[][][] partTileOffsets;
    /** [set][palette]: row of paletteSourceTiles/paletteTargetTiles, or -1 for no remap. */
    public static int[][] paletteMaps;
    public static short[][] paletteSourceTiles;
    public static short[][] paletteTargetTiles;
    /** Colours of the current set's colour tiles, indexed tileId - 690; -1 draws nothing. */
    public static int[] tileColors;

    private static final int SETS = 15;
    // Sequence slots per set: one past the highest sequence its callers start.
    private static final int[] SEQUENCES = {5, 8, 14, 38, 5, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private static final int NONE = -1, WHITE = 0xFFFFFF, GOLD = 0xE8B838, BROWN = 0x6A4A18, DARK = 0x101820,
            GREY = 0x505860, LIGHT = 0x9098A0, LANE = 0xF0D020, RED = 0xE03030, GREEN = 0x30C040,
            CYAN = 0x40C0F0, ORANGE = 0xF08020, BAR = 0x2E5A78, CAP = 0x4F8FBF, TITLE = 0x203848;
    // Backdrop and track colours of backgrounds 7-9, shirt colours of characters 10-13.
    private static final int[] SKY = {0x0C1020, 0x200C18, 0x0C2014}, ROAD = {0x282830, 0x302428, 0x243028};
    private static final int[] SHIRT = {RED, 0x3060E0, GREEN, 0x9040C0};

    /**
     * Palettes that recolour: {set, palette, colour, new colour}; the row is the map index. Lane
     * colour LANE (yellow) is lane 2's; notePalettes and buttonPalettes give lane 0 palette 2 and
     * lane 1 palette 1, and notes take palette 3 in fever. Every other palette is an identity (-1).
     */
    private static final int[][] PALETTES = {
        {0, 1, LANE, RED}, {0, 2, LANE, GREEN}, {0, 3, LANE, CYAN},
        {1, 1, LANE, RED}, {1, 2, LANE, GREEN},
        {2, 7, ORANGE, GREEN}   // easy mode combo lamps
    };

    // Tiles of each set: colour, packed width << 16 | height, type (SpriteBounds), and image tiles
    // (ids below 690: region and transform). The sets built here use colour tiles only, so their
    // image tables are empty.
    private static int[][] setColors;
    private static int[][] tileSizes;
    private static byte[][] tileTypes;
    private static Sprite[][] tileImages;
    private static int[][] tileTransforms;
    private static int[] loadedPalettes;    // bit p set while palette p of the set is loaded
    private static int current;             // set chosen by selectSet

    // The set being built: tiles {w, h, colour, type}, parts and frames as {id, x, y} triples.
    private static int building;
    private static Vector tiles, parts, frames;

    public static void init() {
        sequenceDurations = new int[SETS][][];
        sequenceFrames = new short[SETS][][];
        framePartCounts = new int[SETS][];
        frameParts = new short[SETS][][];
        framePartOffsets = new int[SETS][][];
        partTileCounts = new int[SETS][];
        partTiles = new short[SETS][][];
        partTileOffsets = new int[SETS][][];
        paletteMaps = new int[SETS][];
        paletteSourceTiles = new short[PALETTES.length][];
        paletteTargetTiles = new short[PALETTES.length][];
        setColors = new int[SETS][];
        tileSizes = new int[SETS][];
        tileTypes = new byte[SETS][];
        tileImages = new Sprite[SETS][];
        tileTransforms = new int[SETS][];
        loadedPalettes = new int[SETS];
    }

    /** Builds the set if it is not there yet and enables one of its palettes. */
    public static void loadSet(int set, int palette) {
        if (sequenceDurations[set] == null) {
            build(set);
        }
        loadedPalettes[set] |= 1 << palette;
        paletteMaps[set][palette] = -1;
        for (int i = 0; i < PALETTES.length; i++) {
            if (PALETTES[i][0] == set && PALETTES[i][1] == palette) {
                paletteMaps[set][palette] = i;
            }
        }
    }

    /** Drops a palette; the set's tables go with its last loaded palette. */
    public static void unload(int set, int palette) {
        loadedPalettes[set] &= ~(1 << palette);
        if (loadedPalettes[set] != 0) {
            paletteMaps[set][palette] = -1;
            return;
        }
        sequenceDurations[set] = null;
        sequenceFrames[set] = null;
        framePartCounts[set] = null;
        frameParts[set] = null;
        framePartOffsets[set] = null;
        partTileCounts[set] = null;
        partTiles[set] = null;
        partTileOffsets[set] = null;
        paletteMaps[set] = null;
        setColors[set] = null;
        tileSizes[set] = null;
        tileTypes[set] = null;
        tileImages[set] = null;
        tileTransforms[set] = null;
    }

    /** Makes set current for the tile lookups; the palette is applied by the caller. */
    public static void selectSet(int set, int palette) {
        current = set;
        tileColors = setColors[set];
    }

    public static boolean isImageTile(int tileId) {
        return tileId < 690;
    }

    /** The image region of an image tile; the flag is not used. */
    public static Sprite getTileImage(int tileId, boolean flag) {
        return tileImages[current][tileId];
    }

    public static int getTileTransform(int tileId) {
        return tileTransforms[current][tileId];
    }

    /** width << 16 | height. */
    public static int getTileSize(int tileId) {
        if (isImageTile(tileId)) {
            Sprite s = getTileImage(tileId, false);
            return s.getWidth() << 16 | s.getHeight();
        }
        return tileSizes[current][tileId - 690];
    }

    /** 0 plain, 1 streak counter, 2 score, 3-18 layout markers (see SpriteBounds). */
    public static int getTileType(int tileId) {
        return isImageTile(tileId) ? 0 : tileTypes[current][tileId - 690];
    }

    // ---- building ----

    /** A tile of the set being built; equal tiles are shared. */
    private static int tile(int w, int h, int color, int type) {
        for (int i = 0; i < tiles.size(); i++) {
            int[] t = (int[]) tiles.elementAt(i);
            if (t[0] == w && t[1] == h && t[2] == color && t[3] == type) {
                return 690 + i;
            }
        }
        tiles.addElement(new int[] {w, h, color, type});
        return 689 + tiles.size();
    }

    /**
     * A part from rectangles {x, y, w, h, colour}, listed front to back (render draws the last
     * first). Width 0 makes an invisible 1x1 layout marker whose type is the h field.
     */
    private static int part(int[] r) {
        int[] p = new int[r.length / 5 * 3];
        for (int i = 0, j = 0; i < r.length; i += 5, j += 3) {
            p[j] = r[i + 2] == 0 ? tile(1, 1, NONE, r[i + 3]) : tile(r[i + 2], r[i + 3], r[i + 4], 0);
            p[j + 1] = r[i];
            p[j + 2] = r[i + 1];
        }
        parts.addElement(p);
        return parts.size() - 1;
    }

    /** A frame from {part, x, y} triples, front to back. */
    private static int frame(int[] p) {
        frames.addElement(p);
        return frames.size() - 1;
    }

    /** A frame of one part made of the rectangles r. */
    private static int rects(int[] r) {
        return frame(new int[] {part(r), 0, 0});
    }

    /** A frame of n cells step apart from x: the first lit show part on, the others part off. */
    private static int cells(int n, int lit, int x, int step, int on, int off) {
        int[] p = new int[n * 3];
        for (int i = 0; i < n; i++) {
            p[i * 3] = i < lit ? on : off;
            p[i * 3 + 1] = x + i * step;
        }
        return frame(p);
    }

    /** Sequence seq of the set being built plays frames first .. first + count - 1, ms each. */
    private static void seq(int seq, int first, int count, int ms) {
        int[] d = new int[count];
        short[] f = new short[count];
        for (int i = 0; i < count; i++) {
            d[i] = ms;
            f[i] = (short) (first + i);
        }
        sequenceDurations[building][seq] = d;
        sequenceFrames[building][seq] = f;
    }

    /** A 4-row triangle centred on 0,0 pointing up (0), down (1), left (2) or right (3). */
    private static int arrow(int dir, int color) {
        int[] r = new int[20];
        for (int i = 0; i < 4; i++) {
            int along = dir % 2 == 0 ? -8 + 2 * i : 6 - 2 * i;
            boolean vertical = dir < 2;
            r[i * 5] = vertical ? -1 - 2 * i : along;
            r[i * 5 + 1] = vertical ? along : -1 - 2 * i;
            r[i * 5 + 2] = vertical ? 2 + 4 * i : 2;
            r[i * 5 + 3] = vertical ? 2 : 2 + 4 * i;
            r[i * 5 + 4] = color;
        }
        return part(r);
    }

    private static void build(int set) {
        building = set;
        tiles = new Vector();
        parts = new Vector();
        frames = new Vector();
        sequenceDurations[set] = new int[SEQUENCES[set]][];
        sequenceFrames[set] = new short[SEQUENCES[set]][];
        int w = GameController.screenWidth, h = GameController.screenHeight;
        // Play field, relative to the bottom centre where RhythmGame draws it: the track runs t
        // up the screen, lanes are far apart at its far end and near apart at the bottom, the
        // buttons sit j above the bottom, s apart (5/6 of the way from far to near, as
        // RhythmGame.layoutGrid spreads the lanes linearly). The bar lines span 3/2 of the lanes.
        int t = h * 3 / 4, far = w / 12, near = w / 3, j = h / 8;
        int s = far + (near - far) * 5 / 6;
        int rowStart = far * 3 / 2, rowCount = near * 3 / 2 - 1;
        int markers = -1, f, i;
        if (set == 4 || set >= 7 && set <= 9) {
            markers = part(new int[] {
                -far, -t, 0, 3, 0, far, -t, 0, 5, 0,           // far lane spread (noteWidth)
                -near, 0, 0, 6, 0, near, 0, 0, 8, 0,           // near lane spread (noteHeight)
                0, -t, 0, 4, 0, 0, 0, 0, 7, 0,                 // track ends (trackLength)
                rowStart, -t, 0, 16, 0, rowCount, 0, 0, 17, 0, // half widths of the bar lines
                -s, -j, 0, 9, 0, 0, -j, 0, 10, 0, s, -j, 0, 11, 0,  // lane buttons
                w / 2 - 24, -h * 3 / 8, 0, 12, 0,              // character's feet
                0, -h / 2, 0, 13, 0, 0, -j, 0, 18, 0});
        }
        switch (set) {
        case 0:
            // Note gems, frame g of seq 0 for depth group g (0 nearest); seq 1 + g flashes it.
            for (i = 0; i < 4; i++) {
                rects(gem(26 - 6 * i, 10 - 2 * i, false));
            }
            seq(0, 0, 4, 100);
            for (i = 0; i < 4; i++) {
                f = rects(gem(26 - 6 * i, 10 - 2 * i, true));
                rects(gem(26 - 6 * i, 10 - 2 * i, false));
                seq(1 + i, f, 2, 150);
            }
            break;
        case 1:
            // Lane buttons: idle, pressed, hit burst, held flame.
            rects(new int[] {-14, -5, 28, 10, DARK, -18, -8, 36, 16, LANE});
            rects(new int[] {-6, -2, 12, 4, WHITE, -14, -5, 28, 10, LANE, -18, -8, 36, 16, WHITE});
            seq(0, 0, 1, 100);
            seq(1, 1, 1, 100);
            f = rects(new int[] {-16, -22, 32, 14, WHITE});
            rects(new int[] {-12, -28, 24, 20, LANE});
            rects(new int[] {-8, -32, 16, 24, LANE});
            seq(2, f, 3, 60);
            f = rects(new int[] {-4, -20, 8, 12, WHITE, -10, -24, 20, 16, LANE});
            rects(new int[] {-3, -24, 6, 14, WHITE, -8, -28, 16, 20, LANE});
            seq(7, f, 2, 80);
            break;
        case 2:
            hud(w, h);
            break;
        case 3:
            menu();
            break;
        case 4:
            // 0 layout markers, 1 near edge of the track, 2 judge line, 3 and 4 its end marks.
            frame(new int[] {markers, 0, 0, part(new int[] {0, 0, 1, 1, NONE}), 0, 0});
            rects(new int[] {-rowCount - 1, -2, 2 * rowCount + 2, 2, LIGHT});
            rects(new int[] {-s * 3 / 2, -j - 1, 3 * s, 2, WHITE});
            rects(new int[] {-s * 3 / 2 - 4, -j - 4, 4, 8, GOLD});
            rects(new int[] {s * 3 / 2, -j - 4, 4, 8, GOLD});
            for (i = 0; i < 5; i++) {
                seq(i, i, 1, 100);
            }
            break;
        case 5:
            // Loading bar: frame, and the fill LoadingScreen clips to the progress.
            rects(new int[] {-w / 2 + 10, -5, w - 20, 10, GREY, -w / 2 + 8, -7, w - 16, 14, LIGHT});
            rects(new int[] {-w / 2 + 10, -5, w - 20, 10, CYAN});
            seq(0, 0, 1, 100);
            seq(1, 1, 1, 100);
            break;
        case 6:
            // Segment effect on a lane button: a growing ring.
            for (i = 0; i < 4; i++) {
                int r = 10 + 4 * i, c = i % 2 == 0 ? WHITE : CYAN;
                rects(new int[] {-r, -r, 2 * r, 2, c, -r, r - 2, 2 * r, 2, c, -r, -r, 2, 2 * r, c, r - 2, -r, 2, 2 * r, c});
            }
            seq(0, 0, 4, 60);
            break;
        case 7:
        case 8:
        case 9:
            // Backgrounds: backdrop and the track as 12 strips widening toward the player.
            int[] r = new int[12 * 15 + 5];
            for (i = 0; i < 12; i++) {
                int y = -t + i * t / 12, sh = -t + (i + 1) * t / 12 - y;
                int hw = rowStart + (rowCount + 1 - rowStart) * (2 * i + 1) / 24;
                int[] strip = {-hw, y, 2, sh, LIGHT, hw - 2, y, 2, sh, LIGHT, -hw, y, 2 * hw, sh, ROAD[set - 7]};
                System.arraycopy(strip, 0, r, i * 15, 15);
            }
            System.arraycopy(new int[] {-w / 2, -h, w, h, SKY[set - 7]}, 0, r, 12 * 15, 5);
            frame(new int[] {markers, 0, 0, part(r), 0, 0});
            seq(0, 0, 1, 1000);
            break;
        case 10:
        case 11:
        case 12:
        case 13:
            // Characters, feet at the origin, bobbing.
            i = part(new int[] {2, -27, 14, 2, GOLD, -10, -26, 12, 6, BROWN, -4, -40, 8, 8, 0xE0B090,
                    -6, -32, 12, 14, SHIRT[set - 10], -5, -18, 4, 18, DARK, 1, -18, 4, 18, DARK});
            f = frame(new int[] {i, 0, 0});
            frame(new int[] {i, 0, -2});
            seq(0, f, 2, 250);
            break;
        case 14:
            // Frame around the screen, origin at the bottom centre.
            rects(new int[] {-w / 2, -h, w, 2, GREY, -w / 2, -2, w, 2, GREY, -w / 2, -h, 2, h, GREY, w / 2 - 2, -h, 2, h, GREY});
            seq(0, 0, 1, 1000);
            break;
        }
        // Unused slots show frame 0, so every sequence has a frame.
        for (i = 0; i < SEQUENCES[set]; i++) {
            if (sequenceDurations[set][i] == null) {
                seq(i, 0, 1, 100);
            }
        }
        finish(set);
    }

    /** A note gem w x h centred on 0,0 with a highlight, and with a white rim when rim is set. */
    private static int[] gem(int w, int h, boolean rim) {
        int[] g = {-w / 4, -h / 2 + 1, w / 2, 1, WHITE, -w / 2, -h / 2, w, h, LANE, -w / 2 - 2, -h / 2 - 2, w + 4, h + 4, WHITE};
        int[] r = new int[rim ? 15 : 10];
        System.arraycopy(g, 0, r, 0, r.length);
        return r;
    }

    /** Set 2, the in-game HUD; most of it is drawn from the bottom centre of the screen. */
    private static void hud(int w, int h) {
        int g = w / 6, top = -h, f, i;
        // 0: performance gauge, a needle over a red-yellow-green bar in 11 steps.
        int bar = part(new int[] {-g, top + 6, g * 2 / 3, 6, RED, -g + g * 2 / 3, top + 6, g * 2 / 3, 6, LANE,
                -g + g * 4 / 3, top + 6, 2 * g - g * 4 / 3, 6, GREEN});
        int needle = part(new int[] {-1, top + 3, 3, 12, WHITE});
        f = frames.size();
        for (i = 0; i <= 10; i++) {
            frame(new int[] {needle, -g + i * 2 * g / 10, 0, bar, 0, 0});
        }
        seq(0, f, 11, 100);
        // 1: score panel at the top left (score and streak drawn at its marker tiles); 3: its glow,
        // frame 0 being off.
        seq(1, rects(new int[] {54, 11, 0, 2, 0, 54, 26, 0, 1, 0, 0, 0, 58, 2, GOLD, 0, 0, 58, 34, DARK}), 1, 100);
        f = rects(new int[] {0, 0, 58, 34, NONE});
        for (i = 1; i <= 3; i++) {
            rects(new int[] {-2 * i, -2 * i, 58 + 4 * i, 34 + 4 * i, i == 1 ? TITLE : i == 2 ? BAR : CAP});
        }
        seq(3, f, 4, 80);
        // 4: star power, frame f lights 10 - f of 10 cells; 5: combo, frame f lights f of 9 lamps.
        int on = part(new int[] {0, top + 16, g / 5 - 1, 5, CYAN}), off = part(new int[] {0, top + 16, g / 5 - 1, 5, GREY});
        f = frames.size();
        for (i = 0; i <= 10; i++) {
            cells(10, 10 - i, -g, g / 5, on, off);
        }
        seq(4, f, 11, 100);
        on = part(new int[] {0, top + 24, 2 * g / 9 - 2, 4, ORANGE});
        off = part(new int[] {0, top + 24, 2 * g / 9 - 2, 4, GREY});
        f = frames.size();
        for (i = 0; i < 10; i++) {
            cells(9, i, -g, 2 * g / 9, on, off);
        }
        seq(5, f, 10, 100);
        // 7: multiplier badge below the score panel, its level bar rising over 10 frames; 6: the
        // flash when it changes, ending blank.
        int bx = -w / 2 + 18, by = top + 60;
        f = rects(new int[] {bx - 16, by - 16, 32, 32, WHITE});
        rects(new int[] {bx - 13, by - 13, 26, 26, LANE});
        rects(new int[] {bx - 11, by - 11, 22, 22, ORANGE});
        rects(new int[] {bx, by, 1, 1, NONE});
        seq(6, f, 4, 60);
        f = frames.size();
        for (i = 0; i < 10; i++) {
            int lh = 2 + i * 12 / 9;
            rects(new int[] {bx - 7, by + 7 - lh, 14, lh, CYAN, bx - 7, by - 7, 14, 14, DARK, bx - 10, by - 10, 20, 20, i == 0 ? GREY : GOLD});
        }
        seq(7, f, 10, 100);
        // 9 and 10: star power button, ready and not ready.
        seq(9, rects(new int[] {-14, -14, 28, 28, CYAN, -18, -18, 36, 36, WHITE}), 1, 100);
        seq(10, rects(new int[] {-14, -14, 28, 28, DARK, -18, -18, 36, 36, GREY}), 1, 100);
        // 11: ruler end tick (its width is the ruler's), 12: ruler, 13: one ruler segment.
        seq(11, rects(new int[] {38, 0, 2, 14, WHITE, 0, 0, 40, 1, NONE}), 1, 100);
        seq(12, rects(new int[] {0, 2, 40, 10, GREY}), 1, 100);
        seq(13, rects(new int[] {0, 0, 3, 8, ORANGE}), 1, 100);
    }

    /** Set 3, menu furniture. */
    private static void menu() {
        int f, d;
        // 8-11: scroll buttons up, down, left, right, pulsing; 28 and 29: left and right cursors.
        for (d = 0; d < 4; d++) {
            f = frame(new int[] {arrow(d, GOLD), 0, 0});
            frame(new int[] {arrow(d, WHITE), 0, 0});
            seq(8 + d, f, 2, 400);
            if (d >= 2) {
                seq(26 + d, f, 2, 400);
            }
        }
        // 7: list cursor, an arrow at the left edge nudging right.
        d = arrow(3, GOLD);
        f = frame(new int[] {d, 6, 0});
        frame(new int[] {d, 8, 0});
        seq(7, f, 2, 300);
        // 12: expand marker (top left), 13: tag, 15: star.
        seq(12, rects(new int[] {2, 2, 6, 6, DARK, 0, 0, 10, 10, GOLD}), 1, 100);
        seq(13, rects(new int[] {0, 0, 8, 8, GOLD}), 1, 100);
        seq(15, rects(new int[] {-2, -7, 4, 14, GOLD, -7, -2, 14, 4, GOLD, -4, -4, 8, 8, GOLD}), 1, 100);
        // 17-19: selection bar piece (tiled), left and right caps.
        seq(17, rects(new int[] {0, -11, 8, 22, BAR}), 1, 100);
        seq(18, rects(new int[] {-2, -11, 2, 22, CAP, -4, -9, 2, 18, CAP}), 1, 100);
        seq(19, rects(new int[] {0, -11, 2, 22, CAP, 2, -9, 2, 18, CAP}), 1, 100);
        // 21-23: title bar piece (tiled), left and right caps.
        seq(21, rects(new int[] {0, -12, 8, 2, GOLD, 0, 10, 8, 2, GOLD, 0, -12, 8, 24, TITLE}), 1, 100);
        seq(22, rects(new int[] {-6, -10, 6, 20, GOLD}), 1, 100);
        seq(23, rects(new int[] {0, -10, 6, 20, GOLD}), 1, 100);
        // 31-34: gallery items, unlocked, unlocked selected, locked, locked selected.
        seq(31, rects(new int[] {-6, -6, 12, 12, GOLD, -10, -10, 20, 20, BROWN}), 1, 100);
        seq(32, rects(new int[] {-8, -8, 16, 16, GOLD, -13, -13, 26, 26, WHITE}), 1, 100);
        seq(33, rects(new int[] {-6, -6, 12, 12, LIGHT, -10, -10, 20, 20, GREY}), 1, 100);
        seq(34, rects(new int[] {-8, -8, 16, 16, LIGHT, -13, -13, 26, 26, WHITE}), 1, 100);
        // 36 and 37: award emblems behind the award pop-ups.
        seq(36, rects(new int[] {-6, -30, 12, 60, GOLD, -30, -6, 60, 12, GOLD, -18, -18, 36, 36, GOLD, -22, -22, 44, 44, BROWN}), 1, 100);
        seq(37, rects(new int[] {-18, -18, 36, 36, CYAN, -24, -24, 48, 48, WHITE}), 1, 100);
    }

    /** Turns the build lists into the set's rows, with the recoloured tiles of its palettes. */
    private static void finish(int set) {
        int i, k, n = tiles.size();
        for (int r = 0; r < PALETTES.length; r++) {
            if (PALETTES[r][0] != set) {
                continue;
            }
            k = 0;
            for (i = 0; i < n; i++) {
                if (((int[]) tiles.elementAt(i))[2] == PALETTES[r][2]) {
                    k++;
                }
            }
            // Ascending source ids, as the binary search in SpriteAnimator needs.
            short[] from = new short[k], to = new short[k];
            k = 0;
            for (i = 0; i < n; i++) {
                int[] t = (int[]) tiles.elementAt(i);
                if (t[2] == PALETTES[r][2]) {
                    from[k] = (short) (690 + i);
                    to[k++] = (short) tile(t[0], t[1], PALETTES[r][3], t[3]);
                }
            }
            paletteSourceTiles[r] = from;
            paletteTargetTiles[r] = to;
        }
        n = tiles.size();
        tileSizes[set] = new int[n];
        tileTypes[set] = new byte[n];
        setColors[set] = new int[n];
        for (i = 0; i < n; i++) {
            int[] t = (int[]) tiles.elementAt(i);
            tileSizes[set][i] = t[0] << 16 | t[1];
            setColors[set][i] = t[2];
            tileTypes[set][i] = (byte) t[3];
        }
        tileImages[set] = new Sprite[0];
        tileTransforms[set] = new int[0];
        n = frames.size();
        framePartCounts[set] = new int[n];
        frameParts[set] = new short[n][];
        framePartOffsets[set] = new int[n][];
        pack(frames, framePartCounts[set], frameParts[set], framePartOffsets[set]);
        n = parts.size();
        partTileCounts[set] = new int[n];
        partTiles[set] = new short[n][];
        partTileOffsets[set] = new int[n][];
        pack(parts, partTileCounts[set], partTiles[set], partTileOffsets[set]);
        paletteMaps[set] = new int[16];
        for (i = 0; i < 16; i++) {
            paletteMaps[set][i] = -1;
        }
        tiles = parts = frames = null;
    }

    /** Splits {id, x, y} triples into counts, ids and packed offsets. */
    private static void pack(Vector v, int[] counts, short[][] ids, int[][] offsets) {
        for (int i = 0; i < v.size(); i++) {
            int[] p = (int[]) v.elementAt(i);
            int n = p.length / 3;
            counts[i] = n;
            ids[i] = new short[n];
            offsets[i] = new int[n];
            for (int k = 0; k < n; k++) {
                ids[i][k] = (short) p[k * 3];
                offsets[i][k] = p[k * 3 + 1] << 16 | p[k * 3 + 2] & 0xFFFF;
            }
        }
    }
}
