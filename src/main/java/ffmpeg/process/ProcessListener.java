package ffmpeg.process;

/**
 * Told how setting up the converter went (start, finish, error), and when a running command is
 * cancelled.
 */
public interface ProcessListener {

	void onStart();

	void onFinish();

	void onCancel();

	void onError();
}
