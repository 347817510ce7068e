package app.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns the hue: each colour's chroma is rotated in YIQ space while its brightness (Y) stays. The
 * angle is the given degree plus 3.6 degrees per level, so level 50 adds half a turn and 100 a
 * whole one.
 */
public class Tint extends ImageFilter {

    private int degree;

    public Tint(int degree) {
        this.degree = degree;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        double angle = Math.toRadians(degree + level * 3.6);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // RGB -> YIQ, rotate I and Q, YIQ -> RGB, folded into one matrix
        double[][] toYiq = {{0.299, 0.587, 0.114}, {0.596, -0.274, -0.322}, {0.211, -0.523, 0.312}};
        double[][] rotation = {{1, 0, 0}, {0, cos, -sin}, {0, sin, cos}};
        double[][] toRgb = {{1, 0.956, 0.621}, {1, -0.272, -0.647}, {1, -1.106, 1.703}};
        double[][] m = multiply(toRgb, multiply(rotation, toYiq));
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = Color.red(p);
            int g = Color.green(p);
            int b = Color.blue(p);
            pixels[i] = Color.argb(Color.alpha(p),
                    clamp(m[0][0] * r + m[0][1] * g + m[0][2] * b),
                    clamp(m[1][0] * r + m[1][1] * g + m[1][2] * b),
                    clamp(m[2][0] * r + m[2][1] * g + m[2][2] * b));
        }
        return fromPixels(pixels, src.getWidth(), src.getHeight());
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] c = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    c[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return c;
    }
}
