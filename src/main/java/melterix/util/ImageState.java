/*
 * Keeps one shared editing session: an original bitmap, the processed bitmap shown, and the path
 * of the last save. applyFilter always works from the original, so filters replace each other
 * rather than stacking; saveImage promotes the processed image to the new original, stores it and
 * has the media scanner index the file.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;

import app.filter.ImageFilter;

public class ImageState {

	private static ImageState instance;
	private String path;
	private Bitmap originalBitmap;
	private Bitmap processedBitmap;

	private ImageState(){
	}

	public static ImageState getInstance() {

		if(instance  == null)
			instance = new ImageState();
		return instance;
	}

	public Bitmap getOriginalBitmap() {
		return originalBitmap;
	}
	public String getPath(){
		return path;
	}

	public Bitmap getProcessedBitmap() {
		return processedBitmap;
	}

	public void applyFilter(ImageFilter filter){
		processedBitmap = filter.apply(originalBitmap);
	}

	public void saveImage(final Context context, final Bitmap bm) {
		if(bm!=null)
			processedBitmap = bm;
		// path is set after this call because setOriginalBitmap resets it to null.
		setOriginalBitmap(processedBitmap);
		path = StorageUtils.saveBitmap(ImageState.getInstance().getOriginalBitmap(), context);
		new MediaScannerClient(context).scanFile(path);
	}

	/**
	 * A new original is also the picture shown until a filter runs, and has no file yet.
	 */
	public void setOriginalBitmap(Bitmap originalBitmap) {
		this.originalBitmap = originalBitmap;
		this.processedBitmap = originalBitmap;
		this.path = null;
	}
}
