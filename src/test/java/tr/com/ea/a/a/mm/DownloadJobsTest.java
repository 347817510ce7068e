/*
 * Drives the network jobs end to end in Robolectric, from a menu button through each screen to the
 * file it saves. Each test builds the menu with permissions granted, follows the intent its button
 * starts into the screen, and pumps the main looper with waitUntil while the screen's background
 * threads fetch and convert. startGiphy renders three GIFs with the real ffmpeg, serves them from
 * a local GiphyServer and points the static GifSearchActivity.giphyApiBase at it; stopGiphy stops
 * the server and restores the base. Static result lists survive between tests, so they are emptied
 * both before and after each one. Saved files are checked byte for byte, or by sampling frame
 * colours with ffmpeg.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import giphy.GiphyServer;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.ProbingRetriever;
import melterix.util.TestMedia;

/**
 * The jobs that fetch from the network (GIF search and download, live Giphy stickers, video
 * download), run through the app's screens against the Giphy stand-in and a file server on 127.0.0.1.
 * The sticker job's converted copy gets its facts and frames from VideoJobsTest's retriever shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbingRetriever.class)
public class DownloadJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File gifs;
	private GiphyServer giphy;
	/**
	 * Read when the test instance is built, before startGiphy overwrites the static field, so
	 * stopGiphy can put the real base back for later tests in the same process.
	 */
	private final String realApiBase = GifSearchActivity.giphyApiBase;

	@Before
	public void startGiphy() throws Exception {
		gifs = tmp.newFolder("giphy");
		// Both cat files match the query "cat" and dog_run does not; this gives the 3 trending and
		// 2 search results asserted below.
		gif("funny_cat.gif", "testsrc=size=80x50:rate=5:duration=1");
		gif("sleepy_cat.gif", "testsrc=size=64x40:rate=5:duration=1");
		// Red for half a second, then blue: an animated sticker whose frames are easy to tell apart.
		gif("dog_run.gif", "color=c=red:s=60x40:r=4:d=0.5 [a]; color=c=blue:s=60x40:r=4:d=0.5 [b]; [a][b] concat [out0]");
		// Port 0 lets the system choose a free port, and getBaseUrl then carries the chosen one.
		giphy = new GiphyServer(gifs, 0);
		giphy.start();
		GifSearchActivity.giphyApiBase = giphy.getBaseUrl();
		// Cleared here too, not only in stopGiphy, because another test class in the same process
		// may have left results behind.
		clearCachedResults();
	}

	@After
	public void stopGiphy() {
		giphy.stop();
		GifSearchActivity.giphyApiBase = realApiBase;
		clearCachedResults();
	}

	/** The result lists are static and kept for the process. */
	private static void clearCachedResults() {
		GifSearchActivity.trendingGifs.clear();
		GifSearchActivity.searchGifs.clear();
		GifSearchActivity.showingSearch = false;
		BaseVideoActivity.stickerList.clear();
	}

	@Test
	public void gifSearchShowsTrendingAndResultsAndSavesTheChosenGifForTheEditor() throws Exception {
		GifSearchActivity search = open(GifSearchActivity.class, startFromMenu(R.id.download_gif));
		GridView grid = search.findViewById(R.id.gridview);
		// The loading dialog closing is the sign that the background fetch has finished.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, grid.getAdapter().getCount());

		// A search with no match falls back to the trending list.
		SearchView searchView = search.findViewById(R.id.gif_search_view);
		searchView.setQuery("zebra", true);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(GifSearchActivity.showingSearch);
		assertEquals(3, grid.getAdapter().getCount());

		// Only the two cat files match, so the grid drops to 2 cells.
		searchView.setQuery("cat", true);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, grid.getAdapter().getCount());
		// The first result, and so the cell clicked below, is funny_cat, whose bytes the saved
		// file must equal.
		assertTrue(GifSearchActivity.getCurrentGifs().get(0).getUrl().endsWith("/funny_cat.gif"));

		// A blank query starts no load and the grid keeps the search results.
		searchView.setQuery("   ", true);
		// A single idle pass is enough here: nothing should be loading, so there is nothing to
		// wait for, and the dialog must still be closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		GifDownloadActivity download = open(GifDownloadActivity.class, shadowOf(search).getNextStartedActivity());
		// Null text picks the first Button in the tree, which the download screen uses to start
		// the download.
		findButton(download.findViewById(android.R.id.content), null).performClick();
		// The instanceof check skips any earlier dialog that is not an androidx AlertDialog, so
		// the wait ends on the finished-download dialog and not on the loading one.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

		File saved = new File(download.outputPath);
		assertEquals(new File(StorageUtils.getMoviesDir(download)), saved.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File(gifs, "funny_cat.gif").toPath()), Files.readAllBytes(saved.toPath()));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent editor = shadowOf(download).getNextStartedActivity();
		assertEquals(GifEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(saved.getPath(), GifEditorActivity.getFilePath());
	}

	@Test
	public void liveStickerIsPlacedAndBurnedInAsAnAnimation() throws Exception {
		String clip = TestMedia.clip(tmp.getRoot(), "party.mp4", "320x240", 2, true);
		Activity menu = menu();
		menu.findViewById(R.id.video_sticker).performClick();
		// The sticker button asks the picker for a result, so the test plays the picker, hands its
		// result back to the menu, and only then does the menu start the sticker screen.
		Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
		VideoSelectionActivity picker = open(VideoSelectionActivity.class, request);
		picker.handleSinglePick(new Intent().setData(Uri.fromFile(new File(clip))));
		shadowOf(menu).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		VideoStickerActivity screen = open(VideoStickerActivity.class, shadowOf(menu).getNextStartedActivity());

		findButton(screen.findViewById(android.R.id.content), screen.getString(R.string.video_giphy)).performClick();
		waitUntil(() -> screen.liveStickerPanel.getVisibility() == View.VISIBLE);
		// The live sticker grid lists the same three trending GIFs from the local server.
		assertEquals(3, screen.liveStickerGrid.getAdapter().getCount());

		// Trending order is by name: dog_run comes first.
		screen.liveStickerGrid.performItemClick(null, 0, 0);
		assertEquals(1, screen.stickerViews.size());
		screen.findViewById(R.id.ok_button).performClick();
		// Asserting inside the condition makes the wait fail at once with the screen's error
		// message when an error or alert dialog opens, instead of running out the minute.
		waitUntil(() -> {
			assertFalse("job failed: " + screen.errorMessage, screen.errorDialog.isShowing() || screen.alertDialog.isShowing());
			return screen.successDialog.isShowing();
		});

		String out = FfmpegHelper.getOutputPath();
		assertTrue(out.endsWith(".mp4"));
		assertEquals(2.0, TestMedia.duration(out), 0.3);
		assertTrue(TestMedia.hasAudio(out));
		// The sticker sits at the centre: red, then blue, then red again as the GIF loops.
		int[] red = centre(out, "0.2"), blue = centre(out, "0.7"), again = centre(out, "1.2");
		// Index 0 is red and 2 is blue; the 150 and 100 thresholds leave room for compression
		// changing the colours.
		assertTrue(red[0] > 150 && red[2] < 100);
		assertTrue(blue[2] > 150 && blue[0] < 100);
		assertTrue(again[0] > 150 && again[2] < 100);
	}

	@Test
	public void videoDownloadSavesTheFoundLinkAndOpensTheEditor() throws Exception {
		String clip = TestMedia.clip(tmp.getRoot(), "found.mp4", "320x180", 2, true);
		byte[] video = Files.readAllBytes(new File(clip).toPath());
		// Bound to the loopback address on a port the system picks; backlog 0 asks for the system
		// default.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/found.mp4", exchange -> {
			// The exact length is sent so the client reads the whole clip and the saved copy can
			// be compared byte for byte.
			exchange.sendResponseHeaders(200, video.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(video);
			}
		});
		site.start();
		try {
			VideoDownloadActivity screen = open(VideoDownloadActivity.class, startFromMenu(R.id.download_video));
			screen.searchView.setQuery("https://video.example/watch?v=1", false);
			findButton(screen.findViewById(android.R.id.content), null).performClick();
			WebView page = screen.findViewById(R.id.videoPreview);
			assertEquals("https://en.savefrom.net/#url=https://video.example/watch?v=1", shadowOf(page).getLastLoadedUrl());

			// The WebView does not run here: the page's answer to the poll's script, a JSON-quoted
			// href of the found link, is handed to the poll's own callback.
			waitUntil(() -> shadowOf(page).getLastEvaluatedJavascriptCallback() != null);
			assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("link-download"));
			String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/found.mp4";
			// evaluateJavascript hands string results back JSON-encoded, hence the quotes around
			// the link.
			shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + link + "\"");

			// The editor starts only after the download finishes, so waiting for it is waiting for
			// the download.
			waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent editor = shadowOf(screen).getNextStartedActivity();
			assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
			File saved = new File(screen.outputPath);
			// FfmpegHelper's current path must be the saved file, the one the video editor works
			// on.
			assertEquals(saved.getPath(), FfmpegHelper.getCurrentPath());
			assertEquals(new File(StorageUtils.getMoviesDir(screen)), saved.getParentFile());
			assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
		} finally {
			// Stopped in finally so a failed assertion does not leave the port in use.
			site.stop(0);
		}
	}

	private void gif(String name, String lavfi) throws Exception {
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", lavfi, new File(gifs, name).getPath());
	}

	/** The intent the menu's button starts. */
	private static Intent startFromMenu(int button) {
		Activity menu = menu();
		menu.findViewById(button).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees it
		// once.
		return shadowOf(menu).getNextStartedActivity();
	}

	/** The menu, with the storage permissions its buttons need granted. */
	private static Activity menu() {
		// Granted before the menu is built so its buttons go straight to their screens instead of
		// asking for permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Fails early when the intent leads to a different screen than the test expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Runs what the screen posted during setup, such as its first load.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The first button in the view tree, or the one with this text. */
	private static Button findButton(View view, String text) {
		// The search is depth first, children in order; contentEquals compares the button's
		// CharSequence text whatever its type, and null text matches any button.
		if (view instanceof Button && (text == null || text.contentEquals(((Button) view).getText())))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper until the condition holds; background work goes on meanwhile (at most a minute). */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock time, not Robolectric's paused clock, because the background threads run in
		// real time.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Checked after the condition, so a condition that holds right at the deadline still
			// passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Mean red, green and blue of the 8x8 pixels at the frame's centre at the given second. */
	private static int[] centre(String video, String second) throws Exception {
		File png = File.createTempFile("centre", ".png");
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-ss", second, "-i", video, "-frames:v", "1", "-vf",
				"crop=8:8:iw/2-4:ih/2-4,scale=1:1", png.getPath());
		Bitmap pixel = BitmapFactory.decodeFile(png.getPath());
		int c = pixel.getPixel(0, 0);
		png.delete();
		// Unpacks the ARGB int: bits 16 to 23 are red, 8 to 15 green, 0 to 7 blue; 0xFFFF0000
		// gives {255, 0, 0}.
		return new int[]{(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
	}
}
