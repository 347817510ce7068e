package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Multiplies each channel by its factor; (1.1, 0.7, 0.7) warms the picture towards red. The level
 * moves the factors away from 1: level 50 uses them as given, 100 doubles their effect.
 */
public class ColorBalance extends ImageFilter {

    private double red;
    private double green;
    private double blue;

    public ColorBalance(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        double r = Math.max(0, 1 + (red - 1) * strength());
        double g = Math.max(0, 1 + (green - 1) * strength());
        double b = Math.max(0, 1 + (blue - 1) * strength());
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) * r), clamp(Color.green(p) * g), clamp(Color.blue(p) * b));
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }
}
