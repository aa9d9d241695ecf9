import javax.microedition.lcdui.Canvas;

/**
 * The game canvas. Its thread runs the control loop; it hands paints to GameController, keys to
 * ActionHandler and pointer events to TouchInput.
 */
public class MainCanvas extends Canvas implements Runnable {
    // Touch requests for a select; the menus that read them clear them. Nothing sets them: the
    // canvas cannot tell which row a touch is on, and set on any press or release they would open
    // the row chosen before the tap (ListMenu, MenuScreen) or leave a select for the next song
    // list (ExpandableList, with pending to undo it). Taps pick rows, and the soft keys select.
    public static boolean touchHandled = false;
    public static boolean actionPending = false;
    public boolean pending = false;
    public boolean tapPending = false;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameController.run();
    }

    /** The shared current Graphics is set under the lock paint takes, so no other paint switches it midway. */
    protected void paint(javax.microedition.lcdui.Graphics g) {
        synchronized (GameController.midlet) {
            Graphics.setGraphics(g);
            GameController.paint();
        }
    }

    protected void keyPressed(int keyCode) {
        ActionHandler.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        ActionHandler.keyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        TouchInput.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        TouchInput.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        TouchInput.pointerDragged(x, y);
    }

    protected void showNotify() {
        if (!GameController.ignoreNotify && !GHERO6.checkingLicense) {
            GameController.resume();
        }
    }

    protected void hideNotify() {
        if (!GameController.ignoreNotify) {
            GameController.pauseGame(true);
        }
    }

    protected void sizeChanged(int w, int h) {
        GameController.setScreenSize(w, h);
    }

    /** Opens url on a pool thread (task 2), which then ends the MIDlet. */
    public static void openUrl(GHERO6 midlet, String url) {
        GameController.startThread(2, new Object[] {url});
    }

    /** Suffix for the score server URL; a plain MIDP connection needs none. */
    public static String buildQuery(boolean https) {
        return "";
    }
}
