package ffmpeg.process;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melterix.util.ProgressDialog2;

/**
 * Follows one ffmpeg run: moves the progress bars from the "time=" of ffmpeg's progress lines,
 * keeps the static flags the processing code polls, and reports the end to the callback.
 * Dialog and callback may be null.
 */
public class ProcessState {

	/** True from the start of a run until it has ended and been reported. */
	public static volatile boolean busy;

	/** Set by VideoSelector once the current clip has been converted. */
	public static boolean finished;

	public static boolean stopped;

	public static boolean trimming;

	/** Whether the first input of the last run has an audio stream (the probe run sets it). */
	public static boolean hasAudio;

	/** Causes of the last failure, read by the error dialog. */
	public static boolean outOfMemory;

	public static boolean noSpace;

	public static boolean hasAmrNb;

	private static final Pattern TIME = Pattern.compile("time=\\s*(\\d+):(\\d+):(\\d+)\\.(\\d\\d)");
	private static final Pattern INPUT = Pattern.compile("^Input #(\\d+),");
	private static final Pattern OUTPUT = Pattern.compile("^Output #0, [^,]+, to '(.*)':$");
	private static final Pattern STREAM = Pattern.compile("^\\s*Stream #\\d+:\\d+.*?: (Audio|Video|Data|Subtitle): (\\w+)");

	private final Context context;
	private final ProgressDialog2 dialog;
	private final ResultCallback callback;
	private final boolean freeVersion;
	private final int offset;
	private final boolean secondary;

	private int input = -1;
	private boolean amrNb;
	private String output;

	/**
	 * @param offset added to the run's time (in hundredths of a second) on the main bar; callers
	 *               pass the part of the dialog's maximum that their screen adds
	 * @param secondary true for a preparing pass, which moves the secondary bar only
	 */
	public ProcessState(Context context, ProgressDialog2 dialog, ResultCallback callback, boolean freeVersion,
			int offset, boolean secondary) {
		this.context = context;
		this.dialog = dialog;
		this.callback = callback;
		this.freeVersion = freeVersion;
		this.offset = offset;
		this.secondary = secondary;
	}

	public void onStart() {
		hasAudio = false;
		outOfMemory = false;
		noSpace = false;
		hasAmrNb = false;
		busy = true;
	}

	/**
	 * One line of ffmpeg's output (stream listing or a progress line).
	 */
	public void onProgress(String line) {
		Matcher m = INPUT.matcher(line);
		if (m.find()) {
			input = Integer.parseInt(m.group(1));
		} else if (line.startsWith("Output #") || line.startsWith("Stream mapping:")) {
			input = -1;
		}
		m = OUTPUT.matcher(line);
		if (m.find()) {
			output = m.group(1);
		}
		m = STREAM.matcher(line);
		if (m.find() && input >= 0) {
			if (input == 0 && m.group(1).equals("Audio")) {
				hasAudio = true;
			}
			if (m.group(2).startsWith("amr_nb") || m.group(2).startsWith("amrnb")) {
				amrNb = true;
			}
		}
		m = TIME.matcher(line);
		if (m.find()) {
			int time = Integer.parseInt(m.group(1)) * 360000 + Integer.parseInt(m.group(2)) * 6000
					+ Integer.parseInt(m.group(3)) * 100 + Integer.parseInt(m.group(4));
			if (secondary) {
				if (dialog != null) {
					dialog.setSecondaryProgress(time);
				}
			} else {
				if (dialog != null) {
					dialog.setProgress(offset + time);
				}
				if (callback != null) {
					try {
						callback.updateProgress(offset + time);
					} catch (Exception e) {
						// The screen's notification may not be ready yet.
					}
				}
			}
		}
	}

	public void onSuccess(String log) {
		if (callback != null) {
			callback.showCompletionNotification(output);
		}
	}

	public void onFailure(String log) {
		outOfMemory = log.contains("Cannot allocate memory") || log.toLowerCase().contains("out of memory");
		noSpace = log.contains("No space left on device");
		hasAmrNb = amrNb;
		if (callback != null) {
			callback.showError(log);
		}
	}

	public void onFinish() {
		busy = false;
	}
}
