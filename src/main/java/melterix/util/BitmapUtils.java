/*
 * Loads, orients, scales and composes bitmaps. loadScaledBitmap reads an image's bounds, takes its
 * rotation from MediaStore for content URIs or from EXIF otherwise, decodes it so a side over 1080
 * pixels comes down to 1080, then turns it upright. The square and fit helpers go through
 * resizeBitmap and draw a letterboxed foreground over a black fill or over a stretched copy
 * blurred by blurBitmap. makeCollage tiles bitmaps around the shared positions ring, and
 * makeFourGrid splits a canvas into quadrants.
 */
package melterix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.filter.Crop;
import tr.com.ea.a.a.mm.R;

public class BitmapUtils
{

	/**
	 * Downloads and decodes the image at src; null if it cannot be fetched or decoded. Like
	 * HttpHandler it permits network on the calling thread, which may be the main one.
	 */
	public static Bitmap getBitmapFromURL(String src)
	{
		java.net.HttpURLConnection connection = null;
		try
		{
			android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
			connection = (java.net.HttpURLConnection) new java.net.URL(src).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// Runs on success and on IOException alike, so the connection is released either way.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A tile's top-left pixel offset on the collage canvas; makeCollage reads one per tile from
	 * positions.
	 */
	public static class GridPosition
	{
		int offsetX;
		int offsetY;
		public int getOffsetX()
		{
			return offsetX;
		}
		public int getOffsetY()
		{
			return offsetY;
		}
		public GridPosition(int offsetX, int offsetY)
		{
			super();
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	/**
	 * Indexed [quality][aspect] as {width, height}. The first index picks the height, 1080 down to
	 * 288. The second picks the shape: 4:5, 1:1, 4:3, 16:9, 7:3.
	 */
	private static final int[][][] presetSizes = 
		 new int[][][] 
		 {
				{
					{ 1080, 1350 },
					{ 1080, 1080 },
					{ 1440, 1080 },
					{ 1920, 1080 },
					{ 2520, 1080 } 
				},
				{
					{ 720, 900 },
					{ 720, 720 },
					{ 960, 720 },
					{ 1280, 720 },
					{ 1680, 720 } },
				{
					{ 640, 800 },
					{ 640, 640 },
					{ 854, 640 },
					{ 1138, 640 },
					{ 1494, 640 }
				},
				{
					{ 576, 720 },
					{ 576, 576 },
					{ 768, 576 },
					{ 1024, 576 },
					{ 1344, 576 } 
				},
				{
					{ 360, 450 },
					{ 360, 360 },
					{ 480, 360 },
					{ 640, 360 },
					{ 840, 360 }
				},
				{
					{ 288, 360 },
					{ 288, 288 },
					{ 384, 288 },
					{ 512, 288 },
					{ 672, 288 }
				} 
		};
	
	
	/**
	 * Returns the image at uri decoded upright, with its larger side cut to 1080 when it exceeds
	 * that; failing to open the stream throws IOException.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri uri) throws IOException
	{
		int orientation;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; it uses up
		// this stream, so decodeScaled opens the URI a second time.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, o);
		in.close();
		// Content URIs get degrees straight from MediaStore; any other URI is read as a file path
		// and its EXIF code turned into degrees. A lookup that finds nothing yields -1 or 0, and
		// rotateBitmap then leaves the image as decoded.
		if (uri.toString().contains("content:/"))
		{
			orientation = readCursorOrientation(context, uri);
		}
		else
		{
			orientation = exifToDegrees(readExifOrientation(uri, context));
		}
		int imgOrientedWidth;
		int imgOrientedHeight;
		// At 90 or 270 degrees the stored width becomes the shown height, so the two sides trade
		// places.
		if (orientation == 90 ||
				orientation == 270)
		{
			imgOrientedWidth = o.outHeight;
			imgOrientedHeight = o.outWidth;
		}
		else
		{
			imgOrientedWidth = o.outWidth;
			imgOrientedHeight = o.outHeight;
		}
		Bitmap bitmap = BitmapUtils.decodeScaled(uri, context, imgOrientedWidth, imgOrientedHeight);
		// Rotating last turns the already reduced bitmap instead of a full-size one.
		return BitmapUtils.rotateBitmap(orientation, bitmap);
	}

	// tile offsets around the border of a 640x640 collage
	final static GridPosition[] positions = new GridPosition[] {
			new GridPosition(240, 0),
			new GridPosition(160, 0),
			new GridPosition(80, 0),
			new GridPosition(0, 0),
			new GridPosition(0, 80),
			new GridPosition(0, 160),
			new GridPosition(0, 240),
			new GridPosition(0, 320),
			new GridPosition(0, 400),
			new GridPosition(0, 480),
			new GridPosition(0, 560),
			new GridPosition(80, 560),
			new GridPosition(160, 560),
			new GridPosition(240, 560),
			new GridPosition(320, 560),
			new GridPosition(400, 560),
			new GridPosition(480, 560),
			new GridPosition(560, 560),
			new GridPosition(560, 480),
			new GridPosition(560, 400),
			new GridPosition(560, 320),
			new GridPosition(560, 240),
			new GridPosition(560, 160),
			new GridPosition(560, 80),
			new GridPosition(560, 0),
			new GridPosition(480, 0),
			new GridPosition(400, 0),
			new GridPosition(320, 0) };

	public static Bitmap blurBitmap(Context context, Bitmap bitmap){
		Bitmap out = Bitmap.createBitmap(bitmap);
		RenderScript rs = RenderScript.create(context);
		
		Allocation input;
		
		Allocation output;
		// U8_4 matches the four 8-bit channels of ARGB_8888 pixels. Radius 25 is the most the
		// intrinsic accepts, so the loop blurs ten times, each pass taking the previous output as
		// input.
		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		blur.setRadius(25);
		for(int i=0; i<10; i++){
			// createFromBitmap takes the current pixels of out, which the previous pass's copyTo
			// replaced, so the blurs accumulate.
			input= Allocation.createFromBitmap(rs, out);
			output = Allocation.createTyped(rs, input.getType());
			blur.setInput(input);
			blur.forEach(output);
			output.copyTo(out);
		}
		rs.destroy();
		return out;
	}
	

	/**
	 * Divisor that brings the larger side to 1080: 4000x3000 gives max(3.70, 2.78) = 3.70. It is
	 * at most 1 when neither side exceeds 1080.
	 */
	private static float getScaleFactor(int width, int height)
	{
		float fx = width / 1080f;
		float fy = height / 1080f;
		return Math.max(fx, fy);
	}

	/**
	 * Letterboxes proposed inside a black size x size square. The aspect-kept resize makes one
	 * side fill the square to within a pixel, so the integer quotient in the offsets is 1 and the
	 * image is centred: 1000x500 at 640 resizes to 639x319 and lands at (0, 160).
	 */
	public static Bitmap fitSquare(Context context, Bitmap proposed, int size)
	{
		
		Bitmap sq = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Bitmap bitmap = resizeBitmap(proposed, size, size, true);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(sq);
		canvas.drawRect(0, 0, size, size, paint);
		canvas.drawBitmap(bitmap,
				(size - (bitmap.getWidth() * Math.min(size / bitmap.getWidth(), size / bitmap.getHeight()))) / 2,
				(size - (bitmap.getHeight() * Math.min(size / bitmap.getWidth(), size / bitmap.getHeight()))) / 2, paint);
		return sq;
	}
	/**
	 * Frames proposed in the preset canvas picked by aspect and quality: a stretched, blurred copy
	 * fills the back and the aspect-kept copy is centred on top with fitSquare's offset
	 * arithmetic.
	 */
	public static Bitmap fitWithBlurBackground(Context context, Bitmap proposed, int aspect, int quality)
	{
		int w = getPresetWidth(aspect, quality);
		int h = getPresetHeight(aspect, quality);
		Bitmap sq = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Bitmap bitmap = resizeBitmap(proposed, w, h, true);
		Bitmap background = resizeBitmap(proposed, w,h, false);
		background = blurBitmap(context, background);
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(sq);
		// The background is drawn first so the sharp copy covers its middle.
		canvas.drawBitmap(background, 0,0, paint);
		canvas.drawBitmap(bitmap,
				(w - (bitmap.getWidth() * Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()))) / 2,
				(h - (bitmap.getHeight() * Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()))) / 2, paint);
				
		
		return sq;
	}
	
	/**
	 * The square form of fitWithBlurBackground, taking the side length directly instead of a
	 * preset.
	 */
	public static Bitmap squareWithBlurBackground(Context context, Bitmap proposed, int size)
	{
		Bitmap sq = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Bitmap bitmap = resizeBitmap(proposed, size, size, true);
		Bitmap background = resizeBitmap(proposed, size, size, false);
		background = blurBitmap(context, background);
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(sq);
		canvas.drawBitmap(background, 0,0, paint);
		canvas.drawBitmap(bitmap,
				(size - (bitmap.getWidth() * Math.min(size / bitmap.getWidth(), size / bitmap.getHeight()))) / 2,
				(size - (bitmap.getHeight() * Math.min(size / bitmap.getWidth(), size / bitmap.getHeight()))) / 2, paint);
				
		
		return sq;
	}

/**
 * Produces a 640 x 640 square, with a blurred backdrop when overwriteWithBlur is set and black
 * bars otherwise.
 */
public static Bitmap fitToSize(Context context, Bitmap bitmap, boolean overwriteWithBlur)
{
	if (overwriteWithBlur)
		return squareWithBlurBackground(context, bitmap, 640);
	else
		return fitSquare(context, bitmap, 640);
}

	/**
	 * Keeps the centred square whose side is the shorter dimension, trimming half the excess from
	 * each end: for 600x1000 the vertical offset is (1000-600)/2 = 200 and both sizes are 600.
	 */
	public static Bitmap cropSquare(Bitmap bitmap)
	{
		Crop crop;
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();

		if (h > w)
		{
			crop = new Crop(0, (h - w) / 2, w, w);
		}
		else
		{
			crop = new Crop((w - h) / 2, 0, h, h);
		}
		return crop.apply(bitmap);
	}
	// other EXIF values (mirrored, transposed, undefined or unread) give 0: the image is not turned
	private static int exifToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_NORMAL)
		{
			return 0;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			return 90;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			return 180;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			return 270;
		}
		return 0;
	}

