/*
 * Reads and caches facts about one video file: duration, dimensions, rotation, size on disk and a
 * thumbnail. Each metadata getter returns its cached field when it is positive. Otherwise it opens
 * a fresh MediaMetadataRetriever on the path, reads one key and releases it. getFrame and
 * getScaledFrame use the retriever that is currently held, so a data source must first be set
 * through getFrameRetriever. Any metadata getter called in between releases that retriever and
 * sets it to null.
 */
package melterix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;

import tr.com.ea.a.a.mm.R;

public class VideoInfo {

	/**
	 * In milliseconds; getDuration stores at least 1 here, so after a failed read the value is
	 * never retried.
	 */
	private long duration = 0;
	/**
	 * Stays 0 when the read fails, even though duration is then 1.
	 */
	private int durationSeconds = 0;
	private int width = 0;
	private int height = 0;
	private Bitmap thumbnail = null;
	private int rotation = 0;
	/**
	 * In units of 1048576 bytes; 0 is treated as not yet read, so an empty or missing file is
	 * checked again on every call.
	 */
	private float fileSize = 0f;
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	String path = null;

	public VideoInfo(String path) {
		this.path = path;
		Runtime.getRuntime().gc();
	}
	
	public void initRetriever(){
		retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
	}

	/**
	 * Opens the retriever on the file; null if the file cannot be opened.
	 */
	public MediaMetadataRetriever getFrameRetriever() {
		try {
			initRetriever();
			return retriever;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Lists the file name, folder, duration, resolution and size under localized labels, with the
	 * size shown to at most two decimals. Any exception yields an empty string, for example a path
	 * with no dot, which makes substring throw.
	 */
	public String describe(Context context) {
		try{
			Resources res = context.getResources();
			String folderLocation = res.getString(R.string.folder);
			String duration = res.getString(R.string.video_duration);
			String resolution = res.getString(R.string.video_screen_size);
			String size = res.getString(R.string.video_disc_size);
			
			File f = new File(path);
			String fileName = f.getName();
			String fileFolder = f.getParent();
			String fileExtention = path.substring(path.lastIndexOf("."));
			StringBuffer sb = new StringBuffer();
			sb.append(fileName).append("\n\n").append(folderLocation).append(": ").append("\n").append(fileFolder)
			.append("\n\n").append(duration).append(": ").append("\n").append(TimeFormat.formatDuration(getDurationSeconds()))
			.append("\n\n").append(resolution).append(": ").append("\n").append(getResolution(1, "x")).append("\n\n").append(size)
			.append(": ").append("\n").append(new DecimalFormat("####.##MB").format(getFileSizeMb()));

			return sb.toString();
		}
		catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * With isRetrieverStarted true, the caller's open retriever is read and left open; otherwise
	 * one is opened and released here. For example, a metadata value of "12345" gives 12345 ms and
	 * 12 seconds.
	 */
	public long getDuration(boolean isRetrieverStarted) {
		if (duration > 0) {
			return duration;
		}
		try {
			if (!isRetrieverStarted)
				initRetriever();			
			duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			durationSeconds = (int) (duration / 1000);
			if (!isRetrieverStarted)
				release();
		} catch (Exception ex) {
		}
		
		if (duration < 1) {
			duration = 1;
		}

		return duration;
	}

	public int getDurationSeconds() {
		getDuration(false);
		return durationSeconds;
	}

	public int getDurationSeconds(boolean isRetrieverStarted) {
		getDuration(isRetrieverStarted);
		return durationSeconds;
	}

	public float getFileSizeMb() {
		if (fileSize > 0) {
			return fileSize;
		}
		File f = new File(path);
		long bytes = f.length();
		if (bytes == 0) {
			fileSize = 0;
		} else {
			// For example, 5242880 bytes gives 5.0.
			fileSize = bytes / 1048576f;
		}

		return fileSize;
	}

	public int getHeight() {
		if (height > 0)
			return height;
		try {
			initRetriever();
			height = Integer.valueOf(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			release();
		} catch (Exception ex) {
			release();
		}
		return height;
	}

	public String getResolution(float multiplier, String separator) {
		StringBuffer resolution = new StringBuffer();

		// Scales each side, then lowers an odd result by one so both stay even. For example, 1919
		// x 1080 at 0.5 gives 959, then 958, and 540.
		int tempW = (int) (Float.valueOf(getWidth()) * multiplier);
		int tempH = (int) (Float.valueOf(getHeight()) * multiplier);
		
		if((tempW % 2) == 1) tempW--;
		if((tempH % 2) == 1) tempH--;

		// Width and height swap for a video shot rotated by a quarter turn.
		getRotation();
		if ((rotation == 90) || (rotation == -90) || (rotation == 270) || (rotation == -270)) {
			resolution.append(tempH).append(separator).append(tempW);
			
		} else {
			resolution.append(tempW).append(separator).append(tempH);			
		}
		return resolution.toString();
	}

	public String getPath() {
		return path;
	}

	public int getRotation() {
		// A rotation of 0 is not cached, so an unrotated video is read again each time.
		if (rotation > 0)
			return rotation;
		try {
			initRetriever();
			rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			release();
		} catch (Exception ex) {
			release();
		}
		return rotation;
	}

	public Bitmap getThumbnail() {
		if (thumbnail != null) {
			return thumbnail;
		}
		
		return thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
	}
	
	public Bitmap getFrame(long startTime){
		return retriever.getFrameAtTime(startTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	}
	
	@TargetApi(Build.VERSION_CODES.O_MR1)
	public Bitmap getScaledFrame(long startTime, int dstWidth, int dstHeight){
		// Below API 27 the frame comes back at full size and dstWidth and dstHeight are ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
			return retriever.getScaledFrameAtTime(startTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, dstWidth, dstHeight);
		}
		else	
			return retriever.getFrameAtTime(startTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	}

	public int getWidth() {
		if (width > 0)
			return width;
		try {
			initRetriever();
			width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			release();
		} catch (Exception ex) {
			release();
		}
		return width;
	}

	/**
	 * True only for a name that maps to a video MIME type with a duration over 999 ms, so clips
	 * under one second are rejected. Unreadable files are rejected too, since their duration
	 * becomes 1.
	 */
	public boolean isVideo() {
		boolean isVideo = false;
		try {
			String type = URLConnection.guessContentTypeFromName(path);

			if (type != null) {
				if (type.startsWith("video")) {
					if (getDuration(false) > 999) {
						isVideo = true;
					}
				}
			}

		} catch (Exception ex) {
		}

		return isVideo;
	}

	public void release(){
		try {
		if (retriever != null)
			retriever.release();
		retriever = null;
		}
		catch (Exception ex) {
		}
	}

}
