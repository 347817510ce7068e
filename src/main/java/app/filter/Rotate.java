package app.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Turns the picture clockwise by the angle in degrees, as ffmpeg's rotate filter does. The result
 * is the rotated picture's bounding box, transparent where the picture does not reach, so a
 * quarter turn of 400x300 gives 300x400.
 */
public class Rotate extends ImageFilter {

    private int angle;

    public Rotate() {
        this(0);
    }

    public Rotate(int angle) {
        this.angle = angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        RectF bounds = new RectF(0, 0, src.getWidth(), src.getHeight());
        matrix.mapRect(bounds);
        int w = Math.max(1, Math.round(bounds.width()));
        int h = Math.max(1, Math.round(bounds.height()));
        // move the rotated picture so that its bounding box starts at (0, 0)
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
