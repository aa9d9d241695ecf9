/**
 * Coordinates the menu screens: updateInput, render and hideMenu fan out, in the same order, to
 * ListMenu, TextViewer, ScrollMenu, LoadingDots, LoadingScreen, NameEntry, OptionMenu, ItemMenu,
 * ProgressScreen and ExpandableList. It owns four arrow buttons and two cursor sprites that
 * OptionMenu and ItemMenu position. Touches on these become bits in ActionHandler.pendingFlags. It
 * also draws a vertical slider whose end caps queue scroll actions. init creates the buttons,
 * which hideMenu uses with no null check, so init must run before hideMenu.
 */
public class MenuScreen {
   /**
    * The slider images are loaded once by loadImages and kept. drawSlider draws nothing while any
    * of the four is null.
    */
   public static Sprite sliderTop = null;
   public static Sprite sliderTrack = null;
   public static Sprite sliderBottom = null;
   public static Sprite sliderThumb = null;
   public static boolean unusedFlagG = false;
   public static SpriteAnimator buttonLeft;
   public static SpriteAnimator buttonRight;
   public static SpriteAnimator buttonUp;
   public static SpriteAnimator buttonDown;
   /**
    * Enable flags gate both the painting and the touch handling of each arrow button; hideMenu
    * clears all four.
    */
   public static boolean leftEnabled = false;
   public static boolean rightEnabled = false;
   public static boolean upEnabled = false;
   public static boolean downEnabled = false;
   public static boolean menuActive = true;
   public static int nameArrowX;
   public static int nameArrowY;
   public static int nameArrowWidth;
   public static int nameArrowHeight;
   /**
    * Created lazily by showCursors; OptionMenu and ItemMenu move them onto their layout widgets
    * while drawing.
    */
   public static SpriteAnimator cursorLeft;
   public static SpriteAnimator cursorRight;
   public static boolean cursorsShown = false;
   public static int spareCounter = 0;

   /**
    * Marquee state objects. When a scroll cycle ends, ScrollingText calls resetScrollers, which
    * restarts both scrollers together.
    */
   static ScrollingText scrollLeft = new ScrollingText();
   static ScrollingText scrollRight = new ScrollingText();

   public static void init() {
      ListMenu.init();
      TextViewer.init();
      ScrollMenu.init();
      LoadingDots.init();
      Strings.prepare(0);
      Strings.prepare(0);
      Strings.prepare(0);
      Strings.prepare(0);
      buttonLeft = new SpriteAnimator(3, 0);
      buttonLeft.setSequence(8);
      buttonLeft.setPosition(0, 0);
      buttonLeft.setLooping(true);
      buttonRight = new SpriteAnimator(3, 0);
      buttonRight.setSequence(9);
      buttonRight.setPosition(0, 0);
      buttonRight.setLooping(true);
      buttonUp = new SpriteAnimator(3, 0);
      buttonUp.setSequence(10);
      buttonUp.setPosition(0, 0);
      buttonUp.setLooping(true);
      buttonDown = new SpriteAnimator(3, 0);
      buttonDown.setSequence(11);
      buttonDown.setPosition(0, 0);
      buttonDown.setLooping(true);
      // Puts both scrollers back at state 0. loadImages skips any slider image that is already
      // present, so repeated init calls do not reload it.
      resetScrollers();
      loadImages();
   }

   public static void showCursors() {
      // Each cursor is created only on first use and parked off-screen at -1000,-1000 until a menu
      // positions it. Calling showCursors again keeps the existing animators and their animation
      // state.
      if (cursorLeft == null) {
         cursorLeft = new SpriteAnimator(3, 0);
         cursorLeft.setSequence(28);
         cursorLeft.setPosition(-1000, -1000);
         cursorLeft.setLooping(true);
      }

      if (cursorRight == null) {
         cursorRight = new SpriteAnimator(3, 0);
         cursorRight.setSequence(29);
         cursorRight.setPosition(-1000, -1000);
         cursorRight.setLooping(true);
      }

      cursorsShown = true;
   }

