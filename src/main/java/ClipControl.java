/**
 * Clip and clear helpers over Graphics.currentGraphics.
 */
public class ClipControl {
    // Saved clip rectangles, four ints each.
    private static int[] stack = new int[32];
    private static int depth = 0;

    /** Sets the clip to the whole screen. */
    public static void resetClip() {
        Graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
    }

    /** Fills the whole screen with rgb, within the current clip. */
    public static void clear(int rgb) {
        Graphics.setColor(rgb);
        Graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
    }

    /** Clears to the menu background colour. */
    public static void clearScreen() {
        clear(1516846);
    }

    public static void pushClip() {
        javax.microedition.lcdui.Graphics g = Graphics.currentGraphics;
        stack[depth++] = g.getClipX();
        stack[depth++] = g.getClipY();
        stack[depth++] = g.getClipWidth();
        stack[depth++] = g.getClipHeight();
    }

    public static void popClip() {
        depth -= 4;
        Graphics.setClip(stack[depth], stack[depth + 1], stack[depth + 2], stack[depth + 3]);
    }

    public static void saveClip() {
        pushClip();
    }

    public static void restoreClip() {
        popClip();
    }
}
