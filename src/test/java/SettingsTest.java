import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Settings (22) and volume (54) kept in record 0 across a restart, reset progress
 * (33 -> 24) clearing records 0, 1 and 7, and the fallback on a corrupt settings record. Each
 * start is a child JVM sharing one home, so its record stores outlive it.
 */
public class SettingsTest {
    static String s(int id) {
        return Strings.getString(id);
    }

    @Test
    public void volumeKeptAcrossRestartResetClearsRecordsCorruptSettingsFallBack() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("settings").toFile();
        String[] steps = {"volume", "reset", "afterReset", "corrupt"};
        for (int i = 0; i < steps.length; i++) {
            String out = GameRunner.runChild(home, SettingsTest.class, steps[i]);
            assertTrue(out, out.contains("passed " + steps[i]));
        }
    }

    @Test
    public void settingsRecordRoundTripAndDefaultsWithoutRecord() throws Exception {
        GameRunner.startFull();
        GameRunner.waitState(4);
        Actions.optionEnabled = true;
        Actions.volume = 20;
        Prefs.storedName = "Ann";
        GameController.saveSettings();
        assertEquals(512, Resources.read(0, 1).length);
        Actions.optionEnabled = false;
        Actions.volume = 0;
        Prefs.storedName = "";
        GameController.loadSettings();
        assertTrue(Actions.optionEnabled);
        assertEquals(20, Actions.volume);
        assertEquals(20, GameFlow.musicVolume);
        assertEquals("Ann", Prefs.storedName);

        Resources.delete(0);
        GameController.loadSettings();
        assertFalse(Actions.optionEnabled);
        assertEquals(70, Actions.volume);
    }

    /** Child JVM: one start of the game, then the step named by args[0]. */
    public static void main(String[] args) throws Exception {
        String step = args[0];
        GameRunner.startFull();
        GameRunner.waitFor("the boot to pass state 3", new GameRunner.Condition() {
            public boolean holds() {
                return StateMachine.state > 3;
            }
        }, 20000);
        // The language is asked only while record 7 holds none.
        assertEquals(step.equals("volume") || step.equals("afterReset"), StateMachine.state == 4);
        GameRunner.toMainMenu();
        if (step.equals("volume")) {
            // Volume 40% from the settings menu; record 0 is written when settings are left by back.
            GameRunner.choose(s(570360178));
            GameRunner.waitState(22);
            GameRunner.choose(ListMenu.items[0]);
            GameRunner.waitState(54);
            GameRunner.choose(s(570360171));
            GameRunner.waitState(22);
            assertEquals(s(570360323) + ": " + s(570360171), ListMenu.items[0]);
            assertFalse(Resources.exists(0));
            GameRunner.key(GameRunner.RSK);
            GameRunner.waitState(18);
            assertEquals(512, Resources.read(0, 1).length);
        } else if (step.equals("reset")) {
            // The saved volume is read back at the start and shown in the settings menu.
            assertEquals(40, Actions.volume);
            GameRunner.choose(s(570360178));
            GameRunner.waitState(22);
            assertEquals(s(570360323) + ": " + s(570360171), ListMenu.items[0]);
            PlayerProfile.gamesPlayed = 5;
            PlayerProfile.save();
            GameRunner.choose(s(570360260));
            GameRunner.waitState(33);
            assertEquals(s(570360173), ListMenu.title + "|" + ListMenu.subtitle);
            GameRunner.choose(s(570360199));
            GameRunner.waitState(22);
            assertFalse(Resources.exists(0));
            assertFalse(Resources.exists(7));
            PlayerProfile.load(false);
            assertEquals(0, PlayerProfile.gamesPlayed);
        } else if (step.equals("afterReset")) {
            assertEquals(70, Actions.volume);
            // A record cut short after the volume byte: the name is missing.
            Resources.write(0, 1, new byte[] {1, 40});
        } else {
            // loadSettings drops the unreadable record and takes the defaults.
            assertEquals(70, Actions.volume);
            assertEquals(70, GameFlow.musicVolume);
            assertFalse(Actions.optionEnabled);
            assertFalse(Resources.exists(0));
        }
        System.out.println("passed " + step);
    }
}
