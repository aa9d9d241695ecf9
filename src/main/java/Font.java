/**
 * A game font, built from its packed long (image id << 32 | data id). It draws with the platform
 * font in one colour per font and places anchors itself, then draws TOP | LEFT (the emulator
 * treats a text anchor without TOP or BOTTOM as baseline). The data id is not read: there is no
 * glyph sheet. All drawing goes to Graphics.currentGraphics.
 */
public class Font {
    // Image id of each UI font, its colour on the 0x17252E background, and the platform style
    // (0 plain, 1 bold) and size (0 medium, 8 small, 16 large).
    private static final int[][] LOOKS = {
        {0x020001F1, 0xFFFFFF, 0, 0},   // StateMachine.bodyFont: body text
        {0x0200019C, 0xFFCC33, 1, 0},   // StateMachine.titleFont: titles
        {0x0200018F, 0x7FD4FF, 0, 0},   // StateMachine.valueFont: scores and values
        {0x0200017A, 0xFFFFFF, 1, 16},  // HudRenderer.bigFont: score digits
        {0x020001CA, 0xFFCC33, 1, 8}    // HudRenderer.smallFont: streak digits
    };

    private javax.microedition.lcdui.Font font;
    private int color = -1;             // -1 draws in the current colour

    /** Any other id, such as the boot font -65536L, is the plain font in the current colour. */
    public Font(long packed) {
        int imageId = (int) (packed >>> 32);
        int style = 0, size = 0;
        for (int i = 0; i < LOOKS.length; i++) {
            if (LOOKS[i][0] == imageId) {
                color = LOOKS[i][1];
                style = LOOKS[i][2];
                size = LOOKS[i][3];
            }
        }
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
    }

    /** Line height, the row pitch of every caller. */
    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charsWidth(char[] c) {
        return font.charsWidth(c, 0, c.length);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * Draws s anchored at x,y. Anchors: 1 HCENTER, 4 LEFT, 8 RIGHT; 2 VCENTER (middle of
     * getHeight()), 16 TOP, 32 BOTTOM, 64 BASELINE. A missing part means LEFT or TOP. The
     * colour and platform font of the Graphics are left as they were.
     */
    public void drawString(String s, int x, int y, int anchor) {
        javax.microedition.lcdui.Graphics g = Graphics.currentGraphics;
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        } else if ((anchor & 64) != 0) {
            y -= font.getBaselinePosition();
        }
        int oldColor = g.getColor();
        javax.microedition.lcdui.Font oldFont = g.getFont();
        g.setFont(font);
        if (color != -1) {
            g.setColor(color);
        }
        g.drawString(s, x, y, 20);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /** x,y already the top-left. */
    public void drawString(String s, int x, int y) {
        drawString(s, x, y, 20);
    }

    public void drawText(String s, int x, int y, int anchor) {
        drawString(s, x, y, anchor);
    }

    public void drawText(String s, int x, int y) {
        drawString(s, x, y, 20);
    }

    /** The whole array. Char 0 is a hidden digit (HudRenderer's leading zeros): not drawn, no width. */
    public void drawChars(char[] c, int x, int y, int anchor) {
        StringBuffer sb = new StringBuffer(c.length);
        for (int i = 0; i < c.length; i++) {
            if (c[i] != 0) {
                sb.append(c[i]);
            }
        }
        drawString(sb.toString(), x, y, anchor);
    }

    public void drawText(char[] c, int x, int y, int anchor) {
        drawChars(c, x, y, anchor);
    }

    /** Draws c[off..off+len) anchored at x,y, clipped to the rectangle clipX,clipY,clipW,clipH. */
    public void drawChars(char[] c, int off, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        ClipControl.pushClip();
        Graphics.currentGraphics.clipRect(clipX, clipY, clipW, clipH);
        drawString(new String(c, off, len), x, y, anchor);
        ClipControl.popClip();
    }

    public void drawCharsClipped(char[] c, int off, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        drawChars(c, off, len, x, y, clipX, clipY, clipW, clipH, anchor);
    }

    public void drawRun(char[] c, int off, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        drawChars(c, off, len, x, y, clipX, clipY, clipW, clipH, anchor);
    }

    /**
     * Wraps s into lines no wider than width: {chars, line starts, line lengths}, starts and
     * lengths indexing chars. Lines end at '\n' (an empty line stays a line) and otherwise at
     * the last space that fits; the space at a break is dropped. A word wider than width is cut.
     * "" gives no lines.
     */
    public char[][] wrapText(String s, int width) {
        char[] c = s.toCharArray();
        StringBuffer starts = new StringBuffer();
        StringBuffer lengths = new StringBuffer();
        int p = 0;
        while (p < c.length) {
            int e = p;                      // end of this paragraph
            while (e < c.length && c[e] != '\n') {
                e++;
            }
            int start = p;
            do {
                int end = start, w = 0;
                while (end < e && (w += font.charWidth(c[end])) <= width) {
                    end++;
                }
                int next = end;
                if (end < e) {              // c[end] does not fit: break at the last space
                    int sp = end;
                    while (sp > start && c[sp] != ' ') {
                        sp--;
                    }
                    if (sp > start) {
                        end = sp;
                        next = sp + 1;
                    } else if (end == start) {
                        end = next = start + 1;
                    }
                }
                starts.append((char) start);
                lengths.append((char) (end - start));
                start = next;
            } while (start < e);
            p = e + 1;
            if (e == c.length - 1) {        // text ending in '\n' ends with an empty line
                starts.append((char) c.length);
                lengths.append((char) 0);
            }
        }
        return new char[][] {c, starts.toString().toCharArray(), lengths.toString().toCharArray()};
    }

    public char[][] wrap(String s, int width) {
        return wrapText(s, width);
    }

    public char[][] wrapLines(String s, int width) {
        return wrapText(s, width);
    }
}
