/**
 * Fills a rectangle with repeated copies of one SpriteAnimator frame. paint clips to the rectangle
 * at (X+x, Y+y) with the set width and height, then steps a grid of tiles sized by the sprite's
 * computed bounds and shifted by the fractional phase. An extra tile is drawn past each edge so a
 * shifted grid leaves no gap. Nothing is drawn while width or height is zero.
 */
public class TiledSprite {

    public SpriteAnimator sprite = new SpriteAnimator();

    private int phaseX;

    private int phaseY;

    private int x;

    private int y;

    private int width = 0, height = 0;

    private boolean clipEnabled;

    public TiledSprite() {
        phaseX = 0;
        phaseY = 0;
        clipEnabled = true;
        x = 0;
        y = 0;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSpriteFrame(int frameId) {
        sprite.seekToFrame(frameId);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(int X, int Y) {
        if (width == 0 || height == 0) {
            return;
        }

        // computeBounds fills the shared static SpriteAnimator.bounds, so its values are read
        // right after the call.
        sprite.computeBounds();

        int minX = SpriteAnimator.bounds[0];

        int minY = SpriteAnimator.bounds[1];

        int w = SpriteAnimator.bounds[4];

        int h = SpriteAnimator.bounds[5];

        int offsetX = minX - sprite.offsetX;

        int offsetY = minY - sprite.offsetY;

        // Only the low 10 bits of each phase are used, so phases of 0 and 1024 give the same tile
        // offset.
        int tilePhaseX = phaseX & 0x3ff;

        int tilePhaseY = phaseY & 0x3ff;

        int startX = X + x + MathUtil.fromFixed10(tilePhaseX * w) - offsetX - w;

        int endX = X + x + width + MathUtil.fromFixed10(tilePhaseX * w) - offsetX + w;

        int startY = Y + y + MathUtil.fromFixed10(tilePhaseY * h) - offsetY - h;

        int endY = Y + y + height + MathUtil.fromFixed10(tilePhaseY * h) - offsetY + h;

        Graphics.setClip(X + x, Y + y, width, height);

        for (int i = startY; i < endY; i += h) {

            for (int j = startX; j < endX; j += w) {

                sprite.setPosition(j, i);

                sprite.paint();
            }
        }

        // clipEnabled is set true in the constructor and nothing in this class changes it, so the
        // full-screen clip is normally restored.
        if (clipEnabled) {

            Graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        }
    }

    public void setWidth(int w) {
        width = w;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setSpriteSet(int i) {
        sprite.setIndex = i;
    }

    public void setSpritePalette(int i) {
        sprite.paletteIndex = i;
    }

    public void setSpriteState(int stateId) {
        sprite.start(stateId, true, 0);
    }

    public void setPhaseX(int i) {
        phaseX = i;
    }

    public void setPhaseY(int i) {
        phaseY = i;
    }
}
