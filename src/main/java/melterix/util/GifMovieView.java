/*
 * Plays a decoded GIF Movie inside an Android View, scaled to fit. loadMovie decodes a file and
 * allocates an offscreen bitmap. Each onDraw sets the movie time, renders that frame into the
 * bitmap, then draws the bitmap into a destination rectangle that is cached until a new movie or a
 * size change clears srcRect. In real-time mode the clock is system uptime and the view keeps
 * invalidating itself; otherwise running is off and setNow supplies the frame time. The first
 * rendered frame is kept as a thumbnail.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;

public class GifMovieView extends View {
	private Movie movie = null;
	Bitmap movieBitmap = null;

	private long startTime = 0;

	long now;
	boolean running = true;
	boolean useRealTime = true;
	Bitmap thumbnail = null;

	int dstRight = 0;
	int dstBottom = 0;

	int dstLeft = 0;
	int dstTop = 0;

	Rect srcRect;
	Rect dstRect;

	public GifMovieView(Context context) {
		super(context);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifMovieView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clear() {
		movie = null;
		movieBitmap = null;
		thumbnail = null;
	}

	/**
	 * Returns false if opening, decoding or allocating the bitmap throws; the error is only
	 * logged.
	 */
	public boolean loadMovie(String path, boolean isReal) {
		boolean isLoaded = false;

		try {
			InputStream is = new FileInputStream(path);
			movie = Movie.decodeStream(is);
			is.close();

			movieBitmap = Bitmap.createBitmap(movie.width(), movie.height(),
					Bitmap.Config.ARGB_8888);
			// A new movie gets its own rectangles on the next draw.
			srcRect = null;

			useRealTime = isReal;
			// Without real time the self-invalidating loop stops, so the frame shown depends on
			// values given through setNow.
			if (!isReal) {
				running = false;
				now = 1;
			}

			isLoaded = true;
		} catch (Exception ex) {
			Log.e("Video", "initializeView" + ex.getMessage());
		}

		return isLoaded;
	}

	/**
	 * Durations under one second, including zero, become 1000 ms, so the modulo in onDraw never
	 * divides by zero.
	 */
	public int getDuration() {
		return (movie != null && movie.duration() >= 1000) ? movie.duration()
				: 1000;
	}

	public int getGifHeight() {
		return movie.height();
	}

	public int getGifWidth() {
		return movie.width();
	}

	public Bitmap getMovieBitmap() {
		return movieBitmap;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			canvas.drawColor(0);
			super.onDraw(canvas);

			if (useRealTime) {
				now = android.os.SystemClock.uptimeMillis();
			}

			// startTime is set only once, at the first draw, and loadMovie does not reset it.
			if (startTime == 0L) {
				startTime = now;
			}

			if (movie != null) {
				int dur = getDuration();
				// Example: now 2500 ms after startTime with dur 1000 gives relTime 500, so
				// playback loops.
				int relTime = (int) ((now - startTime) % dur);
				movie.setTime(relTime);

				Canvas localCanvas = new Canvas(movieBitmap);
				movie.draw(localCanvas, 0.0F, 0.0F);

				if (thumbnail == null && movieBitmap != null) {
					thumbnail = Bitmap.createBitmap(movieBitmap);
				}

				// The destination rectangle is worked out once per movie and view size, then reused
				// on later draws.
				if (srcRect == null || dstRect == null) {
					dstRight = getWidth();
					dstBottom = getHeight();
					dstLeft = 0;
					dstTop = 0;

					// Fit the movie into the view keeping its aspect ratio, centered
					if (movie.width() != movie.height()) {
						if (movie.width() > movie.height()) {
							// Example: a 200x100 movie in a 400x400 view gives height 200, top 100
							// and bottom 300.
							dstBottom = (int) (dstRight * 1.0f
									/ (movie.width() * 1.0f)
									* (movie.height() * 1.0f));

							dstTop = (getHeight() - dstBottom) / 2;
							dstBottom += dstTop;
						} else {
							dstRight = (int) (dstBottom * 1.0f
									/ (movie.height() * 1.0f)
									* (movie.width() * 1.0f));

							dstLeft = (getWidth() - dstRight) / 2;
							dstRight += dstLeft;
						}
					}

					srcRect = new Rect(0, 0, movie.width(), movie.height());
					dstRect = new Rect(dstLeft, dstTop, dstRight, dstBottom);
				}

				canvas.drawBitmap(movieBitmap, srcRect, dstRect, null);

				if (running)
					invalidate();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing srcRect makes the next onDraw rebuild both rectangles for the new size.
		srcRect = null;
	}

	public void setNow(long now) {
		this.now = now;
	}
}
