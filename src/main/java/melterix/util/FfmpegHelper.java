/*
 * Builds ffmpeg argument arrays for trimming, transcoding, adding silent audio and probing, and
 * runs them through one shared converter. Progress goes to a ProgressDialog2, and the run's
 * results come back through ProcessState. Static state is shared by every caller. inputPaths and
 * mediaItems are parallel lists indexed by position, and labels and clips form a second pair.
 * outputPath and currentPath hold the last target and the selected file. Each command method sets
 * outputPath, starts ffmpeg and returns that path at once. Callers wait on ProcessState.busy
 * before reading the file.
 */
package melterix.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ffmpeg.process.ConverterException;
import ffmpeg.process.ProcessListener;
import ffmpeg.process.ProcessState;
import ffmpeg.process.ResultCallback;
import ffmpeg.process.VideoConverter;

/**
 * Uses ffmpeg to process video clips.
 *
 */
public abstract class FfmpegHelper {
	
	/**
	 * Converter instance used to run ffmpeg commands.
	 */
	static VideoConverter ffmpeg;
	
	/**
	 * Any exception from the converter is swallowed, so a failed start leaves the caller with an
	 * output path that was never written.
	 */
	protected static void runFfmpegWithFlag(Context c, String[] command, ProgressDialog2 dialog, ResultCallback mCallback, boolean freeVersion, int offset, boolean secondary) {
		ffmpeg = VideoConverter.getInstance(c);
		try {
			ffmpeg.execute(command, new ProcessState(c, dialog, mCallback, freeVersion, offset, secondary));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only a .mp3 suffix selects the mp3 path; every other name gets getM4aOutputPath.
	 */
	public static String getOutputFile (Context c, String outputPath) {
		if (outputPath.endsWith(".mp3")) return getMp3OutputPath(c);
		return getM4aOutputPath(c);
	}
	
	/**
	 * Sums getDuration(false) over the first mediaCount items, and a count above getMediaCount
	 * throws.
	 */
	public static long getTotalDuration(int mediaCount) {
		long totalLength = 0;
		for (int i = 0; i < mediaCount; i++) {
			totalLength += getMedia(i).getDuration(false);
		}
		return totalLength;
	}
	
	public static String getGifOutputPath(Context c) {
		return StorageUtils.getMoviesDir(c) + "/" + StorageUtils.newGifName();
	}
	
	public static String getM4aOutputPath(Context c) {
		return StorageUtils.getMusicDir(c) + "/" + StorageUtils.newAudioName();
	}
	
	public static String getAudioOutputPath(Context c, String title) {
		return StorageUtils.getMusicDir(c) + "/" + title + ".m4a";
	}
	
	public static String getMp3OutputPath(Context c) {
		return StorageUtils.getMusicDir(c) + "/" + StorageUtils.newMp3Name();
	}

	/**
	 * Installed by initFfmpeg. Only a finished run deletes the tracked temp files, while cancel
	 * and error leave them in place.
	 */
	public static class CleanupCallback implements ProcessListener {
		
		@Override
		public void onFinish() {
			deleteTempFiles();
		}
		
		@Override
		public void onCancel() {
		}
		
		@Override
		public void onError() {
		}
		
		@Override
		public void onStart() {
		}
		
	}

	public static void initFfmpeg(Context c) {
		ffmpeg = VideoConverter.getInstance(c);
		try {
			ffmpeg.setListener(new CleanupCallback());
		} catch (ConverterException e) {
			Log.e("FFMEPG", e.getMessage());
		}
	}

	/**
	 * Dividing by 100 yields tenths for formatSeconds, so 12345 becomes 123 tenths and ends in
	 * ".300".
	 */
	public static String formatTime(long mSeconds) {
		return formatSeconds((int) (mSeconds / 100));
	}
	
	/**
	 * Indexes line up with speedFilters, and valid positions are 0 to 10.
	 */
	public static String[] speedLabels =  {
		"0.125",
		"0.25",
		"0.4",
		"0.6",
		"0.8",
		"1.0",
		"1.2",
		"1.4",
		"1.6",
		"1.8",
		"2.0",
	};
	
	public static float getSpeed(int position) {
		return Float.valueOf(speedLabels[position]);
	}
	
	/**
	 * Each atempo stage stays within 0.5 to 2.0, and slower rates are chained products: index 0 is
	 * 0.5*0.5*0.5 = 0.125, and index 2 is 0.5*0.8 = 0.4.
	 */
	public static String[] speedFilters =  {
		"atempo=0.5,atempo=0.5,atempo=0.5",
		"atempo=0.5,atempo=0.5",
		"atempo=0.5,atempo=0.80",
		"atempo=0.6",
		"atempo=0.8",
		"atempo=1.0",
		"atempo=1.2",
		"atempo=1.4",
		"atempo=1.6",
		"atempo=1.8",
		"atempo=2.0",
	};
	
	/**
	 * Each command method overwrites this, so only the most recent run's target is kept.
	 */
	protected static String outputPath;
	
	/**
	 * anullsrc never ends, and -shortest stops the output when the video ends.
	 */
	public static String addSilentAudio(Context c, String path, ProgressDialog2 dialog) {
		outputPath = createTempPath(c);
	    runFfmpegWithFlag(c, 
	    		new String[]{
	    		"-y",
	    		"-i",
	    		path,
	    		"-f",
	    		"lavfi",
	    		"-i",
	    		"anullsrc",
	    		"-strict",
	    		"-2",
	    		"-c:v",
	    		"libx264",
	    		"-c:a",
	    		"aac",
	    		"-preset",
	    		"ultrafast",
	    		"-shortest",
	    		outputPath
	    		},
	    		dialog,
	    		null,
	    		true,
	    		0,
	    		true);
	    return outputPath;
	}

	/**
	 * A non-video path updates currentPath but leaves currentMedia as it was.
	 */
	public static void setCurrentPath(String path) {
		if (path == null || path.trim().length() <= 0) {
			currentPath = null;
			currentMedia = null;
		} else {
			currentPath = path;
			if (isVideo()) currentMedia = new VideoInfo(path);
		}
			
	}

	/**
	 * Pads both lists with nulls up to position, so a size of 1 and a position of 3 adds entries 1
	 * to 3 before setting 3.
	 */
	public static void setPath(int position, String path) {
		while (position > inputPaths.size() - 1) {
			inputPaths.add(null);
			mediaItems.add(null);
		}
		inputPaths.set(position, path);
		mediaItems.set(position, new VideoInfo(path));
	}

	/**
	 * Formats a time given in tenths of a second.
	 */
	public static String formatSeconds(int tenths) {
		// Example: 125 tenths gives whole 12 and a fraction digit of 5, producing
		// formatDuration(12) + ".500".
		int whole;
		if (tenths > 9) {
			whole = tenths / 10;
		} else {
			whole = 0;
		}
		String time = TimeFormat.formatDuration(whole);
		return time + "." + tenths % 10 + "00" ;
	}
	
	/**
	 * Same as runFfmpegWithFlag with secondary fixed to false.
	 */
	protected static void runFfmpeg(Context c, String[] command, ProgressDialog2 dialog, ResultCallback mCallback, boolean freeVersion, int offset) {
		ffmpeg = VideoConverter.getInstance(c);
		try {
			ffmpeg.execute(command, new ProcessState(c, dialog, mCallback, freeVersion, offset, false));
		} catch (Exception e) {
		}
	}
	
	protected static String currentPath;
	
	protected static VideoInfo currentMedia;
	
	/**
	 * Full paths to video files (or any files) to convert, or just one file.
	 */
	protected static List<String> inputPaths = new ArrayList<String>();
	
	/**
	 * Media info associated with the files to convert.
	 */
	protected static List<VideoInfo> mediaItems = new ArrayList<VideoInfo>();
	
	/**
	 * Text labels, kept in step with clips.
	 */
	protected static List<String> labels = new ArrayList<String>();
	
	protected static List<MediaFile> clips = new ArrayList<MediaFile>();
	
	private static ArrayList<Uri> uris = new ArrayList<Uri>();

	/**
	 * Temp files to track and delete.
	 */
	protected static List<String> tempFiles = new ArrayList<String>();
	
	/**
	 * The VideoInfo is built first, so if it throws, neither list changes.
	 */
	public static void addInputPath(String path) {
		try {
			mediaItems.add(new VideoInfo(path));
			inputPaths.add(path);
		} catch (Exception e) {
		}
	}
	
	public static void addMedia(VideoInfo media) {
		try {
			mediaItems.add(media);
			inputPaths.add(media.getPath());
		} catch (Exception e) {
		}
	}
	
	// Add a temp file to be deleted.
	public static void addTempFile(String path) {
		tempFiles.add(path);
	}
	
	// Delete the tracked temp files.
	public static void deleteTempFiles() {
		try {
			for (String f : tempFiles) {
				File file = new File(f);
				if (file.exists()) {
					file.delete();
				}
			}
			
		} catch (Exception e) {
		}
		try {
			tempFiles.clear();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces only inputPaths, so mediaItems must be kept in step by the caller.
	 */
	public static void setInputPaths(List<String> paths) {
		inputPaths = paths;
	}
	
	/**
	 * Removes the same index from labels and clips to keep them paired.
	 */
	public static void removeLabel(int position) {
		labels.remove(position);
		clips.remove(position);
	}
	
	public static void removeMedia(int position) {
		inputPaths.remove(position);
		mediaItems.remove(position);
	}
	
	public static void clearAll() {
		inputPaths.clear();
		mediaItems.clear();
	}

	/**
	 * Find out whether current file is video.
	 * 
	 * @return True if current file is some kind of video.
	 */
	public static boolean isVideo() {
		// Decides from the file name's extension alone, and any exception counts as not video.
		try {
		    String type = URLConnection.guessContentTypeFromName(currentPath);
		    return type != null && type.startsWith("video");
		} catch (Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Find out whether current file is audio.
	 * 
	 * @return True if current file is some kind of audio.
	 */
	public static boolean isAudio() {
	    String type = URLConnection.guessContentTypeFromName(currentPath);
	    return type != null && type.startsWith("audio");
	}
	
	/**
	 * Like isM4a and isMp3, this throws if currentPath is null.
	 */
	public static boolean isGif() {
	    return currentPath.toLowerCase().endsWith(".gif");
	}
	
	public static boolean isM4a() {
	    return currentPath.toLowerCase().endsWith(".m4a");
	}

	public static boolean isMp3() {
	    return currentPath.toLowerCase().endsWith(".mp3");
	}
	
	/**
	 * The command has no output file, so ffmpeg only reads the input. VideoSelector then reads
	 * ProcessState.hasAudio and trimming.
	 */
	public static String probeAudio(Context c, String selectedFile, ProgressDialog2 dialog) {
		outputPath = createTempPath(c);
		String[] command = new String[]{"-y", "-i", selectedFile};
		runFfmpegWithFlag(c, command, dialog, null, true, 0, true);
		return outputPath;
	}
	
	/**
	 * Every item adds a gap, including the last, so three 10-second clips with a gap of 2 total
	 * 36.
	 */
	public static int getTotalDurationWithGaps(int mediaCount, int gapLength) {
		int totalLength = 0;
		for (int i = 0; i < mediaCount; i++) {
			totalLength += getMedia(i).getDurationSeconds() + gapLength;
		}
		return totalLength;
	}
	
	/**
	 * 90 turns clockwise, while -90 and 270 both turn counterclockwise. Other angles give an empty
	 * string, which never gets a comma.
	 */
	protected static String getRotationFilter(int rotation, boolean moreFiltersFollow) {
		String rotate = "";
		switch(rotation){
    	case 90:
    		rotate = "transpose=1 ";
    		break;
    	case -90:
    		rotate = "transpose=2 ";
    		break;
    	case 180:
    		rotate = "hflip,vflip ";
    		break;
    	case 270:
    		rotate = "transpose=2 ";
    		break;
    	default:
    		break;
    	}
		if (moreFiltersFollow && rotate.length() > 0) 
			rotate += ",";
		return rotate;
	}
	
	/**
	 * Builds new lists keeping only entries whose path and media are non-null, so lists obtained
	 * earlier from getInputPaths no longer reflect the state.
	 */
	public static void removeInvalid() {
		List<String> in = new ArrayList<String>();
		List<VideoInfo> m = new ArrayList<VideoInfo>();
		for (int i = 0; i < inputPaths.size(); i++) {
			try {
				if (inputPaths.get(i) != null && getMedia(i) != null) {
					in.add(inputPaths.get(i));
					m.add(getMedia(i));
				}
			} catch (Exception e) {
				
			}
		}
		FfmpegHelper.setInputPaths(in);
		FfmpegHelper.mediaItems = m;
	}
	
	public static String createTempPath(Context c) {
		return StorageUtils.getMoviesDir(c) + "/" + StorageUtils.newVideoName();
	}
	
	/**
	 * yuv420p and AAC give a widely playable file, and "-strict -2" lets older ffmpeg builds use
	 * their experimental AAC encoder.
	 */
	public static String transcode(Context c, String selectedFile, ProgressDialog2 dialog) {
		outputPath = createTempPath(c);
		String[] command = new String[]{"-y", "-i", selectedFile,
				"-c:v",
				"libx264",
				"-pix_fmt",
				"yuv420p",
				"-c:a",
				"aac",
				"-preset",
				"ultrafast",
				"-strict",
				"-2",
				"-shortest",
				outputPath};
	    runFfmpegWithFlag(c, command, dialog, null, true, 0, true);
		return outputPath;
	}
	
	public static String transcodeAudio(Context c, String selectedFile, ProgressDialog2 dialog) {
		outputPath = createTempPath(c);
		// Transcode with a silent audio source as second input. It is mono, as ffmpeg takes the
		// audio with the most channels and a mono source would otherwise lose its sound.
		String[] command = new String[]{
				"-y",
				"-i",
				selectedFile,
				"-f",
				"lavfi",
				"-i",
				"anullsrc=cl=mono",
				"-c:v",
				"libx264",
				"-pix_fmt",
				"yuv420p",
				"-c:a",
				"aac",
				"-b:a",
				"512k",
				"-preset",
				"ultrafast",
				"-strict",
				"-2",
				"-shortest",
				outputPath,};
	    runFfmpegWithFlag(c, command, dialog, null, true, 0, true);
		return outputPath;
	}
	
	/**
	 * Throws for a position outside 0 to getMediaCount()-1.
	 */
	public static VideoInfo getMedia(int position) {
		return mediaItems.get(position);
	}
	
	public static List<String> getLabels() {
		return labels;
	}

	public static VideoInfo getCurrentMedia() {
		return currentMedia;
	}
	
	public static List<MediaFile> getClips() {
		return clips;
	}
	
	public static List<String> getInputPaths() {
		return inputPaths;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	public static String getOutputPath() {
		return outputPath;
	}

	public static int getMediaCount() {
		return mediaItems.size();
	}

	public static ArrayList<Uri> getUris() {
		return uris;
	}

	/**
	 * "-ss" before "-i" seeks the input. Both times are in tenths, so 1 becomes a string ending
	 * ".100". dropAudio selects the variant with "-an".
	 */
	public static String  trimVideo(Context c, int startTenths, int lengthTenths,  String selectedFile, ProgressDialog2 dialog, boolean dropAudio) {
		outputPath = createTempPath(c);
		String[] command = new String[]{
        		"-ss",
        		formatSeconds(startTenths),
        		"-i",
        		selectedFile,
        		"-t",
        		formatSeconds(lengthTenths),
        		"-strict",
        		"-2",
        		"-preset",
        		"superfast",
        		outputPath};
		// Same command without audio.
		String[] commandWithoutAudio = new String[]{
        		"-ss",
        		formatSeconds(startTenths),
        		"-i",
        		selectedFile,
        		"-t",
        		formatSeconds(lengthTenths),
        		"-strict",
        		"-2",
        		"-preset",
        		"superfast",
        		"-an",
        		outputPath};
		
        runFfmpegWithFlag(c, dropAudio ? commandWithoutAudio : command, dialog, null, true, 0, true);
        return outputPath;
	}
}
