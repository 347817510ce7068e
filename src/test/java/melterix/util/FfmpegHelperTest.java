/*
 * Each test gets a new Robolectric activity, a ProgressDialog2 and a temporary clip directory, and
 * calls FfmpegHelper.initFfmpeg. Most helpers return while the job is still running. Their tests
 * therefore poll ProcessState.busy through TestMedia.waitWhileBusy and then read the output file's
 * facts with ffprobe. Completion and errors that go through runFfmpeg are captured by Recorder.
 * The convertCurrent test does not wait, and it expects busy to be false as soon as the call
 * returns.
 */
package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ffmpeg.process.ProcessState;
import ffmpeg.process.ResultCallback;

/**
 * The pre-processing commands run through the real ffmpeg on clips made here with lavfi.
 */
@RunWith(RobolectricTestRunner.class)
public class FfmpegHelperTest {

	Activity activity;
	ProgressDialog2 dialog;
	File dir;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		dialog = new ProgressDialog2(activity);
		dir = Files.createTempDirectory("clips").toFile();
		// These flags are static, so they are reset here to keep one test's end state from leaking
		// into the next.
		ProcessState.finished = false;
		ProcessState.stopped = false;
		FfmpegHelper.initFfmpeg(activity);
	}

	/**
	 * Every clip here is 320x240 and is registered with Robolectric's retriever by TestMedia.clip.
	 */
	String clip(String name, int seconds, boolean audio) throws Exception {
		return TestMedia.clip(dir, name, "320x240", seconds, audio);
	}

	/**
	 * Keeps only the last error, the last progress value and the completion message; the other
	 * callbacks are ignored.
	 */
	static class Recorder implements ResultCallback {
		String error, completed;
		int progress;

		public void showError(String errorMessage) {
			error = errorMessage;
		}

		public void updateProgress(int progress) {
			this.progress = progress;
		}

		public void onStatusMessage(String message) {
		}

		public void onEmptyEvent() {
		}

		public void onResetEvent() {
		}

		public void showCompletionNotification(String msg) {
			completed = msg;
		}
	}

	@Test
	public void probeTellsWhetherTheClipHasAudio() throws Exception {
		FfmpegHelper.probeAudio(activity, clip("a.mp4", 1, true), dialog);
		// busy is still true right after the call, which shows that the probe returns before it
		// finishes.
		assertTrue(ProcessState.busy);
		TestMedia.waitWhileBusy();
		assertTrue(ProcessState.hasAudio);

		FfmpegHelper.probeAudio(activity, clip("n.mp4", 1, false), dialog);
		TestMedia.waitWhileBusy();
		assertFalse(ProcessState.hasAudio);
	}

	@Test
	public void addSilentAudioGivesAnAudioTrackOfTheVideosLength() throws Exception {
		String in = clip("n.mp4", 3, false);
		String out = FfmpegHelper.addSilentAudio(activity, in, dialog);
		TestMedia.waitWhileBusy();
		assertTrue(new File(out).exists());
		assertTrue(TestMedia.hasAudio(out));
		// Durations are compared within 0.2 s, since re-encoding can shift the end slightly.
		assertEquals(TestMedia.duration(in), TestMedia.duration(out), 0.2);
	}

	@Test
	public void transcodeKeepsDurationAndAudio() throws Exception {
		String in = clip("a.mp4", 3, true);
		String out = FfmpegHelper.transcode(activity, in, dialog);
		TestMedia.waitWhileBusy();
		assertTrue(TestMedia.hasAudio(out));
		assertEquals(TestMedia.duration(in), TestMedia.duration(out), 0.2);
	}

	@Test
	public void trimVideoCutsTheGivenTenthsAndDropsAudioWhenAsked() throws Exception {
		String in = clip("a.mp4", 4, true);
		// The clip is 4 s long, and 2.0 s is expected back, which matches 20 tenths. The last
		// argument decides whether the audio is dropped.
		String out = FfmpegHelper.trimVideo(activity, 10, 20, in, dialog, false);
		TestMedia.waitWhileBusy();
		assertEquals(2.0, TestMedia.duration(out), 0.2);
		assertTrue(TestMedia.hasAudio(out));

		out = FfmpegHelper.trimVideo(activity, 10, 20, in, dialog, true);
		TestMedia.waitWhileBusy();
		assertEquals(2.0, TestMedia.duration(out), 0.2);
		assertFalse(TestMedia.hasAudio(out));
	}

	@Test
	public void convertCurrentGivesASilentClipAnAudioTrack() throws Exception {
		String in = clip("n.mp4", 3, false);
		FfmpegHelper.setCurrentPath(in);
		// There is no wait after this call; the test expects the new path and a finished process
		// as soon as it returns.
		VideoSelector.convertCurrent(dialog, activity);
		String out = FfmpegHelper.getCurrentPath();
		assertNotEquals(in, out);
		assertTrue(TestMedia.hasAudio(out));
		assertEquals(TestMedia.duration(in), TestMedia.duration(out), 0.2);
		assertFalse(ProcessState.busy);
	}

	@Test
	public void runReportsTheOutputPathAndProgress() throws Exception {
		String in = clip("a.mp4", 2, true);
		String out = new File(dir, "out.mp4").getPath();
		Recorder cb = new Recorder();
		// Progress is checked against the dialog, so its max is set before the run.
		dialog.setMax(10000);
		// The stream copy makes the output without re-encoding; the test expects progress above
		// the 500 passed last.
		FfmpegHelper.runFfmpeg(activity, new String[]{"-i", in, "-c", "copy", out}, dialog, cb, true, 500);
		TestMedia.waitWhileBusy();
		// The completion message is the output path itself.
		assertEquals(out, cb.completed);
		assertNull(cb.error);
		assertTrue(cb.progress > 500);
		assertEquals(cb.progress, dialog.getProgress());
	}

	@Test
	public void missingInputReachesShowErrorAndLeavesBusyFalse() throws Exception {
		Recorder cb = new Recorder();
		String missing = new File(dir, "missing.mp4").getPath();
		// -y lets the command overwrite o.mp4, so the only failure left is the missing input.
		FfmpegHelper.runFfmpeg(activity, new String[]{"-y", "-i", missing, new File(dir, "o.mp4").getPath()},
				dialog, cb, true, 0);
		TestMedia.waitWhileBusy();
		// The error text is also the assertion message, so a failing run prints what ffmpeg
		// reported.
		assertTrue(cb.error, cb.error.contains("No such file"));
		assertNull(cb.completed);
		assertFalse(ProcessState.busy);
	}
}
