public class SpriteAnimator {

	int setIndex;		// sprite set to animate
	int paletteIndex;	// palette index for recoloring
	int sequence;		// animation sequence index
	int transform;		// rendering transform
	int offsetX;		// screen-space X offset
	int offsetY;		// screen-space Y offset
	int flags;			// behavior flags
	int[] frameDurations;

	private boolean looping;
	private int direction;		// +1 = forward, -1 = reverse
	private int elapsed;		// elapsed time within current frame
	private int prevBoundary;	// start time of current frame
	private int boundary;		// end time of current frame
	private int frameCount;		// total number of frames
	private int frameIndex;		// current frame index
	private int totalDuration;	// combined duration of all frames

	/** Shared buffer containing normalized render bounds after computeBounds(). */
	public static int[] bounds = new int[6];
	/**
	 * Scratch tile triples shared by every animator, each holding tile id, extra X and extra Y for
	 * one drawn layer. They are overwritten for every tile, so render must not run for two callers
	 * at once.
	 */
	static short[][] tmpBuf = new short[1][3];
	static short[][] tmpBufs = new short[2][3];

	private AnimationListener callback = null;
	private int speed;
	private boolean paused;


	public SpriteAnimator() {
		this(0, 0);
	}


	public SpriteAnimator(int setIndex, int paletteIndex) {
		setIndices(setIndex, paletteIndex);
		speed = 100;
		paused = false;
		// -1 marks that no sequence has started; advance, paint, paintAt and computeBounds do
		// nothing until start is called.
		sequence = -1;
	}


	/** Assigns the sprite set and palette to use for rendering. */
	public void setIndices(int setIndex, int paletteIndex) {
		this.setIndex = setIndex;
		this.paletteIndex = paletteIndex;
	}


	/** Changes the active palette index. */
	public void setPalette(int paletteIndex) {
		this.paletteIndex = paletteIndex;
	}


	/** Sets the external screen-space offset applied to the animation. */
	public void setPosition(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}


	/** Stores sprite behavior flags used during rendering. */
	public void setFlags(int flags) {
		this.flags = flags;
	}


	/** Starts a sequence using the current looping and transform settings. */
	public void setSequence(int sequence) {
		start(sequence, looping, transform);
	}


	/** Starts a sequence with an explicit loop setting. */
	public void setSequenceLooped(int sequence, boolean looping) {
		start(sequence, looping, transform);
	}


	/** Initializes playback state for a frame sequence and resets timing state. */
	public void start(int sequence, boolean looping, int transform) {
		int i;
		this.sequence = sequence;
		// Durations are looked up by the current set, so setIndices must run before start. The sum
		// below is the length of one full pass.
		frameDurations = SpriteBank.sequenceDurations[setIndex][this.sequence];
		frameCount = frameDurations.length;
		totalDuration = 0;
		for (i = 0; i < frameCount; i++) {
			totalDuration += frameDurations[i];
		}
		setLooping(looping);
		// Always restarts forward from frame 0, whatever the previous direction was.
		resetTo(1);
		setTransform(transform);
	}


	/** Sets the geometric transform applied to sprites drawn by this animator. */
	public void setTransform(int transform) {
		ensureInit();
		this.transform = transform;
	}


	/** Advances playback by the given delta and updates the current frame. */
	public boolean advance(int dt) {

		if (sequence == -1) {
			return false;
		}
		ensureInit();

		// A finished non-looping animation or a zero step changes nothing and reports false.
		if (isAtEnd() || dt == 0) {
			return false;
		}

		// One call may cross several frames, so the loop keeps stepping until elapsed lies inside
		// the current frame. With durations {100, 50}, advance(120) from 0 passes the 100
		// boundary, moves to frame 1 (span 100 to 150) and stops.
		for (elapsed += direction * dt; (direction > 0 && elapsed >= boundary) || (direction < 0 && elapsed <= boundary);) {
			if (frameIndex == (direction > 0 ? frameCount - 1 : 0)) {
				if (looping) {
					// Wrapping subtracts one full pass, so leftover time carries into the next
					// loop instead of being dropped.
					elapsed -= direction * totalDuration;
					initFrame(direction);
				} else {
					// Clamps to the end of the sequence. This is the only path returning true, and
					// it makes isAtEnd hold afterwards.
					elapsed = direction > 0 ? totalDuration : 0;
					return true;
				}
			} else {
				frameIndex += direction;
				prevBoundary = boundary;
				boundary += direction * frameDurations[frameIndex];
			}
		}
		return false;

	}


	/** Renders the current frame at the configured screen position. */
	public void paint() {
		if (sequence == -1) {
			return;
		}
		render(0);
	}


