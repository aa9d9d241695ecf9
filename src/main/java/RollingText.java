/**
 * Scrolls a wrapped block of text up the screen. layout wraps the text to the screen width minus a
 * tenth-width margin on each side and places it just below the bottom edge. scroll moves it up and
 * reports when every line has left the top, and paint draws only the lines that can be visible.
 * Vertical positions are kept with 10 fractional bits.
 */
public class RollingText {
    private String text;
    private int lineCount;
    private Font renderer;
    private char[][] lines;
    private int offsetY;
    private int lineHeight;
    private int margin;
    private int scrolled;

    RollingText(String rawText, Font font) {
        this.text = rawText;
        this.renderer = font;
        this.lineHeight = this.renderer.getHeight();
        layout();
    }

    void layout() {
        margin = GameController.screenWidth / 10;
        offsetY = GameController.screenHeight << 10;
        scrolled = 0;
        lines = renderer.wrapText(text, GameController.screenWidth - margin * 2);
        lineCount = lines[1].length;
    }

    boolean scroll(int delta) {
        scrolled += delta;
        // scrolled counts ten-thousandths of the screen height: with a height of 320, scrolled
        // 5000 puts the top line at 160.
        offsetY = (GameController.screenHeight - (scrolled * GameController.screenHeight / 10000)) << 10;
        return offsetY + (lineHeight * lineCount << 10) < 0;// all lines scrolled off the top, scroll done
    }

    void paint() {
        int sy = 0;
        int y = offsetY + (lineHeight << 10);
        if (y < 0) {
            sy = -y / (lineHeight << 10);
        }
        char[] lineData = lines[0];
        char[] lineOffsets = lines[1];
        char[] lineLengths = lines[2];

        for (int i = sy; i < lineCount; ++i) {
            y = (offsetY + (i * lineHeight << 10)) / 1024;
            if (y >= GameController.screenHeight) {
                break;
            }
            renderer.drawChars(lineData, lineOffsets[i], lineLengths[i], GameController.halfWidth, y, 0, 0, GameController.screenWidth,
                    GameController.screenHeight, 17);
        }
    }
}
