/**
 * Runs one round of the rhythm game as numbered sub-states 100 to 110 that share the static fields
 * below. setState does a state's entry work. updateState takes the elapsed milliseconds and
 * returns the next state: 0 to stay, or 32 to pause, with returnState noting where to resume. draw
 * paints the current StateMachine.state. A round goes from loading (100) through a text screen
 * (101) and a timed lead-in (102) to play (103), then results (107), optional popups (109, 110)
 * and awards (106), and ends on 104 or 105, where a key press returns 50.
 */
public class GameFlow
{
    public static boolean skipIntro;

    private static String playLabel;
    private static SpriteAnimator popupScreen;
    private static RollingText textRoll;
    private static int popupTimer;
    private static boolean popupClosable;
    public static boolean loading;
    public static boolean stateChanged;
    /**
     * Length of the resume countdown in state 108, in milliseconds; setState starts timerMs one
     * below it.
     */
    public static int stepDelayMs;
    /**
     * State to come back to after the pause state 32; updateState sets it to the current state, or
     * to 108 when pausing from play.
     */
    public static int returnState;
    public static boolean hasSelection;
    public static int selectedIndex;
    public static int startCount;
    public static int lastSlot;
    public static int pendingSlot;
    public static boolean showingMessage;
    public static String titleText;
    public static String subtitleText;
    public static String promptText;
    public static String hintText;
    public static int frameCounter;
    /**
     * setState stores its argument here, but updateState and draw switch on StateMachine.state
     * instead.
     */
    public static int state;
    /**
     * Per-state timer in milliseconds: counted down in 101, 107 and 108, counted up from 0 in 102.
     */
    public static int timerMs;
    public static int timerBase;
    public static SpriteAnimator effectScreen;
    public static SpriteAnimator overlayScreen;
    public static int iconWidth;
    public static int iconHeight;
    public static byte mode;
    public static byte difficulty;
    public static int stepCount;
    public static int hitCount;
    public static int missCount;
    public static int trackIndex;
    public static Level gameData;
    public static int targetIndex;
    public static int lastTarget;
    public static int currentLevel;
    /**
     * Awards still to be shown. Each entry into state 106 takes one, and states 107, 109 and 110
     * go to 106 while it is above 0.
     */
    public static int awardsLeft;
    public static int awardTotal;
    /**
     * Bits 0 to 15 match the award numbers tested by isUnlocked; set in state 107, cleared one by
     * one in 106, and zeroed by resetRound.
     */
    public static int newAwardMask;
    public static int extraA;
    public static int nextLevelId;
    public static boolean autoAdvance;
    public static int musicVolume;
    public static Font canvasFont;
    public static boolean fontLoaded;
    public static boolean hasAds;
    public static boolean pendingInit;
    /**
     * Milliseconds passed to the last advanceWait call. draw uses it to advance effects and, with
     * cheats armed, as the length of a debug line.
     */
    public static int lastDelta;
    public static boolean clearScreen;
    private static final int[] comboKeys = { 0x10000, 0x10000, 0x20000, 8192, 0x4000, 0x4000 };
    /**
     * Index into comboKeys of the key updateKeyCombo expects next.
     */
    private static int comboStep;

    static
    {
        skipIntro = false;
        playLabel = "Play";
        popupClosable = false;
        stepDelayMs = 3000;
        returnState = -1;
        hasSelection = false;
        selectedIndex = -1;
        startCount = -1;
        lastSlot = -1;
        pendingSlot = -1;
        showingMessage = false;
        frameCounter = 0;
        state = 0;
        timerMs = 0;
        timerBase = 0;
        mode = -1;
        difficulty = -1;
        stepCount = 0;
        hitCount = 0;
        missCount = 0;
        trackIndex = 0;
        targetIndex = 0;
        lastTarget = -1;
        awardsLeft = 0;
        awardTotal = 0;
        extraA = 0;
        nextLevelId = 0;
        autoAdvance = false;
        musicVolume = 60;
        fontLoaded = false;
        hasAds = false;
        pendingInit = false;
        clearScreen = false;
        comboStep = 0;
    }

