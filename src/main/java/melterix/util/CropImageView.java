package melterix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture stretched over the whole view with a crop rectangle on top. Dragging inside the
 * rectangle moves it, dragging near a corner resizes it. The getRoi getters give the rectangle in
 * view pixels; callers scale them by media size / view size, which is why the picture fills the
 * view (FIT_XY).
 */
public class CropImageView extends ImageView {

	private final RectF roi = new RectF();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadePaint = new Paint();
	private final float handleSize;
	/**
	 * -1 no drag, 0 move, 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right
	 */
	private int dragMode = -1;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
		handleSize = 24 * context.getResources().getDisplayMetrics().density;
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(handleSize / 8);
		shadePaint.setColor(0x88000000);
	}

	public int getRoiX() {
		return (int) roi.left;
	}

	public int getRoiY() {
		return (int) roi.top;
	}

	public int getRoiWidth() {
		return (int) roi.width();
	}

	public int getRoiHeight() {
		return (int) roi.height();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rectangle starts a tenth of each side inside the view.
		roi.set(w / 10f, h / 10f, w - w / 10f, h - h / 10f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, roi.top, shadePaint);
		canvas.drawRect(0, roi.bottom, w, h, shadePaint);
		canvas.drawRect(0, roi.top, roi.left, roi.bottom, shadePaint);
		canvas.drawRect(roi.right, roi.top, w, roi.bottom, shadePaint);
		canvas.drawRect(roi, borderPaint);
		float s = handleSize / 2;
		canvas.drawRect(roi.left - s / 2, roi.top - s / 2, roi.left + s / 2, roi.top + s / 2, borderPaint);
		canvas.drawRect(roi.right - s / 2, roi.top - s / 2, roi.right + s / 2, roi.top + s / 2, borderPaint);
		canvas.drawRect(roi.left - s / 2, roi.bottom - s / 2, roi.left + s / 2, roi.bottom + s / 2, borderPaint);
		canvas.drawRect(roi.right - s / 2, roi.bottom - s / 2, roi.right + s / 2, roi.bottom + s / 2, borderPaint);
	}

	private boolean near(float x, float y, float px, float py) {
		return Math.abs(x - px) <= handleSize && Math.abs(y - py) <= handleSize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (near(x, y, roi.left, roi.top)) dragMode = 1;
				else if (near(x, y, roi.right, roi.top)) dragMode = 2;
				else if (near(x, y, roi.left, roi.bottom)) dragMode = 3;
				else if (near(x, y, roi.right, roi.bottom)) dragMode = 4;
				else if (roi.contains(x, y)) dragMode = 0;
				else dragMode = -1;
				lastX = x;
				lastY = y;
				return dragMode != -1;
			case MotionEvent.ACTION_MOVE:
				if (dragMode == -1) return false;
				float dx = x - lastX;
				float dy = y - lastY;
				lastX = x;
				lastY = y;
				moveBy(dx, dy);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragMode = -1;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveBy(float dx, float dy) {
		float w = getWidth();
		float h = getHeight();
		float min = handleSize * 2;
		if (dragMode == 0) {
			// The whole rectangle moves, kept inside the view.
			dx = Math.max(-roi.left, Math.min(dx, w - roi.right));
			dy = Math.max(-roi.top, Math.min(dy, h - roi.bottom));
			roi.offset(dx, dy);
			return;
		}
		// A corner moves, kept inside the view and at least min away from the opposite corner.
		if (dragMode == 1 || dragMode == 3)
			roi.left = Math.max(0, Math.min(roi.left + dx, roi.right - min));
		else
			roi.right = Math.min(w, Math.max(roi.right + dx, roi.left + min));
		if (dragMode == 1 || dragMode == 2)
			roi.top = Math.max(0, Math.min(roi.top + dy, roi.bottom - min));
		else
			roi.bottom = Math.min(h, Math.max(roi.bottom + dy, roi.top + min));
	}
}
