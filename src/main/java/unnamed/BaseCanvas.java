/*
 * Canvas base that wraps each system paint call's Graphics in a frame made by the subclass, then
 * passes both to the two-argument paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {

    protected final void paint(Graphics g) {
        paint(createFrame(g), g);
    }

    public abstract Sprite createFrame(Graphics g);

    public abstract void paint(Sprite frame, Graphics g);
}
