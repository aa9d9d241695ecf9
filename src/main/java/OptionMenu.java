/**
 * Presents a carousel of options loaded from string ids. The selected option is drawn in the
 * centre, with its wrapped label text below, up to two neighbours on each side and an "n/total"
 * counter. load fills the labels, flags and sprites; open resets the selection and loads the
 * layout; updateOptions and drawOptions then run each frame while active; and unload drops the
 * sprites. A move starts when the next or previous flag is held: pendingAction is set together
 * with Engine state 5. The selection and its wrapped text change only once Engine.menuInput.poll
 * reports the move finished. load must come before open, which wraps a label and resets the arrow
 * sprites.
 */
class OptionMenu {
   public static boolean active;
   public static int cursorX;
   public static int cursorY;
   public static Sprite highlightImage;
   /**
    * -1 makes the counter show the running position. Any other value is shown as it stands and
    * limits the carousel to one option.
    */
   public static int optionBase;
   public static int optionTotal;
   /**
    * Per-option flag: when set, the left-arrow sprites are drawn for that option, and when clear,
    * the right-arrow ones. It must have at least as many entries as optionLabels.
    */
   public static boolean[] optionFlags;
   public static Sprite dimImage;
   public static Sprite dimHighlightImage;
   public static String[] optionLabels;
   public static int selectedIndex;
   /**
    * Number of loaded options. At 1, moving is disabled and dimHighlightImage is drawn under the
    * centre image.
    */
   public static int optionCount;
   public static String optionTitle;
   /**
    * 0 when idle, 2 while moving to the next option, 1 while moving to the previous one.
    */
   public static int pendingAction;
   public static SpriteAnimator arrowRight;
   public static SpriteAnimator arrowLeft;
   public static SpriteAnimator arrowRightHighlight;
   public static SpriteAnimator arrowLeftHighlight;
   public static SpriteAnimator arrowLeftDim;
   public static SpriteAnimator arrowRightDim;

   public static void open(String title) {
      // Closes every other screen first, so only this one is active once the cursors are shown and
      // the layout is loaded.
      MenuScreen.hideMenu();
      selectedIndex = 0;
      optionTitle = title;
      // wrappedLines is shared with ListMenu and holds the centre option's label wrapped to the
      // screen width.
      ListMenu.wrappedLines = StateMachine.bodyFont.wrap(optionLabels[selectedIndex], GameController.screenWidth);
      resetSprites();
      active = true;
      pendingAction = 0;
      MenuScreen.showCursors();
      Engine.loadLayout(50331914);
   }

   public static void updateOptions(int delta) {
      if (!active) {
         return;
      }

      // While a move runs, the four moving arrows animate. When poll reports completion, the
      // selection steps and its label is wrapped again.
      if (Engine.state == 5) {
         if (Engine.menuInput.poll(delta)) {
            Engine.setState(1);
            if (pendingAction == 2) {
               selectedIndex = nextIndex(selectedIndex);
            } else if (pendingAction == 1) {
               selectedIndex = prevIndex(selectedIndex);
            }

            ListMenu.wrappedLines = StateMachine.bodyFont.wrap(optionLabels[selectedIndex], GameController.screenWidth);
            pendingAction = 0;
         } else {
            arrowLeftHighlight.advance(delta);
            arrowLeft.advance(delta);
            arrowRightHighlight.advance(delta);
            arrowRight.advance(delta);
         }
      } else {
         Engine.handleInput(delta);
      }

      if (optionCount > 1) {
         // Only one move runs at a time: a held key is ignored until pendingAction is back at 0.
         if (ActionHandler.isHeld(32) && pendingAction == 0) {
            Engine.pendingKey = 4;
            Engine.setState(5);
            pendingAction = 2;
            resetSprites();
         } else if (ActionHandler.isHeld(64) && pendingAction == 0) {
            Engine.pendingKey = 2;
            Engine.setState(5);
            pendingAction = 1;
            resetSprites();
         }
      }

   }

