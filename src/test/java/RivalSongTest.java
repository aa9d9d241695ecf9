import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tier-4 song (503) in career play, where the score must reach a rival's target
 * (100000 on Easy): reached, the pass popup (109) leads on to the awards and the result; missed,
 * the fail popup (110) leads to "Song Failed" (104). Its chart (0x03000234) changes tempo at bar 24.
 */
public class RivalSongTest {
    static void playToEnd(boolean fever) throws Exception {
        GameRunner.chooseSong(503);
        GameRunner.startSong();
        GameRunner.playNotes(fever, Integer.MAX_VALUE);
        assertEquals(RhythmGame.noteCount, RhythmGame.goodHits);
    }

    @Test
    public void rivalSongPassesAndFails() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        // The song list opens 503 once the song before it has a score in the profile.
        LevelManager.findLevelById(302).recordScore((byte) 0, 1000, (byte) 1);
        PlayerProfile.save();
        GameRunner.toSongList(Strings.getString(570360279));
        assertTrue(LevelManager.findLevelById(503).unlocked);

        // Every note with fever passes the target.
        playToEnd(true);
        GameRunner.waitState(107);
        assertTrue(RhythmGame.score >= 100000);
        GameRunner.waitState(109);
        assertTrue((PlayerProfile.unlockMask & 1 << 14) != 0);
        GameRunner.waitState(106);
        while (StateMachine.state == 106) {
            GameRunner.key(GameRunner.FIRE);
            Thread.sleep(500);
        }
        GameRunner.waitState(105);
        assertTrue(GameRunner.screenText().contains(Strings.getString(570360160)));
        assertEquals(RhythmGame.score, LevelManager.findLevelById(503).scores[0]);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);

        // Every note without fever falls short: failed, and the best score is kept.
        playToEnd(false);
        GameRunner.waitState(110);
        assertTrue(RhythmGame.score < 100000);
        // After its first 2.5 s a press closes the popup onto "Song Failed", which stays for the next press.
        Thread.sleep(3000);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(104);
        assertTrue(GameRunner.screenText().contains(Strings.getString(570360288)));
        assertTrue(LevelManager.findLevelById(503).scores[0] >= 100000);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);
    }
}
