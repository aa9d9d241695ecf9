import static org.junit.Assert.*;

import org.junit.Test;

/** The awards gallery (18 -> 53 -> 52), browsed left and right by keys and swipes. */
public class AwardsGalleryTest {
    /** Waits for the carousel to settle on award i and checks that its text is the one shown. */
    static void shows(final int i) throws Exception {
        GameRunner.waitFor("award " + i, new GameRunner.Condition() {
            public boolean holds() {
                return OptionMenu.pendingAction == 0 && OptionMenu.selectedIndex == i;
            }
        }, 5000);
        // Without the complete song list, award 10 reads another text.
        String text = Strings.getString(i == 10 ? 570360221 : 570360082 + i);
        assertEquals(text, new String(ListMenu.wrappedLines[0]));
    }

    @Test
    public void galleryBrowsesLeftAndRight() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        GameRunner.choose(Strings.getString(570360310));
        GameRunner.waitState(52);
        assertEquals(Strings.getString(570360310), OptionMenu.optionTitle);
        assertEquals(16, OptionMenu.optionCount);
        shows(0);
        GameRunner.key(GameRunner.RIGHT);
        shows(1);
        GameRunner.key(GameRunner.LEFT);
        shows(0);
        GameRunner.key(GameRunner.LEFT);
        shows(15);

        // A held key steps once per move, again and again, and stops when let go.
        GHERO6.gameCanvas.keyPressed(GameRunner.RIGHT);
        GameRunner.waitFor("three steps", new GameRunner.Condition() {
            public boolean holds() {
                return OptionMenu.selectedIndex == 2;
            }
        }, 5000);
        GHERO6.gameCanvas.keyReleased(GameRunner.RIGHT);
        Thread.sleep(500);
        int at = OptionMenu.selectedIndex;
        shows(at);
        Thread.sleep(500);
        assertEquals(at, OptionMenu.selectedIndex);

        // A swipe to the left shows the next award, one to the right the previous.
        swipe(150, 30);
        shows((at + 1) % 16);
        swipe(30, 150);
        shows(at);

        // A finger lifted while the swipe's step is still queued is up all the same.
        GHERO6.gameCanvas.pointerPressed(150, 100);
        Thread.sleep(30);
        synchronized (GameController.midlet) {
            GHERO6.gameCanvas.pointerDragged(30, 100);
            GHERO6.gameCanvas.pointerReleased(30, 100);
        }
        shows((at + 1) % 16);
        assertFalse(TouchInput.held);

        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);
        assertFalse(OptionMenu.active);
    }

    static void swipe(int fromX, int toX) throws Exception {
        GHERO6.gameCanvas.pointerPressed(fromX, 100);
        Thread.sleep(30);
        GHERO6.gameCanvas.pointerDragged((fromX + toX) / 2, 100);
        Thread.sleep(30);
        GHERO6.gameCanvas.pointerDragged(toX, 100);
        Thread.sleep(30);
        GHERO6.gameCanvas.pointerReleased(toX, 100);
    }
}