    /**
     * Sets up a round for gameData, which must already be set and have at least two tags. It finds
     * targetIndex, calls the ScoreClient, RhythmGame and HudRenderer init methods, reads the texts
     * shown in state 101, and builds the sprite whose size lays out the rank icons in state 107.
     */
    public static void init()
    {
        ThreadUtil.sleep(500L);
        pendingInit = false;
        targetIndex = -1;

        for (int i = 0; i < Masks.levelIds.length; i++)
        {
            // targetIndex becomes the last index in Masks.levelIds that equals gameData.id, or -1 if
            // none does.
            if (Masks.levelIds[i] == gameData.id)
                targetIndex = i;
        }
        ScoreClient.initBlocks();
        RhythmGame.init();
        HudRenderer.init();
        titleText = gameData.tags[0];
        subtitleText = gameData.tags[1];
        promptText = Strings.getString(570360164);
        hintText = Strings.getString(570360216);
        hasSelection = false;
        selectedIndex = -1;
        currentLevel = gameData.id;
        effectScreen = new SpriteAnimator(3, 0);
        effectScreen.setSequence(15);
        effectScreen.computeBounds();
        // computeBounds leaves its result in the static SpriteAnimator.bounds; entries 4 and 5 are
        // kept as the icon width and height that draw uses in state 107.
        iconWidth = SpriteAnimator.bounds[4];
        iconHeight = SpriteAnimator.bounds[5];
    }

    public static void resetLoading()
    {
        loading = false;
        GameController.gc();
    }

    /**
     * Picks the extra line for the loading screen: a random entry from a fixed id list in mode 1,
     * otherwise from RhythmGame.loadTrackData, turned into text by Strings.getString.
     */
    private static String buildMessage()
    {
        int ids[];
        if (mode == 1)
            ids = Strings.getIds(622264618);
        else
            ids = RhythmGame.loadTrackData();
        return Strings.getString(ids[ThreadUtil.nextInt(0, ids.length)]);
    }

