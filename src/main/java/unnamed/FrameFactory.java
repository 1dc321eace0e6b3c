/*
 * Each call wraps the given Graphics in a new Sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameFactory {

    public static Sprite createFrame(Graphics g) {
        return new Sprite(g);
    }
}
