import java.util.Random;

public class ThreadUtil {
    private static Random random = new Random();

    /** Sleeps ms milliseconds; an interrupt just ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the callers carry on either way
        }
    }

    /** Random int from lo (inclusive) to hi (exclusive). */
    public static int nextInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }
}
