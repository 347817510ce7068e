/*
 * Robolectric tests that drive MenuActivity and the screens it opens, using a media store filled
 * by TestMediaStore and real files that TestMedia makes with ffmpeg. Before each test, setUp
 * resets the static state the tests share: the four MediaLoader folder maps, FfmpegHelper and
 * MenuActivity's rateDialogPending flag. After each test, tearDown clears purchases added to
 * IInAppBillingService, so one test's results cannot reach the next. start builds a menu and then
 * drains the main looper so posted work has run before any assert. Media loading is checked by
 * polling with a time bound rather than by idle(), because the lists are filled outside the main
 * looper.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import melterix.billing.BillingActivity;
import melterix.util.FfmpegHelper;
import melterix.util.MediaLoader;
import melterix.util.TestMedia;
import melterix.util.VideoSelector;

/**
 * The menu's own jobs: the start (permissions, media lists, a handed file), its option items
 * (settings, pro, help, request feature, report problem), the start-up dialogs, the daily
 * notification and screen recording.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/**
	 * The menu asks for these three permissions at start under request code 1. Tests either grant
	 * them to the shadow application first, skipping the request, or answer it with three zeros,
	 * which equal PackageManager.PERMISSION_GRANTED.
	 */
	static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

	/**
	 * Each test gets a fresh root for its generated media. folder() names the subfolders, and the
	 * asserts show those names becoming the keys of the MediaLoader maps.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	/**
	 * This is the default preferences file that the menu and the daily job read. Tests write
	 * first_open, DailyJob and other keys straight into it to set the times the code compares
	 * against.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The store is installed before anything is added to it, and the menu reads it when it
		// starts.
		TestMediaStore.install();
		// These maps are static and live on between tests in the same JVM. A folder left from an
		// earlier test would satisfy the size and key waits before this test's loading had run.
		MediaLoader.pictures.clear();
		MediaLoader.gifs.clear();
		MediaLoader.videos.clear();
		MediaLoader.audios.clear();
		// FfmpegHelper keeps the current path and the input paths that later asserts read, so it
		// is emptied here.
		FfmpegHelper.clearAll();
		// The flag is static, so it survives between activities. Setting it to true makes each
		// test start as a new process would, which the rate-question test depends on.
		ReflectionHelpers.setStaticField(MenuActivity.class, "rateDialogPending", true);
	}

	@After
	public void tearDown() {
		// addPurchase keeps purchases in static state. Without this clear, every later test would
		// run as a paid user.
		IInAppBillingService.clearPurchases();
	}

	static void idle() {
		// Runs everything queued on the paused main looper, so posted dialogs, started activities
		// and callbacks exist before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	File folder(String name) {
		File f = new File(tmp.getRoot(), name);
		f.mkdirs();
		return f;
	}

	static MenuActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views and
		// option menu can be clicked right away.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		idle();
		return menu;
	}

	@Test
	public void startAsksForStorageLoadsTheMediaListsAndOpensAHandedFile() throws Exception {
		TestMediaStore.add("video", TestMedia.clip(folder("Holiday"), "sea.mp4", "320x240", 2, true));
		TestMediaStore.add("images", TestMedia.picture(folder("Camera"), "cat.png", 64, 48));
		TestMediaStore.add("images", TestMedia.gif(folder("Funny"), "dog.gif", "80x60", 5, 10));
		String song = new File(folder("Songs"), "tune.mp3").getPath();
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", song);
		TestMediaStore.add("audio", song);

		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		// No permission was granted, so the last request must be the storage one under code 1. The
		// videos check just below shows nothing is loaded before the user answers.
		ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(STORAGE)));
		assertTrue(MediaLoader.videos.isEmpty());
		// get(0) takes the first pending job; the asserts require it to be the daily job service,
		// repeating every 24 hours in milliseconds.
		JobInfo daily = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		assertEquals(DailyJobService.class.getName(), daily.getService().getClassName());
		assertEquals(24 * 60 * 60 * 1000L, daily.getIntervalMillis());

		// Empties the queue of activities started for result, so the null check after the click
		// below sees only what that click started.
		while (shadowOf(menu).getNextStartedActivityForResult() != null) {
			// the permission request
		}
		// Without storage permission, the edit-video button only shows the permissionNeeded toast
		// and opens no picker.
		menu.findViewById(R.id.edit_video).performClick();
		assertEquals(app.getString(R.string.permissionNeeded), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivityForResult());

		shadowOf(app).grantPermissions(STORAGE);
		// The grant result is delivered by hand with the same request code, which is what starts
		// the menu loading its media lists.
		menu.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0, 0});
		// Polls every 20 ms for up to 20 seconds until each of the four maps holds at least two
		// entries. A timeout fails with the message instead of hanging.
		long end = System.currentTimeMillis() + 20_000;
		while (MediaLoader.videos.size() < 2 || MediaLoader.pictures.size() < 2 || MediaLoader.gifs.size() < 2
				|| MediaLoader.audios.size() < 2) {
			assertTrue("media lists not loaded", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertTrue(MediaLoader.videos.containsKey("Holiday"));
		assertTrue(MediaLoader.pictures.containsKey("Camera"));
		// The gif sits in an images folder but appears only under gifs, so the loader sorts images
		// by type and not just by folder.
		assertFalse(MediaLoader.pictures.containsKey("Funny"));
		assertTrue(MediaLoader.gifs.containsKey("Funny"));
		assertTrue(MediaLoader.audios.containsKey("Songs"));

		// The camera needs its own permission under code 2. Only after that grant does the menu
		// open GifCamcorderActivity.
		menu.findViewById(R.id.cameraToGif).performClick();
		asked = shadowOf(menu).getLastRequestedPermission();
		assertEquals(2, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		menu.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{0});
		assertEquals(GifCamcorderActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		String handed = TestMedia.clip(tmp.getRoot(), "handed.mp4", "160x120", 2, false);
		// An ACTION_EDIT intent carrying a file uri skips the pickers: the menu stores the path in
		// FfmpegHelper and opens the video editor directly.
		MenuActivity opened = start(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(new File(handed)), "video/mp4"));
		assertEquals(handed, FfmpegHelper.getCurrentPath());
		assertEquals(VideoEditorActivity.class.getName(),
				shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dailyNotificationShowsTheNewestPictureOnceADayAndOnlyWhenSwitchedOn() throws Exception {
		TestMediaStore.add("images", TestMedia.picture(folder("Camera"), "old.png", 64, 64));
		String newest = new File(folder("Camera"), "new.png").getPath();
		TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:s=64x64", "-frames:v", "1", newest);
		TestMediaStore.add("images", newest);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		long now = System.currentTimeMillis() / 1000;

		// Switched on but last run an hour ago, so the job posts nothing.
		prefs.edit().putBoolean("show_daily_notification", true).putLong("DailyJob", now - 3600).commit();
		runDailyJob();
		assertEquals(0, shadowOf(nm).size());

		// One day and one minute ago passes the daily limit. Notification 1 goes to channel C3
		// carrying the newest picture, the blue one just made.
		prefs.edit().putLong("DailyJob", now - 24 * 3600 - 60).commit();
		runDailyJob();
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		assertEquals("C3", n.getChannelId());
		Bitmap picture = (Bitmap) n.extras.get(Notification.EXTRA_PICTURE);
		int centre = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		// The loose limits allow for scaling and encoding. A pure blue centre passes, while the
		// older picture from TestMedia.picture is not checked here.
		assertTrue(Color.blue(centre) > 240 && Color.red(centre) < 16 && Color.green(centre) < 16);
		// A posting run stores its own time, so the next run within a day posts nothing.
		assertTrue(prefs.getLong("DailyJob", 0) >= now);
		assertEquals(MenuActivity.class.getName(),
				shadowOf(shadowOf(n.contentIntent).getSavedIntent()).getIntentClass().getName());

		nm.cancelAll();
		// Switched off with a three-day-old time: nothing is posted and the stored time stays
		// unchanged. This shows the switch is checked before the time is updated.
		prefs.edit().putBoolean("show_daily_notification", false).putLong("DailyJob", now - 3 * 24 * 3600).commit();
		runDailyJob();
		assertEquals(0, shadowOf(nm).size());
		assertEquals(now - 3 * 24 * 3600, prefs.getLong("DailyJob", 0));
	}

	/** The scheduler starts the service and hands it the job. */
	static void runDailyJob() {
		// The service is built and its onStartJob called directly with null parameters, so the run
		// only works while that path leaves the parameters unread.
		Robolectric.setupService(DailyJobService.class).onStartJob((android.app.job.JobParameters) null);
	}

	/** Lets the device answer the intent, as a browser or mail app would. */
	static void handledElsewhere(Intent intent) {
		// Registers an activity from another package for exactly this intent, so a package manager
		// lookup of the intent finds a handler.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void optionItemsOpenSettingsBillingHelpFeatureFormAndProblemMail() {
		shadowOf(app).grantPermissions(STORAGE);
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		// Each of these uris must equal the data of the intent its menu item sends, since the
		// asserts below compare action and data.
		Uri help = Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID&list=PLAYLIST_ID");
		Uri form = Uri.parse("https://docs.google.com/forms/d/e/FORM_ID/viewform?c=0&w=1&usp=mail_form_link");
		Uri mail = Uri.parse("mailto:feedback@mail.example");
		handledElsewhere(new Intent(Intent.ACTION_VIEW, help));
		handledElsewhere(new Intent(Intent.ACTION_VIEW, form));
		handledElsewhere(new Intent(Intent.ACTION_SENDTO, mail));

		shadowOf(menu).clickMenuItem(R.id.settings);
		assertEquals(PreferenceActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).clickMenuItem(R.id.pro);
		assertEquals(BillingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).clickMenuItem(R.id.help);
		Intent sent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(help, sent.getData());
		shadowOf(menu).clickMenuItem(R.id.request_feature);
		sent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(form, sent.getData());
		shadowOf(menu).clickMenuItem(R.id.report_problem);
		sent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(mail, sent.getData());
		// The problem mail also carries the report_bug string as its subject.
		assertEquals(menu.getString(R.string.report_bug), sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	AlertDialog startupDialog() {
		// Clears the record of earlier dialogs so an old one is not returned. A dialog that exists
		// but is not showing also counts as none.
		ShadowAlertDialog.reset();
		start(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void saleOfferAndRateQuestionComeOnceToPayingUsersAtTheirTimes() {
		shadowOf(app).grantPermissions(STORAGE);
		long now = System.currentTimeMillis();
		// An unpaid user 30 minutes after first opening gets no dialog, and no sale end time is
		// stored.
		prefs.edit().putLong("first_open", now - 30 * 60000).commit();
		assertNull(startupDialog());
		assertEquals(0, prefs.getLong("sale_end_time", 0));

		// A test's own purchase: the stand-in never sells one.
		IInAppBillingService.addPurchase(BillingActivity.SKU_PRO);
		// Cleared preferences act as a first install. That start writes first_open with the
		// current time and shows nothing.
		prefs.edit().clear().commit();
		assertNull(startupDialog());
		long firstOpen = prefs.getLong("first_open", 0);
		assertTrue(firstOpen >= now);
		assertEquals(2, prefs.getInt("rate_counter", 0));

		// Moving first_open 11 minutes back brings the sale offer. Its end time is stored at least
		// one hour (3600000 ms) after first_open, and the next start shows nothing.
		prefs.edit().putLong("first_open", firstOpen - 11 * 60000).commit();
		AlertDialog sale = startupDialog();
		assertEquals(app.getString(R.string.sale_message), shadowOf(sale).getMessage().toString());
		long saleEnd = prefs.getLong("sale_end_time", 0);
		assertTrue(saleEnd >= firstOpen + 3600000);
		assertNull(startupDialog());

		// At 21 minutes the rate question comes once. Showing it leaves the stored sale end time
		// as it was.
		prefs.edit().putLong("first_open", firstOpen - 21 * 60000).commit();
		AlertDialog rate = startupDialog();
		assertEquals(app.getString(R.string.rate_question), shadowOf(rate).getMessage().toString());
		assertNull(startupDialog());
		assertEquals(saleEnd, prefs.getLong("sale_end_time", 0));

		// A new process asks again until the user rates.
		ReflectionHelpers.setStaticField(MenuActivity.class, "rateDialogPending", true);
		ShadowAlertDialog.reset();
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		rate = ShadowAlertDialog.getLatestAlertDialog();
		// Agreeing opens the store page for this package and sets rate_counter to -1. After that,
		// even a pending flag brings no more rate questions.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(menu).getNextStartedActivity().getData());
		assertEquals(-1, prefs.getInt("rate_counter", 0));
		ReflectionHelpers.setStaticField(MenuActivity.class, "rateDialogPending", true);
		assertNull(startupDialog());
	}

	@Test
	public void saleOkAndTheProcessingDialogsUpgradeOpenTheBillingScreen() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		IInAppBillingService.addPurchase(BillingActivity.SKU_PRO);
		// A paid user 11 minutes after first opening gets the sale dialog at start, and its
		// positive button opens the billing screen.
		prefs.edit().putLong("first_open", System.currentTimeMillis() - 11 * 60000).commit();
		ShadowAlertDialog.reset();
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BillingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// The trim screen needs a current path before it is built. Its OK starts processing, whose
		// dialog offers the upgrade on the neutral button.
		FfmpegHelper.setCurrentPath(TestMedia.clip(tmp.getRoot(), "clip.mp4", "160x120", 2, false));
		VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class).setup().get();
		idle();
		trim.findViewById(R.id.ok_button).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(BillingActivity.class.getName(), shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowEachValueAndAChangedQualityReachesTheNextCommand() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		String clip = TestMediaStore.add("video", TestMedia.clip(folder("Holiday"), "sea.mp4", "320x240", 2, true));
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		shadowOf(menu).clickMenuItem(R.id.settings);
		ActivityController<PreferenceActivity> screen = Robolectric.buildActivity(
				PreferenceActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		PreferenceActivity settings = screen.get();
		// Each of these list settings must show its current value as its summary.
		for (String key : new String[]{"videoScreenSize", "videoFPS", "videoQuality", "gifScreenSize", "gifFPS",
				"gifQuality", "pictureScreenSize", "audioQuality"}) {
			ListPreference p = (ListPreference) settings.findPreference(key);
			assertEquals(key, p.getValue(), p.getSummary().toString());
		}
		ListPreference quality = (ListPreference) settings.findPreference("videoQuality");
		// setValue stores the new quality in the shared preferences, which the next command reads.
		// The settings screen is then torn down before the mute runs.
		quality.setValue("Ultrafast-Lowest time");
		screen.pause().stop().destroy();

		// The mute button opens the video picker. Its result is handed back to the menu by hand,
		// the same way the picker tests do it.
		menu.findViewById(R.id.video_mute).performClick();
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		VideoSelectionActivity picker = Robolectric.buildActivity(VideoSelectionActivity.class, request.intent).setup().get();
		GridView grid = picker.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(menu).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals(clip, FfmpegHelper.getCurrentPath());
		VideoMuteActivity mute = Robolectric.buildActivity(VideoMuteActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		idle();
		mute.findViewById(R.id.ok_button).performClick();
		// Waits up to two minutes for the mute command to finish, since a real encode runs.
		TestScreens.awaitSuccess(mute, 120_000);
		// x264 writes its settings into the stream: "subme=0" is the ultrafast preset ("subme=1" superfast).
		String written = new String(Files.readAllBytes(new File(FfmpegHelper.getOutputPath()).toPath()),
				StandardCharsets.ISO_8859_1);
		// The spaces on both sides match the whole option and not a longer value that starts the
		// same way.
		assertTrue(written.contains(" subme=0 "));
	}

	@Test
	public void afterATriedPurchaseEveryCheckStillAnswersUnpaid() {
		shadowOf(app).grantPermissions(STORAGE);
		long now = System.currentTimeMillis();
		prefs.edit().putLong("first_open", now).commit();
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		// An unpaid user sees the gold title on the pro item.
		assertEquals(app.getString(R.string.gold), ((androidx.appcompat.widget.Toolbar) menu.findViewById(R.id.toolbar)).getMenu().findItem(R.id.pro).getTitle().toString());
		shadowOf(menu).clickMenuItem(R.id.pro);
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView products = billing.findViewById(R.id.products);
		// Taps the second product, which tries a purchase that never completes.
		products.performItemClick(null, 1, 1);

		menu = start(new Intent(Intent.ACTION_MAIN));
		// All five banner slots stay visible after the attempt, because the user is still unpaid.
		for (int id : new int[]{R.id.adView1, R.id.adView2, R.id.adView3, R.id.adView4, R.id.adView5}) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		// Each onAdFailedToLoad call counts one load that reached its listener: index 0 for the
		// banner, index 1 for the interstitial.
		final int[] asked = new int[2];
		AdView banner = new AdView(app);
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				asked[0]++;
			}
		});
		InterstitialAd full = new InterstitialAd(app);
		full.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				asked[1]++;
			}
		});
		// The banner loads at once, but the interstitial does not while first_open is now.
		VideoSelector.loadBanner(menu, banner);
		VideoSelector.loadInterstitial(menu, full);
		assertEquals(1, asked[0]);
		assertEquals(0, asked[1]);
		// Three minutes after first opening, the interstitial is requested too.
		prefs.edit().putLong("first_open", now - 3 * 60000).commit();
		VideoSelector.loadInterstitial(menu, full);
		assertEquals(1, asked[1]);

		PreferenceActivity settings = Robolectric.setupActivity(PreferenceActivity.class);
		// The last entry of each list is the largest choice offered. The asserts fix those limits,
		// for size and gif frame rate, for an unpaid user.
		CharSequence[] sizes = ((ListPreference) settings.findPreference("videoScreenSize")).getEntryValues();
		assertEquals("1080x1080", sizes[sizes.length - 1].toString());
		CharSequence[] rates = ((ListPreference) settings.findPreference("gifFPS")).getEntryValues();
		assertEquals("20", rates[rates.length - 1].toString());
	}

	@Test
	public void recordScreenAsksConsentPostsTheStopNotificationAndOpensTheRecording() {
		shadowOf(app).grantPermissions(STORAGE);
		MenuActivity menu = start(new Intent(Intent.ACTION_MAIN));
		// Recording starts by asking the system for screen-capture consent under request code 24.
		// Only an OK result starts the recorder.
		menu.findViewById(R.id.record_screen).performClick();
		ShadowActivity.IntentForResult consent = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(24, consent.requestCode);
		shadowOf(menu).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		idle();

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notification 4 goes to channel C4 and is ongoing, so the user cannot swipe it away while
		// recording.
		Notification n = shadowOf(nm).getNotification(4);
		assertEquals("C4", n.getChannelId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.tap_stop_recording), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The recorder is a static field of MenuActivity. It writes to the path kept in
		// recordingFilePath, at 24 frames per second with microphone sound, and stops after one
		// hour at most.
		ShadowMediaRecorder recorder = shadowOf(MenuActivity.mediaRecorder);
		String file = MenuActivity.recordingFilePath;
		assertEquals(file, recorder.getOutputPath());
		assertTrue(file.matches(".*/Movies/Melterix/V_[^/]*\\.mp4"));
		assertEquals(24, recorder.getVideoFrameRate());
		assertEquals(android.media.MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(3600000, recorder.getMaxDuration());

		// The pending intent may hold several intents; the last one is the activity that is
		// started. Starting the menu with it stops the recording, clears the static recorder and
		// opens the file in the video editor.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		MenuActivity stopped = start(tap[tap.length - 1]);
		assertFalse(MenuActivity.isRecording);
		assertNull(MenuActivity.mediaRecorder);
		assertEquals(file, FfmpegHelper.getCurrentPath());
		assertEquals(VideoEditorActivity.class.getName(),
				shadowOf(stopped).getNextStartedActivity().getComponent().getClassName());
	}
}
