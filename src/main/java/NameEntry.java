/**
 * Edits a six-letter name shown over a TextViewer page. open copies PlayerProfile.playerName, or
 * "PLAYER" when it is unset, into a buffer padded with spaces and centres the letter row. update
 * moves the cursor or changes the letter under it, and paint draws each slot with an underline and
 * places the menu arrow buttons around the cursor. getName returns the buffer as a string, and
 * reload reopens from the stored TextViewer values while keeping the edited letters.
 */
class NameEntry {
   public static boolean active;
   public static Font font;
   private static char[] nameChars;
   private static int startX;
   private static int baseY;
   private static int charWidth;
   private static int charSpacing;
   private static int cursorIndex;

   NameEntry() {
   }

   static void open(String text, String title, int listX, int listY, int listW, int listH, int nameY, Font overrideFont) {
      MenuScreen.hideMenu();
      TextViewer.textAlign = 17;

      // Needs ListMenu.titleBarRight to exist already, since ListMenu.initTitleBar creates it;
      // computeBounds fills SpriteAnimator.bounds for the next line.
      ListMenu.titleBarRight.computeBounds();
      // The list is placed no higher than the height of the title bar's right end.
      TextViewer.openAt(text, title, overrideFont, listX, Math.max(listY, SpriteAnimator.bounds[5]), listW, listH);

      active = true;
      font = overrideFont;
      nameChars = new char[6];
      if (PlayerProfile.playerName == null) {
         PlayerProfile.playerName = "PLAYER";
      }
      PlayerProfile.playerName.getChars(0, PlayerProfile.playerName.length(), nameChars, 0);
      for (int i = PlayerProfile.playerName.length(); i < nameChars.length; i++) {
         // Unused slots are filled with spaces, so getName keeps any trailing spaces.
         nameChars[i] = 32;
      }
      charWidth = font.charWidth('W');
      charSpacing = 2;
      cursorIndex = 0;
      // Every slot uses the width of 'W' plus 2 pixels between slots. For example, a 12-pixel 'W'
      // on a 240-pixel screen gives a row of 72 + 10 = 82 pixels starting at x 79.
      startX = (GameController.screenWidth - (charWidth * nameChars.length + charSpacing * (nameChars.length - 1))) / 2;
      baseY = nameY;

      MenuScreen.rightEnabled = true;
      MenuScreen.leftEnabled = true;
      MenuScreen.upEnabled = true;
      MenuScreen.downEnabled = true;
      MenuScreen.menuActive = true;
   }

   public static void update(int deltaTime) {
      if (!active) {
         return;
      }
      Engine.update(deltaTime);

      // Handles only one key per frame: 32 and 64 move the cursor with wrap, while 128 and 256
      // step the letter forward or back.
      if (ActionHandler.wasPressed(32)) {
         cursorIndex = cursorIndex + 1;
         if (cursorIndex >= nameChars.length) {
            cursorIndex = 0;
         }
      } else
      if (ActionHandler.wasPressed(64)) {
         cursorIndex = cursorIndex - 1;
         if (cursorIndex < 0) {
            cursorIndex = nameChars.length - 1;
         }
      } else
      if (ActionHandler.wasPressed(128)) {
         // Letters cycle space, A to Z, space. Slot 0 skips the space, so these keys can never
         // make the first letter blank.
         if (nameChars[cursorIndex] == 32) {
            nameChars[cursorIndex] = 65;
         } else if (nameChars[cursorIndex] == 90) {
            if (cursorIndex != 0) {
               nameChars[cursorIndex] = 32;
            } else {
               nameChars[cursorIndex] = 65;
            }
         } else {
            nameChars[cursorIndex]++;
         }
      } else if (ActionHandler.wasPressed(256)) {
         if (nameChars[cursorIndex] == 32) {
            nameChars[cursorIndex] = 90;
         } else if (nameChars[cursorIndex] == 65) {
            if (cursorIndex != 0) {
               nameChars[cursorIndex] = 32;
            } else {
               nameChars[cursorIndex] = 90;
            }
         } else {
            nameChars[cursorIndex]--;
         }
      }
   }

   public static void paint() {
      if (!active) {
         return;
      }
      ClipControl.clearScreen();
      Engine.paintFrame();
      ListMenu.drawTitle(Strings.getString(570360184));

      int x = startX;
      int cursorPixelX = x;
      for (int idx = 0; idx < nameChars.length; idx++) {
         if (idx == cursorIndex) {
            cursorPixelX = x;
         }
         font.drawString("_", x, baseY + 3, 33);
         font.drawString(String.valueOf(nameChars[idx]), x, baseY, 33);
         x += charWidth + charSpacing;
      }
      // The left and right buttons go above and below the cursor slot, and the up and down buttons
      // go at the row's two ends.
      MenuScreen.buttonLeft.setPosition(cursorPixelX, baseY - font.getHeight() - 6);
      MenuScreen.buttonRight.setPosition(cursorPixelX, baseY + 6);
      MenuScreen.leftEnabled = true;
      MenuScreen.rightEnabled = true;
      MenuScreen.buttonUp.setPosition(startX - charWidth, baseY - font.getHeight() / 2);
      MenuScreen.buttonDown.setPosition(x, baseY - font.getHeight() / 2);
      int sx = ActionHandler.arrowImage.getWidth() / 3;
      int sy = ActionHandler.arrowImage.getHeight();
      ActionHandler.arrowImage.drawRegion(0, 0, sx, sy, 0, x + sx, baseY - font.getHeight() / 2, 6);
      // Stores the drawn arrow's rectangle in MenuScreen, with its top half the image height above
      // the draw point.
      MenuScreen.nameArrowX = x + sx;
      MenuScreen.nameArrowY = baseY - font.getHeight() / 2 - sy / 2;
      MenuScreen.nameArrowWidth = sx;
      MenuScreen.nameArrowHeight = sy;
   }

   public static String getName() {
      return String.valueOf(nameChars);
   }

   public static void reload() {
      if (!active) {
         return;
      }
      Engine.relayout();
      char[] saved = nameChars;
      // open rebuilds the buffer from playerName, so the edited letters are saved and put back.
      // The name row moves to half the screen height, and the cursor returns to slot 0.
      open(TextViewer.text, TextViewer.title, TextViewer.listX, TextViewer.listY, TextViewer.listWidth, TextViewer.listHeight, GameController.halfHeight, TextViewer.font);
      nameChars = saved;
   }
}
