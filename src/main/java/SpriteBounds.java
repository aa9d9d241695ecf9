/**
 * Supports SpriteAnimator's render loop for sprites whose flags have bit 0x10 set.
 * handleMarkerTile decides per tile whether the normal draw or bounds step is skipped, and instead
 * draws HUD values or records marker positions into RhythmGame fields. measureAll combines the
 * bounds of every frame of one animator into SpriteAnimator's shared static bounds array. Because
 * computeBounds renders in mode 2, measuring a flagged sprite also updates those RhythmGame
 * fields.
 */
public class SpriteBounds {
    /**
     * Seeks to each frame in turn, so the animator is left on its last frame, and overwrites the
     * shared bounds with the union of all frames.
     */
    public static void measureAll(SpriteAnimator spriteAnimator) {
        // Starting from the extremes means an animator with no frames leaves these extremes in
        // bounds[0..3].
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < spriteAnimator.getFrameCount(); i++) {
            spriteAnimator.seekToFrame(i);
            spriteAnimator.computeBounds();
            minX = Math.min(minX, spriteAnimator.bounds[0]);
            minY = Math.min(minY, spriteAnimator.bounds[1]);
            maxX = Math.max(maxX, spriteAnimator.bounds[2]);
            maxY = Math.max(maxY, spriteAnimator.bounds[3]);
        }
        spriteAnimator.bounds[0] = minX;
        spriteAnimator.bounds[1] = minY;
        spriteAnimator.bounds[2] = maxX;
        spriteAnimator.bounds[3] = maxY;
        // Indices 4 and 5 hold the width and height of the union: for example, minX -10 and maxX
        // 30 give 40.
        spriteAnimator.bounds[4] = spriteAnimator.bounds[2] - spriteAnimator.bounds[0];
        spriteAnimator.bounds[5] = spriteAnimator.bounds[3] - spriteAnimator.bounds[1];
    }

    /**
     * w and h receive the tile's screen x and y after transform and offset, not a size. Returning
     * true makes render skip drawing or bounding that tile.
     */
    public static boolean handleMarkerTile(int mode, SpriteAnimator spriteAnimator, int frameId, int partId, int tileId, int w, int h) {
        // When painting, types 1 and 2 draw HUD values at the tile's position, and types 3 to 18
        // are markers that draw nothing.
        if (mode == 0) {
            switch (SpriteBank.getTileType(tileId)) {
                case 1:
                    HudRenderer.drawCounter(w, h);
                    return true;
                case 2:
                    HudRenderer.drawScore(w, h);
                    return true;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    return true;
            }
        }
        if (mode == 2) {
            // Both stay 0, so the half-size term adds nothing and each field gets the marker's
            // position: a type 9 tile at (12, -30) sets laneOffsetX0 to 12 and laneOffsetY0 to
            // -30.
            int tileWidth = 0;
            int tileHeight = 0;
            int tileType = SpriteBank.getTileType(tileId);
            // Types 1, 2, 14 and 15 are not matched here, so they reach the final false and still
            // widen the measured bounds.
            switch (tileType) {
                case 3:
                    RhythmGame.tmpWidth = w + (tileWidth >> 1);
                    RhythmGame.tmpHeight = h + (tileHeight >> 1);
                    return true;
                case 4:
                    RhythmGame.bgOffsetX = w + (tileWidth >> 1);
                    RhythmGame.bgOffsetY = h + (tileHeight >> 1);
                    return true;
                case 5:
                    RhythmGame.frameWidth = w + (tileWidth >> 1);
                    RhythmGame.frameHeight = h + (tileHeight >> 1);
                    return true;
                case 6:
                    RhythmGame.frameOffsetX = w + (tileWidth >> 1);
                    RhythmGame.frameOffsetY = h + (tileHeight >> 1);
                    return true;
                case 7:
                    RhythmGame.tmpSpan = w + (tileWidth >> 1);
                    RhythmGame.stageHeight = h + (tileHeight >> 1);
                    return true;
                case 8:
                    RhythmGame.stageWidth = w + (tileWidth >> 1);
                    RhythmGame.tmpLeft = h + (tileHeight >> 1);
                    return true;
                case 9:
                    RhythmGame.laneOffsetX0 = w + (tileWidth >> 1);
                    RhythmGame.laneOffsetY0 = h + (tileHeight >> 1);
                    return true;
                case 10:
                    RhythmGame.laneOffsetX1 = w + (tileWidth >> 1);
                    RhythmGame.laneOffsetY1 = h + (tileHeight >> 1);
                    return true;
                case 11:
                    RhythmGame.laneOffsetX2 = w + (tileWidth >> 1);
                    RhythmGame.laneOffsetY2 = h + (tileHeight >> 1);
                    return true;
                case 12:
                    RhythmGame.spriteOffsetX = w + (tileWidth >> 1);
                    RhythmGame.spriteOffsetY = h + (tileHeight >> 1);
                    return true;
                case 13:
                    RhythmGame.hudOffsetX = w + (tileWidth >> 1);
                    RhythmGame.hudOffsetY = h + (tileHeight >> 1);
                    return true;
                case 16:
                    RhythmGame.rowStart = w + (tileWidth >> 1);
                    RhythmGame.rowEnd = h + (tileHeight >> 1);
                    return true;
                case 17:
                    RhythmGame.rowCount = w + (tileWidth >> 1);
                    RhythmGame.rowSpan = h + (tileHeight >> 1);
                    return true;
                case 18:
                    RhythmGame.judgeOffsetA = w + (tileWidth >> 1);
                    RhythmGame.judgeOffsetB = h + (tileHeight >> 1);
                    return true;
            }
        }

        // For other modes and unmatched types, render handles the tile as usual.
        return false;
    }
}
