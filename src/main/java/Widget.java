/**
 * A rectangle of the current layout, handed out by Engine.getWidget. A widget the layout does not
 * have is invisible and empty.
 */
public class Widget {
    private int x, y, width, height;
    private boolean visible;

    public Widget(int x, int y, int width, int height, boolean visible) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The content fills the widget, so its height is the widget's. */
    public int getContentHeight() {
        return height;
    }
}
