import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Back from every menu screen returns to the screen it was opened from, with the row that
 * opened it selected again. The right soft key and the clear key both go back.
 */
public class BackTest {
    static String s(int id) {
        return Strings.getString(id);
    }

    /** Selects row, waits for state, goes back with key and checks the return to from, on row. */
    static void openAndBack(int row, int state, int key, int from) throws Exception {
        GameRunner.choose(s(row));
        GameRunner.waitState(state);
        GameRunner.key(key);
        GameRunner.waitState(from);
        assertEquals(s(row), ListMenu.getSelectedItem());
    }

    @Test
    public void backFromEveryMenuScreen() throws Exception {
        int rsk = GameRunner.RSK, clear = -8;
        GameRunner.startFull();
        GameRunner.toMainMenu();

        // Settings (22) and volume (54)
        GameRunner.choose(s(570360178));
        GameRunner.waitState(22);
        GameRunner.choose(ListMenu.items[0]);
        GameRunner.waitState(54);
        GameRunner.key(rsk);
        GameRunner.waitState(22);
        assertTrue(ListMenu.getSelectedItem().startsWith(s(570360323)));
        GameRunner.key(clear);
        GameRunner.waitState(18);
        assertEquals(s(570360178), ListMenu.getSelectedItem());

        // More (61): help (25) with a page (26) and difficulty info (29 -> 30), song info (28), about (27)
        GameRunner.choose(s(570360300));
        GameRunner.waitState(61);
        GameRunner.choose(s(570360208));
        GameRunner.waitState(25);
        openAndBack(570360098, 26, clear, 25);
        GameRunner.choose(s(570360140));
        GameRunner.waitState(29);
        openAndBack(570360268, 30, rsk, 29);
        GameRunner.key(rsk);
        GameRunner.waitState(25);
        assertEquals(s(570360140), ListMenu.getSelectedItem());
        GameRunner.key(rsk);
        GameRunner.waitState(61);
        assertEquals(s(570360208), ListMenu.getSelectedItem());
        openAndBack(570360135, 28, clear, 61);
        openAndBack(570360158, 27, rsk, 61);
        GameRunner.key(rsk);
        GameRunner.waitState(18);
        assertEquals(s(570360300), ListMenu.getSelectedItem());

        // Awards: loading (53) then the gallery (52)
        GameRunner.choose(s(570360310));
        GameRunner.waitState(52);
        GameRunner.key(rsk);
        GameRunner.waitState(18);
        assertEquals(s(570360310), ListMenu.getSelectedItem());
    }
}
