import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The play field by keys on the first song, Easy (chart 0x03000230, 100 bpm, 12 rows a
 * bar): notes in the three lanes score and a miss breaks the streak, the judge window, a long
 * note, and fever. Rows of its notes: lane 0 at 24, 36, 60, 72, 84, 96 (long) ...; lane 1 at 48
 * (long, 9 rows), 78, 90, 108 ...; lane 2 at 30, 42, 54, 66, 102 ... 138 (the last); fever
 * segments at rows 24-47, 72-95 and 120-143. Tier 0 starts at multiplier 2 and doubles in fever.
 */
public class PlayTest {
    static void waitRow(final int row) throws Exception {
        GameRunner.waitFor("row " + row, new GameRunner.Condition() {
            public boolean holds() {
                return RhythmGame.gridPos >= row;
            }
        }, 10000);
    }

    /** Presses and lets go of a key at once; the game sees the press at its next frame. */
    static void tap(int code) throws Exception {
        GHERO6.gameCanvas.keyPressed(code);
        GHERO6.gameCanvas.keyReleased(code);
        Thread.sleep(100);
    }

    @Test
    public void notesLongNoteAndFeverScoreByKeys() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        GameRunner.toSongList(Strings.getString(570360279));
        GameRunner.chooseSong(121);
        GameRunner.startSong();

        // Four notes in lanes 0 and 2, 50 x 2 each; they close the first fever segment.
        GameRunner.playNotes(false, 47);
        assertEquals(400, RhythmGame.score);
        assertEquals(4, RhythmGame.streak);
        assertEquals(25, RhythmGame.gauge);

        // The long note in lane 1: held, its hit effect loops; let go with 4 of its 9 rows left,
        // it is complete and its rows pay 9 x 50 x 2 / 24 = 37 on top of the head, with the next
        // note in lane 2.
        GameRunner.playNotes(false, 50);
        assertTrue(RhythmGame.isHoldActive(1, 50));
        assertEquals(2, RhythmGame.laneFlags[1] & 3);
        GameRunner.playNotes(false, 58);
        assertEquals(400 + 100 + 37 + 100, RhythmGame.score);

        // A press with no note in its lane within 9 rows behind or 6 ahead is a miss: the streak
        // breaks and nothing scores. The same key 5 rows ahead of the next note hits it early.
        GameRunner.playNotes(false, 67);
        assertEquals(8, RhythmGame.streak);
        int score = RhythmGame.score;
        tap('2');
        assertEquals(1, RhythmGame.missAttempts);
        assertEquals(0, RhythmGame.streak);
        assertEquals(score, RhythmGame.score);
        assertEquals(0, RhythmGame.gridFlags[1][78] & 0x80);
        GameRunner.playNotes(false, 73);
        tap('2');
        assertEquals(0x80, RhythmGame.gridFlags[1][78] & 0x80);
        assertEquals(2, RhythmGame.streak);

        // The second segment fills the gauge to 50; fever (key 9 or 0) then doubles what a note
        // pays and sets off sparks.
        GameRunner.playNotes(false, 89);
        score = RhythmGame.score;
        GameRunner.playNotes(false, 91);
        assertEquals(100, RhythmGame.score - score);
        assertEquals(50, RhythmGame.gauge);
        tap('9');
        assertTrue(RhythmGame.feverActive);
        assertEquals(1, RhythmGame.feverTotal);
        int sparks = 0;
        for (int i = 0; i < RhythmGame.effects.length; i++) {
            sparks += RhythmGame.effects[i].active ? 1 : 0;
        }
        assertTrue(sparks > 0);
        GameRunner.playNotes(false, 105);
        score = RhythmGame.score;
        GameRunner.playNotes(false, 109);
        assertEquals(200, RhythmGame.score - score);

        // Ten notes in a row raise the multiplier by one.
        GameRunner.playNotes(false, 127);
        assertEquals(10, RhythmGame.streak);
        assertEquals(3, RhythmGame.multiplier);

        // The last note is let pass: a miss, the streak breaks, and the song ends.
        GameRunner.playNotes(false, 138);
        GameRunner.waitState(107);
        assertEquals(1, RhythmGame.missCount);
        assertEquals(0, RhythmGame.streak);
        assertEquals(RhythmGame.noteCount - 1, RhythmGame.goodHits);
        assertEquals(11, RhythmGame.maxStreak);
    }
}
