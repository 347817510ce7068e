/*
 * Runs the app's picture screens end to end under Robolectric and checks the pixels they produce.
 * Most tests go through the menu: a button is clicked, the picker it starts is built and tapped,
 * its result is fed back to the menu, and the screen the menu then starts is built from that
 * intent. The ImageState singleton carries the original and processed bitmaps and the saved path
 * from screen to screen, so tests read it directly. Rendering runs off the main thread behind a
 * progress dialog, so tests wait through waitFor, which sleeps and idles the main looper until a
 * condition holds.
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
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import melterix.util.BitmapUtils;
import melterix.util.CropImageView;
import melterix.util.ImageState;
import melterix.util.StickerData;
import melterix.util.StickerView;
import melterix.util.TestMedia;
import melterix.util.TextBitmapFactory;
import melterix.util.TextStyle;

/**
 * The picture jobs, each started where a user starts it: the menu button, the picture picker's
 * result, the screen, its controls and OK, down to the saved file. The pictures are made here in four
 * flat quadrants (red, lime / blue, yellow), mostly 400x300, so a turn, a mirror or a cut shows in
 * the pixels; the filters get a test card with mid tones.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

	/**
	 * Each test gets a fresh folder for the pictures it writes, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of the 400x300 quadrant picture, written anew before each test.
	 */
	private String picture;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted on the shadow application up front, so that permission checks in the screens
		// report these as held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		// Must run before pickFromMenu, which adds paths to this store.
		TestMediaStore.install();
		picture = TestMedia.picture(tmp.getRoot(), "quadrants.png", 400, 300);
	}

	/** Menu button -> PictureSelectionActivity (the picture tapped in its grid) -> the intent the menu starts. */
	private Intent pickFromMenu(int buttonId, String path) throws Exception {
		// The grid tap below picks position 0, so the path to be opened has to be the one listed
		// there.
		TestMediaStore.add("images", path);
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and clickable.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(buttonId).performClick();
		// The captured request keeps the intent that receiveResult needs later to route the answer
		// back to the menu.
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(PictureSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());

		// Built with the very intent the menu sent, so whatever the menu put in it reaches the
		// picker.
		PictureSelectionActivity picker = Robolectric.buildActivity(PictureSelectionActivity.class, pick.intent).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		// getView(0, null, grid) makes the item view for position 0, and performItemClick fires
		// the grid's item listener as a tap would.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// Delivers the picker's result as onActivityResult would; the menu reacts by starting the
		// screen for the button pressed, which is returned unbuilt.
		shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * Polls the condition for up to 30 seconds. Each round sleeps 20 ms so background work can
	 * run, then idles the main looper so callbacks it posted, such as a dialog dismissal, actually
	 * run.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			// Fails the test instead of letting it hang when the work never finishes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void waitForDialog() throws InterruptedException {
		// Waits for the most recently shown dialog, the render's progress dialog, to close; it
		// relies on the screen having shown one.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The saved file of the last OK, which also opened the picture editor. */
	private static Bitmap saved(Activity screen) throws Exception {
		// OK writes the result to the path held in ImageState and opens the editor; that path is
		// decoded here.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageEditorActivity.class.getName(), next.getComponent().getClassName());
		String path = ImageState.getInstance().getPath();
		assertNotNull(path);
		try (FileInputStream in = new FileInputStream(path)) {
			Bitmap b = BitmapFactory.decodeStream(in);
			// The path is the failure message, so a file that does not decode is named.
			assertNotNull(path, b);
			return b;
		}
	}

	private static void assertColor(String what, int expected, int actual) {
		// Up to 12 per channel, alpha included, absorbs rounding from scaling, JPEG and filter
		// arithmetic: expected ff0000 passes against f40a00 (off by 11 and 10).
		int tol = 12;
		assertTrue(what + ": expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
				Math.abs(Color.red(expected) - Color.red(actual)) <= tol
						&& Math.abs(Color.green(expected) - Color.green(actual)) <= tol
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= tol
						&& Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= tol);
	}

	/** Quadrant colours of the test picture at the picture's own coordinates. */
	private static final int RED = Color.RED, LIME = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

	/**
	 * Samples the middle of each quadrant: for 400x300 that is (100,75), (300,75), (100,225) and
	 * (300,225), well away from the seams at x 200 and y 150, so a soft seam does not matter. The
	 * colours are given top-left, top-right, bottom-left, bottom-right.
	 */
	private static void assertQuadrants(String what, Bitmap b, int tl, int tr, int bl, int br) {
		int w = b.getWidth(), h = b.getHeight();
		assertColor(what + " top-left", tl, b.getPixel(w / 4, h / 4));
		assertColor(what + " top-right", tr, b.getPixel(3 * w / 4, h / 4));
		assertColor(what + " bottom-left", bl, b.getPixel(w / 4, 3 * h / 4));
		assertColor(what + " bottom-right", br, b.getPixel(3 * w / 4, 3 * h / 4));
	}

	/** Touch events in a view's own coordinates, one pointer. */
	private static void touch(View v, float... downMovesUp) {
		// Values come in x,y pairs: the first pair is DOWN, the last is UP and any between are
		// MOVE; with one pair only a DOWN is sent, and an odd trailing value is ignored.
		int n = downMovesUp.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Down time 0 and event times 10 ms apart, so the gesture has a steady pace.
			MotionEvent e = MotionEvent.obtain(0, i * 10, action, downMovesUp[2 * i], downMovesUp[2 * i + 1], 0);
			v.dispatchTouchEvent(e);
			// Dispatch is synchronous, so the event can go back to the pool right after it.
			e.recycle();
		}
	}

	@Test
	public void editorShowsOpensToolsAndSharesTheSavedFile() throws Exception {
		Intent screen = pickFromMenu(R.id.image_edit_button, picture);
		assertEquals(ImageEditorActivity.class.getName(), screen.getComponent().getClassName());
		ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, screen).setup().get();
		// The editor shows the picked picture at its own width of 400, not scaled.
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image_editor_view)).getDrawable()).getBitmap();
		assertEquals(400, shown.getWidth());
		assertQuadrants("shown", shown, RED, LIME, BLUE, YELLOW);

		// Parallel arrays: button i must start screens[i]; the text button leads to the sticker
		// screen as well.
		int[] buttons = {R.id.image_filter_button, R.id.image_rotate_button, R.id.image_sticker_button, R.id.image_text_button,
				R.id.image_frame_button, R.id.image_nocrop_button, R.id.image_crop_button};
		Class<?>[] screens = {ImageFilterActivity.class, ImageRotateActivity.class, ImageStickerActivity.class, ImageStickerActivity.class,
				ImageFrameActivity.class, ImageConvertNoCropActivity.class, ImageCropActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			editor.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		}

		// Sharing wraps an ACTION_SEND in a chooser; its stream must be the file ImageState holds,
		// the one being edited.
		editor.findViewById(R.id.image_share_button).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(ImageState.getInstance().getPath(), stream.getPath());
		try (FileInputStream in = new FileInputStream(stream.getPath())) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			assertEquals(400, sent.getWidth());
			assertEquals(300, sent.getHeight());
			assertQuadrants("sent", sent, RED, LIME, BLUE, YELLOW);
		}
	}

	@Test
	public void rotateByButtonsAndSliderAndWithoutTurning() throws Exception {
		Intent screen = pickFromMenu(R.id.image_rotate, picture);
		assertEquals(ImageRotateActivity.class.getName(), screen.getComponent().getClassName());
		ImageRotateActivity a = Robolectric.buildActivity(ImageRotateActivity.class, screen).setup().get();
		// A quarter turn counterclockwise of R L / B Y gives L Y / R B.
		a.findViewById(R.id.rotate_left_button).performClick();
		assertQuadrants("quarter turn back", ImageState.getInstance().getProcessedBitmap(), LIME, YELLOW, RED, BLUE);
		// After one left and two right presses the net turn is a quarter clockwise: width and
		// height swap to 300x400 and the quadrants read B R / Y L.
		a.findViewById(R.id.rotate_right_button).performClick();
		a.findViewById(R.id.rotate_right_button).performClick();
		Bitmap turned = ImageState.getInstance().getProcessedBitmap();
		assertEquals(300, turned.getWidth());
		assertEquals(400, turned.getHeight());
		assertQuadrants("quarter turn clockwise", turned, BLUE, RED, YELLOW, LIME);
		SeekBar slider = a.findViewById(R.id.slider);
		assertEquals(270, slider.getProgress());

		// The listener is called by hand with fromUser true, as a drag would; setProgress sets the
		// value the screen reads back.
		slider.setProgress(360);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 360, true);
		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(400, out.getWidth());
		assertEquals(300, out.getHeight());
		// At 360 the saved picture shows a half turn of the original: Y B / L R, back at 400x300.
		assertQuadrants("half turn", out, YELLOW, BLUE, LIME, RED);

		// the editor shares that file; its rotate button, then OK with nothing turned, saves the picture as it is
		ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Path of the first save, kept to show that a second OK writes a different file.
		String first = ImageState.getInstance().getPath();
		editor.findViewById(R.id.image_share_button).performClick();
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(first, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		editor.findViewById(R.id.image_rotate_button).performClick();
		ImageRotateActivity again = Robolectric.buildActivity(ImageRotateActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
		again.findViewById(R.id.ok_button).performClick();
		Bitmap same = saved(again);
		// The second save goes to a new path rather than over the first file.
		assertFalse(first.equals(ImageState.getInstance().getPath()));
		assertEquals(400, same.getWidth());
		// The half-turned file is now the original, so saving without turning keeps its layout.
		assertQuadrants("unturned", same, YELLOW, BLUE, LIME, RED);
	}

	@Test
	public void aLargeTurnedPhotoOpensUprightWithin1080() throws Exception {
		// a 1600x1200 JPEG whose EXIF says "turn 90 degrees clockwise to show" (orientation 6)
		String plain = TestMedia.picture(tmp.getRoot(), "photo.jpg", 1600, 1200);
		byte[] jpeg = Files.readAllBytes(new File(plain).toPath());
		byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
				0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
		ByteArrayOutputStream turned = new ByteArrayOutputStream();
		// The segment goes right after the JPEG's two-byte start marker, ahead of the rest of the
		// file, which is where a decoder looks for it.
		turned.write(jpeg, 0, 2);
		turned.write(app1);
		turned.write(jpeg, 2, jpeg.length - 2);
		String photo = new File(tmp.getRoot(), "turned.jpg").getPath();
		Files.write(new File(photo).toPath(), turned.toByteArray());

		Intent screen = pickFromMenu(R.id.image_rotate, photo);
		assertEquals(ImageRotateActivity.class.getName(), screen.getComponent().getClassName());
		// Opened upright and scaled so its long side is 1080: 1600x1200 turned is 1200x1600, and
		// 1080/1600 = 0.675 gives 810x1080; the quadrants read as a clockwise quarter turn.
		Bitmap opened = ImageState.getInstance().getOriginalBitmap();
		assertEquals(810, opened.getWidth());
		assertEquals(1080, opened.getHeight());
		assertQuadrants("upright", opened, BLUE, RED, YELLOW, LIME);
	}

	@Test
	public void frameOverAPanoramaFromTheEditor() throws Exception {
		// A wide 500x200 picture: scaled to width 1080 by 2.16 it is 432 high, centred at (1080 -
		// 432) / 2 = 324.
		String panorama = TestMedia.picture(tmp.getRoot(), "panorama.png", 500, 200);
		ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, pickFromMenu(R.id.image_edit_button, panorama)).setup().get();
		editor.findViewById(R.id.image_frame_button).performClick();
		ImageFrameActivity a = Robolectric.buildActivity(ImageFrameActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
		// Opening the frame screen renders a default frame behind a progress dialog; the preview
		// is read after it closes.
		waitForDialog();
		// transparent heart: the mask at 30% over the black border, the picture (1080x432, y 324 to
		// 756) inside
		Bitmap preview = ImageState.getInstance().getProcessedBitmap();
		assertEquals(1080, preview.getWidth());
		assertColor("30% mask over black", Color.rgb(61, 15, 31), preview.getPixel(0, 0));
		// (400,400) lies left of the picture's middle x 540 and above its middle y 324 + 216 =
		// 540, so in the red quadrant.
		assertColor("inside the heart", RED, preview.getPixel(400, 400));

		a.findViewById(R.id.vm_bulut_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.vm_bulut_mask_bar).getVisibility());
		// Each tap here re-renders behind a dialog, hence a wait after each one before the next
		// tap.
		a.findViewById(R.id.vm_bulut_2_button).performClick();
		waitForDialog();
		a.findViewById(R.id.frame).performClick();
		waitForDialog();
		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(1080, out.getWidth());
		assertEquals(1080, out.getHeight());
		assertColor("opaque cloud frame", Color.rgb(0x66, 0xcc, 0xff), out.getPixel(0, 0));
		assertColor("opaque cloud frame", Color.rgb(0x66, 0xcc, 0xff), out.getPixel(540, 1000));
		// The output is 1080 square with the picture's middle at y 540; (400,600) is below it on
		// the left (blue), (700,600) below it on the right (yellow).
		assertColor("picture in the cloud", BLUE, out.getPixel(400, 600));
		assertColor("picture in the cloud", YELLOW, out.getPixel(700, 600));
	}

	@Test
	public void noCropFitsAPortraitPictureOverItsStretchedCopyAndGates1080() throws Exception {
		// The menu's no-crop button leads to the same screen; the run itself uses the other button
		// and a portrait picture.
		assertEquals(ImageConvertNoCropActivity.class.getName(), pickFromMenu(R.id.image_no_crop, picture).getComponent().getClassName());
		Intent screen = pickFromMenu(R.id.insta_nocrop_picture, TestMedia.picture(tmp.getRoot(), "portrait.png", 300, 400));
		assertEquals(ImageConvertNoCropActivity.class.getName(), screen.getComponent().getClassName());
		ImageConvertNoCropActivity a = Robolectric.buildActivity(ImageConvertNoCropActivity.class, screen).setup().get();
		// 16:9 at 720 gives 1280x720. The 300x400 picture fitted to height 720 is scaled by 1.8 to
		// 540x720 and centred at (1280 - 540) / 2 = 370; (505,180) is a quarter into it each way.
		a.findViewById(R.id.scale169Button).performClick();
		a.findViewById(R.id.hd_720).performClick();
		// an unpaid user's 1080 tap keeps 720
		a.findViewById(R.id.hd_1080).performClick();
		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(1280, out.getWidth());
		assertEquals(720, out.getHeight());
		// the picture fitted to 540x720 in the middle (x 370 to 910), sharp
		assertColor("fitted", RED, out.getPixel(370 + 135, 180));
		assertColor("fitted", YELLOW, out.getPixel(370 + 405, 540));
		// Points 5 px inside the fitted picture's left and right sides, just above and just below
		// its middle y 360, so the edges are not blurred into the sides.
		assertColor("fitted edge", RED, out.getPixel(375, 355));
		assertColor("fitted edge", YELLOW, out.getPixel(905, 365));
		// the sides: the picture stretched over the whole size (its blur is RenderScript, which does
		// not run under Robolectric)
		assertColor("stretched copy", RED, out.getPixel(40, 100));
		assertColor("stretched copy", BLUE, out.getPixel(40, 620));
		assertColor("stretched copy", LIME, out.getPixel(1240, 100));
		assertColor("stretched copy", YELLOW, out.getPixel(1240, 620));
	}

	/**
	 * Like assertColor but ignoring alpha, with the tolerance given by the caller.
	 */
	private static boolean close(int a, int b, int tol) {
		return Math.abs(Color.red(a) - Color.red(b)) <= tol && Math.abs(Color.green(a) - Color.green(b)) <= tol
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tol;
	}

	/**
	 * Every picture pixel (on a 4-pixel grid) whose place on screen lies inside a flat area must
	 * have the colour the screen shows there; the screen is the sticker root drawn with the
	 * stickers out of edit mode. Returns how many compared pixels show a sticker.
	 */
	private static int assertDrawnAsShown(View root, ImageView preview, Bitmap out) {
		// The screen as drawn by the view tree, read as the reference.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The image matrix maps bitmap pixels into the preview: m[0] and m[4] are the scales, m[2]
		// and m[5] the translations; adding the preview's left and top assumes its position is
		// relative to root.
		float[] m = new float[9];
		preview.getImageMatrix().getValues(m);
		int compared = 0, sticker = 0, wrong = 0;
		// A 6 px margin keeps the ±3 px neighbourhood inside the picture's image; the 4-px step
		// thins the samples.
		for (int py = 6; py < out.getHeight() - 6; py += 4) {
			for (int px = 6; px < out.getWidth() - 6; px += 4) {
				int vx = (int) (preview.getLeft() + m[2] + (px + 0.5f) * m[0]);
				int vy = (int) (preview.getTop() + m[5] + (py + 0.5f) * m[4]);
				int shown = screen.getPixel(vx, vy);
				boolean flat = true;
				// A point counts only when its 3x3 neighbours at ±3 px all lie within 8 of it,
				// which skips sticker outlines, quadrant seams and antialiased pixels where small
				// placement offsets would change the colour.
				for (int d = -3; d <= 3 && flat; d += 3) {
					flat = close(shown, screen.getPixel(vx + d, vy - 3), 8) && close(shown, screen.getPixel(vx + d, vy), 8)
							&& close(shown, screen.getPixel(vx + d, vy + 3), 8);
				}
				if (!flat) {
					continue;
				}
				compared++;
				// A flat colour far from all four quadrant colours is taken to be sticker or text.
				if (!close(shown, RED, 20) && !close(shown, LIME, 20) && !close(shown, BLUE, 20) && !close(shown, YELLOW, 20)) {
					sticker++;
				}
				if (!close(shown, out.getPixel(px, py), 30)) {
					wrong++;
				}
			}
		}
		// At most one compared pixel in 50 may differ: with 5000 compared, 100 may be wrong.
		assertTrue(wrong + " of " + compared + " differ from the screen", wrong * 50 <= compared);
		return sticker;
	}

	/**
	 * Drags a sticker from the middle of the root by (dx, dy), then turns it by about the given
	 * degrees and scales it by k with its bottom-right handle; halfW and halfH are its shown half
	 * size. The handle's place is known only after the sticker has been laid out and drawn.
	 */
	private static void dragAndTurn(StickerView sticker, View root, float dx, float dy,
			float halfW, float halfH, double degrees, double k) {
		// The sticker is grabbed at the root's middle, where a new sticker is placed; the last
		// pair is repeated so the final MOVE and the UP land on the same spot.
		float cx = root.getWidth() / 2f, cy = root.getHeight() / 2f;
		touch(sticker, cx, cy, cx + dx / 2, cy + dy / 2, cx + dx, cy + dy, cx + dx, cy + dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Drawing into a throwaway bitmap makes the sticker lay out its handles.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		double t = Math.toRadians(degrees);
		// The handle's target is the corner offset (halfW, halfH) turned by the angle and scaled
		// by k around the new centre. With 128, 128, 30 degrees and 0.6 the offset is (28.1,
		// 104.9); with 0 degrees and 0.4 it is (51.2, 51.2).
		float mx = (float) (cx + dx + k * (halfW * Math.cos(t) - halfH * Math.sin(t)));
		float my = (float) (cy + dy + k * (halfW * Math.sin(t) + halfH * Math.cos(t)));
		// The handle is grabbed where it is before turning, at the unturned corner of the moved
		// sticker.
		touch(sticker, cx + dx + halfW, cy + dy + halfH, mx, my, mx, my);
		// Out of edit mode, so the drawn screen and the saved picture both show the sticker alone.
		sticker.setInEdit(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void stickersDrawnAsPlacedSizedAndTurned() throws Exception {
		Intent screen = pickFromMenu(R.id.image_sticker, picture);
		assertEquals(ImageStickerActivity.class.getName(), screen.getComponent().getClassName());
		ImageStickerActivity a = Robolectric.buildActivity(ImageStickerActivity.class, screen).setup().get();
		// Runs what the screen posted while starting, so root and the picture have their final
		// layout.
		shadowOf(Looper.getMainLooper()).idle();
		RelativeLayout root = a.findViewById(R.id.sticker_content_root);

		a.findViewById(R.id.sticker1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sticker_panel).getVisibility());
		// Looked up by asset name, so the order of the assets does not matter.
		int index = Arrays.asList(a.assetNames).indexOf("sticker_3.png");
		((GridView) a.findViewById(R.id.gridview)).performItemClick(null, index, index);
		// The newest sticker is the last child of root.
		StickerView sticker = (StickerView) root.getChildAt(root.getChildCount() - 1);
		// purple, 128 px shown twice as big: up-left, turned clockwise and shrunk; then a red one
		// down-right, shrunk
		dragAndTurn(sticker, root, -40, -30, 128, 128, 30, 0.6);
		// The drag is approximate, so a band of 15 to 45 degrees around the intended 30 is
		// accepted.
		int turned = new StickerData(400, 300, sticker).getRotation();
		assertTrue("turned " + turned, turned >= 15 && turned <= 45);
		a.findViewById(R.id.sticker2).performClick();
		index = Arrays.asList(a.assetNames).indexOf("sticker_1.png");
		((GridView) a.findViewById(R.id.gridview)).performItemClick(null, index, index);
		dragAndTurn((StickerView) root.getChildAt(root.getChildCount() - 1), root, 60, 50, 128, 128, 0, 0.4);

		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(400, out.getWidth());
		assertEquals(300, out.getHeight());
		int stickerPixels = assertDrawnAsShown(root, a.findViewById(R.id.image), out);
		// More than 300 sticker samples shows the stickers really reached the saved picture.
		assertTrue("sticker pixels " + stickerPixels, stickerPixels > 300);
	}

	@Test
	public void textDrawnAsPlacedSizedAndTurnedOnAPortraitPicture() throws Exception {
		Intent screen = pickFromMenu(R.id.image_text, TestMedia.picture(tmp.getRoot(), "portrait.png", 300, 400));
		assertEquals(ImageStickerActivity.class.getName(), screen.getComponent().getClassName());
		ImageStickerActivity a = Robolectric.buildActivity(ImageStickerActivity.class, screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RelativeLayout root = a.findViewById(R.id.sticker_content_root);
		// the text dialog lists /system/fonts, which this host lacks: the text comes through the
		// screen's own callback, rendered by the app's text renderer (on magenta)
		TextStyle style = new TextStyle();
		style.setText("Hi");
		style.setBackgroundColor(Color.MAGENTA);
		// Magenta keeps the text's box far from all four quadrant colours, so it counts as text
		// pixels.
		Bitmap rendered = TextBitmapFactory.render(style);
		a.onTextBitmapReady(rendered);
		StickerView text = (StickerView) root.getChildAt(root.getChildCount() - 1);
		// The text appears at half the root's width, so this is its shown scale, and the half
		// sizes below follow from it.
		float shown = root.getWidth() / 2f / rendered.getWidth();
		dragAndTurn(text, root, 10, 60, rendered.getWidth() * shown / 2, rendered.getHeight() * shown / 2, -40, 0.9);
		int turned = new StickerData(300, 400, text).getRotation();
		// A negative angle is a counterclockwise turn; -25 to -55 surrounds the -40 dragged.
		assertTrue("turned " + turned, turned <= -25 && turned >= -55);

		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(300, out.getWidth());
		assertEquals(400, out.getHeight());
		int textPixels = assertDrawnAsShown(root, a.findViewById(R.id.image), out);
		assertTrue("text pixels " + textPixels, textPixels > 200);
	}

	@Test
	public void cropTakesTheRectangle() throws Exception {
		Intent screen = pickFromMenu(R.id.image_crop, picture);
		assertEquals(ImageCropActivity.class.getName(), screen.getComponent().getClassName());
		ImageCropActivity a = Robolectric.buildActivity(ImageCropActivity.class, screen).setup().get();
		CropImageView view = a.findViewById(R.id.image_view);
		// The view's laid-out size; crop coordinates below are converted to picture pixels by
		// 400/w and 300/h, assuming the picture fills the view.
		float w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 100 && h > 100);
		// the top-left corner dragged to the middle, then the rectangle moved left by a fifth
		touch(view, w / 10, h / 10, w / 4, h / 4, w / 2, h / 2, w / 2, h / 2);
		// A drag inside the rectangle from 0.7w to 0.5w moves it left by 0.2w, so its left goes
		// from 0.5 to 0.3 of the width: x 120, while y stays at 150.
		touch(view, 0.7f * w, 0.7f * h, 0.6f * w, 0.7f * h, 0.5f * w, 0.7f * h, 0.5f * w, 0.7f * h);
		int x = Math.round(view.getRoiX() * 400 / w), y = Math.round(view.getRoiY() * 300 / h);
		int cw = (int) (view.getRoiWidth() * 400 / w), ch = (int) (view.getRoiHeight() * 300 / h);
		assertEquals(120, x, 2);
		assertEquals(150, y, 2);
		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(cw, out.getWidth());
		assertEquals(ch, out.getHeight());
		// 160 and 120 are 0.4 of 400 and 300.
		assertEquals(160, cw, 3);
		assertEquals(120, ch, 3);
		// The picture's seam at x 200 sits at 200 - x in the crop, 80 for x 120; the crop lies in
		// the picture's bottom half, so blue is left of it and yellow right.
		int border = 200 - x;
		assertColor("left of x=200", BLUE, out.getPixel(border - 3, ch / 2));
		assertColor("right of x=200", YELLOW, out.getPixel(border + 3, ch / 2));
		assertColor("corner", BLUE, out.getPixel(0, 0));
		assertColor("corner", YELLOW, out.getPixel(cw - 1, ch - 1));
	}

	/** What the filters with a plain rule do to each pixel, at their standard level. */
	private static void assertFilterDid(String name, Bitmap in, Bitmap out) {
		// A 30-px grid starting at 5 keeps the checks quick while covering the whole test card.
		for (int y = 5; y < in.getHeight(); y += 30) {
			for (int x = 5; x < in.getWidth(); x += 30) {
				int p = in.getPixel(x, y), r = Color.red(p), g = Color.green(p), b = Color.blue(p), q = out.getPixel(x, y);
				// Luma by the standard 0.299, 0.587, 0.114 weights.
				int gray = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
				Integer expected = null;
				switch (name) {
					case "grayscaleCommand": expected = Color.rgb(gray, gray, gray); break;
					case "invertColorCommand": expected = Color.rgb(255 - r, 255 - g, 255 - b); break;
					case "mirrorCommand": expected = in.getPixel(in.getWidth() - 1 - x, y); break;
					case "colorBoostCommandRed": expected = Color.rgb(Math.min(255, Math.round(r * 1.5f)), g, b); break;
					case "colorBoostCommandBlue": expected = Color.rgb(r, g, Math.min(255, Math.round(b * 1.5f))); break;
					case "sepiaCommand1": expected = Color.rgb(Math.min(255, gray + 40), Math.min(255, gray + 20), gray); break;
					// Each channel drops to two levels, 64 below 128 and 192 from 128 up.
					case "decreaseColorDepthCommand": expected = Color.rgb(r < 128 ? 64 : 192, g < 128 ? 64 : 192, b < 128 ? 64 : 192); break;
					// Only the 20 px corner must be black and the middle area unchanged; other
					// points take the output itself, so they pass.
					case "blackFrameCommand": expected = x < 20 && y < 20 ? Color.BLACK : x > 75 && x < 325 && y > 75 && y < 225 ? p : q; break;
				}
				// Filters not listed keep expected null and are checked only by the test's other
				// assertions.
				if (expected != null) {
					assertColor(name + " at " + x + "," + y, expected, q);
				}
			}
		}
	}

	@Test
	public void filtersEachThumbnailThenLevelThenOk() throws Exception {
		// a test card (bars, gradients, grey) so that every filter has mid tones to change
		String card = new File(tmp.getRoot(), "card.png").getPath();
		// The card is made by ffmpeg's test source, so ffmpeg must be on the path.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=400x300", "-frames:v", "1", card);
		Intent screen = pickFromMenu(R.id.image_filters, card);
		assertEquals(ImageFilterActivity.class.getName(), screen.getComponent().getClassName());
		ImageFilterActivity a = Robolectric.buildActivity(ImageFilterActivity.class, screen).setup().get();
		waitForDialog();
		Bitmap original = ImageState.getInstance().getOriginalBitmap();
		// A thumbnail of the unfiltered picture: each filter's thumbnail must differ from it,
		// showing its effect.
		Bitmap plainThumbnail = BitmapUtils.resizeBitmap(original, 96, 96, false);
		ImageView shown = a.findViewById(R.id.image_view);
		for (int id : ImageFilterActivity.commandIds) {
			String name = a.getResources().getResourceEntryName(id);
			ImageView thumbnail = a.findViewById(id);
			assertFalse(name + " thumbnail", ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(plainThumbnail));
			thumbnail.performClick();
			waitForDialog();
			Bitmap filtered = ImageState.getInstance().getProcessedBitmap();
			assertEquals(name, 400, filtered.getWidth());
			assertFalse(name, filtered.sameAs(original));
			assertFilterDid(name, original, filtered);
			// The shown bitmap must be the very object ImageState holds, not a copy.
			assertTrue(name + " shown", ((BitmapDrawable) shown.getDrawable()).getBitmap() == filtered);
		}

		// red warmth (1.1, 0.7, 0.7 at the standard level), dragged to level 100: 1.2, 0.4, 0.4
		a.findViewById(R.id.colorFilterCommand1).performClick();
		waitForDialog();
		SeekBar slider = a.findViewById(R.id.slider);
		// The level starts at 50, the standard one that assertFilterDid assumes.
		assertEquals(50, slider.getProgress());
		slider.setProgress(100);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 100, true);
		waitForDialog();

		a.findViewById(R.id.ok_button).performClick();
		Bitmap out = saved(a);
		assertEquals(400, out.getWidth());
		assertEquals(300, out.getHeight());
		for (int y = 10; y < 300; y += 40) {
			for (int x = 10; x < 400; x += 40) {
				int p = original.getPixel(x, y);
				// Red is capped at 255; green and blue, scaled down, cannot exceed it.
				int expected = Color.rgb(Math.min(255, Math.round(Color.red(p) * 1.2f)), Math.round(Color.green(p) * 0.4f), Math.round(Color.blue(p) * 0.4f));
				assertColor(x + "," + y, expected, out.getPixel(x, y));
			}
		}
	}

	@Test
	public void imageScreensOpenedWithNoPictureGoBackToTheMenuAndClose() {
		// With no original bitmap, each screen finishes while being created and sends the user to
		// the menu.
		ImageState.getInstance().setOriginalBitmap(null);
		for (Class<? extends Activity> screen : Arrays.asList(ImageFilterActivity.class, ImageFrameActivity.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).create();
			assertTrue(screen.getSimpleName(), c.get().isFinishing());
			assertEquals(MenuActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
			c.destroy();
		}
	}

	/** Taps the button, whose render then finishes after the user has left the screen. */
	private static void leaveWhileRendering(ActivityController<? extends Activity> c, int button) throws Exception {
		// Lets the screen's first render finish before the button is pressed.
		waitForDialog();
		Bitmap before = ImageState.getInstance().getProcessedBitmap();
		c.get().findViewById(button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		c.pause().stop().destroy();
		// The render stores a new processed bitmap even though the screen is gone; a changed
		// object marks it done.
		waitFor(() -> ImageState.getInstance().getProcessedBitmap() != before);
		// Gives the render's completion time to post to the main thread, then runs it, before the
		// dialog and started screens are checked.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void leavingFilterOrFrameWhileItRendersClosesItsDialogAndOpensNothing() throws Exception {
		// Screens built without an intent read this original from ImageState.
		ImageState.getInstance().setOriginalBitmap(BitmapFactory.decodeFile(picture));
		leaveWhileRendering(Robolectric.buildActivity(ImageFilterActivity.class).setup(), R.id.grayscaleCommand);
		leaveWhileRendering(Robolectric.buildActivity(ImageFrameActivity.class).setup(), R.id.vm_kalp_2_button);
	}
}
