import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Turns key codes into the action bits the game tests, once per frame in update. A bit is held
 * while its key is down (isHeld) and pressed only on the frame after it went down (isPressed).
 * Presses are latched until the next update, so a key pressed and released between two frames
 * still counts. Also draws the soft keys: select on the left, back or pause on the right.
 */
public class ActionHandler {
    // Action bits of the soft keys and the back key.
    private static final int SELECT = 0x400000;
    private static final int BACK = 0x800000 | 0x200000;
    private static final int CLEAR = 0x200000;

    // Bits of the keys 0-9, then * and #: three keys per lane (with LEFT, FIRE, RIGHT), fever
    // (with DOWN), the About key combination (1 1 0 4 3 3) and the cheat keys.
    private static final int[] DIGIT_BITS = {
        0x4000000 | 0x20000, 0x10000, 0x8000, 0x4000, 0x10000000 | 0x2000,
        0x8000000, 0x2000000, 0x400, 0x200, 0x1000, 0x80000, 0x100000
    };

    public static int leftKeyCode = -6;
    public static int rightKeyCode = -7;
    public static int backKeyCode = 8;
    // Soft-key labels are moved inwards from their corners by these.
    public static int leftKeyOffset, rightKeyOffset, leftKeyYOffset, rightKeyYOffset;
    /** With it, any key release lets go of every key. */
    public static boolean releaseAllKeys;
    /** Pairs of key codes: a key reported as the first of a pair is read as the second. */
    public static int[] keyTranslation = new int[0];
    public static char[] entryCharsPrimary, entryCharsSecondary, entryCharsTertiary;

    /** Bits ORed in here by the menus and touch code count as pressed at the next update. */
    public static int pendingFlags, pendingKeys, keyState;
    /** Number of presses this frame; 0 on a frame without a new press. */
    public static int frameCount;

    /** The soft key bits on offer, -1 when that key is off (see setSoftKeyMode). */
    public static int selectKey = -1, backKey = -1;
    /** Where the current touch started; a soft key fires only if the touch started on it. */
    public static int hoverX = -1000, hoverY = -1000;
    /** update's clock at the last soft-key press; that key looks pressed for a moment after. */
    public static int lastPressTime = -1000;
    public static int softKeyHeight = 16;
    /** Cells of one row: 0 select (arrow), 1 back, 2 pause. Both names hold the same sheet. */
    public static Sprite sheet, arrowImage;

    private static int held, pressed, pending, presses;
    private static int softKeyMode;
    private static boolean softkeyReverse;
    private static int highlight = -1;
    private static int time;

    /** From the canvas. */
    public static void keyPressed(int keyCode) {
        pressKey(mapKey(keyCode));
    }

    public static void keyReleased(int keyCode) {
        releaseKey(releaseAllKeys ? -1 : mapKey(keyCode));
    }