   public static void updateInput(int delta) {
      // Every screen kind is updated each frame. OptionMenu and ItemMenu return at once unless
      // they are active.
      ListMenu.handleInput(delta);
      TextViewer.update(delta);
      ScrollMenu.update(delta);
      LoadingDots.update(delta);
      LoadingScreen.update(delta);
      NameEntry.update(delta);
      OptionMenu.updateOptions(delta);
      ItemMenu.updateMenu(delta);
      ProgressScreen.update(delta);
      ExpandableList.update(delta);
      if (buttonUp != null) {
         buttonUp.advance(delta);
      }

      if (buttonDown != null) {
         buttonDown.advance(delta);
      }

      if (buttonLeft != null) {
         buttonLeft.advance(delta);
      }

      if (buttonRight != null) {
         buttonRight.advance(delta);
      }

      if (TouchInput.justPressed && buttonRight != null && buttonLeft != null) {
         // Buttons accept touches within an 8 pixel margin around their bounds
         buttonRight.computeBounds();
         // computeBounds fills the shared SpriteAnimator.bounds array: index 0 and 1 hold x and y,
         // and 4 and 5 hold width and height. Each button's values must be read before the next
         // computeBounds call overwrites them.
         int x = SpriteAnimator.bounds[0];
         int y = SpriteAnimator.bounds[1];
         int width = SpriteAnimator.bounds[4];
         int height = SpriteAnimator.bounds[5];
         // An 8 pixel margin is added on every side: a 20x20 button at (100,50) accepts touches
         // from (92,42) to (128,78). Right sets bit 128, left 256, up 64 and down 32.
         if (rightEnabled && hitTest(TouchInput.lastX, TouchInput.lastY, x - 8, y - 8, width + 16, height + 16)) {
            ActionHandler.pendingFlags |= 128;
         }

         buttonLeft.computeBounds();
         x = SpriteAnimator.bounds[0];
         y = SpriteAnimator.bounds[1];
         width = SpriteAnimator.bounds[4];
         height = SpriteAnimator.bounds[5];
         if (leftEnabled && hitTest(TouchInput.lastX, TouchInput.lastY, x - 8, y - 8, width + 16, height + 16)) {
            ActionHandler.pendingFlags |= 256;
         }

         buttonUp.computeBounds();
         x = SpriteAnimator.bounds[0];
         y = SpriteAnimator.bounds[1];
         width = SpriteAnimator.bounds[4];
         height = SpriteAnimator.bounds[5];
         if (upEnabled && hitTest(TouchInput.lastX, TouchInput.lastY, x - 8, y - 8, width + 16, height + 16)) {
            ActionHandler.pendingFlags |= 64;
         }

         buttonDown.computeBounds();
         x = SpriteAnimator.bounds[0];
         y = SpriteAnimator.bounds[1];
         width = SpriteAnimator.bounds[4];
         height = SpriteAnimator.bounds[5];
         if (downEnabled && hitTest(TouchInput.lastX, TouchInput.lastY, x - 8, y - 8, width + 16, height + 16)) {
            ActionHandler.pendingFlags |= 32;
         }

         // A pending canvas action becomes bit 16 and is consumed so it is reported once, but only
         // on a frame where a touch starts.
         if (MainCanvas.actionPending) {
            MainCanvas.actionPending = false;
            ActionHandler.pendingFlags |= 16;
         }
      }

      // Cursors are hit-tested on their exact bounds, with no margin. Left sets 64 and right sets
      // 32, the same bits as the up and down buttons; ItemMenu and OptionMenu read these as
      // previous and next.
      if (cursorsShown && cursorRight != null && cursorLeft != null) {
         cursorLeft.advance(delta);
         cursorRight.advance(delta);
         if (TouchInput.justPressed) {
            cursorLeft.computeBounds();
            int x = SpriteAnimator.bounds[0];
            int y = SpriteAnimator.bounds[1];
            int width = SpriteAnimator.bounds[4];
            int height = SpriteAnimator.bounds[5];
            if (hitTest(TouchInput.lastX, TouchInput.lastY, x, y, width, height)) {
               ActionHandler.pendingFlags |= 64;
            }

            cursorRight.computeBounds();
            x = SpriteAnimator.bounds[0];
            y = SpriteAnimator.bounds[1];
            width = SpriteAnimator.bounds[4];
            height = SpriteAnimator.bounds[5];
            if (hitTest(TouchInput.lastX, TouchInput.lastY, x, y, width, height)) {
               ActionHandler.pendingFlags |= 32;
            }
         }
      }

   }

   public static void render() {
      ListMenu.paint();
      TextViewer.draw();
      ScrollMenu.draw();
      LoadingDots.paint();
      LoadingScreen.draw();
      NameEntry.paint();
      OptionMenu.drawOptions();
      ItemMenu.drawMenu();
      ProgressScreen.paint();
      ExpandableList.draw();
      // Buttons are drawn after every screen so they appear on top; a disabled button is not drawn
      // even when it has a position.
      if (rightEnabled) {
         buttonRight.paint();
      }

      if (leftEnabled) {
         buttonLeft.paint();
      }

      if (upEnabled) {
         buttonUp.paint();
      }

      if (downEnabled) {
         buttonDown.paint();
      }

      if (cursorsShown && cursorRight != null && cursorLeft != null) {
         cursorRight.paint();
         cursorLeft.paint();
      }

   }

