import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * RhythmGame.java
 *
 * The core gameplay screen for the rhythm game. Manages the play session
 * including chart loading, scrolling, hit detection, scoring, long notes,
 * fever mode, sprite animation and input handling.
 *
 * ============================================================================
 * GRID SYSTEM
 * ============================================================================
 * The chart is stored as a 2D grid:
 *   gridFlags[lane][row]  --  4 lanes x (barCount * 12) rows
 *
 * Each bar is split into 12 rows.
 *
 * Each cell is a bit-flags integer:
 *   0x001  Note head
 *   0x002  Sustain continuation
 *   0x004  Long note (length >= 240 chart units)
 *   0x008  Long note row not yet scored
 *   0x010  Special segment end marker
 *   0x020  Inside a special segment
 *   0x040  Segment bonus still possible
 *   0x080  Note already hit
 *   0x100  Note shared with another lane (cooperative modes)
 *
 * ============================================================================
 * PHASES
 * ============================================================================
 *   0 = playing
 *   1 = finished (updateFrame returns 107 or 110)
 *   2 = aborted (updateFrame returns 104)
 */
public class RhythmGame {

    // =========================================================================
    // Game-level constants
    // =========================================================================

    public static boolean usingSpecialHit = false;

    /**
     * Score targets per difficulty, read by getPassScore; difficulty 2 uses [1] with
     * twoDifficulties and [2] otherwise.
     */
    private static final int[] passScores = {100000, 150000, 185000};

    /**
     * Starting multiplier, and the one a miss returns to, indexed by difficulty 0-4; easyMode uses
     * 4 instead.
     */
    private static final int[] difficultyBaseMultiplier = {2, 3, 1, 1, 3};
    /** Per-difficulty score factor applied during fever. */
    private static final int[] difficultyFeverFactor = {2, 2, 3, 6, 6};

    /** Character sprite set ids, indexed by difficulty. */
    private static final int[] characterSetIds = {10, 11, 12, 13};

    /** Background sprite set ids, indexed by track. */
    private static final int[] backgroundSetIds = {7, 8, 9};

    /** Int-array resource ids, indexed by difficulty. */
    private static final int[] resourceIds = {622264619, 622264620, 622264621, 622264622, 622264623};

    // =========================================================================
    // Session-level flags
    // =========================================================================

    public static int gameTimerLimit = 90000;
    public static int frameCounter = 0;
    /** Last adjusted tempo table entry (-1 = none). */
    public static int tempoOverride = -1;
    /** Raw tempo entry read from the chart. */
    public static int rawTempo = -1;
    /** Tempo derived from rawTempo. */
    public static int scaledTempo = -1;
    /** Derived tempo rounded down to a whole unit. */
    public static int quantizedTempo = -1;
    /**
     * Character animation state; 4 while fever is active, 1 after it ends.
     */
    public static byte stateFlag = 0;
    /** Character sprite set currently loaded (-1 = none). */
    public static int lastCharacterSet = -1;
    /** Variant of the loaded character sprite set (-1 = none). */
    public static int lastVariant = -1;
    /** Track index of the loaded background sprite set (-1 = none). */
    public static int lastTrackIndex = -1;
    static final int[] laneTickBuffer = {0, 0, 0};
    // --- Session-level cheat/difficulty flags ---
    public static boolean muted = false;
    /** When true, hits are attempted every frame and misses are not counted. */
    public static boolean autoPlay = false;
    /** When true, passed notes are not marked as missed. */
    public static boolean skipTimeline = false;
    /** When true, pressing with no note in range is not counted as a miss. */
    public static boolean disableMiss = false;
    /** When true, the multiplier starts at 4 and is kept after misses. */
    public static boolean easyMode = false;
    public static boolean showDebugInfo = false;
    /** When true, notes shared by several lanes are handled as in cooperative mode. */
    public static boolean noLaneCollision = false;
    public static boolean practiceEnabled = false;
    /** Allows the showDebugInfo cheat key. */
    public static boolean practiceAvailable = false;
    public static boolean optionFlag = false;
    /** Selects the lower pass score and chart variant on difficulty 2. */
    public static boolean twoDifficulties = false;
    /**
     * Score thresholds for the rank display (ranks 2 to 5).
     */
    public static int lowScoreThreshold;
    public static int midScoreThreshold;
    public static int highScoreThreshold;
    public static int topScoreThreshold;

    // =========================================================================
    // Per-session timing and scroll state
    // =========================================================================

    /**
     * Phase of the main loop:
     *   0 = playing
     *   1 = finished
     *   2 = aborted
     */
    public static byte phase = -1;

    /**
     * Fixed-point value of 1: one grid row of subTick.
     */
    public static final int tickDivisor = MathUtil.toFixed(1);

    public static int baseSpeed = 300;

    /** Total time passed to updateFrame for the current level. */
    public static int elapsedTicks;

    /** Note sprite variant per lane. */
    public static final int[] notePalettes = {2, 1, 0, 3};
    /** Lane button sprite variant per lane. */
    public static final int[] buttonPalettes = {2, 1, 0, 2};

    // =========================================================================
    // Per-level gameplay state (reset in resetState())
    // =========================================================================

    /** Player score for the current level. */
    public static int score;
    public static char[] hudCharsA = new char[7];
    /** Remainder of divided sustain scores. */
    public static int comboRemainder;
    /** Current score multiplier. */
    public static int multiplier;
    /** Multiplier restored after a miss. */
    public static int baseMultiplier;
    /** Streak count within the current multiplier step (streak % 10). */
    public static int comboLevel;

    /** Sum of the multiplier sampled once per grid row. */
    public static int multiplierAccum;
    /** Number of samples in multiplierAccum. */
    public static int multiplierCount;

    /** Current streak of clean hits. */
    public static int streak;

    public static char[] hudCharsB = new char[5];
    /** Highest streak this level. */
    public static int maxStreak;

    // -- Per-level accuracy stats --

    /** Rows hit. */
    public static int hitCount;
    /** Notes that passed the hit window without being hit. */
    public static int missedNotes;
    /** Hits with no other lane's note in the row left unhit. */
    public static int goodHits;

    /** Rows in which at least one note passed without being hit. */
    public static int missCount;
    /** Presses with no note in range. */
    public static int missAttempts;

    /** Rows containing a note head. */
    public static int noteCount;

    /** Accuracy percentage: good hits / (good + miss) * 100. */
    public static int accuracyPercent;

    /** Reference score from the chart; base of the rank thresholds. */
    public static int scoreBase;

    /**
     * Rank 1-5 (0 until the level ends).
     */
    public static byte rankIndex;

    // =========================================================================
    // Hold and section state
    // =========================================================================

    /** Hold states: [lane].first=start row, [lane].second=length. Drives beam rendering. */
    public static Pair[] holdStates;

    public static int unusedA;

    // Fever state
    /** Completed special segments. */
    public static int totalHits;
    /** Special segments closed (completed or missed). */
    public static int sectionCount;
    /** Fever gauge, 0-100. */
    public static int gauge;
    /** True when fever is currently active. */
    public static boolean feverActive;
    /** Score factor during fever (from difficultyFeverFactor). */
    public static int feverMultiplier;
    public static int feverCount;

    /** Number of times fever was activated this level. */
    public static int feverTotal;

    /** Fever time left; 384 at a full gauge. */
    public static int feverRemaining;

    /** Number of special segments in the chart. */
    public static int segmentCount;
    /**
     * Special segments (start time and length in chart units).
     */
    public static Cell[] segments;

    /**
     * Segment notes hit since the last segment closed.
     */
    public static int streakPending;

    /** 4 lanes x N rows. Each value is a bitmask (see class doc). */
    public static int[][] gridFlags;

    // =========================================================================
    // Chart data (tempo table, order table, grid offsets)
    // =========================================================================

    /** Tempo table read from the chart. */
    public static int[] durationTable;
    /** Number of entries read into durationTable. */
    public static int durationTableSize;
    /** Tempo table index per bar. */
    public static int[] orderIndex;
    /** Start time (ms) of each bar. */
    public static int[] tableStart;
    /** Chart time units per bar. */
    public static int ticksPerBar;
    /** Number of bars, including 4 padding bars. */
    public static int barCount;
    /** Total number of rows: barCount * 12. */
    public static int totalGridRows;
    /** Tempo entry of the current bar. */
    public static int currentDuration;
    /**
     * Song position in ms.
     */
    public static int timeCursor;
    /** Current grid row position. */
    public static int gridPos;
    /** gridPos at the end of the last markMissedNotes. */
    public static int prevGridPos;
    /** Fixed-point fraction of the current row. */
    public static int subTick;
    /** Index of the current bar. */
    public static int segmentIndex;

    /** Initial timeCursor for chart ids of type 0x0B. */
    public static int initialTime = 0;
    /** Initial timeCursor for other chart ids. */
    public static int initialTimeAlt = 0;
    /** Added to the frame delta when advancing the scroll. */
    public static int trackDelay = 0;
    public static int resumeDelay = 0;
    public static boolean prepareMidi = false;
    public static boolean modeFlag = false;
    /** Recompute tempo entries for specialBuild charts. */
    public static boolean useTempoScale = false;
    /** Round the recomputed tempo down to a multiple of 500. */
    public static boolean quantizeTempo = false;
    /** Tempo quantum value (0 = disabled). */
    public static int tempoQuantum = 0;
    /**
     * When true, notes shared by several lanes are marked once and a hit
     * is mirrored to the other lanes.
     */
    public static boolean cooperative = false;

    /** Grid row of the last hit (used for the mirrored hits). */
    public static int lastHitRow;

    /** Byte offset of the chart header data within the resource. */
    public static int dataOffset;
    public static int skipCount = 0;
    /** Offset of the selected note section past dataOffset. */
    public static int extraOffset = 0;

    // =========================================================================
    // Sprite animators
    // =========================================================================

    /** True for chart ids of type 0x0B. */
    public static boolean specialBuild = false;

    /** Main character sprite. */
    public static SpriteAnimator mainSprite;

    /** Lane button sprites (one per lane, 4 lanes). */
    public static SpriteAnimator[] laneSprites;

    /** Hit effect sprites (one per lane, 4 lanes). */
    public static SpriteAnimator[] laneHoldSprites;

    /** Segment bonus effect sprites (one per lane, 4 lanes). */
    public static SpriteAnimator[] laneTailSprites;

    /**
     * Note sprites: [lane, or 3 during fever][row group].
     */
    public static SpriteAnimator[][] noteSprites;

    /**
     * Sprites for notes that can still earn the segment bonus: [lane, or 3 during fever][row group].
     */
    public static SpriteAnimator[][] noteHeadSprites;

    public static SpriteAnimator hudSpriteA;

    public static SpriteAnimator hudSpriteB;

    public static SpriteAnimator hudSpriteC;

    public static SpriteAnimator hudSpriteD;

    public static SpriteAnimator hudSpriteE;

    /** Background sprite for the current track. */
    public static SpriteAnimator trackSprite;

    public static boolean showHud = true;

    public static boolean showLanes = true;

    public static SpriteAnimator frameSprite;

    // =========================================================================
    // Effect pool
    // =========================================================================

    /** Effect pool: 64 pre-allocated particle effect objects. */
    public static Effect[] effects;

    // =========================================================================
    // Grid pixel metrics (recomputed in layoutGrid)
    // =========================================================================

    /** Per-row change of laneY (fixed-point). */
    public static int[] laneDeltaX;

    /** Per-row vertical offset from the track top (fixed-point). */
    public static int[] laneY;

    /** Per-row change of laneBaseY (fixed-point). */
    public static int[] laneDeltaY;

    /** Per-row horizontal lane spacing (fixed-point). */
    public static int[] laneBaseY;

    /** Per-row tick line width (fixed-point). */
    public static int[] laneWidth;

    public static int leftEdge;

    public static int topY;

    /** Track center X (pixels). */
    public static int centerX;

    /** Track top Y (pixels). */
    public static int centerY;

    public static int rightEdge;

    public static int bottomY;

    public static int leftEdge2;

    public static int topY2;

    public static int centerX2;

    public static int topY3;

    public static int bottomY2;

    public static int bottomY3;

    /** Lane spacing at the far end of the track (pixels). */
    public static int noteWidth;

    /** Lane spacing at the near end of the track (pixels). */
    public static int noteHeight;

    /** Track height (pixels). */
    public static int trackLength;

    /** Position of hudSpriteA. */
    public static int effectX1;

    /** Position of hudSpriteA. */
    public static int effectY1;

    /** Position of hudSpriteB. */
    public static int effectX2;

    /** Position of hudSpriteB. */
    public static int effectY2;

    /** World origin (screen center horizontally, bottom of screen vertically). */
    public static int originX;

    /** World origin (screen center horizontally, bottom of screen vertically). */
    public static int originY;

    /**
     * Lane button X positions; [3] repeats [1].
     */
    public static int[] laneX;

    /**
     * Lane button Y positions; [3] repeats [1].
     */
    public static int[] laneYs;

    /** Main sprite X offset relative to originX. */
    public static int spriteOffsetX;

    /** Main sprite Y offset relative to originY. */
    public static int spriteOffsetY;

    public static int hudOffsetY;

    public static int hudOffsetX;

    public static int judgeOffsetA;

    public static int judgeOffsetB;

    public static int rowStart;
    public static int rowEnd;
    public static int rowCount;
    public static int rowSpan;

    public static int tmpWidth;
    public static int tmpHeight;

    public static int bgOffsetX;
    public static int bgOffsetY;

    public static int frameWidth;
    public static int frameHeight;
    public static int frameOffsetX;
    public static int frameOffsetY;

    public static int tmpSpan;

    public static int stageHeight;
    public static int stageWidth;
    public static int tmpLeft;

    /** Lane 0 button X offset from originX. */
    public static int laneOffsetX0;