	/** Renders the current frame using an explicit screen-space offset. */
	public void paintAt(int x, int y) {

		if (sequence == -1) {
			return;
		}

		// The fields keep the base position; the extra offset is added only for this paint and
		// taken back afterwards.
		offsetX += x;
		offsetY += y;
		paint();
		offsetX -= x;
		offsetY -= y;

	}

	/** Computes the axis-aligned bounds of the current frame into the shared bounds array. */
	public void computeBounds() {
		if (sequence == -1) {
			return;
		}
		ensureInit();
		// Extreme seeds let the first tile seen in mode 2 set each edge. Indexes 4 and 5 then
		// become width and height.
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MIN_VALUE;
		render(2);
		bounds[4] = bounds[2] - bounds[0];
		bounds[5] = bounds[3] - bounds[1];
	}

	/** Enables or disables looping for the current sequence. */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}


	/** Resets playback to the beginning using the current direction. */
	public void reset() {
		ensureInit();
		resetTo(direction);
	}


	/** Reverses playback and swaps the current frame bounds. */
	public void reverse() {
		ensureInit();
		// The current frame's span is kept but walked the other way, so elapsed stays valid
		// without a reset.
		int tmp = prevBoundary;
		prevBoundary = boundary;
		boundary = tmp;
		direction = -direction;
	}


	/** Seeks to a specific frame while preserving the current playback direction. */
	public void seekToFrame(int targetFrame) {
		ensureInit();
		int i, cumulativeTime, startFrame;
		resetTo(direction);
		cumulativeTime = 0;
		startFrame = (direction > 0) ? 0 : frameCount - 1;
		// Sums the durations of the frames from the start of play up to the target in the current
		// direction. Forward with {100, 50, 80} and target 2 gives 150, the first instant of frame
		// 2. Seeking to the starting frame adds 0, which advance ignores.
		for (i = 0; i < direction * (targetFrame - startFrame); i++) {
			cumulativeTime += frameDurations[direction * (i - startFrame)];
		}
		advance(cumulativeTime);
	}


	/** Returns true when a non-looping animation has reached its last frame in the current direction. */
	public boolean isAtEnd() {
		ensureInit();
		// Holds only once elapsed sits exactly on the far boundary of the final frame, as advance
		// sets it when clamping.
		return !looping && frameIndex == (direction > 0 ? frameCount - 1 : 0) && elapsed == boundary;
	}


	/** Returns true when playback is advancing forward. */
	public boolean isForward() {
		ensureInit();
		return direction == 1;
	}


	/** Returns the current frame index in the active sequence. */
	public int getFrameIndex() {
		ensureInit();
		return frameIndex;
	}


	/** Returns the number of frames in the active sequence. */
	public int getFrameCount() {
		ensureInit();
		return frameCount;
	}


	private void ensureInit() {
	}

	/** Draws the current frame (mode 0) or accumulates its bounds (mode 2). */
	private void render(int mode) {
		// A loading task measures sprites while the loop paints others, and the set chosen here
		// is shared: one render at a time.
		synchronized (SpriteBank.class) {
		SpriteBank.selectSet(setIndex, paletteIndex);
		int i, n, partId, x, y, packPosition, tileSize, paletteMap, partX, partY;
		short frameId, tileId;
		short[][] layers;
		frameId = SpriteBank.sequenceFrames[setIndex][sequence][frameIndex];
		// Parts and tiles are walked from last to first, which fixes the draw order.
		for (i = SpriteBank.framePartCounts[setIndex][frameId] - 1; i >= 0; i--) {
			partId = SpriteBank.frameParts[setIndex][frameId][i];
			// X is packed in the high 16 bits and Y in the low 16. Each half is cast to short to
			// keep its sign, so 0xFFFE0003 gives X -2, Y 3.
			partX = (short) (SpriteBank.framePartOffsets[setIndex][frameId][i] >> 16);
			partY = (short) (SpriteBank.framePartOffsets[setIndex][frameId][i] & 0xFFFF);
			for (n = SpriteBank.partTileCounts[setIndex][partId] - 1; n >= 0; n--) {

				tileId = SpriteBank.partTiles[setIndex][partId][n];

				paletteMap = SpriteBank.paletteMaps[setIndex][paletteIndex];
				// -1 means this palette remaps no tiles.
				if (paletteMap == -1) {
					setTriple(tmpBuf[0], tileId, (short)0, (short)0);
					layers = tmpBuf;
				} else {
					// Binary search, so each paletteSourceTiles row must be sorted ascending. A
					// listed tile is replaced by its target tile; an unlisted one is drawn
					// unchanged.
					int remapIndex = findIndex(SpriteBank.paletteSourceTiles[paletteMap], tileId);
					if (remapIndex == -1) {
						setTriple(tmpBuf[0], tileId, (short)0, (short)0);
						layers = tmpBuf;
					} else {
						int variant = 0;
						short targetTile = SpriteBank.paletteTargetTiles[paletteMap][remapIndex];
						int leftX = 0;
						int leftY = 0;
						if (variant == 0) {
							setTriple(tmpBuf[0], targetTile, (short)leftX, (short)leftY);
							layers = tmpBuf;
						} else {
							int slot = variant == 1 ? 0 : 1;
							setTriple(tmpBufs[slot], tileId, (short)0, (short)0);
							setTriple(tmpBufs[1 - slot], targetTile, (short)leftX, (short)leftY);
							layers = tmpBufs;
						}
					}
				}

				for (int layer = 0; layer < layers.length; layer++) {

					tileId = layers[layer][0];

					packPosition = SpriteBank.partTileOffsets[setIndex][partId][n];
					x = partX + (short)(packPosition >> 16) + layers[layer][1];
					y = partY + (short)(packPosition & 0xFFFF) + layers[layer][2];

					tileSize = SpriteBank.getTileSize(tileId);
					// Width is in the high 16 bits and height in the low 16, both unsigned.
					int width = tileSize >>> 16;
					int height = tileSize & 0xffff;

					// Bit 2 mirrors X about the animator origin. Adding the width first keeps the
					// tile covering the mirrored span: at 4 with width 10 it ends up spanning -14
					// to -4. Bit 1 does the same on Y.
					if ((transform & 2) != 0) {
						x = -(x + width);
					}
					if ((transform & 1) != 0) {
						y = -(y + height);
					}
					// Bit 4 swaps the axes after the flips, together with the tile size.
					if ((transform & 4) != 0) {
						int tmp = x;
						x = y;
						y = tmp;
						tmp = width;
						width = height;
						height = tmp;
					}
					// The screen offset is added after the transform, so transforms act around the
					// animator position.
					x += offsetX;
					y += offsetY;
					// With flag 0x10, SpriteBounds may take over the tile. When it returns true,
					// the tile is neither drawn nor added to bounds.
					if ((flags & 0x10) == 0 || !SpriteBounds.handleMarkerTile(mode, this, frameId, partId, tileId, x, y)) {
						if (mode == 0) {
							if (SpriteBank.isImageTile(tileId)) {
								int transform = Mixer.mix(this.transform, SpriteBank.getTileTransform(tileId));
								SpriteBank.getTileImage(tileId, false).draw(x, y, transform);
							} else {
								int color = SpriteBank.tileColors[tileId - 690];
								// A color of -1 draws nothing.
								if (color != -1) {
									Graphics.setColor(color);
									Graphics.fillRect(x, y, width, height);
								}
							}
						} else {
							// Modes 1 and 3 do nothing here; only mode 2 widens the bounds.
							if (mode == 1 || mode == 3) {

							} else {
								bounds[0] = x < bounds[0] ? x : bounds[0];
								bounds[2] = x + width < bounds[2] ? bounds[2] : x + width;
								bounds[1] = y < bounds[1] ? y : bounds[1];
								bounds[3] = y + height < bounds[3] ? bounds[3] : y + height;
							}
						}
					}
				}
			}
		}
		}
	}

	private void resetTo(int targetDirection) {
		initFrame(targetDirection);
		// Playback starts at the frame's near edge. direction is set last because initFrame reads
		// only its argument.
		elapsed = prevBoundary;
		direction = targetDirection;
	}


	/**
	 * Forward starts at frame 0, spanning 0 to its duration. Any other value starts at the last
	 * frame, spanning totalDuration down to totalDuration minus that frame's duration.
	 */
	private void initFrame(int targetDirection) {
		if (targetDirection == 1) {
			frameIndex = 0;
			prevBoundary = 0;
			boundary = frameDurations[0];
		} else {
			frameIndex = frameCount - 1;
			prevBoundary = totalDuration;
			boundary = totalDuration - frameDurations[frameCount - 1];
		}
	}


	private static int findIndex(short[] arr, int value) {
		int low = 0;
		int high = arr.length - 1;
		while (low <= high) {
			int mid = low + high >> 1;
			short midVal = arr[mid];
			if (midVal == value) {
				return mid;
			}
			if (value < midVal)
				high = mid - 1;
			else if (value > midVal)
				low = mid + 1;
		}
		return -1;
	}

	private static void setTriple(short[] triple, short value, short x, short y) {
		triple[0] = value;
		triple[1] = x;
		triple[2] = y;
	}


}
