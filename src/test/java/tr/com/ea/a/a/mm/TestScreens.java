package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/** A user's steps on the screens, shared by the job tests. */
public class TestScreens {

	static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** Waits, at most the given time, for the job's success dialog; fails at once on an error dialog. */
	static void awaitSuccess(BaseVideoActivity s, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (s.successDialog == null || !s.successDialog.isShowing()) {
			assertFalse("job failed: " + s.errorMessage, s.errorDialog.isShowing() || s.alertDialog.isShowing());
			assertTrue("job did not finish", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * The first sticker of set 1 and a white text bitmap (given through the screen's own
	 * onTextBitmapReady), dragged to the left and the right of the preview's lower half.
	 */
	static void placeStickerAndText(BaseVideoActivity screen) {
		screen.findViewById(R.id.sticker1).performClick();
		screen.stickerGrid.getOnItemClickListener().onItemClick(screen.stickerGrid, null, 0, 0);
		Bitmap text = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		new Canvas(text).drawColor(Color.WHITE);
		screen.onTextBitmapReady(text);
		assertEquals(2, screen.stickerViews.size());
		int w = screen.previewRoot.getWidth(), h = screen.previewRoot.getHeight();
		View first = screen.stickerViews.get(0), second = screen.stickerViews.get(1);
		for (View s : new View[]{first, second}) {
			float dx = s == first ? -w / 4f : w / 4f;
			touch(s, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
			touch(s, MotionEvent.ACTION_MOVE, w / 2f + dx, h / 2f + h / 5f);
			touch(s, MotionEvent.ACTION_UP, w / 2f + dx, h / 2f + h / 5f);
		}
	}
}
