
/**
 * Shows a loading screen whose state is all static, so only one can exist at a time. startScreen
 * hides the menu, loads the bar sprites and a layout, and stores the title and the wrapped
 * message. update advances the timed state from dt, and draw paints it; both return at once unless
 * active is set. With a layout, draw paints it along with a two-sprite progress bar and the
 * message placed between two widgets. Without one, it draws the title with cycling dots and
 * centres the message. setMessage and refresh change or re-wrap the text while it is shown.
 */
class LoadingScreen
{

    public static boolean active = false;
    public static String title = null;
    public static String[] lines = null;
    public static String text = null;
    public static Font font = null;
    public static int percent = 0;
    public static int textY = 0;
    public static int halfTextHeight = 0;
    /**
     * Cycles 0 to 3 and sets how many dots follow the title.
     */
    private static int dotCount = 0;
    private static int titleHalfWidth = 0;
    private static int dotTimer = 0;
    private static char dotChar = '.';
    /**
     * barLeft is painted whole as the track, and barRight is painted under a clip so that only the
     * filled part shows.
     */
    public static SpriteAnimator barLeft = null;
    public static SpriteAnimator barRight = null;
    public static int progressTick = 0;
    public static String caption = null;
    /**
     * When set with no layout, the title and dots are not drawn and textY keeps its last value.
     */
    public static boolean skipDots = false;


    public static void startScreen(String title, String message)
    {
        MenuScreen.hideMenu();
        active = true;
        LoadingScreen.title = title;
        font = StateMachine.bodyFont;
        dotTimer = 0;
        dotCount = 0;
        // Half the title width places the dots just past the right edge of the centred title.
        titleHalfWidth = StateMachine.titleFont.stringWidth(LoadingScreen.title) >> 1;
        SpriteBank.loadSet( 5, 0 );
        barLeft = new SpriteAnimator(5, 0);
        barLeft.setSequence( 0 );
        barRight = new SpriteAnimator(5, 0);
        barRight.setSequence( 1 );
        Engine.loadLayout(50331912);
        percent = 0;
        progressTick = 0;
        skipDots = false;
        // A null caption clears any caption left over from an earlier use.
        setMessage(title, message, null);
    }


    public static void update(int dt)
    {
        if (!active)
        {
            return;
        }
        if (!Engine.noLayout)
        {
            Engine.updateLayout( dt );
        }
        dotTimer += dt;
        // Every 200 units of dt the count steps 0, 1, 2, 3, 0, so up to three dots show.
        if (dotTimer >= 200)
        {
            dotTimer = 0;
            dotCount = (dotCount + 1) % 4;
        }
        // progressTick is clamped to 0..2000 before interpolate maps it onto 0..102400, which is
        // 100 shifted left by 10, so the shift back leaves a 0..100 scale. It is computed before
        // progressTick grows, so it trails by one update.
        percent = MathUtil.interpolate( 0, 102400, MathUtil.clamp( progressTick, 0, 2000) ) >> 10;
        progressTick += dt;
    }


    public static void draw()
    {
        if (!active)
        {
            return;
        }
        if (!Engine.noLayout)
        {
            Engine.drawLayout();
            ListMenu.drawTitle(title);
            if (Engine.state == 1)
            {
                Widget widget = Engine.getWidget( 8 );
                // Text sits midway between the bottom of widget 8 and the top of widget 7, raised
                // by halfTextHeight so the block is centered there.
                textY = widget.getY() + widget.getContentHeight();
                widget = Engine.getWidget( 7 );
                textY += (widget.getY() - textY >> 1);
                textY -= halfTextHeight;
            }
            else
            {
                // In any other layout state the text is pushed far above the screen, out of view.
                textY = -1000;
            }
            Widget progress = Engine.getWidget( 7 );
            if (barLeft != null && barRight != null && progress.isVisible())
            {
                barLeft.setPosition(GameController.halfWidth, progress.getY() + progress.getHeight() / 2);
                barLeft.paint();
                // Saving and restoring the clip keeps the fill clip from cutting off later
                // drawing.
                ClipControl.saveClip();
                // The fill covers percent of the screen width: for example, percent 40 on a
                // 240-wide screen clips to 96 pixels.
                Graphics.setClip(0, progress.getY(), percent * GameController.screenWidth / 100, progress.getHeight());
                barRight.setPosition(GameController.halfWidth, progress.getY() + progress.getHeight() / 2);
                barRight.paint();
                ClipControl.restoreClip();
                if (ScoreClient.responseReady)
                {
                    font.drawString("" + ScoreClient.responseOffset + "%", GameController.halfWidth, progress.getY() + progress.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

        }
        else if (!skipDots)
        {
            // The title sits at a fifth of the half height.
            int j = GameController.halfHeight / 5;
            StateMachine.titleFont.drawString(title, GameController.halfWidth, j, Graphics.HCENTER | Graphics.TOP);
            int k = StateMachine.titleFont.stringWidth(".");
            for (int i = 0; i < dotCount; i++)
            {
                StateMachine.titleFont.drawString(".", GameController.halfWidth + titleHalfWidth + i * k, j, Graphics.LEFT | Graphics.TOP);
            }
            // Raising by halfTextHeight centres the text block on the screen middle.
            textY = GameController.halfHeight + -halfTextHeight;
        }
        if (lines != null)
        {
            for (int i = 0; i < lines.length; i++)
            {
                // Each line is placed one font height below the previous one, starting at textY.
                font.drawString(lines[i], GameController.halfWidth, textY + font.getHeight() * i + GameController.pressOkYOffset / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (caption != null)
        {
            // The caption sits two text lines above the bottom edge.
            font.drawString(caption, GameController.halfWidth, GameController.screenHeight - font.getHeight() * 2 + GameController.pressOkYOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }


    public static void setMessage(String title, String message, String caption)
    {
        char[] chars = null;
        char[][] runs = null;
        // A null title or message keeps the current one; the caption is always replaced.
        if (title != null)
        {
            LoadingScreen.title = title;
            titleHalfWidth = StateMachine.titleFont.stringWidth(LoadingScreen.title) >> 1;
        }
        if (message != null)
        {
            LoadingScreen.text = message;
            // wrapLines gives the characters, the start offsets and the lengths, which
            // String.valueOf turns into one string per line.
            runs = StateMachine.bodyFont.wrapLines(message, GameController.screenWidth);
            lines = new String[runs[1].length];
            chars = runs[0];
            char[] inds = runs[1];
            char[] sizes = runs[2];
            for (int i = 0; i < runs[1].length; i++)
            {
                lines[i] = String.valueOf(chars, inds[i], sizes[i]);
            }
            // The line count is halved with a shift, so 3 lines lift the block by one font height
            // and 4 lines by two.
            halfTextHeight = font.getHeight() * (lines.length >> 1);
        }
        LoadingScreen.caption = caption;
    }


    /**
     * Restarts the fill from zero and leaves the text as it is.
     */
    public static void resetProgress()
    {
        percent = 0;
        progressTick = 0;
    }


    public static void refresh()
    {
        if (active)
        {
            Engine.refreshLayout();
            // Re-wraps the stored text after the layout refresh; passing null also clears the
            // caption.
            setMessage(null, text, null);
        }
    }
}
