import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * Career play by keys (18 -> 49 -> 50 -> 100 -> 101 -> 102 -> 103 -> 107 -> 106 -> 105 ->
 * 50), its result, awards and unlocks, kept in the profile across a restart; the level unlock
 * rules and the profile's level records.
 */
public class CareerTest {
    @Test
    public void careerPlayIsKeptAcrossRestart() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("career").toFile();
        String played = GameRunner.runChild(home, CareerTest.class, "play");
        assertTrue(played, played.contains("PLAYED "));
        String[] result = played.substring(played.indexOf("PLAYED ") + 7).trim().split("\\s+");
        String restored = GameRunner.runChild(home, CareerTest.class, "restart", result[0], result[1]);
        assertTrue(restored, restored.contains("RESTORED"));
    }

    static Level[] loadList(boolean complete) throws Exception {
        GameController.completeSonglist = complete;
        LevelManager.levels = LevelManager.loadLevels(Strings.openStream(complete ? 0x030001A9 : 0x0300016F), false);
        return LevelManager.levels;
    }

    @Test
    public void nextSongUnlocksAsTheLevelRulesSay() throws Exception {
        // Reduced list: a play unlocks the next locked start level once the songs before it back
        // to their group heading have a score.
        loadList(false);
        assertEquals(0, LevelManager.getNextLevelId(121));
        LevelManager.findLevelById(121).recordScore((byte) 0, 500, (byte) 3);
        assertEquals(131, LevelManager.getNextLevelId(121));
        LevelManager.findLevelById(131).unlocked = true;
        assertEquals(0, LevelManager.getNextLevelId(121));

        // Complete list: tier 0 is open; a tier opens once three songs of the tier before it have
        // a score.
        Level[] levels = loadList(true);
        LevelManager.updateUnlocks();
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + levels[i].id, levels[i].id < 200, levels[i].unlocked);
        }
        for (int i = 0; i < 3; i++) {
            levels[i].recordScore((byte) 1, 100, (byte) 1);
        }
        LevelManager.updateUnlocks();
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + levels[i].id, levels[i].id < 300, levels[i].unlocked);
        }
    }

    @Test
    public void levelRecordsRoundTrip() throws Exception {
        // A better score replaces the best with its stars; every scored play counts.
        Level[] levels = loadList(false);
        assertTrue(levels[1].recordScore((byte) 2, 900, (byte) 4));
        assertFalse(levels[1].recordScore((byte) 2, 800, (byte) 5));
        levels[1].unlocked = true;
        levels[3].recordScore((byte) 0, 700, (byte) 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LevelManager.saveProgress(new DataOutputStream(bytes));

        // Restored into a fresh list; a list without one of the saved ids skips its record whole.
        levels = loadList(false);
        LevelManager.levels = new Level[] {levels[0], levels[1], levels[3], levels[4]};
        assertTrue(LevelManager.restoreProgress(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(900, levels[1].scores[2]);
        assertEquals(4, levels[1].stars[2]);
        assertEquals(2, levels[1].playCount);
        assertTrue(levels[1].unlocked);
        assertEquals(700, levels[3].scores[0]);

        // A cut record fails the restore, which makes PlayerProfile.load start a fresh profile.
        byte[] cut = java.util.Arrays.copyOf(bytes.toByteArray(), 30);
        assertFalse(LevelManager.restoreProgress(new DataInputStream(new ByteArrayInputStream(cut))));

        // A level's field of index 6 is a text kept in its tags, as 0 to 3 are; the list loads.
        bytes.reset();
        DataOutputStream list = new DataOutputStream(bytes);
        list.writeShort(1);
        list.writeInt(121);
        list.writeShort(2 << 8);
        list.writeShort(0);
        list.writeUTF("Song");
        list.writeShort(6 << 8);
        list.writeUTF("Six");
        levels = LevelManager.loadLevels(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
        assertEquals("Song", levels[0].tags[0]);
    }

    /** Child JVM: "play" plays the first song on Easy; "restart" (score, awards) checks what was kept. */
    public static void main(String[] args) throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        GameRunner.toSongList(Strings.getString(570360279));
        if (args[0].equals("play")) {
            play();
        } else {
            restart(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        }
    }

    static void play() throws Exception {
        assertTrue(LevelManager.findLevelById(121).unlocked);
        assertFalse(LevelManager.findLevelById(131).unlocked);
        GameRunner.chooseSong(121);
        GameRunner.startSong();
        assertEquals(121, GameFlow.gameData.id);
        GameRunner.playNotes(false, Integer.MAX_VALUE);
        GameRunner.waitState(107);
        assertEquals(RhythmGame.noteCount, RhythmGame.goodHits);
        int score = RhythmGame.score;
        assertTrue(score > RhythmGame.scoreBase);

        // Paused on the song-done screen and resumed: the play counts once and its awards follow.
        GameRunner.key(PauseTest.BACK);
        GameRunner.waitState(32);
        GameRunner.key(PauseTest.BACK);
        GameRunner.waitState(107);
        assertEquals(1, PlayerProfile.gamesPlayed);

        // Awards earned by the play are shown one by one, then the result.
        GameRunner.waitState(106);
        int awards = PlayerProfile.unlockMask;
        assertTrue((awards & 1 << 13) != 0);
        for (int left = awards; left != 0; left &= left - 1) {
            final int award = Integer.numberOfTrailingZeros(left);
            final String text = Strings.getString(award == 10 ? 570360221 : 570360082 + award);
            GameRunner.waitFor("award " + award + " shown", new GameRunner.Condition() {
                public boolean holds() {
                    return StateMachine.state == 106 && OptionMenu.active && text.equals(OptionMenu.optionLabels[0]);
                }
            }, 5000);
            // The player reads the page before pressing on; one press leaves one page.
            Thread.sleep(500);
            GameRunner.key(GameRunner.FIRE);
        }
        GameRunner.waitState(105);
        String shown = GameRunner.screenText();
        assertTrue(shown, shown.contains(Strings.getString(570360160)));
        assertTrue(shown, shown.contains(Strings.getString(570360326) + "\n" + score + "\n"));
        assertTrue(RhythmGame.rankIndex >= 3);
        assertTrue(shown, shown.contains("\\" + RhythmGame.rankIndex + "\n"));
        assertTrue(shown, shown.contains("100% (" + RhythmGame.noteCount + "/" + RhythmGame.noteCount + ")"));

        // Back in the list the next song is open, the one after it still locked and not started.
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);
        assertEquals(score, LevelManager.findLevelById(121).scores[0]);
        assertTrue(LevelManager.findLevelById(131).unlocked);
        assertFalse(LevelManager.findLevelById(221).unlocked);
        GameRunner.chooseSong(221);
        Thread.sleep(1000);
        assertEquals(50, StateMachine.state);
        System.out.println("PLAYED " + score + " " + awards);
    }

    static void restart(int score, int awards) throws Exception {
        assertEquals(1, PlayerProfile.gamesPlayed);
        assertEquals(1, PlayerProfile.levelScores[0]);
        assertEquals(awards, PlayerProfile.unlockMask);
        Level first = LevelManager.findLevelById(121);
        assertEquals(score, first.scores[0]);
        assertEquals(1, first.playCount);
        assertTrue(LevelManager.findLevelById(131).unlocked);
        assertFalse(LevelManager.findLevelById(221).unlocked);

        // The awards gallery shows the awards earned in play as collected.
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(49);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);
        GameRunner.choose(Strings.getString(570360310));
        GameRunner.waitState(52);
        for (int i = 0; i < 16; i++) {
            assertEquals("award " + i, (awards & 1 << i) != 0, OptionMenu.optionFlags[i]);
        }
        System.out.println("RESTORED");
    }
}
