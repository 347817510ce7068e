/*
 * Runs each GIF job from its start through the screen's controls to the file the real ffmpeg
 * writes, all inside Robolectric. setUp registers GifStore under the "media" authority so the GIF
 * and audio pickers read rows the test adds, builds the menu and clears FfmpegHelper. The helpers
 * chain as open (menu button, then pick taps picker cells, then the result goes back to the menu,
 * then start builds the screen) and runOk (tap OK, await success, return FfmpegHelper's output).
 * SeeingCamera makes the camera screen receive a prepared JPEG. Outputs are checked with ffprobe
 * and ffmpeg for format, size, frame count, duration, and gray or RGB differences against source
 * frames.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ClipData;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.content.pm.PackageManager;
import android.widget.NumberPicker;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.content.Context;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melterix.util.CropImageView;
import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.StickerData;
import melterix.util.StickerView;
import melterix.util.ProbingRetriever;
import melterix.util.TestMedia;

import static melterix.util.TestMedia.diff;
import static melterix.util.TestMedia.diffAround;
import static melterix.util.TestMedia.frames;
import static melterix.util.TestMedia.gray;
import static melterix.util.TestMedia.size;
import static tr.com.ea.a.a.mm.TestScreens.awaitSuccess;
import static tr.com.ea.a.a.mm.TestScreens.drag;
import static tr.com.ea.a.a.mm.TestScreens.touch;

/**
 * The GIF jobs, each from its start (menu button, GIF picker, screen; or the GIF editor's button),
 * through the screen's controls and OK, to the file the real ffmpeg writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProbingRetriever.class, GifJobsTest.SeeingCamera.class})
public class GifJobsTest {

	/**
	 * The host's camera stand-in, which here hands each picture taken as the JPEG bytes of a picture the test made;
	 * as on a device, taking a picture stops the preview, and the next picture fails until it is started again.
	 */
	@Implements(Camera.class)
	public static class SeeingCamera extends ShadowCamera {
		/**
		 * Static because Robolectric makes the shadow instances; the test sets it before the
		 * camera screen takes pictures, and each shadow hands out the same bytes.
		 */
		static byte[] view;
		@RealObject
		Camera real;
		/**
		 * Per camera: takePicture sets it and startPreview clears it, so a screen that takes a
		 * second picture without restarting the preview gets the RuntimeException.
		 */
		boolean stopped;

		@Implementation
		@Override
		protected void startPreview() {
			// Calling super keeps ShadowCamera's own preview state in step.
			super.startPreview();
			stopped = false;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (stopped)
				throw new RuntimeException("takePicture failed");
			stopped = true;
			// Only the JPEG callback is fed; the shutter and raw callbacks are not called, and the
			// callback gets the real Camera as on a device.
			if (jpeg != null)
				jpeg.onPictureTaken(view, real);
		}
	}

	/** The media store the GIF picker queries: one row per GIF the test made, newest first. */
	public static class GifStore extends ContentProvider {
		/**
		 * GIF rows are {_id, _data, width, height} in the order the GIFs were made; audio rows are
		 * {_data, duration in milliseconds}.
		 */
		static final List<Object[]> rows = new ArrayList<>();
		static final List<Object[]> audios = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI with /audio/ in its path gets the song rows; every other URI gets the GIF
			// rows.
			if (uri.getPath().contains("/audio/")) {
				MatrixCursor a = new MatrixCursor(new String[]{"_data", "duration"});
				for (Object[] row : audios)
					a.addRow(row);
				return a;
			}
			MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "width", "height"});
			// Added last to first, so the newest GIF is cursor row 0; pick converts list positions
			// with this reversed order.
			for (int i = rows.size() - 1; i >= 0; i--)
				c.addRow(rows.get(i));
			return c;
		}

		/**
		 * Writes and type lookups return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// The lists are static, so they are emptied before each test to keep earlier tests' files
		// out of the pickers.
		GifStore.rows.clear();
		GifStore.audios.clear();
		// Registered under "media", the authority of the platform's MediaStore URIs, so the app's
		// media queries reach GifStore.
		Robolectric.setupContentProvider(GifStore.class, "media");
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// FfmpegHelper keeps static state that the assertions read, such as labels and output
		// paths, so it is reset before each test.
		FfmpegHelper.clearAll();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GIF made by ffmpeg, listed in the media store the picker reads. */
	String gif(String name, String size, int frames) throws Exception {
		return listed(TestMedia.gif(dir, name, size, frames, 10));
	}

	/** A one-second GIF of one colour at 10 frames a second, listed in the media store. */
	String colourGif(String name, String colour, String size) throws Exception {
		String path = new File(dir, name).getPath();
		// A colour source at 10 frames a second cut to 10 frames gives exactly one second.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":s=" + size + ":r=10",
				"-frames:v", "10", path);
		return listed(path);
	}

	static String listed(String path) throws Exception {
		// The probe prints "width,height", for example "320,240".
		String[] wh = TestMedia.probe(path, "v:0", "stream=width,height").split(",");
		// The id is the list size after adding, so the first GIF gets 1, the second 2.
		GifStore.rows.add(new Object[]{GifStore.rows.size() + 1, path, Integer.parseInt(wh[0]), Integer.parseInt(wh[1])});
		return path;
	}

	/** Taps the picker's grid cells for the given GIFs (and its OK button when several may be chosen). */
	static GifSelectionActivity pick(Intent request, String... paths) {
		GifSelectionActivity picker = Robolectric.buildActivity(GifSelectionActivity.class, request).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		for (String path : paths) {
			// Turns the list position into the cursor row: with 3 GIFs, the one made first (index
			// 0) is row 2.
			int row = GifStore.rows.size() - 1 - indexOf(path);
			// getView builds the cell the adapter would show, so the click listener gets a real
			// view.
			grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
		}
		// In multi-selection mode a tap only marks a cell and onClick(null) confirms the choice;
		// in single mode the tap itself finishes the picker.
		if (picker.multiSelection)
			picker.onClick(null);
		// The picker must have finished for its result code and intent to be read.
		assertTrue(picker.isFinishing());
		return picker;
	}

	static int indexOf(String path) {
		for (int i = 0; i < GifStore.rows.size(); i++)
			if (GifStore.rows.get(i)[1].equals(path))
				return i;
		throw new AssertionError(path);
	}

	/** Menu button -> GifSelectionActivity, which hands back the chosen GIFs -> the screen the menu opens. */
	<T extends Activity> T open(int button, Class<T> screen, String... gifs) {
		menu.findViewById(button).performClick();
		// The for-result record keeps the request intent, which receiveResult needs to route the
		// result to the menu's onActivityResult.
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(GifSelectionActivity.class.getName(), request.intent.getComponent().getClassName());
		GifSelectionActivity picker = pick(request.intent, gifs);
		shadowOf(menu).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Runs what the menu posted on getting the result, so it has started the screen before the
		// intent is read.
		idle();
		return start(shadowOf(menu).getNextStartedActivity(), screen);
	}

	static <T extends Activity> T start(Intent intent, Class<T> screen) {
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** The editor's button -> the screen it opens. */
	static <T extends Activity> T fromEditor(GifEditorActivity editor, int button, Class<T> screen) {
		editor.findViewById(button).performClick();
		return start(shadowOf(editor).getNextStartedActivity(), screen);
	}

	/** Taps OK and waits (bounded) for the success dialog; returns the output file. */
	static String runOk(BaseVideoActivity s) throws Exception {
		s.findViewById(R.id.ok_button).performClick();
		return waitForOutput(s);
	}

	static String waitForOutput(BaseVideoActivity s) throws Exception {
		// The bound is 240 seconds because the real ffmpeg does the work.
		awaitSuccess(s, 240_000);
		String out = FfmpegHelper.getOutputPath();
		// The output must also be the current path, the file the next screen opens.
		assertEquals(out, FfmpegHelper.getCurrentPath());
		// A non-empty file shows that ffmpeg wrote output, not just created the file.
		assertTrue(new File(out).length() > 0);
		return out;
	}

	static String format(String path) throws Exception {
		// csv=p=0 prints just the name, for example "gif".
		return TestMedia.run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", path);
	}

	/** The RGB of the centre pixel of frame n. */
	static int[] centre(String path, int n) throws Exception {
		// select=eq(n\,N) keeps only frame N (the comma escaped for the filter graph), crop=2:2
		// without offsets takes the centre 2x2 block, and raw rgb24 on stdout gives 12 bytes, of
		// which the first pixel's three are read.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vf", "select=eq(n\\," + n + "),crop=2:2",
				"-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
		byte[] b = p.getInputStream().readAllBytes();
		// Stdout is read to the end before waitFor, so ffmpeg cannot stall on a full pipe; a
		// non-zero exit fails the test.
		assertEquals(0, p.waitFor());
		// & 0xff turns Java's signed bytes into 0 to 255.
		return new int[]{b[0] & 0xff, b[1] & 0xff, b[2] & 0xff};
	}

	@Test
	public void editorShowsTheGifOpensEachToolAndShares() throws Exception {
		String gif = gif("walk.gif", "160x120", 10);
		GifEditorActivity editor = open(R.id.edit_gif, GifEditorActivity.class, gif);
		assertEquals(gif, GifEditorActivity.getFilePath());
		assertEquals(160, GifEditorActivity.getMediaFile().getWidth());
		assertEquals(120, GifEditorActivity.getMediaFile().getHeight());
		assertEquals(160, GifEditorActivity.getMediaFile().getBitmap().getWidth());

		shadowOf(editor).clickMenuItem(R.id.info);
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The info dialog must name the file, show its width and give its folder.
		assertTrue(details, details.contains("walk.gif") && details.contains("160") && details.contains(dir.getPath()));

		// buttons and screens pair up by index: reverse and boomerang share GifReverseActivity,
		// sticker and text share GifStickerActivity.
		int[] buttons = {R.id.gif_crop_button, R.id.gif_capture_button, R.id.gif_resize_button, R.id.reverse_button,
				R.id.boomerang_button, R.id.gif_nocrop_button, R.id.gif_rotate_button, R.id.gif_to_video_button,
				R.id.sticker_button, R.id.text_button, R.id.speed_button};
		Class<?>[] screens = {GifCropActivity.class, GifImageCaptureActivity.class, GifResizeActivity.class,
				GifReverseActivity.class, GifReverseActivity.class, GifConvertNoCropActivity.class, GifRotateActivity.class,
				GifConvertVideoActivity.class, GifStickerActivity.class, GifStickerActivity.class, GifSpeedActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			editor.findViewById(buttons[i]).performClick();
			// Each started intent is taken off the queue, so each turn of the loop sees only its
			// own button's.
			assertEquals(screens[i].getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		}

		editor.findViewById(R.id.gif_share_button).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// Sharing goes through a chooser, whose EXTRA_INTENT carries the ACTION_SEND intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		assertEquals(Uri.fromFile(new File(gif)), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cropWritesTheRectangleChosenOnTheGif() throws Exception {
		String gif = gif("scene.gif", "320x240", 10);
		GifCropActivity crop = open(R.id.gif_crop, GifCropActivity.class, gif);
		CropImageView view = crop.findViewById(R.id.image_view);
		// Dragging from the current top-left corner of the region moves that corner by a fifth of
		// the view's width and a sixth of its height.
		float l = view.getRoiX(), t = view.getRoiY();
		touch(view, MotionEvent.ACTION_DOWN, l, t);
		touch(view, MotionEvent.ACTION_MOVE, l + view.getWidth() / 5f, t + view.getHeight() / 6f);
		touch(view, MotionEvent.ACTION_UP, l + view.getWidth() / 5f, t + view.getHeight() / 6f);
		// Factors from view pixels to GIF pixels; with a 640-wide view rx is 0.5, so view x 200 is
		// GIF x 100.
		float rx = 320f / view.getWidth(), ry = 240f / view.getHeight();
		int x = (int) (view.getRoiX() * rx), y = (int) (view.getRoiY() * ry);
		// Both thresholds are an eighth of the GIF's size (40 of 320, 30 of 240), so the corner
		// must have moved well off the edge.
		assertTrue(x > 40 && y > 30);

		String out = runOk(crop);
		assertEquals("gif", format(out));
		String[] wh = size(out).split("x");
		int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
		assertEquals(view.getRoiWidth() * rx, w, 3);
		assertEquals(view.getRoiHeight() * ry, h, 3);
		assertEquals(10, frames(out));
		// The first output frame is compared with the source's first frame that ffmpeg itself
		// crops to the same rectangle.
		assertTrue(diff(gray(out, 0, null), gray(gif, 0, "crop=" + w + ":" + h + ":" + x + ":" + y)) < 6);
	}

	@Test
	public void resizeWritesTheSizeShownOnTheSlider() throws Exception {
		String gif = gif("big.gif", "320x240", 10);
		GifEditorActivity editor = open(R.id.edit_gif, GifEditorActivity.class, gif);
		GifResizeActivity resize = fromEditor(editor, R.id.gif_resize_button, GifResizeActivity.class);
		// Slider position 50 halves 320x240 to 160x120.
		drag(resize.findViewById(R.id.slider), 50);
		assertEquals("160x120", resize.screenSizeText.getText().toString());

		String out = runOk(resize);
		assertEquals("gif", format(out));
		assertEquals("160x120", size(out));
		assertEquals(10, frames(out));
	}

	@Test
	public void rotateTurnsTheGifByEachQuarterAndLeavesNothingUpWithoutATurn() throws Exception {
		String gif = gif("tilt.gif", "160x120", 5);
		GifEditorActivity editor = open(R.id.edit_gif, GifEditorActivity.class, gif);
		// Expected ffmpeg filters for one, two and three clockwise quarter turns: transpose=1 is
		// one clockwise turn, hflip,vflip a half turn, and transpose=2 one counter-clockwise turn,
		// the same as three clockwise.
		String[] filters = {"transpose=1", "hflip,vflip", "transpose=2"};
		for (int turns = 1; turns <= 3; turns++) {
			GifRotateActivity rotate = fromEditor(editor, R.id.gif_rotate_button, GifRotateActivity.class);
			// One and two turns tap right that many times; three turns are made with a single left
			// tap.
			for (int i = 0; i < (turns == 3 ? 1 : turns); i++)
				rotate.findViewById(turns == 3 ? R.id.rotate_left_button : R.id.rotate_right_button).performClick();
			String out = runOk(rotate);
			assertEquals("gif", format(out));
			// Odd quarter turns swap width and height.
			assertEquals(turns == 2 ? "160x120" : "120x160", size(out));
			double d = diff(gray(out, 2, null), gray(gif, 2, filters[turns - 1]));
			assertTrue(filters[turns - 1] + " " + d, d < 6);
		}

		GifRotateActivity still = fromEditor(editor, R.id.gif_rotate_button, GifRotateActivity.class);
		still.findViewById(R.id.rotate_right_button).performClick();
		still.findViewById(R.id.rotate_left_button).performClick();
		// Empties the queue of started intents so the wait below sees only what OK starts.
		while (shadowOf(still).getNextStartedActivity() != null)
			;
		// A right tap and a left tap cancel out, so OK must return to the editor with no
		// processing dialog left open and no notification left.
		still.findViewById(R.id.ok_button).performClick();
		long end = System.currentTimeMillis() + 20_000;
		Intent next;
		// Polls for up to 20 seconds, idling the looper so posted work runs.
		while ((next = shadowOf(still).getNextStartedActivity()) == null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
		assertEquals(GifEditorActivity.class.getName(), next.getComponent().getClassName());
		idle();
		assertFalse(still.processingDialog.isShowing());
		NotificationManager nm = (NotificationManager) still.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void reverseAndBoomerangPlayTheFramesBackwardsAndBackAndForth() throws Exception {
		String gif = gif("run.gif", "160x120", 10);
		// The boomerang menu button opens GifReverseActivity in plain reverse: output frame 0 must
		// match source frame 9, and frame 9 source frame 0.
		GifReverseActivity reverse = open(R.id.gif_boomerang, GifReverseActivity.class, gif);
		String out = runOk(reverse);
		assertEquals("gif", format(out));
		assertEquals(10, frames(out));
		assertTrue(diff(gray(out, 0, null), gray(gif, 9, null)) < 6);
		assertTrue(diff(gray(out, 9, null), gray(gif, 0, null)) < 6);

		// Opens the editor through an ACTION_VIEW intent for the file, the way another app hands a
		// GIF over.
		GifEditorActivity editor = start(new Intent(reverse, GifEditorActivity.class).setAction(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(new File(gif)), "image/gif"), GifEditorActivity.class);
		GifReverseActivity boomerang = fromEditor(editor, R.id.boomerang_button, GifReverseActivity.class);
		// Switching to boomerang plays 10 frames forward then 10 back, so 20 frames, 2 seconds at
		// 10 frames a second.
		boomerang.reverseChanged(boomerang.findViewById(R.id.boomerang));
		out = runOk(boomerang);
		assertEquals(20, frames(out));
		assertEquals(2.0, TestMedia.duration(out), 0.05);
		assertTrue(diff(gray(out, 3, null), gray(gif, 3, null)) < 6);
		// The backward half starts at output frame 10 with source frame 9, so output 13 shows
		// source 9 - 3 = 6.
		assertTrue(diff(gray(out, 13, null), gray(gif, 6, null)) < 6);
	}

	@Test
	public void speedGivesTheMatchingDurationAtEverySpeed() throws Exception {
		// 40 frames at 10 frames a second is 4 seconds.
		String gif = gif("pace.gif", "160x120", 40);
		assertEquals(4.0, TestMedia.duration(gif), 0.01);
		GifEditorActivity editor = open(R.id.edit_gif, GifEditorActivity.class, gif);
		SeekBar probe = fromEditor(editor, R.id.speed_button, GifSpeedActivity.class).findViewById(R.id.speed_slider);
		// One slider position per speed label.
		assertEquals(FfmpegHelper.speedLabels.length - 1, probe.getMax());
		for (int pos = 0; pos <= probe.getMax(); pos++) {
			// Each speed gets a fresh screen from the same editor.
			GifSpeedActivity speed = fromEditor(editor, R.id.speed_button, GifSpeedActivity.class);
			drag(speed.findViewById(R.id.speed_slider), pos);
			String out = runOk(speed);
			// The expected length is 4 seconds divided by the label's factor: a label reading 0.5
			// expects 8 seconds.
			double expected = 4.0 / Double.parseDouble(FfmpegHelper.speedLabels[pos]);
			// A GIF keeps its frame rate: frames are dropped or repeated, and the last one lasts up to 0.2 s more.
			assertEquals(FfmpegHelper.speedLabels[pos], expected, TestMedia.duration(out), 0.25);
		}
	}

	@Test
	public void stickersAndTextAreBurnedIntoEveryFrameWhereTheyWerePlaced() throws Exception {
		String gif = gif("party.gif", "320x240", 5);
		GifStickerActivity screen = open(R.id.gif_text, GifStickerActivity.class, gif);
		TestScreens.placeStickerAndText(screen);

		String out = runOk(screen);
		assertEquals("gif", format(out));
		assertEquals("320x240", size(out));
		assertEquals(5, frames(out));
		StickerData a = screen.stickerInfos.get(0), b = screen.stickerInfos.get(1);
		// The first item must sit left of the middle and the second right of it, both in the lower
		// half of the 320x240 frame.
		assertTrue(a.getX() < 160 && b.getX() > 160 && a.getY() > 120 && b.getY() > 120);
		for (int n : new int[]{0, 4}) {
			int[] o = gray(out, n, null), in = gray(gif, n, null);
			// Pixels within 4 of each item's centre must change by more than 20, while a patch 20
			// pixels above the first item's top, in the middle column, must stay under 4; frames 0
			// and 4 are the first and last of five.
			double da = diffAround(o, in, 320, a.getX(), a.getY(), 4), db = diffAround(o, in, 320, b.getX(), b.getY(), 4);
			double rest = diffAround(o, in, 320, 160, a.getY() - a.getHeight() / 2 - 20, 15);
			assertTrue(da + " " + db + " " + rest, da > 20 && db > 20 && rest < 4);
		}
	}

	@Test
	public void noCropFitsTheGifIntoTheChosenShapeOverItsBlurredCopyAndKeeps720ForPaidUsers() throws Exception {
		String gif = gif("beach.gif", "320x240", 5);
		GifConvertNoCropActivity screen = open(R.id.nocrop_gif, GifConvertNoCropActivity.class, gif);
		screen.videoDimensionFormatChanged(screen.findViewById(R.id.scale169Button));
		screen.videoHDFormatChanged(screen.findViewById(R.id.hd_720));
		// Choosing 720 takes effect (qualityFormat 2); the run itself uses 360.
		assertEquals(2, screen.qualityFormat);
		screen.videoHDFormatChanged(screen.findViewById(R.id.sd_360));

		String out = runOk(screen);
		assertEquals("gif", format(out));
		// The expected size is BitmapUtils' preset for the arguments 3 and 4.
		int w = melterix.util.BitmapUtils.getPresetWidth(3, 4), h = melterix.util.BitmapUtils.getPresetHeight(3, 4);
		assertEquals(w + "x" + h, size(out));
		assertEquals(5, frames(out));
		// The GIF scaled to the output height keeps its 4:3 shape and is centred with (w - fw) / 2
		// on each side; for h = 360, fw = 480.
		int fw = 320 * h / 240;
		int[] o = gray(out, 0, null);
		int[] fitted = gray(gif, 0, "scale=" + fw + ":" + h + ",pad=" + w + ":" + h + ":" + (w - fw) / 2 + ":0");
		assertTrue(diffAround(o, fitted, w, w / 2, h / 2, h / 4) < 8);
		// Halfway into the left margin the output must match the whole GIF scaled to the output
		// size and heavily blurred, the background behind the fitted copy.
		assertTrue(diffAround(o, gray(gif, 0, "scale=" + w + ":" + h + ",boxblur=90"), w, (w - fw) / 4, h / 2, 8) < 10);
	}

	@Test
	public void gifToPicturesListsTheFramesInOrderAndOpensTheChosenOneInThePictureEditor() throws Exception {
		String gif = gif("moment.gif", "160x120", 12);
		GifImageCaptureActivity capture = open(R.id.giftopicture_button, GifImageCaptureActivity.class, gif);
		SeekBar slider = capture.findViewById(R.id.slider);
		long end = System.currentTimeMillis() + 60_000;
		// Frames are extracted in the background; the file list exists and the progress dialog
		// closes when it is done; the 60-second bound also covers the wait below.
		while (capture.frameFiles == null || capture.progressDialog.isShowing()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
		assertEquals(12, slider.getMax());
		for (int i = 0; i < 12; i++)
			assertEquals(String.format("output%03d.png", i + 1), capture.frameFiles[i]);

		ImageView view = capture.findViewById(R.id.gif_image_capture_view);
		// Cleared so the loop below can tell when the frame chosen on the slider has loaded.
		view.setImageDrawable(null);
		drag(slider, 7);
		while (view.getDrawable() == null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Picasso hands its results over after a delay on the (paused) clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		capture.findViewById(R.id.ok_button).performClick();
		assertEquals(ImageEditorActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
		// ImageState holds the path of the picture handed to the image editor.
		Bitmap picture = BitmapFactory.decodeFile(ImageState.getInstance().getPath());
		assertEquals(160, picture.getWidth());
		int[] px = new int[160 * 120];
		picture.getPixels(px, 0, 160, 0, 0, 160, 120);
		int[] expected = gray(gif, 7, null), other = gray(gif, 6, null);
		int[] got = new int[px.length];
		for (int i = 0; i < px.length; i++)
			got[i] = (Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000;
		assertTrue(diff(got, expected) < 4);
		// The picture must be closer to frame 7 than to its neighbour 6 by more than 1, so an
		// off-by-one frame fails.
		assertTrue(diff(got, other) > diff(got, expected) + 1);
		// The frames' temporary folder is deleted once a picture is chosen.
		assertFalse(new File(capture.tempDir).exists());
	}

	@Test
	public void mergeJoinsTheChosenGifsInOrderAtTheSettingsSizeAndRate() throws Exception {
		// commit writes at once, so the merge job sees these size and rate settings.
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("gifScreenSize", "320x240")
				.putString("gifFPS", "5").commit();
		// Three one-second GIFs, each a single colour and a different size; lime is ffmpeg's name
		// for pure green.
		String red = colourGif("red.gif", "red", "200x200");
		String blue = colourGif("blue.gif", "blue", "320x180");
		String green = colourGif("green.gif", "lime", "160x240");
		GifMergeActivity merge = open(R.id.merge_gif, GifMergeActivity.class, red, blue);
		GridView grid = merge.findViewById(R.id.gridview);
		// Position 2, after the two chosen GIFs, starts the picker again for more.
		grid.performItemClick(null, 2, 2);
		ShadowActivity.IntentForResult more = shadowOf(merge).getNextStartedActivityForResult();
		GifSelectionActivity picker = pick(more.intent, green);
		shadowOf(merge).receiveResult(more.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(3, FfmpegHelper.getLabels().size());

		String out = runOk(merge);
		assertEquals("gif", format(out));
		assertEquals("320x240", size(out));
		assertEquals("5/1", TestMedia.probe(out, "v:0", "stream=r_frame_rate"));
		// One second per GIF gives 3 seconds.
		assertEquals(3.0, TestMedia.duration(out), 0.25);
		int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
		int n = frames(out);
		for (int k = 0; k < 3; k++) {
			// Samples the middle of each third: with n = 15, frames 2, 7 and 12.
			int[] rgb = centre(out, k * n / 3 + n / 6);
			// Only the expected colour's channel may exceed 150.
			assertTrue(k + ": " + java.util.Arrays.toString(rgb), rgb[0] > 150 == (colours[k] == Color.RED)
					&& rgb[1] > 150 == (colours[k] == Color.GREEN) && rgb[2] > 150 == (colours[k] == Color.BLUE));
		}
	}

	@Test
	public void picturesBecomeOneGifWithEachPictureOnceInOrder() throws Exception {
		String[] pics = new String[3];
		String[] colour = {"red", "lime", "blue"};
		for (int i = 0; i < 3; i++) {
			pics[i] = new File(dir, "p" + i + ".png").getPath();
			TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colour[i] + ":s=320x240", "-frames:v",
					"1", pics[i]);
		}
		menu.findViewById(R.id.picturesToGif).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		PictureSelectionActivity picker = Robolectric.buildActivity(PictureSelectionActivity.class, pick.intent).setup().get();
		// The picker's other-apps path starts an external chooser, which the test answers with
		// ClipData holding three file URIs, as a gallery returning several pictures does.
		picker.openOtherApps(null);
		ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
		Intent chosen = new Intent();
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(pics[0])));
		clip.addItem(new ClipData.Item(Uri.fromFile(new File(pics[1]))));
		clip.addItem(new ClipData.Item(Uri.fromFile(new File(pics[2]))));
		chosen.setClipData(clip);
		shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
		// The picker's result goes back to the menu, which opens the create screen.
		shadowOf(menu).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		GifCreateFromPicturesActivity screen = start(shadowOf(menu).getNextStartedActivity(), GifCreateFromPicturesActivity.class);
		drag(screen.findViewById(R.id.fps_slider), 2);

		String out = runOk(screen);
		assertEquals("gif", format(out));
		assertEquals(3, frames(out));
		// 3 frames in 1.5 seconds means the slider's position 2 gave 2 frames a second.
		assertEquals(1.5, TestMedia.duration(out), 0.1);
		for (int k = 0; k < 3; k++) {
			int[] rgb = centre(out, k);
			assertTrue(k + ": " + java.util.Arrays.toString(rgb), rgb[0] > 150 == (k == 0) && rgb[1] > 150 == (k == 1)
					&& rgb[2] > 150 == (k == 2));
		}
		assertEquals(3, GifCreateFromPicturesActivity.pictures.size());
	}

	@Test
	public void gifToVideoWritesAnMp4WithSpeedDirectionStickerMusicRangeAndTheUnpaidWatermark() throws Exception {
		String gif = gif("jump.gif", "320x240", 20);
		String song = new File(dir, "song.m4a").getPath();
		// A 5-second 440 Hz tone in AAC.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-c:a", "aac", song);
		GifStore.audios.add(new Object[]{song, 5000L});
		// The duration is registered under both the file URI string and the plain path, so a
		// lookup by either finds 5000 ms.
		ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(song)).toString(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		GifConvertVideoActivity screen = open(R.id.gif2video, GifConvertVideoActivity.class, gif);

		// Opens the emoji panel, picks the first sticker set, and places its first sticker.
		screen.onEmojiButtonClicked(null);
		screen.findViewById(R.id.sticker1).performClick();
		screen.stickerGrid.getOnItemClickListener().onItemClick(screen.stickerGrid, null, 0, 0);
		View sticker = screen.stickerViews.get(0);
		int w = screen.previewRoot.getWidth(), h = screen.previewRoot.getHeight();
		// Dragging from the preview's centre to a quarter of its size puts the sticker in the
		// top-left quadrant, which the stickerInfos check below confirms.
		touch(sticker, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(sticker, MotionEvent.ACTION_MOVE, w / 4f, h / 4f);
		touch(sticker, MotionEvent.ACTION_UP, w / 4f, h / 4f);
		screen.onSpeedButtonClicked(null);
		// Position 10 is the speed the checks below treat as twice as fast.
		drag(screen.findViewById(R.id.speed_slider), 10);
		screen.onBoomerangButtonClicked(null);
		// Switches the boomerang panel's option to plain reverse.
		screen.reverseChanged(screen.findViewById(R.id.reverse));

		screen.onMusicButtonClicked(null);
		ShadowActivity.IntentForResult music = shadowOf(screen).getNextStartedActivityForResult();
		AudioSelectionActivity songs = Robolectric.buildActivity(AudioSelectionActivity.class, music.intent).setup().get();
		GridView list = songs.findViewById(R.id.gridview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(screen).receiveResult(music.intent, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
		idle();
		// The sticker still has its bitmap after the song picker returns.
		assertNotNull(((StickerView) sticker).getBitmap());
		// The range of 10 to 30 on the bar must cut 2 seconds of the song, as asserted below.
		screen.rangeSeekBar.setSelectedMinValue(10);
		screen.rangeSeekBar.setSelectedMaxValue(30);
		screen.notifyRangeChanged();

		String out = runOk(screen);
		assertTrue(out.endsWith(".mp4"));
		assertEquals("320x240", size(out));
		// The cut of the song is the sound; the looped clip lasts at least as long (ffmpeg's
		// -shortest lets the video run on by the encoder's delay).
		double sound = Double.parseDouble(TestMedia.probe(out, "a:0", "stream=duration"));
		double picture = Double.parseDouble(TestMedia.probe(out, "v:0", "stream=duration"));
		assertEquals(2.0, sound, 0.1);
		assertTrue(sound + " " + picture, picture >= sound - 0.1 && picture < sound + 2);
		String tone = TestMedia.run("ffmpeg", "-i", out, "-af", "volumedetect", "-f", "null", "-");
		// The sound must not be silent.
		assertFalse(tone.contains("max_volume: -91"));
		// Twice as fast and backwards: the first frames show the GIF's last frames, one GIF frame in two.
		int[] first = gray(out, 0, "scale=32:24");
		// Scaled to 32x24 to compare the overall picture: the first output frame must be closer to
		// the GIF's last frame, 19, than to its first.
		assertTrue(diff(first, gray(gif, 19, "scale=32:24")) < diff(first, gray(gif, 0, "scale=32:24")));
		StickerData a = screen.stickerInfos.get(0);
		assertTrue(a.getX() < 160 && a.getY() < 120);
		int[] o = gray(out, 0, null), plain = gray(gif, 19, null);
		assertTrue(diffAround(o, plain, 320, a.getX(), a.getY(), 4) > 20);
		Bitmap logo = BitmapFactory.decodeResource(screen.getResources(), R.mipmap.melterix_legant);
		// The watermark is expected a third of the width wide, its height from the logo's shape,
		// inset 4 pixels from the bottom-right; lw is 106, and a 2:1 logo would give lh = 53.
		int lw = 320 / 3, lh = lw * logo.getHeight() / logo.getWidth();
		assertTrue(diffAround(o, plain, 320, 320 - 4 - lw / 2, 240 - 4 - lh / 2, Math.min(lh, lw) / 4) > 20);
	}

	@Test
	public void cameraFramesBecomeAGifAtThePickedRateOnceTheFrameCountIsReached() throws Exception {
		String seen = TestMedia.picture(dir, "seen.jpg", 320, 240);
		// Every picture taken returns this 320x240 JPEG.
		SeeingCamera.view = java.nio.file.Files.readAllBytes(new File(seen).toPath());
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The device then reports a camera.
		shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		menu.findViewById(R.id.cameraToGif).performClick();
		GifCamcorderActivity camera = start(shadowOf(menu).getNextStartedActivity(), GifCamcorderActivity.class);
		NumberPicker rate = camera.findViewById(R.id.camera_fps), count = camera.findViewById(R.id.camera_frame);
		rate.setValue(4);
		// NumberPicker.setValue does not call the change listener, so the test calls it with the
		// old and new values.
		shadowOf(rate).getOnValueChangeListener().onValueChange(rate, 5, 4);
		count.setValue(6);
		shadowOf(count).getOnValueChangeListener().onValueChange(count, 10, 6);

		// The job runs while the record button is held, so the output is awaited before the finger
		// lifts.
		touch(camera.findViewById(R.id.record_button), MotionEvent.ACTION_DOWN, 1, 1);
		String out = waitForOutput(camera);
		touch(camera.findViewById(R.id.record_button), MotionEvent.ACTION_UP, 1, 1);
		assertEquals("gif", format(out));
		assertEquals(6, frames(out));
		// 6 frames at 4 frames a second is 1.5 seconds.
		assertEquals(1.5, TestMedia.duration(out), 0.1);
		// The 320x240 picture, turned by the camera's orientation, is fitted into the settings' 640x640.
		assertTrue(size(out), size(out).equals("640x480") || size(out).equals("480x640"));

		// A second, shorter recording from the same menu takes none of the first one's frames.
		menu.findViewById(R.id.cameraToGif).performClick();
		camera = start(shadowOf(menu).getNextStartedActivity(), GifCamcorderActivity.class);
		count = camera.findViewById(R.id.camera_frame);
		count.setValue(5);
		shadowOf(count).getOnValueChangeListener().onValueChange(count, 10, 5);
		touch(camera.findViewById(R.id.record_button), MotionEvent.ACTION_DOWN, 1, 1);
		String second = waitForOutput(camera);
		touch(camera.findViewById(R.id.record_button), MotionEvent.ACTION_UP, 1, 1);
		// Five frames only, so none of the first recording's six frames carried over.
		assertEquals(5, frames(second));
	}

	@Test
	public void screensOpenedWithoutAGifGoToTheMenuAndClose() {
		// Clears the editor's static file and image so these screens find no GIF.
		GifEditorActivity.setFilePath(null);
		GifEditorActivity.setImageInfo(null);
		for (Class<? extends Activity> screen : java.util.Arrays.asList(GifConvertNoCropActivity.class,
				GifConvertNoCutActivity.class, GifStickerActivity.class, GifConvertVideoActivity.class)) {
			// Only create() is run: with no GIF, the screen leaves during creation.
			Activity a = Robolectric.buildActivity(screen).create().get();
			assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.getName(), a.isFinishing());
		}
	}

	@Test
	public void cameraComesBackAsChosenAfterThePause() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The front camera as camera 0 opens again.
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, back);
		Robolectric.buildActivity(GifCamcorderActivity.class).setup().pause().resume();
		// Reopening the front camera after the pause shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The back camera, once chosen, is the one opened again.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		ActivityController<GifCamcorderActivity> camera = Robolectric.buildActivity(GifCamcorderActivity.class).setup();
		camera.get().onBackCameraClick(null);
		camera.pause().resume();
		// After the back camera is chosen, pause and resume open camera 0, the back camera, again.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
