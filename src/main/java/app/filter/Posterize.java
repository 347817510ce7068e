package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Lowers the colour depth: each channel is cut into bands of the given width and takes the middle
 * value of its band, so a width of 128 leaves two values per channel, 64 and 192. The level
 * scales the band width: level 50 uses it as given, lower levels make the bands narrower.
 */
public class Posterize extends ImageFilter {

    private int bitOffset;

    public Posterize(int bitOffset) {
        this.bitOffset = bitOffset;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        int step = Math.min(255, Math.max(1, Math.round(bitOffset * strength())));
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = Math.min(255, (v / step) * step + step / 2);
        }
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), table[Color.red(p)], table[Color.green(p)], table[Color.blue(p)]);
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }
}
