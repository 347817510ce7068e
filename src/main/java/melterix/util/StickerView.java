/*
 * Draws one bitmap sticker through a single Matrix and lets the user drag, pinch-scale,
 * rotate-and-resize and delete it. The set methods choose a sticker type and call initBitmap,
 * which resets the matrix, centres the bitmap and derives scale limits. onDraw maps the bitmap
 * corners, draws the outline and handle icons, and stores the handle hit rectangles that
 * onTouchEvent reads. onTouchEvent chooses a mode on the down events, applies each move as a delta
 * to the matrix and reports through OperationListener. fillStickerData turns the matrix into
 * output-size pixels for a StickerData.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import tr.com.ea.a.a.mm.R;

public class StickerView extends ImageView {
  /**
   * Type codes copied into StickerData by fillStickerData; each set method picks one.
   */
  private final static int TYPE_SIMPLE_IMAGE = 1;
  private final static int TYPE_SIMPLE_TEXT = 3;
  private final static int TYPE_COMPLEX_IMAGE = 5;
  /**
   * Static, so every instance shares the same icon bitmaps, decoded once in loadIcons.
   */
  private static Bitmap deleteIcon, rotateIcon, resizeIcon, flipIcon;
  /**
   * Handle sizes, each 70% of the matching icon, plus the view size given to the constructor,
   * which all layout and output math uses in place of the measured size.
   */
  private int deleteWidth, deleteHeight, resizeWidth, resizeHeight, flipWidth, flipHeight,
      rotateWidth, rotateHeight, viewWidth, viewHeight;
  /**
   * Rebuilt on every onDraw from the mapped corners, so touch tests use the geometry of the last
   * frame.
   */
  private Rect deleteRect, rotateRect, resizeRect, flipRect;
  private OperationListener listener;
  private Bitmap bitmap;
  /**
   * Pivot for pinch and handle gestures, set by setCenterFromTouch when the gesture starts.
   */
  private PointF center = new PointF();
  /**
   * Half the unscaled bitmap diagonal; the pivot-to-handle distance divided by it approximates the
   * current scale.
   */
  private double halfDiagonal;
  /**
   * The last values hold the previous event's readings so each ACTION_MOVE applies only its delta;
   * minScale and maxScale are replaced by loadIcons for each new bitmap.
   */
  private float lastTouchX, lastTouchY, lastPinchDistance, lastDistance, lastAngle, minScale = .5f,
      bitmapWidth = 0, maxScale = 1.2f;
  private Paint paint;
  /**
   * ACTION_MOVE checks the modes in the order scaling, rotating, dragging; inEdit only toggles the
   * outline and icons.
   */
  private boolean dragging, inEdit = true, scaling = false;
  /**
   * Receives only uniform scales, rotations and translations, so the mapped bitmap always stays a
   * rectangle, which isPointInQuad relies on.
   */
  private Matrix matrix = new Matrix();
  private boolean rotating = false;
  private int stickerType = TYPE_SIMPLE_IMAGE ;
  private String stickerUrl;

  public StickerView(Context context, int width, int height) {
    super(context);
    initView(width, height);
  }

  /**
   * Distance from the first pointer to the gesture pivot.
   */
  private float distanceFromCenter(MotionEvent e) {
    return (float) Math.hypot(e.getX(0) - center.x, e.getY(0) - center.y);
  }

  private void initView(int width, int height) {
    deleteRect = new Rect();
    resizeRect = new Rect();
    flipRect = new Rect();
    rotateRect = new Rect();

    paint = new Paint();
    paint.setColor(getResources().getColor(R.color.red_e73a3d));
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f);

    this.viewWidth = width;
    this.viewHeight = height;
  }

  /**
   * Sets scale limits from the bitmap's longer side against the view width: minScale brings that
   * side down to viewWidth/8 (or 1 if it is already smaller), and maxScale lets it reach viewWidth
   * (or 1 if it is already wider). For viewWidth 1080 and a 540 px wide landscape bitmap, minScale
   * = 135/540 = 0.25 and maxScale = 1080/540 = 2.
   */
  private void loadIcons() {
    if (bitmap.getWidth() >= bitmap.getHeight()) {

      // viewWidth / 8 is integer division, so 1085 gives 135.
      minScale = bitmap.getWidth() < (viewWidth / 8) ? 1 : (viewWidth / 8) * 1.0f / bitmap.getWidth();

      maxScale = bitmap.getWidth() <= viewWidth ? (viewWidth * 1.0f) / bitmap.getWidth() : 1;
    } else {

      // Portrait bitmaps use their height but are still measured against viewWidth, not
      // viewHeight.
      minScale = bitmap.getHeight() < (viewWidth / 8) ? 1 : (viewWidth / 8) * 1.0f / bitmap.getHeight();
      maxScale = bitmap.getHeight() <= viewWidth ? (viewWidth * 1.0f) / bitmap.getHeight() : 1;
    }

    // Only the first view to get here decodes the icons; later views reuse the same bitmaps.
    if (rotateIcon == null) {
      rotateIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_top_enable);
    }

    if (deleteIcon == null) {
      deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_delete);
    }

    if (flipIcon == null) {
      flipIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_flip);
    }

    if (resizeIcon == null) {
      resizeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_resize);
    }

    // Handles are drawn at 70% of each icon's decoded pixel size.
    deleteWidth = (int) (deleteIcon.getWidth() * .7f);
    deleteHeight = (int) (deleteIcon.getHeight() * .7f);

    resizeWidth = (int) (resizeIcon.getWidth() * .7f);
    resizeHeight = (int) (resizeIcon.getHeight() * .7f);

    flipWidth = (int) (flipIcon.getWidth() * .7f);
    flipHeight = (int) (flipIcon.getHeight() * .7f);

    rotateWidth = (int) (rotateIcon.getWidth() * .7f);
    rotateHeight = (int) (rotateIcon.getHeight() * .7f);
  }

  /**
   * Maps the bitmap corners (0,0), (w,0), (w,h), (0,h) through the matrix and tests the first
   * pointer against the resulting quad.
   */
  private boolean isTouchOnBitmap(MotionEvent e) {
    float[] values = new float[9];
    matrix.getValues(values);
    float d = values[Matrix.MSCALE_X] * 0
        + values[Matrix.MSKEW_X] * 0
        + values[Matrix.MTRANS_X];
    float a = values[Matrix.MSKEW_Y] * 0
        + values[Matrix.MSCALE_Y] * 0
        + values[Matrix.MTRANS_Y];
    float b = values[Matrix.MSCALE_X] * this.bitmap.getWidth()
        + values[Matrix.MSKEW_X] * 0
        + values[Matrix.MTRANS_X];
    float c = values[Matrix.MSKEW_Y] * this.bitmap.getWidth()
        + values[Matrix.MSCALE_Y] * 0
        + values[Matrix.MTRANS_Y];
    float x = values[Matrix.MSCALE_X] * 0
        + values[Matrix.MSKEW_X] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_X];
    float y = values[Matrix.MSKEW_Y] * 0
        + values[Matrix.MSCALE_Y] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_Y];
    float w = values[Matrix.MSCALE_X] * this.bitmap.getWidth()
        + values[Matrix.MSKEW_X] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_X];
    float z = values[Matrix.MSKEW_Y] * this.bitmap.getWidth()
        + values[Matrix.MSCALE_Y] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_Y];


    // Corners must run in order around the edge, because isPointInQuad pairs neighbouring entries
    // as sides.
    float[] cornersX = {d, b, w, x};
    float[] cornersY = {a, c, z, y};

    if (isPointInQuad(cornersX, cornersY, e.getX(0), e.getY(0))) {
      return true;
    }
    return false;
  }
  /**
   * Inclusive bounds test of the first pointer in view coordinates.
   */
  private boolean isTouchInRect(MotionEvent e, Rect rect) {
    int l = rect.left;
    int r = rect.right;
    int t = rect.top;
    int b = rect.bottom;
    return e.getX(0) >= l && e.getX(0) <= r && e.getY(0) >= t && e.getY(0) <= b;
  }

  /**
   * Pads the resize rectangle by 20 px on each side, so the handle is easier to hit than its drawn
   * icon.
   */
  private boolean isTouchOnResizeHandle(MotionEvent e) {
    int l = resizeRect.left - 20;
    int r = resizeRect.right + 20;
    int t = resizeRect.top - 20;
    int b = resizeRect.bottom + 20;

    return e.getX(0) >= l && e.getX(0) <= r && e.getY(0) >= t && e.getY(0) <= b;
  }
  /**
   * The midpoint of the mapped (0,0) and (w,h) corners is the centre of the drawn bitmap at any
   * rotation or scale.
   */
  private void getBitmapCenter(PointF pointF) {
    float[] values = new float[9];
    matrix.getValues(values);
    float d = values[Matrix.MSCALE_X] * 0
        + values[Matrix.MSKEW_X] * 0
        + values[Matrix.MTRANS_X];
    float a = values[Matrix.MSKEW_Y] * 0
        + values[Matrix.MSCALE_Y] * 0
        + values[Matrix.MTRANS_Y];
    float b = values[Matrix.MSCALE_X] * this.bitmap.getWidth()
        + values[Matrix.MSKEW_X] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_X];
    float c = values[Matrix.MSKEW_Y] * this.bitmap.getWidth()
        + values[Matrix.MSCALE_Y] * this.bitmap.getHeight()
        + values[Matrix.MTRANS_Y];
    pointF.set((d + b) / 2, (a + c) / 2);
  }

  /**
   * Puts the pivot halfway between the mapped top-left corner and the first pointer, so a top-left
   * corner at (100,100) and a touch at (300,500) give (200,300). With the finger on the
   * bottom-right resize handle this is close to the bitmap centre; for a pinch it depends on where
   * pointer 0 sits.
   */
  private void setCenterFromTouch(MotionEvent e) {
    float[] values = new float[9];
    matrix.getValues(values);
    float x = values[Matrix.MSCALE_X] * 0
        + values[Matrix.MSKEW_X] * 0
        + values[Matrix.MTRANS_X];
    float y = values[Matrix.MSKEW_Y] * 0
        + values[Matrix.MSCALE_Y] * 0
        + values[Matrix.MTRANS_Y];

    x += e.getX(0);
    y += e.getY(0);

    x /= 2;
    y /= 2;

    center.set(x, y);
  }

  /**
   * Uses Heron's formula to add up the areas of the four triangles that the point forms with each
   * side, and compares the sum with the rectangle area side0 × side1. Inside the rectangle the sum
   * equals the area; outside it is larger. The 0.5 square-pixel tolerance absorbs rounding.
   */
  private boolean isPointInQuad(float[] x, float[] y, float ptx, float pty) {
    double distside0 = (double) Math.hypot(x[0] - x[1], y[0] - y[1]);
    double distside1 = (double) Math.hypot(x[1] - x[2], y[1] - y[2]);
    double distside2 = (double) Math.hypot(x[3] - x[2], y[3] - y[2]);
    double distside3 = (double) Math.hypot(x[0] - x[3], y[0] - y[3]);

    double distpt0 = (double) Math.hypot(ptx - x[0], pty - y[0]);
    double distpt1 = (double) Math.hypot(ptx - x[1], pty - y[1]);
    double distpt2 = (double) Math.hypot(ptx - x[2], pty - y[2]);
    double distpt3 = (double) Math.hypot(ptx - x[3], pty - y[3]);

    // Semi-perimeters of the four triangles, as Heron's formula needs.
    double halfAreaTr1s0 = (distside0 + distpt0 + distpt1) / 2;
    double halfAreaTr1s1 = (distside1 + distpt1 + distpt2) / 2;
    double halfAreaTr2s0 = (distside2 + distpt2 + distpt3) / 2;
    double halfAreaTr2s1 = (distside3 + distpt3 + distpt0) / 2;

    double tr1 =
        Math.sqrt(halfAreaTr1s0 * (halfAreaTr1s0 - distside0) *
            (halfAreaTr1s0 - distpt0) *
            (halfAreaTr1s0 - distpt1)) +
            Math.sqrt(halfAreaTr1s1 * (halfAreaTr1s1 - distside1) *
                (halfAreaTr1s1 - distpt1) *
                (halfAreaTr1s1 - distpt2));

    double tr2 =
        Math.sqrt(halfAreaTr2s0 * (halfAreaTr2s0 - distside2) *
            (halfAreaTr2s0 - distpt2) *
            (halfAreaTr2s0 - distpt3)) +
            Math.sqrt(halfAreaTr2s1 * (halfAreaTr2s1 - distside3) *
                (halfAreaTr2s1 - distpt3) *
                (halfAreaTr2s1 - distpt0));

    // For a 200×100 rectangle and a point at its centre, the four triangles are 5000 each, summing
    // exactly to the area of 20000.
    double area = distside0 * distside1;

    return Math.abs(area - (tr1 + tr2)) < 0.5;
  }

  /**
   * Angle in degrees, from -180 to 180, of the first pointer as seen from the mapped top-left
   * corner, with y pointing down.
   */
  private float getTouchAngle(MotionEvent e) {
    float[] values = new float[9];
    matrix.getValues(values);
    float x = values[Matrix.MSCALE_X] * 0
        + values[Matrix.MSKEW_X] * 0
        + values[Matrix.MTRANS_X];
    float y = values[Matrix.MSKEW_Y] * 0
        + values[Matrix.MSCALE_Y] * 0
        + values[Matrix.MTRANS_Y];
    return (float) Math.toDegrees(Math.atan2(e.getY(0) - y, e.getX(0) - x));
  }

  /**
   * Resets all earlier transforms, then scales about the bitmap centre and moves that centre to
   * the view centre. For a 1080×1920 view, a 200×100 bitmap and factor 2, scaling spans (-100,-50)
   * to (300,150), and the shift (440,910) puts the centre at (540,960). this.bitmap must be set
   * before loadIcons, which reads its size.
   */
  private void initBitmap(Bitmap bitmap, float scaleFactor) {
    matrix.reset();
    this.bitmap = bitmap;
    updateHalfDiagonal();
    loadIcons();
    int bitmapWidth = this.bitmap.getWidth();
    int bitmapHeight = this.bitmap.getHeight();
    // Kept as the unscaled width that pinch scaling divides by.
    this.bitmapWidth = bitmapWidth;
    matrix.postScale(scaleFactor, scaleFactor, bitmapWidth / 2, bitmapHeight / 2);
    matrix.postTranslate(
        viewWidth / 2 - bitmapWidth / 2,
        viewHeight / 2 - bitmapHeight / 2);
    invalidate();
  }

  private void updateHalfDiagonal() {
    halfDiagonal = Math.hypot(bitmap.getWidth(), bitmap.getHeight()) / 2;
  }

  /**
   * Distance between pointers 0 and 1 when exactly two are down; otherwise 0, which callers treat
   * as no pinch.
   */
  private float getPinchDistance(MotionEvent e) {
    if (e.getPointerCount() == 2) {
      float dx = e.getX(0) - e.getX(1);
      float dy = e.getY(0) - e.getY(1);
      return (float) Math.sqrt(dx * dx + dy * dy);
    }
    return 0;
  }

  /**
   * Maps the view onto a realWidth × realHeight output. When the aspect ratios differ, the view
   * fills the output in one dimension and overflows the other, which is cropped evenly on both
   * sides. It writes the sticker's centre, unrotated size and rotation in output pixels, along
   * with its type and URL.
   */
  public StickerData fillStickerData(StickerData myStickerData, int realWidth, int realHeight) {
    float[] values = new float[9];
    matrix.getValues(values);
    float tx = values[2];
    float ty = values[5];
    float sx = values[0];
    float ry = values[3];
    float rx = values[4];
    float ky = values[1];
    // With a uniform scale s and rotation θ, MSCALE_X holds s·cosθ and MSKEW_Y holds s·sinθ, so
    // this recovers s.
    float scale = (float) Math.sqrt(sx * sx + ry * ry);
    // MSKEW_X holds −s·sinθ, so the atan2 gives −θ in whole degrees; the sign is flipped below, so
    // after postRotate(30) the stored rotation is 30.
    float angle = (float) Math.round(Math.atan2(values[1], values[0]) * (180 / Math.PI));

    PointF p = new PointF();
    getBitmapCenter(p);
    float centerX = p.x;
    float centerY = p.y;
    float relativeX, relativeY, relativeWidth, relativeHeight;
    myStickerData.setRotation((int) (angle * -1f));

    // Ratios are height over width and are compared with exact float equality.
    float editorAspectRatio = (float) viewHeight / viewWidth;
    float myStickerDataAspectRatio = (float) realHeight / realWidth;
    float relX = centerX / viewWidth;
    float relY = centerY / viewHeight;

    // Same shape: sizes scale directly, aspectRatioFRealD equals realHeight, so zoomRealY is 1 and
    // the Y remap leaves relativeY unchanged apart from float rounding.
    if (editorAspectRatio == myStickerDataAspectRatio) {
      relativeWidth = bitmap.getWidth() * scale / viewWidth;
      relativeHeight = bitmap.getHeight() * scale / viewHeight;
      relativeX = relX;
      relativeY = relY;
      myStickerData.setWidth((int) (relativeWidth * realWidth));
      myStickerData.setHeight((int) (relativeHeight * realHeight));

      float aspectRatioFRealD = (float) viewHeight / viewWidth * realWidth;
      float zoomRealY = realHeight / aspectRatioFRealD;
      relativeY = (relativeY - (1 - zoomRealY) / 2) / (1 - (1 - zoomRealY) / 2 - (1 - zoomRealY) / 2);
    } else if (myStickerDataAspectRatio > editorAspectRatio) {
      float aspectRatioFRealD = (float) viewWidth / viewHeight * realHeight;
      float zoomRealX = realWidth / aspectRatioFRealD;
      // Width is stretched by aspectRatioFRealD / realWidth (2 in the example), so a sticker 300
      // px wide on the view stays 300 output px wide.
      relativeWidth = bitmap.getWidth() * scale / viewWidth * (aspectRatioFRealD / realWidth);
      relativeHeight = bitmap.getHeight() * scale / viewHeight;
      relativeX = relX;
      relativeY = relY;
      myStickerData.setWidth((int) (relativeWidth * realWidth));
      myStickerData.setHeight((int) (relativeHeight * realHeight));

      // Removes the cropped left margin (1 − z)/2 and divides by the kept fraction z. With z =
      // 0.5, relX 0.25 becomes 0 and 0.5 stays 0.5, which is output x 250.
      relativeX = (relativeX - (1 - zoomRealX) / 2) / (1 - (1 - zoomRealX) / 2 - (1 - zoomRealX) / 2);
    } else {
      float aspectRatioFRealD = (float) viewHeight / (float) viewWidth * (float) realWidth;
      float zoomRealY = realHeight / aspectRatioFRealD;

      relativeWidth = bitmap.getWidth() * scale / viewWidth;
      relativeHeight = bitmap.getHeight() * scale / viewHeight * (aspectRatioFRealD / realHeight);
      relativeX = relX;
      relativeY = relY;
      myStickerData.setWidth((int) (relativeWidth * realWidth));
      myStickerData.setHeight((int) (relativeHeight * realHeight));

      relativeY = (relativeY - (1 - zoomRealY) / 2) / (1 - (1 - zoomRealY) / 2 - (1 - zoomRealY) / 2);
    }

    // The centre is truncated toward zero; width and height were truncated above before
    // StickerData rounded them up to even.
    myStickerData.setX((int) (relativeX * realWidth));
    myStickerData.setY((int) (relativeY * realHeight));
    myStickerData.setType(getStickerType());
    myStickerData.setURL(getStickerURL());

    return myStickerData;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getStickerType() {
    return stickerType;
  }

  public String getStickerURL() {
    return stickerUrl;
  }

  /**
   * Frees the pixels and clears the field so onDraw stops drawing; any exception from recycle is
   * swallowed.
   */
  public void recycleBitmap() {
    try {
      if (bitmap != null) {
        bitmap.recycle();
        bitmap = null;
      }
    } catch (Exception ignored) { }
  }

  /**
   * Complex-image sticker at scale factor 1, one bitmap pixel per view pixel, with its URL kept
   * for StickerData.
   */
  public void setSticker(Bitmap bitmap, String url) {
    setStickerType(TYPE_COMPLEX_IMAGE);
    setStickerURL(url);
    initBitmap(bitmap, 1f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Corners mapped through the matrix: (a,b) top-left, (c,d) top-right, (x1,y1) bottom-left,
    // (x2,y2) bottom-right.
    if (bitmap != null) {
      float[] values = new float[9];
      matrix.getValues(values);
      float a = values[Matrix.MSCALE_X] * 0
          + values[Matrix.MSKEW_X] * 0
          + values[Matrix.MTRANS_X];
      float b = values[Matrix.MSKEW_Y] * 0
          + values[Matrix.MSCALE_Y] * 0
          + values[Matrix.MTRANS_Y];
      float c = values[Matrix.MSCALE_X] * bitmap.getWidth()
          + values[Matrix.MSKEW_X] * 0
          + values[Matrix.MTRANS_X];
      float d = values[Matrix.MSKEW_Y] * bitmap.getWidth()
          + values[Matrix.MSCALE_Y] * 0
          + values[Matrix.MTRANS_Y];

      float x1 = values[Matrix.MSCALE_X] * 0
          + values[Matrix.MSKEW_X] * bitmap.getHeight()
          + values[Matrix.MTRANS_X];

      float y1 = values[Matrix.MSKEW_Y] * 0
          + values[Matrix.MSCALE_Y] * bitmap.getHeight()
          + values[Matrix.MTRANS_Y];

      float x2 = values[Matrix.MSCALE_X] * bitmap.getWidth()
          + values[Matrix.MSKEW_X] * bitmap.getHeight()
          + values[Matrix.MTRANS_X];

      float y2 = values[Matrix.MSKEW_Y] * bitmap.getWidth()
          + values[Matrix.MSCALE_Y] * bitmap.getHeight()
          + values[Matrix.MTRANS_Y];

      canvas.save();

      canvas.drawBitmap(bitmap, matrix, null);

      // Each handle rectangle is centred on its corner; the half sizes use integer division, so a
      // 35 px icon gives ±17, a 34 px rectangle.
      deleteRect.left = (int) (c - deleteWidth / 2);
      deleteRect.right = (int) (c + deleteWidth / 2);
      deleteRect.top = (int) (d - deleteHeight / 2);
      deleteRect.bottom = (int) (d + deleteHeight / 2);

      resizeRect.left = (int) (x2 - resizeWidth / 2);
      resizeRect.right = (int) (x2 + resizeWidth / 2);
      resizeRect.top = (int) (y2 - resizeHeight / 2);
      resizeRect.bottom = (int) (y2 + resizeHeight / 2);

      // rotate
      rotateRect.left = (int) (a - flipWidth / 2);
      rotateRect.right = (int) (a + flipWidth / 2);
      rotateRect.top = (int) (b - flipHeight / 2);
      rotateRect.bottom = (int) (b + flipHeight / 2);

      // flipRect sits on the bottom-left corner and is never drawn. Its centre is read during
      // pinch scaling.
      flipRect.left = (int) (x1 - rotateWidth / 2);
      flipRect.right = (int) (x1 + rotateWidth / 2);
      flipRect.top = (int) (y1 - rotateHeight / 2);
      flipRect.bottom = (int) (y1 + rotateHeight / 2);



      // The rectangles above are rebuilt even when inEdit is false, so the handles still respond
      // to touch while hidden.
      if (inEdit) {
        // Outline edges in order: top, right, bottom, left.
        canvas.drawLine(a, b, c, d, paint);
        canvas.drawLine(c, d, x2, y2, paint);
        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawLine(x1, y1, a, b, paint);

        // Three icons are drawn: delete at top-right, resize at bottom-right, and the rotate icon
        // at top-left, whose press brings the sticker to the front.
        canvas.drawBitmap(deleteIcon, null, deleteRect, null);
        canvas.drawBitmap(resizeIcon, null, resizeRect, null);
        canvas.drawBitmap(rotateIcon, null, rotateRect, null);
      }
      canvas.restore();
    }
  }

  /**
   * Chooses a mode on the down events, turns each ACTION_MOVE into an incremental matrix change
   * and reports onTransformed for each handled event. A false return on ACTION_DOWN lets the touch
   * fall to views underneath, and Android then sends no more of that gesture here. An exception is
   * swallowed and the event is consumed without a listener call.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    try {
      boolean handled = true;
      switch (MotionEventCompat.getActionMasked(e)) {

        case MotionEvent.ACTION_DOWN:

          // The checks run in priority order because the handle rectangles overlap the bitmap
          // corners: delete, resize, top-left, then body. After onDelete, handled stays true, so
          // onTransformed follows.
          if (isTouchInRect(e, deleteRect)) { //delete
            if (listener != null){
              listener.onDelete();
            }
            break;
          }

          // setCenterFromTouch must run before distanceFromCenter, which measures from the new
          // pivot; lastAngle is measured from the top-left corner instead.
          if (isTouchOnResizeHandle(e)) {
            rotating = true;
            lastAngle = getTouchAngle(e);
            setCenterFromTouch(e);
            lastDistance = distanceFromCenter(e);
            break;
          }

          // Raises this view among its siblings and reports it as selected; no mode is set, so
          // moves do nothing until the next down.
          if (isTouchInRect(e, rotateRect)) {// bring to front
            bringToFront();
            if(listener != null){
              listener.onSelected(this);
            }
            break;
          }

          if (isTouchOnBitmap(e)) { // move
            dragging = true;
            lastTouchX = e.getX(0);
            lastTouchY = e.getY(0);
            break;
          }
          // touch outside the sticker is not consumed
          handled = false;
          break;
        // A second finger starts pinch scaling only if the pointers are more than 20 px apart;
        // three or more pointers measure 0 and stop it. Dragging and rotating are cleared so modes
        // never mix.
        case MotionEvent.ACTION_POINTER_DOWN:
          if (getPinchDistance(e) > 20.0f) {
            lastPinchDistance = getPinchDistance(e);
            scaling = true;
            setCenterFromTouch(e);
          } else {
            scaling = false;
          }
          dragging = false;
          rotating = false;
          break;

        case MotionEvent.ACTION_MOVE:
          // two fingers
          if (scaling) {
            // Zero unless exactly two pointers are down, which leaves scaleFactor at 1.
            float newPinchDistance = getPinchDistance(e);
            float scaleFactor = 1.0f;

            if (newPinchDistance != 0.0f && !(newPinchDistance < 20.0f)) {
              // Fingers moving from 200 to 300 px apart give 1.5; lastPinchDistance follows each
              // move, so the sticker keeps the size the fingers give it.
              scaleFactor = newPinchDistance / lastPinchDistance;
              lastPinchDistance = newPinchDistance;
            }
            // The distance between the bottom-left and bottom-right handles from the last draw,
            // divided by the unscaled width: the current scale at any rotation.
            float normalWidth = (float) Math.hypot(flipRect.centerX() - resizeRect.centerX(),
                flipRect.centerY() - resizeRect.centerY()) * scaleFactor / bitmapWidth;

            // normalWidth is the scale after this step. Shrinking at or below minScale and growing
            // at or above maxScale are blocked, while a step back toward the range is still
            // allowed.
            if ((normalWidth <= minScale && scaleFactor < 1.0f) || (normalWidth >= maxScale && scaleFactor > 1.0f)) {
              scaleFactor = 1.0f;
            } else {
              lastDistance = distanceFromCenter(e);
            }
            matrix.postScale(scaleFactor, scaleFactor, center.x, center.y);
            invalidate();

          } else if (rotating) {
            /* resize and rotate */
            matrix.postRotate((getTouchAngle(e) - lastAngle) * 2.0f, center.x, center.y);
            // The rotation just applied is twice the change in the pointer's angle seen from the
            // top-left corner. When atan2 wraps from 179 to -179 the change is -358, doubled to
            // -716, which turns the same as +4, so the wrap causes no jump.
            lastAngle = getTouchAngle(e);
            // Resize step from the pointer's distance to the pivot; moving from 150 to 180 px
            // scales by 1.2.
            float scale = distanceFromCenter(e) / lastDistance;

            // The pivot-to-handle distance is half the mapped diagonal, so z estimates the current
            // scale for the same limits that pinch uses.
            double z = (distanceFromCenter(e) / halfDiagonal);

            // Past a limit the step is dropped, and once the finger also leaves the padded resize
            // box the gesture ends until the next down.
            if ((z <= minScale && scale < 1.0f) || (z >= maxScale && scale > 1.0f)) {
              scale = 1.0f;

              if (!isTouchOnResizeHandle(e)) {
                rotating = false;
              }
            } else {
              lastDistance = distanceFromCenter(e);
            }
            matrix.postScale(scale, scale, center.x, center.y);
            invalidate();

          } else if (dragging) {
            /* move */
            float x = e.getX(0);
            float y = e.getY(0);
            // Moves by the pointer's travel since the last event in view space, so the sticker
            // follows the finger one to one at any scale or rotation.
            matrix.postTranslate(x - lastTouchX, y - lastTouchY);
            lastTouchX = x;
            lastTouchY = y;
            invalidate();
          }
          break;

        // Clears every mode. ACTION_POINTER_UP falls to default, so after a pinch one remaining
        // finger stays in scaling mode, and its moves apply a factor of 1.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          rotating = false;
          dragging = false;
          scaling = false;
          break;
        default:
          break;
      }
      // Fires for moves and ACTION_UP too, so the listener hears about every consumed event.
      if (handled && listener != null) {
        listener.onTransformed(this);
      }
      return handled;
    } catch (Exception ignored) {
      return true;
    }
  }

  /**
   * Changes only what onDraw shows; touch handling is unaffected.
   */
  public void setInEdit(boolean inEdit) {
    this.inEdit = inEdit;
    invalidate();
  }

  /**
   * Simple-image sticker drawn at twice its pixel size.
   */
  public void setLocalImageResource(Bitmap bitmap) {
    setStickerType(TYPE_SIMPLE_IMAGE);
    initBitmap(bitmap, 2f);
  }

  public void setOperationListener(OperationListener mInterface) {
    this.listener = mInterface;
  }

  public void setStickerType(int stickerType) {
    this.stickerType = stickerType;
  }

  public void setStickerURL(String url) {
    stickerUrl = url;
  }

  /**
   * Scales a text bitmap so its width is half the view width: viewWidth 1080 and a 360 px bitmap
   * give (1080/360)/2 = 1.5, which is 540 px.
   */
  public   void setTextResource(Bitmap bitmap) {
    setStickerType(TYPE_SIMPLE_TEXT);
    initBitmap(bitmap, (Float.valueOf(viewWidth) / Float.valueOf(bitmap.getWidth()))/2);
  }

  /**
   * Callbacks from onTouchEvent: onDelete on a delete-handle press, onSelected on the top-left
   * handle, and onTransformed after every handled event.
   */
  public interface OperationListener {
    void onDelete();
    void onSelected(StickerView stickerView);
    void onTransformed(StickerView stickerView);
  }
}