    /**
     * Enters state i. stateChanged is cleared at the end whatever the state, so a set flag only
     * affects this one entry.
     */
    public static void setState(int i)
    {
        GameFlow.state = i;
        // The select key that left the screen before may still be down; let go of it, so that
        // one press cannot leave the award, result and fail screens too.
        if (i >= 104 && i <= 106)
            ActionHandler.release(0x400010);
        int j;
        switch (i)
        {
        case 100:
            Actions.clear();
            ActionHandler.setActive(0);
            ActionHandler.setSlot(-1);
            ScoreClient.responseOffset = 0;
            ScoreClient.responseReady = false;
            // canvasFont is set here and used later by states 101, 108, 109 and 110.
            canvasFont = StateMachine.bodyFont;

            MenuScreen.hideMenu();
            String loadingText = gameData.tags[0];
            loadingText = loadingText + "\n\n";
            loadingText = loadingText + buildMessage();

            LoadingScreen.startScreen(Strings.getString(570360296), loadingText);

            // updateState in state 100 only offers to continue once GameController.threadPool[5]
            // is null again.
            GameController.startThread(5, null);
            break;
        case 101:
            // With stateChanged set, the timer keeps its remaining value; updateState counts it
            // down and moves to 102 once it drops below 0.
            if (!stateChanged)
                timerMs = 2500;
            String introText = GameFlow.titleText;
            introText = introText + "\n";
            introText = introText + promptText;
            introText = introText + "\n";
            introText = introText + subtitleText;
            // draw() for state 101 reads these runs: row 0 holds the characters, row 1 the line
            // starts, row 2 the line lengths.
            TextViewer.textRuns = canvasFont.wrapText(introText, GameController.screenWidth);
            MenuScreen.hideMenu();
            ActionHandler.setActive(0);
            RhythmGame.startGame();

            ActionHandler.setSlot(-1);
            break;

        case 102:
            ActionHandler.setActive(0);
            if (!stateChanged)
            {
                timerMs = 0;
                // finalY starts at gameHeight only on a fresh entry; with stateChanged set, both
                // it and timerMs keep their values.
                RhythmGame.finalY = RhythmGame.gameHeight;
            }
            MenuScreen.hideMenu();
            if (!GameController.noSfx)
            {
                Actions.clear();
                Actions.queue(184549722, false);
            }
            break;

        case 103:
            MenuScreen.hideMenu();
            ActionHandler.setActive(8);
            break;

        case 104:
            startTransition(-1, false, true);
            // The message area starts at halfHeight / 2 and is halfHeight tall across the full
            // width; for example, halfHeight 160 places it from y 80 to 240.
            ProgressScreen.start(null, Strings.getString(570360288), StateMachine.bodyFont, 0, GameController.halfHeight >> 1, GameController.screenWidth, GameController.halfHeight);
            showingMessage = true;
            ActionHandler.setActive(1);
            if (!GameController.noSfx)
            {
                Actions.clear();
                Actions.queue(184549851, false);
            }
            break;

        case 105:
            OptionMenu.unload();
            ProgressScreen.start(null, Strings.getString(570360160), StateMachine.bodyFont, 0, GameController.halfHeight >> 1, GameController.screenWidth, GameController.halfHeight);
            showingMessage = true;
            ActionHandler.setActive(1);
            if (!GameController.noSfx)
            {
                Actions.clear();
                Actions.queue(184549802, false);
            }
            break;

        case 106:
            // take the lowest pending award bit and show it
            j = 0;
            // updateState only returns 106 while awardsLeft > 0. Each visit shows and clears
            // the lowest set bit of newAwardMask.
            while (j < 16)
            {
                if ((newAwardMask & 1 << j) != 0)
                    break;
                j++;
            }
            newAwardMask &= ~(1 << j);
            awardsLeft--;
            // After the decrement, awardTotal - awardsLeft is the position of this award in
            // the sequence. For example, with 3 awards they show as 1 of 3, 2 of 3 and 3 of 3. The
            // text id and the last argument are both offset by the bit j.
            OptionMenu.load(570360082 + j, new boolean[]
                    {
                        true
                    }, awardTotal - awardsLeft, awardTotal, (byte)j);
            OptionMenu.open(Strings.getString(570360077));
            ActionHandler.setActive(1);
            break;

        case 107:
            startTransition(-1, false, true);
            // Statistics, awards and level unlocks are recorded only in mode 0, and not again on the
            // return from the pause menu (32). Other modes only play the sound and wait.
            if (mode == 0 && StateMachine.state != 32)
            {
                PlayerProfile.gamesPlayed++;
                // levelScores has three entries, so difficulty must be 0, 1 or 2 here.
                PlayerProfile.levelScores[difficulty]++;
                PlayerProfile.coinsEarned += RhythmGame.feverTotal;
                PlayerProfile.totalScore += RhythmGame.hitCount;
                PlayerProfile.totalPoints += RhythmGame.score;
                if (PlayerProfile.bestScore < RhythmGame.maxStreak)
                    PlayerProfile.bestScore = RhythmGame.maxStreak;
                gameData.recordScore(difficulty, RhythmGame.score, RhythmGame.rankIndex);
                awardsLeft = 0;
                // Every award that newly qualifies goes into unlockMask, which is saved, and into
                // newAwardMask, which is shown one award per visit to state 106. awardTotal keeps
                // the count for the "n of total" display.
                j = 0;

                while (j < 16)
                {
                    // isUnlocked skips bits already in unlockMask, and unlockMask is updated
                    // inside this loop. So award 15, which needs all of 0 to 14, can qualify in
                    // the same pass that sets the last of them.
                    if (isUnlocked((byte)j))
                    {
                        newAwardMask |= 1 << j;
                        awardsLeft++;
                        PlayerProfile.unlockMask |= 1 << j;
                    }
                    j++;
                }
                awardTotal = awardsLeft;
                nextLevelId = LevelManager.getNextLevelId(gameData.id);
                // A next id above 0 unlocks that level before the save below, so the unlock is
                // stored with the profile.
                if (nextLevelId > 0)
                {
                    Level level = LevelManager.findLevelById(nextLevelId);
                    level.unlocked = true;
                }
                PlayerProfile.save();
            }
            if (!GameController.noSfx)
            {
                Actions.clear();
                Actions.queue(184549857, false);
            }
            // A fresh entry waits 2000 ms before updateState leaves the results.
            if (!stateChanged)
                timerMs = 2000;
            break;

        case 108:
            // Starting at 2999 ms makes draw show 3, then 2, then 1, and updateState returns to
            // play once the timer drops below 0.
            timerMs = stepDelayMs - 1;
            MenuScreen.hideMenu();
            break;

        case 109:
            ActionHandler.setActive(0);
            // States 109 and 110 differ only in text and sprite sequence. Input stays off until
            // updateState has counted popupTimer past 2500 ms.
            popupTimer = 0;
            popupClosable = false;
            textRoll = new RollingText(Strings.getString(570360243), canvasFont);
            popupScreen = new SpriteAnimator(3, 0);
            popupScreen.setSequence(36);
            break;

        case 110:
            ActionHandler.setActive(0);
            popupTimer = 0;
            popupClosable = false;
            textRoll = new RollingText(Strings.getString(570360267), canvasFont);
            popupScreen = new SpriteAnimator(3, 0);
            popupScreen.setSequence(37);
            break;
        }
        stateChanged = false;
    }

