/**
 * Runs one full-screen scrolling list at a time, with all its state in static fields. open
 * measures the engine's content area and calls openWith, which stores the items, wraps an optional
 * subtitle, works out how many rows fit and builds the cursor, title-bar and separator sprites
 * once. handleInput moves the selection by keys or touch drags through setSelectedIndex, and paint
 * draws the frame, title, subtitle and visible rows, with item indices wrapping modulo the item
 * count. When StateMachine.state changes after opening, reload lays the list out again and keeps
 * the selection.
 */
public class ListMenu {
   public static SpriteAnimator separatorLeft = null;
   public static SpriteAnimator separatorMid = null;
   public static SpriteAnimator separatorRight = null;
   /**
    * Read from SpriteAnimator.bounds after measuring the middle separator; drawSeparators tiles
    * that piece every separatorStep pixels.
    */
   public static int separatorHeight = 0;
   public static int separatorStep = 0;
   public static boolean active;
   /**
    * True from openWith until the first input frame is handled, so the state check in handleInput
    * cannot reload right after opening.
    */
   public static boolean justOpened;
   public static String[] items;
   public static String title;
   public static String subtitle;
   /**
    * StateMachine.state as recorded by open; a different state seen by handleInput triggers
    * reload.
    */
   public static int lastState;
   public static Font font;
   public static int x;
   public static int y;
   public static int width;
   public static int height;
   /**
    * Rows that fit in the content area, capped at itemCount; when the two are equal the list does
    * not scroll.
    */
   public static int visibleCount;
   public static int topIndex;
   public static int itemCount;
   public static int selectedIndex;
   /**
    * The touch point and time a drag is measured from; the start point moves forward each time a
    * drag scrolls.
    */
   public static int dragStartX;
   public static int dragStartY;
   public static long lastDragTime;
   /**
    * Marks that a drag has moved the list, so paint does not treat the following release as a tap
    * on a row.
    */
   public static boolean scrollPending;
   public static boolean dragging;
   /**
    * Pixel offset of the rows during an animated step; paint skips the highlight and tap selection
    * until it is zero.
    */
   public static int scrollOffset;
   public static SpriteAnimator titleBarLeft;
   public static SpriteAnimator titleBarRight;
   public static SpriteAnimator titleBarTrack;
   public static SpriteAnimator cursor;
   /**
    * Zero until initTitleBar measures the track sprite, which makes that measurement happen only
    * once.
    */
   public static int titleBarStep;
   public static int titleBarHeight;
   public static int savedRow;
   /**
    * Result of Font.wrapText: paint reads row 0 as the characters, row 1 as line starts and row 2
    * as line lengths, so the line count is the length of row 1.
    */
   public static char[][] wrappedLines;
   /**
    * Blink timer for the special state-18 entry, in milliseconds; a flashStartTime of -1 means no
    * earlier frame has been timed.
    */
   public static long flashDuration;
   public static long flashStartTime;

   static {
      separatorHeight = 0;
      separatorStep = 0;
      titleBarStep = 0;
      titleBarHeight = 0;
      savedRow = 0;
      // Starting at exactly 1000 keeps the blinking entry hidden on its first frame, since paint
      // needs more than 1000.
      flashDuration = 1000L;
      flashStartTime = -1L;
   }

   public ListMenu() {
   }

   public static void init() {
   }

   /**
    * Plays the menu-move sound only when effects are on and menuSoundsOn is set. Playing stops
    * everything first, so move sounds never overlap.
    */
   public static void playMoveSound() {
      if(!GameController.noSfx && StateMachine.menuSoundsOn) {
         Actions.stopAll();
         Actions.play(184549814, false);
      }

   }

   public static void open(String[] listItems, String title, Font font) {
      open(listItems, title, (String)null, font, 50331909);
   }

   public static void open(String[] listItems, String title, String subTitle, Font font, int options) {
      // Starts from the whole screen; getArea below overwrites it with the content rectangle of
      // the new layout.
      int[] area = new int[Engine.rectSize];
      area[Engine.rectX] = 0;
      area[Engine.rectY] = 0;
      area[Engine.rectWidth] = GameController.screenWidth;
      area[Engine.rectHeight] = GameController.screenHeight - area[Engine.rectY];
      Engine.setLayout(options);
      // The content area is read in measure mode, and normal mode is restored before anything is
      // drawn.
      Engine.setMode(Engine.modeMeasure);
      Engine.getArea(Engine.areaContent, area);
      Engine.setMode(Engine.modeNormal);
      // Recorded here and not in openWith, so reload, which calls openWith directly, relies on
      // handleInput to update it.
      lastState = StateMachine.state;
      openWith(listItems, title, subTitle, font, area[Engine.rectX], area[Engine.rectY], area[Engine.rectWidth], area[Engine.rectHeight]);
   }

