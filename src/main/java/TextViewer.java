/**
 * Shows wrapped text that the player scrolls line by line. open measures the content widget,
 * shrinks it to at most 4/5 of the screen width and 3/4 of its height while keeping it centred,
 * and passes it to openAt. openAt wraps the text into textRuns, where [0] holds the characters,
 * [1] the start of each line and [2] each line's length. update scrolls by pageStep on keys or by
 * drag, and draw renders the visible lines and shows the arrows only where more lines exist in
 * that direction.
 */
public class TextViewer {
  /**
   * For long texts pageStep is 1 plus the overflow divided by 35, capped at visibleItems. For
   * example, 100 lines with 10 visible give 90 / 35 + 1 = 3 lines per key press.
   */
  public static int pageStep = 1;
  public static boolean active;
  public static String text, title;
  public static Font font;
  public static int listX, listY, listWidth, listHeight;
  public static int visibleItems, startItem, itemCount;
  public static char[][] textRuns;
  public static int textAlign = -1;
  public static int pointerX, pointerY;
  public static boolean pointerDown;

  public static void init() {
  }

  public static void open(String text, String title, Font font, int align) {
    int[] rect = new int[Engine.rectSize];
    rect[Engine.rectX] = (GameController.screenWidth * 1) / 8;
    rect[Engine.rectY] = GameController.halfHeight >> 1;
    rect[Engine.rectW] = (GameController.screenWidth * 4) / 5;
    rect[Engine.rectH] = (GameController.screenHeight * 5) / 8;
    Engine.loadLayout(50331909);
    Engine.setLayoutMode(Engine.modeLayout);
    boolean b = Engine.getWidgetRect(Engine.contentWidget, rect);
    Engine.setLayoutMode(Engine.modeNormal);

    // An oversized rectangle shrinks around its centre; for example, a 220-pixel widget on a
    // 240-pixel screen becomes 192 wide and shifts right by 14.
    if (rect[Engine.rectW] > (GameController.screenWidth * 4) / 5) {
      rect[Engine.rectX] += (rect[Engine.rectW] - (GameController.screenWidth * 4) / 5) >> 1;
      rect[Engine.rectW] = (GameController.screenWidth * 4) / 5;
    }
    if (rect[Engine.rectH] > (GameController.screenHeight * 3) / 4) {
      rect[Engine.rectY] += (rect[Engine.rectH] - (GameController.screenHeight * 3) / 4) >> 1;
      rect[Engine.rectH] = (GameController.screenHeight * 3) / 4;
    }

    textAlign = align;
    openAt(text, title, font, rect[Engine.rectX], rect[Engine.rectY], rect[Engine.rectW], rect[Engine.rectH]);

    if (itemCount - visibleItems > 35) {
      pageStep = Math.min(visibleItems, ((itemCount - visibleItems) / 35) + 1);
    } else {
      pageStep = 1;
    }
  }

  public static void openAt(String text, String title, Font font, int x, int y, int width, int height) {
    MenuScreen.hideMenu();
    active = true;
    TextViewer.text = text;
    TextViewer.title = title;
    TextViewer.font = font;
    listX = x;
    listY = y;
    listWidth = width;
    listHeight = height;
    // itemCount is the number of wrapped lines, and visibleItems is how many whole font lines fit
    // the height, capped at itemCount.
    textRuns = TextViewer.font.wrapText(text, listWidth);
    itemCount = textRuns[1].length;
    visibleItems = listHeight / TextViewer.font.getHeight();
    visibleItems = Math.min(visibleItems, itemCount);
    startItem = 0;
    MenuScreen.leftEnabled = true;
    MenuScreen.rightEnabled = true;
  }

