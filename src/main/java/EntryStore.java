/**
 * Title/body entries for the paged viewer of state 20 (DetailViewer), which nothing enters.
 */
public class EntryStore {
    public static EntryStore[] entries;
    public static int entryCount;
    public String title;
    public String body;
}
