/**
 * Three countdown slots (ids 0 to 2) advanced by tick. A one-shot timer stops when it fires; a
 * repeating one reloads its period.
 */
public class Timer {
    private static int[] remaining = new int[3];
    private static int[] period = new int[3];
    private static boolean[] running = new boolean[3];

    /** One-shot: fires once after ms. */
    public static void start(int id, int ms) {
        remaining[id] = ms;
        period[id] = 0;
        running[id] = true;
    }

    /** Fires every ms until restarted with start. */
    public static void startRepeating(int id, int ms) {
        start(id, ms);
        period[id] = ms;
    }

    /** Advances timer id by delta ms; true when it fires on this tick. A stopped timer gives false. */
    public static boolean tick(int id, int delta) {
        if (!running[id]) {
            return false;
        }
        remaining[id] -= delta;
        if (remaining[id] > 0) {
            return false;
        }
        if (period[id] > 0) {
            remaining[id] += period[id];
        } else {
            running[id] = false;
        }
        return true;
    }

    public static boolean isRunning(int id) {
        return running[id];
    }
}
