package ffmpeg.process;

/**
 * What a screen hears about an ffmpeg run: progress, status, the finished output or the error.
 * ProcessState calls it from the thread that reads ffmpeg's output.
 */
public interface ResultCallback {

	/** The run failed; the message is ffmpeg's output. */
	void showError(String errorMessage);

	/** Progress of the main run on the scale of the progress dialog's maximum. */
	void updateProgress(int progress);

	void onStatusMessage(String message);

	void onEmptyEvent();

	void onResetEvent();

	/** The run succeeded; the message is the path of the file it wrote. */
	void showCompletionNotification(String msg);
}
