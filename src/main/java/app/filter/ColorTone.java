package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Toning such as sepia: the picture is made grey, then depth times each factor is added to that
 * channel; (2, 1, 0) with depth 20 adds 40 to red and 20 to green. The level scales the depth
 * (level 50 uses it as given).
 */
public class ColorTone extends ImageFilter {

    private double red;
    private double green;
    private double blue;
    private int depth;

    public ColorTone(double red, double green, double blue, int depth) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.depth = depth;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        double d = depth * strength();
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            double gray = Grayscale.luminance(p);
            pixels[i] = Color.argb(Color.alpha(p), clamp(gray + d * red), clamp(gray + d * green), clamp(gray + d * blue));
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }
}
