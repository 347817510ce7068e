package app.filter;

import android.graphics.Bitmap;

/**
 * Cuts out the w x h rectangle whose top-left corner is at (x, y).
 */
public class Crop extends ImageFilter {

    private int x;
    private int y;
    private int width;
    private int height;

    public Crop(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, x, y, width, height);
        return fromPixels(pixels, width, height);
    }
}
