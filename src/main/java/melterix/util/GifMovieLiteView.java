package melterix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifMovieLiteView extends View {

	/** Defines the paint that will draw the gif */
	private final Paint paint;
	/** References the decoded gif movie */
	private Movie movie;
	/** Animation start time (SystemClock.uptimeMillis) */
	private long startTime;
	/** Define if the animation is occurring */
	boolean animating;

	public GifMovieLiteView(Context context) {
		super(context);
		animating = true;
		paint = new Paint();

	}

	public GifMovieLiteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animating = true;
		paint = new Paint();
	}

	public GifMovieLiteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		animating = true;
		paint = new Paint();

	}

	/**
	 * Void the reference to the movie
	 */
	public void releaseMovie() {
		movie = null;
	}

	/**
	 * Loads a gif file into the movie
	 */
	public void loadMovie(final String gifPath) throws IOException {
		InputStream iStream = new FileInputStream(gifPath);
		movie = Movie.decodeStream(iStream);
		iStream.close();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

	}

	/**
	 * Stops the animation
	 */
	public void stopAnimation() {
		animating = false;
	}

	/**
	 * Gets the animation duration
	 */
	public int getDuration() {
		return movie != null ? movie.duration() : 0;
	}

	/**
	 * Gets the gif height
	 */
	public int getGifHeight() {
		return movie != null ? movie.height() : 0;
	}

	/**
	 * Gets the gif width
	 */
	public int getGifWidth() {
		return movie != null ? movie.width() : 0;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		try {
			canvas.drawColor(Color.TRANSPARENT);
			super.onDraw(canvas);

			final long nowTime = SystemClock.uptimeMillis();

			if (movie != null) {

				// The smaller ratio fits the whole gif inside the view with its aspect kept, e.g.
				// 400x200 view, 100x100 gif gives scale 2.
				final float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
				canvas.scale(scale, scale);
				// The offset is in scaled units, so view size is divided by scale first; above, x
				// = (200 - 100) / 2 = 50, y = 0.
				canvas.translate((getWidth() / scale - movie.width()) / 2.0F, (getHeight() / scale - movie.height()) / 2.0F);

				// Zero means not started; the first drawn frame sets the clock.
				if (startTime == 0L) {
					startTime = nowTime;
				}

				// Single-frame gifs report a duration of 0
				final int duration = movie.duration();
				// The modulo loops elapsed time over one cycle: with a duration of 1000 ms and
				// 2350 ms elapsed, frame time 350 is shown.
				movie.setTime(duration > 0 ? (int) ((nowTime - startTime) % duration) : 0);
				movie.draw(canvas, 0.0F, 0.0F, paint);

				// Redrawing requests the next frame; after stopAnimation the current frame stays.
				if (animating) {
					invalidate();
				}
			}
		} catch (final Exception e) {
			Log.e("Gif", e.getMessage());
		}
	}
}
