import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * With Glu-Only-Two-Difficulties: the difficulty pick (49) hides the middle difficulty, and
 * its hard row plays the middle difficulty's notes.
 */
public class DifficultyOptionTest {
    @Test
    public void twoDifficulties() throws Exception {
        GameRunner.startFull("Glu-Only-Two-Difficulties: true");
        GameRunner.toMainMenu();
        GameRunner.choose("Career");
        GameRunner.waitState(49);
        assertEquals(Arrays.asList("Easy", "Hard"), Arrays.asList(ListMenu.items));
        int[][] twoHard = notes("Hard");
        assertEquals(2, GameFlow.difficulty);

        // The same song as a start without the option: Medium has the same notes, Hard others.
        RhythmGame.twoDifficulties = false;
        GameRunner.choose("Career");
        GameRunner.waitState(49);
        assertEquals(Arrays.asList("Easy", "Medium", "Hard"), Arrays.asList(ListMenu.items));
        assertArrayEquals(twoHard, notes("Medium"));
        GameRunner.choose("Career");
        assertFalse(Arrays.deepEquals(twoHard, notes("Hard")));
    }

    /** Picks the difficulty and the first song, reads its notes at the intro, then quits to the main menu. */
    static int[][] notes(String difficulty) throws Exception {
        GameRunner.choose(difficulty);
        GameRunner.waitState(50);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        int[][] grid = new int[3][];
        for (int lane = 0; lane < 3; lane++) {
            grid[lane] = RhythmGame.gridFlags[lane].clone();
        }
        GameRunner.key(-8);
        GameRunner.waitState(32);
        GameRunner.choose("Quit to Menu");
        GameRunner.choose("Yes");
        GameRunner.waitState(18);
        return grid;
    }
}
