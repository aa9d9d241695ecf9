// ════════════════════════════════════════════════════════════
//
//  HUD renderer — manages the gameplay HUD elements: cursor,
//  progress bar, life bar, combo counter, score/tally display,
//  popup messages, and the touch button.
//
// ════════════════════════════════════════════════════════════
public class HudRenderer
{
    // ──────── Ruler HUD ────────

    public static SpriteAnimator tickSprite;
    public static SpriteAnimator ruleSprite;

    private static int ruleWidth;
    private static int ruleLeft;
    private static int ruleBarWidth;

    private static int ruleStepY;
    private static int ruleBarHeight;
    private static int ruleSpacing;

    // ──────── Progress bar (position gauge) ────────

    public static SpriteAnimator progressSprite;

    // ──────── Cursor sprites ────────

    public static SpriteAnimator cursorSprite;
    public static SpriteAnimator cursorGlowSprite;

    public static boolean flashActive = false;  // whether the bonus flash is visible

    public static SpriteAnimator lifeBarSprite;
    public static SpriteAnimator comboSprite;
    public static SpriteAnimator bonusSprite;
    public static SpriteAnimator multiplierSprite;

    // ──────── Progress state ────────

    /** Progress bar sprite width minus one, in pixels. */
    public static int progressRange;
    /** Set to 2 when the gauge rises past 33%, to 1 when it drops below 33%. */
    public static int milestoneFlag = 0;
    /** Current progress percentage (0–100). */
    public static int progressPercent;
    /** Pixel offset derived from the progress percentage. */
    public static int progressOffset;
    /** Progress gained per hit. */
    public static int progressGainStep = 2;
    /** Progress lost per miss. */
    public static int progressLossStep = 4;

    // ──────── Layout parameters ────────

    /** Cursor rest X position, in pixels. */
    public static int cursorRestX;
    public static int cursorY;  // Y position (shared by cursor and glow)
    public static int cursorXPercent = 2;
    public static int cursorYPercent = 2;
    public static int spareOffsetPercent = 2;
    public static int laneCount = 7;
    /** Vertical margin above centre for popup text. */
    public static int textBottomMargin = 20;

    // Cursor starting X and sprite dimensions.
    public static int cursorStartX;
    public static int lifeBarWidth;
    public static int lifeBarHeight;

    // ──────── Score / tally display ────────

    public static int textTimer = 0;
    /** Milliseconds since HUD init (capped at 5000). */
    public static long elapsedMillis = 0;
    /** Whether the touch hint label is shown. */
    public static boolean showHint = true;

    // ──────── Render visibility toggles ────────
    public static boolean drawProgress = true;
    public static boolean drawLifeBar = true;
    public static boolean drawCursor = true;
    public static boolean drawGlow = true;
    public static Font bigFont;
    public static Font smallFont;

    // ──────── Popup message system ────────

    public static String[] messages;
    public static char[] messageLine;
    public static char[] messageSubLine;
    public static int messageTimer;
    /** How long popup messages stay visible (in ms). */
    public static int messageDuration = 1500;
    /** Milestone value injected into popup text via %0 substitution. */
    public static int milestoneValue = 0;

    // ──────── Touch button ────────

    public static SpriteAnimator touchButtonSprite;
    /** Horizontal offset for the cursor sprite. */
    public static int cursorXOffset = 0;
    public static int touchButtonX;
    public static int touchButtonY;

    public static Sprite pulseIcon;  // pulse/flash effect sprite

