import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How RhythmGame reads a chart (readChartHeader, loadChart, buildTableStarts) and turns
 * song time into rows (advanceScroll), on the shipped charts of songs 121 (0x03000230: 12 bars of
 * 2.4 s, 480 units a bar) and 503 (0x03000234: 24 bars of 1.6 s, then 8 of 1.4545 s).
 */
public class ChartTest {
    static void load(int levelId, int difficulty) {
        for (int i = 0; i < Masks.levelIds.length; i++) {
            if (Masks.levelIds[i] == levelId) {
                GameFlow.targetIndex = i;
            }
        }
        GameFlow.difficulty = (byte) difficulty;
        RhythmGame.scoreBase = 0;
        RhythmGame.loadChart();
    }

    @Test
    public void sectionsLongNotesSegmentsAndEndMarker() throws Exception {
        // One track of three difficulties: the note sections follow the tempo section (33 bytes).
        int[] offsets = {33, 33 + 141, 33 + 141 + 261};
        for (int d = 0; d < 3; d++) {
            RhythmGame.readChartHeader((byte) 0, (byte) d, Strings.openStream(0x03000230));
            assertEquals(2 + 4 * 4, RhythmGame.dataOffset);
            assertEquals(offsets[d], RhythmGame.extraOffset);
        }

        load(121, 0);
        assertEquals(480, RhythmGame.ticksPerBar);
        assertEquals(12 + 4, RhythmGame.barCount);
        // The Easy list ends at its marker: 20 note rows, none of the Medium notes after it.
        assertEquals(20, RhythmGame.noteCount);
        assertEquals(0, RhythmGame.gridFlags[0][26] | RhythmGame.gridFlags[1][28]);
        // The long note in lane 1 at row 48 (360 units = 9 rows): a head, then 8 sustain rows.
        assertEquals(1 | 4, RhythmGame.gridFlags[1][48]);
        for (int row = 49; row <= 56; row++) {
            assertEquals(2 | 4, RhythmGame.gridFlags[1][row]);
        }
        assertEquals(0, RhythmGame.gridFlags[1][57]);
        // 50 a head, and 360 * 50 / 960 = 18 for each of the two long notes.
        assertEquals(20 * 50 + 2 * 18, RhythmGame.scoreBase);
        // Three fever segments; the first covers rows 24-47: its first head 0x30, the last 0x10.
        assertEquals(3, RhythmGame.segmentCount);
        assertEquals(0x31, RhythmGame.gridFlags[0][24]);
        assertEquals(0x21, RhythmGame.gridFlags[2][30]);
        assertEquals(0x11, RhythmGame.gridFlags[2][42]);
    }

    @Test
    public void tempoTableTurnsTimeIntoRows() throws Exception {
        load(503, 0);
        assertEquals(1600000, RhythmGame.durationTable[0]);
        assertEquals(1454545, RhythmGame.durationTable[1]);
        assertEquals(24 * 1600, RhythmGame.tableStart[24]);
        assertEquals((24 * 1600000 + 1454545) / 1000, RhythmGame.tableStart[25]);

        // 727 ms into the song is 5 rows of a 1.6 s bar; 727 ms into bar 24 is 6 rows of 1.4545 s.
        RhythmGame.phase = 0;
        RhythmGame.timeCursor = 0;
        RhythmGame.advanceScroll(727);
        assertEquals(5, RhythmGame.gridPos);
        RhythmGame.timeCursor = RhythmGame.tableStart[24];
        RhythmGame.advanceScroll(727);
        assertEquals(24 * 12 + 6, RhythmGame.gridPos);
        assertEquals(0, RhythmGame.phase);

        // A row into the second padding bar after the chart's 32 the song ends (phase 1), the row
        // held at the start of that bar.
        RhythmGame.timeCursor = RhythmGame.tableStart[33];
        RhythmGame.advanceScroll(500);
        assertEquals(33 * 12, RhythmGame.gridPos);
        assertEquals(1, RhythmGame.phase);
    }
}
