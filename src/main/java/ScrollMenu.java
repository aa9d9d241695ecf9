/**
 * Shows a score table one category at a time from EntryLoader.entries, with a header for the
 * player's name and score, an info line, and rows made of rank label, name and value. open reads
 * list widget 11 and calls openAt, which stores the padded geometry, loads the current category
 * through setItems, and builds the rank labels once. update scrolls the rows by keys or drag and
 * cycles categories with wrap-around, reloading each through setItems. draw places header, info
 * line, arrows and rows by layout widget positions. curCategory is static, so the last category
 * viewed is kept across openings.
 */
public class ScrollMenu {
  public static boolean active;
  // Written by EntryLoader (game-total row) and ListMenu.drawTitle.
  public static int gameEntryIndex, titleWidth;
  /**
   * labels holds rank prefixes "#01 " to "#10 " and is built once; draw indexes it by row number.
   */
  public static String[] labels, strNames;
  public static int[] iValues;
  public static Font font;
  public static String smTitle;
  public static int smX, smY, smWidth, smHeight;
  /**
   * curCategory indexes EntryLoader.entries and wraps within catCount.
   */
  public static int visibleItems, startItem, itemCount, curCategory;
  public static int catCount, reservedValue, smPointerX, smPointerY;
  public static boolean pointerDown;
  public static String sname, svalue, category;
  public static String infoLine1, infoLine2;
  public static int reservedState;

  public static void init() {
  }

  /**
   * Needs font and smHeight to be set first, which openAt does. Rows fit smHeight divided by line
   * height plus 5; for example 200 / (15+5) gives 10 rows, capped at itemCount. Scrolling returns
   * to the top.
   */
  public static void setItems(String[] names, int[] values) {
    strNames = names;
    iValues = values;
    itemCount = strNames.length;
    visibleItems = smHeight / (font.getHeight() + 5);
    visibleItems = Math.min(visibleItems, itemCount);
    startItem = 0;
    sname = PlayerProfile.playerName;

    // A score of zero shows the same string in both header fields
    if (EntryLoader.entries[curCategory].playerScore == 0) {
      svalue = Strings.getString(570360190);
      category = Strings.getString(570360190) + " ";
    } else {
      category = EntryLoader.entries[curCategory].playerRank + " ";
      svalue = EntryLoader.entries[curCategory].playerScore + "";
    }

    infoLine1 = null;
    // The info line shows the locked label if the entry's level is locked; otherwise, including
    // when no level id matches, it shows the entry's name.
    int levelId = EntryLoader.entries[curCategory].id;
    int i = 0;
    while (i < LevelManager.levels.length) {
      if (levelId != LevelManager.levels[i].id) {
        i++;
        continue;
      }
      if (!LevelManager.levels[i].unlocked) {
        infoLine1 = Strings.getString(570360156);
      }
      break;
    }
    if (infoLine1 == null) {
      infoLine1 = EntryLoader.entries[curCategory].name;
    }

    MenuScreen.resetScrollers();
  }

  public static void open(String[] names, int[] values, String title, Font f) {
    Engine.loadLayout(50331915);
    Engine.setLayoutMode(Engine.modeLayout);
    Widget listWidget = Engine.getWidget(11);
    openAt(names, values, title, f, listWidget.getX(), listWidget.getY(), listWidget.getWidth(), listWidget.getHeight());
    Engine.setLayoutMode(Engine.modeNormal);
    LevelManager.updateUnlocks();
  }

  private static void openAt(String[] strs, int[] vals, String title, Font f, int x, int y, int width, int height) {
    MenuScreen.hideMenu();
    active = true;
    font = f;
    smTitle = title;
    smX = x + 10;
    smY = y;
    smWidth = width - 20;
    smHeight = height;
    setItems(EntryLoader.entries[curCategory].labels, EntryLoader.entries[curCategory].values);

    // For example, i = 0 gives "#01 " and i = 9 gives "#10 ".
    if (labels == null) {
      labels = new String[10];
      for (int i = 0; i < labels.length; i++) {
        labels[i] = i + 1 < 10 ? "#0" + (i + 1) : "#" + (i + 1);
        labels[i] = labels[i] + " ";
      }
    }

    // Creates ExpandableList's sprites if they do not exist yet.
    ExpandableList.init();
    MenuScreen.upEnabled = true;
    MenuScreen.downEnabled = true;
    infoLine2 = Strings.getString(0);
    LevelManager.updateUnlocks();
  }

