/*
 * Holds the Graphics target used by subclasses that draw image regions, and computes how far an
 * anchor shifts a region from its reference point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class RenderContext {
	public Graphics graphics;

	public RenderContext(Graphics graphics) {
		this.graphics = graphics;
	}

	public abstract void paint(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor);

	// Returns the offset implied by the anchor, packed as x << 16 | y
	public static int packRefPixel(int anchor, int transform, int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		// A transform with bit 4 set swaps the axes, so the drawn box is height by width.
		if((transform & 4) != 0) {
			int swap = width;
			width = height;
			height = swap;
		}
		if((anchor & 0x40) != 0)
			throw new IllegalArgumentException();
		// Example: a 10-wide region gives offsetX 5 when centred, 10 when right-anchored, and 0
		// otherwise.
		if((anchor & 1) != 0)
			offsetX = width >> 1;
		else if((anchor & 8) != 0)
			offsetX = width;
		if((anchor & 2) != 0)
			offsetY = height >> 1;
		else if((anchor & 0x20) != 0)
			offsetY = height;
		// Both offsets must fit in 16 bits for the packing to hold.
		return offsetX << 16 | offsetY;
	}
}
