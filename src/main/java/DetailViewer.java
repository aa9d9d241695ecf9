/**
 * Viewer for one EntryStore entry (state 20, which nothing enters): total entries, the one shown
 * and the one to start at. The page is a TextViewer page with the title above the body.
 */
public class DetailViewer {
    public static int total;
    public static int index;
    public static int startIndex;

    public static void open(String title, String body, String header, Font font) {
        TextViewer.open(title + "\n\n" + body, header, font, 20);
    }
}
