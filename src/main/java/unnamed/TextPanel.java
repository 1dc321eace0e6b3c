/*
 * Help and about text panel. setup splits the text into lines once. draw shows visibleLines of
 * them starting at topLine, clipped to the panel rectangle, with an optional scroll bar beside it.
 * handleInput keeps topLine within 0..maxTop, and key 7 sends the GameScreen back to its
 * returnState.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 帮助/关于界面的滚动文字框
public final class TextPanel {
    private int x;
    private int y;
    private int width;
    private int height;
    private Font font;
    private int color;
    private boolean scrollBar;
    private String[] lines;
    private int lineHeight;
    private int visibleLines;
    private int topLine;

    /**
     * @param wrap      按宽度自动折行（否则只在 '\n' 处换行）
     * @param scrollBar 文字超出时画滚动条
     */
    public final void setup(int x, int y, int width, int height, Font font, String text, int color, boolean wrap, boolean scrollBar) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.color = color;
        this.scrollBar = scrollBar;
        // Each row adds 2 pixels of spacing. For example, a 14-pixel font in a 100-pixel panel
        // gives 16-pixel rows and (100-4)/16 = 6 visible lines.
        this.lineHeight = font.getHeight() + 2;
        this.visibleLines = (height - 4) / this.lineHeight;
        // A panel shorter than one row still shows one line.
        if (this.visibleLines < 1) {
            this.visibleLines = 1;
        }
        this.topLine = 0;
        this.lines = splitLines(text == null ? "" : text, wrap);
    }

    private String[] splitLines(String text, boolean wrap) {
        Vector rows = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Carriage returns are dropped, so CRLF text breaks only once per '\n'.
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                rows.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A line breaks before the character that would push it past width minus 3 pixels. The
            // length check keeps a single over-wide character on its own row instead of producing
            // empty rows.
            if (wrap && line.length() > 0 && this.font.stringWidth(line.toString()) + this.font.charWidth(c) > this.width - 3) {
                rows.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // A trailing newline adds no empty last row, while two newlines in a row still leave a
        // blank row between them.
        if (line.length() > 0) {
            rows.addElement(line.toString());
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private int maxTop() {
        // Largest topLine that still fills the window. For example, 10 lines with 6 visible gives
        // 4; fewer lines than the window gives 0.
        int max = this.lines.length - this.visibleLines;
        return max < 0 ? 0 : max;
    }

    public final void draw(Sprite frame, Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
        g.setFont(this.font);
        int last = this.topLine + this.visibleLines;
        if (last > this.lines.length) {
            last = this.lines.length;
        }
        for (int i = this.topLine; i < last; i++) {
            // Rows are placed from topLine, so row i is drawn (i - topLine) row heights below the
            // top. Anchor 20 is Graphics.TOP | LEFT.
            MathUtil.drawText(g, this.lines[i], this.x + 1, this.y + 2 + (i - this.topLine) * this.lineHeight, 20, 0, this.color);
        }
        if (this.scrollBar && this.lines.length > this.visibleLines) {
            // The clip is reset to the full 240x320 area because the bar sits 6 pixels right of
            // the panel, outside the text clip.
            g.setClip(0, 0, 240, 320);
            GameScreen.drawScrollBar(frame, g, this.x + this.width + 6, this.y, this.height, this.lines.length, this.visibleLines, this.topLine);
        }
    }

    // 1 上 2 下 一行，3 4 一页，7 返回
    public final void handleInput(byte key) {
        switch (key) {
            case 1:
                if (this.topLine > 0) {
                    this.topLine--;
                }
                break;
            case 2:
                if (this.topLine < maxTop()) {
                    this.topLine++;
                }
                break;
            case 3:
                // Page moves are clamped at both ends. For example, topLine 2 with 6 visible lines
                // pages up to 0.
                this.topLine -= this.visibleLines;
                if (this.topLine < 0) {
                    this.topLine = 0;
                }
                break;
            case 4:
                this.topLine += this.visibleLines;
                if (this.topLine > maxTop()) {
                    this.topLine = maxTop();
                }
                break;
            case 7: {
                GameScreen screen = GameScreen.getInstance();
                // Restores the state saved in returnState. Unless that state is 2, held keys are
                // cleared and musicPending is set.
                screen.currentState = (byte) screen.returnState;
                if (screen.returnState != 2) {
                    screen.clearKeys();
                    screen.musicPending = true;
                }
                break;
            }
            default:
                break;
        }
    }
}
