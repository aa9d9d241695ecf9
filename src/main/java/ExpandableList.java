/**
 * Shows the list of levels and lets the player move a cursor through it, with an animated detail
 * band that opens under the selected row to show its score and stars. open and relayout read the
 * content widget's rectangle from a loaded layout and pass it to openAt. openAt builds per-level
 * unlock arrays from Prefs and Masks, limits the item count, and scrolls startItem until the
 * cursor is visible. Each frame, update applies key and touch input to cursor, startItem and the
 * animation fields, and draw paints from the same static state. All state is static and shared, so
 * openAt must have set font and the list rectangle before countVisibleRows, update or draw run.
 */
class ExpandableList {
  public static Sprite badgeSprite = null;
  public static SpriteAnimator tagSprite, openSprite, costSprite;
  /**
   * costOffset is half the cost sprite's bounds[4] plus 2. draw uses it as the gap between the
   * stars text and the cost sprite.
   */
  public static int costOffset = 0, animDuration = 0;
  /**
   * animDir is 1 after moving back, 2 after moving forward, and 0 once the band has fully opened;
   * draw uses it to decide on which side of the selected row the growing space appears. animTimer
   * counts milliseconds toward 200.
   */
  public static int cursor, expandHeight, animTimer, animDir;
  /**
   * markerSize comes from the open sprite's bounds[4] and sets the name indent. animHeight is the
   * full height of the detail band; it keeps 50 until openAt recomputes it.
   */
  public static int markerSize = 0, animHeight = 50;
  public static boolean active;
  public static String[] strNames;
  /**
   * Each array is indexed like LevelManager.levels and holds 0, 1 or 2.
   */
  public static int[] unlockState, unlockHint, unlockType;
  public static Font font;
  public static String title, lockedLabel;
  public static int listX, listY, listWidth, listHeight;
  /**
   * pointerLine is the row that draw found under the pointer. update consumes it on the next
   * frame; -1 means none.
   */
  public static int visibleItems, startItem, itemCount, pointerLine;
  public static int pointerX, pointerY;
  public static boolean pointerDown;

  /**
   * Each animator is created once. SpriteAnimator.bounds is read right after that sprite's own
   * computeBounds call, so each cached size belongs to the sprite just measured.
   */
  public static void init() {
    if (openSprite == null) {
      openSprite = new SpriteAnimator(3, 0);
      openSprite.setSequence(12);
      openSprite.setPosition(0, 0);
      openSprite.computeBounds();
      markerSize = SpriteAnimator.bounds[4];
    }
    if (tagSprite == null) {
      tagSprite = new SpriteAnimator(3, 0);
      tagSprite.setSequence(13);
    }
    if (costSprite == null) {
      costSprite = new SpriteAnimator(3, 0);
      costSprite.setSequence(15);
      costSprite.setPosition(0, 0);
      costSprite.computeBounds();
      costOffset = (SpriteAnimator.bounds[4] >> 1) + 2;
    }
  }

  /**
   * The screen-fraction rectangle is replaced by the content widget's geometry, which is measured
   * while the engine is in layout mode before normal mode is restored.
   */
  public static void open(String[] names, int[][] cfg, String title, Font font) {
    TouchInput.reset();
    int[] rect = new int[Engine.rectSize];
    rect[Engine.rectX] = 0;
    rect[Engine.rectY] = (GameController.screenHeight * 1) / 5;
    rect[Engine.rectW] = GameController.screenWidth - 10;
    rect[Engine.rectH] = ((GameController.screenHeight * 4) / 5) - ActionHandler.softKeyHeight;
    Engine.loadLayout(50331910);
    Engine.setLayoutMode(Engine.modeLayout);
    Widget listWidget = Engine.getWidget(Engine.contentWidget);
    rect[Engine.rectX] = listWidget.getX();
    rect[Engine.rectY] = listWidget.getY();
    rect[Engine.rectW] = listWidget.getWidth();
    rect[Engine.rectH] = listWidget.getHeight();
    Engine.setLayoutMode(Engine.modeNormal);
    openAt(names, title, font, rect[Engine.rectX], rect[Engine.rectY], rect[Engine.rectW], rect[Engine.rectH]);
  }

