package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Makes the colour negative: each channel becomes 255 minus itself. Alpha is kept.
 */
public class Invert extends ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), 255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p));
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }
}
