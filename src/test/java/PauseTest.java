import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Pause a song (back key or the touch pause icon) and resume it by back, restart it, quit
 * to the song list and quit to the main menu, by keys in the full game.
 */
public class PauseTest {
    static final int BACK = -8;

    @Test
    public void pauseResumeRestartAndQuit() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        GameRunner.toSongList("Career");
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();

        // Intro: back pauses into the options menu (32), back again goes on with the intro.
        assertEquals(101, StateMachine.state);
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        assertEquals(101, GameFlow.returnState);
        GameRunner.key(BACK);
        GameRunner.waitState(101);
        GameRunner.playNotes(false, 60);
        int score = RhythmGame.score;
        assertTrue("notes hit before the pause", score > 0);

        // Play: back pauses; back held for several frames resumes through the 3-2-1 countdown
        // (108) without pausing again, and the song goes on from where it stopped.
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        assertEquals(108, GameFlow.returnState);
        int pausedAt = RhythmGame.timeCursor;
        Thread.sleep(500);
        assertEquals("the song stands still while paused", pausedAt, RhythmGame.timeCursor);
        GHERO6.gameCanvas.keyPressed(BACK);
        Thread.sleep(300);
        GHERO6.gameCanvas.keyReleased(BACK);
        GameRunner.waitState(108);
        GameRunner.waitState(103);
        GameRunner.playNotes(false, 100);
        assertTrue(RhythmGame.timeCursor > pausedAt);
        assertTrue(RhythmGame.score > score);

        // Touch: the pause icon is drawn on the square that a touch hits, and a tap on it pauses.
        int x = HudRenderer.touchButtonX - 11, y = HudRenderer.touchButtonY;
        assertEquals("pause icon bar drawn", 0xFFFFFF, pixel(x, y));
        GHERO6.gameCanvas.pointerPressed(x, y);
        GHERO6.gameCanvas.pointerReleased(x, y);
        GameRunner.waitState(32);
        GameRunner.key(BACK);
        GameRunner.waitState(108);
        GameRunner.waitState(103);

        // Restart: the song loads again and starts from nothing.
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Restart Song");
        GameRunner.startSong();
        assertEquals(101, StateMachine.state);
        assertEquals(0, RhythmGame.score);
        assertTrue(RhythmGame.timeCursor < pausedAt);

        // Quit to the song list, after a "no" that keeps the pause menu.
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Song List");
        GameRunner.choose("No");
        GameRunner.waitState(32);
        GameRunner.choose("Song List");
        GameRunner.choose("Yes");
        GameRunner.waitState(50);

        // Quit to the main menu.
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Quit to Menu");
        GameRunner.choose("Yes");
        GameRunner.waitState(18);
    }

    @Test
    public void demoPauseResumesAfterTheSoftKeyDialog() throws Exception {
        String out = GameRunner.runChild(java.nio.file.Files.createTempDirectory("pause").toFile(), PauseTest.class);
        assertTrue(out, out.contains("resumed"));
    }

    /** Child JVM: in the demo, once a soft-key dialog has been answered, back on the pause menu goes on with the song. */
    public static void main(String[] args) throws Exception {
        GameRunner.start(true);
        GameRunner.toMainMenu();
        GameRunner.choose(Strings.getString(570360157));
        GameRunner.waitState(50);
        GameRunner.key(GameRunner.DOWN);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(33);
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_2);
        GameRunner.waitState(50);
        GameRunner.key(GameRunner.UP);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        GameRunner.waitState(103);
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.key(BACK);
        GameRunner.waitState(108);
        GameRunner.waitState(103);
        System.out.println("resumed");
    }

    /** The colour the canvas paints at x,y now. */
    static int pixel(int x, int y) {
        Image img = GameRunner.paintImage();
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
