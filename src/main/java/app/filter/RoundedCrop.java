package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Rounds the corners off in black, a black frame with round inner corners. The corner radius is
 * the level's share of half the shorter side: a quarter of the shorter side at level 50, a full
 * ellipse at 100.
 */
public class RoundedCrop extends ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int radius = Math.min(w, h) / 2 * level / 100;
        int[] pixels = getPixels(src);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // the nearest point of the inner rectangle whose corners are the circle centres
                int cx = Math.min(Math.max(x, radius), w - 1 - radius);
                int cy = Math.min(Math.max(y, radius), h - 1 - radius);
                int dx = x - cx;
                int dy = y - cy;
                if (dx * dx + dy * dy > radius * radius) {
                    pixels[y * w + x] = Color.BLACK;
                }
            }
        }
        return fromPixels(pixels, w, h);
    }
}
