/**
 * Preferences of the song cache and the online add-on. The cache side mirrors MediaCache, which
 * keeps its cache switched off; storedName is kept in the settings record (GameController).
 */
public class Prefs {
    // Written and read by GameController.saveSettings/loadSettings; writeUTF needs a non-null.
    public static String storedName = "";
    public static String playerName = "";
    // The song cache: loaded when its listing is in, hasDataDir when a data folder is used.
    public static boolean loaded;
    public static boolean hasDataDir;
    // Cache status line, shown on the loading dots with cheats on.
    public static String debugInfo = "";
    public static boolean onlineEnabled;
    public static boolean profileReset;

    /** Before the level list loads: asks the cache for its state. */
    public static void sync() {
        MediaCache.checkCache();
        hasDataDir = MediaCache.cacheEnabled;
        debugInfo = MediaCache.cacheStatus;
    }

    public static void beforeLoad() {
        sync();
    }

    /** After the level list and profile load: takes over whether the cache listing is in. */
    public static void apply() {
        loaded = MediaCache.initialized;
    }

    public static void afterLoad() {
        apply();
    }

    /** Cache slot of a level's song, -1 when it is not cached. */
    public static int indexOf(int levelId) {
        return MediaCache.indexOf(levelId);
    }

    /** State 62 (clear name), which no menu row reaches; there is no separate store to open. */
    public static void openStore() {
    }

    /** Only called when onlineEnabled, which nothing sets; nothing is recorded. */
    public static void setLevel(int levelId) {
    }

    /** Only called when onlineEnabled, which nothing sets; nothing is pending. */
    public static void flush() {
    }
}
