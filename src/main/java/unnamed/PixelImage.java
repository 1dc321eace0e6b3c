package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage {

	public PixelImage copy() {
		PixelImage pixelImage;
		(pixelImage = new PixelImage()).width = this.width;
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
		if(alpha == 0) return;
		// Fully transparent pixels keep their zero alpha
		for(int i = 0; i < pixels.length; ++i) {
			if((pixels[i] & ~0xFFFFFF) != 0) {
				pixels[i] = pixels[i] & 0xFFFFFF | alpha << 24;
			}
		}
	}

	public void adjustAlpha(int alpha) {
		setAlpha(alpha + this.alpha);
	}

	// Nearest-neighbour scaling to the given size
	public void resize(int width, int height) {
		int origWidth = this.width;
		int origHeight = this.height;
		int[] originPixels = this.pixels;

		{
			// Lookup tables from destination row/column to source row/column
			int[] lut_H = new int[height];
			int[] lut_W = new int[width];

			{
				int stack_H = origHeight > height ? origHeight : height;

				int h1 = 0;
				int h2 = 0;

				int src = 0;
				int dest = 0;

				for(int h3 = 0; h3 <= stack_H; ++h3) {
					lut_H[dest] = src;

					h1 += origHeight;
					h2 += height;

					if(h1 > stack_H) {
						h1 -= stack_H;
					
						++src;
					}

					if(h2 > stack_H) {
						h2 -= stack_H;
						++dest;
					}
				}
			}

			{
				int stack_W = origWidth > width ? origWidth : width;
				int h1 = 0;
				int h2 = 0;
				int src = 0;
				int dest = 0;
				for(int h3 = 0; h3 <= stack_W; ++h3) {
					lut_W[dest] = (short)src;
					h1 += origWidth;
					h2 += width;
					if(h1 > stack_W) {
						h1 -= stack_W;

						++src;
					}

					if(h2 > stack_W) {
						h2 -= stack_W;
						++dest;
					}
				}
			}

			int previousSourceY = -1;
			int[] newPixels = new int[width * height];
			int pixelOffset = 0;
			int drawOffset = 0;
			for(int y = 0; y < height; ++y) {
				if(previousSourceY != lut_H[y]) {
					drawOffset = lut_H[y] * origWidth;
					int x_temp = 0;
					for(int x = 0; x < width ; ++x) {
						newPixels[pixelOffset + x_temp] = originPixels[drawOffset + lut_W[x]];
						++x_temp;
					}
				} else {
					System.arraycopy(newPixels, pixelOffset - width, newPixels, pixelOffset, width);
				}

				previousSourceY = lut_H[y];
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

	private PixelImage() {
		alpha = -1;
	}


	private int[] pixels;
	public int width;
	public int height;
	public int alpha;

	public static PixelImage load(String path) throws IOException {
		PixelImage pixelImage = new PixelImage();
		Image output = null;

		output = Image.createImage(path);

		pixelImage.pixels = new int[output.getWidth() * output.getHeight()];
		pixelImage.width = output.getWidth();
		pixelImage.height = output.getHeight();	
		
		output.getRGB(pixelImage.pixels, 0, pixelImage.width, 0, 0, pixelImage.width, pixelImage.height);

		// Opaque white becomes fully transparent
		for(int i = 0; i < pixelImage.pixels.length; i++) {
			if(pixelImage.pixels[i] == 0xFFFFFFFF) pixelImage.pixels[i] = 0xFFFFFF;
		}


		System.gc();

		return pixelImage;
	}
}
