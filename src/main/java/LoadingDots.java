/**
 * Draws a message centred across the screen, followed by zero to three dots that advance every 200
 * ms of update time. start resets the cycle, and paint clears the screen first only when centered
 * is set.
 */
public class LoadingDots {
   public static boolean active = false;
   public static String text;
   public static Font font;
   public static int progress;
   public static int y;
   public static boolean centered;
   private static int dotCount = 0;
   private static int frameTime = 0;
   private static char[] dotChars = new char[]{'.'};

   public LoadingDots() {
   }

   public static void init() {
   }

   public static void start(String msg, Font font, int textY, boolean isCentered) {
      MenuScreen.hideMenu();
      active = true;
      text = msg;
      LoadingDots.font = font;
      y = textY;
      centered = isCentered;
      frameTime = 0;
      dotCount = 0;
   }

   public static void update(int deltaTime) {
      if(active) {
         frameTime += deltaTime;
         if(frameTime >= 200) {
            frameTime = 0;
            // Counts 0, 1, 2, 3, then back to 0; any time past 200 ms is dropped.
            dotCount = (dotCount + 1) % 4;
         }

      }
   }

   public static void paint() {
      if(active) {
         if(centered) {
            ClipControl.clear(1516846);
         }

         int wText = font.stringWidth(text);
         int wDot = font.charsWidth(dotChars);
         int cx = GameController.screenWidth - font.stringWidth(text) >> 1;
         int cy = y;
         font.drawString(text, cx, cy, 20);
         // The dots start one pixel after the text and are two pixels apart.
         cx += 1 + wText;

         for(int i = 0; i < dotCount; ++i) {
            font.drawChars(dotChars, cx, cy, 20);
            cx += wDot + 2;
         }

      }
   }
}