   public static void drawOptions() {
      if (!active) {
         return;
      }

      // Clears the screen to colour 0 before drawing, covering whatever was drawn before this
      // screen.
      ClipControl.resetClip();
      Graphics.setColor(0);
      ClipControl.clear(0);
      Engine.prepareLayout();
      ListMenu.drawTitle(optionTitle);
      int index = selectedIndex;
      Widget widget;
      // When idle, widget 6 shows the centre option; during a move, widget 20 shows a highlighted
      // arrow for it instead.
      if (pendingAction == 0) {
         widget = Engine.widgetAt(6);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            // With a single option, dimHighlightImage is drawn first and highlightImage on top of
            // it. Otherwise a clear flag picks dimImage.
            if (optionCount == 1) {
               dimHighlightImage.drawAt(cursorX, cursorY, 3, 0);
            }

            if (!optionFlags[index] && optionCount != 1) {
               dimImage.drawAt(cursorX, cursorY, 3, 0);
            } else {
               highlightImage.drawAt(cursorX, cursorY, 3, 0);
            }
         }
      } else {
         widget = Engine.widgetAt(20);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            if (optionFlags[index]) {
               arrowLeftHighlight.paintAt(cursorX, cursorY);
            } else {
               arrowRightHighlight.paintAt(cursorX, cursorY);
            }
         }
      }

      if (optionCount > 1) {
         // Neighbours to the left of the current option
         widget = Engine.widgetAt(8);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            // index walks outward, and steps only inside visible widgets: with selection 0 of 5,
            // it gives 4 here and 3 at widget 10.
            index = prevIndex(index);
            SpriteAnimator moving = optionFlags[index] ? arrowLeft : arrowRight;
            SpriteAnimator resting = optionFlags[index] ? arrowLeftDim : arrowRightDim;
            // The neighbour on the side being moved toward plays its animated arrow; when idle or
            // moving the other way, its dim arrow is drawn.
            if (pendingAction == 1) {
               moving.paintAt(cursorX, cursorY);
            } else {
               resting.paintAt(cursorX, cursorY);
            }
         }

         widget = Engine.widgetAt(10);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            index = prevIndex(index);
            if (optionFlags[index]) {
               arrowLeftDim.paintAt(cursorX, cursorY);
            } else {
               arrowRightDim.paintAt(cursorX, cursorY);
            }
         }

         // During a backward move, widget 19 shows the option entering from the left, one beyond
         // the far neighbour: with selection 0 of 5, this is option 2.
         if (pendingAction == 1) {
            widget = Engine.widgetAt(19);
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            int incoming = prevIndex(index);
            if (optionFlags[incoming]) {
               arrowLeftDim.paintAt(cursorX, cursorY);
            } else {
               arrowRightDim.paintAt(cursorX, cursorY);
            }
         }

         // Neighbours to the right of the current option
         int next = nextIndex(selectedIndex);
         widget = Engine.widgetAt(9);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            SpriteAnimator moving = optionFlags[next] ? arrowLeft : arrowRight;
            SpriteAnimator resting = optionFlags[next] ? arrowLeftDim : arrowRightDim;
            if (pendingAction == 2) {
               moving.paintAt(cursorX, cursorY);
            } else {
               resting.paintAt(cursorX, cursorY);
            }
         }

         // afterNext is the far right neighbour. During a forward move, widget 19 shows the option
         // after it: with selection 0 of 5, next is 1, afterNext 2 and the incoming option 3.
         int afterNext = nextIndex(next);
         widget = Engine.widgetAt(11);
         if (widget.isVisible()) {
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            if (optionFlags[afterNext]) {
               arrowLeftDim.paintAt(cursorX, cursorY);
            } else {
               arrowRightDim.paintAt(cursorX, cursorY);
            }
         }

         if (pendingAction == 2) {
            widget = Engine.widgetAt(19);
            cursorX = widget.getX() + widget.getWidth() / 2;
            cursorY = widget.getY() + widget.getHeight() / 2;
            int incoming = nextIndex(afterNext);
            if (optionFlags[incoming]) {
               arrowLeftDim.paintAt(cursorX, cursorY);
            } else {
               arrowRightDim.paintAt(cursorX, cursorY);
            }
         }

         // Cursors are moved onto their widgets only when the carousel has more than one option.
         widget = Engine.widgetAt(16);
         if (widget.isVisible()) {
            MenuScreen.cursorLeft.setPosition(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
         }

         widget = Engine.widgetAt(17);
         if (widget.isVisible()) {
            MenuScreen.cursorRight.setPosition(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
         }
      }

      widget = Engine.widgetAt(13);
      if (widget.isVisible()) {
         // With optionBase -1 and selection 2, the counter reads "3/" followed by optionTotal;
         // otherwise it shows optionBase, for example 7/20.
         StateMachine.titleFont.drawString((optionBase == -1 ? selectedIndex + 1 : optionBase) + "/" + optionTotal, GameController.halfWidth, widget.getY(), 17);
      }

      widget = Engine.widgetAt(5);
      if (widget.isVisible()) {
         int lineY = widget.getY();
         char[] text = ListMenu.wrappedLines[0];
         char[] lineStarts = ListMenu.wrappedLines[1];
         char[] lineLengths = ListMenu.wrappedLines[2];

         // Rows of wrappedLines: 0 is the text, 1 the line start offsets, 2 the line lengths.
         // Lines are spaced by the font height.
         for(int line = 0; line < ListMenu.wrappedLines[1].length; ++line) {
            if (!GameController.completeSonglist) {
               StateMachine.bodyFont.drawRun(text, lineStarts[line], lineLengths[line], GameController.halfWidth, lineY, widget.getX(), widget.getY(), GameController.screenWidth, GameController.screenHeight, 1);
            } else {
               StateMachine.bodyFont.drawRun(text, lineStarts[line], lineLengths[line], GameController.halfWidth, lineY, widget.getX(), widget.getY(), GameController.screenWidth, GameController.screenHeight, 1);
            }

            lineY += StateMachine.bodyFont.getHeight();
         }
      }

   }

   public static int nextIndex(int index) {
      // Wraps over the label count: with 5 labels, index 4 gives 0.
      return (index + 1) % optionLabels.length;
   }

   public static int prevIndex(int index) {
      // Wraps backward: with 5 labels, index 0 gives 4.
      --index;
      if (index < 0) {
         index = optionLabels.length - 1;
      }

      return index;
   }

   /**
    * Sets the counter fields and allocates one label per option. It then loads the three centre
    * images and creates six arrow animators, pausing 50 ms between steps and ignoring any
    * exception from the sleep. An optionBase other than -1 forces a single option, whatever total
    * was passed.
    */
   public static void load(int textBase, boolean[] flags, int base, int total) {
      // Short pauses between the loading steps
      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      optionTotal = total;
      optionBase = base;
      if (optionBase != -1) {
         total = 1;
      }

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      optionCount = total;
      optionLabels = new String[total];
      optionFlags = flags;
      Strings.loadingImages = true;
      dimImage = new Sprite(Strings.loadImage(33554703));
      dimHighlightImage = new Sprite(Strings.loadImage(33554704));

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      highlightImage = new Sprite(Strings.loadImage(33554705));

      for(int i = 0; i < total; ++i) {
         // textBase -1 leaves every label null.
         if (textBase == -1) {
            optionLabels[i] = null;
         } else {
            // Without the complete song list, index 10 takes a fixed string id in place of
            // textBase + 10; with the complete list, each label is textBase + i.
            if (!GameController.completeSonglist) {
               if (i != 10) {
                  optionLabels[i] = Strings.getString(textBase + i);
               } else {
                  optionLabels[i] = Strings.getString(570360221);
               }
            } else {
               optionLabels[i] = Strings.getString(textBase + i);
            }

         }
      }

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      Strings.loadingImages = false;
      // Left and right each get a moving and a highlight animator, from sequences 31 to 34. The
      // dim animators reuse 31 and 33 as separate instances, so resetSprites and updateOptions
      // restart and advance the moving ones without affecting the dim ones.
      arrowLeft = new SpriteAnimator(3, 0);
      arrowLeft.setSequenceLooped(31, false);
      arrowLeftHighlight = new SpriteAnimator(3, 0);
      arrowLeftHighlight.setSequenceLooped(32, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      arrowRight = new SpriteAnimator(3, 0);
      arrowRight.setSequenceLooped(33, false);
      arrowRightHighlight = new SpriteAnimator(3, 0);
      arrowRightHighlight.setSequenceLooped(34, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      arrowLeftDim = new SpriteAnimator(3, 0);
      arrowLeftDim.setSequenceLooped(31, false);
      arrowRightDim = new SpriteAnimator(3, 0);
      arrowRightDim.setSequenceLooped(33, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

   }

   /**
    * Works like the other load, except that the fixed-string substitution depends on variant being
    * 10 rather than on the index, so it applies to every label. textBase is also printed once per
    * label when the song list is not complete.
    */
   public static void load(int textBase, boolean[] flags, int base, int total, byte variant) {
      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      optionTotal = total;
      optionBase = base;
      if (optionBase != -1) {
         total = 1;
      }

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      optionCount = total;
      optionLabels = new String[total];
      optionFlags = flags;
      Strings.loadingImages = true;
      dimImage = new Sprite(Strings.loadImage(33554703));
      dimHighlightImage = new Sprite(Strings.loadImage(33554704));

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      highlightImage = new Sprite(Strings.loadImage(33554705));

      for(int i = 0; i < total; ++i) {
         if (textBase == -1) {
            optionLabels[i] = null;
         } else {
            if (!GameController.completeSonglist) {
               System.out.println("text_id_base: " + textBase);
               if (variant != 10) {
                  optionLabels[i] = Strings.getString(textBase + i);
               } else {
                  optionLabels[i] = Strings.getString(570360221);
               }
            } else {
               optionLabels[i] = Strings.getString(textBase + i);
            }

         }
      }

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      Strings.loadingImages = false;
      arrowLeft = new SpriteAnimator(3, 0);
      arrowLeft.setSequenceLooped(31, false);
      arrowLeftHighlight = new SpriteAnimator(3, 0);
      arrowLeftHighlight.setSequenceLooped(32, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      arrowRight = new SpriteAnimator(3, 0);
      arrowRight.setSequenceLooped(33, false);
      arrowRightHighlight = new SpriteAnimator(3, 0);
      arrowRightHighlight.setSequenceLooped(34, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      arrowLeftDim = new SpriteAnimator(3, 0);
      arrowLeftDim.setSequenceLooped(31, false);
      arrowRightDim = new SpriteAnimator(3, 0);
      arrowRightDim.setSequenceLooped(33, false);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

   }

   /**
    * Drops the sprites and the wrapped text; load must run again before the screen is opened or
    * drawn.
    */
   public static void unload() {
      dimImage = null;
      dimHighlightImage = null;
      highlightImage = null;
      arrowRight = null;
      arrowLeft = null;
      arrowRightHighlight = null;
      arrowLeftHighlight = null;
      arrowLeftDim = null;
      arrowRightDim = null;
      ListMenu.wrappedLines = (char[][])null;
   }

   /**
    * Restarts the four moving arrows and plays the move sound. It is called by open and at the
    * start of each move.
    */
   public static void resetSprites() {
      arrowLeft.reset();
      arrowRight.reset();
      arrowLeftHighlight.reset();
      arrowRightHighlight.reset();
      ListMenu.playMoveSound();
   }

   public static void tickOptions() {
      if (active) {
         Engine.update();
         // Wraps the current label again at the current screen width.
         ListMenu.wrappedLines = StateMachine.bodyFont.wrap(optionLabels[selectedIndex], GameController.screenWidth);
      }

   }
}
