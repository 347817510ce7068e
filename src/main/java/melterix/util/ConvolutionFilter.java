/*
 * Applies a 3x3 convolution to a bitmap's colour channels. The kernel, divisor and offset are read
 * from the filter, and blurQuality shifts every channel sum. Each result is written in place to
 * the top-left pixel of its window, and that pixel is never read again by a later window.
 */
package melterix.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionFilter {
	public double[][] kernel;
	public double divisor;
	public double offset;

	/**
	 * Only the top-left 3x3 of the kernel is ever read, so a size below 3 makes setKernel and
	 * applyFilter throw.
	 */
	public ConvolutionFilter(int size) {
		kernel = new double[size][size];
		divisor = 1.0;
		offset = 1.0;
	}

	public static Bitmap applyFilter(Bitmap bmSrc, ConvolutionFilter filter, int blurQuality) {
		return applyFilterPixels(bmSrc, filter, blurQuality);
	}

	private static Bitmap applyFilterPixels(Bitmap bmSrc, ConvolutionFilter filter, int blurQuality) {
		// Get image size.
		int width = bmSrc.getWidth();
		int height = bmSrc.getHeight();
		// Create output bitmap.
		Bitmap bmOut = Bitmap.createBitmap(width, height, bmSrc.getConfig());

		// Each of the nine kernel steps adds bias*5, so blurQuality 60 adds 9*50 = 450 to every
		// channel sum before the divisor is applied.
		double qualityBias = blurQuality - 50;

		// Get pixels.
		int[] pixels = new int[width * height];
		bmSrc.getPixels(pixels, 0, width, 0, 0, width, height);

		int sumA = 0, r = 0;
		int sumR = 0, g = 0;
		int sumG = 0, b = 0;
		int sumB = 0;

		// for each rows / columns.
		for (int y = 0; y < height - 2; ++y) {
			for (int x = 0; x < width - 2; ++x) {
				// Get multiply sum.
				int currentpixel = (y * width) + x;
				int bias = (int) qualityBias;
				sumA = Color.alpha(pixels[currentpixel]);
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 3; j++) {
						sumR += Color.red(pixels[(y + i) * width + x + j]) * filter.kernel[i][j];
						sumG += Color.green(pixels[(y + i) * width + x + j]) * filter.kernel[i][j];
						sumB += Color.blue(pixels[(y + i) * width + x + j]) * filter.kernel[i][j];

						sumR += bias * 5;
						sumG += bias * 5;
						sumB += bias * 5;
					}

				// Get result.
				r = (int) (sumR / filter.divisor + filter.offset);
				g = (int) (sumG / filter.divisor + filter.offset);
				b = (int) (sumB / filter.divisor + filter.offset);

				// Color overflow.
				if (r < 0)
					r = 0;
				else if (r > 255)
					r = 255;
				if (g < 0)
					g = 0;
				else if (g > 255)
					g = 255;
				if (b < 0)
					b = 0;
				else if (b > 255)
					b = 255;

				// Set new pixel color.
				pixels[currentpixel] = Color.argb(sumA, r, g, b);

				// The sums live outside the loops and accumulate, so they must be reset before the
				// next pixel.
				sumR = 0;
				sumG = 0;
				sumB = 0;
				g = 0;
				r = 0;
				b = 0;
			}
		}
		bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmOut;
	}

	public void setKernel(double[][] array) {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				kernel[i][j] = array[i][j];
	}
}