    private static int mapKey(int k) {
        for (int i = 0; i + 1 < keyTranslation.length; i += 2) {
            if (keyTranslation[i] == k) {
                k = keyTranslation[i + 1];
                break;
            }
        }
        if (k == leftKeyCode) {
            return softkeyReverse ? BACK : SELECT;
        }
        if (k == rightKeyCode) {
            return softkeyReverse ? SELECT : BACK;
        }
        // -8 is the usual clear key.
        if (k == backKeyCode || k == -8) {
            return CLEAR;
        }
        int bits = 0;
        if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) {
            bits = DIGIT_BITS[k - Canvas.KEY_NUM0];
        } else if (k == Canvas.KEY_STAR) {
            bits = DIGIT_BITS[10];
        } else if (k == Canvas.KEY_POUND) {
            bits = DIGIT_BITS[11];
        }
        switch (GameController.canvas.getGameAction(k)) {
            case Canvas.UP: return bits | 256;
            case Canvas.DOWN: return bits | 128;
            case Canvas.LEFT: return bits | 64;
            case Canvas.RIGHT: return bits | 32;
            case Canvas.FIRE: return bits | 16;
            default: return bits;
        }
    }

    /** Holds bits; those not already held become pressed at the next update. */
    public static synchronized void pressKey(int bits) {
        int fresh = bits & ~held;
        if (fresh != 0) {
            pending |= fresh;
            presses++;
        }
        held |= bits;
    }

    /** Lets go of bits; a press not yet seen by update still counts. */
    public static synchronized void releaseKey(int bits) {
        held &= ~bits;
    }

    /** Drops bits from held, pressed and pending input alike (-1: everything). */
    public static synchronized void release(int mask) {
        held &= ~mask;
        pressed &= ~mask;
        pending &= ~mask;
        pendingFlags &= ~mask;
        pendingKeys &= ~mask;
        keyState &= ~mask;
    }

    public static void releaseKeys(int mask) {
        release(mask);
    }

    /** Presses bits for one frame, the next one. */
    public static synchronized void queueAction(int bits) {
        pending |= bits;
        presses++;
    }

    public static void triggerKey(int bits) {
        queueAction(bits);
    }

    public static void triggerAction(int bits) {
        queueAction(bits);
    }

    public static boolean isHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return isHeld(mask);
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean wasPressed(int mask) {
        return isPressed(mask);
    }

    /** Makes this frame's input current: latched presses, the ORed-in bits, soft keys touched. */
    public static synchronized void update(int delta) {
        time += delta;
        if (sheet == null) {
            buildSheet();
        }
        int injected = pendingFlags | pendingKeys | keyState;
        pendingFlags = pendingKeys = keyState = 0;
        if (injected != 0) {
            presses++;
        }
        if (TouchInput.justPressed) {
            hoverX = TouchInput.lastX;
            hoverY = TouchInput.lastY;
        }
        if (TouchInput.justReleased) {
            int side = softKeyAt(hoverX, hoverY);
            if (side != -1 && side == softKeyAt(TouchInput.lastX, TouchInput.lastY)) {
                injected |= side == selectSide() ? SELECT : BACK;
            }
            hoverX = hoverY = -1000;
        }
        pressed = pending | injected;
        pending = 0;
        frameCount = presses;
        presses = 0;
        if ((pressed & (SELECT | BACK)) != 0) {
            highlight = (pressed & SELECT) != 0 ? selectSide() : 1 - selectSide();
            lastPressTime = time;
        }
    }

    /**
     * Mode bits: 1 select, 4 select on a screen that changes a setting in place, 2 back, 8 pause
     * (in play). 0 shows no soft key.
     */
    public static void setSoftKeyMode(int mode) {
        softKeyMode = mode;
        selectKey = (mode & 5) != 0 ? SELECT : -1;
        backKey = (mode & 2) != 0 ? 0x800000 : -1;
    }

    public static void setActive(int mode) {
        setSoftKeyMode(mode);
    }

    public static void setCue(int mode) {
        setSoftKeyMode(mode);
    }

    public static void setSoftKeys(int mode) {
        setSoftKeyMode(mode);
    }

    /** Shows the soft key on that side (0 left, 1 right) as pressed; -1 none. */
    public static void setHighlight(int side) {
        highlight = side;
    }

    public static void setSlot(int side) {
        setHighlight(side);
    }

    /** Swaps the two soft keys: select on the right, back on the left. */
    public static void setSoftkeyReverse(boolean reverse) {
        softkeyReverse = reverse;
    }

    private static int selectSide() {
        return softkeyReverse ? 1 : 0;
    }

    /** The sheet cell shown on side 0 (left) or 1 (right), or -1. */
    private static int cellAt(int side) {
        if (side == selectSide()) {
            return (softKeyMode & 5) != 0 ? 0 : -1;
        }
        return (softKeyMode & 2) != 0 ? 1 : (softKeyMode & 8) != 0 ? 2 : -1;
    }

    private static int keyX(int side) {
        return side == 0 ? leftKeyOffset : GameController.screenWidth - softKeyHeight - rightKeyOffset;
    }

    private static int keyY(int side) {
        return GameController.screenHeight - softKeyHeight - (side == 0 ? leftKeyYOffset : rightKeyYOffset);
    }

    /** The side whose shown soft key contains x,y, or -1. */
    private static int softKeyAt(int x, int y) {
        for (int side = 0; side < 2; side++) {
            if (cellAt(side) != -1 && x >= keyX(side) && x < keyX(side) + softKeyHeight
                    && y >= keyY(side) && y < keyY(side) + softKeyHeight) {
                return side;
            }
        }
        return -1;
    }

    /** Draws the shown soft keys on top of the frame; a key just pressed sits 1 px lower. */
    public static void draw() {
        if (sheet == null) {
            return;
        }
        for (int side = 0; side < 2; side++) {
            int cell = cellAt(side);
            if (cell != -1) {
                int down = side == highlight && time - lastPressTime < 200 ? 1 : 0;
                sheet.drawRegion(cell * softKeyHeight, 0, softKeyHeight, softKeyHeight, 0,
                        keyX(side), keyY(side) + down, 20);
            }
        }
    }

    /** Three square cells on a dark ground: an arrow to the right, the same mirrored, two bars. */
    private static void buildSheet() {
        int s = softKeyHeight;
        int[] rgb = new int[3 * s * s];
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < 3 * s; x++) {
                int cell = x / s;
                int cx = cell == 1 ? s - 1 - x % s : x % s;
                boolean on;
                if (cell == 2) {
                    on = y >= 4 && y < s - 4 && (cx >= 4 && cx < 7 || cx >= s - 7 && cx < s - 4);
                } else {
                    // narrows from full height at the left to a point at the right
                    int t = cx - 4;
                    on = t >= 0 && t < s - 8 && Math.abs(2 * y - s + 1) <= s - 8 - t;
                }
                rgb[y * 3 * s + x] = on ? 0xFFFFFFFF : 0xA0000000;
            }
        }
        sheet = new Sprite(Image.createRGBImage(rgb, 3 * s, s, true));
        arrowImage = sheet;
    }
}
