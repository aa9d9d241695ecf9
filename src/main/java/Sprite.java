import javax.microedition.lcdui.Image;

/**
 * A rectangular region of one lcdui Image. Every draw goes through drawRegion on
 * Graphics.currentGraphics; transforms are the MIDP TRANS_* values (2 mirrors X, 1 mirrors Y,
 * 4 swaps the axes, as SpriteAnimator composes them).
 */
public class Sprite {
    private Image image;
    private int regionX, regionY, width, height;

    /** The whole image. */
    public Sprite(Image img) {
        image = img;
        width = img.getWidth();
        height = img.getHeight();
    }

    /** A part of src; x and y are relative to src's own region. */
    public Sprite(Sprite src, int x, int y, int w, int h) {
        image = src.image;
        regionX = src.regionX + x;
        regionY = src.regionY + y;
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Draws the part sx,sy,w,h of this region (relative to it) anchored at x,y. */
    public void drawRegion(int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        Graphics.currentGraphics.drawRegion(image, regionX + sx, regionY + sy, w, h, transform, x, y, anchor);
    }

    /** The whole region with an lcdui anchor and a transform. */
    public void drawAt(int x, int y, int anchor, int transform) {
        drawRegion(0, 0, width, height, transform, x, y, anchor);
    }

    public void drawAnchored(int x, int y, int anchor, int transform) {
        drawAt(x, y, anchor, transform);
    }

    public void drawAt(int x, int y, int anchor) {
        drawAt(x, y, anchor, 0);
    }

    public void drawTile(int x, int y, int anchor) {
        drawAt(x, y, anchor, 0);
    }

    /** x is the left edge and y the vertical middle (a text line's centre): VCENTER | LEFT. */
    public void drawAt(int x, int y) {
        drawAt(x, y, 6, 0);
    }

    /** Top-left at x,y; SpriteAnimator has already moved x,y for its flips. */
    public void draw(int x, int y, int transform) {
        drawAt(x, y, 20, transform);
    }

    /** Top-left at x,y. */
    public void draw(int x, int y) {
        drawAt(x, y, 20, 0);
    }

    public void paintAt(int x, int y) {
        draw(x, y);
    }
}
