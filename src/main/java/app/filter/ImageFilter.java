package app.filter;

import android.graphics.Bitmap;

/**
 * One image operation. apply returns a new bitmap and leaves its source as it was, since the
 * screens filter the same original again and again. The level runs from 1 to 100 (the filter
 * screen's slider); 50, the value before any setLevel call, gives each filter its standard
 * strength.
 */
public abstract class ImageFilter {

    protected int level = 50;

    public abstract Bitmap apply(Bitmap src);

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The filter's strength relative to the standard one: 1.0 at level 50, 2.0 at 100.
     */
    protected float strength() {
        return level / 50f;
    }

    protected static int[] getPixels(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    protected static Bitmap fromPixels(int[] pixels, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    protected static int clamp(double value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return (int) Math.round(value);
    }
}
