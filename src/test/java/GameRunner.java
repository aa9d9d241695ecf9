import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test support: starts the real GHERO6 under MicroEmulator's headless mode (in this JVM) from a
 * JAD made of the shipped entries plus the given properties, and drives it through the canvas.
 */
public class GameRunner {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the shipped JAD, less the demo flag unless demo, plus props. */
    static void start(boolean demo, String... props) throws Exception {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: GHERO6, , GHERO6\nMIDlet-Name: GHERO6\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
        if (demo) {
            w.write("Glu-Demo-Enabled: true\n");
        }
        for (int i = 0; i < props.length; i++) {
            w.write(props[i] + "\n");
        }
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", System.getProperty("game.rms", "memory"), "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "GHERO6"});
        waitFor("the licence check", new Condition() {
            public boolean holds() {
                return current() != null;
            }
        }, 10000);
    }

    /** Starts the full game: behind the refused check, does what LicenseChecker does on an accepted licence. */
    static void startFull(String... props) throws Exception {
        start(false, props);
        GameController.featureFlags[2] = false;
        GHERO6.checkingLicense = false;
        GameController.midlet.setCurrent(GHERO6.gameCanvas);
        GameController.resume();
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return current() == GHERO6.gameCanvas;
            }
        }, 10000);
    }

    /** True once the MIDlet has ended (notifyDestroyed). */
    static boolean ended() {
        return org.microemu.MIDletBridge.getMIDletContext(GameController.midlet) == null;
    }

    static Displayable current() {
        return GameController.midlet == null ? null : Display.getDisplay(GameController.midlet).getCurrent();
    }

    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + StateMachine.state + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return StateMachine.state == state;
            }
        }, 20000);
    }

    /**
     * Runs probe.main(args) in a fresh JVM whose record stores are files under home, so a later
     * child started with the same home sees what an earlier one saved (a restart). Returns its output.
     */
    static String runChild(File home, Class probe, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dgame.rms=file");
        cmd.add("-Duser.home=" + home.getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(GameRunner.class.getName());
        cmd.add(probe.getName());
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString();
    }

    /** Child JVM entry: runs the probe's main, then ends the JVM (the emulator's threads would keep it). */
    public static void main(String[] args) throws Exception {
        int code = 0;
        try {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            code = 1;
        }
        System.exit(code);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void key(int code) throws Exception {
        GHERO6.gameCanvas.keyPressed(code);
        GHERO6.gameCanvas.keyReleased(code);
        Thread.sleep(150);
    }
}
