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
		if (wh.length == 2) { // an audio file has no picture
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		if (hasAudio(path)) {
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
		}
		// The player stand-in reads a file through its file:// Uri, a key of its own in the shadow.
		if (!path.startsWith("file:")) register(android.net.Uri.fromFile(new File(path)).toString());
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

	/** A w x h PNG of four flat quadrants: red top-left, lime top-right, blue bottom-left, yellow bottom-right. */
	public static String picture(File dir, String name, int w, int h) throws Exception {
		String path = new File(dir, name).getPath();
		String q = ":s=" + (w / 2) + "x" + (h / 2);
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=red" + q, "-f", "lavfi", "-i", "color=c=lime" + q,
				"-f", "lavfi", "-i", "color=c=blue" + q, "-f", "lavfi", "-i", "color=c=yellow" + q, "-filter_complex",
				"[0][1]hstack[t];[2][3]hstack[b];[t][b]vstack,format=rgb24", "-frames:v", "1", path);
		return path;
	}

	/** The frame ffmpeg decodes at timeUs, given to Robolectric's retriever for that file and time. */
	public static android.graphics.Bitmap frame(String path, long timeUs) throws Exception {
		File png = File.createTempFile("frame", ".png");
		run("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", path, "-frames:v", "1", png.getPath());
		android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(png.getPath());
		png.delete();
		ShadowMediaMetadataRetriever.addFrame(path, timeUs, b);
		return b;
	}

	/** A GIF of the given size, frames and rate (testsrc, so each frame differs), made by ffmpeg. */
	public static String gif(File dir, String name, String size, int frames, int rate) throws Exception {
		String path = new File(dir, name).getPath();
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + rate, "-frames:v",
				String.valueOf(frames), path);
		return path;
	}

	public static String size(String path) throws Exception {
		return probe(path, "v:0", "stream=width,height").replace(',', 'x');
	}

	public static int frames(String path) throws Exception {
		return Integer.parseInt(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", path));
	}

	/** Frame n of the file in grey, after an optional filter. */
	public static int[] gray(String path, int n, String filter) throws Exception {
		String vf = "select=eq(n\\," + n + ")" + (filter == null ? "" : "," + filter);
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vf", vf, "-frames:v", "1", "-f", "rawvideo",
				"-pix_fmt", "gray", "-").start();
		byte[] b = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		int[] g = new int[b.length];
		for (int i = 0; i < b.length; i++)
			g[i] = b[i] & 0xff;
		return g;
	}

	/** Mean difference of two frames of the same size. */
	public static double diff(int[] a, int[] b) {
		assertEquals(a.length, b.length);
		double d = 0;
		for (int i = 0; i < a.length; i++)
			d += Math.abs(a[i] - b[i]);
		return d / a.length;
	}

	/** Mean difference of the two frames (width w) inside the box centred at (cx, cy). */
	public static double diffAround(int[] a, int[] b, int w, int cx, int cy, int half) {
		double d = 0;
		int n = 0;
		for (int y = cy - half; y < cy + half; y++)
			for (int x = cx - half; x < cx + half; x++, n++)
				d += Math.abs(a[y * w + x] - b[y * w + x]);
		return d / n;
	}

	public static void waitWhileBusy() throws InterruptedException {
		while (ProcessState.busy) {
			Thread.sleep(50);
		}
	}
}