    /** Lane 0 button Y offset from originY. */
    public static int laneOffsetY0;

    /** Lane 1 button X offset from originX. */
    public static int laneOffsetX1;

    /** Lane 1 button Y offset from originY. */
    public static int laneOffsetY1;

    /** Lane 2 button X offset from originX. */
    public static int laneOffsetX2;

    /** Lane 2 button Y offset from originY. */
    public static int laneOffsetY2;

    /** Vertical offset that centres the background sprite. */
    public static int pad0Y;

    // =========================================================================
    // Lifecycle and scene state
    // =========================================================================

    /** Sound id of the current chart. */
    public static int chartId;
    public static int chartFlags;
    /**
     * Press state per lane: 0 = up, 1 = just pressed, 2 = held.
     */
    public static byte[] laneKeyStates = new byte[4];

    /**
     * Per-lane effect flags:
     * bits 0-1 = hit effect active (2 = long note)
     * bit 2 (0x04) = segment bonus effect active
     */
    public static byte[] laneFlags = new byte[4];

    /** Rows searched ahead of the current row for a note. */
    public static int lookahead;

    /** Rows searched behind the current row for a note. */
    public static int hitWindow;

    /** Rows drawn below the judgement line. */
    public static int visibleRows;

    /** Music state: -1 = not started, 0 = waiting, 1 = running. */
    public static byte startState = -1;

    public static boolean fadeFlag = false;

    public static boolean fadeFlagB = false;

    public static int countA = 0;

    public static int countB = 0;

    /** Top of the touch area (laneYs[0] - 30). */
    public static int judgeTop;
    /** Bottom of the touch area (laneYs[0] + 30). */
    public static int judgeBottom;
    /** Lane 0 touch area left X (laneX[0] - 25). */
    public static int lane0Left;
    /** Lane 0 touch area right X (laneX[0] + 25). */
    public static int lane0Right;

    public static int lane1Left;
    public static int lane1Right;

    public static int lane2Left;
    public static int lane2Right;

    /** Return code from updateFrame() indicating scene transition intent. */
    public static int returnCode;

    public static long startTime;
    public static long lastTime;

    public static boolean frameReady = true;
    /** Time the music position has not advanced. */
    public static int holdTicks = 0;
    /** Set when a long note beam was drawn this frame. */
    public static boolean drawnNotes = false;
    /** When true, scrolling waits for the music to start. */
    public static boolean waitingForLoad = false;

    // =========================================================================
    // Scroll interpolation state
    // =========================================================================

    /** gridPos before the current advance. */
    public static int prevRow;

    /** Time since the start of the current bar. */
    public static int remainder;

    /** Fixed-point scaled remainder. */
    public static int rateIndex;

    /** Fixed-point scaled bar duration. */
    public static int rateIndexB;

    /** remainder * 12, halved until it fits. */
    public static int shiftedRemainder;

    /** Power-of-two scale applied to shiftedRemainder. */
    public static int shiftCount;

    /** Row position within the bar (fixed-point). */
    public static int interpolated;

    /**
     * Timing mode toggle:
     * true  = use the music playback position.
     * false = use elapsed-ms accumulation only.
     */
    public static boolean useTimeSync = false;
    /** Debug and audio-control toggles named by the property tokens and debug rows. */
    public static boolean perfectionBonus, prePauseHint, prepareHq, showPointer, timeSyncInit, timeSyncOffsetInit, timeSyncAfterInterrupt, timeSyncOffsetAfterInterrupt;

    /** Offset added to the music position when useTimeSync=true. */
    public static int timeOffset = 0;

    public static boolean toggleFlag = false;

    public static boolean switchFlag = false;

    /** Lane 0 held state. True when physical/touch button is held. */
    public static boolean hoverLane0;

    /** Lane 1 held state. True when physical/touch button is held. */
    public static boolean hoverLane1;

    /** Lane 2 held state. True when physical/touch button is held. */
    public static boolean hoverLane2;

    /** Extra pressed state for lane 0 (cleared every frame). */
    public static boolean pressLane0;
    /** Extra pressed state for lane 1 (cleared every frame). */
    public static boolean pressLane1;
    /** Extra pressed state for lane 2 (cleared every frame). */
    public static boolean pressLane2;

    public static boolean releaseFlag;

    /** Temporary row Y offset for note rendering. */
    public static int tmpOffsetX = 0;
    /** Temporary row spacing offset for note rendering. */
    public static int tmpOffsetY = 0;
    /** Temporary Y position for note rendering. */
    public static int tmpNoteX = 0;
    /** Temporary lane spacing for note rendering. */
    public static int tmpNoteY = 0;
    /** Temporary cell flags for note rendering. */
    public static int tmpFlags = 0;
    public static int tmpCounter = 0;
    /** Temporary row group index for note rendering. */
    public static int tmpLane = 0;
    /** Temporary grid row index for note rendering. */
    public static int tmpRow = 0;
    public static long totalTime = 0L;

    public static final int[] gridColumns = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    public static final int[] emptyColumns = new int[0];

    public static final int[] finalColumns = {9};

    public static boolean pendingReset = false;
    public static int gameHeight;
    public static int finalY;

    /**
     * Gets the score needed to pass for the current level.
     */
    public static int getPassScore() {
        // Only difficulties 0-2 have a threshold; any other difficulty throws.
        switch (GameFlow.difficulty) {
            case 0:
                return passScores[0];
            case 1:
                return passScores[1];
            case 2:
                return twoDifficulties ? passScores[1] : passScores[2];
            default:
                throw new RuntimeException();
        }
    }

    // =========================================================================
    // Static data initializers
    // =========================================================================

    /**
     * Selects the character sprite set for the given difficulty.
     * Difficulty 4 (and difficulty 2 on stage 503 unless the song list is complete)
     * picks one of two sets at random and sets usingSpecialHit.
     */
    private static int pickCharacterSet(int difficulty) {
        // characterSetIds has four entries, so difficulty 4 always takes a random branch;
        // difficulty 2 on stage 503 does so only while the song list is incomplete.
        if (!GameController.completeSonglist) {
            if (difficulty == 4) {
                usingSpecialHit = true;
                return ThreadUtil.nextInt(0, 2) == 0 ? characterSetIds[1] : characterSetIds[3];
            } else if (difficulty == 2 && GameFlow.gameData.id == 503) {
                usingSpecialHit = true;
                return ThreadUtil.nextInt(0, 2) == 0 ? characterSetIds[1] : characterSetIds[3];
            } else {
                usingSpecialHit = false;
                return characterSetIds[difficulty];
            }
        } else if (difficulty == 4) {
            usingSpecialHit = true;
            return ThreadUtil.nextInt(0, 2) == 0 ? characterSetIds[1] : characterSetIds[3];
        } else {
            usingSpecialHit = false;
            return characterSetIds[difficulty];
        }
    }

    /**
     * Loads the int-array resource for the current difficulty.
     */
    public static int[] loadTrackData() {
        return Strings.getIntArray(RhythmGame.resourceIds[GameFlow.gameData.getTier()]);
    }

    /**
     * Level setup: resets state, loads sprites and the chart.
     */
    public static void init() {
        // resetState comes first; it sets chartId to 0 at its end and registerSounds sets it
        // again.
        resetState();
        registerSounds();
        LoadingScreen.setMessage(Strings.getString(570360296), null, null);
        initSprites();
        loadChart();
        // After loadChart, which builds scoreBase. Ratios: 280%, 200%, 100% and 75% of it.
        RhythmGame.topScoreThreshold = RhythmGame.scoreBase * 280 / 100;
        RhythmGame.highScoreThreshold = RhythmGame.scoreBase << 1;
        RhythmGame.midScoreThreshold = RhythmGame.scoreBase;
        RhythmGame.lowScoreThreshold = RhythmGame.scoreBase * 75 / 100;
        // After loadChart: it sets flags on the grid loadChart built.
        initGrid();
        GameFlow.resetRound();
    }

    /**
     * Drives one simulation frame: scroll, input, hit detection, sprite updates.
     * Returns a scene transition code (0 = stay, 104/107/110 = transition).
     */
    public static int updateFrame(int delta) {
        returnCode = 0;
        elapsedTicks += delta;
        if (phase == 0) {
            // Cheat keys: fill the gauge, toggle autoplay, toggle showDebugInfo (only when
            // practiceAvailable), and end the level.
            if (GameController.cheatsArmed) {
                // cheat: fill the gauge
                if (ActionHandler.isPressed(512) && RhythmGame.gauge < 100) {
                    RhythmGame.gauge = 100;
                    HudRenderer.setMessage(3, -1);
                    HudRenderer.setLifeBarPercent(RhythmGame.gauge);
                }
                if (ActionHandler.isPressed(1024)) {
                    RhythmGame.autoPlay = !RhythmGame.autoPlay;
                }
                if (RhythmGame.practiceAvailable && ActionHandler.isPressed(1048576)) {
                    RhythmGame.showDebugInfo = !RhythmGame.showDebugInfo;
                }
                if (ActionHandler.isPressed(524288)) {
                    RhythmGame.phase = (byte) 1;
                }
            }
            // Order matters: the scroll moves gridPos, markMissedNotes judges rows that just left
            // the window, decayFever uses the rows moved, and only then input is read, so a press
            // cannot reach a note marked missed this frame.
            RhythmGame.updateStartState(delta);
            int row = RhythmGame.advanceScroll(delta + RhythmGame.trackDelay);
            RhythmGame.markMissedNotes();
            RhythmGame.decayFever(row);
            RhythmGame.updateButtons(delta);
            RhythmGame.updateLaneSprites(delta);
            RhythmGame.updateHitEffects(delta);
            RhythmGame.updateCharacterState(delta);
            Thread.yield();
            RhythmGame.updateEffects(delta);
            Thread.yield();
        }
        // phase 1 can be set during this same frame (stall, end of chart, cheat key), so the
        // result code is returned right away.
        if (RhythmGame.phase == 1) {
            RhythmGame.updateRank();
            // 110 only in mode 0 with a special character set and a score below getPassScore;
            // every other finish returns 107.
            if (usingSpecialHit && GameFlow.mode == 0 && RhythmGame.getPassScore() > RhythmGame.score) {
                RhythmGame.returnCode = 110;
            } else {
                RhythmGame.returnCode = 107;
            }
        } else if (RhythmGame.phase == 2) {
            RhythmGame.returnCode = 104;
        }
        return RhythmGame.returnCode;
    }

    /**
     * When the sprite finishes a sequence while stateFlag is 3, it moves to 4 during fever and to
     * 1 otherwise.
     */
    public static void updateCharacterState(int i) {
        if (RhythmGame.mainSprite.advance(i) && RhythmGame.stateFlag == 3) {
            if (RhythmGame.feverActive) {
                RhythmGame.stateFlag = 4;
            } else {
                RhythmGame.stateFlag = 1;
            }
        }
    }

    /**
     * Draws all visible game elements: background, tick lines, overlays, long notes,
     * lane sprites, counters, notes, lane effects and particles.
     */
    public static void renderAll() {
        drawBackground();
        drawTicks();
        drawJudgeLines();
        drawHoldBeams();        // long note beams (behind the notes)
        drawLaneSprites();
        drawCounters();
        drawNoteColumns();      // notes (on top of the beams)
        drawHitEffects();
        renderEffects();        // active Effect objects
    }

    /**
     * Starts the chart's music once and waits for it to run before scrolling.
     */
    public static void updateStartState(int i) {
        // Runs once: with the player ready the music starts and state 0 waits; without it,
        // scrolling runs on frame deltas at once.
        if (RhythmGame.startState < 0) {
            if (Actions.soundEnabled) {
                Actions.play(RhythmGame.chartId, false);
                Actions.setPlayerVolume(RhythmGame.chartId, GameFlow.musicVolume);
                RhythmGame.startState = 0;
            } else {
                RhythmGame.startState = 1;
            }
        }
        // Only with waitingForLoad does state 0 wait for Actions.isStarted; otherwise it moves to 1
        // on the same call.
        if (RhythmGame.startState == 0 && RhythmGame.waitingForLoad) {
            if (Actions.isStarted(RhythmGame.chartId)) {
                RhythmGame.startState = 1;
            }
        } else if (RhythmGame.startState == 0) {
            RhythmGame.startState = 1;
        }
    }