  public static void openAt(String[] strs, String title, Font f, int x, int y, int width, int height) {
    MenuScreen.hideMenu();
    active = true;
    unlockState = new int[LevelManager.levels.length];
    unlockType = new int[LevelManager.levels.length];
    unlockHint = new int[LevelManager.levels.length];

    // When prefs are loaded, a level whose id Prefs knows gets 2 in state stateByte 0, 7 or 2, and
    // 1 otherwise. Without prefs, the freshly allocated arrays stay all zero.
    if (Prefs.loaded) {
      int i = 0;
      while (i < unlockHint.length) {
        if (Prefs.indexOf(LevelManager.levels[i].id) != -1) {
          if (GameController.stateByte == 0 || GameController.stateByte == 7 || GameController.stateByte == 2) {
            unlockState[i] = 2;
            unlockHint[i] = 2;
          } else {
            unlockState[i] = 1;
            unlockHint[i] = 1;
          }
        } else {
          unlockState[i] = 0;
          unlockHint[i] = 0;
        }
        i++;
      }
    }

    int matchIndex = -1;
    int i = 0;
    // For each nonzero mask flag, every level with the same id gets type 2 or 1 depending on the
    // masked bits. unlockState is only raised from 0, so a value already set from Prefs is kept. A
    // level matched by several flags ends with the type of the last one.
    while (i < Masks.flags.length) {
      if (Masks.flags[i] != 0) {
        int j = 0;
        while (j < unlockType.length) {
          if (LevelManager.levels[j].id == Masks.ids[i]) {
            if ((Masks.flags[i] & 520093696) == 167772160) {
              if (unlockState[j] == 0) unlockState[j] = 2;
              unlockType[j] = 2;
            } else {
              if (unlockState[j] == 0) unlockState[j] = 1;
              unlockType[j] = 1;
            }
          }
          j++;
        }
      }
      i++;
    }

    ExpandableList.title = title;
    ExpandableList.font = f;
    listX = x;
    listY = y;
    listWidth = width;
    listHeight = height;

    init();
    itemCount = LevelManager.levels.length;
    // For example, a 16-pixel font and a spacing of 4 give 16*2+8+4 = 44 pixels for the fully open
    // band.
    animHeight = ExpandableList.font.getHeight() * 2 + 8 + GameController.menuItemSpacing;

    // The cursor is checked twice: first against all levels, then again after itemCount may shrink
    // to 5 when the song list is incomplete. A cursor at 7 in an incomplete list falls back to 0.
    if (cursor >= itemCount) {
      startItem = 0;
      cursor = 0;
    }

    if (!GameController.completeSonglist) {
      itemCount = 5;
    } else {
      itemCount = LevelManager.levels.length;
    }

    if (cursor >= itemCount) {
      startItem = 0;
      cursor = 0;
    }

    visibleItems = countVisibleRows(startItem);
    visibleItems = Math.min(visibleItems, itemCount);
    // startItem moves one row at a time toward the cursor, and the visible count is redone for
    // each new start, because rows with a link header take more height.
    while (cursor > startItem + visibleItems - 1 || cursor < startItem) {
      if (cursor > startItem + visibleItems - 1) {
        startItem++;
      } else {
        startItem--;
      }
      visibleItems = countVisibleRows(startItem);
      visibleItems = Math.min(visibleItems, itemCount);
    }

    // The band starts fully open, so a draw that comes before the first update shows it open.
    // update then recomputes it from animTimer.
    expandHeight = animHeight;
    pointerLine = -1;
    // The badge image is loaded only in the same three states that give Prefs-known levels
    // unlockState 2. Otherwise badgeSprite keeps whatever value it already had.
    if (GameController.initialized) {
      if (GameController.stateByte == 0 || GameController.stateByte == 7 || GameController.stateByte == 2) {
        badgeSprite = new Sprite(Strings.loadImage(33554871));
      }
    }
    lockedLabel = Strings.getString(570360156);
    LevelManager.updateUnlocks();
  }

