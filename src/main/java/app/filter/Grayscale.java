/*
 * Sets each pixel's colour channels to its rounded luminance, keeping alpha; ColorTone reuses
 * luminance.
 */
package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Replaces each colour with its luminance (0.299 R + 0.587 G + 0.114 B).
 */
public class Grayscale extends ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = clamp(luminance(p));
            pixels[i] = Color.argb(Color.alpha(p), gray, gray, gray);
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }

    /**
     * The weights sum to 1, so white (255, 255, 255) gives 255 and results stay within 0 to 255.
     */
    static double luminance(int p) {
        return 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p);
    }
}