    /**
     * Advances the song position and converts it to a grid row.
     *   useTimeSync=true: use the music position + timeOffset; if it stops
     *   advancing for more than 500 ms, the level ends.
     *   useTimeSync=false: use accumulated delta only.
     * Returns the number of rows advanced.
     */
    public static int advanceScroll(int delta) {
        // Until the music runs, waitingForLoad freezes the scroll.
        if (RhythmGame.waitingForLoad && RhythmGame.startState < 1) {
            return 0;
        }
        RhythmGame.prevRow = RhythmGame.gridPos;
        // With time sync the song position comes from the music player, so scrolling follows the
        // audio; otherwise it is the running sum of frame deltas.
        if (useTimeSync && Actions.soundEnabled) {
            int timerPos = (int) (Actions.getPosition(RhythmGame.chartId) / Actions.unitLength);
            // A position that repeats, or reads 0, after the first row counts as a stall; more
            // than 500 ms of stall ends the level. The prevRow > 0 test keeps the start-up silence
            // from counting.
            if (RhythmGame.prevRow > 0 && (RhythmGame.timeCursor == timerPos + timeOffset || timerPos == 0)) {
                RhythmGame.holdTicks += delta;
                if (RhythmGame.holdTicks > 500) {
                    RhythmGame.phase = (byte) 1;
                }
            } else {
                RhythmGame.timeCursor = timerPos + timeOffset;
                RhythmGame.holdTicks = 0;
            }
        } else {
            RhythmGame.timeCursor += delta;
        }
        // Returning here also keeps segmentIndex valid: tableStart[0] is 0, so a positive
        // timeCursor always moves the search below past bar 0 before the decrement.
        if (RhythmGame.timeCursor <= 0) {
            return 0;
        }
        RhythmGame.segmentIndex = 0;
        // Finds the first bar that starts at or after timeCursor; the decrement after the loop
        // steps back to the bar that contains it.
        while (RhythmGame.timeCursor > RhythmGame.tableStart[RhythmGame.segmentIndex]
                && RhythmGame.segmentIndex < RhythmGame.barCount) {
            RhythmGame.segmentIndex++;
        }
        RhythmGame.segmentIndex--;
        RhythmGame.remainder = RhythmGame.timeCursor - RhythmGame.tableStart[RhythmGame.segmentIndex];
        int j = RhythmGame.orderIndex[RhythmGame.segmentIndex];
        RhythmGame.currentDuration = RhythmGame.durationTable[j];
        // Rows into the bar = remainder * 12 / (duration / 1000). The product is halved until it
        // is below 32768 before toFixed, and shiftCount records the halvings so the divisor below
        // is scaled by the same factor. Example: a 4,000,000 bar and remainder 3000 give 36000,
        // halved once to 18000 with shiftCount 2; divisor 4,000,000 / 2000 = 2000; 18000 / 2000 =
        // 9 rows, the same as 3000 / 4000 * 12.
        RhythmGame.shiftedRemainder = RhythmGame.remainder * 12;
        RhythmGame.shiftCount = 1;
        while (RhythmGame.shiftedRemainder >= 32768) {
            RhythmGame.shiftCount *= 2;
            RhythmGame.shiftedRemainder >>= 1;
        }
        RhythmGame.rateIndex = MathUtil.toFixed(RhythmGame.shiftedRemainder);
        RhythmGame.rateIndexB = MathUtil.toFixed(RhythmGame.currentDuration / (1000 * RhythmGame.shiftCount));
        RhythmGame.interpolated = MathUtil.divFixed(RhythmGame.rateIndex, RhythmGame.rateIndexB);
        RhythmGame.subTick = RhythmGame.interpolated;
        // gridPos is rebuilt from the bar start every frame rather than moved on from its last
        // value, so a jump in timeCursor in either direction takes effect at once.
        RhythmGame.gridPos = RhythmGame.segmentIndex * 12;
        // advance gridPos one row per whole unit of subTick
        while (RhythmGame.subTick >= RhythmGame.tickDivisor) {
            RhythmGame.subTick -= RhythmGame.tickDivisor;
            // The chart's own bars end at (barCount - 4) * 12; clamping one bar into the padding
            // and setting phase 1 ends the level there.
            if (RhythmGame.gridPos < (RhythmGame.barCount - 3) * 12) {
                RhythmGame.gridPos++;
                accumulateMultiplier();
            } else {
                RhythmGame.gridPos = (RhythmGame.barCount - 3) * 12;
                RhythmGame.phase = (byte) 1;
            }
        }
        // Rows moved this frame; decayFever drains fever by this amount. It is 0 before the music
        // runs or while timeCursor is not positive.
        return RhythmGame.gridPos - RhythmGame.prevRow;
    }

    /**
     * Returns true if the note owning the given row is marked as shared (0x100).
     */
    public static boolean isSharedNote(int lane, int col) {
        // The walk stops at row 0 even if it is not a head, and reads that row's flags.
        if (col <= 0) {
            return false;
        }
        do {
            if (col <= 0 || 1 == (gridFlags[lane][col] & 3)) {
                break;
            }
            col--;
        } while (true);
        return 256 == (gridFlags[lane][col] & 256);
    }

    /**
     * Returns true if the note owning the given row is an already scored long
     * note or was already hit.
     */
    public static boolean isNoteDone(int lane, int col) {
        // True for a long note whose 0x08 is cleared, or any note with 0x80; findHit uses this to
        // skip notes that are done.
        do {
            if (col <= 0 || 1 == (gridFlags[lane][col] & 3)) {
                break;
            }
            col--;
        } while (true);
        if (4 == (gridFlags[lane][col] & 4) && 8 != (gridFlags[lane][col] & 8)) {
            return true;
        }
        return 128 == (gridFlags[lane][col] & 128);
    }

    /**
     * In cooperative play a mirrored hit plays no effect. Otherwise the lane's hit effect starts,
     * looped for long notes and once for others; a mirrored hit under noLaneCollision clears the
     * effect bits, so nothing of it is drawn.
     */
    public static boolean tryHitLane(int lane, int row, boolean mirrored) {
        byte hit =  findHit(lane, row, mirrored);
        boolean hitResult;
        if (0 != hit) {
            if (!cooperative || !mirrored) {
                if (hit == 2) {
                    laneHoldSprites[lane].setSequenceLooped(7, true);
                } else {
                    laneHoldSprites[lane].setSequenceLooped(2, false);
                }

                laneFlags[lane] &= ~3;
                if (!mirrored) {
                    if (hit == 2) {
                        laneFlags[lane] |= 2;
                    } else {
                        laneFlags[lane] |= 1;
                    }
                }
            }
            hitResult = true;
        } else {
            hitResult = false;
        }
        return hitResult;
    }

    /**
     * Looks for a note around the given row and scores it.
     * Returns 0 = nothing hit, 1 = note hit, 2 = long note hit.
     */
    public static byte findHit(int lane, int row, boolean mirrored) {
        int hitOk = 0;
        int longNoteHit = 0;
        int found = 0;
        int collide = 0;
        int hitRow = 0;
        // mirrored marks a hit copied from another lane: it looks only at the exact row, skips
        // the lookahead and never counts a miss.
        int window = hitWindow;
        if (mirrored) {
            window = 0;
        }
        // The backward search starts hitWindow rows behind and moves toward the current row, so
        // the oldest eligible note wins. Any non-zero cell qualifies, so pressing during a long
        // note's sustain finds that long note.
        while (found == 0 && window >= 0) {
            if (row - window >= 0 && 0 != gridFlags[lane][row - window]
                    && (!cooperative || mirrored || !isSharedNote(lane, row - window))
                    && !isNoteDone(lane, row - window)) {
                found = 1;
                hitRow = row - window;
                if (!mirrored) {
                    lastHitRow = hitRow;
                }
            }
            window--;
        }
        // lookahead search forward
        if (!mirrored && !autoPlay) {
            // Searches ahead only when nothing was found behind. The 4 padding bars keep row +
            // lookahead inside the grid even at the final row.
            int offset = 1;
            while (found == 0 && offset <= lookahead) {
                if (0 != gridFlags[lane][row + offset]
                        && (!cooperative || mirrored || !isSharedNote(lane, row + offset))
                        && !isNoteDone(lane, row + offset)) {
                    found = 1;
                    hitRow = row + offset;
                    if (!mirrored) {
                        lastHitRow = hitRow;
                    }
                }
                offset++;
            }
        }
        // Sustain rows carry no head bit; walking back to the row with (flags & 3) == 1 makes all
        // scoring apply to the note head.
        if (found != 0) {
            // step back to the note head
            do {
                if (hitRow <= 0 || 1 == (gridFlags[lane][hitRow] & 3)) {
                    break;
                }
                hitRow--;
            } while (true);
            // 0x80 marks the note hit; isNoteDone then excludes it from every later search.
            if (128 != (gridFlags[lane][hitRow] & 128)) {
                gridFlags[lane][hitRow] |= 128;
                // unscored long note: start its hold state
                if (8 == (gridFlags[lane][hitRow] & 8)) {
                    longNoteHit = 1;
                    int length = 0;
                    // Long-note length in rows, head included: k walks the rows flagged 0x04 and
                    // stops early at the next note head. Example: head at 50, sustain at 51-55 and
                    // nothing at 56 give 6.
                    int k = hitRow;
                    while (0 != (gridFlags[lane][k] & 4)) {
                        k++;
                        length++;
                        if (1 == (gridFlags[lane][k] & 1)) {
                            break;
                        }
                    }
                    setHoldState(lane, hitRow, length);
                    // Mirrored lanes get the same hold state so their beams and hit effects follow
                    // the shared long note.
                    if (cooperative || noLaneCollision) {
                        int other = 0;
                        while (other <= 2) {
                            if (lane != other) {
                                setHoldState(other, hitRow, length);
                            }
                            other++;
                        }
                    }
                }
                // segment bonus still possible
                if (64 == (gridFlags[lane][hitRow] & 64)) {
                    // streakPending counts segment notes hit since the last segment closed;
                    // completeSegment and breakSegment reset it.
                    streakPending++;
                    // segment end marker reached
                    if (16 == (gridFlags[lane][hitRow] & 48)) {
                        // (flags & 0x30) == 0x10 only on the last head of a segment, since
                        // loadChart strips its 0x20; the segment completes on that head while its
                        // bonus is still open. A shared note credits lane 2.
                        int target = lane;
                        if ((cooperative || noLaneCollision)
                                && 256 == (gridFlags[lane][hitRow] & 256)) {
                            target = 2;
                        }
                        completeSegment(target);
                    }
                }
                // Notes count as hits unless they are long notes already scored (0x08 cleared).
                if (4 != (gridFlags[lane][hitRow] & 4) || 8 == (gridFlags[lane][hitRow] & 8)) {
                    hitOk = 1;
                    // A chord counts as one good hit: while another lane still has an unhit head
                    // in the row, this hit is marked collide and adds no streak; the press that
                    // completes the chord does.
                    if (!cooperative && !noLaneCollision) {
                        // another lane still has an unhit note in this row
                        int other = 0;
                        while (other < 4) {
                            if (lane != other
                                    && 1 == (gridFlags[other][hitRow] & 3)
                                    && 128 != (gridFlags[other][hitRow] & 128)) {
                                collide = 1;
                            }
                            other++;
                        }
                    }
                }
            }
        } else if (!disableMiss && !autoPlay && !mirrored) {
            // A press with nothing in range counts as a miss attempt, closes a special segment
            // covering this row and breaks the streak.
            missAttempts++;
            breakSegment(row);
            resetStreak();
            HudRenderer.updateProgress(false);
            onNoteStart();
        }
        if (hitOk != 0) {
            hitCount++;
            if (collide == 0 && !mirrored) {
                goodHits++;
                incrementStreak();
            }
            if (!mirrored) {
                addBonus();
            } else {
                // loadChart added 50 to scoreBase for every head, shared ones included; a mirrored
                // hit earns no addBonus and takes those 50 back out of the base that updateRank
                // uses.
                scoreBase -= 50;
            }
            HudRenderer.updateProgress(true);
            onNoteEnd();
        }
        // 2 tells tryHitLane to start the looping long-note effect.
        return hitOk != 0 ? (longNoteHit != 0 ? (byte) 2 : (byte) 1) : (byte) 0;
    }

    /**
     * Marks notes that left the hit window as missed and scores the
     * long-note rows that passed while held.
     */
    public static void markMissedNotes() {
        if (skipTimeline) {
            return;
        }
        // Rows from prevGridPos - hitWindow up to gridPos - hitWindow - 1 have just left findHit's
        // backward window. Example: hitWindow 9, prevGridPos 100, gridPos 103 checks rows 91 to
        // 93. The range is empty when the scroll did not move.
        int last = RhythmGame.gridPos - (RhythmGame.hitWindow + 1);
        int first = RhythmGame.prevGridPos - RhythmGame.hitWindow;
        if (first < 0) {
            first = 0;
        }
        int cleared = 0;
        while (first <= last) {
            int missedInRow = 0;
            // Only lanes 0-2 are judged here; lane 3 cells are never marked missed.
            for (int lane = 0; lane < 3; lane++) {
                int flags = RhythmGame.gridFlags[lane][first];
                // unshared note head not hit -> miss
                if (1 == (flags & 3)
                        && 256 != (RhythmGame.gridFlags[lane][first] & 256)
                        && 128 != (flags & 128)) {
                    // Shared cells (0x100) are never counted as missed.
                    RhythmGame.missedNotes++;
                    missedInRow = 1;
                    onNoteStart();
                    RhythmGame.resetStreak();
                    // A missed segment note closes the segment's bonus, and a missed long note is
                    // ended with its rows unscored.
                    if (64 == (flags & 64)) {
                        RhythmGame.breakSegment(first);
                    }
                    if (8 == (flags & 8)) {
                        endHold((byte) lane, first, false);
                    }
                    HudRenderer.updateProgress(false);
                }
                // Re-read: endHold above may just have cleared 0x08 on this row, so a missed long
                // note pays nothing for its sustain.
                int flagsB = RhythmGame.gridFlags[lane][first];
                // unscored long note row passed -> score it
                if (0 != (flagsB & 3)
                        && 8 == (flagsB & 8)
                        && 256 != (flagsB & 256)) {
                    // Only rows still flagged 0x08 get here; a missed, released or completed long
                    // note has had them cleared by endHold.
                    RhythmGame.gridFlags[lane][first] &= ~8;
                    cleared++;
                }
            }
            if (missedInRow != 0) {
                RhythmGame.missCount++;
            }
            first++;
        }
        // The payout is divided by 24 with the remainder carried to the next frame; a frame that
        // clears no rows drops the remainder. Example: remainder 0, 3 rows, multiplier 2, no
        // fever: 300 / 24 adds 12 and carries 12.
        if (cleared == 0) {
            RhythmGame.comboRemainder = 0;
        } else {
            int total = RhythmGame.comboRemainder + cleared * 50 * RhythmGame.multiplier
                    * (RhythmGame.feverActive ? RhythmGame.feverMultiplier : 1);
            int divisor = 24;
            int addedScore = total / divisor;
            RhythmGame.comboRemainder = total % divisor;
            RhythmGame.score += addedScore;
        }
        // The next call starts from here, so each row is judged once.
        RhythmGame.prevGridPos = RhythmGame.gridPos;
    }

