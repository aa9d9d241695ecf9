import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** The action bits keys give to menus and lanes, held versus newly pressed, and the JAD's key settings. */
public class InputRulesTest {
    static void hold(int code, boolean down) throws Exception {
        if (down) {
            GHERO6.gameCanvas.keyPressed(code);
        } else {
            GHERO6.gameCanvas.keyReleased(code);
        }
        Thread.sleep(120);
    }

    static void lanes(boolean l0, boolean l1, boolean l2) {
        assertEquals(l0, RhythmGame.hoverLane0);
        assertEquals(l1, RhythmGame.hoverLane1);
        assertEquals(l2, RhythmGame.hoverLane2);
    }

    @Test
    public void menusStepOncePerPressAndLanesFollowHeldKeys() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        int row = ListMenu.selectedIndex;
        GameRunner.key(GameRunner.DOWN);
        assertEquals(row + 1, ListMenu.selectedIndex);
        GameRunner.key(GameRunner.UP);
        assertEquals(row, ListMenu.selectedIndex);
        // Digits are lane keys: they do not move a menu.
        GameRunner.key('8');
        GameRunner.key('2');
        assertEquals(row, ListMenu.selectedIndex);
        // A held key moves one row, not one row per frame.
        hold(GameRunner.DOWN, true);
        Thread.sleep(600);
        hold(GameRunner.DOWN, false);
        assertEquals(row + 1, ListMenu.selectedIndex);

        // A tap selects the row under it, also the last row shown once the list has scrolled.
        while (ListMenu.topIndex == 0) {
            GameRunner.key(GameRunner.DOWN);
        }
        GameRunner.key(GameRunner.UP);
        int last = ListMenu.topIndex + ListMenu.visibleCount - 1;
        int pitch = ListMenu.font.getHeight() + 14 + GameController.menuItemSpacing;
        int tapX = ListMenu.x + ListMenu.width / 2, tapY = ListMenu.y + ListMenu.visibleCount * pitch - 3;
        GHERO6.gameCanvas.pointerPressed(tapX, tapY);
        Thread.sleep(100);
        GHERO6.gameCanvas.pointerReleased(tapX, tapY);
        GameRunner.waitFor("row " + last + " tapped", () -> {
            GameRunner.paintImage();
            return ListMenu.selectedIndex == last;
        }, 2000);

        // Into a song: career, first difficulty, first song, then select once it has loaded.
        GameRunner.choose(Strings.getString(570360279));
        GameRunner.waitState(49);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitFor("the song to load", new GameRunner.Condition() {
            public boolean holds() throws Exception {
                if (StateMachine.state == 100 && LoadingScreen.percent >= 100 && GameController.threadPool[5] == null) {
                    GameRunner.key(GameRunner.FIRE);
                }
                return StateMachine.state == 103;
            }
        }, 30000);

        // Each lane has three keys; a lane is on while one of them is held.
        int[][] keys = {{GameRunner.LEFT, '1', '4'}, {GameRunner.FIRE, '2', '5'}, {GameRunner.RIGHT, '3', '6'}};
        for (int lane = 0; lane < 3; lane++) {
            for (int k = 0; k < 3; k++) {
                hold(keys[lane][k], true);
                Thread.sleep(200);
                lanes(lane == 0, lane == 1, lane == 2);
                hold(keys[lane][k], false);
                lanes(false, false, false);
            }
        }
        // Two keys held at once; letting go of one keeps the other.
        hold('1', true);
        hold('3', true);
        lanes(true, false, true);
        hold('3', false);
        lanes(true, false, false);
        hold('1', false);

        // Fever starts on a new press of Down, 0 or 9 once the gauge is half full.
        int[] fever = {GameRunner.DOWN, '0', '9'};
        for (int k = 0; k < 3; k++) {
            RhythmGame.feverActive = false;
            RhythmGame.gauge = 60;
            GameRunner.key(fever[k]);
            assertTrue("fever key " + fever[k], RhythmGame.feverActive);
        }
        assertEquals(103, StateMachine.state);
    }

    /** Child JVM: soft keys, back key and a key translation from the JAD; prints "keys checked" when all hold. */
    public static void main(String[] props) throws Exception {
        GameRunner.startFull(props);
        GameRunner.toMainMenu();
        int row = ListMenu.selectedIndex;
        // '*' is read as Down.
        GameRunner.key('*');
        assertEquals(row + 1, ListMenu.selectedIndex);
        String more = Strings.getString(570360300);
        while (!more.equals(ListMenu.getSelectedItem())) {
            GameRunner.key(GameRunner.DOWN);
        }
        // Reversed: the right soft key (-22) selects and the left one (-21) goes back.
        GameRunner.key(-22);
        GameRunner.waitState(61);
        GameRunner.key(-7);
        GameRunner.key(-6);
        Thread.sleep(300);
        assertEquals(61, StateMachine.state);
        GameRunner.key(-21);
        GameRunner.waitState(18);
        GameRunner.key(-22);
        GameRunner.waitState(61);
        GameRunner.key(-23);
        GameRunner.waitState(18);
        System.out.println("keys checked");
    }

    @Test
    public void keyCodesFromTheJad() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("keys").toFile();
        String out = GameRunner.runChild(home, InputRulesTest.class, "Glu-Left-Key-Code: -21",
                "Glu-Right-Key-Code: -22", "Glu-Back-Key-Code: -23", "Glu-Softkey-Reverse: true", "Glu-Key-Trans: 42 -2");
        assertTrue(out, out.contains("keys checked"));
    }
}
