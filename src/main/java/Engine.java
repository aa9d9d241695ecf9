/**
 * Screen-layout engine. One layout is current at a time; its widgets are rectangles computed in
 * code from the screen size. state also carries the hand-over of a soft-key select or back to the
 * next screen: open() stores it as state 4, StateMachine delivers it once and sets -1, and the next
 * screen's loadLayout makes the layout idle again (state 1).
 */
public class Engine {
    // Indices into the int[] rectangles filled by getArea and its other names.
    public static final int rectX = 0, rectY = 1, rectW = 2, rectH = 3, rectWidth = 2, rectHeight = 3, rectSize = 4;
    public static final int boxX = 0, boxY = 1, boxWidth = 2, boxHeight = 3, layoutLength = 4;
    public static final int modeNormal = 0, modeLayout = 1, modeMeasure = 1;
    // Widget ids shared by the layouts: the title bar, the content area and the slider box.
    public static final int areaTitle = 1, areaContent = 2, contentWidget = 2, areaSlider = 12;

    // Rows {widget id, x, y, width, height} in percent of the screen, one table per layout id
    // from 0x03000104 (50331908) to 0x0300010B (50331915).
    private static final int[][][] LAYOUTS = {
        // 0x03000104 main menu: rows only, no title
        { {2, 0, 25, 100, 63} },
        // 0x03000105 lists, dialogs, text pages and name entry
        { {1, 0, 6, 100, 8}, {2, 0, 16, 100, 72} },
        // 0x03000106 song list
        { {1, 0, 6, 100, 8}, {2, 4, 16, 92, 70} },
        // 0x03000107 not used by any screen
        { },
        // 0x03000108 loading: title block 8 above the progress bar 7
        { {1, 0, 6, 100, 8}, {8, 10, 16, 80, 8}, {7, 0, 78, 100, 8} },
        // 0x03000109 results: header 8, caption band 13, spacer 9, result lines
        { {1, 0, 6, 100, 8}, {8, 0, 20, 100, 6}, {13, 0, 28, 100, 14}, {9, 0, 44, 100, 4}, {2, 8, 50, 84, 30} },
        // 0x0300010A gallery: current 6 (20 while moving), neighbours 10 8 | 9 11, incoming 19,
        // cursors 16 and 17 beside the counter 13, label text 5
        { {1, 0, 6, 100, 8}, {6, 36, 28, 28, 22}, {20, 36, 28, 28, 22}, {8, 14, 31, 18, 16}, {10, -6, 31, 14, 16},
          {9, 68, 31, 18, 16}, {11, 92, 31, 14, 16}, {19, -30, 31, 14, 16}, {16, 28, 53, 10, 8}, {17, 62, 53, 10, 8},
          {13, 0, 54, 100, 6}, {5, 0, 64, 100, 24} },
        // 0x0300010B rankings: name line 16, info line 10 with arrows 14 and 15, category 18,
        // list 11 and slider box 12
        { {1, 0, 6, 100, 8}, {16, 5, 16, 90, 6}, {10, 10, 23, 80, 6}, {14, 0, 23, 10, 6}, {15, 90, 23, 10, 6},
          {18, 5, 30, 90, 6}, {11, 5, 37, 82, 50}, {12, 90, 40, 8, 44} }
    };

    private static final Widget NONE = new Widget(0, 0, 0, 0, false);
    private static int[][] rows = {};
    private static Widget[] widgets = {};

    /** True while the current layout has no widgets; LoadingScreen then draws its own title. */
    public static boolean noLayout;
    // 0 or 1 idle (1 takes input), 5 carousel move, 4 hand-over ready, -1 hand-over delivered.
    public static int state;
    // Direction of the carousel move: 4 forward, 2 back.
    public static int pendingKey;
    // The input stored by StateMachine for the hand-over.
    public static boolean tapped, selected, back;
    public static final Engine menuInput = new Engine();

    private static final int MOVE_TIME = 200;
    private int elapsed;

    private Engine() {
    }

    public static void loadLayout(int layoutId) {
        int i = layoutId - 50331908;
        rows = i >= 0 && i < LAYOUTS.length ? LAYOUTS[i] : new int[0][];
        relayout();
        state = 1;
    }

    public static void setLayout(int layoutId) {
        loadLayout(layoutId);
    }

    /** Recomputes the current layout's widgets for the present screen size. */
    public static void relayout() {
        int w = GameController.screenWidth, h = GameController.screenHeight;
        widgets = new Widget[rows.length];
        for (int i = 0; i < rows.length; i++) {
            int[] r = rows[i];
            widgets[i] = new Widget(r[1] * w / 100, r[2] * h / 100, r[3] * w / 100, r[4] * h / 100, true);
        }
        noLayout = widgets.length == 0;
    }

    public static void reloadLayout() {
        relayout();
    }

    public static void refreshLayout() {
        relayout();
    }

    public static void update() {
        relayout();
    }

    /** Always a widget: one the layout lacks is invisible and empty. */
    public static Widget getWidget(int id) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == id) {
                return widgets[i];
            }
        }
        return NONE;
    }

    public static Widget widgetAt(int id) {
        return getWidget(id);
    }

    /** Copies widget id's rectangle into rect; false, with rect untouched, when it is absent. */
    public static boolean getArea(int id, int[] rect) {
        Widget wd = getWidget(id);
        if (!wd.isVisible()) {
            return false;
        }
        rect[rectX] = wd.getX();
        rect[rectY] = wd.getY();
        rect[rectW] = wd.getWidth();
        rect[rectH] = wd.getHeight();
        return true;
    }

    public static boolean getWidgetRect(int id, int[] rect) {
        return getArea(id, rect);
    }

    public static boolean readLayout(int key, int[] box) {
        return getArea(key, box);
    }

    /** Widgets are not animated, so measuring and normal mode read the same rectangles. */
    public static void setLayoutMode(int mode) {
    }

    public static void setMode(int mode) {
        setLayoutMode(mode);
    }

    /** Layouts have no intro or outro animation, so a frame has nothing to advance. */
    public static void update(int delta) {
    }

    public static void tick(int delta) {
        update(delta);
    }

    public static void handleInput(int delta) {
        update(delta);
    }

    public static void updateLayout(int delta) {
        update(delta);
    }

    /** The layout's furniture: a plain bar from the top of the screen behind the title area. */
    public static void drawLayout() {
        Widget t = getWidget(areaTitle);
        if (t.isVisible()) {
            javax.microedition.lcdui.Graphics g = Graphics.currentGraphics;
            int color = g.getColor();
            g.setColor(0x2B4656);
            g.fillRect(t.getX(), 0, t.getWidth(), t.getY() + t.getHeight());
            g.setColor(color);
        }
    }

    public static void paintFrame() {
        drawLayout();
    }

    public static void prepareLayout() {
        drawLayout();
    }

    public static void setState(int s) {
        state = s;
        menuInput.elapsed = 0;
    }

    /** Hands the stored select/back over: StateMachine delivers it on its next update. */
    public static void open() {
        state = 4;
    }

    /** Advances the carousel move; true once it has run its time. */
    public boolean poll(int delta) {
        elapsed += delta;
        return elapsed >= MOVE_TIME;
    }
}
