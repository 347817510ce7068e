package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Gamma correction per channel: a channel value v becomes 255 * (v / 255) ^ (1 / gamma), so a
 * gamma below 1 darkens that channel and above 1 brightens it. The level moves each gamma away
 * from 1: level 50 uses the given values, 100 twice their distance from 1.
 */
public class Gamma extends ImageFilter {

    private double red;
    private double green;
    private double blue;

    public Gamma(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        int[] redTable = table(red);
        int[] greenTable = table(green);
        int[] blueTable = table(blue);
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), redTable[Color.red(p)], greenTable[Color.green(p)], blueTable[Color.blue(p)]);
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }

    private int[] table(double gamma) {
        double g = Math.max(0.1, 1 + (gamma - 1) * strength());
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = clamp(255 * Math.pow(v / 255.0, 1 / g));
        }
        return table;
    }
}
