import javax.microedition.lcdui.Image;

/**
 * Static drawing wrapper. Everything is drawn to currentGraphics: the canvas Graphics during a
 * paint, or bufferGraphics while a frame is rendered into the back buffer.
 */
public class Graphics {
    // The lcdui anchor values.
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, TOP = 16;

    public static javax.microedition.lcdui.Graphics currentGraphics;
    public static Image bufferImage;
    public static javax.microedition.lcdui.Graphics bufferGraphics;

    public static void setGraphics(javax.microedition.lcdui.Graphics g) {
        currentGraphics = g;
    }

    public static void createBuffer(int w, int h) {
        bufferImage = Image.createImage(w, h);
        bufferGraphics = bufferImage.getGraphics();
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        currentGraphics.drawImage(img, x, y, anchor);
    }

    public static void setClip(int x, int y, int w, int h) {
        currentGraphics.setClip(x, y, w, h);
    }

    public static void setColor(int rgb) {
        currentGraphics.setColor(rgb);
    }

    public static void setColor(int r, int g, int b) {
        currentGraphics.setColor(r, g, b);
    }

    public static void fillRect(int x, int y, int w, int h) {
        currentGraphics.fillRect(x, y, w, h);
    }

    /** Draws with the current platform font. */
    public static void drawString(String s, int x, int y, int anchor) {
        currentGraphics.drawString(s, x, y, anchor);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        currentGraphics.drawLine(x1, y1, x2, y2);
    }
}