   public static void openWith(String[] listItems, String title, String subTitle, Font font, int areaX, int areaY, int areaW, int areaH) {
      MenuScreen.hideMenu();
      active = true;
      justOpened = true;
      items = listItems;
      ListMenu.title = title;
      ListMenu.font = font;
      x = areaX;
      y = areaY;
      width = areaW;
      height = areaH;
      subtitle = subTitle;
      if(subTitle != null) {
         wrappedLines = ListMenu.font.wrapText(subTitle, width);
      } else {
         wrappedLines = (char[][])null;
      }

      itemCount = items.length;
      // Each row takes the font height plus 14 plus the menu spacing. For example, a 200-pixel
      // area with a 16-pixel font and spacing 10 fits 200 / 40 = 5 rows, cut to 3 when there are
      // only 3 items.
      visibleCount = height / (ListMenu.font.getHeight() + 14 + GameController.menuItemSpacing);
      visibleCount = Math.min(visibleCount, itemCount);
      // Every open starts at the first item, with no scroll or drag in progress.
      topIndex = 0;
      selectedIndex = 0;
      scrollOffset = 0;
      dragging = false;
      if(cursor == null) {
         cursor = new SpriteAnimator(3, 0);
         cursor.setSequence(7);
         cursor.setLooping(true);
         cursor.setPosition(0, 0);
      }

      initTitleBar();
      if(separatorLeft == null) {
         separatorLeft = new SpriteAnimator(3, 0);
         separatorLeft.setSequence(18);
         separatorLeft.setPosition(0, 0);
         separatorMid = new SpriteAnimator(3, 0);
         separatorMid.setSequence(17);
         separatorMid.setPosition(0, 0);
         separatorRight = new SpriteAnimator(3, 0);
         separatorRight.setSequence(19);
         separatorRight.setPosition(0, 0);
      }

      // computeBounds leaves its result in the shared SpriteAnimator.bounds array, so the values
      // are read straight after the call.
      separatorMid.computeBounds();
      separatorHeight = SpriteAnimator.bounds[5];
      separatorStep = SpriteAnimator.bounds[4];
      // Side buttons are switched on for lists of two or more items; a one-item list leaves them
      // as they were.
      if(items.length > 1) {
         MenuScreen.leftEnabled = true;
         MenuScreen.rightEnabled = true;
      }

   }

