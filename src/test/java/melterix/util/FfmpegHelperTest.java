package melterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
		ProcessState.finished = false;
		ProcessState.stopped = false;
		FfmpegHelper.initFfmpeg(activity);
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** A 320x240 clip of the given seconds, with or without a sine tone. */
	String clip(String name, int seconds, boolean audio) throws Exception {
		String path = new File(dir, name).getPath();
		if (audio) {
			run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds,
					"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264",
					"-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", path);
		} else {
			run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds,
					"-c:v", "libx264", "-pix_fmt", "yuv420p", path);
		}
		// Robolectric's retriever decodes nothing: it is given the clip's facts, read with ffprobe.
		long ms = Math.round(duration(path) * 1000);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		return path;
	}

	static double duration(String path) throws Exception {
		return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path));
	}

	static boolean hasAudio(String path) throws Exception {
		return run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_type", "-of",
				"csv=p=0", path).contains("audio");
	}

	static void waitWhileBusy() throws InterruptedException {
		while (ProcessState.busy) {
			Thread.sleep(50);
		}
	}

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
		FfmpegHelper.convertToMp4(activity, clip("a.mp4", 1, true), dialog);
		assertTrue(ProcessState.busy);
		waitWhileBusy();
		assertTrue(ProcessState.hasAudio);

		FfmpegHelper.convertToMp4(activity, clip("n.mp4", 1, false), dialog);
		waitWhileBusy();
		assertFalse(ProcessState.hasAudio);
	}

	@Test
	public void addSilentAudioGivesAnAudioTrackOfTheVideosLength() throws Exception {
		String in = clip("n.mp4", 3, false);
		String out = FfmpegHelper.addSilentAudio(activity, in, dialog);
		waitWhileBusy();
		assertTrue(new File(out).exists());
		assertTrue(hasAudio(out));
		assertEquals(duration(in), duration(out), 0.2);
	}

	@Test
	public void transcodeKeepsDurationAndAudio() throws Exception {
		String in = clip("a.mp4", 3, true);
		String out = FfmpegHelper.transcode(activity, in, dialog);
		waitWhileBusy();
		assertTrue(hasAudio(out));
		assertEquals(duration(in), duration(out), 0.2);
	}

	@Test
	public void trimVideoCutsTheGivenTenthsAndDropsAudioWhenAsked() throws Exception {
		String in = clip("a.mp4", 4, true);
		String out = FfmpegHelper.trimVideo(activity, 10, 20, in, dialog, false);
		waitWhileBusy();
		assertEquals(2.0, duration(out), 0.2);
		assertTrue(hasAudio(out));

		out = FfmpegHelper.trimVideo(activity, 10, 20, in, dialog, true);
		waitWhileBusy();
		assertEquals(2.0, duration(out), 0.2);
		assertFalse(hasAudio(out));
	}

	@Test
	public void convertCurrentGivesASilentClipAnAudioTrack() throws Exception {
		String in = clip("n.mp4", 3, false);
		FfmpegHelper.setCurrentPath(in);
		VideoSelector.convertCurrent(dialog, activity);
		String out = FfmpegHelper.getCurrentPath();
		assertNotEquals(in, out);
		assertTrue(hasAudio(out));
		assertEquals(duration(in), duration(out), 0.2);
		assertFalse(ProcessState.busy);
	}

	@Test
	public void runReportsTheOutputPathAndProgress() throws Exception {
		String in = clip("a.mp4", 2, true);
		String out = new File(dir, "out.mp4").getPath();
		Recorder cb = new Recorder();
		dialog.setMax(10000);
		FfmpegHelper.runFfmpeg(activity, new String[]{"-i", in, "-c", "copy", out}, dialog, cb, true, 500);
		waitWhileBusy();
		assertEquals(out, cb.completed);
		assertNull(cb.error);
		assertTrue(cb.progress > 500);
		assertEquals(cb.progress, dialog.getProgress());
	}

	@Test
	public void missingInputReachesShowErrorAndLeavesBusyFalse() throws Exception {
		Recorder cb = new Recorder();
		String missing = new File(dir, "missing.mp4").getPath();
		FfmpegHelper.runFfmpeg(activity, new String[]{"-y", "-i", missing, new File(dir, "o.mp4").getPath()},
				dialog, cb, true, 0);
		waitWhileBusy();
		assertTrue(cb.error, cb.error.contains("No such file"));
		assertNull(cb.completed);
		assertFalse(ProcessState.busy);
	}
}