    /**
     *  Draw the ruler HUD.  The marker segments cover the
     *  remaining gap between the score and the threshold.
     */
    public static void drawRuler()
    {
        // The ruler is drawn only for special-hit play in mode 0; otherwise this method paints
        // nothing.
        if (RhythmGame.usingSpecialHit && GameFlow.mode == 0)
        {
            // threshold is used as a divisor below, so it must be non-zero whenever this branch
            // runs.
            int threshold = RhythmGame.getPassScore();
            int diff = (threshold - RhythmGame.score);
            // A score at or past the threshold clamps the gap to zero, which draws no marker
            // segments.
            if (diff < 0) diff = 0;

            // The ruler is anchored near the right edge.
            int rulerX = GameController.screenWidth - ruleWidth * 115 / 100;
            int barW = ruleBarWidth;
            int barH = ruleBarHeight;

            // Draw the ruler background.
            ruleSprite.setSequence(12);
            ruleSprite.paintAt(rulerX, 0);

            // length of the marker track
            int trackLen = barW - (barH / 2 + 1);
            // x where the marker segments stop
            int markEndX = ruleLeft + rulerX + barW;
            // x where the marker segments start
            int markStartX = markEndX - trackLen;
            // A larger gap starts the segments further left. With trackLen 54 and threshold 1000, a
            // gap of 500 starts 27 px into the track. A gap of 1000 starts at the track's
            // beginning. A gap of 0 starts at markEndX, so no segment is drawn.
            int markX = markStartX + (trackLen - (diff * trackLen / threshold));

            // Draw the marker segments.
            ruleSprite.setSequence(13);
            // ruleSpacing comes from the segment sprite's bounds and must be positive, or this
            // loop never ends.
            while (markX < markEndX)
            {
                ruleSprite.paintAt(markX, ruleStepY + 1);
                markX += ruleSpacing;
            }

            // Painted after the segments so the tick sits on top of them.
            tickSprite.paintAt(rulerX, 0);
        }
    }

/**
     *  Load sprites and initialize HUD state.
     */
    public static void init()
    {
        // These calls run before any SpriteAnimator below is built with the same first argument 2.
        SpriteBank.loadSet(2, 0);
        SpriteBank.loadSet(2, 4);
        SpriteBank.loadSet(2, 6);
        SpriteBank.loadSet(2, 7);
        SpriteBank.loadSet(2, 5);
        SpriteBank.loadSet(2, 8);
        SpriteBank.loadSet(2, 9);
        SpriteBank.loadSet(2, 10);

        // Cursor sprite
        cursorSprite = new SpriteAnimator(2, 0);
        cursorSprite.setSequence(1);
        cursorSprite.seekToFrame(0);
        cursorSprite.setFlags(16);

        // Cursor glow effect
        cursorGlowSprite = new SpriteAnimator(2, 0);
        // The glow starts reversed. updateProgress turns it forward at streak 25 and back on a
        // miss, so reversed is its off state.
        cursorGlowSprite.setSequenceLooped(3, false);
        cursorGlowSprite.seekToFrame(0);
        cursorGlowSprite.reverse();
        cursorGlowSprite.setFlags(16);

        // Position the cursor off-screen to the left; it slides in to the rest position
        cursorRestX = GameController.screenWidth * cursorXPercent / 100 + cursorXOffset;
        cursorY = GameController.screenHeight * cursorYPercent / 100 + 0;
        // Starting left of the screen lets moveCursor slide the cursor in toward cursorRestX.
        cursorStartX = -55;
        cursorSprite.setPosition(cursorStartX, cursorY);
        if (cursorGlowSprite != null)
            cursorGlowSprite.setPosition(cursorStartX, cursorY);

        // Progress bar
        progressSprite = new SpriteAnimator(2, 0);
        progressSprite.setSequence(0);

        // Called after progressSprite exists so reset can put the gauge on its middle frame.
        reset();

        // Ruler tick/mark
        tickSprite = new SpriteAnimator(2, 0);
        tickSprite.setSequence(11);
        // computeBounds fills the shared SpriteAnimator.bounds array. Each read must follow the
        // computeBounds of the sprite and sequence it belongs to.
        tickSprite.computeBounds();
        ruleWidth = SpriteAnimator.bounds[4];
        ruleSprite = new SpriteAnimator(2, 0);
        ruleSprite.setSequence(13);  // marker segment
        ruleSprite.computeBounds();
        ruleSpacing = SpriteAnimator.bounds[4];

        ruleSprite.setSequence(12);
        ruleSprite.computeBounds();
        ruleBarWidth = SpriteAnimator.bounds[4];   
        ruleLeft = SpriteAnimator.bounds[0];

        ruleBarHeight = SpriteAnimator.bounds[5];
        ruleStepY = SpriteAnimator.bounds[1];

        progressSprite.computeBounds();
        progressRange = SpriteAnimator.bounds[4] - 1;
        progressPercent = 50;  // start at center

        // Life bar
        lifeBarSprite = new SpriteAnimator(2, 0);
        lifeBarSprite.setSequence(4);
        // setLifeBarPercent maps 0 health to the last frame, so the bar starts on that frame.
        lifeBarSprite.seekToFrame(lifeBarSprite.getFrameCount() - 1);
        lifeBarSprite.computeBounds();
        lifeBarWidth = SpriteAnimator.bounds[4];
        lifeBarHeight = SpriteAnimator.bounds[5];

        // Combo counter
        comboSprite = new SpriteAnimator(2, 0);
        comboSprite.setSequence(5);
        comboSprite.seekToFrame(0);

        // Bonus flash overlay
        bonusSprite = new SpriteAnimator(2, 0);
        bonusSprite.setSequence(6);
        // Parked on its last frame. updateMultiplier restarts it from frame 0, and update plays it
        // until advance reports the end.
        bonusSprite.seekToFrame(bonusSprite.getFrameCount() - 1);

        // Multiplier badge
        multiplierSprite = new SpriteAnimator(2, 0);
        multiplierSprite.setSequence(7);
        multiplierSprite.seekToFrame(0);
        // Passing false keeps the badge change at init from starting the bonus flash.
        updateMultiplier(false);

        flashActive = false;

        // Easy mode: combo sprite uses frame 9 and palette 7
        if (RhythmGame.easyMode)
        {
            comboSprite.seekToFrame(9);
            comboSprite.setPalette(7);
        }
        // Fonts for score display
        bigFont = new Font(144116811623825864L);
        smallFont = new Font(144117155221209469L);

        // Popup messages
        messages = new String[8];
        messages[0] = Strings.getString(570360333);
        messages[1] = Strings.getString(570360201);
        messages[2] = Strings.getString(570360298);
        messages[3] = Strings.getString(570360209);
        messages[4] = Strings.getString(570360162);
        messages[5] = Strings.getString(570360150);
        messages[6] = Strings.getString(570360306);
        messages[7] = Strings.getString(570360136);

        // Touch indicator
        touchButtonSprite = new SpriteAnimator(2, 0);
        touchButtonSprite.setSequence(10);
        touchButtonSprite.computeBounds();
        pulseIcon = new Sprite(Strings.loadImage(33554848));
        // Restarts the 3-second hint and pulse window that render measures.
        elapsedMillis = 0;
    }

