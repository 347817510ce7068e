package melterix.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ffmpeg.process.ProcessState;

import tr.com.ea.a.a.mm.R;

import melterix.billing.BillingActivity;

public class VideoSelector {

	/**
	 * Return the chosen URIs.
	 * 
	 * @param data
	 *            Result intent from gallery chooser.
	 * @return List of chosen URIs, empty if none could be read.
	 */
	
	public static List<Uri> getSelectedUris(Intent data) {
		// Stays empty for a null intent; if reading the intent throws, the URIs collected so far
		// are still returned.
		List<Uri> inUris = new ArrayList<Uri>();
		try {
			if (data != null) {
				// A multi-select result arrives as ClipData and takes priority over getData() when
				// both are set.
				if (data.getClipData() != null) {
					ClipData cd = data.getClipData();
					for (int i = 0; i < cd.getItemCount(); i++) {
						inUris.add(cd.getItemAt(i).getUri());
					}
				} else if (data.getData() != null) {
					inUris.add(data.getData());
				}
			}
		} catch (Exception e) {
		}
		// Uri compares by its string form, so the list follows URI order, not the order the user
		// picked.
		Collections.sort(inUris);
		return inUris;
	}

	/**
	 * Start the app selector to pick one or more video files.
	 * 
	 * @param activity
	 *            Activity that will provide callback for file selection.
	 * @param requestCode
	 *            Activity request code.
	 */
	public static void pickMultipleVideos(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setType("video/*");
		// This is only a hint to the picker; a single result can still come back through
		// getData(), which getSelectedUris handles.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.select_video)),
				requestCode);
	}

	/**
	 * Open app selector to select a video.
	 * 
	 * @param activity
	 *            Activity that will provide callback for file selection.
	 * @param requestCode
	 *            Activity request code.
	 */
	public static void pickSingleVideo(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.select_video)),
				requestCode);
	}

	/**
	 * removeInvalid runs first so that index i points at the same clip in both the path list and
	 * the media list. convertOne falls back to the input path, so the new list keeps one entry per
	 * clip in the same order.
	 */
	public static void convertAll(ProgressDialog2 dialog, final Activity activity) {
		FfmpegHelper.removeInvalid();
		List<String> outs = new ArrayList<String>();
		for (int i = 0; i < FfmpegHelper.getInputPaths().size(); i++) {
			outs.add(convertOne(dialog, activity, FfmpegHelper.getInputPaths().get(i), FfmpegHelper.getMedia(i)
					.getDurationSeconds(), false));
		}
		FfmpegHelper.setInputPaths(outs);
	}

	public static void convertCurrent(ProgressDialog2 dialog, final Activity activity) {
		convertSelected(dialog, activity, false);
	}

	/**
	 * Convert the current input file and store the resulting path.
	 * 
	 * @param activity
	 */
	public static void convertSelected(ProgressDialog2 dialog, final Activity activity, boolean autoTrim) {
		// Converted path, or the same path if conversion produced nothing.
		String converted = convertOne(dialog, activity, FfmpegHelper.getCurrentPath(), FfmpegHelper.getCurrentMedia()
				.getDurationSeconds(), autoTrim);
		// With both flags set, a later convertOne that reaches the transcode branch treats the
		// clip as already converted and returns its path unchanged.
		ProcessState.finished = true;
		ProcessState.stopped = true;
		// Save updated path.
		if (FfmpegHelper.getCurrentPath() == null || !FfmpegHelper.getCurrentPath().equals(converted)) {
			// Only done on change, because setCurrentPath rebuilds the current media info.
			FfmpegHelper.setCurrentPath(converted);
		}
	}

	/**
	 * Blocks the calling thread, polling ProcessState.busy every 100 ms. The secondary max is
	 * duration * 100, so a 12 s clip gives 1200. Returns the output path if that file holds more
	 * than 1 byte, otherwise the input path.
	 */
	private static String convertOne(final ProgressDialog2 monitor, final Activity activity, String selectedFile,
			int duration, boolean parentImageProcessing) {
		monitor.setSecondaryProgress(0);
		monitor.setSecondaryMax(duration * 100);

		// Non-mp4 input returns right after transcodeAudio; the trim and silent-audio steps below
		// apply only to .mp4 names.
		if (!selectedFile.toLowerCase().endsWith(".mp4")) {
			String temppath = FfmpegHelper.transcodeAudio(activity, selectedFile, monitor);
			FfmpegHelper.addTempFile(temppath);
			while (ProcessState.busy) {
				try {
					Thread.sleep(100);
				} catch (Exception e2) {
				}
			}
			monitor.setProgress(monitor.getProgress() + 100);
			monitor.setSecondaryProgress(0);
			File converted = new File(temppath);

			if (converted.exists() && converted.length() > 1) {
				return temppath;
			} else {
				return selectedFile;
			}

		} else {
			FfmpegHelper.probeAudio(activity, selectedFile, monitor);
		}

		while (ProcessState.busy) {
			try {
				Thread.sleep(100);
			} catch (Exception e2) {
			}
		}
		String temppath = selectedFile;
		if (ProcessState.trimming) {
			// Both values go through formatSeconds, which reads tenths. For a 10 s clip the start
			// is 1 (0.1 s) and the length is 90 (9.0 s).
			temppath = FfmpegHelper.trimVideo(activity, 1, (duration - 1) * 10, selectedFile, monitor,
					parentImageProcessing);
		} else {
			// If there is no audio, add silent track.
			if (!ProcessState.hasAudio && !parentImageProcessing) {
				temppath = FfmpegHelper.addSilentAudio(activity, selectedFile, monitor);
			} else {
				// Check if video conversion already happened.
				if (!ProcessState.stopped || !ProcessState.finished) {
					// Not transcoded yet, so do it.
					temppath = FfmpegHelper.transcode(activity, selectedFile, monitor);
				} else {
					// Nothing new was written, so the input path is returned and no temp file is
					// recorded.
					return selectedFile;
				}
			}
		}
		FfmpegHelper.addTempFile(temppath);
		// Unlike the loops above, this sleeps at least once before reading busy.
		do {
			try {
				Thread.sleep(100);
			} catch (Exception e2) {
			}
		} while (ProcessState.busy);

		// An extra 100 ms pause after busy clears, before the output file is checked.
		try {
			Thread.sleep(100);
		} catch (Exception e2) {
		}
		// Finished getting output file.

		monitor.setProgress(monitor.getProgress() + 100);
		monitor.setSecondaryProgress(0);
		// A missing file, or one of 0 or 1 bytes, counts as a failed step and the input path is
		// kept.
		File converted = new File(temppath);
		if (converted.exists() && converted.length() > 1) {
			return temppath;
		} else {
			return selectedFile;
		}
	}
	
	public static void loadInterstitial(Context c, InterstitialAd mInterstitial) {
		try {
			if (shouldShowAds(c)) {
				AdRequest adRequest = new AdRequest.Builder()
					.build();
			// Begin loading your interstitial.
				mInterstitial.loadAd(adRequest);
        	}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The banner checks only for purchases; it skips the two-minute wait that interstitials get
	 * through shouldShowAds.
	 */
	public static void loadBanner(Context c, AdView mBanner) {
		try {
			if (BillingActivity.hasNoPurchases(c)) {
				AdRequest adRequest = new AdRequest.Builder()
					.build();
				mBanner.loadAd(adRequest);
        	}
		} catch (Exception e) {
		}
	}
	
	public static boolean shouldShowAds(Context c) {
		try {
			if (BillingActivity.hasNoPurchases(c)) {
				// A missing key reads as 0, which makes the age the whole epoch time, so ads show.
				long firstOpenTime = PreferenceManager.getDefaultSharedPreferences(c).getLong("first_open", 0);
				long now = Calendar.getInstance().getTimeInMillis();
				long age = now - firstOpenTime;
				// Ads show only after more than 120000 ms (2 minutes) since first open. Any
				// exception gives false.
				if (age > 120000) return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
