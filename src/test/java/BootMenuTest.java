import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Boot through the splash to the main menu, the language pick, the sound prompt and exit. */
public class BootMenuTest {
    static final int FIRE = GameRunner.FIRE;

    static String s(int id) {
        return Strings.getString(id);
    }

    /** Readable: a text of the table, not empty and not the mark of a missing id. */
    static void assertReadable(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            assertTrue("unreadable '" + texts[i] + "'", texts[i].trim().length() > 0 && !texts[i].startsWith("[21"));
        }
    }

    @Test
    public void firstBootPicksLanguageTurnsSoundOffRunsSplashToMenuAndExits() throws Exception {
        GameRunner.startFull();
        // No language stored yet: the boot asks (state 4); the pick is kept in record 7.
        GameRunner.waitState(4);
        assertArrayEquals(Strings.languageNames, ListMenu.items);
        assertReadable(ListMenu.items);
        GameRunner.key(FIRE);
        GameRunner.waitState(33);
        assertEquals(0, Strings.languageIndex);
        assertArrayEquals(new byte[] {0, 1}, Resources.read(7, 1));

        // The sound prompt: "Sound|Do you want sound on?" with Yes above No; No leaves sound off.
        assertEquals(s(570360131), ListMenu.title + "|" + ListMenu.subtitle);
        assertArrayEquals(new String[] {s(570360199), s(570360219)}, ListMenu.items);
        assertReadable(ListMenu.title, ListMenu.subtitle, s(570360199), s(570360219));
        GameRunner.choose(s(570360219));
        GameRunner.waitState(9);
        assertFalse(Actions.soundEnabled);

        // The logo, its reveal and the loading run by themselves up to the main menu.
        GameRunner.waitState(18);
        assertArrayEquals(new String[] {s(570360279), s(570360263), s(570360310), s(570360178), s(570360300), s(570360282)},
                ListMenu.items);
        assertReadable(ListMenu.items);

        // Back on the main menu asks to exit; No returns to the menu.
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(33);
        assertEquals(s(570360245), ListMenu.title + "|" + ListMenu.subtitle);
        GameRunner.choose(s(570360219));
        GameRunner.waitState(18);

        // The Exit row asks the same; Yes ends the MIDlet.
        GameRunner.choose(s(570360282));
        GameRunner.waitState(33);
        GameRunner.choose(s(570360199));
        GameRunner.waitFor("the MIDlet to end", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.ended();
            }
        }, 5000);
        assertEquals(42, StateMachine.state);
    }

    @Test
    public void soundPromptYesTurnsSoundOn() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("boot").toFile();
        String out = GameRunner.runChild(home, BootMenuTest.class);
        assertTrue(out, out.contains("sound on"));
    }

    /** Child JVM: answers Yes on the prompt (GameRunner.toMainMenu selects the first row). */
    public static void main(String[] args) throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        assertTrue(Actions.soundEnabled);
        assertFalse(Actions.vibrationEnabled);
        System.out.println("sound on");
    }
}
