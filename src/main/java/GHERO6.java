import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It boots the device settings, then leaves the start of the game to LicenseChecker,
 * and runs the pool tasks of GameController on the threads started by startThread.
 */
public class GHERO6 extends MIDlet implements Runnable {
    /** The game canvas, made current by LicenseChecker once the licence answer allows it. */
    public static MainCanvas gameCanvas;
    /** True while LicenseChecker runs; the game must not resume before it ends. */
    public static boolean checkingLicense = false;
    // Build switches read by the audio code.
    public static boolean closeMidi = false;
    public static boolean reloadSounds = false;
    public static boolean stopAllSounds = false;

    protected void startApp() {
        if (gameCanvas == null) {
            // First start: getProperty needs the midlet, and LicenseChecker reads the demo flag
            // that loadConfig(true) sets.
            GameController.midlet = this;
            gameCanvas = GameController.initDevice();
            GameController.loadConfig(true);
            // Set before the thread starts so a notify cannot resume the game ahead of the check.
            checkingLicense = true;
            // The display is made here, on the start thread, before LicenseChecker uses it.
            Display.getDisplay(this);
            new Thread(new LicenseChecker(this, this)).start();
        } else if (!checkingLicense) {
            GameController.resume();
        }
    }

    protected void pauseApp() {
        GameController.pauseGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameController.exiting = true;
    }

    public void setCurrent(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public void run() {
        GameController.runTask();
    }
}
