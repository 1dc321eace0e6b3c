/*
 * Holds an image as a width-by-height array of ARGB ints, loaded from a resource through the MIDP
 * Image class with opaque white made transparent. Callers can then set a global alpha, which is
 * written into each pixel that is not fully transparent. The pixels can also be scaled in place by
 * nearest neighbour or duplicated, and the image is drawn unless its alpha is zero.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage {

	/**
	 * The copy gets its own pixel array but keeps the constructor's alpha of -1, not this image's
	 * alpha.
	 */
	public PixelImage copy() {
		PixelImage pixelImage = new PixelImage();
		pixelImage.width = this.width;
		pixelImage.height = this.height;
		pixelImage.pixels = new int[this.pixels.length];
		System.arraycopy(this.pixels, 0, pixelImage.pixels, 0, pixelImage.pixels.length);
		return pixelImage;
	}

	public void setAlpha(int alpha) {
		if(this.alpha == alpha) return;
		if(alpha > 255) alpha = 255;
		if(alpha < 0) alpha = 0;
		this.alpha = alpha;
		// At zero the pixels keep their previous alpha bytes; draw skips the image instead.
		if(alpha == 0) return;
		// Fully transparent pixels keep their zero alpha
		for(int i = 0; i < pixels.length; ++i) {
			if((pixels[i] & ~0xFFFFFF) != 0) {
				pixels[i] = pixels[i] & 0xFFFFFF | alpha << 24;
			}
		}
	}

	public void adjustAlpha(int alpha) {
		// Relative to the stored value, so on a fresh image whose alpha is still -1,
		// adjustAlpha(128) sets 127.
		setAlpha(alpha + this.alpha);
	}

	// Nearest-neighbour scaling to the given size
	public void resize(int width, int height) {
		int origWidth = this.width;
		int origHeight = this.height;
		int[] srcPixels = this.pixels;

		{
			// Lookup tables from destination row/column to source row/column
			int[] srcRows = new int[height];
			int[] srcCols = new int[width];

			{
				// Error-accumulation stepping over max(old, new) steps: each step adds the old and
				// new sizes, and a sum above span advances the source or destination index.
				// Scaling 2 rows to 4 gives span 4 and srcRows [0, 0, 1, 1].
				int span = origHeight > height ? origHeight : height;

				int srcSum = 0;
				int destSum = 0;

				int src = 0;
				int dest = 0;

				for(int i = 0; i <= span; ++i) {
					srcRows[dest] = src;

					srcSum += origHeight;
					destSum += height;

					if(srcSum > span) {
						srcSum -= span;
					
						++src;
					}

					if(destSum > span) {
						destSum -= span;
						++dest;
					}
				}
			}

			{
				int span = origWidth > width ? origWidth : width;
				int srcSum = 0;
				int destSum = 0;
				int src = 0;
				int dest = 0;
				for(int i = 0; i <= span; ++i) {
					srcCols[dest] = src;
					srcSum += origWidth;
					destSum += width;
					if(srcSum > span) {
						srcSum -= span;

						++src;
					}

					if(destSum > span) {
						destSum -= span;
						++dest;
					}
				}
			}

			int previousSourceY = -1;
			int[] newPixels = new int[width * height];
			int pixelOffset = 0;
			int srcOffset = 0;
			for(int y = 0; y < height; ++y) {
				// A destination row that maps to the same source row as the one above is copied
				// from that finished row rather than resampled.
				if(previousSourceY != srcRows[y]) {
					srcOffset = srcRows[y] * origWidth;
					for(int x = 0; x < width ; ++x) {
						newPixels[pixelOffset + x] = srcPixels[srcOffset + srcCols[x]];
					}
				} else {
					System.arraycopy(newPixels, pixelOffset - width, newPixels, pixelOffset, width);
				}

				previousSourceY = srcRows[y];
				pixelOffset += width;
			}

			this.width = width;
			this.height = height;
			this.pixels = newPixels;
		}
	}

	public void draw(Graphics graphics, int x, int y) {
		if(alpha == 0) return;

		MathUtil.drawRGB(graphics, pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * -1 lies outside the clamped range 0 to 255, so the first setAlpha call with any value in
	 * that range is never cut short by the equality check.
	 */
	private PixelImage() {
		alpha = -1;
	}


	private int[] pixels;
	public int width;
	public int height;
	public int alpha;

	public static PixelImage load(String path) throws IOException {
		PixelImage pixelImage = new PixelImage();
		Image image = Image.createImage(path);

		pixelImage.pixels = new int[image.getWidth() * image.getHeight()];
		pixelImage.width = image.getWidth();
		pixelImage.height = image.getHeight();	
		
		// Scanlength equals width, so pixel (x, y) lands at index y * width + x, the layout resize
		// relies on.
		image.getRGB(pixelImage.pixels, 0, pixelImage.width, 0, 0, pixelImage.width, pixelImage.height);

		// Opaque white becomes fully transparent
		for(int i = 0; i < pixelImage.pixels.length; i++) {
			if(pixelImage.pixels[i] == 0xFFFFFFFF) pixelImage.pixels[i] = 0xFFFFFF;
		}


		System.gc();

		return pixelImage;
	}
}