  public static void update(int deltaMs) {
    if (!active) return;

    Engine.tick(deltaMs);

    // Key 512 marks every level as unlocked
    if (ActionHandler.isPressed(512)) {
      for (int i = 0; i < LevelManager.levels.length; i++) {
        LevelManager.levels[i].unlocked = true;
      }
    }

    // Moving back keeps the cursor inside the window by pulling startItem along. Zeroing
    // expandHeight and animTimer restarts the opening animation.
    if (ActionHandler.isPressed(256) && cursor > 0) {
      cursor--;
      if (cursor < startItem) {
        startItem--;
      }
      visibleItems = countVisibleRows(startItem);
      visibleItems = Math.min(visibleItems, itemCount);
      expandHeight = 0;
      animTimer = 0;
      animDir = 1;
      Actions.stop();
      ListMenu.playMoveSound();
      MenuScreen.resetScrollers();
    } else if (ActionHandler.isPressed(128) && cursor < itemCount - 1) {
      cursor++;
      if (cursor >= startItem + visibleItems) {
        startItem++;
        int remainder = countVisibleRows(startItem);
        startItem += visibleItems - remainder;
        visibleItems = remainder;
      }
      expandHeight = 0;
      animTimer = 0;
      animDir = 2;
      Actions.stop();
      ListMenu.playMoveSound();
      MenuScreen.resetScrollers();
    }

    // The soft keys switch to mode 3 for an unlocked selection and to mode 2 otherwise; the length
    // check guards the index.
    if (LevelManager.levels.length > 0 && LevelManager.levels[cursor].unlocked) {
      ActionHandler.setSoftKeyMode(3);
    } else {
      ActionHandler.setSoftKeyMode(2);
    }

    MenuScreen.leftEnabled = true;
    MenuScreen.rightEnabled = true;
    if (cursor == 0) MenuScreen.leftEnabled = false;
    if (cursor == itemCount - 1) MenuScreen.rightEnabled = false;

    // The timer can overshoot 200 by one frame's delta, which the clamp below absorbs. The animDir
    // check uses the previous frame's expandHeight.
    if (animTimer < 200) {
      animTimer += deltaMs;
    }
    if (expandHeight >= animHeight) {
      animDir = 0;
    }

    // The expansion follows the timer (0..200) in 10-bit fixed point
    int v = MathUtil.clamp(animTimer, 0, 200);
    expandHeight = MathUtil.interpolate(0, animHeight << 10, v) >> 10;

    // A row touched during draw becomes the cursor here. That row was drawn, so it is already
    // inside the window and startItem needs no change. The sound plays only when sfx and menu
    // sounds are both on.
    if (pointerLine >= 0) {
      cursor = pointerLine;
      pointerLine = -1;
      if (!GameController.noSfx) {
        if (StateMachine.menuSoundsOn) {
          Actions.stop();
          Actions.play(184549814, false);
        }
      }
      MenuScreen.resetScrollers();
    }

    // A fresh press inside the list records its position. A pending canvas tap without a fresh
    // press is cleared and turned into key 16.
    if (TouchInput.justPressed) {
      if (MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, listX, listY, listWidth, listHeight)) {
        pointerX = TouchInput.lastX;
        pointerY = TouchInput.lastY;
        pointerDown = true;
      } else {
        pointerDown = false;
      }
    } else if (GameController.canvas.tapPending) {
      GameController.canvas.tapPending = false;
      ActionHandler.pressKey(16);
    }
  }

  public static void draw() {
    if (!active) return;

    int[] rect = new int[Engine.rectSize];

    int cy = listY;
    int paddedWidth = listWidth >> 1;
    int ih = font.getHeight();
    ClipControl.resetClip();
    ClipControl.clear(1516846);
    Engine.drawLayout();
    ListMenu.drawTitle(title);

    if (visibleItems == itemCount) {
      cy += (((listHeight - (title != null ? ih : 0)) - ((visibleItems - 1) * (ih + 8 + GameController.menuItemSpacing))) >> 1);
    }

    int top = listY;

    // Rows start at the content widget's top, not at listY. Without the widget's rectangle, only
    // the background, layout and title get drawn.
    boolean b = Engine.getWidgetRect(Engine.contentWidget, rect);
    if (!b) return;

    int curY = rect[Engine.rectY];
    int nameX = markerSize + 2;

    for (int i = startItem; i < startItem + visibleItems; i++) {
      Level lv = LevelManager.levels[i];

      // With animDir 2 or 0, the two offsets add up to animHeight, so rows below stay put while
      // the selected row slides up as its band grows. With animHeight 44 and expandHeight 11, the
      // row sits 33 pixels low and the band is 11 tall.
      if (animDir == 2 || animDir == 0) {
        if (cursor == i) curY += animHeight - expandHeight;
        if (cursor + 1 == i) curY += expandHeight;
      }

      // A linked level gets a header line from tags[3], with "\"" shown as "???"; countVisibleRows
      // reserves the same header height.
      if (lv.hasLink) {
        String title = lv.tags[3];
        if (title.equals("\"")) title = "???";
        StateMachine.titleFont.drawString(title, GameController.halfWidth, curY, 17);
        curY += StateMachine.titleFont.getHeight();
      }

      if (cursor == i) {
        ListMenu.drawSeparators(listX + nameX, curY, listWidth - nameX, font);
      }

      openSprite.paintAt(listX, curY + (font.getHeight() / 2) - (markerSize / 2));

      if (unlockState[i] == 2) {
        if (badgeSprite != null) {
          badgeSprite.drawAt(listX, curY + (font.getHeight() / 2));
        }
      }

      // An unlocked level shows its name, which scrolls when selected and is clipped to the name
      // area otherwise. A locked level shows lockedLabel instead.
      if (lv.unlocked) {
        if (cursor == i) {
          MenuScreen.scrollLeft.drawScrollingText(lv.tags[0], listX + nameX, curY, listWidth - nameX, font, 20);
        } else {
          ClipControl.pushClip();
          Graphics.setClip(listX + nameX, curY, listWidth - nameX, font.getHeight());
          font.drawString(lv.tags[0], listX + nameX, curY, 20);
          ClipControl.popClip();
        }
      } else {
        font.drawString(lockedLabel, listX + nameX, curY, 20);
      }

      // A row under an active touch is stored in pointerLine for the next update. A fresh press on
      // the already selected row ORs bits into ActionHandler.keyState.
      if ((TouchInput.justPressed || TouchInput.justReleased || TouchInput.held) && MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, listX, curY, listWidth, font.getHeight())) {
        pointerLine = i;
        if (TouchInput.justPressed && cursor == i) {
          ActionHandler.keyState |= 4194320;
        } else if (cursor != i || pointerLine == i) {
        } else {
          System.out.println("m_cursor=" + cursor + "   m_pointerline=" + pointerLine);
          ListMenu.playMoveSound();
        }
      }

      // The detail band is clipped to expandHeight, so only the opened part shows, and curY is not
      // advanced for it. When mode is not 1 and the level is unlocked, it shows the score at a
      // fixed 70-pixel offset and the right-aligned stars, with the cost sprite placed costOffset
      // left of them. Below come dashes 6 pixels long, one every 8 pixels.
      curY += font.getHeight();
      if (cursor == i) {
        ClipControl.pushClip();
        Graphics.setClip(0, curY, GameController.screenWidth, expandHeight);
        int ey = curY;
        if (GameFlow.mode != 1 && LevelManager.levels[cursor].unlocked) {
          font.drawString(Strings.getString(570360326), listX + nameX, ey, 20);
          int rx = listX + listWidth;
          String starsText = "\\" + LevelManager.levels[i].stars[GameFlow.difficulty];
          StateMachine.valueFont.drawString(LevelManager.levels[i].scores[GameFlow.difficulty] + "", listX + nameX + 70, ey, 20);
          StateMachine.valueFont.drawString(starsText, rx, ey, 24);
          int ex = rx - (StateMachine.valueFont.stringWidth(starsText) + costOffset);
          costSprite.setPosition(ex, ey + (StateMachine.valueFont.getHeight() >> 1));
          costSprite.paint();
        }
        ey += ih + 2;
        int sx = listX + nameX;
        Graphics.setColor(133, 10, 0);
        while (sx < listX + listWidth) {
          Graphics.fillRect(sx, ey, 6, 2);
          sx += 8;
        }
        ClipControl.popClip();
      }

      // Row spacing goes between rows only, not after the last visible one.
      if (i != startItem + visibleItems - 1) {
        curY += 8 + GameController.menuItemSpacing;
      }

      // With animDir 1, the selected row stays put and the band grows downward. The next row is
      // pushed by expandHeight, and the rows after it by the full animHeight.
      if (animDir == 1) {
        if (cursor == i) curY += expandHeight;
        if (cursor + 1 == i) curY += animHeight - expandHeight;
      }
    }

    MenuScreen.buttonLeft.setPosition(GameController.halfWidth, listY - 8 + GameController.menuItemSpacing);
    MenuScreen.buttonRight.setPosition(GameController.halfWidth, listY + listHeight);
  }

  /**
   * The budget is listHeight minus a full band, one font line and one row's height; each row then
   * subtracts its height plus any header. Example: height 300, band 44, font 16, spacing 4 → 212
   * left; each row takes 28, so the eighth row leaves -12 and still counts if bounds[5] exceeds
   * 12. Needs init and openAt to have run.
   */
  public static int countVisibleRows(int start) {
    int avail = listHeight - animHeight - font.getHeight();
    int count = 0;
    int remaining = avail - (font.getHeight() + 8 + GameController.menuItemSpacing);

    while (remaining > 0) {
      if (start + count >= LevelManager.levels.length) break;
      Level lv = LevelManager.levels[start + count];
      remaining -= font.getHeight() + 8 + GameController.menuItemSpacing;

      if (lv.hasLink) {
        remaining -= StateMachine.titleFont.getHeight();
      }

      int ox = 0;
      openSprite.computeBounds();

      // A row still counts while it overlaps the area by less than the marker height
      if (remaining > -SpriteAnimator.bounds[5]) {
        count++;
      }
    }
    return count;
  }

  /**
   * Reloads the layout and reruns openAt, which rebuilds the unlock arrays and rescrolls to the
   * kept cursor; openAt only resets the cursor when it is out of range.
   */
  public static void relayout() {
    if (!active) return;
    int[] rect = new int[Engine.rectSize];
    rect[Engine.rectX] = 0;
    rect[Engine.rectY] = (GameController.screenHeight * 1) / 5;
    rect[Engine.rectW] = GameController.screenWidth - 10;
    rect[Engine.rectH] = ((GameController.screenHeight * 4) / 5) - ActionHandler.softKeyHeight;
    Engine.reloadLayout();
    Engine.setLayoutMode(Engine.modeLayout);
    Widget listWidget = Engine.getWidget(Engine.contentWidget);
    rect[Engine.rectX] = listWidget.getX();
    rect[Engine.rectY] = listWidget.getY();
    rect[Engine.rectW] = listWidget.getWidth();
    rect[Engine.rectH] = listWidget.getHeight();
    Engine.setLayoutMode(Engine.modeNormal);
    openAt(strNames, title, font, rect[Engine.rectX], rect[Engine.rectY], rect[Engine.rectW], rect[Engine.rectH]);
  }
}
