/**
 * Shows a RhythmGame result screen. start stores the area, hides the menu and picks its strings
 * from RhythmGame.phase: labels for score, best streak and accuracy in phase 1, and a completion
 * percentage in phase 2. paint draws the frame, the title, two scrolling tag captions, the header
 * and that phase's lines into engine areas, and draws no result lines in any other phase. reset
 * only moves the stored area after a relayout.
 */
class ProgressScreen
{
	public static boolean active;
	public static String title;
	public static Font font;
	public static int x;
	public static int y;
	public static int width;
	public static int height;
	
	public static String headerText;
	public static String topLabel;
	public static String bottomLabel;
	public static String lineOne;
	public static String lineTwo;
	public static String lineThree;
	public static String percentLabel;
	public static String percentText;
	
	public static void start(String message, String title, Font font, int x, int y, int width, int height)
	{
		MenuScreen.hideMenu();
		active = true;
		ProgressScreen.title = title;
		ProgressScreen.font = font;
		ProgressScreen.x = x;
		ProgressScreen.y = y;
		ProgressScreen.width = width;
		ProgressScreen.height = height;
		
		// The header string id is offset by the chosen difficulty.
		headerText = Strings.getString(570360065 + GameFlow.difficulty);
		
		if (RhythmGame.phase == 1) {
			lineOne = Strings.getString(570360326);
			lineTwo = Strings.getString(570360295);
			lineThree = Strings.getString(570360227);
		} else if (RhythmGame.phase == 2) {
			percentLabel = Strings.getString(570360183);
			// Integer percentage of notes hit or missed: 45 of 60 notes gives 75%.
			percentText = (RhythmGame.goodHits + RhythmGame.missCount) * 100 / RhythmGame.noteCount + "%";
		}
		
		// The first two tags become the scrolling captions, so gameData.tags needs at least two
		// entries.
		topLabel = GameFlow.gameData.tags[0];
		bottomLabel = GameFlow.gameData.tags[1];
		
		Engine.setLayout(50331913);
	}
	
	public static void update(int deltaTime)
	{
		if(!active) return;
		Engine.update(deltaTime);
	}
	
	public static void paint()
	{
		if(!active) return;
		int lineHeight = font.getHeight();
		int lineY;
		int [] dim = new int[Engine.rectSize];
	
		ClipControl.clear(1516846);
		Engine.paintFrame();
		ListMenu.drawTitle(title);
		if (Engine.getArea(13, dim)) {
			// Centres the title-font and body-font captions vertically. For example, a 60-pixel
			// area with 20- and 16-pixel fonts gives a margin of (60 - 36) / 2 = 12.
			int captionMargin = dim[Engine.rectHeight] - (StateMachine.bodyFont.getHeight()+StateMachine.titleFont.getHeight())>>1;
			
			MenuScreen.scrollLeft.drawScrollingText(topLabel, 20, dim[Engine.rectY] + captionMargin, GameController.screenWidth - 40, StateMachine.titleFont, 1);
			MenuScreen.scrollRight.drawScrollingText(bottomLabel, 20, dim[Engine.rectY] + StateMachine.titleFont.getHeight() + captionMargin, GameController.screenWidth - 40, StateMachine.bodyFont, 1);
		}
		if (Engine.getArea(8, dim)) {
			StateMachine.bodyFont.drawString(headerText, dim[Engine.rectX] + dim[Engine.rectWidth] / 2, dim[Engine.rectY], 1);
		}
		Engine.getArea(9, dim);
		if (Engine.getArea(Engine.areaContent, dim)) {
			if (RhythmGame.phase == 1) {
				lineY = dim[Engine.rectY] + (font.getHeight()>>1);
				font.drawString(lineOne, dim[Engine.rectX], lineY, 2);
				// Each value is drawn right after its label, offset by the label's width.
				StateMachine.valueFont.drawString(Integer.toString(RhythmGame.score), dim[Engine.rectX] + font.stringWidth(lineOne), lineY, 2);
				// The rank text is drawn at the area's right edge x, and the cost sprite is placed
				// to its left by the text width plus ExpandableList.costOffset.
				int rankX = dim[Engine.rectX] + dim[Engine.rectWidth];
				StateMachine.valueFont.drawString("\\" + RhythmGame.rankIndex, rankX, lineY, 10);
				rankX -= StateMachine.valueFont.stringWidth("\\" + RhythmGame.rankIndex) + ExpandableList.costOffset;
				ExpandableList.costSprite.setPosition(rankX, lineY);
				ExpandableList.costSprite.paint();
				lineY += lineHeight;
				
				font.drawString(lineTwo, dim[Engine.rectX], lineY, 2);
				StateMachine.valueFont.drawString(Integer.toString(RhythmGame.maxStreak), dim[Engine.rectX] + font.stringWidth(lineTwo), lineY, 2);
				lineY += lineHeight;
				
				font.drawString(lineThree, dim[Engine.rectX], lineY, 2);
				// Shows the accuracy percentage with good hits over good hits plus misses.
				StateMachine.valueFont.drawString( RhythmGame.accuracyPercent + "% ("+RhythmGame.goodHits+"/"+(RhythmGame.goodHits+RhythmGame.missCount)+")", dim[Engine.rectX]+font.stringWidth(lineThree), lineY, 2);
			} else if (RhythmGame.phase == 2) {
				lineY = dim[Engine.rectY] + (font.getHeight()>>1);
				font.drawString(percentLabel, dim[Engine.rectX], lineY, 2);
				StateMachine.valueFont.drawString(percentText, dim[Engine.rectX] + font.stringWidth(percentLabel), lineY, 2);
			}
		}
	}
	
	public static void reset()
	{
		if(!active) return;
		Engine.relayout();
		x = 0;
		// Sets the area to full width and half the screen height, starting a quarter of the screen
		// down; the strings chosen by start stay as they are.
		y = GameController.halfHeight >> 1;
		width = GameController.screenWidth;
		height = GameController.halfHeight;
	}
}
