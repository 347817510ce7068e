/*
 * Robolectric checks for the view helpers: ProgressDialog2's two percentage labels,
 * ExecutionSettingsDialog's check boxes, StickerView's pinch scaling and rotation, and
 * ConvolutionFilter's blur. The sticker tests share one path: laidOutSticker builds a measured
 * 400x400 view, pinch and touch make MotionEvents, and widthAfter feeds each event, draws the view
 * and reads the size back through StickerData. Each event in a sequence therefore builds on the
 * view state the earlier ones left.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.ea.a.a.mm.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void processingDialogShowsBothPercentages() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ProgressDialog2 d = new ProgressDialog2(a);
		d.setMax(2000);
		d.setSecondaryMax(400);
		d.show();
		// Both labels should read 25%, since 500 of 2000 and 100 of 400 are each a quarter; the
		// values are set after show() and the looper is idled so posted updates reach the labels
		// before they are read.
		d.setProgress(500);
		d.setSecondaryProgress(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25%", ((TextView) d.findViewById(R.id.progress_percent)).getText().toString());
		assertEquals("25%", ((TextView) d.findViewById(R.id.secondary_progress_percent)).getText().toString());
	}

	@Test
	public void executionSettingsTickNothingForAnUnpaidUser() {
		Activity a = Robolectric.setupActivity(Activity.class);
		// With null as the second argument the dialog is expected to tick none of the six boxes
		// and to hide its neutral button.
		ExecutionSettingsDialog d = new ExecutionSettingsDialog(a, null);
		d.show();
		for (int id : new int[]{R.id.no_watermark, R.id.hd_on, R.id.no_ads, R.id.customer_support,
				R.id.queue_management, R.id.all_features}) {
			assertFalse(((CheckBox) d.findViewById(id)).isChecked());
		}
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	/**
	 * Two pointers (ids 0 and 1) on the line y = 200, centred on x = 200 and apart pixels from
	 * each other; apart 100 puts them at x 150 and 250.
	 */
	static MotionEvent pinch(int action, float apart) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200 + (i == 0 ? -apart : apart) / 2;
			coords[i].y = 200;
		}
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Delivers one event, draws the view once on a fresh 400x400 bitmap, then returns the width
	 * StickerData reports for it.
	 */
	static int widthAfter(StickerView v, MotionEvent e) {
		v.onTouchEvent(e);
		v.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		return new StickerData(400, 400, v).getWidth();
	}

	/** A 100x100 sticker in the middle of a 400x400 view. */
	static StickerView laidOutSticker() {
		Activity a = Robolectric.setupActivity(Activity.class);
		StickerView v = new StickerView(a, 400, 400);
		v.setSticker(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), "");
		v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 400, 400);
		return v;
	}

	@Test
	public void pinchScalesTheStickerByTheFingersRatioOnce() {
		StickerView v = laidOutSticker();
		// The second finger's pointer-down (index 1 in the action bits) at 100 apart leaves the
		// width at 100; moving to 150 apart scales it by 150 / 100 to 150.
		assertEquals(100, widthAfter(v, pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100)));
		assertEquals(150, widthAfter(v, pinch(MotionEvent.ACTION_MOVE, 150)));
		// Fingers held still leave the size alone.
		assertEquals(150, widthAfter(v, pinch(MotionEvent.ACTION_MOVE, 150)));
	}

	static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void pinchShrinksATurnedSticker() {
		StickerView v = laidOutSticker();
		v.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		// the bottom-right handle of the sticker at 150..250 turned a quarter to the bottom-left corner
		widthAfter(v, touch(MotionEvent.ACTION_DOWN, 250, 250));
		// Dragging the handle from (250, 250) to (150, 250) about the centre (200, 200) turns the
		// offset (50, 50) into (-50, 50): a quarter turn at the same distance, so the width stays
		// 100 and the rotation reads 90.
		widthAfter(v, touch(MotionEvent.ACTION_MOVE, 150, 250));
		assertEquals(100, widthAfter(v, touch(MotionEvent.ACTION_UP, 150, 250)));
		assertEquals(90, new StickerData(400, 400, v).getRotation());
		// A pinch from 100 to 80 apart then scales the turned sticker by 0.8, giving 80.
		widthAfter(v, pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		assertEquals(80, widthAfter(v, pinch(MotionEvent.ACTION_MOVE, 80)));
	}

	@Test
	public void blurSpreadsAPixelToItsNeighbours() {
		Bitmap in = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		in.eraseColor(Color.BLACK);
		in.setPixel(2, 2, Color.WHITE);
		ConvolutionFilter blur = new ConvolutionFilter(3);
		blur.setKernel(new double[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}});
		// The all-ones kernel over divisor 9 averages each 3x3 window: one white pixel among eight
		// black ones gives 255 / 9 ≈ 28.3, read as 28.
		blur.divisor = 9;
		blur.offset = 0;
		Bitmap out = ConvolutionFilter.applyFilter(in, blur, 50);
		// every 3x3 window that holds the white pixel averages it to 255 / 9
		assertEquals(28, Color.red(out.getPixel(0, 0)));
		assertEquals(28, Color.red(out.getPixel(1, 2)));
	}
}