  public static void update(int deltaMs) {
    if (!active) return;
    if (GameController.needsOrientationSwap()) return;

    Engine.tick(deltaMs);

    // Keys scroll the window one row, with startItem kept between 0 and itemCount - visibleItems.
    if (ActionHandler.isPressed(256)) {
      startItem--;
      startItem = Math.max(0, startItem);
      ListMenu.playMoveSound();
    } else if (ActionHandler.isPressed(128)) {
      startItem++;
      startItem = Math.min(startItem, itemCount - visibleItems);
      ListMenu.playMoveSound();
    }

    // Changing category wraps: going back from 0 lands on catCount - 1, and going forward past the
    // end lands on 0.
    if (ActionHandler.isPressed(64)) {
      curCategory--;
      if (curCategory < 0) curCategory = catCount - 1;
      setItems(EntryLoader.entries[curCategory].labels, EntryLoader.entries[curCategory].values);
      ListMenu.playMoveSound();
    } else if (ActionHandler.isPressed(32)) {
      curCategory++;
      if (curCategory >= catCount) curCategory = 0;
      setItems(EntryLoader.entries[curCategory].labels, EntryLoader.entries[curCategory].values);
      ListMenu.playMoveSound();
    }

    if (TouchInput.justPressed) {
      if (MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, smX, smY, smWidth, smHeight)) {
        smPointerX = TouchInput.lastX;
        smPointerY = TouchInput.lastY;
        pointerDown = true;
      } else {
        pointerDown = false;
      }
    } else if (TouchInput.held && pointerDown && visibleItems != itemCount) {
      int dy = TouchInput.lastY - smPointerY;
      if (Math.abs(dy) > font.getHeight()) {
        if (dy > 0) {
          startItem--;
          startItem = Math.max(0, startItem);
        } else {
          startItem++;
          startItem = Math.min(startItem, itemCount - visibleItems);
        }
        smPointerY += (dy / Math.abs(dy)) * font.getHeight();
      }
    }
  }

  public static void draw() {
    if (!active) return;

    int cursorY = smY;
    int paddedWidth = smWidth >> 1;
    int anchor = 17;
    int lineHeight = font.getHeight();
    ClipControl.resetClip();
    ClipControl.clear(1516846);
    Engine.drawLayout();
    ListMenu.drawTitle(smTitle);
    if (visibleItems == itemCount) {
      cursorY += (((smHeight - (smTitle != null ? lineHeight : 0)) - ((visibleItems - 1) * (lineHeight + 5))) >> 1);
    }
    int infoY = 0;
    int titleHeight = 0;
    Widget w = Engine.getWidget(16);
    if (w.isVisible()) {
      int lineY = w.getY();
      StateMachine.titleFont.drawString(sname, smX, lineY, 20);
      StateMachine.titleFont.drawString(svalue, smX + smWidth, lineY, 24);
    }
    Widget infoWidget = Engine.getWidget(10);
    if (infoWidget.isVisible()) {
      // infoY ends up holding the y of the info line. The two arrow buttons below reuse it, and
      // it stays 0 when widget 10 is hidden.
      infoY = infoWidget.getY() + (StateMachine.titleFont.getHeight() / 2);
      MenuScreen.scrollLeft.drawScrollingText(infoLine1, infoWidget.getX(), infoY, infoWidget.getWidth(), StateMachine.titleFont, 3);
    }
    Widget arrowUpWidget = Engine.getWidget(14);
    if (arrowUpWidget.isVisible()) {
      MenuScreen.buttonUp.setPosition(arrowUpWidget.getX() + (arrowUpWidget.getWidth() / 2), infoY);
    }
    Widget arrowDownWidget = Engine.getWidget(15);
    if (arrowDownWidget.isVisible()) {
      MenuScreen.buttonDown.setPosition(arrowDownWidget.getX() + (arrowDownWidget.getWidth() / 2), infoY);
    }
    Widget catWidget = Engine.getWidget(18);
    if (catWidget.isVisible()) {
      int textY = catWidget.getY();
      StateMachine.titleFont.drawText("#" + category, smX, textY);
    }
    Widget listWidget = Engine.getWidget(11);
    if (listWidget.isVisible()) {
      // smX and smWidth are reset to list widget 11's geometry here, and the next frame's header
      // uses those values.
      smX = listWidget.getX();
      int itemY = listWidget.getY();
      smWidth = listWidget.getWidth();
      int textWidth = 0;
      for (int row = startItem; row < startItem + visibleItems; row++) {
        StateMachine.valueFont.drawText(labels[row], smX, itemY);
        int labelWidth = StateMachine.valueFont.stringWidth(labels[row]);
        font.drawString(strNames[row], smX + labelWidth, itemY, 20);
        StateMachine.valueFont.drawString(iValues[row] + "", smX + smWidth, itemY, 24);
        itemY += lineHeight;
        if (row != startItem + visibleItems - 1) {
          itemY += 5;
        }
      }
      if (strNames == null || strNames.length == 0) {
        font.drawString(infoLine2, GameController.halfWidth, itemY, 17);
      }
      // The slider gets a percentage; for example, startItem 5 with 20 items and 10 visible gives
      // 5*100/10 = 50.
      if (itemCount > visibleItems) {
        MenuScreen.drawSlider((startItem * 100) / (itemCount - visibleItems));
      }
    }
  }

  /**
   * Passing x - 10 and width + 20 cancels openAt's 10-pixel inset on each side, so the padded area
   * matches what open produced.
   */
  public static void relayout() {
    if (!active) return;
    Engine.reloadLayout();
    Engine.setLayoutMode(Engine.modeLayout);
    Widget listWidget = Engine.getWidget(11);
    Engine.setLayoutMode(Engine.modeNormal);
    openAt(EntryLoader.entries[curCategory].labels, EntryLoader.entries[curCategory].values, smTitle, font, listWidget.getX() - 10, listWidget.getY(), listWidget.getWidth() + 20, listWidget.getHeight());
  }
}
