/*
 * Drives each video job end to end under Robolectric. A menu button opens VideoSelectionActivity,
 * its result is handed back to the menu, and the screen the menu then starts is built from that
 * intent. Controls are set through views or the screen's own handlers and OK is tapped. The test
 * then idles the main looper until the success dialog shows, and checks the written file with
 * TestMedia's ffmpeg-based helpers: duration, size, audio, codecs, and gray-frame differences
 * against filtered frames of the source. FfmpegHelper's static paths and the billing stub's
 * purchases are shared across tests, so setUp resets them.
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
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.google.android.exoplayer2.Player;

import com.android.vending.billing.IInAppBillingService;

import melterix.billing.BillingActivity;
import melterix.util.CropImageView;
import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.StickerData;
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
 * The video jobs, each from its start (menu button, picker result, screen; or the video editor's
 * button), through the screen's controls and OK, to the file the real ffmpeg writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbingRetriever.class)
public class VideoJobsTest {

	/**
	 * Each test's generated clips live in a fresh folder that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	/**
	 * Built once per test in setUp; open() starts every job from this same menu instance.
	 */
	MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		// Granted before the menu is built, so the menu is created with the permissions already
		// held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// FfmpegHelper keeps static state that survives between tests in one process, so it is
		// cleared before each test.
		FfmpegHelper.clearAll();
		// Each test starts as an unpaid user; the GIF test depends on this to see the watermark
		// before it adds a purchase.
		IInAppBillingService.clearPurchases();
	}

	@After
	public void tearDown() {
		// Cleared again so a purchase added by one test cannot carry over into the next.
		IInAppBillingService.clearPurchases();
	}

	/**
	 * Robolectric holds posted main-thread tasks until the looper is idled; this runs every task
	 * that is due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu button -> VideoSelectionActivity, which hands back the chosen file -> the screen the menu opens. */
	<T extends Activity> T open(int button, String clip, Class<T> screen) {
		menu.findViewById(button).performClick();
		// Consumes the recorded request, whose intent is needed below both to build the picker and
		// to route the result back.
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(VideoSelectionActivity.class.getName(), request.intent.getComponent().getClassName());
		VideoSelectionActivity picker = Robolectric.buildActivity(VideoSelectionActivity.class, request.intent).setup().get();
		// Feeds the picker a file URI as if the user had picked that clip.
		picker.handleSinglePick(new Intent().setData(Uri.fromFile(new File(clip))));
		assertTrue(picker.isFinishing());
		// Forwards the picker's result code and intent to the menu, which reacts by starting the
		// job's screen.
		shadowOf(menu).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The menu's start may be posted rather than run directly, so the looper is drained before
		// the started intent is read.
		idle();
		return start(shadowOf(menu).getNextStartedActivity(), screen);
	}

	static <T extends Activity> T start(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() runs the full create-to-resume sequence, and the idle afterwards lets the
		// screen's posted loading work finish.
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** Taps OK and waits (bounded) for the success dialog; returns the output file. */
	static String runOk(BaseVideoActivity s) throws Exception {
		s.findViewById(R.id.ok_button).performClick();
		return await(s);
	}

	static String await(BaseVideoActivity s) throws Exception {
		// Allows up to 240 s, because the real ffmpeg encodes the file.
		awaitSuccess(s, 240_000);
		// After success the output must also be the current path, which is how a finished job's
		// file becomes the input for the next tool.
		assertEquals(FfmpegHelper.getOutputPath(), FfmpegHelper.getCurrentPath());
		return FfmpegHelper.getOutputPath();
	}

	/** A 2 s MPEG-4 .mov (not .mp4), with a mono tone or silent, registered with its facts. */
	String mov(String name, String size, boolean sound) throws Exception {
		String clip = new File(dir, name).getPath();
		// A 25 fps test pattern plus a 440 Hz tone. When sound is off, the second -map is a
		// negative mapping, so only the video stream is written.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=2", "-f",
				"lavfi", "-i", "sine=frequency=440:duration=2", "-map", "0:v", "-map", sound ? "1:a" : "-1:a", "-c:v", "mpeg4",
				"-c:a", "pcm_s16le", clip);
		return TestMedia.register(clip);
	}

	static boolean silent(String path) throws Exception {
		// Counts the file as silent when volumedetect reports the floor level it gives for
		// all-zero samples.
		return TestMedia.run("ffmpeg", "-i", path, "-af", "volumedetect", "-f", "null", "-").contains("max_volume: -91");
	}

	@Test
	public void editorShowsTheVideoOpensEachToolSharesAndTellsItsDetails() throws Exception {
		String clip = TestMedia.clip(dir, "walk.mp4", "320x240", 3, true);
		VideoEditorActivity editor = open(R.id.edit_video, clip, VideoEditorActivity.class);
		// The player reports the 3 s clip in milliseconds, with 50 ms of slack.
		assertEquals(3000, editor.player.getDuration(), 50);
		// Hidden here because the input is already .mp4; the toMp4 test expects it visible for a
		// .mov.
		assertEquals(View.GONE, editor.findViewById(R.id.convert_to_mp4).getVisibility());
		// A parallel array to screens: button i must start screens[i]. The sticker and text
		// buttons both open VideoStickerActivity.
		int[] buttons = {R.id.trim_button, R.id.rotate_button, R.id.reverse_button, R.id.capture_button,
				R.id.resize_button, R.id.mute_button, R.id.convert_video_nocrop_button, R.id.crop_button,
				R.id.speed_button, R.id.mp4_button, R.id.convert_gif_button, R.id.sticker_button, R.id.text_button};
		Class<?>[] screens = {VideoTrimActivity.class, VideoRotateActivity.class, VideoReverseActivity.class,
				VideoImageCaptureActivity.class, VideoResizeActivity.class, VideoMuteActivity.class,
				VideoConvertNoCropActivity.class, VideoCropActivity.class, VideoSpeedActivity.class,
				VideoToMp4Activity.class, VideoConvertGifActivity.class, VideoStickerActivity.class,
				VideoStickerActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			editor.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the intent it returns, so each check sees only the
			// start caused by this click.
			assertEquals(screens[i].getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		}
		editor.findViewById(R.id.video_share_button).performClick();
		// Sharing starts a chooser, and the SEND intent with the file's URI is carried inside it
		// as EXTRA_INTENT.
		Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(clip)), share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(editor).clickMenuItem(R.id.info);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The info dialog must name the file, its size and its folder.
		assertTrue(info, info.contains("walk.mp4") && info.contains("320x240") && info.contains(dir.getPath()));
	}

	@Test
	public void trimWritesTheChosenRangeAsAShorterMp4() throws Exception {
		String clip = TestMedia.clip(dir, "run.mp4", "320x240", 6, true);
		VideoTrimActivity trim = open(R.id.trim_video, clip, VideoTrimActivity.class);
		// The 6 s clip gives a maximum of 60, so one unit is a tenth of a second.
		assertEquals(60, trim.getMaxValue());
		// The stream copy would start at the keyframe at 0 s, over 2 s early, so the range is cut again exactly.
		trim.rangeSeekBar.setSelectedMinValue(30);
		// Selecting 30 to 45 chooses 3.0 s to 4.5 s, hence the 1.5 s expected below; source frame
		// 75 is the frame the output's first frame must match.
		trim.rangeSeekBar.setSelectedMaxValue(45);
		trim.notifyRangeChanged();

		String out = runOk(trim);
		assertTrue(out.endsWith(".mp4"));
		assertEquals(1.5, TestMedia.duration(out), 0.1);
		assertTrue(TestMedia.hasAudio(out));
		assertTrue(diff(gray(out, 0, null), gray(clip, 75, null)) < 3);
	}

	@Test
	public void reverseTurnsVideoAndSoundRoundAndBoomerangPlaysForwardThenBack() throws Exception {
		String clip = TestMedia.clip(dir, "swing.mp4", "320x240", 2, true);
		int last = frames(clip) - 1;
		VideoReverseActivity reverse = open(R.id.video_reverse, clip, VideoReverseActivity.class);
		String out = runOk(reverse);
		assertEquals(2.0, TestMedia.duration(out), 0.1);
		assertTrue(TestMedia.hasAudio(out));
		// The first output frame must equal the source's last frame.
		assertTrue(diff(gray(out, 0, null), gray(clip, last, null)) < 3);
		// The last output frame must equal the source's first frame.
		assertTrue(diff(gray(out, last, null), gray(clip, 0, null)) < 3);

		// A second run on the same clip, this time in boomerang mode.
		VideoReverseActivity boomerang = open(R.id.video_reverse, clip, VideoReverseActivity.class);
		boomerang.reverseChanged(boomerang.findViewById(R.id.boomerang));
		out = runOk(boomerang);
		// Forward plus backward doubles the length: 2 s becomes 4 s.
		assertEquals(4.0, TestMedia.duration(out), 0.15);
		assertTrue(TestMedia.hasAudio(out));
		assertTrue(diff(gray(out, 0, null), gray(clip, 0, null)) < 3);
		// With n source frames the boomerang has 2n frames, so its last index is 2·last+1. At 50
		// frames that is index 99, which must show source frame 0 again.
		assertTrue(diff(gray(out, 2 * last + 1, null), gray(clip, 0, null)) < 3);
	}

	@Test
	public void resizeGivesTheChosenRatioInEvenSmallerDimensionsKeepingAMonoSound() throws Exception {
		// Not an MP4, so it is converted first; its mono sound must survive that.
		String clip = mov("wide.mov", "330x250", true);
		VideoResizeActivity resize = open(R.id.video_resize, clip, VideoResizeActivity.class);
		// The label must show the target size before encoding starts, and the file must come out
		// at exactly that size, with both sides even.
		drag((SeekBar) resize.findViewById(R.id.slider), 55);
		assertEquals("180x136", ((TextView) resize.findViewById(R.id.videoScreenSize)).getText().toString());

		String out = runOk(resize);
		assertEquals("180x136", size(out));
		// The mono tone from the .mov must still be audible after the conversion and the resize.
		assertFalse(silent(out));
	}

	@Test
	public void rotateTurnsTheFramesAndNoChangeLeavesNothingOpen() throws Exception {
		String clip = TestMedia.clip(dir, "tilt.mp4", "320x240", 2, true);
		int[] taps = {R.id.rotate_right_button, R.id.rotate_left_button};
		String[] filters = {"transpose=1", "transpose=2"};
		// Each pass starts a fresh screen: one right turn (transpose=1, clockwise) and one left
		// turn (transpose=2, counter-clockwise).
		for (int i = 0; i < 2; i++) {
			VideoRotateActivity rotate = open(R.id.video_rotate, clip, VideoRotateActivity.class);
			rotate.findViewById(taps[i]).performClick();
			// The preview bitmap is already turned, so its width becomes the source height.
			assertEquals(240, ImageState.getInstance().getProcessedBitmap().getWidth());
			String out = runOk(rotate);
			assertEquals("240x320", size(out));
			assertTrue(TestMedia.hasAudio(out));
			assertTrue(diff(gray(out, 0, null), gray(clip, 0, filters[i])) < 3);
		}
		// Two right turns make 180°, the same as a horizontal plus a vertical flip, so the size
		// stays 320x240.
		VideoRotateActivity half = open(R.id.video_rotate, clip, VideoRotateActivity.class);
		half.findViewById(R.id.rotate_right_button).performClick();
		half.findViewById(R.id.rotate_right_button).performClick();
		String out = runOk(half);
		assertEquals("320x240", size(out));
		assertTrue(diff(gray(out, 0, null), gray(clip, 0, "hflip,vflip")) < 3);

		VideoRotateActivity none = open(R.id.video_rotate, clip, VideoRotateActivity.class);
		// Four right turns bring the rotation back to none.
		for (int i = 0; i < 4; i++)
			none.findViewById(R.id.rotate_right_button).performClick();
		none.findViewById(R.id.ok_button).performClick();
		Intent next = null;
		// Polls for up to 10 s, since nothing is encoded and the screen should go straight to the
		// editor.
		for (long end = System.currentTimeMillis() + 10_000; next == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
			next = shadowOf(none).getNextStartedActivity();
		}
		assertEquals(VideoEditorActivity.class.getName(), next.getComponent().getClassName());
		idle();
		assertFalse(none.processingDialog.isShowing());
		NotificationManager nm = (NotificationManager) none.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification may be left under id 2 after a job that does nothing.
		assertNull(shadowOf(nm).getNotification(2));
		// The current path stays on the source clip, because no output replaced it.
		assertEquals(clip, FfmpegHelper.getCurrentPath());
	}

	@Test
	public void cropWritesTheChosenRectangleAtItsOffset() throws Exception {
		String clip = TestMedia.clip(dir, "scene.mp4", "320x240", 2, false);
		VideoCropActivity crop = open(R.id.video_crop, clip, VideoCropActivity.class);
		CropImageView view = crop.findViewById(R.id.image_view);
		float l = view.getRoiX(), t = view.getRoiY();
		// The drag starts at the crop rectangle's top-left corner and moves it by a fifth of the
		// view's width and a sixth of its height.
		touch(view, MotionEvent.ACTION_DOWN, l, t);
		touch(view, MotionEvent.ACTION_MOVE, l + view.getWidth() / 5f, t + view.getHeight() / 6f);
		touch(view, MotionEvent.ACTION_UP, l + view.getWidth() / 5f, t + view.getHeight() / 6f);
		// These factors map view pixels to the 320x240 video pixels.
		float rx = 320f / view.getWidth(), ry = 240f / view.getHeight();
		int x = (int) (view.getRoiX() * rx), y = (int) (view.getRoiY() * ry);
		// The origin must have moved well inside the frame, past 40 by 30 video pixels.
		assertTrue(x > 40 && y > 30);

		String out = runOk(crop);
		String[] wh = size(out).split("x");
		int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
		// The output size may differ from the mapped rectangle by up to 3 px, which allows for the
		// rounding to even sizes.
		assertEquals(view.getRoiWidth() * rx, w, 3);
		assertEquals(view.getRoiHeight() * ry, h, 3);
		assertTrue(TestMedia.hasAudio(out));
		// The first frame is compared with ffmpeg's own crop of the source, using the same size
		// and origin.
		assertTrue(diff(gray(out, 0, null), gray(clip, 0, "crop=" + w + ":" + h + ":" + x + ":" + y)) < 4);

		// An odd origin on a 4:4:4 clip, which ffmpeg's crop does not round, still gives the even size
		// the encoder needs.
		String full = new File(dir, "full.mp4").getPath();
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2", "-f",
				"lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv444p", "-shortest", full);
		crop = open(R.id.video_crop, TestMedia.register(full), VideoCropActivity.class);
		view = crop.findViewById(R.id.image_view);
		// A drag that starts at the rectangle's centre shifts it; it moves one view pixel at a
		// time until the mapped x origin is odd.
		while ((int) (view.getRoiX() * rx) % 2 == 0) {
			float cx = view.getRoiX() + view.getRoiWidth() / 2f, cy = view.getRoiY() + view.getRoiHeight() / 2f;
			touch(view, MotionEvent.ACTION_DOWN, cx, cy);
			touch(view, MotionEvent.ACTION_MOVE, cx + 1, cy);
			touch(view, MotionEvent.ACTION_UP, cx + 1, cy);
		}
		wh = size(runOk(crop)).split("x");
		// Both sides must be even even though the origin is odd.
		assertEquals(0, Integer.parseInt(wh[0]) % 2);
		assertEquals(0, Integer.parseInt(wh[1]) % 2);
	}

	@Test
	public void muteWritesTheVideoWithoutAnAudioStream() throws Exception {
		String clip = TestMedia.clip(dir, "loud.mp4", "320x240", 2, true);
		// The screen is opened and run in one step, with no controls touched.
		String out = runOk(open(R.id.video_mute, clip, VideoMuteActivity.class));
		assertFalse(TestMedia.hasAudio(out));
		assertEquals("320x240", size(out));
		assertEquals(2.0, TestMedia.duration(out), 0.1);
	}

	@Test
	public void aJobWhoseFileIsGoneShowsTheErrorAndLeavesNothingOpen() throws Exception {
		String clip = TestMedia.clip(dir, "lost.mp4", "320x240", 2, true);
		VideoMuteActivity mute = open(R.id.video_mute, clip, VideoMuteActivity.class);
		// The source is deleted after the screen has opened, so only the job itself finds it
		// missing.
		assertTrue(new File(clip).delete());
		mute.findViewById(R.id.ok_button).performClick();
		// Polls for up to 60 s for the error dialog, idling the looper between checks.
		for (long end = System.currentTimeMillis() + 60_000; !mute.errorDialog.isShowing(); ) {
			assertTrue("no error shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
		assertFalse(mute.processingDialog.isShowing());
		assertFalse(mute.successDialog.isShowing());
		NotificationManager nm = (NotificationManager) mute.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failed job must leave neither its progress dialog nor a notification under id 2
		// behind.
		assertNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void everySpeedGivesTheMatchingDuration() throws Exception {
		String clip = TestMedia.clip(dir, "dance.mp4", "160x120", 2, true);
		// One full run per speed label, each on a fresh screen.
		for (int i = 0; i < FfmpegHelper.speedLabels.length; i++) {
			VideoSpeedActivity speed = open(R.id.video_slowmotion, clip, VideoSpeedActivity.class);
			// Slider position i selects speed i.
			drag((SeekBar) speed.findViewById(R.id.speed_slider), i);
			String out = runOk(speed);
			double expected = 2.0 / FfmpegHelper.getSpeed(i);
			// The label serves as the failure message. The tolerance is 5% plus 0.1 s; for
			// example, an expected 1 s allows ±0.15 s.
			assertEquals(FfmpegHelper.speedLabels[i], expected, TestMedia.duration(out), 0.05 * expected + 0.1);
			assertTrue(TestMedia.hasAudio(out));
		}
	}

	@Test
	public void videoScreensOpenedWithNoVideoSendToTheMenuAndClose() {
		List<Class<? extends Activity>> screens = Arrays.asList(VideoEditorActivity.class, VideoConvertGifActivity.class,
				VideoConvertInstagramActivity.class, VideoConvertNoCropActivity.class, VideoConvertNoCutActivity.class,
				VideoCropActivity.class, VideoToAudioActivity.class, VideoTrimActivity.class, VideoMuteActivity.class,
				VideoResizeActivity.class, VideoReverseActivity.class, VideoRotateActivity.class, VideoToMp4Activity.class,
				VideoImageCaptureActivity.class, VideoPlusMusicActivity.class);
		// With no current video, every listed screen must give up as soon as it is created.
		FfmpegHelper.setCurrentPath(null);
		for (Class<? extends Activity> screen : screens) {
			// Only create() runs, because each screen must already be finishing by then.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).create();
			assertTrue(screen.getSimpleName(), c.get().isFinishing());
			assertEquals(MenuActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
			// Destroyed so the next screen starts without this one still alive.
			c.destroy();
		}
	}

	@Test
	public void editorPausesWhileAwayAndPlaysAgainWhenBackFromATool() throws Exception {
		// The editor is given its video directly rather than through the menu.
		FfmpegHelper.setCurrentPath(TestMedia.clip(dir, "loop.mp4", "160x120", 2, false));
		ActivityController<VideoEditorActivity> c = Robolectric.buildActivity(VideoEditorActivity.class).setup();
		VideoEditorActivity editor = c.get();
		idle();
		c.pause();
		assertFalse(editor.player.getPlayWhenReady());
		c.resume();
		// The capture tool is opened, then the editor is paused and resumed as if the user went
		// there and came back.
		editor.findViewById(R.id.capture_button).performClick();
		c.pause().resume();
		idle();
		// After coming back the player must be ready again and set to play.
		assertEquals(Player.STATE_READY, editor.player.getPlaybackState());
		assertTrue(editor.player.getPlayWhenReady());
	}

	@Test
	public void toMp4MakesH264WithAacKeepingTheSoundOrAddingSilence() throws Exception {
		// Runs once with a tone and once silent, each from a .mov clip.
		for (boolean sound : new boolean[]{true, false}) {
			String clip = mov("old" + sound + ".mov", "320x240", sound);
			VideoEditorActivity editor = open(R.id.edit_video, clip, VideoEditorActivity.class);
			// The convert row is shown because the input is not .mp4.
			assertEquals(View.VISIBLE, editor.findViewById(R.id.convert_to_mp4).getVisibility());
			editor.findViewById(R.id.mp4_button).performClick();
			String out = runOk(start(shadowOf(editor).getNextStartedActivity(), VideoToMp4Activity.class));
			assertTrue(out.endsWith(".mp4"));
			assertEquals("h264", TestMedia.probe(out, "v:0", "stream=codec_name"));
			assertEquals("aac", TestMedia.probe(out, "a:0", "stream=codec_name"));
			// Without source audio the output still has an AAC stream, but it must be silent.
			assertEquals(sound, !silent(out));
		}
	}

	@Test
	public void stickersAndTextAreBurnedInWhereTheyWerePlaced() throws Exception {
		String clip = TestMedia.clip(dir, "party.mp4", "320x240", 2, false);
		VideoStickerActivity screen = open(R.id.video_sticker, clip, VideoStickerActivity.class);
		// Places a sticker on the left and text on the right of the preview's lower half.
		TestScreens.placeStickerAndText(screen);

		String out = runOk(screen);
		assertTrue(TestMedia.hasAudio(out));
		assertEquals("320x240", size(out));
		int[] o = gray(out, 0, null), in = gray(clip, 0, null);
		assertEquals(2, screen.stickerInfos.size());
		StickerData a = screen.stickerInfos.get(0), b = screen.stickerInfos.get(1);
		// Stored positions are in 320x240 video pixels: the first lies left of the centre line at
		// x 160, the second right of it, and both lie below y 120.
		assertTrue(a.getX() < 160 && b.getX() > 160 && a.getY() > 120 && b.getY() > 120);
		// Around each placed item the frame must differ clearly from the source.
		assertTrue(diffAround(o, in, 320, a.getX(), a.getY(), 4) > 20);
		assertTrue(diffAround(o, in, 320, b.getX(), b.getY(), 4) > 20);
		// A 20 px area at the top centre, away from both items, must stay unchanged.
		assertTrue(diffAround(o, in, 320, 160, 40, 20) < 4);
	}

	@Test
	public void noCropFitsTheVideoIntoTheChosenShapeOverItsBlurredCopy() throws Exception {
		String clip = TestMedia.clip(dir, "beach.mp4", "320x240", 2, true);
		VideoConvertNoCropActivity screen = open(R.id.insta_nocrop_video, clip, VideoConvertNoCropActivity.class);
		screen.videoDimensionFormatChanged(screen.findViewById(R.id.scale169Button));
		screen.videoHDFormatChanged(screen.findViewById(R.id.sd_360));

		String out = runOk(screen);
		String expected = melterix.util.BitmapUtils.getPresetWidth(3, 4) + "x" + melterix.util.BitmapUtils.getPresetHeight(3, 4);
		assertEquals(expected, size(out));
		assertTrue(TestMedia.hasAudio(out));
		String[] wh = expected.split("x");
		int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
		// fw is the source's width when scaled to the output height at 4:3; for example, a height
		// of 360 would give 480.
		int fw = 320 * h / 240;
		int[] o = gray(out, 0, null);
		// The expected centre is the source scaled to fw by h and padded evenly on both sides.
		int[] fitted = gray(clip, 0, "scale=" + fw + ":" + h + ",pad=" + w + ":" + h + ":" + (w - fw) / 2 + ":0");
		assertTrue(diffAround(o, fitted, w, w / 2, h / 2, h / 4) < 4);
		// The point halfway across the left margin must match the full-frame blurred copy instead.
		assertTrue(diffAround(o, gray(clip, 0, "scale=" + w + ":" + h + ",boxblur=89"), w, (w - fw) / 4, h / 2, 8) < 8);
	}

	@Test
	public void frameCaptureOpensThePictureEditorOnTheChosenFrame() throws Exception {
		String clip = TestMedia.clip(dir, "moment.mp4", "320x240", 3, false);
		VideoImageCaptureActivity capture = open(R.id.videotopicture_button, clip, VideoImageCaptureActivity.class);
		SeekBar slider = capture.findViewById(R.id.slider);
		// The 3 s clip gives a slider with one step per second.
		assertEquals(3, slider.getMax());
		drag(slider, 2);
		capture.findViewById(R.id.ok_button).performClick();
		assertEquals(ImageEditorActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
		String saved = ImageState.getInstance().getPath();
		assertNotNull(saved);
		Bitmap picture = BitmapFactory.decodeFile(saved);
		// The saved picture must be exactly the frame at 2 s (2,000,000 µs) and not the one at 1
		// s.
		assertTrue(picture.sameAs(TestMedia.frame(clip, 2_000_000)));
		assertFalse(picture.sameAs(TestMedia.frame(clip, 1_000_000)));
	}

	@Test
	public void videoToGifWritesTheRangeAtTheSpeedReversedWithTheWatermarkOnlyAnUnpaidUserGets() throws Exception {
		String clip = TestMedia.clip(dir, "jump.mp4", "320x240", 6, true);
		VideoConvertGifActivity gif = open(R.id.videoToGif, clip, VideoConvertGifActivity.class);
		// 30 to 50 selects 3.0 s to 5.0 s.
		gif.rangeSeekBar.setSelectedMinValue(30);
		gif.rangeSeekBar.setSelectedMaxValue(50);
		gif.notifyRangeChanged();
		gif.onSpeedButtonClicked(null);
		// Speed, boomerang and reverse together bring the 2 s range down to the 1.0 s checked
		// below.
		drag((SeekBar) gif.findViewById(R.id.speed_slider), 10);
		gif.onBoomerangButtonClicked(null);
		gif.reverseChanged(gif.findViewById(R.id.reverse));

		String out = runOk(gif);
		assertTrue(out.endsWith(".gif"));
		assertEquals("640x480", size(out));
		assertEquals(1.0, TestMedia.duration(out), 0.15);
		assertEquals("15/1", TestMedia.probe(out, "v:0", "stream=r_frame_rate"));
		int[] first = gray(out, 0, "scale=32:24");
		// Compared at 32x24 to reduce noise: the first GIF frame must be nearer source frame 122,
		// at the range's end, than frame 77 at its start, which shows the reversal.
		assertTrue(diff(first, gray(clip, 122, "scale=32:24")) < diff(first, gray(clip, 77, "scale=32:24")));

		Bitmap logo = BitmapFactory.decodeResource(gif.getResources(), R.mipmap.melterix_legant);
		// The logo is scaled to 160 px wide and keeps its aspect ratio.
		int lw = 160, lh = lw * logo.getHeight() / logo.getWidth();
		int[] o = gray(out, 0, null);
		int[] plain = gray(clip, 122, "scale=640:480");
		// (lx, ly) is the logo's centre when the logo sits 4 px in from the bottom-right corner;
		// half is a quarter of its shorter side.
		int lx = 640 - 4 - lw / 2, ly = 480 - 4 - lh / 2, half = Math.min(lh, lw) / 4;
		// The watermark must change that area clearly, compared with the plain frame scaled to the
		// same size.
		assertTrue(diffAround(o, plain, 640, lx, ly, half) > 20);

		// A paying user is asked for the execution settings first and gets no watermark.
		IInAppBillingService.addPurchase(BillingActivity.SKU_PRO);
		// The same range is chosen, with no speed, boomerang or reverse.
		VideoConvertGifActivity paid = open(R.id.videoToGif, clip, VideoConvertGifActivity.class);
		paid.rangeSeekBar.setSelectedMinValue(30);
		paid.rangeSeekBar.setSelectedMaxValue(50);
		paid.notifyRangeChanged();
		paid.findViewById(R.id.ok_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK was already tapped and the settings dialog confirmed, so only the wait is left.
		out = await(paid);
		// The plain 2 s range keeps its length.
		assertEquals(2.0, TestMedia.duration(out), 0.15);
		double d = diffAround(gray(out, 0, null), gray(clip, 75, "scale=640:480"), 640, lx, ly, half);
		// Without the watermark, the corner must match the plain source frame.
		assertTrue("corner differs by " + d, d < 8);
	}
}
