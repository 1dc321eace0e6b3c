/*
 * Stand-in for the operator's SMS billing SDK, written for this project from the calls in
 * GameScreen.java. It is not the real SDK and sends no SMS: it shows the fee notice and
 * always answers "not paid" (status 4) to GameScreen.onSmsResult.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SmsDialog extends Canvas {
    // 3、5 = 已付费，4 = 未付费（本替身只会给 4）
    public int status;
    public int itemId;

    private final Display display;
    private final GameScreen game;
    private final int width;
    private final int height;
    private String message = "";

    public SmsDialog(Display display, GameScreen game, String name, int width, int height) {
        this.display = display;
        this.game = game;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
    }

    public boolean prepare(int itemId, int smsCount, int a, int b, String c, boolean d, boolean e, int price) {
        this.itemId = itemId;
        this.status = 0;
        return true;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message.replace('\r', '\n');
    }

    public void show(Displayable d) {
        display.setCurrent(d);
        repaint();
    }

    // 回答"未付费"并回到游戏（按键与测试都走这里）
    public void cancel() {
        status = 4;
        game.onSmsResult(this);
        display.setCurrent(game);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        MathUtil.drawWrappedText(g, message, 6, 6, width - 12, height - 30, 0xFFFFFF, 2);
        g.setColor(0xFFFFFF);
        int y = height - 2;
        g.drawString("\u786e\u5b9a", 2, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", width - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
            case -21:
            case -22:
            case 21:
            case 22:
                cancel();
                return;
            default:
                break;
        }
        try {
            if (getGameAction(keyCode) == FIRE) {
                cancel();
            }
        } catch (Exception e) {
        }
    }
}
