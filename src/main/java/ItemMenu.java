/**
 * Shows one item image at a time from a wrapping list, with an optional label under it, and steps
 * between items when the next or previous flags in ActionHandler are held. updateMenu starts a
 * move by setting pendingAction (2 forward, 1 back) and Engine state 5. It changes selectedIndex
 * only after Engine.menuInput.poll reports the move finished, then clears pendingAction. drawMenu
 * reads the same pendingAction to paint the incoming neighbour beside the current item. updateMenu
 * and drawMenu return at once unless active is set, and tickMenu forwards to Engine.update only
 * while active.
 */
class ItemMenu {
   public static boolean active;
   private static int cursorX;
   private static int cursorY;
   private static Sprite[] itemImages;
   private static String[] itemLabels;
   /**
    * Per-item flag, indexed like itemImages; updateMenu sets cue 3 when the selected item's flag
    * is set and cue 2 when it is clear.
    */
   public static boolean[] itemFlags;
   public static int selectedIndex = 0;
   private static String currentLabel;
   /**
    * 0 when idle, 2 while moving to the next item, 1 while moving to the previous one; a new move
    * is accepted only at 0.
    */
   public static int pendingAction;
   /**
    * 32 pins each image to the bottom of its widget; any other value centres the image vertically
    * in the widget.
    */
   public static int alignment;

   public static void updateMenu(int delta) {
      if (!active) {
         return;
      }

      // State 5 is set below when a move starts. The selection steps only once menuInput.poll
      // reports the move done, and state 1 then restores normal input handling.
      if (Engine.state == 5) {
         if (Engine.menuInput.poll(delta)) {
            Engine.setState(1);
            if (pendingAction == 2) {
               selectedIndex = nextIndex(selectedIndex);
            } else if (pendingAction == 1) {
               selectedIndex = prevIndex(selectedIndex);
            }

            pendingAction = 0;
         }
      } else {
         Engine.handleInput(delta);
      }

      // With a single item there is nothing to step through, so the move keys and the cues are
      // skipped.
      if (itemImages.length > 1) {
         if (ActionHandler.isHeld(32) && pendingAction == 0) {
            Engine.pendingKey = 4;
            Engine.setState(5);
            pendingAction = 2;
            ListMenu.playMoveSound();
         } else if (ActionHandler.isHeld(64) && pendingAction == 0) {
            Engine.pendingKey = 2;
            Engine.setState(5);
            pendingAction = 1;
            ListMenu.playMoveSound();
         }

         if (itemFlags[selectedIndex]) {
            ActionHandler.setCue(3);
         } else {
            ActionHandler.setCue(2);
         }
      }

      // The pending canvas action is consumed here and turned into queued action 16, so it fires
      // once.
      if (MainCanvas.actionPending) {
         MainCanvas.actionPending = false;
         ActionHandler.queueAction(16);
      }

   }

   public static void drawMenu() {
      if (!active) {
         return;
      }

      Engine.prepareLayout();
      Widget widget = Engine.widgetAt(9);
      cursorX = widget.getX() + widget.getWidth() / 2;
      cursorY = widget.getY();
      int index = selectedIndex;
      int minOffset = 0;
      if (widget.isVisible()) {
         cursorX -= itemImages[index].getWidth() / 2;
         if (alignment == 32) {
            // Bottom alignment: widget y 100, height 80 and image height 30 give y 150; Math.max
            // keeps the result no smaller than minOffset 0.
            cursorY = Math.max(cursorY + widget.getHeight() - itemImages[index].getHeight(), minOffset);
         } else {
            // Centred: (80 - 30) >> 1 = 25 is added to the widget y, because the subtraction binds
            // before the shift; a taller image gives a negative gap, which is clamped to 0.
            cursorY += Math.max(widget.getHeight() - itemImages[index].getHeight() >> 1, minOffset);
         }

         itemImages[index].paintAt(cursorX, cursorY);
         // Labels are optional and may be fewer than the images. The label is drawn at the
         // screen's horizontal centre, one and a half font heights above the bottom edge.
         if (itemLabels != null && index < itemLabels.length) {
            StateMachine.titleFont.drawString(itemLabels[index], GameController.halfWidth, GameController.screenHeight - StateMachine.titleFont.getHeight() - (StateMachine.titleFont.getHeight() >> 1), 17);
         }
      }

      // Item sliding in while a change of selection is pending
      Widget nextWidget = Engine.widgetAt(14);
      if (nextWidget.isVisible()) {
         // The incoming item is the neighbour in the direction of the pending move, worked out
         // from the current selection because updateMenu has not stepped it yet.
         if (pendingAction == 1) {
            index = prevIndex(index);
         }

         if (pendingAction == 2) {
            index = nextIndex(index);
         }

         cursorX = nextWidget.getX() + nextWidget.getWidth() / 2;
         cursorX -= itemImages[index].getWidth() / 2;
         cursorY = nextWidget.getY();
         if (alignment == 32) {
            cursorY = Math.max(cursorY + nextWidget.getHeight() - itemImages[index].getHeight(), minOffset);
         } else {
            cursorY += Math.max(nextWidget.getHeight() - itemImages[index].getHeight() >> 1, minOffset);
         }

         itemImages[index].paintAt(cursorX, cursorY);
      }

      if (itemImages.length > 1) {
         Widget leftWidget = Engine.widgetAt(15);
         if (leftWidget.isVisible()) {
            MenuScreen.cursorLeft.setPosition(leftWidget.getX() + leftWidget.getWidth() / 2, leftWidget.getY() + leftWidget.getHeight() / 2);
         }

         Widget rightWidget = Engine.widgetAt(16);
         if (rightWidget.isVisible()) {
            MenuScreen.cursorRight.setPosition(rightWidget.getX() + rightWidget.getWidth() / 2, rightWidget.getY() + rightWidget.getHeight() / 2);
         }
      }

      ListMenu.drawTitle(currentLabel);
   }

   public static int nextIndex(int index) {
      // Wraps forward: with 3 items, index 2 gives 0. itemImages must not be empty, or the modulo
      // throws ArithmeticException.
      return (index + 1) % itemImages.length;
   }

   public static int prevIndex(int index) {
      // Wraps backward: with 3 items, index 0 gives 2.
      --index;
      if (index < 0) {
         index = itemImages.length - 1;
      }

      return index;
   }

   public static void tickMenu() {
      if (active) {
         Engine.update();
      }

   }
}