    /**
     * Clears queued actions when flag1 is set, then queues action i unless it is negative; the
     * calls here pass -1, so they only clear.
     */
    private static void startTransition(int i, boolean flag, boolean flag1)
    {
        if (flag1)
            Actions.clear();
        if (i >= 0)
            Actions.queue(i, flag);
    }

    /**
     * Called with i, the milliseconds since the last call, for the current StateMachine.state;
     * returns the state to switch to, or 0 to stay. Key 0x200000 is read once at the start as the
     * pause request.
     */
    public static int updateState(int i)
    {
        int j = 0;
        int state = StateMachine.state;
        boolean pauseHeld = ActionHandler.isHeld(0x200000);
        switch (state)
        {
        case 100:
            if (GameController.canvas.pending)
            {
                GameController.canvas.pending = false;
                ActionHandler.release(16);

            }
            if (LoadingScreen.percent >= 100)
            {
                // Loading counts as finished only when thread 5 is gone. Until then the bar is
                // reset each time it reaches 100, and only afterwards does a key press move to 101
                // with a fresh 2500 ms.
                if (null == GameController.threadPool[5])
                {
                    LoadingScreen.caption = Strings.getString(570360336);
                    LoadingScreen.percent = 100;
                    LoadingScreen.skipDots = true;
                    ActionHandler.setActive(1);
                    if (ActionHandler.isHeld(16) || ActionHandler.isHeld(0x400000))
                    {
                        j = 101;
                        timerMs = 2500;
                    }
                } else
                {
                    LoadingScreen.resetProgress();
                }
            }
            // A resultCode of 0 leaves the round at once through StateMachine.setState(59), with
            // 50 as the state after it. With online play and ads on, the level id is first saved
            // in Prefs.
            if (ScoreClient.resultCode == 0)
            {
                ScoreClient.pendingBlocks = (byte[][])null;
                if (Prefs.onlineEnabled && hasAds)
                {
                    Prefs.setLevel(gameData.id);
                    Prefs.flush();
                }
                currentLevel = -1;
                StateMachine.setState(59);
                StateMachine.nextStateOverride = 50;
            }
            break;

        case 101:
        case 107:
            // Pausing records this state in returnState. Otherwise the timer runs down by i: for
            // example, 2500 ms at 40 ms per call is still 20 after 62 calls and leaves on the 63rd
            // at -20.
            if (pauseHeld || stateChanged)
            {
                returnState = state;
                j = 32;
                if (!GameController.noSfx)
                    Actions.clear();
            } else
            {
                timerMs -= i;
                if (timerMs < 0)
                {
                    if (state == 101)
                        j = 102;
                    else
                    if (state == 107)
                    {
                        // Popup 109 comes before awards only in mode 0, when a special hit was
                        // used and the score reached the pass score; any awards left are shown
                        // after the popup.
                        if (RhythmGame.usingSpecialHit && mode == 0 && RhythmGame.getPassScore() <= RhythmGame.score)
                            j = 109;
                        else
                        if (awardsLeft > 0)
                            j = 106;
                        else
                            j = 105;
                        if (!GameController.noSfx)
                            Actions.clear();
                    }
                }
            }
            break;

        case 102:
            if (pauseHeld || stateChanged)
            {
                returnState = state;
                j = 32;
            } else
            {
                timerMs += i;
                // timerMs counts up from 0 here and is passed with 750 to HudRenderer.moveCursor,
                // whose true result moves on to play.
                if (HudRenderer.moveCursor(timerMs, 750))
                {
                    j = 103;
                    if (!GameController.noSfx)
                        Actions.clear();
                }
            }
            break;

        case 103:
            if (pauseHeld || stateChanged)
            {
                Actions.clear();
                // returnState is 108 here, the countdown state, rather than 103.
                returnState = 108;
                j = 32;
            } else
            {
                // During play the next state comes from RhythmGame.updateFrame via advanceWait.
                j = advanceWait(i);
            }
            break;

        case 104:
            if (ActionHandler.isHeld(16) || ActionHandler.isHeld(0x400000))
            {
                j = 50;
                if (!GameController.noSfx)
                    Actions.clear();
            }
            break;

        case 105:
            if (ActionHandler.isHeld(16) || ActionHandler.isHeld(0x400000))
            {
                j = 50;
                if (!GameController.noSfx)
                    Actions.clear();
            }
            break;

        case 106:
            if (ActionHandler.isHeld(16) || ActionHandler.isHeld(0x400000))
            {
                // Each press shows the next award until awardsLeft is 0, then moves to 105.
                if (awardsLeft > 0)
                    j = 106;
                else
                    j = 105;
            }
            if (GameController.canvas.pending)
            {
                GameController.canvas.pending = false;
                ActionHandler.release(16);
            }
            break;

        case 108:
            if (pauseHeld || stateChanged)
            {
                returnState = 108;
                j = 32;
            } else
            {
                timerMs -= i;
                if (timerMs < 0)
                {
                    stateChanged = true;
                    j = 103;
                }
            }
            break;

        case 109:
        case 110:
            popupTimer += i;
            // Input is enabled only once, when popupTimer first passes 2500 ms.
            if (popupTimer > 2500 && !popupClosable)
            {
                ActionHandler.setActive(1);
                popupClosable = true;
            }
            // The text scrolls by i each call; when it reports done, the popup closes even without
            // a press.
            boolean rollDone = textRoll.scroll(i);
            boolean closePressed = ActionHandler.isHeld(16) || ActionHandler.isHeld(0x400000) || TouchInput.justPressed;
            // leave when the text has finished, or on a key press once the popup can be closed
            if (rollDone || (popupClosable && closePressed))
            {
                popupScreen = null;
                // After a popup, waiting awards come first; otherwise 110 leads to 104 and 109 to
                // 105.
                if (awardsLeft > 0)
                    j = 106;
                else
                if (state == 110)
                    j = 104;
                else
                    j = 105;
            }
            break;
        }
        return j;
    }

