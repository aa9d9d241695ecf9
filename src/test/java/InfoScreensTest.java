import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Help (25) and its pages (26), difficulty info (29, 30), more (61), song-list info (28) and about (27). */
public class InfoScreensTest {
    static String s(int id) {
        return Strings.getString(id);
    }

    /** The controls page text with the key names in its five places. */
    static String controls(String... keys) {
        String text = s(570360302);
        for (int i = 0; i < keys.length; i++) {
            assertTrue(text.indexOf("%" + i) >= 0);
            text = text.replace("%" + i, keys[i]);
        }
        assertTrue(text.indexOf('%') < 0);
        return text;
    }

    /** Opens the page of the row text from the open list, checks that it shows body under the row's text, and goes back. */
    static void page(String row, int list, String body) throws Exception {
        GameRunner.choose(row);
        GameRunner.waitFor("the page " + row, new GameRunner.Condition() {
            public boolean holds() {
                return TextViewer.active;
            }
        }, 20000);
        assertEquals(row, TextViewer.title);
        assertEquals(body, TextViewer.text);
        assertTrue(TextViewer.textRuns[1].length > 0);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(list);
        assertEquals(row, ListMenu.getSelectedItem());
    }

    @Test
    public void helpPagesDifficultyInfoSongInfoAndAbout() throws Exception {
        GameRunner.startFull();
        GameRunner.toMainMenu();
        GameRunner.choose(s(570360300));
        GameRunner.waitState(61);
        assertArrayEquals(new String[] {s(570360208), s(570360135), s(570360158)}, ListMenu.items);

        GameRunner.choose(s(570360208));
        GameRunner.waitState(25);
        assertEquals(s(570360208), ListMenu.title);
        // The online row needs GameController.initialized, which nothing sets.
        assertArrayEquals(new String[] {s(570360226), s(570360098), s(570360140), s(570360329), s(570360210)},
                ListMenu.items);
        // Controls: the five default key names from the string table fill the page.
        page(s(570360226), 25, controls(s(570360129), s(570360320), s(570360151), s(570360311), s(570360116)));
        page(s(570360098), 25, s(570360099));
        page(s(570360329), 25, s(570360125));
        page(s(570360210), 25, s(570360195));

        GameRunner.choose(s(570360140));
        GameRunner.waitState(29);
        int[] names = {570360180, 570360253, 570360268, 570360324};
        int[] titles = {570360181, 570360309, 570360225, 570360205};
        int[] bodies = {570360278, 570360138, 570360314, 570360159};
        for (int i = 0; i < 4; i++) {
            page(s(names[i]), 29, s(titles[i]) + "\n\n" + s(bodies[i]));
        }
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(25);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(61);

        page(s(570360135), 61, s(570360149));
        GameRunner.choose(s(570360158));
        GameRunner.waitState(27);
        assertEquals(s(570360158), TextViewer.title);
        assertTrue(TextViewer.text.indexOf("\nv" + GameController.version + "\n" + s(570360261) + s(570360161)) > 0);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(61);
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);
    }

    /** Child JVM: a start with the JAD's control table and the complete song list; prints "info pages checked" when all hold. */
    public static void main(String[] props) throws Exception {
        GameRunner.startFull(props);
        GameRunner.toMainMenu();
        GameRunner.choose(s(570360300));
        GameRunner.waitState(61);
        page(s(570360135), 61, s(570360259));
        GameRunner.choose(s(570360208));
        GameRunner.waitState(25);
        page(s(570360329), 25, s(570360118));
        page(s(570360226), 25, controls("4", "5", "6", "8", "Star"));
        System.out.println("info pages checked");
    }

    @Test
    public void controlTableAndCompleteSongListFromTheJad() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("info").toFile();
        String out = GameRunner.runChild(home, InfoScreensTest.class,
                "Glu-Control-Table: 4~5~6~8~Star", "Glu-Complete-Songlist: true");
        assertTrue(out, out.contains("info pages checked"));
    }
}