	/**
	 * Returns the shared positions array itself, so writing into it changes what makeCollage
	 * draws.
	 */
	public static GridPosition[] getPositions()
	{
		return positions;
	}

	/**
	 * quality must be 0 to 5 and aspect 0 to 4, or the array access throws.
	 */
	public static int getPresetHeight(int aspect, int quality)
	{
		return presetSizes[quality][aspect][1];
	}

	/**
	 * MediaStore stores orientation in degrees, so no EXIF conversion follows. Any row count other
	 * than one, including zero, gives -1.
	 */
	private static int readCursorOrientation(Context context, Uri uri)
	{
		ContentResolver cr = context.getContentResolver();
		String[] orientationColumns = { MediaStore.Images.Media.ORIENTATION };
		Cursor cur = cr.query(uri, orientationColumns, null, null, null);
		if (cur.getCount() != 1) { cur.close(); return -1; }
		cur.moveToFirst();
		int orientation = cur.getInt(0);
		cur.close();
		return orientation;
	}

	/**
	 * A missing tag gives ORIENTATION_NORMAL, while a file ExifInterface cannot read leaves -1,
	 * which exifToDegrees maps to 0.
	 */
	private static int readExifOrientation(Uri uri, Context context)
	{
		int orientation = -1;
		File file = new File(uri.getPath());
		try
		{
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return orientation;
	}

	/**
	 * Index 0 of a preset pair is the width: aspect 3 at quality 1 gives 1280, with height 720.
	 */
	public static int getPresetWidth(int aspect, int quality)
	{
		return presetSizes[quality][aspect][0];
	}

	/**
	 * Draws 80 x 80 tiles into all 28 border cells of an 8 x 8 grid on a 640 x 640 canvas, then
	 * fills the 480 x 480 inside, from (80, 80), with the launcher icon.
	 */
	public static Bitmap makeCollage(Context context, List<Bitmap> bitmaps)
	{
		Bitmap out = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		for (int i = 0, k = 0; i < positions.length; i++, k++)
		{
			// k wraps to reuse the list: with three bitmaps the tiles go 0, 1, 2, 0, 1, 2 around
			// the ring. An empty list reaches get(0) and throws.
			if (k == bitmaps.size()) k = 0;
			canvas.drawBitmap(resizeBitmap(bitmaps.get(k), 80, 80, false), positions[i].getOffsetX(),
					positions[i].getOffsetY(), null);
		}
		canvas.drawBitmap(resizeBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), 480, 480, false), 80, 80, null);

