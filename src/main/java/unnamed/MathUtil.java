/*
 * Gathers drawing helpers for outlined, wrapped and bitmap-digit text, strip frames, tiling and
 * RGB blits, along with image loading, a random source, an integer square root and the round
 * clock. The clock counts frames at 20 per second. setTimer sets its length, clearTimer refills
 * and starts it, and tickTimer counts down once per frame while it runs. consume stops it, and
 * getTimeLeft rounds the frames left up to whole seconds.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 工具类：文字、图片条、随机数、回合计时
public final class MathUtil {

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    // 游戏约每秒 20 帧 (GameScreen.frameDelay = 50ms)
    private static final int FPS = 20;

    private static final Random random = new Random();

    // 回合计时（以帧计）
    private static int timerSeconds = 99;
    private static int timerFrames = 99 * FPS;
    private static boolean timerRunning;

    private MathUtil() {
    }

    // ---- 文字 ----

    // 描边文字：先画描边色（8 个方向偏移一像素），再画填充色
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int outlineColor, int fillColor) {
        if (s == null) {
            return;
        }
        // Null text draws nothing. The fill is drawn last, so it sits on top of the eight outline
        // copies.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }

    public static void drawPlainText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        g.drawString(s, x, y, anchor);
    }

    // 按字体宽度折行，超出 height 不再画；lineGap 为行间额外间距
    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color, int lineGap) {
        if (text == null) {
            return;
        }
        Font f = g.getFont();
        int lineH = f.getHeight() + lineGap;
        int bottom = y + height;
        int lineY = y;
        int start = 0;
        int lineW = 0;
        int len = text.length();
        g.setColor(color);
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (lineY + f.getHeight() > bottom) {
                    return;
                }
                g.drawSubstring(text, start, i - start, x, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineH;
                start = i + 1;
                lineW = 0;
                continue;
            }
            int cw = f.charWidth(c);
            if (lineW + cw > width && i > start) {
                if (lineY + f.getHeight() > bottom) {
                    return;
                }
                g.drawSubstring(text, start, i - start, x, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineH;
                start = i;
                lineW = 0;
            }
            lineW += cw;
        }
        if (start < len && lineY + f.getHeight() <= bottom) {
            g.drawSubstring(text, start, len - start, x, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 数字图条：10 个等宽字形 '0'..'9' 横排
    public static void drawTextImage(Graphics g, int x, int y, int anchor, Image digits, String s) {
        if (digits == null || s == null) {
            return;
        }
        // Each glyph is a tenth of the strip: a 200 px strip gives 20 px digits, so "12" is 40 px
        // wide and HCENTER moves x left by 20. A non-digit leaves a blank gap one glyph wide.
        int gw = digits.getWidth() / 10;
        int gh = digits.getHeight();
        int total = gw * s.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= gh >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= gh;
        }
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                g.drawRegion(digits, d * gw, 0, gw, gh, 0, x + i * gw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- 图片 ----

    // 画 img 的第 index 帧（共 count 帧等分；vertical==1 竖排，0 横排）
    public static void drawFrameNumber(Sprite frame, Graphics g, int x, int y, int anchor, Image img, int index, int count, int vertical) {
        if (img == null || count <= 0) {
            return;
        }
        // Integer division drops any remainder: a 100 px strip of 3 frames gives 33 px frames.
        if (vertical == 1) {
            int h = img.getHeight() / count;
            frame.paint(img, 0, index * h, img.getWidth(), h, 0, x, y, anchor);
        } else {
            int w = img.getWidth() / count;
            frame.paint(img, index * w, 0, w, img.getHeight(), 0, x, y, anchor);
        }
    }

    // 平铺图片到矩形内，画完恢复整屏裁剪
    public static void drawTiled(Graphics g, Image img, int x, int y, int width, int height) {
        if (img == null) {
            return;
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        // Tiles from the top-left corner, and the clip hides the overhang of the last row and
        // column. Afterwards the clip is the whole 240x320 screen, whatever it was before.
        g.setClip(x, y, width, height);
        for (int ty = y; ty < y + height; ty += ih) {
            for (int tx = x; tx < x + width; tx += iw) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    // 文件不存在或读取失败返回 null
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- 回合计时 ----

    public static void setTimer(int seconds) {
        // seconds is kept so that clearTimer can refill the clock; 99 seconds is 1980 frames.
        timerSeconds = seconds;
        timerFrames = seconds * FPS;
    }

    public static void startTimer() {
        timerRunning = true;
    }

    // 每帧调用一次
    public static void tickTimer() {
        if (timerRunning && timerFrames > 0) {
            timerFrames--;
        }
    }

    // 剩余秒数，不小于 0
    public static int getTimeLeft() {
        if (timerFrames <= 0) {
            return 0;
        }
        // Rounds up: 21 frames left show 2 seconds, and 20 show 1.
        return (timerFrames + FPS - 1) / FPS;
    }

    // 开打时重新从设定时间计起
    public static void clearTimer() {
        timerFrames = timerSeconds * FPS;
        timerRunning = true;
    }

    // K.O. 时停表
    public static void consume() {
        timerRunning = false;
    }

    // ---- 数学 ----

    // [min, max] 闭区间
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        // The bound of nextInt is exclusive, hence the +1; a range of one or an inverted range
        // returns min.
        return min + random.nextInt(max - min + 1);
    }

    // 参数为 long：定点数的平方和越过 int
    public static int sqrt(long n) {
        // Newton's iteration, starting from n and moving down. For 10 it goes 10, 5, 3 and stops
        // at 3, the floor of the root; 0 and 1 return themselves.
        long r = n;
        long next = (r + 1) >> 1;
        while (next < r) {
            r = next;
            next = (r + n / r) >> 1;
        }
        return (int) r;
    }

    // 沿反对角线把 240x320 的图一分为二：右下半为 true
    public static boolean isLowerRight(int x, int y) {
        // Points on the diagonal count as upper-left: (120, 160) gives 76800, which is not greater
        // than 76800, while (200, 200) gives 112000.
        return x * SCREEN_H + y * SCREEN_W > SCREEN_W * SCREEN_H;
    }

    // MicroEmulator 的 Graphics.drawRGB 既不裁剪也不混合透明度，改为先做成图片再画
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        int[] data = rgb;
        // When the rows are not packed, they are copied into a tight width x height array so the
        // image holds exactly the requested region; otherwise rgb is used as is.
        if (offset != 0 || scanlength != width) {
            data = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scanlength, data, row * width, width);
            }
        }
        g.drawImage(Image.createRGBImage(data, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- 每帧收尾 ----

    public static void endFrame(Graphics g) {
        // Restores the full-screen clip so the next frame starts unclipped.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    public static void resetFrame() {
        // 没有需要每帧重置的状态
    }

    // 请求 GameScreen.updateMusic 按当前画面选择背景音乐
    public static void startMusic(String name, int arg, boolean now) {
        // Only raises the request flag; name, arg and now are not used here.
        GameScreen.getInstance().musicPending = true;
    }
}
