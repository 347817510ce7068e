/*
 * End-to-end Robolectric tests of the audio and multi-clip jobs, each driven the way a user would
 * drive it. tapMenu presses a MenuActivity button and takes the picker request, and a pick helper
 * writes the static state the picker would leave in FfmpegHelper or AudioEditorActivity. returnOk
 * or pickerReturns then delivers RESULT_OK, open builds the screen that follows, and runOk taps OK
 * and waits for the job. Inputs are made with the ffmpeg command in a temporary folder, and
 * outputs are checked through TestMedia for size, duration, streams and pixel colours.
 * FfmpegHelper, ProcessState and MediaRows.rows are static, so setUp and the tests reset them
 * before use.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ffmpeg.process.ProcessState;
import melterix.util.FfmpegHelper;
import melterix.util.ProbingRetriever;
import melterix.util.StickerData;
import melterix.util.TestMedia;

/**
 * The audio and multi-clip jobs, each started from its menu button: the picker's result (what the
 * picker stores), the screen, its controls and OK, then the real ffmpeg on clips made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbingRetriever.class)
public class AudioMultiClipJobsTest {

	/**
	 * Gives each test a fresh folder for its generated clips, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		// The permissions are granted and the video size preference is written before MenuActivity
		// is built, and the static FfmpegHelper paths and ProcessState flags are reset so nothing
		// carries over from an earlier test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_SETTINGS);
		// A smaller video size from the settings keeps the encodes short.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("videoScreenSize", "480x480").commit();
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		FfmpegHelper.clearAll();
		FfmpegHelper.getUris().clear();
		ProcessState.finished = false;
		ProcessState.stopped = false;
	}

	/**
	 * Runs every task queued on the main looper so far.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A clip of one flat colour, with or without a tone, registered with its facts. */
	String colorClip(String name, String color, String size, int seconds, boolean audio) throws Exception {
		String path = new File(dir, name).getPath();
		// A lavfi colour source at 25 fps; red, 320x240 and 5 s, for example, gives 125 frames of
		// solid red.
		String video = "color=c=" + color + ":s=" + size + ":r=25:d=" + seconds;
		if (audio) {
			// With audio, a 440 Hz sine of the same length is added as AAC, and -shortest ends the
			// file with the shorter stream.
			TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i",
					"sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
					"-shortest", path);
		} else {
			TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", video, "-c:v", "libx264", "-pix_fmt",
					"yuv420p", path);
		}
		return TestMedia.register(path);
	}

	/** A 160x120 clip, red for the given seconds then blue as long, with a tone throughout. */
	String redThenBlue(String name, int seconds) throws Exception {
		String path = new File(dir, name).getPath();
		// The two colour inputs are joined as video only and the tone, 2 * seconds long, is mapped
		// as the audio; redThenBlue(name, 31) gives 62 s with the colour change at 31 s.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=160x120:r=25:d=" + seconds, "-f",
				"lavfi", "-i", "color=c=blue:s=160x120:r=25:d=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + 2 * seconds,
				"-filter_complex", "[0][1]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2:a", "-c:v", "libx264", "-pix_fmt",
				"yuv420p", "-c:a", "aac", "-shortest", path);
		return TestMedia.register(path);
	}

	/** An audio file of the given seconds made with ffmpeg (a tone), registered with its facts. */
	String audio(String name, int seconds) throws Exception {
		String path = new File(dir, name).getPath();
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, path);
		return TestMedia.register(path);
	}

	/** The colour at (x, y) of the frame at the given second, as 0xRRGGBB. */
	static int pixel(String video, double second, int x, int y) throws Exception {
		// The frame is asked for in microseconds (4.5 s becomes 4 500 000) and the mask drops the
		// alpha byte.
		return TestMedia.frame(video, Math.round(second * 1e6)).getPixel(x, y) & 0xFFFFFF;
	}

	/** Whether a colour is near the expected one (the encode moves each channel a little). */
	static boolean near(int expected, int actual) {
		// Compares the blue, green and red bytes in turn (shifts 0, 8, 16) and fails on any
		// difference over 40; 0xE81010 is near 0xFF0000, since its channels differ by 23, 16 and
		// 16.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 40) {
				return false;
			}
		}
		return true;
	}

	static void assertColor(int expected, int actual) {
		assertTrue(String.format("expected %06x, was %06x", expected, actual), near(expected, actual));
	}

	/** Taps the menu button and returns the picker request it starts. */
	Intent tapMenu(int buttonId) {
		menu.findViewById(buttonId).performClick();
		// The click is expected to start the picker for a result, so the next such start is the
		// request to answer.
		return shadowOf(menu).getNextStartedActivityForResult().intent;
	}

	/** The picker returns OK to the activity that asked; returns the screen that opens next. */
	static Intent returnOk(Activity from, Intent request) {
		while (shadowOf(from).getNextStartedActivity() != null) {
			// Earlier starts are not this result's.
		}
		// The result goes to the requesting activity, the looper is idled so its handler runs, and
		// the next start it makes is returned, or null when it starts nothing.
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent());
		idle();
		return shadowOf(from).getNextStartedActivity();
	}

	Intent pickerReturns(Intent request) {
		return returnOk(menu, request);
	}

	/** The next activity started (by any activity) for the given class name or action. */
	static Intent started(Activity from, String classOrAction) {
		Intent i;
		// Starts that match neither the action nor the component class are consumed and skipped;
		// if none matches, the test fails.
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (classOrAction.equals(i.getAction())
					|| (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
				return i;
			}
		}
		throw new AssertionError("not started: " + classOrAction);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Fails unless the intent targets the expected class, then runs the screen through its
		// full setup lifecycle and idles the looper.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** What VideoSelectionActivity stores for a single pick. */
	static void pickVideo(String path) {
		FfmpegHelper.clearAll();
		FfmpegHelper.setCurrentPath(path);
	}

	/** What VideoSelectionActivity stores for a multiple pick (opened without UPDATE_MODE). */
	static void pickVideos(String... paths) {
		FfmpegHelper.clearAll();
		for (String p : paths) {
			FfmpegHelper.addInputPath(p);
		}
	}

	/** What AudioSelectionActivity stores for a pick (the duration comes from MediaStore there). */
	static void pickAudio(String path) throws Exception {
		// Seconds from TestMedia become whole milliseconds: a 3.0 s file is passed as 3000.
		AudioEditorActivity.setAudioSource(path, Math.round(TestMedia.duration(path) * 1000));
	}

	/** Taps OK and waits (bounded) until the job has reported success; returns the output path. */
	static String runOk(BaseVideoActivity screen) throws Exception {
		// Polls every 50 ms for at most 240 s, idling the looper each time so work posted from the
		// job reaches the screen, until the processing dialog is closed and ProcessState.busy is
		// false.
		screen.findViewById(R.id.ok_button).performClick();
		long end = System.currentTimeMillis() + 240_000;
		do {
			Thread.sleep(50);
			idle();
		} while ((screen.processingDialog.isShowing() || ProcessState.busy) && System.currentTimeMillis() < end);
		// A non-null errorMessage fails the test with that message as its text; otherwise the
		// success dialog must be showing, and the output path is read from FfmpegHelper.
		assertNull(screen.errorMessage, screen.errorMessage);
		assertTrue("success dialog", screen.successDialog.isShowing());
		return FfmpegHelper.getOutputPath();
	}

	static void assertVideo(String out, int w, int h, double seconds) throws Exception {
		assertEquals(w + "," + h, TestMedia.probe(out, "v:0", "stream=width,height"));
		assertEquals(seconds, TestMedia.duration(out), 0.3);
	}

	@Test
	public void videoToAudioWritesTheRangesSoundAsM4aUnderTheGivenName() throws Exception {
		String clip = TestMedia.clip(dir, "holiday.mp4", "320x240", 6, true);
		Intent request = tapMenu(R.id.videotoaudio);
		pickVideo(clip);
		VideoToAudioActivity screen = open(VideoToAudioActivity.class, pickerReturns(request));
		assertEquals("holiday", ((TextView) screen.findViewById(R.id.musicName)).getText().toString());
		// The bar works in tenths of a second: the 6 s clip gives 60, and 10 .. 40 selects 1 s ..
		// 4 s, the 3 s of sound checked below.
		assertEquals(60, screen.getMaxValue());
		screen.rangeSeekBar.setSelectedMinValue(10);
		screen.rangeSeekBar.setSelectedMaxValue(40);
		// Values set from code are passed on to the screen through notifyRangeChanged.
		screen.notifyRangeChanged();
		((TextView) screen.findViewById(R.id.musicName)).setText("song");

		// Renaming the text to song names the output song.m4a under a Music folder; an empty probe
		// of video streams shows the file holds sound only.
		String out = runOk(screen);
		assertEquals("song.m4a", new File(out).getName());
		assertTrue(out, out.contains("/Music/"));
		assertEquals(3.0, TestMedia.duration(out), 0.15);
		assertTrue(TestMedia.hasAudio(out));
		assertEquals("", TestMedia.probe(out, "v", "stream=codec_type"));
	}

	/** Video plus music from the menu: the video pick, then the audio pick, the screen and OK. */
	String videoPlusMusic(String clip, String music, int hint) throws Exception {
		Intent request = tapMenu(R.id.videoplusmusic);
		pickVideo(clip);
		// The video result goes straight to the menu rather than through returnOk, because the
		// menu then starts the audio picker for a result, not a screen.
		shadowOf(menu).receiveResult(request, Activity.RESULT_OK, new Intent());
		Intent audioRequest = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(AudioSelectionActivity.class.getName(), audioRequest.getComponent().getClassName());
		pickAudio(music);
		VideoPlusMusicActivity screen = open(VideoPlusMusicActivity.class, pickerReturns(audioRequest));
		// The hint names which input will repeat; the output must be a new file, and the source
		// clip must still be non-empty.
		assertEquals(screen.getString(hint), ((TextView) screen.findViewById(R.id.hintText)).getText().toString());
		String out = runOk(screen);
		assertNotEquals(clip, out);
		assertTrue(new File(clip).length() > 0);
		assertTrue(TestMedia.hasAudio(out));
		return out;
	}

	@Test
	public void videoPlusMusicRepeatsTheShorterOneOverTheLongerIntoANewFile() throws Exception {
		// A 5 s silent video with a 2 s tune: the tune repeats, so both streams last 5 s.
		String out = videoPlusMusic(colorClip("walk.mp4", "red", "320x240", 5, false), audio("tune.mp3", 2),
				R.string.hint_music_will_repeat);
		assertVideo(out, 320, 240, 5.0);
		assertEquals(5.0, Double.parseDouble(TestMedia.probe(out, "a:0", "stream=duration")), 0.3);

		out = videoPlusMusic(colorClip("run.mp4", "blue", "320x240", 2, true), audio("song.mp3", 5),
				R.string.hint_video_will_repeat);
		// The video (2 s, repeated 3 times) goes on to the end of the 5 s song; -shortest lets
		// ffmpeg's interleaving queue add up to half a second.
		assertEquals("320,240", TestMedia.probe(out, "v:0", "stream=width,height"));
		assertEquals(5.25, TestMedia.duration(out), 0.3);
		assertEquals(5.0, Double.parseDouble(TestMedia.probe(out, "a:0", "stream=duration")), 0.3);
		// At 4.5 s the third copy of the 2 s blue clip is 0.5 s in, so the centre is blue.
		assertColor(0x0000FF, pixel(out, 4.5, 160, 120));
	}

	@Test
	public void audioEditorPlaysSharesAndSetsTheSoundsTouchingOnlyItsRow() throws Exception {
		String song = audio("bell.mp3", 3);
		// The player shadow is told the song lasts 3000 ms with no preparation delay, so the
		// editor can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent request = tapMenu(R.id.audio_edit_button);
		pickAudio(song);
		AudioEditorActivity screen = open(AudioEditorActivity.class, pickerReturns(request));
		assertEquals("bell.mp3", ((TextView) screen.findViewById(R.id.audio_name)).getText().toString());
		// The dimmed button is the one of the current state: it plays at once.
		assertEquals(0.5f, screen.findViewById(R.id.play_button_layout).getAlpha(), 0);
		screen.findViewById(R.id.pause_button).performClick();
		assertEquals(0.5f, screen.findViewById(R.id.pause_button_layout).getAlpha(), 0);
		screen.findViewById(R.id.play_button).performClick();
		assertEquals(0.5f, screen.findViewById(R.id.play_button_layout).getAlpha(), 0);

		screen.findViewById(R.id.audio_share_button).performClick();
		Intent chooser = started(screen, Intent.ACTION_CHOOSER);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/*", share.getType());
		assertEquals(Uri.fromFile(new File(song)), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// The user has let the app change system settings.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The media table, holding another song's row and one for this song.
		Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
		ContentValues other = new ContentValues();
		other.put(MediaStore.MediaColumns.DATA, new File(dir, "other.mp3").getPath());
		ContentValues old = new ContentValues();
		old.put(MediaStore.MediaColumns.DATA, song);
		MediaRows.rows.clear();
		MediaRows.rows.add(other);
		MediaRows.rows.add(old);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] buttons = {R.id.ringtone_button, R.id.notification_button, R.id.alarm_button};
		// Each button is expected to drop the song's live row and add a new one at the end. After
		// the first click rows is [other, null, new], so id is 3 and the ringtone URI ends in /3;
		// after the second it is [other, null, null, new], and id 4 serves both ringtone and
		// notification.
		for (int i = 0; i < 3; i++) {
			screen.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(other, MediaRows.rows.get(0));
			// The last row's id equals the list size, since row i has id i + 1.
			int id = MediaRows.rows.size();
			ContentValues row = MediaRows.rows.get(id - 1);
			assertEquals(song, row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(song).length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
			for (int r = 1; r < id - 1; r++) {
				assertNull(MediaRows.rows.get(r));
			}
			// Each sound type set so far follows the song to its new row.
			for (int j = 0; j <= i; j++) {
				Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, types[j]);
				assertEquals(Uri.parse(MediaStore.Audio.Media.getContentUriForPath(song) + "/" + id), set);
			}
		}
	}

	@Test
	public void audioEditorNamesAnOpenedFileAndAFolderPickClosesTheOldEditor() throws Exception {
		String song = audio("bell.mp3", 3), voice = audio("voice.mp3", 2);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent request = tapMenu(R.id.audio_edit_button);
		pickAudio(song);
		AudioEditorActivity editor = open(AudioEditorActivity.class, pickerReturns(request));
		// Another file, opened from a file manager, shows its own name.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(voice)), "audio/mpeg");
		// A file opened through ACTION_VIEW is named from its own URI, not from the editor already
		// open.
		AudioEditorActivity opened = Robolectric.buildActivity(AudioEditorActivity.class, view).setup().get();
		assertEquals("voice.mp3", ((TextView) opened.findViewById(R.id.audio_name)).getText().toString());

		// A file picked through the folder menu opens a new editor; the playing one pauses and closes.
		shadowOf(editor).clickMenuItem(R.id.folder);
		// The folder item starts a picker for a result; answering it must start another
		// AudioEditorActivity and leave the old one finishing with its pause layout dimmed,
		// meaning playback was paused.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		pickAudio(voice);
		assertEquals(AudioEditorActivity.class.getName(), returnOk(editor, pick).getComponent().getClassName());
		assertTrue(editor.isFinishing());
		assertEquals(0.5f, editor.findViewById(R.id.pause_button_layout).getAlpha(), 0);
	}

	@Test
	public void audioEditorStatusAndFrameOpenedWithNoInputOpenTheMenuAndClose() throws Exception {
		// A shared file that cannot be read leaves the editor with no audio.
		Intent share = new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/audio/1"));
		List<Activity> screens = new ArrayList<>();
		screens.add(Robolectric.buildActivity(AudioEditorActivity.class, share).create().get());
		// With the current path cleared, the status and frame screens also start with no input.
		FfmpegHelper.setCurrentPath(null);
		screens.add(Robolectric.buildActivity(WhatAppStatusActivity.class).create().get());
		screens.add(Robolectric.buildActivity(VideoCreateFrameActivity.class).create().get());
		for (Activity screen : screens) {
			// Only create() has run; each screen must already have started MenuActivity and be
			// finishing.
			assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}
	}

	/** The media table: row i has id i + 1; a deleted row becomes null. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Static, so it outlives each provider instance; the test clears it before filling it.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy and returns the URI with the new size as id: the third insert returns
			// .../3.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// A null where deletes every live row, a where of DATA = ? deletes the live rows whose
			// path equals args[0], and any other where deletes none. Deleted rows are set to null,
			// not removed, so later rows keep their ids.
			int n = 0;
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) != null && (where == null
						|| (where.equals(MediaStore.MediaColumns.DATA + "=?") && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))))) {
					rows.set(i, null);
					n++;
				}
			}
			return n;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ignores the projection and selection and returns one _ID column holding i + 1 for
			// each live row whose path equals args[0]; callers must pass the path as the first
			// argument.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA)))
					c.addRow(new Object[]{i + 1});
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void audioTrimCutsMp3AndGivesAnotherFormatItsOwnOutput() throws Exception {
		String song = audio("long.mp3", 5);
		Intent request = tapMenu(R.id.trim_audio);
		pickAudio(song);
		AudioTrimActivity screen = open(AudioTrimActivity.class, pickerReturns(request));
		// 5 s of audio gives a bar of 50 tenths; 10 .. 30 keeps 1 s .. 3 s, so 2 s of MP3 end up
		// under Music.
		assertEquals(50, screen.getMaxValue());
		screen.rangeSeekBar.setSelectedMinValue(10);
		screen.rangeSeekBar.setSelectedMaxValue(30);
		screen.notifyRangeChanged();
		String mp3 = runOk(screen);
		assertTrue(mp3, mp3.endsWith(".mp3") && mp3.contains("/Music/"));
		assertEquals(2.0, TestMedia.duration(mp3), 0.15);

		// A WAV opened in the editor (shared by another app), then its trim button.
		String wav = audio("voice.wav", 4);
		// The WAV is opened in the editor through ACTION_VIEW, and its trim button starts
		// AudioTrimActivity directly, without the menu.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(4000, 0));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(wav)), "audio/wav");
		AudioEditorActivity editor = Robolectric.buildActivity(AudioEditorActivity.class, view).setup().get();
		editor.findViewById(R.id.trim_button).performClick();
		screen = open(AudioTrimActivity.class, started(editor, AudioTrimActivity.class.getName()));
		screen.rangeSeekBar.setSelectedMinValue(0);
		screen.rangeSeekBar.setSelectedMaxValue(30);
		screen.notifyRangeChanged();
		String m4a = runOk(screen);
		// 0 .. 30 keeps 3 s of the 4 s WAV as M4A; the output differs from the MP3 one, which
		// still lasts 2 s afterwards.
		assertTrue(m4a, m4a.endsWith(".m4a"));
		assertNotEquals(mp3, m4a);
		assertEquals(2.0, TestMedia.duration(mp3), 0.15);
		assertEquals(3.0, TestMedia.duration(m4a), 0.15);
	}

	@Test
	public void whatsAppStatusCutsPartsOfAtMost29sWithoutAnEmptyOneAndSharesThem() throws Exception {
		String clip = TestMedia.clip(dir, "party.mp4", "160x120", 62, true);
		Intent request = tapMenu(R.id.whatsapp_status);
		pickVideo(clip);
		WhatAppStatusActivity screen = open(WhatAppStatusActivity.class, pickerReturns(request));
		// The range 1 s .. 59 s: exactly two parts of 29 s.
		screen.rangeSeekBar.setSelectedMinValue(10);
		screen.rangeSeekBar.setSelectedMaxValue(590);
		screen.notifyRangeChanged();

		runOk(screen);
		// Each part must last between 28.8 s and 29.2 s and all together 58 s, so no short or
		// empty third part is made.
		List<Uri> parts = new ArrayList<>(FfmpegHelper.getUris());
		assertEquals(2, parts.size());
		double total = 0;
		for (Uri part : parts) {
			double d = TestMedia.duration(part.getPath());
			assertTrue("part of " + d + " s", d <= 29.2 && d > 28.8);
			total += d;
		}
		assertEquals(58.0, total, 0.3);

		// The success dialog's positive button shares all parts at once to the com.whatsapp
		// package, in the order FfmpegHelper holds them.
		screen.successDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent share = started(screen, Intent.ACTION_SEND_MULTIPLE);
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals(parts, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// Reversed, the whole of a clip that is red for 31 s, then blue.
		String twoColours = redThenBlue("redblue.mp4", 31);
		request = tapMenu(R.id.whatsapp_status);
		pickVideo(twoColours);
		screen = open(WhatAppStatusActivity.class, pickerReturns(request));
		// Reversed with no range set, the whole 62 s is cut into 29 + 29 + 4 s. Part 0 at 1 s is
		// the original 61 s (blue); part 1 at 5 s lies 34 s from the end, the original 28 s (red).
		screen.findViewById(R.id.reverse).performClick();
		runOk(screen);
		parts = new ArrayList<>(FfmpegHelper.getUris());
		assertEquals(3, parts.size());
		assertEquals(29.0, TestMedia.duration(parts.get(1).getPath()), 0.2);
		assertColor(0x0000FF, pixel(parts.get(0).getPath(), 1.0, 80, 60));
		assertColor(0xFF0000, pixel(parts.get(1).getPath(), 5.0, 80, 60));
	}

	@Test
	public void whatsAppBoomerangPlaysTheRangeForwardThenBackAtTheSpeedWithTheSticker() throws Exception {
		// Red for 22 s, then blue: the range 2 s .. 42 s at speed 2 is 20 s forward, then 20 s back.
		String clip = redThenBlue("redblue44.mp4", 22);
		Intent request = tapMenu(R.id.whatsapp_status);
		pickVideo(clip);
		WhatAppStatusActivity screen = open(WhatAppStatusActivity.class, pickerReturns(request));
		screen.rangeSeekBar.setSelectedMinValue(20);
		screen.rangeSeekBar.setSelectedMaxValue(420);
		screen.notifyRangeChanged();
		SeekBar speed = screen.findViewById(R.id.speed_slider);
		// The change is also passed to the listener by hand with fromUser true, as a drag would
		// report it.
		speed.setProgress(10);
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 10, true);
		// Opens the sticker grid and picks its first sticker.
		screen.findViewById(R.id.sticker1).performClick();
		screen.stickerGrid.getOnItemClickListener().onItemClick(screen.stickerGrid, null, 0, 0);
		screen.findViewById(R.id.boomerang).performClick();
		// The screen counts parts of the doubled length: 40 s of output make two.
		assertEquals(2, screen.previewAdapter.getCount());

		runOk(screen);
		List<Uri> parts = new ArrayList<>(FfmpegHelper.getUris());
		assertEquals(2, parts.size());
		String first = parts.get(0).getPath(), second = parts.get(1).getPath();
		// 40 s of output split into 29 + 11. In the first part 5 s is the original 12 s (red) and
		// 15 s the original 32 s (blue); in the second, 0.5 s is 9.5 s into the backward run, the
		// original 23 s (blue), and 5 s is the original 14 s (red).
		assertEquals(29.0, TestMedia.duration(first), 0.2);
		assertEquals(11.0, TestMedia.duration(second), 0.3);
		assertColor(0xFF0000, pixel(first, 5.0, 8, 8));
		assertColor(0x0000FF, pixel(first, 15.0, 8, 8));
		assertColor(0x0000FF, pixel(second, 0.5, 8, 8));
		assertColor(0xFF0000, pixel(second, 5.0, 8, 8));
		StickerData sticker = screen.stickerInfos.get(0);
		// At the sticker's stored position the 15 s frame is not blue, so the sticker was drawn
		// there.
		assertTrue(!near(0x0000FF, pixel(first, 15.0, sticker.getX(), sticker.getY())));
	}

	@Test
	public void whatsAppPreviewRowScrolledBackToALoadedPartShowsItsFrameAgain() throws Exception {
		String clip = colorClip("walk.mp4", "red", "160x120", 31, false);
		// The first frame of each of the two parts, as the retriever gives them: one green, one blue.
		int[] starts = {0xFF00FF00, 0xFF0000FF};
		for (int part = 0; part < 2; part++) {
			Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			frame.eraseColor(starts[part]);
			// The frames are registered at 0 and 29 000 000 µs, the first moment of each part;
			// their colours differ from the clip's red, so a match shows the picture came from the
			// retriever.
			ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip), part * 29_000_000L, 200, 200, frame);
		}
		Intent request = tapMenu(R.id.whatsapp_status);
		pickVideo(clip);
		WhatAppStatusActivity screen = open(WhatAppStatusActivity.class, pickerReturns(request));
		GridView grid = screen.findViewById(R.id.preview_gridview);
		// Scrolling binds one row view to part 1, to part 2, then to part 1 again.
		View row = null;
		for (int part : new int[]{0, 1, 0}) {
			// The same row view is passed back each time, as a scrolling grid recycles it; each
			// step waits up to 20 s, polling every 20 ms, until picture1 shows that part's colour.
			row = screen.previewAdapter.getView(part, row, grid);
			ImageView first = row.findViewById(R.id.picture1);
			long end = System.currentTimeMillis() + 20_000;
			while (!(first.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(0, 0) == starts[part])) {
				assertTrue("part " + (part + 1) + "'s frame not shown", System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}
		}
	}

	@Test
	public void mergeJoinsTheClipsInOrderPaddingOtherSizes() throws Exception {
		String first = colorClip("a.mp4", "red", "320x240", 2, true);
		String second = colorClip("b.mp4", "blue", "240x320", 3, false);
		Intent request = tapMenu(R.id.video_join);
		pickVideos(first, second);
		VideoCreateMergeActivity screen = open(VideoCreateMergeActivity.class, pickerReturns(request));

		// The inputs differ in size (one portrait) and one has no sound; the output takes the
		// 480x480 size set in setUp, keeps audio, and shows red at 1 s and blue at 3.5 s in the
		// centre.
		String out = runOk(screen);
		assertVideo(out, 480, 480, 4.5);
		assertTrue(TestMedia.hasAudio(out));
		assertColor(0xFF0000, pixel(out, 1.0, 240, 240));
		assertColor(0x0000FF, pixel(out, 3.5, 240, 240));
	}

	@Test
	public void collageMosaicAndFrameRunFromTheCollageScreen() throws Exception {
		String red = colorClip("r.mp4", "red", "320x240", 2, true);
		String green = colorClip("g.mp4", "lime", "320x240", 2, false);
		Intent request = tapMenu(R.id.collage);
		pickVideos(red, green);
		VideoCreateCollageActivity collage = open(VideoCreateCollageActivity.class, pickerReturns(request));

		String out = runOk(collage);
		assertVideo(out, 640, 640, 3.5);
		assertTrue(TestMedia.hasAudio(out));
		assertColor(0xFF0000, pixel(out, 1.0, 320, 320));
		assertColor(0x00FF00, pixel(out, 3.0, 320, 320));

		// Mosaic: the collage's two clips fill cells 0 and 1, two more are picked for cells 2 and 3.
		collage.findViewById(R.id.mosaic_button).performClick();
		VideoJoinMosaicActivity mosaic = open(VideoJoinMosaicActivity.class, started(collage, VideoJoinMosaicActivity.class.getName()));
		String[] more = {colorClip("b.mp4", "blue", "240x320", 2, true), colorClip("y.mp4", "yellow", "320x240", 3, true)};
		GridView grid = mosaic.findViewById(R.id.gridview);
		for (int cell = 2; cell < 4; cell++) {
			// Tapping cells 2 and 3 each starts an ACTION_PICK for a result, answered with a
			// generated clip's file URI.
			grid.performItemClick(null, cell, cell);
			Intent pick = shadowOf(mosaic).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(mosaic).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(more[cell - 2]))));
		}
		out = runOk(mosaic);
		assertVideo(out, 640, 640, 9.0);
		assertTrue(TestMedia.hasAudio(out));
		int[][] quadrants = {{160, 160, 0xFF0000}, {480, 160, 0x00FF00}, {160, 480, 0x0000FF}, {480, 480, 0xFFFF00}};
		// Each quadrant's colour is probed at a time when the assertions expect that cell's clip
		// to be showing.
		double[] playing = {1.0, 3.0, 5.0, 7.5};
		for (int i = 0; i < 4; i++) {
			assertColor(quadrants[i][2], pixel(out, playing[i], quadrants[i][0], quadrants[i][1]));
		}

		// Frame, in each of its three modes, on the first clip of the list.
		int[] modes = {R.id.transparent, R.id.frame, R.id.transition};
		List<Integer> colours = new ArrayList<>();
		for (int mode : modes) {
			// Each pass stores the two clips again, opens the frame screen from the collage, taps
			// vm_bulut_2_button and one mode, and records the centre pixel of the first frame.
			pickVideos(red, green);
			collage.findViewById(R.id.masked_button).performClick();
			VideoCreateFrameActivity frame = open(VideoCreateFrameActivity.class, started(collage, VideoCreateFrameActivity.class.getName()));
			frame.findViewById(R.id.vm_bulut_2_button).performClick();
			frame.findViewById(mode).performClick();
			out = runOk(frame);
			assertVideo(out, 480, 480, 1.5);
			assertTrue(TestMedia.hasAudio(out));
			colours.add(pixel(out, 0.0, 240, 240));
		}
		// At the start the transition weighs the mask 0.4, the transparent mode 0.3, the frame covers.
		assertNotEquals(colours.get(0), colours.get(1));
		assertNotEquals(colours.get(0), colours.get(2));
		assertNotEquals(colours.get(1), colours.get(2));
	}

	@Test
	public void slideshowShowsEachPictureForTheChosenSecondsOverTheLoopedAudio() throws Exception {
		String music = audio("song.mp3", 3);
		Intent request = tapMenu(R.id.slideshow);
		pickAudio(music);
		// The audio result leads to the slideshow screen, which at once asks
		// PictureSelectionActivity for pictures.
		Intent screenIntent = pickerReturns(request);
		assertEquals(VideoCreateSlideShowActivity.class.getName(), screenIntent.getComponent().getClassName());
		VideoCreateSlideShowActivity screen = Robolectric.buildActivity(VideoCreateSlideShowActivity.class, screenIntent)
				.setup().get();
		idle();
		Intent pictures = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PictureSelectionActivity.class.getName(), pictures.getComponent().getClassName());
		((SeekBar) screen.findViewById(R.id.slideshow_slider)).setProgress(2);
		PictureSelectionActivity.selectedPaths.clear();
		String[] colours = {"red", "lime", "blue"};
		for (String c : colours) {
			String p = new File(dir, c + ".png").getPath();
			// One 320x240 frame of each colour is saved as a PNG, and its path is added to
			// PictureSelectionActivity.selectedPaths before the result is delivered.
			TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=" + c + ":s=320x240", "-frames:v",
					"1", p);
			PictureSelectionActivity.selectedPaths.add(p);
		}
		shadowOf(screen).receiveResult(pictures, Activity.RESULT_OK, new Intent());
		idle();

		// With the slider at 2 and three pictures the video lasts 6 s (red at 1 s, lime at 3 s,
		// blue at 5 s), and the 3 s song is looped to 6 s.
		String out = runOk(screen);
		assertEquals("480,480", TestMedia.probe(out, "v:0", "stream=width,height"));
		assertTrue(TestMedia.hasAudio(out));
		assertColor(0xFF0000, pixel(out, 1.0, 240, 240));
		assertColor(0x00FF00, pixel(out, 3.0, 240, 240));
		assertColor(0x0000FF, pixel(out, 5.0, 240, 240));
		assertEquals(6.0, TestMedia.duration(out), 0.3);
		assertEquals(6.0, Double.parseDouble(TestMedia.probe(out, "a:0", "stream=duration")), 0.3);
	}
}
