package ffmpeg.process;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's ffmpeg runner (a bundled ffmpeg binary): runs the ffmpeg program on PATH
 * with the given arguments, one command at a time, and feeds its output lines to ProcessState.
 */
public class VideoConverter {

	private static VideoConverter instance;

	private Process process;
	private boolean killed;
	private ProcessListener listener;

	public static synchronized VideoConverter getInstance(Context context) {
		if (instance == null) {
			instance = new VideoConverter();
		}
		return instance;
	}

	/**
	 * Checks that ffmpeg can be run, telling the listener; it also hears when a command is
	 * cancelled.
	 */
	public void setListener(ProcessListener listener) throws ConverterException {
		this.listener = listener;
		listener.onStart();
		try {
			Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IOException("ffmpeg -version failed");
			}
		} catch (IOException | InterruptedException e) {
			listener.onError();
			throw new ConverterException("ffmpeg cannot be run: " + e.getMessage());
		}
		listener.onFinish();
	}

	/**
	 * Starts ffmpeg and returns; the state hears onStart before this returns, then each output
	 * line, then onSuccess or onFailure (not after a kill) and onFinish.
	 */
	public synchronized void execute(String[] command, final ProcessState state) throws ConverterException {
		if (isRunning()) {
			throw new ConverterException("A command is already running");
		}
		List<String> args = new ArrayList<String>();
		args.add("ffmpeg");
		args.add("-nostdin");
		args.addAll(Arrays.asList(command));
		final Process p;
		try {
			p = new ProcessBuilder(args).redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new ConverterException(e.getMessage());
		}
		process = p;
		killed = false;
		state.onStart();
		new Thread(new Runnable() {
			public void run() {
				StringBuilder log = new StringBuilder();
				StringBuilder line = new StringBuilder();
				int code = -1;
				try {
					Reader in = new InputStreamReader(p.getInputStream());
					int c;
					while ((c = in.read()) != -1) {
						if (c == '\n' || c == '\r') {
							if (line.length() > 0) {
								log.append(line).append('\n');
								state.onProgress(line.toString());
								line.setLength(0);
							}
						} else {
							line.append((char) c);
						}
					}
					if (line.length() > 0) {
						log.append(line).append('\n');
						state.onProgress(line.toString());
					}
					code = p.waitFor();
				} catch (Exception e) {
					log.append(e).append('\n');
				}
				boolean wasKilled;
				synchronized (VideoConverter.this) {
					wasKilled = killed;
					process = null;
				}
				if (!wasKilled) {
					if (code == 0) {
						state.onSuccess(log.toString());
					} else {
						state.onFailure(log.toString());
					}
				}
				state.onFinish();
			}
		}, "ffmpeg").start();
	}

	public synchronized boolean isRunning() {
		return process != null;
	}

	public synchronized void killRunningProcesses() {
		if (process != null) {
			killed = true;
			process.destroy();
			if (listener != null) {
				listener.onCancel();
			}
		}
	}
}