    /**
     * Per-lane press state machine: 0 up, 1 on the first pressed frame, 2 while held. Any release
     * ends the lane's long note at the current row through endHold. A hit is tried only on the
     * first pressed frame, or every frame in autoPlay.
     */
    public static void updateHoldPress(byte lane, boolean isActive) {
        switch (laneKeyStates[lane]) {
            case 0:
                if (isActive) {
                    // if pressed
                    laneKeyStates[lane] = 1;
                }
                break;
            case 1:
                if (isActive) {
                    laneKeyStates[lane] = 2;
                } else {
                    laneKeyStates[lane] = 0;
                    endHold(lane, RhythmGame.gridPos, true);
                }
                break;
            case 2:
                if (!isActive) {
                    laneKeyStates[lane] = 0;
                    endHold(lane, RhythmGame.gridPos, true);
                }
        }
        // mirror the hit to the other lanes if cooperative or noLaneCollision
        if ((1 == laneKeyStates[lane] || autoPlay)
                && tryHitLane(lane, gridPos, false)
                && (cooperative || noLaneCollision)) {
            // A successful press is mirrored to the other lanes 0-2 at the row the primary hit
            // found, so shared notes there are marked hit too.
            int other = 0;
            while (other <= 2) {
                if (lane != other) {
                    tryHitLane(other, lastHitRow, true);
                }
                other++;
            }
        }
    }

    /**
     * Touch inside the band judgeTop..judgeBottom and 25 px either side of a lane button holds
     * that lane as well as the keys; the band comes from lane 0's Y for all lanes.
     */
    public static void updateButtons(int i) {
        if (ActionHandler.isPressed(67113088)) {
            activateFever();
        }
        hoverLane0 = ActionHandler.isHeld(268501056);
        hoverLane1 = ActionHandler.isHeld(134250512);
        hoverLane2 = ActionHandler.isHeld(33570848);
        pressLane0 = false;
        pressLane1 = false;
        pressLane2 = false;

        releaseFlag = false;
        boolean touch = false;
        // touch input inside the button area
        if (TouchInput.held && TouchInput.lastY > judgeTop && TouchInput.lastY < judgeBottom) {
            // left lane (lane0)
            if (TouchInput.lastX > lane0Left && TouchInput.lastX < lane0Right) {
                if (TouchInput.justPressed) {
                    touch = true;
                }
                hoverLane0 = true;
            }
            // center lane (lane1)
            if (TouchInput.lastX > lane1Left && TouchInput.lastX < lane1Right) {
                if (TouchInput.justPressed) {
                    touch = true;
                }
                hoverLane1 = true;
            }
            // right lane (lane2)
            if (TouchInput.lastX > lane2Left  && TouchInput.lastX < lane2Right) {
                if (TouchInput.justPressed) {
                    touch = true;
                }
                hoverLane2 = true;
            }
        }
        touch = false;
        laneSprites[0].setSequence(hoverLane0 || pressLane0 ? 1 : 0);
        laneSprites[1].setSequence(hoverLane1 || pressLane1 ? 1 : 0);
        laneSprites[2].setSequence(hoverLane2 || pressLane2 ? 1 : 0);

        // Lanes are processed 0, 1, 2; with mirroring, a lower lane's press can mark notes before
        // a higher lane looks for them.
        updateHoldPress((byte) 0, hoverLane0);
        updateHoldPress((byte) 1, hoverLane1);
        updateHoldPress((byte) 2, hoverLane2);
    }

    /**
     * Only the animated segment-note sprites advance; plain note sprites stay on the frame set in
     * initSprites.
     */
    public static void updateLaneSprites(int i) {
        int laneIdx = 0;
        while (laneIdx < 4) {
            int noteType = 0;
            while (noteType < 4) {
                RhythmGame.noteHeadSprites[laneIdx][noteType].advance(i);
                noteType++;
            }
            laneIdx++;
        }
    }

    /**
     * A long-note effect (2) loops while the key is held and stops once gridPos reaches the hold's
     * last row (first + second - 1) or on release; a plain effect (1) stops when its animation
     * ends. The segment effect (0x04) clears when its animation ends.
     */
    public static void updateHitEffects(int i) {
        int lane = 0;
        while (lane <= 2) {

            if (0 != (laneFlags[lane] & 3)) {
                boolean finished = laneHoldSprites[lane].advance(i);
                boolean restart = false;
                // long note hit effect
                if (2 == (laneFlags[lane] & 3)) {
                    if (0 != laneKeyStates[lane]) {
                        if (finished) {
                            restart = true;
                            // keep looping while held
                            finished = false;
                        }
                        if (holdStates[lane].first <= gridPos
                                && holdStates[lane].first + holdStates[lane].second
                                - 1 <= gridPos) {
                            // the long note has ended
                            finished = true;
                        }
                    } else {
                        // Key released
                        if (!restart) {
                            finished = true;
                        }
                    }
                }
                if (finished) {
                    laneFlags[lane] &= ~3;
                } else if (restart) {
                    laneHoldSprites[lane].reset();
                }
            }
            if (0 != (laneFlags[lane] & 4)) {
                // segment effect done - clear bit
                if (laneTailSprites[lane].advance(i)) {
                    laneFlags[lane] &= ~4;
                }
            }
            lane++;
        }
    }

    public static void updateEffects(int i) {
        int effIdx = 0;
        while (effIdx < 64) {
            if (RhythmGame.effects[effIdx].active) {
                RhythmGame.effects[effIdx].update(i);
            }
            effIdx++;
        }
    }

    /**
     * Takes the first free slot of the 64; when none is free the effect is dropped.
     */
    public static void spawnEffect(int x, int y, int kind) {
        int effIdx = 0;
        while (effIdx < 64) {
            if (!effects[effIdx].active) {
                effects[effIdx].spawn(x, y, kind);
                break;
            }
            effIdx++;
        }
    }

    /**
     * When the screen is taller than SpriteAnimator.bounds[5] measured for the background, that
     * value replaces originY as the base for the background and character sprites.
     */
    public static void drawBackground() {
        int y = originY;
        if (trackSprite != null) {
            SpriteBounds.measureAll(trackSprite);
            if (GameController.screenHeight > SpriteAnimator.bounds[5]) {
                y = SpriteAnimator.bounds[5];
            }
        }
        trackSprite.paintAt(originX, y + pad0Y);
        RhythmGame.mainSprite.paintAt(spriteOffsetX + originX, spriteOffsetY + y + pad0Y);
        frameSprite.paintAt(originX, originY);
    }

    /**
     * Draws overlay sprites C, D and E at the origin.
     */
    public static void drawJudgeLines() {
        hudSpriteC.paintAt(originX, originY);
        hudSpriteD.paintAt(originX, originY);
        hudSpriteE.paintAt(originX, originY);
    }

    /**
     * Draws overlay sprites A and B.
     */
    public static void drawCounters() {
        hudSpriteA.paintAt(RhythmGame.effectX1, RhythmGame.effectY1);
        hudSpriteB.paintAt(RhythmGame.effectX2, RhythmGame.effectY2);
    }

