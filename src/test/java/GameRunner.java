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
        // game.screen "W H" starts a device of that screen size in place of the default one.
        String screen = System.getProperty("game.screen");
        String[] device = screen == null ? new String[0] : ("--resizableDevice " + screen).split(" ");
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(device));
        args.addAll(java.util.Arrays.asList("--rms", System.getProperty("game.rms", "memory"), "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "GHERO6"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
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

    /** Presses a key and holds it about 100 ms (several frames) as a person does, lets go, then lets a few frames pass. */
    static void key(int code) throws Exception {
        GHERO6.gameCanvas.keyPressed(code);
        Thread.sleep(100);
        GHERO6.gameCanvas.keyReleased(code);
        Thread.sleep(50);
    }

    /** Selects through the first-run language pick, the sound prompt and the logos up to the main menu (18). */
    static void toMainMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                int s = StateMachine.state;
                if (s == 4 || s == 33 || s == 9 || s == 10 || s == 11 || s == 13 || s == 14) {
                    key(FIRE);
                }
                return StateMachine.state == 18;
            }
        }, 30000);
    }

    /** Starts pool task id the way the game does (GameController.startThread) and waits for it to end. */
    static void task(final int id) throws Exception {
        GameController.startThread(id, null);
        waitFor("task " + id, new Condition() {
            public boolean holds() {
                return GameController.threadPool[id] == null;
            }
        }, 20000);
    }

    static int freePort() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts the score server stand-in (`java stubs/ScoreServer.java port`) and waits for its "listening" line. */
    static Process scoreServer(int port) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.contains("listening")) {
                return p;
            }
        }
        throw new AssertionError("the score server stand-in did not start");
    }

    /** Moves down the open list to the row reading text, then selects it with FIRE. */
    static void choose(String text) throws Exception {
        for (int i = 0; !text.equals(ListMenu.getSelectedItem()); i++) {
            if (i > ListMenu.items.length) {
                throw new AssertionError("no row '" + text + "' in " + java.util.Arrays.asList(ListMenu.items));
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu (18): the mode row, then Easy in the difficulty list (49), to the song list (50). */
    static void toSongList(String mode) throws Exception {
        choose(mode);
        waitState(49);
        choose(Strings.getString(570360065));
        waitState(50);
    }

    /** In the song list (50): moves the cursor down to the song with that level id and selects it. */
    static void chooseSong(int id) throws Exception {
        for (int i = 0; LevelManager.levels[ExpandableList.cursor].id != id; i++) {
            if (i > LevelManager.levels.length) {
                throw new AssertionError("no song " + id + " in the list");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** At the song's loading screen (100): waits for "press select", then selects; the intro (101) follows. */
    static void startSong() throws Exception {
        waitState(100);
        waitFor("the song to load", new Condition() {
            public boolean holds() {
                return Strings.getString(570360336).equals(LoadingScreen.caption);
            }
        }, 20000);
        key(FIRE);
        waitFor("the intro", new Condition() {
            public boolean holds() {
                return StateMachine.state != 100;
            }
        }, 5000);
    }

    private static int[][] botGrid;
    private static int[] botDone, botHoldEnd;

    /**
     * Plays the song by keys ('1' '2' '3' for lanes 0-2) until it leaves play or the current row
     * (RhythmGame.gridPos) reaches untilRow: presses a lane's key when a note head not yet hit
     * reaches the current row, and holds a long note until the rows left are few enough for the
     * release to complete it (a release after its last row would leave it to pay row by row as it
     * passes). A lane is pressed again only once the game has judged its last press and seen the
     * key let go. With fever, presses '0' once the gauge allows. A long note held at untilRow stays
     * held for the next call; otherwise the game has finished the frame that reached untilRow.
     */
    static void playNotes(boolean fever, int untilRow) throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() {
                return StateMachine.state == 103;
            }
        }, 20000);
        if (botGrid != RhythmGame.gridFlags) {
            botGrid = RhythmGame.gridFlags;
            botDone = new int[] {-1, -1, -1};
            botHoldEnd = new int[] {-1, -1, -1};
        }
        while ((StateMachine.state == 103 || StateMachine.state == 108) && RhythmGame.gridPos < untilRow) {
            int pos = RhythmGame.gridPos;
            for (int lane = 0; lane < 3; lane++) {
                if (botHoldEnd[lane] >= 0) {
                    if (pos >= botHoldEnd[lane]) {
                        GHERO6.gameCanvas.keyReleased('1' + lane);
                        botHoldEnd[lane] = -1;
                    }
                    continue;
                }
                if (botDone[lane] >= 0 && (botGrid[lane][botDone[lane]] & 0x80) == 0 && pos <= botDone[lane] + 9
                        || RhythmGame.laneKeyStates[lane] != 0) {
                    continue;
                }
                for (int r = Math.max(botDone[lane] + 1, pos - 9); r <= pos; r++) {
                    if ((botGrid[lane][r] & 0x81) == 1) {
                        botDone[lane] = r;
                        GHERO6.gameCanvas.keyPressed('1' + lane);
                        if ((botGrid[lane][r] & 4) == 0) {
                            GHERO6.gameCanvas.keyReleased('1' + lane);
                        } else {
                            int end = r + 1;
                            while ((botGrid[lane][end] & 3) == 2) {
                                end++;
                            }
                            botHoldEnd[lane] = end - 1 - Math.min((end - r) >> 1, 6);
                        }
                        break;
                    }
                }
            }
            if (fever && RhythmGame.gauge >= 50 && !RhythmGame.feverActive) {
                GHERO6.gameCanvas.keyPressed('0');
                GHERO6.gameCanvas.keyReleased('0');
            }
            Thread.sleep(5);
        }
        if (StateMachine.state != 103 && StateMachine.state != 108) {
            for (int lane = 0; lane < 3; lane++) {
                GHERO6.gameCanvas.keyReleased('1' + lane);
            }
        }
        for (int i = 0; i < 2; i++) {
            final int frame = RhythmGame.elapsedTicks;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return RhythmGame.elapsedTicks != frame || StateMachine.state != 103;
                }
            }, 5000);
        }
    }

    /** Paints one frame as the canvas does, into an image. */
    static javax.microedition.lcdui.Image paintImage() {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(
                GameController.screenWidth, GameController.screenHeight);
        synchronized (GameController.midlet) {
            javax.microedition.lcdui.Graphics old = Graphics.currentGraphics;
            Graphics.setGraphics(img.getGraphics());
            try {
                GameController.paint();
            } finally {
                Graphics.setGraphics(old);
            }
        }
        return img;
    }

    /** Paints one frame as the canvas does and returns the texts drawn, a line each. */
    static String screenText() {
        final StringBuffer text = new StringBuffer();
        org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(
                GameController.screenWidth, GameController.screenHeight);
        java.awt.Graphics2D g = (java.awt.Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        javax.microedition.lcdui.Graphics recorder = new org.microemu.device.j2se.J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        synchronized (GameController.midlet) {
            javax.microedition.lcdui.Graphics old = Graphics.currentGraphics;
            Graphics.setGraphics(recorder);
            try {
                GameController.paint();
            } finally {
                Graphics.setGraphics(old);
            }
        }
        return text.toString();
    }
}
