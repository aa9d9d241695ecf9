/*
 * Turns pointer callbacks into per-frame touch state, swipe keys and touch-region actions.
 * pointerPressed, handleRelease and pointerDragged record positions and set pending flags, after
 * discarding input while a forced orientation or canvas size does not match. update is called once
 * per frame: it turns the pending flags into one-frame justPressed and justReleased, feeds one
 * queued swipe key to ActionHandler per call, and hit-tests the regions from front to back.
 * processDrag converts drags into key codes queued in pendingEvents.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TouchInput {
    /**
     * pointerX and pointerY follow every callback, while lastX and lastY copy them only in update,
     * so a difference between them tells update that the pointer moved.
     */
    public static int lastX, lastY, pointerX, pointerY;
    public static boolean justPressed, justReleased, held;
    /**
     * The pending flags are set by the callbacks and cleared by update once it has seen them;
     * pointerDown is the live finger state that update copies into held.
     */
    private static boolean pressPending, releasePending, pointerDown;
    private static Hashtable listeners = new Hashtable();
    /**
     * Each element is an Object[] of TouchRegion; later groups, and later entries within a group,
     * are treated as lying on top.
     */
    private static Vector regions = new Vector(0, 1);
    public static long lastInputTime = 0;

    public static int dragStartX = 0;
    public static int dragStartY = 0;
    private static long pressTime;
    private static int pressX;
    private static int pressY;
    private static int lastDragX;
    private static int lastDragY;
    /**
     * Integer key codes queued by processDrag and passed to ActionHandler.triggerKey one per
     * update; a new press clears the queue.
     */
    private static Vector pendingEvents = new Vector(20);
    public static boolean swipeFired = false;

    /**
     * pendingEvents, regions, idleTime and the drag fields are not touched here.
     */
    public static void reset() {
        lastX = pointerX = 0;
        lastY = pointerY = 0;
        justReleased = justPressed = held = pointerDown = pressPending = releasePending = false;

    }

    public static final void pointerPressed(int x, int y) {
        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            lastInputTime = System.currentTimeMillis();

        }

        // idleTime restarts on every press, even one that the checks below discard.
        idleTime = 0;
        // Input is ignored while the canvas shape disagrees with the forced orientation; a square
        // canvas counts as wrong for both orientations.
        if (GameController.forcedOrientation != null) {
            if ((GameController.forcedOrientation.equals("landscape") && GameController.canvas.getHeight() >= GameController.canvas.getWidth())
                    || (GameController.forcedOrientation.equals("portrait") && GameController.canvas.getHeight() <= GameController.canvas.getWidth())) {
                return;
            }
        }

        if (GameController.forcedCanvasSize != null
                && (GameController.screenWidth != GameController.forcedCanvasSize[0] || GameController.screenHeight != GameController.forcedCanvasSize[1])) {
            return;
        }

        // A press while swipe keys are still queued only cancels them and is not recorded.
        if (pendingEvents.size() > 0) {
            pendingEvents.removeAllElements();
            return;
        }

        logEvent("pointerPressed", x, y);

        TouchInput.pointerX = x;
        TouchInput.pointerY = y;
        pointerDown = true;
        pressPending = true;

        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            dragStartX = TouchInput.pointerX;
            dragStartY = TouchInput.pointerY;

        }

        // The time and point of the press are the origin from which processDrag measures swipe
        // distance and speed.
        pressTime = System.currentTimeMillis();

        pressX = x;
        pressY = y;
        lastDragX = x;
        lastDragY = y;

    }

    public static final void pointerReleased(int x, int y) {

        // In game state with drawnNotes false, releases are dropped here; handleRelease itself has
        // no such check.
        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            return;

        }

        handleRelease(x, y);

    }

    public static final void handleRelease(int x, int y) {

        // Clearing swipeFired lets the next gesture fire one horizontal swipe again.
        swipeFired = false;

        // While swipe keys are still queued the release is not passed on as an event, but the
        // finger is up all the same.
        if (pendingEvents.size() > 0) {
            pointerDown = false;
            return;
        }

        if (GameController.forcedOrientation != null) {
            if ((GameController.forcedOrientation.equals("landscape") && GameController.canvas.getHeight() >= GameController.canvas.getWidth())
                    || (GameController.forcedOrientation.equals("portrait") && GameController.canvas.getHeight() <= GameController.canvas.getWidth())) {
                return;
            }
        }

        if (GameController.forcedCanvasSize != null
                && (GameController.screenWidth != GameController.forcedCanvasSize[0] || GameController.screenHeight != GameController.forcedCanvasSize[1])) {
            return;
        }

        logEvent("pointerReleased", x, y);

        pointerX = x;
        pointerY = y;
        pointerDown = false;
        releasePending = true;

        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            dragStartX = -1;

            dragStartY = -1;

        }

    }

    public static final void pointerDragged(int x, int y) {

        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            lastInputTime = System.currentTimeMillis();

        }

        if (GameController.forcedOrientation != null) {
            if ((GameController.forcedOrientation.equals("landscape") && GameController.canvas.getHeight() >= GameController.canvas.getWidth())
                    || (GameController.forcedOrientation.equals("portrait") && GameController.canvas.getHeight() <= GameController.canvas.getWidth())) {
                return;
            }
        }

        if (GameController.forcedCanvasSize != null
                && (GameController.screenWidth != GameController.forcedCanvasSize[0] || GameController.screenHeight != GameController.forcedCanvasSize[1])) {
            return;
        }

        logEvent("pointerDragged", x, y);

        pointerX = x;
        pointerY = y;
        processDrag();
    }

    /**
     * Acts only after the pointer has moved 20 pixels on some axis since the last handled step.
     * Distance and speed are measured from the press, so a long vertical drag queues a new batch
     * of keys at each further 20-pixel step.
     */
    public static final void processDrag() {

        // we have moved at least 20 pixels?
        if (Math.abs(pointerX - lastDragX) < 20 && Math.abs(pointerY - lastDragY) < 20) {
            return;
        }

        lastDragX = pointerX;
        lastDragY = pointerY;

        int totalDx = pointerX - pressX;
        int totalDy = pointerY - pressY;
        int dt = (int) (System.currentTimeMillis() - pressTime);

        if (dt < 1) {
            dt = 1;
        }

        boolean horizontal = false;
        boolean vertical = false;

        int vxPixelsPerSecond = 0;
        int vyPixelsPerSecond = 0;

        // An axis counts only once the drag is more than 100 pixels from the press point.
        if (totalDx > 100 || totalDx < -100) {
            horizontal = true;
            vxPixelsPerSecond = totalDx * 1000 / dt;
        }

        if (totalDy > 100 || totalDy < -100) {
            vertical = true;
            vyPixelsPerSecond = totalDy * 1000 / dt;
        }

        if (!horizontal && !vertical) {
            return;
        }

        int absVx = Math.abs(vxPixelsPerSecond);
        int absVy = Math.abs(vyPixelsPerSecond);

        // One key per 200 pixels per second, at least one: 150 pixels down in 250 ms gives 600
        // px/s and three 256 keys.
        int hinputcount = absVx / 200;
        int vinputcount = absVy / 200;

        if (hinputcount < 1) {
            hinputcount = 1;
        }

        if (vinputcount < 1) {
            vinputcount = 1;
        }

        // State 20 allows both axes, 52 only horizontal swipes and 50 neither; any other state
        // returns before the drag origin below is moved.
        switch (StateMachine.state) {
        case 20:
            break;

        case 50:
            horizontal = false;
            vertical = false;
            break;

        case 52:
            vertical = false;
            break;

        default:
            return;
        }

        // Horizontal wins when both axes qualify and queues one key per gesture, 64 for a
        // rightward drag and 32 for a leftward one; vertical drags queue the counted keys, 256
        // downward and 128 upward.
        if (horizontal) {
            if (!swipeFired) {
                swipeFired = true;
                if (totalDx > 0) {
                    pendingEvents.addElement(new Integer(64));
                } else {
                    pendingEvents.addElement(new Integer(32));
                }
            }
        } else if (vertical) {
            if (totalDy > 0) {
                for (int i = 0; i < vinputcount; i++) {
                    pendingEvents.addElement(new Integer(256));
                }
            } else {
                for (int i = 0; i < vinputcount; i++) {
                    pendingEvents.addElement(new Integer(128));
                }
            }
        }

        if (StateMachine.isInGameState() && !RhythmGame.drawnNotes) {

            dragStartX = pointerX;

            dragStartY = pointerY;

        }

    }

    /** 每幀更新'justPressed', 'justReleased'以及region. */
    public static final void update(int ticks) {

        justPressed = pressPending;
        justReleased = releasePending;
        // idleTime grows by ticks until it reaches GameController.touchDelayTime, so it can end up
        // to one tick's worth above it.
        if ((idleTime < GameController.touchDelayTime)) {
            idleTime += ticks;
        }

        // The queue is drained before the early return, so queued keys keep flowing while the
        // pointer is still.
        if (pendingEvents.size() > 0) {
            ActionHandler.triggerKey(((Integer) (pendingEvents.elementAt(0))).intValue());
            pendingEvents.removeElementAt(0);
        }

        if (!justPressed && !justReleased && lastX == pointerX && lastY == pointerY && held == pointerDown) {
            return;
        }

        // Clearing the pending flags here keeps justPressed and justReleased true for one update
        // only.
        pressPending = false;
        releasePending = false;

        lastX = pointerX;
        lastY = pointerY;

        held = pointerDown;

        // we need to sort through the regions backwards as they may overlap
        TouchRegion tr;
        Object[] curGroup;
        int len;

        boolean blocked = false;

        boolean hit = false;
        // test regions in reverse order
        for (int i = regions.size() - 1; i >= 0; i--) {
            curGroup = (Object[]) regions.elementAt(i);
            len = curGroup.length;
            for (int j = len - 1; j >= 0; j--) {
                tr = (TouchRegion) curGroup[j];
                // Once a region is hit, blocked makes every region tested after it miss, so only
                // the topmost region under the pointer gets the press or release.
                hit = (!blocked && TouchRegion.contains(tr, lastX, lastY));
                if (hit) {
                    blocked = true; // only the front-most region receives the event
                }
                // setPressed runs for every region, so regions that were not hit are told they are
                // up.
                TouchRegion.setPressed(tr, hit && held);
                if (justPressed && hit) // press event
                {
                    TouchRegion.dispatchAction(tr, 0);

                }
                if (justReleased && hit) // release event
                {
                    TouchRegion.dispatchAction(tr, 1);

                }

            }
        }

        return;
    }

    private static void logEvent(String name, int x, int y) {
    }

    /**
     * Ticks since the last press, counted by update.
     */
    public static int idleTime;

    /**
     * Receives press (0) and release (1) events from regions with action type 1, through
     * TouchRegion.dispatchAction.
     */
    public static final void onRegionEvent(TouchRegion touchRegion, int eventType, int eventId) {
    }

}
