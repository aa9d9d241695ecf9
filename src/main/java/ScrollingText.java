/**
 * Draws one line of text in a box and, when the text is wider than the box, scrolls it as a
 * marquee timed by GameController.lastTime. State 0 records the start and the box x, states 1 and
 * 3 wait 2000 ms, state 2 scrolls left until the text's right end reaches the box edge, and state
 * 4 scrolls back. Once the text has passed its start, MenuScreen.resetScrollers returns both
 * shared scrollers to state 0. reset must run before first use so that scrollSpeed is set.
 */
class ScrollingText {
   public int state;
   public long lastTime;
   public int scrollX;
   public int scrollSpeed;

   public void reset() {
      this.state = 0;
      this.scrollX = 0;
      this.scrollSpeed = MathUtil.speedScale(1);
   }

   public void drawScrollingText(String text, int x, int y, int width, Font font, int anchor) {
      int textWidth = font.stringWidth(text);
      // Anchor bit 2 centres the text vertically on y, and bit 32 puts y at its bottom. Below, bit
      // 1 centres short text horizontally: width 100 and text width 60 add 20 to x.
      if ((anchor & 2) > 0) {
         y -= font.getHeight() >> 1;
      } else if ((anchor & 32) > 0) {
         y -= font.getHeight();
      }

      if (textWidth <= width) {
         if ((anchor & 1) > 0) {
            x += width - textWidth >> 1;
         }

         font.drawString(text, x, y);
      } else {
         // Text wider than the box: pause, scroll left, pause, scroll back
         ClipControl.pushClip();
         int divisor;
         long now;
         switch (this.state) {
         case 0:
            this.scrollX = x;
            if (textWidth > width) {
               this.lastTime = GameController.lastTime;
               this.state = 1;
            }
            break;
         case 1:
            now = GameController.lastTime;
            if (now - this.lastTime > 2000L) {
               this.state = 2;
               this.lastTime = now;
            }
            break;
         case 2:
            now = GameController.lastTime;
            divisor = MathUtil.safeDivisor(100 * this.scrollSpeed);
            // Each frame, the time since the first pause ended, divided by 100 × scrollSpeed, is
            // subtracted from scrollX.
            this.scrollX = (int)(this.scrollX - (now - this.lastTime) / divisor);
            if (this.scrollX + textWidth < x + width) {
               // Aligns the text's right end with the box's right edge: x 0, width 100 and text
               // width 160 give scrollX -60.
               this.scrollX = x + width - textWidth;
               this.state = 3;
               this.lastTime = now;
            }
            break;
         case 3:
            now = GameController.lastTime;
            if (now - this.lastTime > 2000L) {
               this.state = 4;
               this.lastTime = now;
            }
            break;
         case 4:
            now = GameController.lastTime;
            // The return pass uses 20 × scrollSpeed instead of 100, so it moves five times as far
            // for the same elapsed time.
            divisor = MathUtil.safeDivisor(20 * this.scrollSpeed);
            this.scrollX = (int)(this.scrollX + (now - this.lastTime) / divisor);
            if (this.scrollX > x) {
               MenuScreen.resetScrollers();
            }
            break;
         default:
            break;
         }

         // Clips drawing to the box, one font height tall, so the parts of the text outside the
         // box stay hidden.
         Graphics.setClip(x, y, width, font.getHeight());
         font.drawString(text, this.scrollX, y);
         ClipControl.popClip();
      }
   }
}