   /**
    * Closes every screen and disables all buttons and cursors. Parking the sprites at -1000,-1000
    * also moves their bounds off-screen for the hit tests.
    */
   public static void hideMenu() {
      ListMenu.active = false;
      TextViewer.active = false;
      ScrollMenu.active = false;
      LoadingDots.active = false;
      LoadingScreen.active = false;
      NameEntry.active = false;
      OptionMenu.active = false;
      ItemMenu.active = false;
      ProgressScreen.active = false;
      ExpandableList.active = false;
      ActionHandler.hoverX = -1000;
      ActionHandler.hoverY = -1000;
      buttonLeft.setPosition(-1000, -1000);
      buttonRight.setPosition(-1000, -1000);
      buttonUp.setPosition(-1000, -1000);
      buttonDown.setPosition(-1000, -1000);
      if (cursorLeft != null) {
         cursorLeft.setPosition(-1000, -1000);
      }

      if (cursorRight != null) {
         cursorRight.setPosition(-1000, -1000);
      }

      rightEnabled = false;
      leftEnabled = false;
      upEnabled = false;
      downEnabled = false;
      menuActive = false;
      cursorsShown = false;
      resetScrollers();
   }

   public static boolean hitTest(int pointX, int pointY, int x, int y, int width, int height) {
      // Inclusive on every edge: a box at x 10 with width 5 accepts pointX 10 through 15.
      return pointX <= x + width && pointX >= x && pointY <= y + height && pointY >= y;
   }

   public static void resetScrollers() {
      scrollLeft.reset();
      scrollRight.reset();
   }

   public static void loadImages() {
      Strings.loadingImages = true;
      if (sliderTop == null) {
         sliderTop = new Sprite(Strings.loadImage(33554752));
      }

      if (sliderTrack == null) {
         sliderTrack = new Sprite(Strings.loadImage(33554766));
      }

      if (sliderBottom == null) {
         sliderBottom = new Sprite(Strings.loadImage(33554793));
      }

      if (sliderThumb == null) {
         sliderThumb = new Sprite(Strings.loadImage(33554901));
      }

      Strings.loadingImages = false;
   }

   /**
    * percent is expected in 0..100. At 0 the thumb is drawn at the top of the box, and at 100 it
    * is 19 pixels above the bottom.
    */
   public static void drawSlider(int percent) {
      if (sliderThumb != null && sliderTrack != null && sliderTop != null && sliderBottom != null) {
         int[] box = new int[Engine.layoutLength];
         // Reads the slider area into box; when the layout has no such area, nothing is drawn and
         // no touch is tested.
         if (!Engine.readLayout(Engine.areaSlider, box)) {
            return;
         }

         // Both caps sit 10 pixels left of the box's horizontal centre, the top cap 19 pixels
         // above the box and the bottom cap at its lower edge.
         int topX = box[Engine.boxX] + box[Engine.boxWidth] / 2 - 10;
         int topY = box[Engine.boxY] - 19;
         int bottomX = topX;
         int bottomY = box[Engine.boxY] + box[Engine.boxHeight];
         int touchWidth = 21;
         int touchHeight = 19;

         // A track tile is drawn every 19 pixels down the box; a box height of 50 gives tiles at
         // offsets 0, 19 and 38.
         for(int offset = 0; offset < box[Engine.boxHeight]; offset += 19) {
            sliderTrack.drawTile(box[Engine.boxX] + box[Engine.boxWidth] / 2, box[Engine.boxY] + offset, 17);
         }

         sliderTop.paintAt(topX, topY);
         sliderBottom.paintAt(bottomX, bottomY);
         // A box height of 119 and percent 50 give a thumb offset of 50 * 100 / 100 = 50.
         int thumbOffset = percent * (box[Engine.boxHeight] - 19) / 100;
         sliderThumb.drawTile(box[Engine.boxX] + box[Engine.boxWidth] / 2, box[Engine.boxY] + thumbOffset, 17);
         // Enlarge the touch areas around both slider ends
         topX -= 48;
         topY -= 16;
         bottomX -= 48;
         bottomY -= 40;
         touchWidth += 56;
         touchHeight += 48;
         // Each touch area is now 77x67. The top one starts 48 pixels left of and 16 above the top
         // cap. The bottom one starts 48 left of and 40 above the bottom cap, so it covers the
         // lower end of the box. A top touch queues action 256 and a bottom touch queues 128.
         if (TouchInput.justPressed) {
            if (hitTest(TouchInput.lastX, TouchInput.lastY, topX, topY, touchWidth, touchHeight)) {
               ActionHandler.queueAction(256);
            }

            if (hitTest(TouchInput.lastX, TouchInput.lastY, bottomX, bottomY, touchWidth, touchHeight)) {
               ActionHandler.queueAction(128);
            }
         }

      }
   }

   public static void tick(boolean flag) {
      ListMenu.reload();
      NameEntry.reload();
      // TextViewer is not laid out again while NameEntry is active.
      if (!NameEntry.active) {
         TextViewer.relayout();
      }

      ScrollMenu.relayout();
      LoadingScreen.refresh();
      OptionMenu.tickOptions();
      ItemMenu.tickMenu();
      ProgressScreen.reset();
      ExpandableList.relayout();
   }
}
