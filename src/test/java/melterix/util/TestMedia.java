package melterix.util;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ffmpeg.process.ProcessState;

/**
 * Media the tests make with the real ffmpeg, and their facts read back with ffprobe. Robolectric's
 * retriever decodes nothing, so each clip made here is registered with the facts ffprobe reads from it.
 */
public class TestMedia {

	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** A clip of the given size and seconds, with or without a sine tone, registered with its facts. */
	public static String clip(File dir, String name, String size, int seconds, boolean audio) throws Exception {
		String path = new File(dir, name).getPath();
		String video = "testsrc=size=" + size + ":rate=25:duration=" + seconds;
		if (audio) {
			run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i",
					"sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
					"-shortest", path);
		} else {
			run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", video, "-c:v", "libx264", "-pix_fmt", "yuv420p",
					path);
		}
		return register(path);
	}

	/** Gives Robolectric's retriever the facts of a file made here: duration, size, audio, mime type. */
	public static String register(String path) throws Exception {
		String[] wh = probe(path, "v:0", "stream=width,height").split(",");
		long ms = Math.round(duration(path) * 1000);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		if (hasAudio(path)) {
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
		}
		return path;
	}

	/** ffprobe's csv answer for one stream selector and entries, e.g. ("v:0", "stream=width,height"). */
	public static String probe(String path, String stream, String entries) throws Exception {
		return run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entries, "-of", "csv=p=0",
				path);
	}

	public static double duration(String path) throws Exception {
		return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
				path));
	}

	public static boolean hasAudio(String path) throws Exception {
		return probe(path, "a", "stream=codec_type").contains("audio");
	}

	public static void waitWhileBusy() throws InterruptedException {
		while (ProcessState.busy) {
			Thread.sleep(50);
		}
	}
}
