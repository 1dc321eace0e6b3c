/*
 * Frame wrapper over a Graphics that draws an image region with drawRegion. The call is skipped
 * when the image is null or the region has no area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends RenderContext {

    public Sprite(Graphics graphics) {
        super(graphics);
    }

    public final void paint(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }
}
