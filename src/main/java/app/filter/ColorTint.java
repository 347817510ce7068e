package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Boosts the channels of the given colour by the level as a percentage: with Color.RED at level
 * 50, red is multiplied by 1.5 and green and blue stay.
 */
public class ColorTint extends ImageFilter {

    private int color;

    public ColorTint(int color) {
        this.color = color;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        double percent = level / 100.0;
        double red = 1 + percent * Color.red(color) / 255.0;
        double green = 1 + percent * Color.green(color) / 255.0;
        double blue = 1 + percent * Color.blue(color) / 255.0;
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) * red), clamp(Color.green(p) * green), clamp(Color.blue(p) * blue));
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }
}