   public static void handleInput(int deltaTime) {
      if(active && !GameController.needsOrientationSwap()) {
         // A state change after the first frame means the screen was rebuilt, so the list is laid
         // out again.
         if(StateMachine.state != lastState && !justOpened) {
            reload();
            lastState = StateMachine.state;
         }

         Engine.update(deltaTime);
         // Input is handled only in engine state 1, and justOpened is cleared only on such a
         // frame.
         if(Engine.state == 1) {
            cursor.advance(deltaTime);
            int dy;
            // Key 256 moves the selection up one item and key 128 moves it down one;
            // setSelectedIndex wraps past either end.
            if(ActionHandler.wasPressed(256)) {
               setSelectedIndex(selectedIndex - 1, false);
               playMoveSound();
            } else if(ActionHandler.wasPressed(128)) {
               setSelectedIndex(selectedIndex + 1, false);
               playMoveSound();
            }

            // A press inside the list starts a drag, and a press anywhere else cancels one.
            if(TouchInput.justPressed) {
               if(MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, x, y, width, height)) {
                  dragStartX = TouchInput.lastX;
                  dragStartY = TouchInput.lastY;
                  lastDragTime = System.currentTimeMillis();
                  dragging = true;
               } else {
                  dragging = false;
               }
            } else if(TouchInput.held && dragging) {
               // dy is measured from the last point where the drag scrolled, so small moves add up
               // until they cause a step.
               dy = TouchInput.lastY - dragStartY;
               if(visibleCount != itemCount) {
                  long now = System.currentTimeMillis();
                  // Drag speed in pixels per second. The time is taken as at least 1 ms, so two
                  // frames in the same millisecond do not divide by zero.
                  int velocity = Math.abs(dy) * 1000 / (int)Math.max(1L, now - lastDragTime);
                  lastDragTime = now;
                  int j;
                  int i;
                  if(Math.abs(dy) > 0) {
                     // Dragging down first puts the selection on the top visible row, then moves
                     // it up one item per step.
                     if(dy > 0) {
                        i = topIndex;
                        if(selectedIndex != topIndex) {
                           selectedIndex = topIndex;
                        }

                        // The step count grows with both speed and distance. For example, dy 20
                        // over 40 ms gives a speed of 500 and 500 * 20 / 2500 = 4 steps, while dy
                        // 5 over 50 ms gives 100 * 5 / 2500 = 0.
                        i = velocity * Math.abs(dy) / 2500;
                        // Only a drag that produces steps resets the start point and marks the
                        // release as a scroll.
                        if(i != 0) {
                           dragStartY += dy;
                           scrollPending = true;
                        }

                        for(j = 0; j < i; ++j) {
                           setSelectedIndex(selectedIndex - 1, false);
                        }

                        // The move sound plays on every held frame with vertical movement, even
                        // when no step was taken.
                        if(!GameController.noSfx && StateMachine.menuSoundsOn) {
                           Actions.stopAll();
                           Actions.play(184549814, false);
                        }
                     } else {
                        // Dragging up starts from the bottom visible row, wrapped modulo the item
                        // count, and moves down one item per step.
                        i = (topIndex + visibleCount - 1) % items.length;
                        if(selectedIndex != i) {
                           selectedIndex = i;
                        }

                        j = velocity * Math.abs(dy) / 2500;
                        if(j != 0) {
                           dragStartY += dy;
                           scrollPending = true;
                        }

                        for(i = 0; i < j; ++i) {
                           setSelectedIndex(selectedIndex + 1, false);
                        }

                        if(!GameController.noSfx && StateMachine.menuSoundsOn) {
                           Actions.stopAll();
                           Actions.play(184549814, false);
                        }
                     }
                  }
               } else if(Math.abs(dy) > ListMenu.font.getHeight()) {
                  scrollPending = true;
               }
            }

            if(justOpened) {
               justOpened = false;
            }

         }
      }
   }

   public static void paint() {
      if(active) {
         // centerX is half the list width and is used as the centre anchor for every item.
         int centerX = width >> 1;
         int anchor = 17;
         int lineHeight = font.getHeight();
         ClipControl.clear(1516846);
         Engine.paintFrame();
         drawTitle(title);
         int[] dim = new int[Engine.rectSize];
         // Without a content area, nothing beyond the frame and title is drawn.
         if(!Engine.getArea(Engine.areaContent, dim)) {
            return;
         }

         int lineY = dim[Engine.rectY];
         // When every item fits, the subtitle and rows are centred vertically. For example, a
         // 300-pixel area with no subtitle, 3 rows, a 16-pixel font and spacing 10 gives a block
         // of 2 * 40 + 16 = 96, so lineY moves down (300 - 96) / 2 = 102.
         if(visibleCount == itemCount) {
            lineY += (height - ((wrappedLines != null?(lineHeight + 14 + GameController.menuItemSpacing) * wrappedLines[1].length + lineHeight:0) + (visibleCount - 1) * (lineHeight + 14 + GameController.menuItemSpacing) + lineHeight)) >> 1;
         }

         if(wrappedLines != null) {
            char[] subTitleText = wrappedLines[0];
            char[] lineStarts = wrappedLines[1];
            char[] lineLengths = wrappedLines[2];

            // Subtitle lines use the body font but advance by the list font's height, followed by
            // one blank line.
            for(int i = 0; i < wrappedLines[1].length; ++i) {
               StateMachine.bodyFont.drawCharsClipped(subTitleText, lineStarts[i], lineLengths[i], centerX, lineY, 0, 0, GameController.screenWidth, GameController.screenHeight, anchor);
               lineY += lineHeight;
            }

            lineY += lineHeight;
         }

         MenuScreen.buttonLeft.setPosition(centerX, lineY - (lineHeight >> 1));
         // A release selects a row by touch only when no scroll animation, drag scroll or other
         // touch handler has claimed it. Rows are hit-tested at full row height but advance by the
         // font height plus the gap, with no gap after the last row.
         if(TouchInput.justReleased && scrollOffset == 0) {
            if(!scrollPending) {
               if(!MainCanvas.touchHandled) {
                  int itemY = lineY;

                  for(int j = topIndex; j < topIndex + visibleCount; ++j) {
                     if(MenuScreen.hitTest(TouchInput.lastX, TouchInput.lastY, ListMenu.x, itemY, width, (lineHeight + 14 + GameController.menuItemSpacing))) {
                        selectedIndex = (j + items.length) % items.length;
                        break;
                     }

                     itemY += lineHeight;
                     if(j != topIndex + visibleCount - 1) {
                        itemY += 14 + GameController.menuItemSpacing;
                     }
                  }
               }
            }

            // A touch claimed elsewhere is passed on as pending key bits and the claim is cleared;
            // otherwise the scroll mark is reset for the next release.
            if(MainCanvas.touchHandled) {
               ActionHandler.pendingKeys |= 4194320;
               MainCanvas.touchHandled = false;
            } else {
               scrollPending = false;
            }
         }

         // The clip height: the total height of the visible rows.
         int clipHeight = (lineHeight + 14 + GameController.menuItemSpacing) * visibleCount;
         int clipX = ListMenu.x;
         int clipY = lineY;
         Graphics.setClip(clipX, clipY, ListMenu.width, clipHeight);
         // Taken before lineY is shifted by scrollOffset, so the lower arrow stays in place during
         // an animated step.
         int lowerArrowY = lineY + clipHeight + (lineHeight >> 1);
         lineY -= scrollOffset;
         boolean fitsAll = visibleCount == itemCount;
         // A scrolling list draws one extra row above and one below so rows sliding across the
         // clip edge still appear. For 10 items, topIndex 0 and 4 visible rows, this draws indices
         // 9, 0, 1, 2, 3 and 4.
         int lineStart = topIndex - (fitsAll?0:1);
         int lineEnd = topIndex + visibleCount + (fitsAll?0:1);
         // baseY starts one row higher for the extra row, plus half a gap, which centres each item
         // in its row.
         int baseY = lineY - (fitsAll?0:lineHeight + 14 + GameController.menuItemSpacing) + (14 + GameController.menuItemSpacing >> 1);

         for(int i = 0; i < lineEnd - lineStart; ++i) {
            int index = (i + lineStart + items.length) % items.length;
            // The highlight appears only at rest. The clip is lifted so the separators and cursor
            // can extend past the rows, then restored; the separator is at least half the screen
            // wide and centred on halfWidth.
            if(index == selectedIndex && scrollOffset == 0) {
               Graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
               int markerWidth = Math.max(font.stringWidth(items[index]), GameController.halfWidth);
               drawSeparators(GameController.halfWidth - markerWidth / 2, baseY, markerWidth, font);
               cursor.paintAt(0, baseY + (lineHeight >> 1));
               Graphics.setClip(clipX, clipY, ListMenu.width, clipHeight);
            }

            // This entry is only drawn in state 18, where it blinks
            if(StateMachine.state == 18 && items[index].equals(Strings.getString(570360241))) {
               // Adds the time since the previous paint. Starting from 1000, the entry stays
               // hidden until the total passes 1000 and shows until it passes 2000, then the total
               // restarts at 0, so the entry blinks about every two seconds.
               if(flashStartTime != -1L) {
                  flashDuration += System.currentTimeMillis() - flashStartTime;
               }

               flashStartTime = System.currentTimeMillis();
               if(flashDuration > 1000L) {
                  font.drawString(items[index], centerX, baseY, anchor);
                  if(flashDuration > 2000L) {
                     flashDuration = 0L;
                  }
               }
            }

            // Every other item is drawn plainly; the special entry appears only through the
            // blinking branch above.
            if(!items[index].equals(Strings.getString(570360241))) {
               font.drawString(items[index], centerX, baseY, anchor);
            }

            baseY += lineHeight;
            if(i != lineEnd - lineStart - 1) {
               baseY += 14 + GameController.menuItemSpacing;
            }
         }

         lineStart = baseY - (14 + GameController.menuItemSpacing >> 1);
         Graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
         // The lower arrow button goes half a line below the clipped rows.
         MenuScreen.buttonRight.setPosition(centerX, lowerArrowY);
      }
   }

   public static int getSelectedIndex() {
      return selectedIndex;
   }

   public static String getSelectedItem() {
      // Returns an empty string when no list has been opened.
      return items != null?items[selectedIndex]:"";
   }

   public static void setSelectedIndex(int index) {
      setSelectedIndex(index, false);
   }

   public static void setSelectedIndex(int index, boolean animate) {
      boolean needScroll = false;
      // A jump of more than one always recomputes topIndex. A one-step move does so only when the
      // list scrolls and the wrapped target is not among the visible rows.
      if(Math.abs(selectedIndex - index) > 1) {
         needScroll = true;
      } else if(visibleCount != itemCount) {
         int target = (index + items.length) % items.length;
         needScroll = true;

         for(int i = topIndex; i < topIndex + visibleCount; ++i) {
            if((i + items.length) % items.length == target) {
               needScroll = false;
               break;
            }
         }
      }

      // dir is +1 when moving up, -1 when moving down and 0 when staying in place.
      int dir = selectedIndex - index;
      if(dir != 0) {
         dir /= Math.abs(dir);
      }

      index = (index + items.length) % items.length;
      if(needScroll) {
         // An animated step shifts topIndex one row in the move direction, with wrap, and offsets
         // the rows by one row height for paint.
         if(animate) {
            scrollOffset = dir * (font.getHeight() + 14 + GameController.menuItemSpacing);
            topIndex -= dir;
            topIndex = (topIndex + items.length) % items.length;
         } else if(index >= visibleCount) {
            if(index > selectedIndex) {
               topIndex = index - visibleCount + 1;
            } else {
               topIndex = index;
            }
         } else if(index == 0) {
            topIndex = 0;
         } else {
            --topIndex;
            topIndex = Math.max(topIndex, 0);
         }
      }

      selectedIndex = index;
   }

   private static void initTitleBar() {
      if(titleBarLeft == null) {
         titleBarLeft = new SpriteAnimator(3, 0);
         titleBarLeft.setSequence(22);
         titleBarLeft.setPosition(0, 0);
      }

      if(titleBarTrack == null) {
         titleBarTrack = new SpriteAnimator(3, 0);
         titleBarTrack.setSequence(21);
         titleBarTrack.setPosition(0, 0);
      }

      if(titleBarRight == null) {
         titleBarRight = new SpriteAnimator(3, 0);
         titleBarRight.setSequence(23);
         titleBarRight.setPosition(0, 0);
      }

      // The track sprite's bounds give the tiling step and the bar height.
      if(titleBarStep == 0) {
         titleBarTrack.computeBounds();
         titleBarStep = SpriteAnimator.bounds[4];
         titleBarHeight = SpriteAnimator.bounds[5];
      }

   }

   public static void drawTitle(String titleText) {
      if(titleText != null) {
         int[] dim = new int[Engine.rectSize];
         if(Engine.getArea(Engine.areaTitle, dim)) {
            int fontSize = StateMachine.titleFont.stringWidth(titleText);
            // The title bar is at least half the screen wide. It is centred and tiled with track
            // pieces every titleBarStep pixels.
            int trackWidth = Math.max(GameController.halfWidth, fontSize);
            // While ScrollMenu is active, it is given the same bar width.
            if(ScrollMenu.active) {
               ScrollMenu.titleWidth = trackWidth;
            }

            // fontSize is reused as the bar's left edge: with halfWidth 120 and a 100-pixel title,
            // the bar is 120 wide and runs from x 60 to x 180.
            fontSize = GameController.halfWidth - trackWidth / 2;
            int titleY = dim[Engine.rectY] + titleBarHeight / 4;

            for(int drawX = 0; drawX < trackWidth; drawX += titleBarStep) {
               titleBarTrack.setPosition(fontSize + drawX, titleY);
               titleBarTrack.paint();
            }

            titleBarLeft.setPosition(fontSize, titleY);
            titleBarLeft.paint();
            titleBarRight.setPosition(fontSize + trackWidth, titleY);
            titleBarRight.paint();
            StateMachine.titleFont.drawString(titleText, GameController.halfWidth, titleY, 3);
         }
      }
   }

   public static void drawSeparators(int x, int y, int length, Font font) {
      y += font.getHeight() >> 1;

      // Middle tiles are laid while a whole tile fits, and the last one is placed flush with the
      // right end. For length 50 and step 16, tiles go at 0, 16 and 32, and the last at 34.
      for(int i = 0; i < length - separatorStep; i += separatorStep) {
         separatorMid.paintAt(x + i, y);
      }

      separatorMid.paintAt(x + length - separatorStep, y);
      separatorLeft.paintAt(x, y);
      separatorRight.paintAt(x + length, y);
   }

   /**
    * Lays the list out again after Engine.relayout, reopens it with the same items, then restores
    * the selection, which recomputes topIndex. With 4 visible rows, a saved index of 7 gives
    * topIndex 4.
    */
   public static void reload() {
      if(active) {
         int[] area = new int[Engine.rectSize];
         area[Engine.rectX] = 0;
         area[Engine.rectY] = 0;
         area[Engine.rectWidth] = GameController.screenWidth;
         area[Engine.rectHeight] = GameController.screenHeight - area[Engine.rectY];
         Engine.relayout();
         Engine.setMode(Engine.modeMeasure);
         Engine.getArea(Engine.areaContent, area);
         Engine.setMode(Engine.modeNormal);
         int selIndex = selectedIndex;
         openWith(items, title, subtitle, font, area[Engine.rectX], area[Engine.rectY], area[Engine.rectWidth], area[Engine.rectHeight]);
         setSelectedIndex(selIndex);
      }
   }
}
