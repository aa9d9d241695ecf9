import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * With Glu-Cheats-Enable: the cheat toggles (56) and the debug menu (57) change what
 * their rows name; the About key combination (1 1 0 4 3 3) arms the in-play cheat keys: 8 fills
 * the gauge, 7 toggles autoplay, * ends the song.
 */
public class CheatsTest {
    static final int BACK = -8;

    @Test
    public void cheatMenusComboAndKeys() throws Exception {
        GameRunner.startFull("Glu-Cheats-Enable: true");
        GameRunner.toMainMenu();

        // Each toggle row switches its own value on, then off again, and no other row's.
        GameRunner.choose("Cheats");
        GameRunner.waitState(56);
        for (int i = 0; i < ListMenu.items.length; i++) {
            String[] before = ListMenu.items.clone();
            assertTrue(before[i], before[i].endsWith("Off"));
            assertEquals(before[i].replace("Off", "On"), selectRow(i, before)[i]);
            assertArrayEquals(before, selectRow(i, ListMenu.items.clone()));
        }
        GameRunner.key(BACK);
        GameRunner.waitState(18);

        // Unarmed, the cheat keys do nothing in play.
        GameRunner.toSongList("Career");
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        GameRunner.waitState(103);
        int gauge = RhythmGame.gauge;
        GameRunner.key('8');
        GameRunner.key('*');
        Thread.sleep(300);
        assertEquals(103, StateMachine.state);
        assertEquals(gauge, RhythmGame.gauge);

        // From the pause menu: Auto Play on, then the song plays itself with no lane key pressed.
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Cheats");
        GameRunner.choose("Auto Play: Off");
        GameRunner.waitFor("autoplay on", () -> RhythmGame.autoPlay, 2000);
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.key(BACK);
        GameRunner.waitState(103);
        GameRunner.waitFor("notes played by themselves", () -> RhythmGame.hitCount > 0, 20000);
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Quit to Menu");
        GameRunner.choose("Yes");
        GameRunner.waitState(18);

        // About: a wrong key restarts the combination; the whole of it arms the cheat keys.
        GameRunner.choose("More");
        GameRunner.choose("About");
        GameRunner.waitState(27);
        for (char c : "110439433".toCharArray()) {
            GameRunner.key(c);
        }
        assertFalse(GameController.cheatsArmed);
        for (char c : "110433".toCharArray()) {
            GameRunner.key(c);
        }
        assertTrue(GameController.cheatsArmed);

        // Armed, in play: 7 turns autoplay back off, 8 fills the gauge, * ends the song.
        GameRunner.key(BACK);
        GameRunner.key(BACK);
        GameRunner.waitState(18);
        GameRunner.toSongList("Career");
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        GameRunner.waitState(103);
        GameRunner.key('7');
        assertFalse(RhythmGame.autoPlay);
        GameRunner.key('8');
        assertEquals(100, RhythmGame.gauge);

        // The debug menu (from the pause menu): each row changes its own value and no other row's.
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.choose("Debug");
        GameRunner.waitState(57);
        for (int i = 0; i < ListMenu.items.length; i++) {
            String[] before = ListMenu.items.clone();
            String[] after = selectRow(i, before);
            for (int j = 0; j < before.length; j++) {
                assertEquals(after[j] + " after selecting " + before[i], i == j, !before[j].equals(after[j]));
            }
        }
        GameRunner.key(BACK);
        GameRunner.waitState(32);
        GameRunner.key(BACK);
        GameRunner.waitState(103);
        GameRunner.key('*');
        GameRunner.waitState(107);
    }

    /** Selects row i of the open list and waits for the list to read otherwise than before. */
    static String[] selectRow(int i, final String[] before) throws Exception {
        while (ListMenu.selectedIndex != i) {
            GameRunner.key(GameRunner.DOWN);
        }
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitFor("row " + i + " to change", () -> !Arrays.equals(before, ListMenu.items), 2000);
        return ListMenu.items.clone();
    }
}
