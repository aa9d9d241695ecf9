/**
 * A circular or rectangular touch area and the action it takes when TouchInput.update hits it:
 * action type 0 drives an ActionHandler key, and type 1 forwards events to
 * TouchInput.onRegionEvent.
 */
public class TouchRegion {

    private int shape;

    private int actionType;

    private int targetId;

    private int x;

    private int y;

    private int width;

    private int size;

    private boolean pressed;

    public static void setPressed(TouchRegion region, boolean down) {
        region.pressed = down;
        // For action type 0 a hit holds the key down, and a miss releases it only if ActionHandler
        // reports it pressed.
        if (region.actionType == 0) {
            int id = region.targetId;
            if (down) {
                ActionHandler.pressKey(id);
            } else if (ActionHandler.isKeyPressed(id)) {
                ActionHandler.releaseKey(id);
            }
        }
    }

    public static boolean contains(TouchRegion region, int tx, int ty) {
        // For circles x and y are the centre and size is the squared radius, tested strictly: with
        // size 100, a point 10 pixels away misses.
        if (region.shape == 1) {
            int dx = tx - region.x;
            int dy = ty - region.y;
            return dx * dx + dy * dy < region.size;
        }
        // For rectangles size is the height, and the right and bottom edges are excluded.
        if (tx >= region.x && tx < region.x + region.width && ty >= region.y && ty < region.y + region.size) {
            return true;
        }
        return false;
    }

    public static void dispatchAction(TouchRegion region, int eventType) {
        switch (region.actionType) {
        case 0:
            if (eventType == 0) {
                ActionHandler.triggerKey(region.targetId);
            }
            break;
        case 1:
            TouchInput.onRegionEvent(region, eventType, region.targetId);
            break;
        }
    }
}
