/*
 * Builds a normalised one-dimensional Gaussian kernel from the level, then runs blurLine across
 * rows into a temporary array and down columns into the output, which together give the full
 * two-dimensional blur.
 */
package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Gaussian blur, done as a horizontal and then a vertical pass. The level sets the spread:
 * sigma is 3 pixels at level 50 and 6 at 100. Edge pixels repeat beyond the border.
 */
public class GaussianBlur extends ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The 0.5 floor keeps sigma positive at low levels; level 10 gives 0.6, level 5 the floor.
        double sigma = Math.max(0.5, 3 * strength());
        // Three sigmas each side holds nearly all the weight; sigma 3 gives radius 9 and 19 taps.
        int radius = (int) Math.ceil(3 * sigma);
        double[] kernel = new double[2 * radius + 1];
        double sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            // Dividing by the sum makes the weights add to 1, so flat areas keep their colour.
            kernel[i] /= sum;
        }
        int[] pixels = getPixels(src);
        int[] horizontal = new int[pixels.length];
        blurLine(pixels, horizontal, w, h, kernel, radius, true);
        int[] out = new int[pixels.length];
        blurLine(horizontal, out, w, h, kernel, radius, false);
        return fromPixels(out, w, h);
    }

    private static void blurLine(int[] in, int[] out, int w, int h, double[] kernel, int radius, boolean horizontal) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Neighbours past the border clamp to the edge index, so x + k = -2 reads
                    // column 0.
                    int sx = horizontal ? Math.min(w - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + k));
                    int p = in[sy * w + sx];
                    double weight = kernel[k + radius];
                    a += Color.alpha(p) * weight;
                    r += Color.red(p) * weight;
                    g += Color.green(p) * weight;
                    b += Color.blue(p) * weight;
                }
                out[y * w + x] = Color.argb(clamp(a), clamp(r), clamp(g), clamp(b));
            }
        }
    }
}
