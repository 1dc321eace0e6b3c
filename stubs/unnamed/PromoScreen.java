/*
 * Stand-in for the publisher's promotion screen ("more games"), written for this project from
 * the calls in GameScreen.java and MenuAction.java. It is not the real SDK: a plain list of the
 * given titles (or images) with the selected entry's text below.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PromoScreen extends Canvas {
    private static String[] texts;
    private static String[] urls;
    private static Image[] images;
    private static String[] titles;

    private final Display display;
    private final GameScreen game;
    private final MenuAction action;
    private final int width;
    private final int height;
    private int selection;

    public static void setTexts(String[] value) {
        texts = value;
    }

    public static void setUrls(String[] value) {
        urls = value;
    }

    public static void setImages(Image[] value) {
        images = value;
    }

    // 给出文字标题时不再用上一次的图片
    public static void setTitles(String[] value) {
        titles = value;
        images = null;
    }

    public PromoScreen(Display display, GameScreen game, int width, int height, int mode, boolean a, boolean b,
                       MenuAction action) {
        this.display = display;
        this.game = game;
        this.width = width;
        this.height = height;
        this.action = action;
        setFullScreenMode(true);
        Config.linkIndex = 0;
        display.setCurrent(this);
    }

    private int count() {
        return texts == null ? 0 : texts.length;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = 6;
        for (int i = 0; i < count(); i++) {
            Image image = images != null && i < images.length ? images[i] : null;
            int rowHeight = image != null ? image.getHeight() + 4 : font.getHeight() + 4;
            if (i == selection) {
                g.setColor(0x3060C0);
                g.fillRect(2, y - 2, width - 4, rowHeight);
            }
            if (image != null) {
                g.drawImage(image, 8, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xFFFFFF);
                String title = titles != null && i < titles.length ? titles[i] : String.valueOf(i + 1);
                g.drawString(title, 8, y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
        }
        g.setColor(0xFFFFFF);
        if (selection < count() && texts[selection] != null) {
            MathUtil.drawWrappedText(g, texts[selection], 6, y + 6, width - 12, height - y - 30, 0xFFFFFF, 2);
        }
        int bottom = height - 2;
        g.drawString("\u786e\u5b9a", 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("#\u9000\u51fa", width / 2, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("\u8fd4\u56de", width - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void move(int step) {
        int n = count();
        if (n == 0) {
            return;
        }
        selection = (selection + step + n) % n;
        Config.linkIndex = selection;
        repaint();
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
            case -22:
            case 22:
            case 53:
                action.openLink();
                return;
            case -7:
            case -21:
            case 21:
                display.setCurrent(game);
                action.reset();
                return;
            case 35:
                action.quit();
                return;
            case 50:
                move(-1);
                return;
            case 56:
                move(1);
                return;
            default:
                break;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction == UP) {
            move(-1);
        } else if (gameAction == DOWN) {
            move(1);
        } else if (gameAction == FIRE) {
            action.openLink();
        }
    }
}
