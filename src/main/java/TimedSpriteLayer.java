/*
 * Adds to an AnimationBase layer a second sprite driven by a timeline read from the stream, where
 * each entry has a start time, a frame id and a visibility flag. On each update the sprite is
 * shown at the layer sprite's position only while the layer sprite is visible and the current
 * entry is marked visible. Its time is then counted from that entry's start.
 */
import java.io.DataInputStream;
import java.io.IOException;

class TimedSpriteLayer extends AnimationBase {
   private SpriteImage sprite;
   private int[] frameTimes;
   private byte[] frameIds;
   private boolean[] frameVisible;

   public TimedSpriteLayer(SpriteImage baseSprite, DataInputStream stream) throws IOException {
      super(baseSprite, stream);
      short count = stream.readShort();
      this.frameTimes = new int[count];
      this.frameIds = new byte[count];
      this.frameVisible = new boolean[count];

      for(int i = 0; i < count; ++i) {
         this.frameTimes[i] = stream.readInt();
         this.frameIds[i] = stream.readByte();
         this.frameVisible[i] = stream.readByte() != 0;
         // Only the first entry's frame id creates the sprite. With a count of zero the sprite
         // stays null and updates skip it.
         if (this.sprite == null) {
            this.sprite = new SpriteImage(this.frameIds[i]);
            this.sprite.setVisible(false);
         }
      }

   }

   public void updateFrame(int time) {
      super.updateFrame(time);
      if (this.sprite != null) {
         if (!this.layerSprite.isVisible()) {
            this.sprite.setVisible(false);
         } else {
            // findIndex sets the inherited currentIndex, which is -1 when no entry applies at this
            // time.
            findIndex(time, this.frameTimes);
            if (currentIndex != -1 && this.frameVisible[currentIndex]) {
               this.sprite.setVisible(true);
               // Example: at time 1500, with an entry starting at 1000 and a layer length of 400,
               // 500 mod 400 gives 100, and that value is wrapped again by the sprite's own
               // length.
               int spriteTime = (time - this.frameTimes[currentIndex]) % this.layerSprite.getLength();
               this.sprite.x = this.layerSprite.x;
               this.sprite.y = this.layerSprite.y;
               this.sprite.setTime(spriteTime % this.sprite.getLength());
            } else {
               this.sprite.setVisible(false);
            }

         }
      }
   }

   public void disposeSprite() {
      if (this.sprite != null) {
         this.sprite.dispose();
      }

   }
}