    /**
     * Stores i for draw, runs RhythmGame.updateFrame, then advances the HUD, and returns the
     * updateFrame result as the next state.
     */
    private static int advanceWait(int i)
    {
        int j = 0;
        lastDelta = i;
        j = RhythmGame.updateFrame(i);
        HudRenderer.update(i);
        return j;
    }

    public static void tick(int i)
    {

    }

    public static void draw()
    {
        ClipControl.clear(0);
        switch (StateMachine.state)
        {
        case 101:
            RhythmGame.updateEffects(lastDelta);
            RhythmGame.drawTicks();
            RhythmGame.drawCounters();
            char textChars[] = TextViewer.textRuns[0];
            char lineStarts[] = TextViewer.textRuns[1];
            char lineLengths[] = TextViewer.textRuns[2];
            // The text block is centred vertically on halfHeight: with halfHeight 160, font height
            // 20 and 3 lines, the first line is at 130, then 150 and 170.
            int i = GameController.halfHeight - canvasFont.getHeight() * lineStarts.length / 2;
            for (int j = 0; j < lineStarts.length; j++)
            {
                ListMenu.drawSeparators(GameController.screenWidth / 10, i, 8 * GameController.screenWidth / 10, canvasFont);
                canvasFont.drawChars(textChars, lineStarts[j], lineLengths[j], GameController.halfWidth, i, 0, 0, GameController.screenWidth, GameController.screenHeight, 17);
                i += canvasFont.getHeight();
            }

            break;

        case 102:
            RhythmGame.updateEffects(lastDelta);
            RhythmGame.drawTicks();
            RhythmGame.drawCounters();
            HudRenderer.render(false);
            RhythmGame.drawJudgeLines();
            break;

        case 103:
            RhythmGame.renderAll();
            HudRenderer.render(true);
            // With cheats armed, a line is drawn at y 2 whose length in pixels equals the last
            // frame delta in milliseconds.
            if (GameController.cheatsArmed)
            {
                Graphics.setColor(0xff00);
                Graphics.setColor(0xffff);
                Graphics.setColor(0xff0000);
                Graphics.drawLine(0, 2, lastDelta, 2);

            }
            break;

        case 107:
            RhythmGame.updateEffects(lastDelta);
            RhythmGame.drawTicks();
            RhythmGame.drawCounters();
            RhythmGame.drawLaneSprites();
            HudRenderer.render(false);
            StateMachine.titleFont.drawString(HudRenderer.messages[6], GameController.halfWidth, GameController.halfHeight - StateMachine.titleFont.getHeight(), 17);

            if (effectScreen != null)
            {
                // k steps by iconWidth from halfWidth - rankIndex * iconWidth / 2 + iconWidth / 2.
                // For example, with halfWidth 120, iconWidth 20 and rankIndex 3, k starts at 100,
                // giving 100, 120 and 140.
                int k = GameController.halfWidth - (RhythmGame.rankIndex * iconWidth >> 1) + (iconWidth >> 1);
                for (int l = 0; l < RhythmGame.rankIndex; l++)
                {
                    effectScreen.paintAt(k, GameController.halfHeight + (iconHeight >> 1) + 2);
                    k += iconWidth;
                }
            }
            break;

        case 108:
            RhythmGame.renderAll();
            HudRenderer.render(false);
            // The countdown digit replaces %0 in hintText: 2999 ms shows 3, 1999 shows 2, and 999
            // and 0 both show 1.
            canvasFont.drawString(TextUtil.format(hintText, "%0", new StringBuffer().append("").append(timerMs / 1000 + 1).toString()), GameController.halfWidth, GameController.halfHeight - HudRenderer.textBottomMargin, 3);
            break;

        case 109:
        case 110:
            ClipControl.clear(0);
            popupScreen.paintAt(GameController.halfWidth, GameController.halfHeight);
            textRoll.paint();
            break;
        }
    }

