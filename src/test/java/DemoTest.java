import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The demo that the refused licence leads to with the shipped JAD: the splash banner, the
 * main menu's demo rows, the demo song through to its result, and the soft-key dialog opened by the
 * demo row, a song the demo does not have and exit.
 */
public class DemoTest {
    @Test
    public void demoPlaysItsSongAndEachDialogLeadsToTheUpsellOrBack() throws Exception {
        GameRunner.start(true);
        GameRunner.waitState(4);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(33);
        GameRunner.key(GameRunner.FIRE);

        // Splash: the demo banner is drawn over the second frame only.
        GameRunner.waitState(14);
        assertFalse(drawnAtTop());
        GameRunner.waitFor("splash frame 2", () -> StateMachine.frameProgress == 2, 5000);
        assertTrue(drawnAtTop());

        // Main menu: the demo rows come first.
        GameRunner.waitState(18);
        String demoRow = StateMachine.messageArgs[3];
        assertEquals(Arrays.asList(demoRow, Strings.getString(570360157)), Arrays.asList(ListMenu.items).subList(0, 2));

        // The demo row: option 2 returns to the main menu, option 1 leads to the upsell.
        GameRunner.choose(demoRow);
        assertSoftKeyDialog();
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_2);
        GameRunner.waitState(18);
        GameRunner.choose(demoRow);
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_1);
        GameRunner.waitState(39);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);

        // The demo song list is the complete list; a song past itemCount opens the dialog, whose
        // option 2 returns to the list.
        GameRunner.choose(Strings.getString(570360157));
        GameRunner.waitState(50);
        assertEquals(LevelManager.loadLevels(Strings.openStream(50332073), false).length, LevelManager.levels.length);
        GameRunner.key(GameRunner.DOWN);
        assertEquals(MenuHandler.itemCount, ExpandableList.cursor);
        GameRunner.key(GameRunner.FIRE);
        assertSoftKeyDialog();
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_2);
        GameRunner.waitState(50);

        // The demo song plays through to its result, then back to the list.
        GameRunner.key(GameRunner.UP);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.startSong();
        GameRunner.playNotes(false, Integer.MAX_VALUE);
        GameRunner.waitFor("the result", () -> {
            if (StateMachine.state == 106) {
                GameRunner.key(GameRunner.FIRE);
            }
            return StateMachine.state == 105;
        }, 30000);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);

        // Exit: yes opens the dialog, whose option 2 ends the MIDlet.
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);
        GameRunner.choose(Strings.getString(570360282));
        GameRunner.waitState(33);
        GameRunner.choose(Strings.getString(570360199));
        assertSoftKeyDialog();
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_2);
        GameRunner.waitFor("the MIDlet to end", GameRunner::ended, 5000);
    }

    @Test
    public void tallScreenListsOnlyTheDemoSongs() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("tall").toFile();
        String out = GameRunner.runChild(home, DemoTest.class);
        assertTrue(out, out.contains("five songs listed"));
    }

    /** Child JVM: on a tall screen, the demo's song list shows its five songs and no more after moving up. */
    public static void main(String[] args) throws Exception {
        System.setProperty("game.screen", "240 400");
        GameRunner.start(true);
        GameRunner.toMainMenu();
        GameRunner.choose(Strings.getString(570360157));
        GameRunner.waitState(50);
        assertTrue(ExpandableList.countVisibleRows(0) > 5);
        for (int i = 0; i < 4; i++) {
            GameRunner.key(GameRunner.DOWN);
        }
        GameRunner.key(GameRunner.UP);
        // The first song and the four locked ones after it.
        assertEquals(5, ExpandableList.visibleItems);
        String shown = GameRunner.screenText();
        assertEquals(shown, 4, Arrays.stream(shown.split("\n")).filter(ExpandableList.lockedLabel::equals).count());
        System.out.println("five songs listed");
    }

    /** Paints a frame as the canvas does; true if anything but white lies in its top 30 rows. */
    private static boolean drawnAtTop() {
        Image img = GameRunner.paintImage();
        int[] rgb = new int[img.getWidth() * 30];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), 30);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    private static void assertSoftKeyDialog() throws Exception {
        GameRunner.waitFor("the soft-key dialog", () -> StateMachine.state == 33
                && Arrays.asList(ListMenu.items).equals(Arrays.asList(MenuHandler.SOFT_KEY_OPTION_1, MenuHandler.SOFT_KEY_OPTION_2)), 5000);
        assertEquals(MenuHandler.SOFT_KEY_MENU_STRING, ListMenu.subtitle);
    }
}