    // ────────────────────────────────
    //  Reset
    // ────────────────────────────────

    /**
     *  Reset HUD progress and message state.
     */
    public static void reset()
    {
        progressPercent = 50;  // center position
        textTimer = 0;
        messageTimer = 0;
        messageLine = null;
        messageSubLine = null;
        milestoneFlag = 0;
        // The null check lets reset run before init has built the gauge sprite.
        if (progressSprite != null)
            progressSprite.seekToFrame(progressSprite.getFrameCount() / 2);
    }

    /**
     *  Main HUD update.
     */
    public static void update(int delta)
    {
        if (cursorGlowSprite != null)
            cursorGlowSprite.advance(delta);

        // The flash stays active until advance reports that its sequence has finished.
        if (flashActive)
            flashActive = !bonusSprite.advance(delta);

        // The timer may go below zero; render only tests for a value above zero.
        if (messageTimer > 0)
            messageTimer -= delta;

        // Handle touch release.
        if (TouchInput.justReleased)
        {
            // Refreshes the shared bounds with the button's current sequence before the hit test
            // reads them.
            touchButtonSprite.computeBounds();

            // Check if touch landed within the touch button sprite
            if (MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY,
                    SpriteAnimator.bounds[0], SpriteAnimator.bounds[1],
                    SpriteAnimator.bounds[4], SpriteAnimator.bounds[5]))
            {
                ActionHandler.triggerAction(128);
            }

            // Check if touch landed within the touch indicator area.
            int halfH = ActionHandler.sheet.getHeight() / 2;
            if (MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY,
                    touchButtonX - 2 * halfH, touchButtonY - halfH,
                    2 * halfH, 2 * halfH))
            {
                GameFlow.stateChanged = true;
            }
        }

        // Counting stops once 5000 is reached or passed, so the value may end up as much as one
        // delta above it.
        if (elapsedMillis < 5000)
            elapsedMillis += delta;
    }

    // ────────────────────────────────
    //  Progress gauge update
    // ────────────────────────────────

    /**
     *  Update the position gauge after a hit or miss.
     */
    public static void updateProgress(boolean isHit)
    {
        if (isHit)
        {
            // A full gauge is left untouched, so the frame and offset keep their last values.
            if (progressPercent < 100)
            {
                // Check for milestone crossings (33% and 66%)
                if (progressPercent < 33 && progressPercent + progressGainStep >= 33)
                    milestoneFlag = 2;
                else if (progressPercent < 66 && progressPercent + progressGainStep >= 66)
                {}

                progressPercent += progressGainStep;
                if (progressPercent >= 100)
                    progressPercent = 100;

                progressSprite.seekToFrame(Math.min(progressPercent * progressSprite.getFrameCount() / 100, progressSprite.getFrameCount() - 1));
                // Example: 60% with progressRange 99 gives (50 - 60) * 99 / 100 = -9, truncated
                // toward zero. 50% always gives 0.
                progressOffset = (50 - progressPercent) * progressRange / 100;
            }

            // Glow activation at streak 25.
            if (cursorGlowSprite != null && RhythmGame.streak == 25)
            {
                if (!cursorGlowSprite.isForward())
                    cursorGlowSprite.reverse();
            }

            // Milestone reached (every 50 streak).
            if (RhythmGame.streak != 0 && RhythmGame.streak % 50 == 0)
            {
                // Must be set before setMessage(0, ...), because that call substitutes it into the
                // text.
                milestoneValue = RhythmGame.streak;
                setMessage(0, -1);    // %0 is filled with the streak
                RhythmGame.stateFlag = 2;
            }
        }
        else
        {
            // ── Miss handling ──

            setMessage(7, -1);

            if (progressPercent > 0)
            {
                if (progressPercent >= 33 && progressPercent - progressLossStep < 33)
                    milestoneFlag = 1;
                if (progressPercent >= 66 && progressPercent - progressLossStep < 66)
                {}

                progressPercent -= progressLossStep;
                if (progressPercent < 0)
                    progressPercent = 0;

                progressSprite.seekToFrame(progressPercent * progressSprite.getFrameCount() / 100);
                progressOffset = (50 - progressPercent) * progressRange / 100;
            }
            else if (progressPercent == 0)
            {
                // Gauge empty in mode 0.
                if (GameFlow.mode == 0)
                    RhythmGame.phase = 2;
            }

            // Deactivate glow effect if it was active.
            if (cursorGlowSprite != null && cursorGlowSprite.isForward())
                cursorGlowSprite.reverse();
        }
    }

    // ────────────────────────────────
    //  Multiplier / combo / life bar
    // ────────────────────────────────

    /**
     *  Update the multiplier badge frame based on current multiplier × fever.
     */
    private static void updateMultiplier(boolean doFlash)
    {
        int frame = 0;
        int oldFrame = multiplierSprite.getFrameIndex();
        // Example: multiplier 3 with fever multiplier 2 gives 6, shown as frame 4. Any product not
        // listed, including 1, shows frame 0.
        int totalMul = RhythmGame.multiplier * (RhythmGame.feverActive ? RhythmGame.feverMultiplier : 1);

        switch (totalMul)
        {
            case 2:  frame = 1; break;
            case 3:  frame = 2; break;
            case 4:  frame = 3; break;
            case 6:  frame = 4; break;
            case 8:  frame = 5; break;
            case 9:  frame = 6; break;
            case 12: frame = 7; break;
            case 18: frame = 8; break;
            case 24: frame = 9; break;
            default: frame = 0; break;
        }

        multiplierSprite.seekToFrame(frame);
        // The flash plays only when the badge frame actually changes.
        if (doFlash && oldFrame != frame)
        {
            flashActive = true;
            bonusSprite.seekToFrame(0);  // trigger bonus flash
        }
    }

    /**
     *  Update the combo counter display.
     */
    public static void updateCombo(boolean isHit)
    {
        int frame;
        if (isHit)
        {
            if (RhythmGame.comboLevel == 0)
                frame = comboSprite.getFrameCount() - 1;
            else
                frame = RhythmGame.comboLevel * (comboSprite.getFrameCount() / 10);
            comboSprite.seekToFrame(frame);
            updateMultiplier(true);
        }
        else
        {
            comboSprite.seekToFrame(0);  // reset combo display
            updateMultiplier(true);
        }
    }

    /**
     *  Update life bar based on health percentage (100 − pct = frame index).
     */
    public static void setLifeBarPercent(int healthPct)
    {
        // healthPct is expected in 0..100. Example: 11 frames at 70% health give 10 * 30 / 100 =
        // frame 3; 100% gives frame 0.
        int frame = (lifeBarSprite.getFrameCount() - 1) * (100 - healthPct) / 100;
        lifeBarSprite.seekToFrame(frame);
    }

    /**
     *  Refresh the multiplier badge and show popup message 5.
     */
    public static void showStartMessage()
    {
        updateMultiplier(true);
        setMessage(5, -1);
    }

    public static void resetTextTimer()
    {
        updateMultiplier(true);
        textTimer = 0;
    }

    /**
     *  Set the popup message text.
     */
    public static void setMessage(int mainIndex, int subIndex)
    {
        // Only entry 0 gets %0 substitution; every other entry is used as stored.
        if (mainIndex == 0)
        {
            // Replace %0 placeholder with the milestone value.
            messageLine = TextUtil.replace(messages[mainIndex], "%0",
                    "" + milestoneValue).toCharArray();
        }
        else
        {
            messageLine = messages[mainIndex].toCharArray();
        }

        if (subIndex != -1)
            messageSubLine = messages[subIndex].toCharArray();
        else
            messageSubLine = null;

        // Each new message restarts the full display time and replaces any message still showing.
        messageTimer = messageDuration;
    }

    // ────────────────────────────────
    //  Cursor management
    // ────────────────────────────────

    public static boolean moveCursor(int elapsedMs, int durationMs)
    {
        // Once elapsedMs passes durationMs, the cursor snaps to rest and true reports that the
        // slide is over. elapsedMs equal to durationMs still interpolates, at 100%.
        if (elapsedMs > durationMs)
        {
            resetCursor();
            return true;
        }
        // durationMs must be positive. Example: start -55, rest 4, 250 of 1000 ms gives 25% and X
        // = -55 + 59 * 25 / 100 = -41.
        int pct = elapsedMs * 100 / durationMs;
        int newX = cursorStartX + (cursorRestX - cursorStartX) * pct / 100;
        cursorSprite.setPosition(newX, cursorY);
        if (cursorGlowSprite != null)
            cursorGlowSprite.setPosition(newX, cursorY);

        // Also interpolate toward the first lane's Y.
        RhythmGame.finalY = RhythmGame.gameHeight + (RhythmGame.laneYs[0] - RhythmGame.gameHeight) * pct / 100;
        return false;
    }

    /**
     *  Full HUD draw.
     *  Renders all HUD elements: progress, life bar, combo, score, etc.
     *  @param showPopup  whether to draw popup messages
     */
    public static void render(boolean showPopup)
    {
        // Paint order sets layering: later calls draw over earlier ones, so the cursor covers its
        // glow and the multiplier badge covers the bonus flash.
        if (drawProgress)
            progressSprite.paintAt(RhythmGame.effectX1, RhythmGame.effectY1);

        if (drawGlow)
            cursorGlowSprite.paint();

        if (drawCursor)
            cursorSprite.paint();

        if (drawLifeBar)
            lifeBarSprite.paintAt(RhythmGame.effectX2, RhythmGame.effectY2);

        comboSprite.paintAt(RhythmGame.effectX2, RhythmGame.effectY2);
        bonusSprite.paintAt(RhythmGame.effectX2 + GameController.multiplierXOffset, RhythmGame.effectY2);
        multiplierSprite.paintAt(RhythmGame.effectX2 + GameController.multiplierXOffset, RhythmGame.effectY2);

        // Draw the touch indicator
        int flashW = ActionHandler.sheet.getWidth() / 3;
        int flashH = ActionHandler.sheet.getHeight();
        touchButtonX = GameController.screenWidth - flashW / 2;
        touchButtonY = GameController.screenHeight / 2;
        ActionHandler.sheet.drawRegion(2 * flashW, 0, flashW, flashH,
                0, touchButtonX, touchButtonY, 10);

        // Hint text + pulse for the first 3 seconds.
        if (elapsedMillis < 3000)
        {
            // Pulsing dot indicator.
            if (elapsedMillis % 1000 < 750 && elapsedMillis % 1000 > 250)
                pulseIcon.drawAt(touchButtonX, touchButtonY, 10);

            if (showHint)
            {
                GameFlow.canvasFont.drawText(
                        Strings.getString(570360330),
                        touchButtonX - flashW - 5, touchButtonY, 10);
            }
        }
        else if (showHint)
        {
            // Once cleared here, this method never sets it back to true.
            showHint = false;  // stop showing the hint after 3 seconds
        }

        // Touch button: sequence 9 once the gauge reaches 50, otherwise sequence 10.
        if (RhythmGame.gauge >= 50)
            touchButtonSprite.setSequence(9);
        else
            touchButtonSprite.setSequence(10);

        // Bounds are recomputed after setSequence so the X position uses the chosen sequence's
        // bounds[4].
        touchButtonSprite.computeBounds();
        touchButtonSprite.setPosition(2 * SpriteAnimator.bounds[4] / 3, GameController.screenHeight / 2);
        touchButtonSprite.paint();

        // Draw the popup message
        if (messageTimer > 0 && showPopup)
        {
            GameFlow.canvasFont.drawText(messageLine,
                    GameController.halfWidth,
                    GameController.halfHeight - textBottomMargin, 3);

            if (messageSubLine != null)
            {
                GameFlow.canvasFont.drawText(messageSubLine,
                        GameController.halfWidth,
                        GameController.halfHeight - textBottomMargin + GameFlow.canvasFont.getHeight(), 3);
            }
        }

        // Debug overlay (when showDebugInfo is active)
        if (RhythmGame.showDebugInfo)
        {
            Graphics.setColor(0x00ff00);
            Graphics.drawString("BaseScore: " + RhythmGame.scoreBase,
                    10, 60, 0);
            Graphics.drawString("Hit notes: " + RhythmGame.hitCount,
                    10, 75, 0);
            Graphics.drawString("Missed notes: " + RhythmGame.missedNotes,
                    10, 90, 0);

            // rankIndex is assigned here, and only while showDebugInfo is set. Thresholds are
            // checked highest first with a strict compare, so a score equal to a threshold gets
            // the lower rank.
            if (RhythmGame.score > RhythmGame.topScoreThreshold)
                RhythmGame.rankIndex = 5;
            else if (RhythmGame.score > RhythmGame.highScoreThreshold)
                RhythmGame.rankIndex = 4;
            else if (RhythmGame.score > RhythmGame.midScoreThreshold)
                RhythmGame.rankIndex = 3;
            else if (RhythmGame.score > RhythmGame.lowScoreThreshold)
                RhythmGame.rankIndex = 2;
            else
                RhythmGame.rankIndex = 1;

            Graphics.drawString("Current Star rating: " + RhythmGame.rankIndex,
                    10, 105, 0);
            // Printed as tenths: an fpsTenths of 254 shows as 25.4.
            Graphics.drawString("FPS: " + String.valueOf(StateMachine.fpsTenths / 10) + "." + String.valueOf(StateMachine.fpsTenths % 10),
                    10, GameController.screenHeight - 20, 0);
        }

        // Drawn last so the ruler sits over every other HUD element.
        drawRuler();
    }

    /**
     *  Draw the main score display.
     */
    public static void drawScore(int x, int y)
    {
        boolean started = false;

        // For each digit of the score (large font)
        for (int i = 0; i < RhythmGame.hudCharsA.length; i++)
        {
            // Example: with 6 slots and score 1234, slot 2 holds 1234 / 1000 % 10 = 1. Digits
            // above the slot count are dropped, so 1234567 shows as 234567.
            int digit = RhythmGame.score / MathUtil.pow(10, RhythmGame.hudCharsA.length - 1 - i) % 10;

            if (digit == 0 && !started)
            {
                // Leading zero — blank unless it's the last digit
                if (i == RhythmGame.hudCharsA.length - 1)
                    RhythmGame.hudCharsA[i] = '0';
                else
                    RhythmGame.hudCharsA[i] = 0;  // hide leading zero
            }
            else
            {
                started = true;
                RhythmGame.hudCharsA[i] = (char)(digit + '0');
            }
        }
        bigFont.drawText(RhythmGame.hudCharsA, x, y, 10);
    }

    /**
     *  Draw the streak counter (small font, shown when streak >= 25).
     */
    public static void drawCounter(int x, int y)
    {
        // Nothing is drawn below a streak of 25; the digits follow the same scheme as drawScore.
        if (RhythmGame.streak >= 25)
        {
            boolean started = false;

            for (int i = 0; i < RhythmGame.hudCharsB.length; i++)
            {
                int digit = RhythmGame.streak / MathUtil.pow(10, RhythmGame.hudCharsB.length - 1 - i) % 10;

                if (digit == 0 && !started)
                {
                    if (i == RhythmGame.hudCharsB.length - 1)
                        RhythmGame.hudCharsB[i] = '0';
                    else
                        RhythmGame.hudCharsB[i] = 0;
                }
                else
                {
                    started = true;
                    RhythmGame.hudCharsB[i] = (char)(digit + '0');
                }
            }
            smallFont.drawText(RhythmGame.hudCharsB, x, y, 10);
        }
    }

    /**
     *  Reset cursor to its rest position.
     */
    public static void resetCursor()
    {
        cursorSprite.setPosition(cursorRestX, cursorY);
        if (cursorGlowSprite != null)
            cursorGlowSprite.setPosition(cursorRestX, cursorY);
    }

    /**
     *  Reset the cursor once the game state is past 102.
     */
    public static void resetCursorAfterState()
    {
        // Strictly greater: state 102 itself does not reset the cursor.
        if (GameFlow.state > 102)
            resetCursor();
    }
}
