/**
 * Holds static sound-cache state set once by a static initializer from two application properties:
 * the disable switch and the maximum song count. init then sets cacheEnabled back to false, so
 * checkCache takes its disabled branch unless cacheEnabled is set to true somewhere else. indexOf
 * searches the cachedIds array, clearCache drops every array, and refreshCache is the hook that
 * the instance supplies.
 */
public abstract class MediaCache {

    public static int cacheCount;
    public static int[] cachedIds;
    public static int[] cachedSizes;
    public static int[] cachedSlots;
    public static int maxSongs;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static boolean initialized = false;
    public static String cacheInfo = "";
    public static boolean cacheEnabled = false;
    public static String cacheStatus = "";
    private static MediaCache instance = null;

    static {
        init();
    }

    private static void init() {
        // When GameController.midlet is still null at class load, every field keeps its default
        // and caching stays off.
        if (GameController.midlet == null) {
            return;
        }

        cacheEnabled = !TextUtil.parseBoolean(GameController.getProperty("Glu-Disable-Cache", "false"));
        if (cacheEnabled) {
            try {
                // A missing or non-numeric value falls back to 40.
                maxSongs = Integer.parseInt(GameController.getProperty("Glu-SoundCache-MaxSongs", "40"));
            } catch (Exception e) {
                maxSongs = 40;
            }
            cacheEnabled = false; // caching stays switched off even when allowed by the settings
        }
    }

    public static int indexOf(int id) {
        // The count is checked before the array is read, so indexOf returns -1 without touching
        // cachedIds while cacheCount is zero, as it is after clearCache.
        if (cacheCount == 0) {
            return -1;
        }

        for (int i = 0; i < cachedIds.length; i++) {
            if (id == cachedIds[i]) {
                return i;
            }
        }

        return -1;
    }

    public abstract void refreshCache();

    public static void checkCache() {
        if (cacheEnabled) {
            try {
                // Only devices that implement the FileConnection API (JSR 75) define this
                // property, so a null value means the cache cannot work.
                String fileVersion = System.getProperty("microedition.io.file.FileConnection.version");
                if (fileVersion == null) {
                    cacheStatus = "Cache libraries not present";
                    cacheEnabled = false;
                } else {
                    instance.refreshCache();
                }
            } catch (Exception e) {
                cacheStatus = "Cant query cache libs. - disabled";
                cacheEnabled = false;
            }
        } else {
            // This text is set whenever cacheEnabled is false, also when init or an earlier
            // failure switched it off.
            cacheStatus = "Cache disabled via JAD";
        }
    }

    public static void clearCacheState() {
    }

    public static void onCacheHit(int id) {
    }

    public static void clearCache() {
        cacheCount = 0;
        cachedIds = null;
        cachedSizes = null;
        cachedSlots = null;
    }
}
