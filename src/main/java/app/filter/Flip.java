/*
 * Copies each source row into a new pixel array in reverse column order.
 */
package app.filter;

import android.graphics.Bitmap;

/**
 * Mirrors the picture left to right.
 */
public class Flip extends ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = getPixels(src);
        int[] out = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // With w = 4, x = 0 reads column 3 and x = 3 reads column 0.
                out[y * w + x] = pixels[y * w + (w - 1 - x)];
            }
        }
        return fromPixels(out, w, h);
    }
}
