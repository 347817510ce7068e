/*
 * Robolectric tests of the four pickers, each opened from a menu button. Every test first adds
 * media made with ffmpeg to the test media store, then starts the menu. tap checks which picker a
 * button opens and with which request code, and open builds that picker from the started intent.
 * back hands the picker's result to the menu and returns the screen the menu opens next. The tests
 * rely on static state that setUp resets: the MediaLoader folder maps, and the audio search text
 * that carries over to the next audio picker. Folder dialogs list the menu loader's folders, so
 * tests call loaded() before chooseFolder.
 */
package tr.com.ea.a.a.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.MediaLoader;
import melterix.util.TestMedia;

/**
 * The four pickers, each from its menu button: the media of its kind the device's media store
 * lists, narrowed by folder (and, for audio, by the search text), one or several choices, and the
 * screen of the menu's request code with the chosen file.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test sets this through startMenu, and tap and back use it.
	 */
	MenuActivity menu;

	@Before
	public void setUp() {
		// Granting storage and audio beforehand means the menu never asks, so loading starts right
		// away.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		TestMediaStore.install();
		MediaLoader.pictures.clear();
		MediaLoader.gifs.clear();
		MediaLoader.videos.clear();
		MediaLoader.audios.clear();
		// Static, and read by the next audio picker when it starts, so it is emptied here.
		AudioSelectionActivity.searchQuery = "";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	File folder(String name) {
		File f = new File(tmp.getRoot(), name);
		f.mkdirs();
		return f;
	}

	/** The menu, started once the test's media are in the store; it loads the folder lists. */
	void startMenu() {
		// No idle follows: the pickers are built from the store themselves, and only the folder
		// dialogs wait for the loader, through loaded().
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	/** Waits (bounded) until the menu's loader has listed all the folders of that kind. */
	static void loaded(java.util.Map<String, ?> folders, String... names) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds. Only the named folders must be present; extra
		// keys do not matter.
		long end = System.currentTimeMillis() + 20_000;
		while (!folders.keySet().containsAll(Arrays.asList(names))) {
			assertTrue("folders not loaded", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Taps the menu button; returns the picker request it starts. */
	ShadowActivity.IntentForResult tap(int button, Class<? extends Activity> picker, int code) {
		menu.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		// The request must go to the expected picker class with the expected request code, since
		// the menu picks the screen it opens from that code.
		assertEquals(picker.getName(), request.intent.getComponent().getClassName());
		assertEquals(code, request.requestCode);
		return request;
	}

	static <T extends Activity> T open(Class<T> picker, ShadowActivity.IntentForResult request) {
		T a = Robolectric.buildActivity(picker, request.intent).setup().get();
		idle();
		return a;
	}

	/** The picker's result reaches the menu; returns the screen the menu opens (null: none). */
	Intent back(Activity picker, ShadowActivity.IntentForResult request) {
		// The picker must already have set its result and called finish; otherwise the result
		// handed over might not be final.
		assertTrue(picker.isFinishing());
		// Clears earlier starts so the return value is only what this result caused, or null when
		// the menu opens nothing.
		shadowOf(menu).clearNextStartedActivities();
		shadowOf(menu).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		return shadowOf(menu).getNextStartedActivity();
	}

	static void assertScreen(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	/** Taps grid cell i, as the user does. */
	static void tapCell(GridView grid, int i) {
		// A cell view is built fresh for position i, and that view is passed with i as both the
		// position and the id, as a real tap would do.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	/** How many files the grid lists. */
	static int count(GridView grid) {
		return grid.getAdapter().getCount();
	}

	/** Opens the picker's folder dialog and chooses the folder. */
	static void chooseFolder(Runnable openDialog, String name) {
		// Opens the dialog, then finds the item whose text equals the name and taps it. If no item
		// matches, the test fails with AssertionError.
		openDialog.run();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = ((androidx.appcompat.app.AlertDialog) d).getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(name)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void videoPickerListsByFolderAndHandsOneOrSeveralToTheScreens() throws Exception {
		String sea = TestMediaStore.add("video", TestMedia.clip(folder("Holiday"), "sea.mp4", "320x240", 2, true));
		String talk = TestMediaStore.add("video", TestMedia.clip(folder("Work"), "talk.mp4", "160x120", 3, false));
		String song = audio(folder("Songs"), "tune.mp3", 2);
		startMenu();

		ShadowActivity.IntentForResult request = tap(R.id.edit_video, VideoSelectionActivity.class, 2);
		final VideoSelectionActivity picker = open(VideoSelectionActivity.class, request);
		GridView grid = picker.findViewById(R.id.gridview);
		// Both videos are listed before a folder is chosen. "0/1" shows single selection, with one
		// file allowed.
		assertEquals(2, count(grid));
		assertEquals("0/1", ((TextView) picker.findViewById(R.id.selected_video_count)).getText().toString());
		loaded(MediaLoader.videos, "Holiday", "Work");
		// A null view opens the folder dialog. Choosing Holiday leaves only sea.mp4 in the grid.
		chooseFolder(() -> picker.searchFolder(null), "Holiday");
		assertEquals(1, count(grid));
		tapCell(grid, 0);
		Intent screen = back(picker, request);
		assertScreen(VideoEditorActivity.class, screen);
		assertEquals(sea, FfmpegHelper.getCurrentPath());

		request = tap(R.id.video_join, VideoSelectionActivity.class, 11);
		VideoSelectionActivity multi = open(VideoSelectionActivity.class, request);
		grid = multi.findViewById(R.id.gridview);
		// Tapping 1, 0, 1, 1 chooses cell 1, then cell 0, then removes cell 1 and chooses it
		// again. So two files are chosen out of the limit of 100, in the order cell 0 then cell 1,
		// and the input paths come in that order.
		tapCell(grid, 1);
		tapCell(grid, 0);
		tapCell(grid, 1);
		tapCell(grid, 1);
		assertEquals("2/100", ((TextView) multi.findViewById(R.id.selected_video_count)).getText().toString());
		multi.onClick(null);
		assertScreen(VideoCreateMergeActivity.class, back(multi, request));
		assertEquals(Arrays.asList(talk, sea), FfmpegHelper.getInputPaths());

		// "Other apps" hands back a song (its length known to the retriever) for a video tool.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(song,
				android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(TestMedia.duration(song) * 1000)));
		request = tap(R.id.trim_video, VideoSelectionActivity.class, 22);
		VideoSelectionActivity other = open(VideoSelectionActivity.class, request);
		// Other apps opens an outside chooser for result. Its answer is an audio file, which the
		// video tool refuses with a toast, so the menu opens nothing.
		other.openOtherApps(null);
		ShadowActivity.IntentForResult chooser = shadowOf(other).getNextStartedActivityForResult();
		shadowOf(other).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(song))));
		assertNull(back(other, request));
		assertEquals(menu.getString(R.string.selectDifferentFile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gifPickerListsGifsByFolderAndHandsOneOrSeveralToTheScreens() throws Exception {
		String a = TestMediaStore.add("images", TestMedia.gif(folder("Funny"), "a.gif", "80x60", 5, 10));
		TestMediaStore.add("images", TestMedia.picture(folder("Funny"), "still.png", 64, 48));
		String b = TestMediaStore.add("images", TestMedia.gif(folder("Saved"), "b.gif", "60x80", 5, 10));
		startMenu();

		ShadowActivity.IntentForResult request = tap(R.id.gif_resize, GifSelectionActivity.class, 30);
		final GifSelectionActivity picker = open(GifSelectionActivity.class, request);
		GridView grid = picker.findViewById(R.id.gridview);
		// Only the two gifs are listed; the png in the same folder is left out.
		assertEquals(2, count(grid));
		loaded(MediaLoader.gifs, "Funny", "Saved");
		chooseFolder(() -> picker.searchFolder(null), "Funny");
		assertEquals(1, count(grid));
		tapCell(grid, 0);
		assertScreen(GifResizeActivity.class, back(picker, request));
		assertEquals(a, GifEditorActivity.getFilePath());
		// The gif is loaded for the editor with its 80 pixel width.
		assertEquals(80, GifEditorActivity.getMediaFile().getWidth());

		request = tap(R.id.merge_gif, GifSelectionActivity.class, 17);
		GifSelectionActivity multi = open(GifSelectionActivity.class, request);
		grid = multi.findViewById(R.id.gridview);
		// The same 1, 0, 1, 1 taps leave cell 0 chosen first and cell 1 second. Labels and clips
		// follow that order.
		tapCell(grid, 1);
		tapCell(grid, 0);
		tapCell(grid, 1);
		tapCell(grid, 1);
		assertEquals("2/100", ((TextView) multi.findViewById(R.id.selected_video_count)).getText().toString());
		multi.onClick(null);
		assertScreen(GifMergeActivity.class, back(multi, request));
		assertEquals(Arrays.asList(b, a), FfmpegHelper.getLabels());
		assertEquals(2, FfmpegHelper.getClips().size());
	}

	@Test
	public void picturePickerListsPicturesByFolderAndHandsOneOrSeveralToTheScreens() throws Exception {
		String cat = TestMediaStore.add("images", TestMedia.picture(folder("Camera"), "cat.png", 64, 48));
		TestMediaStore.add("images", TestMedia.gif(folder("Camera"), "dog.gif", "80x60", 5, 10));
		String jpg = new File(folder("Shots"), "view.jpg").getPath();
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=green:s=40x30", "-frames:v", "1", jpg);
		TestMediaStore.add("images", jpg);
		startMenu();

		ShadowActivity.IntentForResult request = tap(R.id.image_rotate, PictureSelectionActivity.class, 43);
		final PictureSelectionActivity picker = open(PictureSelectionActivity.class, request);
		GridView grid = picker.findViewById(R.id.gridview);
		// The two still pictures are listed and the gif in Camera is left out, so png and jpg both
		// count as pictures.
		assertEquals(2, count(grid));
		loaded(MediaLoader.pictures, "Camera", "Shots");
		chooseFolder(() -> picker.searchFolder(null), "Camera");
		assertEquals(1, count(grid));
		tapCell(grid, 0);
		assertScreen(ImageRotateActivity.class, back(picker, request));
		assertEquals(cat, PictureSelectionActivity.getSelectedPath());
		// The chosen picture is decoded into ImageState at its 64 pixel width.
		assertEquals(64, ImageState.getInstance().getOriginalBitmap().getWidth());

		request = tap(R.id.picturesToGif, PictureSelectionActivity.class, 8);
		PictureSelectionActivity multi = open(PictureSelectionActivity.class, request);
		grid = multi.findViewById(R.id.gridview);
		// Tapping cell 0 and then cell 1 gives the jpg first. The loaded bitmaps keep that order,
		// as the 40 pixel width of the first one shows.
		tapCell(grid, 0);
		tapCell(grid, 1);
		multi.onClick(null);
		assertScreen(GifCreateFromPicturesActivity.class, back(multi, request));
		assertEquals(Arrays.asList(jpg, cat), PictureSelectionActivity.getSelectedPaths());
		assertEquals(2, GifCreateFromPicturesActivity.pictures.size());
		assertEquals(40, GifCreateFromPicturesActivity.pictures.get(0).getWidth());
	}

	@Test
	public void audioPickerFiltersByTextAndFolderAndHandsTheSongToTheEditor() throws Exception {
		String tune = TestMediaStore.add("audio", audio(folder("Songs"), "tune.mp3", 3));
		TestMediaStore.add("audio", audio(folder("Songs"), "intro.m4a", 2));
		TestMediaStore.add("audio", audio(folder("Voice"), "tune_memo.mp3", 2));
		TestMediaStore.add("audio", audio(folder("Songs"), "tune.wav", 2));
		startMenu();

		ShadowActivity.IntentForResult request = tap(R.id.audio_edit_button, AudioSelectionActivity.class, 3);
		final AudioSelectionActivity picker = open(AudioSelectionActivity.class, request);
		GridView grid = picker.findViewById(R.id.gridview);
		// Four files are added but three are listed, so one of the formats is left out. Cell 2 is
		// tune.mp3.
		assertEquals(3, count(grid));
		TextView name = grid.getAdapter().getView(2, null, grid).findViewById(R.id.audio_name);
		assertEquals("tune.mp3", name.getText().toString());
		((SearchView) picker.findViewById(R.id.gif_search_view)).setQuery("tune", false);
		assertEquals(2, count(grid));
		loaded(MediaLoader.audios, "Songs", "Voice");
		chooseFolder(() -> picker.searchFolder(null), "Songs");
		assertEquals(1, count(grid));
		tapCell(grid, 0);
		assertScreen(AudioEditorActivity.class, back(picker, request));
		assertEquals(tune, AudioEditorActivity.getAudioPath());
		// A 3 second tone must read as 3000 ms, within 100 ms.
		assertEquals(3000, AudioEditorActivity.getAudioDuration(), 100);

		// The next audio picker starts with the last search text, shown in its field.
		AudioSelectionActivity again = open(AudioSelectionActivity.class, tap(R.id.trim_audio, AudioSelectionActivity.class, 25));
		// The second audio picker opens with code 25 and shows the earlier search text. Its grid
		// is already filtered to the same two files.
		assertEquals("tune", ((SearchView) again.findViewById(R.id.gif_search_view)).getQuery().toString());
		assertEquals(2, count(again.findViewById(R.id.gridview)));
	}

	@Test
	public void audioPickerClosesTheListEachNewSearchReplaces() {
		startMenu();
		AudioSelectionActivity picker = open(AudioSelectionActivity.class, tap(R.id.audio_edit_button, AudioSelectionActivity.class, 3));
		// The cursor the picker shows first, before any search.
		Cursor shown = picker.cursor;
		((SearchView) picker.findViewById(R.id.gif_search_view)).setQuery("tune", false);
		// A new search replaces the cursor and must close the old one.
		assertTrue(shown.isClosed());
	}

	@Test
	public void mosaicCellPickerOffersTheUsersOwnVideos() {
		// FfmpegHelper is emptied before the mosaic screen is built.
		FfmpegHelper.clearAll();
		VideoJoinMosaicActivity mosaic = Robolectric.buildActivity(VideoJoinMosaicActivity.class).setup().get();
		// Tapping a mosaic cell uses the system's pick action on the device's video collection,
		// not this app's picker.
		tapCell(mosaic.findViewById(R.id.gridview), 0);
		Intent pick = shadowOf(mosaic).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
	}

	/** A sine tone of the given seconds, in the format the name's extension says. */
	static String audio(File dir, String name, int seconds) throws Exception {
		String path = new File(dir, name).getPath();
		// ffmpeg picks the encoder from the file name's extension and makes a tone of the given
		// length in seconds.
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=" + seconds, path);
		return path;
	}

	/** In multi-selection the user chooses cell 1; both cells, scrolled out of view and back, are drawn anew and show it. */
	static void chooseSecondAndDrawAgain(Activity multi) {
		GridView grid = multi.findViewById(R.id.gridview);
		tapCell(grid, 1);
		for (int i = 0; i < 2; i++) {
			// A new cell is built with no view to reuse, so the mark must come from the adapter's
			// own record of choices and not from an old view.
			View cell = grid.getAdapter().getView(i, null, grid);
			String at = multi.getClass().getSimpleName() + " cell " + i;
			// R.id.secilmis is visible only on the chosen cell, and R.id.secilmemis only on the
			// other one.
			assertEquals(at, i == 1 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.secilmis).getVisibility());
			assertEquals(at, i == 1 ? View.GONE : View.VISIBLE, cell.findViewById(R.id.secilmemis).getVisibility());
		}
	}

	@Test
	public void pickerCellsDrawnAgainStillShowWhichFilesAreChosen() throws Exception {
		TestMediaStore.add("video", TestMedia.clip(folder("Holiday"), "sea.mp4", "160x120", 2, false));
		TestMediaStore.add("video", TestMedia.clip(folder("Work"), "talk.mp4", "160x120", 2, false));
		TestMediaStore.add("images", TestMedia.picture(folder("Camera"), "cat.png", 64, 48));
		TestMediaStore.add("images", TestMedia.picture(folder("Camera"), "owl.png", 64, 48));
		TestMediaStore.add("images", TestMedia.gif(folder("Funny"), "a.gif", "80x60", 5, 10));
		TestMediaStore.add("images", TestMedia.gif(folder("Funny"), "b.gif", "60x80", 5, 10));
		startMenu();
		// The same check runs in each multi-select picker, each opened from its own menu button
		// and request code.
		chooseSecondAndDrawAgain(open(VideoSelectionActivity.class, tap(R.id.video_join, VideoSelectionActivity.class, 11)));
		chooseSecondAndDrawAgain(open(PictureSelectionActivity.class, tap(R.id.picturesToGif, PictureSelectionActivity.class, 8)));
		chooseSecondAndDrawAgain(open(GifSelectionActivity.class, tap(R.id.merge_gif, GifSelectionActivity.class, 17)));
	}
}
