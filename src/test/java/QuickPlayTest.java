import static org.junit.Assert.*;

import org.junit.Test;

/** Quick play (570360263) plays a song by its own rules: no stats, awards or unlocks. */
public class QuickPlayTest {
    @Test
    public void quickPlayKeepsNoStatsAwardsOrUnlocks() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        byte[] profile = Resources.read(1, 1);
        GameRunner.toSongList(Strings.getString(570360263));
        GameRunner.chooseSong(121);
        GameRunner.startSong();
        GameRunner.playNotes(true, Integer.MAX_VALUE);
        GameRunner.waitState(107);
        int score = RhythmGame.score;
        assertEquals(RhythmGame.noteCount, RhythmGame.goodHits);

        // Straight to the result: no award is shown, and the profile is as it was.
        GameRunner.waitState(105);
        assertTrue(GameRunner.screenText().contains(Strings.getString(570360326) + "\n" + score + "\n"));
        assertEquals(0, PlayerProfile.gamesPlayed);
        assertEquals(0, PlayerProfile.unlockMask);
        assertEquals(0, LevelManager.findLevelById(121).getMaxScore());
        assertArrayEquals(profile, Resources.read(1, 1));
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);
        assertFalse(LevelManager.findLevelById(131).unlocked);
    }
}