    /**
     * Draws the bar lines on the track, one every 12 rows; lines nearer to the
     * player are thicker.
     */
    public static void drawTicks() {
        // first visible bar line row
        int tick = (gridPos - visibleRows) % 12;
        // % keeps the sign of gridPos - visibleRows, so a negative start is lifted into 0-11.
        while (tick < 0) {
            tick += 12;
        }
        while (tick < 12 * 3) {
            // subTick times the row's step moves each line toward the player by the part of a row
            // already scrolled, so motion is smooth between whole rows.
            int offset = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[tick]);
            // Column 0 is the far end and 35 the near end; shade runs from 3 for columns 0-8 down
            // to 0 for 27-35, so nearer lines get more strokes (1 up to 4).
            int shade = 3 - tick * 4 / (12 * 3);
            int width = MathUtil.toInt(RhythmGame.laneWidth[tick]);
            int yOff = MathUtil.toInt(RhythmGame.laneY[tick] + offset);
            int x1 = RhythmGame.centerX - (width >> 1);
            int x2 = RhythmGame.centerX + (width >> 1);
            int y = RhythmGame.centerY + yOff;
            int[] colors;
            int lineCount;
            switch (shade + 0) {
                case 0: colors = Masks.colors4; lineCount = 4; break;
                case 1: colors = Masks.colors3; lineCount = 3; break;
                case 2: colors = Masks.colors2; lineCount = 2; break;
                case 3: colors = Masks.colors1; lineCount = 1; break;
                default: colors = Masks.colors1; lineCount = 1; break;
            }
            int half = lineCount >> 1;
            int line = 0;
            while (line < lineCount) {
                Graphics.setColor(colors[line]);
                Graphics.drawLine(x1, y - half + line, x2, y - half + line);
                line++;
            }
            tick += 12;
        }
    }

    /**
     * Draws the beams of the visible long notes in lanes 0-2.
     */
    public static void drawHoldBeams() {
        drawnNotes = false;
        // left lane beam started
        boolean holding0 = false;
        // center lane beam started
        boolean holding1 = false;
        // right lane beam started
        boolean holding2 = false;

        int beamY = 0;

        int beamX = 0;

        // Columns run from far to near. A beam is drawn once, from the farthest visible row of a
        // long note; holdingN stays set until the note's head is reached, so the next long note in
        // the lane starts a new beam.
        for (int col = 0; col < 36; col++) {
            int placed = 0;
            int row = gridPos - visibleRows + (35 - col);
            if (row < 0 || row >= RhythmGame.totalGridRows) {
                continue;
            }
            int flags0 = RhythmGame.gridFlags[0][row];
            if (4 == (flags0 & 4) && 256 != (flags0 & 256)) {
                if (!holding0) {
                    int offX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[col]);
                    int offY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[col]);
                    beamY = MathUtil.toInt(RhythmGame.laneY[col] + offX);
                    beamX = MathUtil.toInt(RhythmGame.laneBaseY[col] + offY) + (RhythmGame.noteWidth >> 1);
                    placed = 1;
                    // 12 != (flags & 12) is the same test as lane 2's 8 != (flags & 8) here,
                    // because 0x04 is already set: dim means the note has been scored.
                    drawHoldBeam((byte) 0, col, beamX, beamY, isHoldActive(0, row), 12 != (flags0 & 12));
                    holding0 = true;
                }
                if (1 == (flags0 & 1)) {
                    holding0 = false;
                }
            } else {
                holding0 = false;
            }
            int flags1 = RhythmGame.gridFlags[1][row];
            if (4 == (flags1 & 4) && 256 != (flags1 & 256)) {
                if (!holding1) {
                    // placed caches one row's coordinates for lanes 1 and 2; all lanes share the
                    // same depth per row.
                    if (placed == 0) {
                        int offX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[col]);
                        int offY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[col]);
                        beamY = MathUtil.toInt(RhythmGame.laneY[col] + offX);
                        beamX = MathUtil.toInt(RhythmGame.laneBaseY[col] + offY) + (RhythmGame.noteWidth >> 1);
                        placed = 1;
                    }
                    drawHoldBeam((byte) 1, col, beamX, beamY, isHoldActive(1, row), 12 != (flags1 & 12));
                    holding1 = true;
                }
                if (1 == (flags1 & 1)) {
                    holding1 = false;
                }
            } else {
                holding1 = false;
            }
            int flags2 = RhythmGame.gridFlags[2][row];
            if (4 == (flags2 & 4) && 256 != (flags2 & 256)) {
                if (!holding2) {
                    if (placed == 0) {
                        int offX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[col]);
                        int offY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[col]);
                        beamY = MathUtil.toInt(RhythmGame.laneY[col] + offX);
                        beamX = MathUtil.toInt(RhythmGame.laneBaseY[col] + offY) + (RhythmGame.noteWidth >> 1);
                    }
                    drawHoldBeam((byte) 2, col, beamX, beamY, isHoldActive(2, row), 8 != (flags2 & 8));
                    holding2 = true;
                }
                if (1 == (flags2 & 1)) {
                    holding2 = false;
                }
            } else {
                holding2 = false;
            }
        }
    }

    /**
     * 36-row pass: draws the note sprites of lanes 0-2, projected to the row's
     * depth on the track.
     */
    public static void drawNoteColumns() {
        RhythmGame.tmpOffsetX = 0;
        RhythmGame.tmpOffsetY = 0;
        RhythmGame.tmpNoteX = 0;
        RhythmGame.tmpNoteY = 0;
        for (int i = 0; i < 36; i++) {
            int placed = 0;
            // Row group 3 for the far columns down to 0 for the near ones, picking the sprite
            // frame for that depth.
            RhythmGame.tmpLane = 3 - i * 4 / 36;
            RhythmGame.tmpRow = gridPos - visibleRows + (35 - i);
            if (RhythmGame.tmpRow >= 0 && RhythmGame.tmpRow < RhythmGame.totalGridRows) {
                // Hit notes still draw when more than visibleRows rows ahead of gridPos.
                boolean topFade = RhythmGame.tmpRow > RhythmGame.gridPos + visibleRows;
                RhythmGame.tmpFlags = RhythmGame.gridFlags[0][RhythmGame.tmpRow];
                // unshared note head, not hit yet (or far ahead)
                if (1 == (RhythmGame.tmpFlags & 3)
                        && 256 != (RhythmGame.tmpFlags & 256)
                        && (128 != (RhythmGame.tmpFlags & 128) || topFade)) {
                    if (placed == 0) {
                        RhythmGame.tmpOffsetX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[i]);
                        RhythmGame.tmpOffsetY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[i]);
                        RhythmGame.tmpNoteX = MathUtil.toInt(RhythmGame.laneY[i] + RhythmGame.tmpOffsetX);
                        RhythmGame.tmpNoteY = MathUtil.toInt(RhythmGame.laneBaseY[i] + RhythmGame.tmpOffsetY) + (RhythmGame.noteWidth >> 1);
                        placed = 1;
                    }

                    // segment bonus still possible -> animated sprite
                    if (64 == (RhythmGame.tmpFlags & 64)) {
                        // Lane 0 draws left of centerX, lane 1 on it and lane 2 right, each
                        // tmpNoteY away; during fever all lanes use sprite set 3.
                        noteHeadSprites[feverActive ? 3 : 0][RhythmGame.tmpLane].paintAt(RhythmGame.centerX - RhythmGame.tmpNoteY, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    } else {
                        noteSprites[feverActive ? 3 : 0][RhythmGame.tmpLane].paintAt(RhythmGame.centerX - RhythmGame.tmpNoteY, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    }
                }
                RhythmGame.tmpFlags = RhythmGame.gridFlags[1][RhythmGame.tmpRow];
                if (1 == (RhythmGame.tmpFlags & 3)
                        && 256 != (RhythmGame.tmpFlags & 256)
                        && (128 != (RhythmGame.tmpFlags & 128) || topFade)) {
                    if (placed == 0) {
                        RhythmGame.tmpOffsetX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[i]);
                        RhythmGame.tmpOffsetY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[i]);
                        RhythmGame.tmpNoteX = MathUtil.toInt(RhythmGame.laneY[i] + RhythmGame.tmpOffsetX);
                        RhythmGame.tmpNoteY = MathUtil.toInt(RhythmGame.laneBaseY[i] + RhythmGame.tmpOffsetY) + (RhythmGame.noteWidth >> 1);
                        placed = 1;
                    }
                    if (64 == (RhythmGame.tmpFlags & 64)) {
                        noteHeadSprites[feverActive ? 3 : 1][RhythmGame.tmpLane].paintAt(RhythmGame.centerX, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    } else {
                        noteSprites[feverActive ? 3 : 1][RhythmGame.tmpLane].paintAt(RhythmGame.centerX, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    }
                }
                RhythmGame.tmpFlags = RhythmGame.gridFlags[2][RhythmGame.tmpRow];
                if (1 == (RhythmGame.tmpFlags & 3)
                        && 256 != (RhythmGame.tmpFlags & 256)
                        && (128 != (RhythmGame.tmpFlags & 128) || topFade)) {
                    if (placed == 0) {
                        RhythmGame.tmpOffsetX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[i]);
                        RhythmGame.tmpOffsetY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[i]);
                        RhythmGame.tmpNoteX = MathUtil.toInt(RhythmGame.laneY[i] + RhythmGame.tmpOffsetX);
                        RhythmGame.tmpNoteY = MathUtil.toInt(RhythmGame.laneBaseY[i] + RhythmGame.tmpOffsetY) + (RhythmGame.noteWidth >> 1);
                    }
                    if (64 == (RhythmGame.tmpFlags & 64)) {
                        noteHeadSprites[feverActive ? 3 : 2][RhythmGame.tmpLane].paintAt(RhythmGame.centerX + RhythmGame.tmpNoteY, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    } else {
                        noteSprites[feverActive ? 3 : 2][RhythmGame.tmpLane].paintAt(RhythmGame.centerX + RhythmGame.tmpNoteY, RhythmGame.centerY + RhythmGame.tmpNoteX);
                    }
                }
            }
        }
    }

    /**
     * Draws the beam of one long note from its head at (offsetX, offsetY) down
     * to the last sustain row above the current row, as layers of line pairs.
     * Colors depend on fever, the held state and whether the note is already scored.
     */
    public static void drawHoldBeam(byte lane, int column, int offsetX, int offsetY, boolean active, boolean dim) {
        drawnNotes = true;
        int row = gridPos - visibleRows + (35 - column);
        int outerColor;
        int coreColor;
        if (RhythmGame.feverActive) {
            if (active) {
                outerColor = 0x00FFFF;
                coreColor = 0x00FFFF;
            } else {
                outerColor = 0x08377D;
                coreColor = 0x0C85FF;
            }
        } else if (dim) {
            outerColor = 0x999999;
            coreColor = 0x444444;
        } else {
            switch (lane) {
                case 0:
                    if (active) {
                        outerColor = 0x00FF00;
                        coreColor = 0x00FF00;
                    } else {
                        outerColor = 0x006300;
                        coreColor = 0x01C701;
                    }
                    break;
                case 1:
                    if (active) {
                        outerColor = 0xFF0000;
                        coreColor = 0xFF0000;
                    } else {
                        outerColor = 0x840202;
                        coreColor = 0xF00605;
                    }
                    break;
                default:
                    if (active) {
                        outerColor = 0xFFFF00;
                        coreColor = 0xFFFF00;
                    } else {
                        outerColor = 0x837101;
                        coreColor = 0xF2D307;
                    }
                    break;
            }
        }
        // walk down the sustain rows that are still above the current row
        int holdLength = 0;
        // Walks toward the player through sustain rows, stopping at the head or at the current
        // row. Because scan stays above gridPos, column + holdLength never passes column 35.
        int scan = row;
        while (scan > gridPos
                && scan >= 0
                && 4 == (gridFlags[lane][scan] & 4)
                && 1 != (gridFlags[lane][scan] & 1)) {
            scan--;
            holdLength++;
        }
        if (holdLength > 0) {
            int offX = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaX[column + holdLength]);
            int yA = MathUtil.toInt(RhythmGame.laneY[column + holdLength] + offX);
            int offY = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[column + holdLength]);
            int yB = MathUtil.toInt(RhythmGame.laneBaseY[column + holdLength] + offY) + (RhythmGame.noteWidth >> 1);
            int endX1;
            int endX2;
            switch (lane) {
                case 0:
                    endX1 = RhythmGame.centerX - offsetX;
                    endX2 = RhythmGame.centerX - yB;
                    break;
                case 2:
                    endX1 = RhythmGame.centerX + offsetX;
                    endX2 = RhythmGame.centerX + yB;
                    break;
                default:
                    endX1 = RhythmGame.centerX;
                    endX2 = RhythmGame.centerX;
                    break;
            }
            int startY = RhythmGame.centerY + offsetY;
            int endY = RhythmGame.centerY + yA;
            // beam width scale at the head, growing with depth
            int offBase = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[column]);
            int spreadA = MathUtil.mulFixed(
                    MathUtil.divFixed(
                            RhythmGame.laneBaseY[column] + offBase,
                            MathUtil.toFixed(RhythmGame.noteHeight - RhythmGame.noteWidth >> 1)),
                    49152) + 16384;
            // beam width scale at the end
            int offBaseB = MathUtil.mulFixed(subTick, RhythmGame.laneDeltaY[column + holdLength]);
            int spreadB = MathUtil.mulFixed(
                    MathUtil.divFixed(
                            RhythmGame.laneBaseY[column + holdLength] + offBaseB,
                            MathUtil.toFixed(RhythmGame.noteHeight - RhythmGame.noteWidth >> 1)),
                    49152) + 16384;
            // Layers go from outer to core so the core paints last; the widest glow (11-14) is
            // drawn only while the note is held.
            if (active) {
                // outer glow while held
                Graphics.setColor(outerColor);
                for (int layer = 11; layer < 15; layer++) {
                    int dxA = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadA));
                    int dxB = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadB));
                    Graphics.drawLine(endX1 + dxA, startY, endX2 + dxB, endY);
                    Graphics.drawLine(endX1 - dxA, startY, endX2 - dxB, endY);
                }
            }
            // mid layers
            for (int layer = 10; layer > 4; layer--) {
                Graphics.setColor(outerColor);
                int dxA = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadA));
                int dxB = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadB));
                Graphics.drawLine(endX1 + dxA, startY, endX2 + dxB, endY);
                Graphics.drawLine(endX1 - dxA, startY, endX2 - dxB, endY);
            }
            // core layers
            for (int layer = 4; layer >= 0; layer--) {
                Graphics.setColor(coreColor);
                int dxA = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadA));
                int dxB = MathUtil.toInt(MathUtil.mulFixed(MathUtil.toFixed(layer), spreadB));
                Graphics.drawLine(endX1 + dxA, startY, endX2 + dxB, endY);
                Graphics.drawLine(endX1 - dxA, startY, endX2 - dxB, endY);
            }
        }
    }

    public static void drawLaneSprites() {
        int laneIdx = 2;
        while (laneIdx >= 0) {
            laneSprites[laneIdx].paintAt(laneX[laneIdx], laneYs[laneIdx]);
            laneIdx--;
        }
    }

    public static void drawHitEffects() {
        int lane = 2;
        while (lane >= 0) {
            if (0 != (laneFlags[lane] & 3)) {
               laneHoldSprites[lane].paintAt(laneX[lane], laneYs[lane]);
            }
            if (0 != (laneFlags[lane] & 4)) {
                laneTailSprites[lane].paintAt(laneX[lane], laneYs[lane]);
            }
            lane--;
        }
    }

    public static void renderEffects() {
        int effIdx = 0;
        while (effIdx < 64) {
            if (effects[effIdx].active) {
                effects[effIdx].draw();
            }
            effIdx++;
        }
    }

    // =========================================================================
    // Grid manipulation
    // =========================================================================

    /**
     * Clears the hit flags, marks long notes as unscored and segment notes as
     * bonus-eligible.
     */
    public static void initGrid() {
        // Must run after loadChart: it uses barCount and the segment markers. Every long-note row
        // gets 0x08 (unscored), every segment row gets 0x40 (bonus still open), and old hit marks
        // are cleared.
        int rowsPerLane = barCount * 12;
        int lane = 0;
        while (lane < 4) {
            int row = 0;
            while (row < rowsPerLane) {
                gridFlags[lane][row] &= ~0x80;
                if (4 == (gridFlags[lane][row] & 4)) {
                    gridFlags[lane][row] |= 8;
                }
                if (0 != (gridFlags[lane][row] & 48)) {
                    gridFlags[lane][row] |= 64;
                }
                row++;
            }
            lane++;
        }
    }

    /**
     * Starts the hold state for one lane (start row and length).
     */
    public static void setHoldState(int lane, int row, int length) {
        holdStates[lane].second = length;
        holdStates[lane].first = row;
    }

    /** Clears hold state for one lane (sets length=0, row=-1). */
    public static void clearHoldState(int lane) {
        // -1 is the no-hold marker checked by isHoldActive and endHold.
        holdStates[lane].second = 0;
        holdStates[lane].first = -1;
    }

    /**
     * True if a hold is active in the given lane at the given row.
     */
    public static boolean isHoldActive(int lane, int row) {
        boolean active = false;
        // The range is half-open, rows first to first + second - 1; first == -1 means no hold.
        if (holdStates[lane].first != -1
                && holdStates[lane].first <= row
                && row < holdStates[lane].first + holdStates[lane].second) {
            active = true;
        }
        return active;
    }

    /**
     * Ends a long note in a lane: clears the unscored flag on all its rows.
     * When released close enough to its end, the remaining rows are scored and
     * the hold state is kept; otherwise the hold state is cleared.
     */
    public static void endHold(byte lane, int row, boolean fromRelease) {
        // A release before the long note's head is treated as a release at the head.
        if (holdStates[lane].first != -1 && holdStates[lane].first > row) {
            row = holdStates[lane].first;
        }
        // Last row of the chart's own bars; the forward walk never enters the padding.
        int limit = (barCount - 4) * 12;
        int startRow = row;
        int complete = 0;
        // A release counts as complete when at most min(length / 2, 6) rows are left. Example: a
        // 20-row note starting at 100 released at row 114 leaves 20 - 15 = 5 rows, within 6, so it
        // completes; at row 110 it leaves 9 and does not.
        if (fromRelease
                && holdStates[lane].first != -1
                && 8 == (gridFlags[lane][row] & 8)) {
            int length = holdStates[lane].second;
            int holdEnd = length - (row - holdStates[lane].first + 1);
            if (holdEnd <= Math.min(length >> 1, 6)) {
                complete = 1;
            }
        }
        int count = 0;
        // Forward through the sustain rows after the release row, stopping at the next head; 0x08
        // is cleared on each, and on completion the still-unscored ones are counted.
        int k = startRow + 1;
        // rows after the current one
        while (k <= limit
                && 4 == (gridFlags[lane][k] & 4)
                && 1 != (gridFlags[lane][k] & 1)) {
            if (complete != 0 && 8 == (gridFlags[lane][k] & 8)) {
                count++;
            }
            int[] flags = gridFlags[lane];
            int idx = k;
            k++;
            flags[idx] &= ~8;
        }
        // the current row and the rows before it
        int j = startRow;
        // Backward from the release row through every row flagged 0x04, head included, with the
        // same clearing and counting.
        while (j >= 0
                && 4 == (gridFlags[lane][j] & 4)) {
            if (complete != 0 && 8 == (gridFlags[lane][j] & 8)) {
                count++;
            }
            int[] flags = gridFlags[lane];
            int idx = j;
            j = idx - 1;
            flags[idx] &= ~8;
        }
        if (0 != count) {
            // Same 50-per-row rate as markMissedNotes, but the remainder is spent here and reset
            // rather than carried.
            int bonusScore = (comboRemainder + count * 50 * multiplier
                    * (RhythmGame.feverActive ? RhythmGame.feverMultiplier : 1)) / 24;
            comboRemainder = 0;
            score += bonusScore;
        }
        // A completed hold keeps its hold state, so the beam and hit effect run on until the
        // note's last row; otherwise the state is cleared at once.
        if (complete == 0) {
            clearHoldState(lane);
        }
    }

    /**
     * Called on a miss at the given row. If the row lies in a special segment,
     * removes the bonus eligibility from the segment's rows and closes it.
     */
    public static void breakSegment(int row) {
        int limit = (barCount - 4) * 12;
        int startRow = row;
        // The row is turned back into chart units to test against the segment ranges. Example:
        // ticksPerBar 480 and row 30 give 1200.
        if (isInSpecialSegment(startRow * ticksPerBar / 12)) {
            int stop = 0;
            int seen = 0;
            // Forward pass: clears 0x40 in all lanes up to the row after the segment's end marker,
            // and keeps going while the following row still has 0x20 in some lane.
            int r = startRow;
            // forward up to the segment end
            while (r < limit && stop == 0) {
                if (seen != 0) {
                    stop = 1;
                }
                int lane = 0;
                while (lane < 4) {
                    if (16 == (gridFlags[lane][r] & 48)) {
                        seen = 1;
                    }
                    if (r + 1 < limit
                            && seen != 0
                            && 32 == (gridFlags[lane][r + 1] & 32)) {
                        stop = 0;
                    }
                    gridFlags[lane][r] &= ~64;
                    lane++;
                }
                r++;
            }
            // Backward pass: clears 0x40 back to and including the row holding the segment's first
            // head (0x30).
            int found = 0;
            int prev = startRow;
            // back to the segment start
            while (prev >= 0 && found == 0) {
                int lane = 0;
                while (lane < 4) {
                    if (48 == (gridFlags[lane][prev] & 48)) {
                        found = 1;
                    }
                    gridFlags[lane][prev] &= ~64;
                    lane++;
                }
                prev--;
            }
            // The segment counts as closed without completeSegment, so the gauge does not grow.
            sectionCount++;
            streakPending = 0;
        }
    }

    // =========================================================================
    // Combo / multiplier mechanics
    // =========================================================================

    public static boolean isInSpecialSegment(int tick) {
        // Segments cover [column, column + row) in chart units; unfilled slots are skipped.
        int i = 0;
        boolean inside = false;
        while (!inside && i < RhythmGame.segmentCount) {
            if (RhythmGame.segments[i].filled
                    && RhythmGame.segments[i].start <= tick
                    && tick < RhythmGame.segments[i].start
                    + RhythmGame.segments[i].length) {
                inside = true;
            }
            i++;
        }
        return inside;
    }

    /**
     * Called when a special segment is completed: adds 25 to the fever gauge
     * and plays the segment effect on the given lane.
     */
    public static void completeSegment(int lane) {
        RhythmGame.totalHits++;
        RhythmGame.sectionCount++;
        RhythmGame.streakPending = 0;
        // At a full gauge nothing is added, but the lane effect below still plays.
        if (RhythmGame.gauge < 100) {
            // The halfway message shows only when the gauge crosses 50 and fever is off.
            if (!RhythmGame.feverActive && RhythmGame.gauge < 50 && RhythmGame.gauge + 25 >= 50) {
                // gauge reached 50
                HudRenderer.setMessage(1, 2);
            }
            RhythmGame.gauge += 25;
            if (RhythmGame.gauge >= 100) {
                RhythmGame.gauge = 100;
                HudRenderer.setMessage(3, -1);
            }
            // feverRemaining is in rows, 384 at a full gauge: gauge 75 gives 288. During fever
            // this refills the time left, so segments completed in fever extend it.
            RhythmGame.feverRemaining = RhythmGame.gauge * 384 / 100;
            HudRenderer.setLifeBarPercent(RhythmGame.gauge);
        }
        RhythmGame.startLaneEffect(lane);
    }

    /**
     * Starts one lane's segment effect and spawns 64 particles on the lane.
     */
    public static void startLaneEffect(int lane) {
        laneTailSprites[lane].setSequence(0);
        laneFlags[lane] |= 4;
        // gauge * 100 / 100 equals gauge; it is passed as the effect kind.
        int percent = RhythmGame.gauge * 100 / 100;
        int n = 0;
        // 64 spawns can fill the whole pool; spawnEffect drops any that find no free slot.
        while (n < 64) {
            spawnEffect(RhythmGame.laneX[lane], RhythmGame.laneYs[lane], percent);
            n++;
        }
    }

    /**
     * Activates fever mode if gauge >= 50%; otherwise shows message 4.
     */
    public static void activateFever() {
        if (!RhythmGame.feverActive) {
            if (RhythmGame.gauge >= 50) {
                RhythmGame.feverActive = true;
                RhythmGame.feverTotal++;
                // Fever length follows the gauge: 50 gives 192 rows (16 bars), 100 gives 384 (32
                // bars).
                RhythmGame.feverRemaining = RhythmGame.gauge * 384 / 100;
                startLaneEffect(0);
                startLaneEffect(1);
                startLaneEffect(2);
                HudRenderer.showStartMessage();
                RhythmGame.stateFlag = 4;
                Actions.vibrate(800);
            } else {
                HudRenderer.setMessage(4, -1);
            }
        }
    }

    /**
     * Per-frame fever drain by the rows advanced this frame.
     * Ends fever and sets stateFlag=1 when nothing remains.
     */
    public static void decayFever(int rows) {
        if (RhythmGame.feverActive) {
            // Drained by rows scrolled, so fever lasts a fixed number of rows at any tempo.
            // Example: 200 rows left shows a gauge of 200 * 100 / 384 = 52.
            RhythmGame.feverRemaining -= rows;
            RhythmGame.gauge = RhythmGame.feverRemaining * 100 / 384;
            if (RhythmGame.feverRemaining <= 0) {
                RhythmGame.feverActive = false;
                RhythmGame.gauge = 0;
                RhythmGame.feverRemaining = 0;
                HudRenderer.resetTextTimer();
                RhythmGame.stateFlag = 1;
            }
            HudRenderer.setLifeBarPercent(RhythmGame.gauge);
        }
    }

    public static void addBonus() {
        RhythmGame.score += 50 * RhythmGame.multiplier * (RhythmGame.feverActive ? RhythmGame.feverMultiplier : 1);
    }

    public static void incrementStreak() {
        RhythmGame.streak++;
        if (RhythmGame.streak > RhythmGame.maxStreak) {
            RhythmGame.maxStreak = RhythmGame.streak;
        }
        // The multiplier is baseMultiplier plus one per 10 streak, capped at 4; once at 4,
        // comboLevel and the HUD stop updating. Example: base 2 reaches 3 at streak 10 and 4 at
        // streak 20. In easyMode it starts at 4, so this never runs.
        if (RhythmGame.multiplier < 4) {
            RhythmGame.comboLevel = RhythmGame.streak % 10;
            RhythmGame.multiplier = RhythmGame.streak / 10 + RhythmGame.baseMultiplier;
            if (RhythmGame.multiplier > 4) {
                RhythmGame.multiplier = 4;
            }
            HudRenderer.updateCombo(true);
        }
    }

    /**
     * Resets the streak after a miss; unless easyMode, the multiplier drops
     * back to baseMultiplier.
     */
    public static void resetStreak() {
        RhythmGame.streak = 0;
        // easyMode keeps the multiplier and comboLevel after a miss.
        if (!RhythmGame.easyMode) {
            RhythmGame.comboLevel = 0;
            RhythmGame.multiplier = RhythmGame.baseMultiplier;
            HudRenderer.updateCombo(false);
        }
    }

    public static void resetMultiplier() {
        RhythmGame.multiplierCount = 0;
        RhythmGame.multiplierAccum = 0;
    }

    public static void accumulateMultiplier() {
        RhythmGame.multiplierCount++;
        RhythmGame.multiplierAccum += RhythmGame.multiplier;
    }

    // =========================================================================
    // Rank / accuracy display
    // =========================================================================

    public static void updateRank() {
        // 0 when there were no good hits and no misses
        RhythmGame.accuracyPercent = 0 == RhythmGame.goodHits + RhythmGame.missCount
                ? 0
                : RhythmGame.goodHits * 100 / (RhythmGame.goodHits + RhythmGame.missCount);
        // Same ratios as the thresholds set in init, but taken from scoreBase as it is now, after
        // any mirrored-hit deductions. Example: scoreBase 10000 needs more than 28000 for rank 5,
        // 20000 for 4, 10000 for 3 and 7500 for 2.
        if (RhythmGame.score > RhythmGame.scoreBase * 280 / 100) {
            RhythmGame.rankIndex = 5;
        } else if (RhythmGame.score > RhythmGame.scoreBase << 1) {
            RhythmGame.rankIndex = 4;
        } else if (RhythmGame.score > RhythmGame.scoreBase) {
            RhythmGame.rankIndex = 3;
        } else if (RhythmGame.score > RhythmGame.scoreBase * 75 / 100) {
            RhythmGame.rankIndex = 2;
        } else {
            RhythmGame.rankIndex = 1;
        }
    }

    // =========================================================================
    // Note callbacks
    // =========================================================================

    public static void onNoteStart() {
    }

    public static void onNoteEnd() {
    }

    // =========================================================================
    // Per-level initialization
    // =========================================================================

    public static void registerSounds() {
        // Bits 24-28 of the id select the type; type 0x0B sets specialBuild, which gates the tempo
        // rescale in loadChart.
        RhythmGame.chartId = Masks.musicIds[GameFlow.targetIndex];
        Actions.register(RhythmGame.chartId);
        // chart ids of type 0x0B
        RhythmGame.specialBuild = (RhythmGame.chartId & 0x1F000000) == (11 << 24);
        if (!GameController.noSfx) {
            Actions.register(0);
            Actions.register(184549722);
            Actions.register(184549857);
            Actions.register(184549851);
            Actions.register(184549802);
        }
    }

    /**
     * Builds the tableStart[] lookup: the time in ms at which each bar begins.
     * tableStart[i] = sum of durationTable[orderIndex[j]] for j < i, / 1000.
     */
    public static void buildTableStarts() {
        int time = 0;
        int total = 0;
        RhythmGame.tableStart = new int[RhythmGame.barCount];
        int bar = 0;
        while (bar < RhythmGame.barCount) {
            RhythmGame.tableStart[bar] = time;
            total += RhythmGame.durationTable[RhythmGame.orderIndex[bar]];
            // The running total is divided, not each duration, so rounding does not add up.
            // Example: three bars of 1,000,700 start at 0, 1000 and 2001; dividing each would give
            // 0, 1000 and 2000.
            time = total / 1000;
            bar++;
        }
    }

    // =========================================================================
    // Chart loading (binary chart data -> gridFlags[][])
    // =========================================================================

    /**
     * Parses the chart resource for the current song and level.
     * Multi-byte values are stored low byte first.
     *   Header (at dataOffset):
     *     uint16 ticksPerBar
     *     uint16 bar count (barCount = this + 4)
     *     uint16 durationTableSize
     *     uint24[durationTableSize] durationTable
     *     uint16[bar count] orderIndex
     *
     *   Note section (at dataOffset + extraOffset, ends with time == 0xFFFFFF):
     *     uint24 time
     *     byte   lane (7 = special segment, other values >= 4 map to 3)
     *     uint16 length
     */
    public static void loadChart() {
        DataInputStream headerStream = null;
        ByteArrayInputStream byteBuffer = null;
        DataInputStream extraStream = null;
        DataInputStream chartStream = null;
        try {
            int resource = Masks.chartResources[GameFlow.targetIndex];
            // Fills dataOffset and extraOffset first; track 0 and the difficulty pick the note
            // section, and twoDifficulties on difficulty 2 reads the difficulty-1 section.
            readChartHeader((byte) 0, (twoDifficulties && GameFlow.difficulty == 2)
                    ? (byte) 1 : GameFlow.difficulty, headerStream = Strings.openStream(resource));
            StreamUtil.closeQuietly(headerStream);
            headerStream = Strings.openStream(resource);
            headerStream.skipBytes(RhythmGame.dataOffset);
            // readByte is signed, so each byte is masked to its own width after shifting; values
            // are low byte first.
            RhythmGame.ticksPerBar = 0xFF & headerStream.readByte();
            RhythmGame.ticksPerBar |= 0xFFFF & (headerStream.readByte() << 8);
            RhythmGame.barCount = 0xFF & headerStream.readByte();
            RhythmGame.barCount |= 0xFFFF & (headerStream.readByte() << 8);
            // 4 empty bars are appended after the chart; advanceScroll ends the level inside them
            // and the hit lookahead reads into them.
            RhythmGame.barCount += 4;
            RhythmGame.totalGridRows = RhythmGame.barCount * 12;
            RhythmGame.durationTableSize = 0xFF & headerStream.readByte();
            RhythmGame.durationTableSize |= 0xFFFF & (headerStream.readByte() << 8);
            // One spare entry past durationTableSize.
            RhythmGame.durationTable = new int[RhythmGame.durationTableSize + 1];
            int i1 = 0;
            while (i1 < RhythmGame.durationTableSize) {
                RhythmGame.durationTable[i1] = 0xFF & headerStream.readByte();
                RhythmGame.durationTable[i1] |= 0xFFFF & (headerStream.readByte() << 8);
                RhythmGame.durationTable[i1] |= 0xFFFFFF & (headerStream.readByte() << 16);
                // For type 0x0B charts each entry is turned into a per-minute rate in thousandths,
                // rounded down to a multiple of 60 (and of 500 with quantizeTempo), then turned
                // back. Example: 480000 gives 125, so 125000, rounded to 124980 (124500 with
                // quantizeTempo), and the entry becomes 480076 (481927).
                if (useTempoScale && specialBuild) {
                    RhythmGame.rawTempo = RhythmGame.durationTable[i1];
                    RhythmGame.scaledTempo = 60000000 / RhythmGame.rawTempo * 1000;
                    RhythmGame.quantizedTempo = RhythmGame.scaledTempo / 60 * 60;
                    if (quantizeTempo) {
                        RhythmGame.quantizedTempo -= RhythmGame.quantizedTempo % 500;
                    }
                    RhythmGame.durationTable[i1] = (int) (60000000000L / RhythmGame.quantizedTempo);
                    RhythmGame.tempoOverride = RhythmGame.durationTable[i1];
                }
                // Applied after the rescale; rounds each entry down to a multiple of tempoQuantum.
                // tempoOverride keeps the last entry processed.
                if (tempoQuantum > 0) {
                    RhythmGame.durationTable[i1] = RhythmGame.durationTable[i1] - RhythmGame.durationTable[i1] % tempoQuantum;
                    RhythmGame.tempoOverride = RhythmGame.durationTable[i1];
                }
                i1++;
            }
            RhythmGame.orderIndex = new int[RhythmGame.barCount];
            i1 = 0;
            while (i1 < RhythmGame.barCount) {
                // Padding bars use tempo entry 0.
                if (i1 < RhythmGame.barCount - 4) {
                    RhythmGame.orderIndex[i1] |= 0xFF & headerStream.readByte();
                    RhythmGame.orderIndex[i1] |= 0xFFFF & (headerStream.readByte() << 8);
                } else {
                    RhythmGame.orderIndex[i1] = 0;
                }
                i1++;
            }
            int rows = RhythmGame.barCount * 12;
            if (headerStream != null) {
                try { headerStream.close(); } catch (IOException ignored) {}
                headerStream = null;
            }
            if (byteBuffer != null) {
                try { byteBuffer.close(); } catch (IOException ignored) {}
                byteBuffer = null;
            }
            if (extraStream != null) {
                try { extraStream.close(); } catch (IOException ignored) {}
                extraStream = null;
            }
            // reopen and skip to the selected note section
            chartStream = Strings.openStream(Masks.chartResources[GameFlow.targetIndex]);
            chartStream.skipBytes(RhythmGame.dataOffset + RhythmGame.extraOffset);
            RhythmGame.gridFlags = new int[4][];
            int i2 = 0;
            while (i2 < 4) {
                RhythmGame.gridFlags[i2] = new int[rows];
                int i3 = 0;
                while (i3 < rows) {
                    RhythmGame.gridFlags[i2][i3] = 0;
                    i3++;
                }
                i2++;
            }
            // Room for 16 segments; a 17th segment entry throws, and the catch below ends the
            // parse with the notes read so far.
            RhythmGame.segments = new Cell[16];
            RhythmGame.segmentCount = 0;
            boolean done = false;
            while (!done) {
                // uint24 time; 0xFFFFFF (16777215) ends the note list.
                int column = 0xFF & chartStream.readByte() | 0xFFFF & (chartStream.readByte() << 8) | 0xFFFFFF & (chartStream.readByte() << 16);
                if (16777215 == column) {
                    done = true;
                } else {
                    byte lane = chartStream.readByte();
                    // Lane 7 is a special segment, not a note; every other lane of 4 or more is
                    // folded into lane 3.
                    if (lane >= 4 && 7 != lane) {
                        lane = 3;
                    }
                    int length = 0xFF & chartStream.readByte() | 0xFFFF & (chartStream.readByte() << 8);
                    if (7 == lane) {
                        if (RhythmGame.segments[RhythmGame.segmentCount] == null) {
                            RhythmGame.segments[RhythmGame.segmentCount] = new Cell();
                        }
                        RhythmGame.segments[RhythmGame.segmentCount].start = column;
                        RhythmGame.segments[RhythmGame.segmentCount].length = length;
                        RhythmGame.segments[RhythmGame.segmentCount].filled = true;
                        RhythmGame.segmentCount++;
                    } else {
                        // Chart time to grid row. Example: ticksPerBar 480 and time 1000 give row
                        // 25.
                        int row = column * 12 / RhythmGame.ticksPerBar;
                        int flagHold = 0;
                        // The long-note threshold is a fixed 240 chart units, not a share of the
                        // bar. A long note adds length * 50 / (2 * ticksPerBar) to scoreBase: 960
                        // units at 480 per bar add 50.
                        if (length >= 240) {
                            flagHold = 4;
                            RhythmGame.scoreBase += length * 50 / (2 * RhythmGame.ticksPerBar);
                        }
                        // note head (0x01), long note (0x04)
                        RhythmGame.gridFlags[lane][row] = 1 | flagHold;
                        // Every note head, shared or not, adds 50 to scoreBase.
                        RhythmGame.scoreBase += 50;
                        // length in rows
                        int span = length * 12 / RhythmGame.ticksPerBar;
                        int i8 = 1;
                        while (i8 < span) {
                            // sustain continuation (0x02)
                            RhythmGame.gridFlags[lane][row + i8] = 2 | flagHold;
                            i8++;
                        }
                    }
                }
            }
            int i3 = 0;
            while (i3 < RhythmGame.segmentCount) {
                // Within each segment every note cell gets 0x20; the first head found (earliest
                // row, lowest lane) gets 0x30 and the last head gets 0x10 alone. A segment with
                // one head ends up 0x10. breakSegment and findHit rely on these markers.
                int startRow = RhythmGame.segments[i3].start * 12 / RhythmGame.ticksPerBar;
                int rowsSpan = RhythmGame.segments[i3].length * 12 / RhythmGame.ticksPerBar;
                int lastRow = -1;
                int lastLane = 0;
                int marked = 0;

                int i9 = 0;
                while (i9 < rowsSpan) {
                    int i10 = 0;
                    while (i10 < 4) {
                        int flags = RhythmGame.gridFlags[i10][startRow + i9];
                        if (0 != (flags & 3)) {
                            // The strict < keeps the lowest lane when a row holds several heads.
                            if (1 == (flags & 3) && lastRow < startRow + i9) {
                                lastRow = startRow + i9;
                                lastLane = i10;

                                if (marked == 0) {
                                    // first note head of the segment
                                    RhythmGame.gridFlags[i10][startRow + i9] |= 0x20 | 0x10;
                                    marked = 1;
                                }
                            }
                            RhythmGame.gridFlags[i10][startRow + i9] |= 0x20;
                        }
                        i10++;
                    }
                    i9++;
                }
                if (lastRow >= 0) {
                    // last note head of the segment
                    RhythmGame.gridFlags[lastLane][lastRow] &= ~0x20;
                    RhythmGame.gridFlags[lastLane][lastRow] |= 0x10;
                }
                i3++;
            }
            // noteCount counts rows, not notes: a chord counts once, and lane 3 is included.
            RhythmGame.noteCount = 0;
            i3 = 0;
            while (i3 < RhythmGame.totalGridRows) {
                // row with at least one note head
                if (1 == (RhythmGame.gridFlags[0][i3] & 1)
                        || 1 == (RhythmGame.gridFlags[1][i3] & 1)
                        || 1 == (RhythmGame.gridFlags[2][i3] & 1)
                        || 1 == (RhythmGame.gridFlags[3][i3] & 1)) {
                    RhythmGame.noteCount++;
                }
                // In cooperative or noLaneCollision play, two lanes with notes in the same row
                // mark one as shared (0x100): pair 0-1 marks lane 1, 0-2 marks lane 0, 1-2 marks
                // lane 2. With notes in all three lanes all three get the flag. Shared cells are
                // not drawn or missed, and in cooperative play are hit only as mirrored hits.
                if (cooperative || noLaneCollision) {
                    if (4 == (RhythmGame.gridFlags[0][i3] & 4) && 4 == (RhythmGame.gridFlags[1][i3] & 4)) {
                        RhythmGame.gridFlags[1][i3] |= 256;
                    }
                    if (4 == (RhythmGame.gridFlags[0][i3] & 4) && 4 == (RhythmGame.gridFlags[2][i3] & 4)) {
                        RhythmGame.gridFlags[0][i3] |= 256;
                    }
                    if (4 == (RhythmGame.gridFlags[1][i3] & 4) && 4 == (RhythmGame.gridFlags[2][i3] & 4)) {
                        RhythmGame.gridFlags[2][i3] |= 256;
                    }
                    if (1 == (RhythmGame.gridFlags[0][i3] & 1) && 1 == (RhythmGame.gridFlags[1][i3] & 1)) {
                        RhythmGame.gridFlags[1][i3] |= 256;
                    }
                    if (1 == (RhythmGame.gridFlags[0][i3] & 1) && 1 == (RhythmGame.gridFlags[2][i3] & 1)) {
                        RhythmGame.gridFlags[0][i3] |= 256;
                    }
                    if (1 == (RhythmGame.gridFlags[1][i3] & 1) && 1 == (RhythmGame.gridFlags[2][i3] & 1)) {
                        RhythmGame.gridFlags[2][i3] |= 256;
                    }
                }
                i3++;
            }
        } catch (Exception ignored) {}
        finally {
            if (headerStream != null) {
                try { headerStream.close(); } catch (IOException ignored) {}
                headerStream = null;
            }
            if (byteBuffer != null) {
                try { byteBuffer.close(); } catch (IOException ignored) {}
                byteBuffer = null;
            }
            if (chartStream != null) {
                try { chartStream.close(); } catch (IOException ignored) {}
                chartStream = null;
            }
            if (extraStream != null) {
                try { extraStream.close(); } catch (IOException ignored) {}
                extraStream = null;
            }
        }
        // Runs after the parse even when it stopped early; tableStart needs barCount, orderIndex
        // and durationTable.
        buildTableStarts();
    }

    /**
     * Pool size 64 matches the loops in updateEffects, spawnEffect and renderEffects.
     */
    public static void createEffects() {
        Effect.initPool();
        effects = new Effect[64];
        int i = 0;
        while (i < 64) {
            effects[i] = new Effect();
            i++;
        }
    }

    public static void initSprites() {
        int characterSet = pickCharacterSet(GameFlow.gameData.getTier());
        int variant = 0;
        // unload the previous character sprite set if it changed
        if (lastCharacterSet > -1 && (characterSet != lastCharacterSet || variant != lastVariant)) {
            SpriteBank.unload(lastCharacterSet, lastVariant);
        }
        SpriteBank.loadSet(characterSet, variant);
        lastCharacterSet = characterSet;
        lastVariant = variant;

        GameFlow.trackIndex = GameFlow.gameData.getSubIndex();
        // The background set is swapped only when the track index changed; lastTrackIndex is
        // updated at the end.
        if (lastTrackIndex != GameFlow.trackIndex) {
            if (lastTrackIndex != -1) {
                SpriteBank.unload(backgroundSetIds[lastTrackIndex], 0);
            }
            SpriteBank.loadSet(backgroundSetIds[GameFlow.trackIndex], 0);
        }
        SpriteBank.loadSet(14, 0);
        SpriteBank.loadSet(4, 0);
        SpriteBank.loadSet(0, 0);
        SpriteBank.loadSet(0, 1);
        SpriteBank.loadSet(0, 2);
        SpriteBank.loadSet(0, 3);
        SpriteBank.loadSet(1, 0);
        SpriteBank.loadSet(1, 1);
        SpriteBank.loadSet(1, 2);
        SpriteBank.loadSet(6, 0);
        SpriteBank.loadSet(2, 0);
        RhythmGame.originX = GameController.halfWidth;
        RhythmGame.originY = GameController.screenHeight;
        RhythmGame.mainSprite = new SpriteAnimator(characterSet, variant);
        mainSprite.setSequenceLooped(0, true);
        RhythmGame.hudSpriteA = new SpriteAnimator(4, 0);
        RhythmGame.hudSpriteA.setFlags(16);
        RhythmGame.hudSpriteA.setSequence(0);
        RhythmGame.hudSpriteB = new SpriteAnimator(4, 0);
        RhythmGame.hudSpriteB.setSequence(1);
        hudSpriteB.setFlags(16);
        RhythmGame.hudSpriteB.computeBounds();
        RhythmGame.hudSpriteC = new SpriteAnimator(4, 0);
        RhythmGame.hudSpriteC.setSequence(2);
        RhythmGame.hudSpriteC.setFlags(16);
        RhythmGame.hudSpriteC.computeBounds();
        RhythmGame.hudSpriteD = new SpriteAnimator(4, 0);
        RhythmGame.hudSpriteD.setSequence(3);
        RhythmGame.hudSpriteD.setFlags(16);
        RhythmGame.hudSpriteD.computeBounds();
        RhythmGame.hudSpriteE = new SpriteAnimator(4, 0);
        RhythmGame.hudSpriteE.setSequence(4);
        RhythmGame.hudSpriteE.setFlags(16);
        RhythmGame.hudSpriteE.computeBounds();
        RhythmGame.trackSprite = new SpriteAnimator(backgroundSetIds[GameFlow.trackIndex], 0);
        trackSprite.setSequenceLooped(0, true);
        RhythmGame.trackSprite.setFlags(16);
        RhythmGame.trackSprite.computeBounds();
        RhythmGame.frameSprite = new SpriteAnimator(14, 0);
        RhythmGame.frameSprite.setSequence(0);
        RhythmGame.noteSprites = new SpriteAnimator[4][];
        int i1 = 0;
        while (i1 < 4) {
            int i2 = 0;
            RhythmGame.noteSprites[i1] = new SpriteAnimator[4];
            while (i2 < 4) {
                // Each note sprite is fixed to the frame of its row group, so nearer groups show a
                // different frame.
                RhythmGame.noteSprites[i1][i2] = new SpriteAnimator(0, notePalettes[i1]);
                RhythmGame.noteSprites[i1][i2].setSequence(0);
                RhythmGame.noteSprites[i1][i2].seekToFrame(i2);
                i2++;
            }
            i1++;
        }
        RhythmGame.noteHeadSprites = new SpriteAnimator[4][];
        i1 = 0;
        while (i1 < 4) {
            int i2 = 0;
            RhythmGame.noteHeadSprites[i1] = new SpriteAnimator[4];
            while (i2 < 4) {
                RhythmGame.noteHeadSprites[i1][i2] = new SpriteAnimator(0, notePalettes[i1]);
                RhythmGame.noteHeadSprites[i1][i2].setSequence(1 + i2);
                RhythmGame.noteHeadSprites[i1][i2].seekToFrame(0);
                RhythmGame.noteHeadSprites[i1][i2].setLooping(true);
                i2++;
            }
            i1++;
        }
        RhythmGame.laneSprites = new SpriteAnimator[4];
        RhythmGame.laneHoldSprites = new SpriteAnimator[4];
        RhythmGame.laneTailSprites = new SpriteAnimator[4];
        int i2 = 0;
        while (i2 < 4) {
            RhythmGame.laneSprites[i2] = new SpriteAnimator(1, buttonPalettes[i2]);
            RhythmGame.laneHoldSprites[i2] = new SpriteAnimator();
            RhythmGame.laneHoldSprites[i2] = new SpriteAnimator(1, buttonPalettes[i2]);
            RhythmGame.laneHoldSprites[i2].setSequence(2);
            RhythmGame.laneTailSprites[i2] = new SpriteAnimator(6, 0);
            RhythmGame.laneTailSprites[i2].setSequence(0);
            i2++;
        }
        RhythmGame.laneSprites[0].setSequence(0);
        RhythmGame.laneSprites[1].setSequence(0);
        RhythmGame.laneSprites[2].setSequence(0);
        createEffects();
        lastTrackIndex = GameFlow.trackIndex;
    }

    /**
     * Recomputes the screen layout and the 36-row perspective tables.
     */
    public static void layoutGrid() {
        // Needs resetState (laneY, laneDeltaX, laneX, laneYs) and initSprites (hudSpriteA,
        // lastCharacterSet) to have run first.
        int screenWidth = GameController.screenWidth;
        int screenHeight = GameController.screenHeight;
        int top = screenHeight;
        int halfW = screenWidth >> 1;
        RhythmGame.originX = screenWidth >> 1;
        RhythmGame.originY = screenHeight;
        RhythmGame.hudSpriteA.computeBounds();
        RhythmGame.effectX1 = screenWidth >> 1 ;
        RhythmGame.effectY1 = screenHeight ;
        RhythmGame.hudSpriteA.computeBounds();
        RhythmGame.effectX2 = screenWidth >> 1;
        RhythmGame.effectY2 = screenHeight;
        RhythmGame.trackLength = stageHeight - bgOffsetY;
        int laneTopY = RhythmGame.originY - (stageHeight - bgOffsetY);
        RhythmGame.noteWidth = RhythmGame.frameWidth - tmpWidth;
        RhythmGame.noteHeight = stageWidth - frameOffsetX;
        int halfNoteW = RhythmGame.noteWidth >> 1;
        int halfNoteH = RhythmGame.noteHeight >> 1;
        RhythmGame.leftEdge = halfW  - halfNoteW;
        RhythmGame.topY = laneTopY;
        RhythmGame.centerX = halfW;
        RhythmGame.centerY = laneTopY;
        RhythmGame.rightEdge = halfW + halfNoteW;
        RhythmGame.bottomY = laneTopY;
        RhythmGame.leftEdge2 = halfW - halfNoteH;
        RhythmGame.topY2 = top;
        RhythmGame.centerX2 = halfW;
        RhythmGame.topY3 = top;
        RhythmGame.bottomY2 = halfW + halfNoteH;
        RhythmGame.bottomY3 = top;
        SpriteAnimator character = new SpriteAnimator(lastCharacterSet, lastVariant);
        character.setSequenceLooped(0, true);
        SpriteBounds.measureAll(character);
        RhythmGame.pad0Y = Math.max(0, SpriteAnimator.bounds[5] - (RhythmGame.spriteOffsetY + RhythmGame.originY)) / 2;
        // perspective factor per row
        int[] offsets = new int[36];
        // offsets[k] = k / 35 * 200 / (235 - k): 0 at the far end, 1 at column 35 and about 0.45
        // at column 17, so rows crowd together toward the far end like a track seen in
        // perspective.
        int span = 200;
        int ratio = MathUtil.divFixed(MathUtil.toFixed(RhythmGame.trackLength), MathUtil.toFixed(36 - 1));
        int spanFixed = MathUtil.toFixed(span);
        for (int k = 0; k < 36; k++) {
            offsets[k] = MathUtil.divFixed(
                    MathUtil.mulFixed(
                            MathUtil.mulFixed(ratio, MathUtil.toFixed(k)),
                            MathUtil.divFixed(spanFixed, MathUtil.toFixed(span + 36 - 1 - k))),
                    MathUtil.toFixed(RhythmGame.trackLength));
        }
        RhythmGame.laneDeltaY = new int[36];
        RhythmGame.laneBaseY = new int[36];
        RhythmGame.laneWidth = new int[36];
        int trackFixed = MathUtil.toFixed(RhythmGame.trackLength);
        // - binds before >>, so this is half of noteHeight - noteWidth.
        int noteFixed = MathUtil.toFixed(RhythmGame.noteHeight - RhythmGame.noteWidth >> 1);
        int rowsFixed = MathUtil.toFixed(2 * (RhythmGame.rowCount - RhythmGame.rowStart + 1));
        int rowStartX2 = RhythmGame.rowStart * 2;
        for (int k = 0; k < 36; k++) {
            RhythmGame.laneY[k] = MathUtil.mulFixed(trackFixed, offsets[k]);
            // Each delta is the step from the previous row; drawing adds subTick times it to place
            // rows between whole positions.
            RhythmGame.laneDeltaX[k] = k == 0 ? 0 : RhythmGame.laneY[k] - RhythmGame.laneY[k - 1];
            RhythmGame.laneBaseY[k] = MathUtil.mulFixed(noteFixed, offsets[k]);
            RhythmGame.laneDeltaY[k] = k == 0 ? 0 : RhythmGame.laneBaseY[k] - RhythmGame.laneBaseY[k - 1];
            RhythmGame.laneWidth[k] = MathUtil.mulFixed(rowsFixed, offsets[k]);
            RhythmGame.laneWidth[k] += MathUtil.toFixed(rowStartX2);
        }
        RhythmGame.laneX[0] = RhythmGame.laneOffsetX0 + RhythmGame.originX;
        RhythmGame.laneYs[0] = RhythmGame.laneOffsetY0 + RhythmGame.originY;
        RhythmGame.laneX[1] = RhythmGame.laneOffsetX1 + RhythmGame.originX;
        RhythmGame.laneYs[1] = RhythmGame.laneOffsetY1 + RhythmGame.originY;
        RhythmGame.laneX[2] = RhythmGame.laneOffsetX2 + RhythmGame.originX;
        RhythmGame.laneYs[2] = RhythmGame.laneOffsetY2 + RhythmGame.originY;
        // Lane 3 has no button of its own and uses lane 1's position.
        RhythmGame.laneX[3] = RhythmGame.laneX[1];
        RhythmGame.laneYs[3] = RhythmGame.laneYs[1];
        int judgeY = RhythmGame.laneYs[1];
        // find the last row above the judgement line
        int idx = 36 - 1;
        // visibleRows comes from the last row drawn above the judgement line; drawing offsets
        // gridPos by it so the current row sits near that line.
        while (MathUtil.toInt(RhythmGame.laneY[idx]) + laneTopY >= judgeY && idx > 0) {
            idx--;
        }
        RhythmGame.visibleRows = 36 - idx;
        // Touch bands: 30 px above and below lane 0's button, 25 px either side of each lane's.
        RhythmGame.judgeTop = RhythmGame.laneYs[0] - 30;
        RhythmGame.judgeBottom = RhythmGame.laneYs[0] + 30;
        RhythmGame.lane0Left = RhythmGame.laneX[0] - 25;
        RhythmGame.lane0Right = RhythmGame.laneX[0] + 25;
        RhythmGame.lane1Left = RhythmGame.laneX[1] - 25;
        RhythmGame.lane1Right = RhythmGame.laneX[1] + 25;
        RhythmGame.lane2Left = RhythmGame.laneX[2] - 25;
        RhythmGame.lane2Right = RhythmGame.laneX[2] + 25;
    }

    // =========================================================================
    // Game state reset (called at the start of each song)
    // =========================================================================

    public static void resetState() {
        // Allocates the arrays layoutGrid fills, so it must run before layoutGrid.
        RhythmGame.pendingReset = false;
        RhythmGame.laneX = new int[4];
        RhythmGame.laneYs = new int[4];
        RhythmGame.laneDeltaX = new int[36];
        RhythmGame.laneY = new int[36];
        RhythmGame.holdStates = new Pair[4];
        int i = 0;
        while (i < 4) {
            if (RhythmGame.holdStates[i] == null) {
                RhythmGame.holdStates[i] = new Pair();
            }
            RhythmGame.holdStates[i].first = -1;
            i++;
        }
        i = 0;
        while (i < 4) {
            RhythmGame.laneKeyStates[i] = 0;
            RhythmGame.laneFlags[i] = 0;
            i++;
        }
        RhythmGame.unusedA = 0;
        RhythmGame.score = 0;
        RhythmGame.scoreBase = 0;
        RhythmGame.comboRemainder = 0;
        // easyMode starts at multiplier 4; baseMultiplier is where a miss sends it back to.
        RhythmGame.multiplier = easyMode ? 4 : difficultyBaseMultiplier[GameFlow.gameData.getTier()];
        RhythmGame.baseMultiplier = RhythmGame.multiplier;
        RhythmGame.feverMultiplier = difficultyFeverFactor[GameFlow.gameData.getTier()];
        RhythmGame.comboLevel = 0;
        RhythmGame.subTick = 0;
        // Placeholder; advanceScroll sets segmentIndex before any use.
        RhythmGame.segmentIndex = 500;
        RhythmGame.gridPos = 0;
        RhythmGame.lastHitRow = 0;
        RhythmGame.prevGridPos = RhythmGame.gridPos;
        RhythmGame.chartId = Masks.musicIds[GameFlow.targetIndex];
        // Type 0x0B charts start from initialTime, others from initialTimeAlt.
        RhythmGame.timeCursor = (((RhythmGame.chartId & 0x1F000000) != (11 << 24)
                ? 1
                : 0) != 0 ? RhythmGame.initialTimeAlt : RhythmGame.initialTime);
        RhythmGame.hitCount = 0;
        RhythmGame.missedNotes = 0;
        RhythmGame.missAttempts = 0;
        RhythmGame.goodHits = 0;
        RhythmGame.missCount = 0;
        RhythmGame.accuracyPercent = 0;
        RhythmGame.rankIndex = 0;
        RhythmGame.streak = 0;
        RhythmGame.maxStreak = 0;
        RhythmGame.streakPending = 0;
        RhythmGame.totalHits = 0;
        RhythmGame.sectionCount = 0;
        RhythmGame.feverActive = false;
        RhythmGame.feverTotal = 0;
        RhythmGame.gauge = 0;
        RhythmGame.feverCount = 0;
        RhythmGame.resetMultiplier();
        RhythmGame.lookahead = 6;
        RhythmGame.hitWindow = 9;
        RhythmGame.startState = -1;
        RhythmGame.fadeFlag = false;
        RhythmGame.fadeFlagB = false;
        RhythmGame.countA = 0;
        RhythmGame.countB = 0;
        // chartId is cleared here; registerSounds sets it again in init.
        RhythmGame.chartId = 0;
        RhythmGame.chartFlags = 0;
        RhythmGame.startTime = 0;
        RhythmGame.lastTime = 0;
        RhythmGame.elapsedTicks = 0;
        RhythmGame.holdTicks = 0;
        // Phase 0 is set last, once every counter has been reset.
        RhythmGame.phase = 0;
    }

    /**
     * Draws the lane button sprites of lanes 0-2 at finalY.
     */
    public static void updateJudgeSprites() {
        RhythmGame.laneSprites[0].paintAt(RhythmGame.laneX[0], RhythmGame.finalY);
        RhythmGame.laneSprites[1].paintAt(RhythmGame.laneX[1], RhythmGame.finalY);
        RhythmGame.laneSprites[2].paintAt(RhythmGame.laneX[2], RhythmGame.finalY);
    }

    /**
     * Reads the chart resource header and computes dataOffset and extraOffset.
     * Header format: [byte count] [byte stride] [int32 section lengths (count * stride + 1)]
     * dataOffset = 2 + (count * stride + 1) * 4 — skips past the header.
     * extraOffset = sum of the lengths of the sections before section
     * 1 + 3 * track + variant.
     */
    public static boolean readChartHeader(byte track, byte variant, DataInputStream stream) {
        // Always returns true, also when reading fails.
        boolean ok = true;
        try {
            byte count = stream.readByte();
            // Both header bytes are read signed. Example: count 1 and stride 3 give 4 section
            // lengths, so dataOffset = 2 + 4 * 4 = 18.
            int sections = stream.readByte() * count + 1;
            RhythmGame.dataOffset = 2 + sections * 4;
            RhythmGame.extraOffset = 0;
            // extraOffset sums the lengths of all sections before target, section 0 (the header
            // data) included. Example: target 2 gives len0 + len1. If target lies beyond the
            // table, every length is summed.
            int target = 1 + 3 * track + variant;
            for (int section = 0; section < sections; section++) {
                int readInt = stream.readInt();
                if (section == target) {
                    return ok;
                }
                RhythmGame.extraOffset += readInt;
            }
        } catch (Exception ignored) {}
        return ok;
    }

    // =========================================================================
    // Layout
    // =========================================================================

    /**
     * Recomputes the layout and positions the overlay screen, if any.
     */
    public static void startGame() {
        // The layout is recomputed on every start, so screen size changes are picked up.
        layoutGrid();
        gameHeight = GameController.screenHeight + 5;
        HudRenderer.resetCursorAfterState();
        if (GameFlow.overlayScreen != null) {
            GameFlow.overlayScreen.setPosition(GameController.halfWidth, GameController.halfHeight);
        }
    }

    // =========================================================================
}
