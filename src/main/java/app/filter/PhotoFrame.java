package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import melterix.util.BitmapUtils;

/**
 * Puts the picture into a frameSize square (fitted, on black) and lays the mask picture, stretched
 * to the square, over it. Mode 2 draws the mask opaque, a frame whose transparent parts show the
 * picture; any other mode draws it at 30% opacity, like the video frame's 0.7/0.3 blend. A mask id
 * of 0 leaves the square without a mask.
 */
public class PhotoFrame extends ImageFilter {

    private int maskResId;
    private int maskMode;
    private int frameSize;
    private Context context;

    public PhotoFrame(int maskResId, int maskMode, int frameSize, Context context) {
        this.maskResId = maskResId;
        this.maskMode = maskMode;
        this.frameSize = frameSize;
        this.context = context;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        Bitmap out = BitmapUtils.fitSquare(context, src, frameSize);
        if (maskResId == 0) {
            return out;
        }
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskResId);
        if (mask == null) {
            return out;
        }
        mask = Bitmap.createScaledBitmap(mask, frameSize, frameSize, true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(maskMode == 2 ? 255 : 77);
        new Canvas(out).drawBitmap(mask, 0, 0, paint);
        return out;
    }
}