  public static void update(int deltaMs) {
    if (!active) return;
    if (GameController.needsOrientationSwap()) return;

    Engine.tick(deltaMs);

    // Keys move by pageStep and clamp to 0 and itemCount - visibleItems, which cannot go negative
    // because visibleItems is capped at itemCount.
    if (ActionHandler.isPressed(256)) {
      startItem -= pageStep;
      startItem = Math.max(0, startItem);
    } else if (ActionHandler.isPressed(128)) {
      startItem += pageStep;
      startItem = Math.min(startItem, itemCount - visibleItems);
    }

    if (TouchInput.justPressed) {
      if (MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, listX, listY, listWidth, listHeight)) {
        pointerX = TouchInput.lastX;
        pointerY = TouchInput.lastY;
        pointerDown = true;
      } else {
        pointerDown = false;
      }
    } else if (TouchInput.held && pointerDown && visibleItems != itemCount) {
      int dy = TouchInput.lastY - pointerY;
      if (Math.abs(dy) > font.getHeight()) {
        if (dy > 0) {
          startItem--;
          startItem = Math.max(0, startItem);
        } else {
          startItem++;
          startItem = Math.min(startItem, itemCount - visibleItems);
        }
        pointerY += (dy / Math.abs(dy)) * font.getHeight();
      }
    }
  }

  public static void draw() {
    if (!active) return;

    int cy = listY;
    int ih = font.getHeight();
    ClipControl.clear(1516846);
    Engine.drawLayout();
    ListMenu.drawTitle(title);

    int[] rect = new int[Engine.rectSize];
    boolean b = Engine.getWidgetRect(Engine.contentWidget, rect);
    if (!b) return;

    int curY = rect[Engine.rectY];

    char[] data = textRuns[0];
    char[] lineStarts = textRuns[1];
    char[] lineLengths = textRuns[2];

    // Both arrows are turned off at the start of each draw and turned on only when lines exist
    // above or below the window.
    MenuScreen.leftEnabled = false;
    MenuScreen.rightEnabled = false;

    int cx = listX + (listWidth >> 1);
    if (startItem != 0) {
      MenuScreen.leftEnabled = true;
      MenuScreen.buttonLeft.setPosition(cx, curY - (ih >> 1));
    }

    for (int i = startItem; i < startItem + visibleItems; i++) {
      // When textAlign's lowest bit is set, lines are anchored at the centre x, otherwise at
      // listX, and the list rectangle is passed to the font along with textAlign.
      font.drawChars(data, lineStarts[i], lineLengths[i], (textAlign & 1) == 1 ? cx : listX, curY, listX, listY, listWidth, listHeight, textAlign);
      curY += ih;
    }

    if (visibleItems < itemCount) {
      if (startItem + visibleItems != itemCount) {
        MenuScreen.rightEnabled = true;
        MenuScreen.buttonRight.setPosition(cx, curY + (ih >> 1));
      }
    }
  }

  /**
   * Keeps the text and the current pageStep, but openAt returns scrolling to the first line.
   */
  public static void relayout() {
    if (!active) return;
    int[] rect = new int[Engine.rectSize];
    rect[Engine.rectX] = (GameController.screenWidth * 1) / 8;
    rect[Engine.rectY] = GameController.halfHeight >> 1;
    rect[Engine.rectW] = (GameController.screenWidth * 4) / 5;
    rect[Engine.rectH] = (GameController.screenHeight * 5) / 8;
    Engine.reloadLayout();
    boolean b = Engine.getWidgetRect(Engine.contentWidget, rect);
    if (rect[Engine.rectW] > (GameController.screenWidth * 4) / 5) {
      rect[Engine.rectX] += (rect[Engine.rectW] - (GameController.screenWidth * 4) / 5) >> 1;
      rect[Engine.rectW] = (GameController.screenWidth * 4) / 5;
    }
    if (rect[Engine.rectH] > (GameController.screenHeight * 3) / 4) {
      rect[Engine.rectY] += (rect[Engine.rectH] - (GameController.screenHeight * 3) / 4) >> 1;
      rect[Engine.rectH] = (GameController.screenHeight * 3) / 4;
    }
    openAt(text, title, font, rect[Engine.rectX], rect[Engine.rectY], rect[Engine.rectW], rect[Engine.rectH]);
  }
}