    // Steps through the key sequence in comboKeys; completing it sets GameController.cheatsArmed
    public static final void updateKeyCombo()
    {
        // Nothing advances while ActionHandler.frameCount is 0.
        if (ActionHandler.frameCount == 0)
            return;
        if (ActionHandler.isHeld(comboKeys[comboStep]))
        {
            if (++comboStep >= comboKeys.length)
            {
                comboStep = 0;
                GameController.cheatsArmed = true;
                Actions.queue(184549768, false);
            }
        } else
        {
            // A wrong key restarts the sequence, counting it as step 1 when the first key is the
            // one held, so a fresh start is not lost.
            comboStep = ActionHandler.isHeld(comboKeys[0]) ? 1 : 0;
        }
    }

    /**
     * Tests whether an award newly qualifies. An award already set in unlockMask gives false, so
     * each is reported at most once, and any number without a case below also gives false.
     */
    public static boolean isUnlocked(byte award)
    {
        if ((PlayerProfile.unlockMask & 1 << award) != 0)
            return false;
        boolean flag = false;
        // Some tests use running totals in PlayerProfile, others only the round just played in
        // RhythmGame.
        switch (award)
        {
        case 0:
            flag = LevelManager.allUnlocked();
            break;

        case 1:
            flag = PlayerProfile.coinsEarned >= 100;
            break;

        case 2:
            flag = PlayerProfile.totalScore >= 5000;
            break;

        case 3:
            flag = PlayerProfile.totalScore >= 20000;
            break;

        case 4:
            flag = LevelManager.anyReachedProgress(10);
            break;

        case 5:
            flag = LevelManager.anyFullStars();
            break;

        case 6:
            flag = PlayerProfile.totalPoints >= 1000000;
            break;

        case 7:
            flag = difficulty == 2 && RhythmGame.accuracyPercent == 100;
            break;

        case 8:
            flag = RhythmGame.score % 1000 == 0;
            break;

        case 9:
            flag = RhythmGame.score % 6 == 0;
            break;

        case 10:
            // The star target is 20, or 50 when GameController.completeSonglist is set.
            if (!GameController.completeSonglist)
                flag = LevelManager.sumStars() >= 20;
            else
                flag = LevelManager.sumStars() >= 50;
            break;

        case 11:
            flag = LevelManager.hasUnlockedTier1();
            break;

        case 12:
            flag = LevelManager.hasUnlockedTier3();
            break;

        case 13:
            flag = LevelManager.anyScored();
            break;

        case 14:
            // i is how far the score is below the pass score; 0 or less means it was reached.
            int i = RhythmGame.getPassScore() - RhythmGame.score;
            flag = RhythmGame.usingSpecialHit && i <= 0;
            break;

        case 15:
            int j = 0;
            // Counts collected awards 0 to 14; award 15 needs all fifteen.
            for (int k = 0; k < 15; k++)
                if ((PlayerProfile.unlockMask & 1 << k) != 0)
                    j++;

            if (j == 15)
                flag = true;
            break;
        }
        return flag;
    }

    /**
     * Reports whether award i is already in unlockMask, unlike isUnlocked, which tests whether it
     * newly qualifies.
     */
    public static final boolean isCollected(int i)
    {
        return (PlayerProfile.unlockMask & 1 << i) != 0;
    }

    /**
     * Clears per-round award and next-level data; awardTotal and unlockMask keep their values.
     */
    public static void resetRound()
    {
        awardsLeft = 0;
        newAwardMask = 0;
        extraA = 0;
        nextLevelId = 0;
    }
}