		return out;
	}
	/**
	 * Stretches each input to half the width and height and lays them out as a top-left, b
	 * top-right, c bottom-left, d bottom-right; halves round down.
	 */
	public static Bitmap makeFourGrid(Bitmap a, Bitmap b, Bitmap c, Bitmap d, int w, int h)
	{
		int hw = w / 2;
		int hh = h / 2;
		a = resizeBitmap(a, hw, hh, false);
		b = resizeBitmap(b, hw, hh, false);
		c = resizeBitmap(c, hw, hh, false);
		d = resizeBitmap(d, hw, hh, false);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(a, 0, 0, null);
		canvas.drawBitmap(b, hw, 0, null);
		canvas.drawBitmap(c, 0, hh, null);
		canvas.drawBitmap(d, hw, hh, null);

		return out;
	}

	private static Bitmap decodeSampled(InputStream in, float sf)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The float factor is truncated, 3.70 to 3, and the decoder rounds inSampleSize down to a
		// power of two, so 3 decodes at half size.
		options.inSampleSize = (int) sf;
		return BitmapFactory.decodeStream(in, null, options);
	}

	/**
	 * Large images are first decoded at a reduced sample size to save memory, then scaled exactly:
	 * 4000x3000 samples at 2 to 2000x1500, whose factor 1.85 shrinks it to 1080x810. Smaller
	 * images decode at full size.
	 */
	private static Bitmap decodeScaled(Uri uri, Context context, int width, int height) throws IOException
	{
		InputStream in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = null;
		if (width > 1080 || height > 1080)
		{
			float fx = getScaleFactor(width, height);
			bitmap = decodeSampled(in, fx);
			float sf = getScaleFactor(bitmap.getWidth(), bitmap.getHeight());
			bitmap = scaleBitmap(bitmap, sf);
		}
		else
		{
			bitmap = BitmapFactory.decodeStream(in);
		}
		in.close();
		return bitmap;
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, float scaleFactor)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Takes a divisor, not a multiplier: 1.85 becomes a 0.54 scale.
		scaleFactor = 1 / scaleFactor;
		matrix.postScale(scaleFactor, scaleFactor);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return bitmap;
	}

	/**
	 * With fit, both axes use the smaller ratio so the aspect is kept and the result fits inside
	 * the box; without it, each axis gets its own ratio and the image is stretched.
	 */
	public static Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth, int newHeight, boolean fit)
	{
		Matrix m = new Matrix();
		float scaleW = Float.valueOf(newWidth) / Float.valueOf(originalBitmap.getWidth());
		float scaleH = Float.valueOf(newHeight) / Float.valueOf(originalBitmap.getHeight());

		if (fit == true)
		{
			scaleW = Math.min(scaleW, scaleH);
			scaleH = scaleW;
			m.postScale(scaleW, scaleH);
		}
		else
		{
			m.postScale(scaleW, scaleH);
		}
		// The source region starts at (1, 1) and spans width-1 by height-1, so output is sized
		// from it: 1000x500 fit into 640x640 scales 999x499 by 0.64 to 639x319.
		final Bitmap result = Bitmap.createBitmap(originalBitmap, 1, 1, originalBitmap.getWidth() - 1,
				originalBitmap.getHeight() - 1, m, true);
		return result;
	}

	/**
	 * Turns the bitmap clockwise by orientation degrees; 0 or a negative value such as -1 returns
	 * the same bitmap unchanged.
	 */
	private static Bitmap rotateBitmap(int orientation, Bitmap bitmap)
	{
		if (orientation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

}
