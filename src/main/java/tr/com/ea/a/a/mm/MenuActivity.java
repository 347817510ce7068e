/*
 * Main menu of a media toolkit: each tool button opens a picker activity with a request code, and
 * onActivityResult maps that code to the editor activity that should run on the picked file,
 * optionally checking first that the file is a video. Startup also handles storage, camera and
 * microphone permissions, ad banners for users without purchases, a recurring daily job, and a
 * sale offer or rating prompt timed from the first launch stored in SharedPreferences. Screen
 * recording runs in a fixed order: requestScreenCapture asks for consent with code 24, the result
 * goes to showRecordingNotification, which posts a notification and calls startScreenRecording.
 * Tapping that notification reopens this activity with a special action, and onCreate then stops
 * the recording and opens the video editor. The recorder, projection and virtual display live in
 * static fields, so the activity instance reached from the notification can release what an
 * earlier instance created.
 */
package tr.com.ea.a.a.mm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.MediaLoader;
import melterix.util.MediaScannerClient;
import melterix.util.UriResolver;
import melterix.util.VideoInfo;
import melterix.util.VideoSelector;

/**
 * Implements MediaRecorder.OnInfoListener so the recorder's max-duration event reaches onInfo.
 * Each request code passed to launchSelection in onClick must match a case in onActivityResult.
 * For example, edit_video sends code 2, and a successful pick with code 2 runs
 * launchIfVideoValid(VideoEditorActivity).
 */
public class MenuActivity extends AppCompatActivity implements MediaRecorder.OnInfoListener {

    /**
     * Preference key for a launch counter: it starts at 1, grows on each startup while positive,
     * and holds -1 once the user accepts the rating prompt.
     */
    public static String RATE_COUNTER_KEY = "rate_counter";
    /**
     * Preference key for the epoch-millisecond time of the first launch; 0 means it has not been
     * stored yet.
     */
    public static String FIRST_OPEN_KEY = "first_open";
    /**
     * Static, so it lasts for the whole process: the rating prompt is offered at most once per
     * process, even if the activity is recreated.
     */
    private static boolean rateDialogPending = true;
    AlertDialog saleDialog;
    AlertDialog brokenFileDialog;
    AlertDialog rateDialog;
    /**
     * Copy of the stored launch counter, read and updated in showStartupDialogs.
     */
    int rateCounter;
    /**
     * First-launch time loaded or created in showStartupDialogs; the dialog timing compares the
     * current time against it.
     */
    long firstOpenTimeMillis;
    long currentTimeMillis;
    Activity activity;
    PopupWindow popupWindow1;
    PopupWindow popupWindow2;
    PopupWindow popupWindow3;
    PopupWindow popupWindow4;
    /**
     * Recording state is static so a new MenuActivity opened from the notification can stop and
     * release what an earlier instance started.
     */
    static MediaRecorder mediaRecorder;
    static MediaProjection mediaProjection;
    static VirtualDisplay virtualDisplay;
    /**
     * Temp output path of the latest recording. stopScreenRecording hands it to FfmpegHelper and
     * the media scanner.
     */
    static String recordingFilePath;
    /**
     * True from the start of recording setup until stop or a setup failure;
     * showRecordingNotification returns early while it is set.
     */
    static boolean isRecording = false;
    /**
     * Permissions found missing by checkPermissions. Despite its name, this list also collects
     * RECORD_AUDIO, so one request with code 1 covers storage and microphone.
     */
    List<String> missingStoragePermissions = new ArrayList<>();
    /**
     * Filled by checkPermissions but requested only from the cameraToGif button, with request code
     * 2.
     */
    List<String> missingCameraPermissions = new ArrayList<>();
    /**
     * Set in showRecordingNotification and used on the next request to cancel notifications posted
     * earlier.
     */
    NotificationManager notificationManager;
    /**
     * Set by requestScreenCapture. startScreenRecording needs it later to turn the consent result
     * into a MediaProjection.
     */
    MediaProjectionManager projectionManager;

    /**
     * Records each missing permission in its list and returns true only when the storage list is
     * empty. When requestPermissions is true it asks for that list with request code 1, and the
     * answer arrives in onRequestPermissionsResult. Camera is only recorded here, not requested.
     */
    private boolean checkPermissions(boolean requestPermissions)
    {
        boolean permissionsGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The contains guard keeps a permission from being listed twice when this runs again
            // from onRequestPermissionsResult.
            if (!missingStoragePermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
                missingStoragePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!missingStoragePermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                missingStoragePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!missingCameraPermissions.contains(Manifest.permission.CAMERA))
                missingCameraPermissions.add(Manifest.permission.CAMERA);
        }
        // A denied microphone also makes this method return false, because RECORD_AUDIO is counted
        // in the storage list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missingStoragePermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // The array is sized to the list so toArray fills it in place and returns it.
        if (requestPermissions && missingStoragePermissions.size() > 0)
        {
            String[] missingPermissions = new String[missingStoragePermissions.size()];
            ActivityCompat.requestPermissions(this, missingStoragePermissions.toArray(missingPermissions), 1);
        }

        // Any entry in the storage list, microphone included, makes the result false, and onCreate
        // then skips loading media.
        if (missingStoragePermissions.size() != 0)
        {
            permissionsGranted = false;
        }

        return permissionsGranted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before any content is set, so these window settings come
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_screen);

        // The completion listener is empty. Banners below are loaded right away without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Kept for Toasts and billing checks in the helper methods.
        activity = this;
        // FfmpegHelper is initialized on every creation, before the notification branch and the
        // shared-file branch below set its current path.
        FfmpegHelper.initFfmpeg(this);
        // Called on each creation; the job setup keeps an already scheduled job under the same
        // tag.
        scheduleDailyJob();

        // The action "melterix.recording_started" comes from the notification built in
        // showRecordingNotification. In that case the recording stops, the video editor opens, and
        // the method returns before permissions, ads and dialogs. If stopping or launching throws,
        // the exception is dropped and normal menu setup continues.
        String action = getIntent().getAction();

        if (action != null)
        {
            if (action.equals("melterix.recording_started"))
            {
                try {
                    stopScreenRecording();
                    startActivity(new Intent(this, VideoEditorActivity.class));
                    return;
                }
                catch (Exception e){}
            }
        }

        // Media is loaded here only when every listed permission is already held. Otherwise the
        // permission request is shown, and onRequestPermissionsResult loads media once read access
        // is granted.
        if(checkPermissions(true))
        {
            MediaLoader.loadAll(getContentResolver());
            // An intent that carries a data URI (the activity was opened with a file) sets that
            // file as the current path and goes straight to the video editor. This happens only
            // when permissions are already granted.
            Uri data = getIntent().getData();
            if (data != null)
            {
                FfmpegHelper.setCurrentPath(UriResolver.getPath(this, data));
                startActivity(new Intent(this, VideoEditorActivity.class));
            }
        }

        // Each of the five banners repeats the same check: it loads an ad when the user has no
        // purchases, and otherwise it is removed from the layout with GONE.
        AdView adView1 = (AdView)findViewById(R.id.adView1);
        if(BillingActivity.hasNoPurchases(activity))
        {
            VideoSelector.loadBanner(this, adView1);
        }
        else
        {
            adView1.setVisibility(View.GONE);
        }

        AdView adView2 = (AdView)findViewById(R.id.adView2);
        if(BillingActivity.hasNoPurchases(activity))
        {
            VideoSelector.loadBanner(this, adView2);
        }
        else
        {
            adView2.setVisibility(View.GONE);
        }

        AdView adView3 = (AdView)findViewById(R.id.adView3);
        if(BillingActivity.hasNoPurchases(activity))
        {
            VideoSelector.loadBanner(this, adView3);
        }
        else
        {
            adView3.setVisibility(View.GONE);
        }

        AdView adView4 = (AdView)findViewById(R.id.adView4);
        if(BillingActivity.hasNoPurchases(activity))
        {
            VideoSelector.loadBanner(this, adView4);
        }
        else
        {
            adView4.setVisibility(View.GONE);
        }

        AdView adView5 = (AdView)findViewById(R.id.adView5);
        if(BillingActivity.hasNoPurchases(activity))
        {
            VideoSelector.loadBanner(this, adView5);
        }
        else
        {
            adView5.setVisibility(View.GONE);
        }

        // Runs last, after the layout and banners are set up.
        showStartupDialogs();
    }

    /**
     * DailyJobService runs once a day; a job already scheduled under its tag is kept, so starting
     * the menu again does not move the next run.
     */
    private void scheduleDailyJob()
    {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // The execution window runs from 0 to 24*60*60 = 86400 seconds, so each run may happen at
        // any point in that day. Lifetime.FOREVER keeps the job across device reboots.
        Job job = dispatcher.newJobBuilder()
                .setService(DailyJobService.class)
                .setTag("DailyJob")
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 24 * 60 * 60))
                .setReplaceCurrent(false)
                .build();
        dispatcher.schedule(job);
    }

    /**
     * On Lollipop and later this shows the system screen-capture consent screen. On older versions
     * nothing happens. The consent result returns to onActivityResult with code 24, and only
     * RESULT_OK continues.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestScreenCapture()
    {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
        {
            // Kept in a field because the consent result is turned into a projection later, in
            // startScreenRecording.
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(
                    projectionManager.createScreenCaptureIntent(), 24);
        }
    }

    /**
     * Closes whichever of these dialogs and popups exist and are showing. The null checks are
     * needed because each one is created only when first used. Any exception is ignored. Called
     * before a tool launches and on back.
     */
    private void dismissPopups()
    {
        try
        {
            if(brokenFileDialog !=null && brokenFileDialog.isShowing())
                brokenFileDialog.dismiss();

            if(saleDialog !=null && saleDialog.isShowing())
                saleDialog.dismiss();

            if(popupWindow2 !=null && popupWindow2.isShowing())
                popupWindow2.dismiss();

            if(popupWindow3 !=null && popupWindow3.isShowing())
                popupWindow3.dismiss();

            if(popupWindow4 !=null && popupWindow4.isShowing())
                popupWindow4.dismiss();

            if(popupWindow1 !=null && popupWindow1.isShowing())
                popupWindow1.dismiss();
        }
        catch (Exception e){}
    }

    /**
     * Loads the launch counter and first-launch time, updates them, and then shows at most one
     * dialog per call: the sale offer first, or else the rating prompt. Any exception inside skips
     * the remaining dialogs silently.
     */
    public void showStartupDialogs()
    {
        try
        {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Default 1: on the first launch this reads 1 and stores 2, then 3 on the next launch,
            // and so on.
            rateCounter = sharedPreferences.getInt(RATE_COUNTER_KEY, 1);
            VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
            // The counter only grows while positive, so once -1 is stored it stays -1.
            if(rateCounter >0)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                rateCounter++;
                editor.putInt(RATE_COUNTER_KEY, rateCounter);
                editor.commit();
            }

            firstOpenTimeMillis = sharedPreferences.getLong(FIRST_OPEN_KEY, 0);
            // Only the first launch finds 0. It stores the current time, and every later launch
            // measures elapsed time from it.
            if(firstOpenTimeMillis == 0)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                firstOpenTimeMillis = Calendar.getInstance().getTimeInMillis();
                editor.putLong(FIRST_OPEN_KEY, firstOpenTimeMillis );
                editor.commit();
            }

            currentTimeMillis = Calendar.getInstance().getTimeInMillis();

            // One-hour sale offer, shown once after ten minutes since first launch
            if (sharedPreferences.getLong("sale_end_time", 0) == 0 && currentTimeMillis - firstOpenTimeMillis > 600000 && BillingActivity.isPremium(this))
            {
                // 3600000 ms is one hour. For example, a launch 11 minutes after the first (660000
                // > 600000 ms) stores now + 1 hour. Because the stored value is then non-zero, the
                // zero check keeps this branch from running on later calls.
                long endTime = currentTimeMillis;
                endTime+= 3600000;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("sale_end_time", endTime);
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.sale_title))
                        .setMessage(getString(R.string.sale_message));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK opens the purchase screen.
                        Intent intent = new Intent(MenuActivity.this, BillingActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Later only closes the dialog; the end time has already been stored.
                        saleDialog.dismiss();
                    }
                });
                saleDialog = builder.create();
                saleDialog.show();
            }
            else if(rateDialogPending && rateCounter != -1 && currentTimeMillis - firstOpenTimeMillis > 1200000 && BillingActivity.isPremium(this))
            {
                // Reached only when the sale branch did not run, the counter is not -1, and more
                // than 1200000 ms (20 minutes) have passed since the first launch. The flag is
                // cleared before the dialog is built, so later calls in this process skip the
                // prompt even if building it fails.
                rateDialogPending = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.rate_question));
                builder.setPositiveButton(R.string.rate_question_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes stores -1, so the counter stops growing and this branch fails on
                        // later launches. It opens the store app link and falls back to the web
                        // page when no app can handle the market URI.
                        rateDialog.dismiss();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(RATE_COUNTER_KEY, -1);
                        editor.commit();
                        String appPackageName = getApplicationContext().getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + appPackageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }
                    }
                });
                builder.setNeutralButton(R.string.rate_question_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No only closes the dialog and leaves the counter alone. The prompt can
                        // appear again in a new process, because the static flag starts true
                        // there.
                        rateDialog.dismiss();
                    }
                });
                rateDialog = builder.create();
                rateDialog.show();
            }
        }
        catch (Exception e){}
    }

    /**
     * The task is moved to the back instead of finishing, so this activity and the static
     * recording state stay alive.
     */
    @Override
    public void  onBackPressed()
    {
        dismissPopups();
        moveTaskToBack(true);
    }

    /**
     * Code 1 comes from checkPermissions. Media loads once read access is granted, whatever
     * happened to the other permissions, and checkPermissions(false) then refreshes the lists
     * without asking again. Code 2 comes from the cameraToGif button; a denial there does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    MediaLoader.loadAll(getContentResolver());
                }

                checkPermissions(false);
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this, GifCamcorderActivity.class));
                }
                break;
        }
    }

    /**
     * Clears the shared clip and label lists and the previous selection before opening the picker
     * in multi-select mode, so the merge starts empty. Result code 17 opens GifMergeActivity.
     */
    private void openGifMerge()
    {
        Intent intent = new Intent(this, GifSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        FfmpegHelper.getClips().clear();
        FfmpegHelper.getLabels().clear();
        GifSelectionActivity.clearSelection();
        startActivityForResult(intent, 17);
    }

    /**
     * Result of code 18 (video plus music). When the current path is a video it opens the audio
     * picker with code 19, and that result opens VideoPlusMusicActivity. A non-video shows a
     * toast. If VideoInfo throws, the broken-file dialog appears.
     */
    private void handleAudioResult(Intent data)
    {
        try
        {
            VideoInfo videoInfo = new VideoInfo(FfmpegHelper.getCurrentPath());
            if(videoInfo.isVideo())
            {
                startActivityForResult( new Intent(this, AudioSelectionActivity.class), 19);
            }
            else
            {
                Toast.makeText(activity, R.string.selectDifferentFile, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Only RESULT_OK is dispatched, so a cancelled picker does nothing. There are three routes.
     * Video tools go through launchIfVideoValid, image tools (codes 0, 1, 28, 42 to 45) load the
     * picked picture with openWithPicture, and the rest start their editor directly with
     * launchEditor. Any exception shows the broken-file dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // super runs first so fragments and the support library still see the result.
            super.onActivityResult(requestCode, resultCode, data);
            if(resultCode == Activity.RESULT_OK)
            {
                switch (requestCode)
                {
                    case 2:
                        launchIfVideoValid(VideoEditorActivity.class);
                        break;
                    case 5:
                        launchIfVideoValid(VideoStickerActivity.class);
                        break;
                    case 0:
                        openWithPicture(ImageEditorActivity.class);
                        break;
                    case 1:
                        openWithPicture(ImageStickerActivity.class);
                        break;
                    case 3:
                        launchEditor(AudioEditorActivity.class);
                        break;
                    case 7:
                        openSlideShow(data);
                        break;
                    case 15:
                        launchIfVideoValid(VideoToAudioActivity.class);
                        break;
                    case 8:
                        createGifFromPictures(data);
                        break;
                    case 10:
                        launchEditor(GifStickerActivity.class);
                        break;
                    case 11:
                        launchEditor(VideoCreateMergeActivity.class);
                        break;
                    case 12:
                        launchEditor(VideoCreateCollageActivity.class);
                        break;
                    case 13:
                        launchIfVideoValid(VideoConvertGifActivity.class);
                        break;
                    case 23:
                        launchIfVideoValid(WhatAppStatusActivity.class);
                        break;
                    case 14:
                        launchEditor(GifEditorActivity.class);
                        break;
                    case 16:
                        launchEditor(GifConvertVideoActivity.class);
                        break;
                    case 17:
                        launchEditor(GifMergeActivity.class);
                        break;
                    case 18:
                        handleAudioResult(data);
                        break;
                    case 19:
                        launchEditor(VideoPlusMusicActivity.class);
                        break;
                    case 20:
                        launchIfVideoValid(VideoImageCaptureActivity.class);
                        break;
                    case 21:
                        launchEditor(GifImageCaptureActivity.class);
                        break;
                    case 22:
                        launchIfVideoValid(VideoTrimActivity.class);
                        break;
                    case 25:
                        launchEditor(AudioTrimActivity.class);
                        break;
                    // Codes 28 (insta_nocrop_picture) and 45 (image_no_crop) open the same
                    // activity.
                    case 28:
                    case 45:
                        openWithPicture(ImageConvertNoCropActivity.class);
                        break;
                    case 44:
                        openWithPicture(ImageCropActivity.class);
                        break;
                    case 43:
                        openWithPicture(ImageRotateActivity.class);
                        break;
                    case 42:
                        openWithPicture(ImageFilterActivity.class);
                        break;
                    case 27:
                        launchEditor(GifConvertNoCropActivity.class);
                        break;
                    case 26:
                        launchEditor(VideoConvertNoCropActivity.class);
                        break;
                    case 29:
                        launchEditor(GifSpeedActivity.class);
                        break;
                    case 30:
                        launchEditor(GifResizeActivity.class);
                        break;
                    case 31:
                        launchEditor(GifReverseActivity.class);
                        break;
                    case 32:
                        launchEditor(GifCropActivity.class);
                        break;
                    case 33:
                        launchEditor(GifRotateActivity.class);
                        break;
                    case 34:
                        // Code 34 (video_text) opens VideoStickerActivity without the isVideo
                        // check that code 5 applies.
                        launchEditor(VideoStickerActivity.class);
                        break;
                    case 35:
                        launchEditor(VideoSpeedActivity.class);
                        break;
                    case 36:
                        launchEditor(VideoReverseActivity.class);
                        break;
                    case 37:
                        launchEditor(VideoCropActivity.class);
                        break;
                    case 38:
                        launchEditor(VideoMuteActivity.class);
                        break;
                    case 39:
                        launchEditor(VideoRotateActivity.class);
                        break;
                    case 40:
                        launchEditor(VideoResizeActivity.class);
                        break;
                    case 41:
                        // Code 41 (video_capture) opens VideoImageCaptureActivity directly, while
                        // code 20 checks the file first.
                        launchEditor(VideoImageCaptureActivity.class);
                        break;
                    // Code 24 is the screen-capture consent. Its resultCode and data are passed on
                    // because getMediaProjection needs both.
                    case 24:
                        showRecordingNotification(resultCode, data);
                        break;
                }
            }
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Builds a mailto intent with a subject line. The resolveActivity check means nothing happens
     * when no mail app is installed, instead of an ActivityNotFoundException.
     */
    private void sendBugReport()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Opens a web form in a browser, only when some app can handle the view intent.
     */
    private void openFeatureRequestForm()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://docs.google.com/forms/d/e/FORM_ID/viewform?c=0&w=1&usp=mail_form_link"));
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Opens the help video link, only when some app can handle the view intent.
     */
    private void openHelpVideo()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID&list=PLAYLIST_ID"));
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * With HD enabled the pro item is hidden. A user without premium sees it retitled with the
     * gold string. A premium user without HD keeps the title from the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        if(BillingActivity.isHdEnabled(this))
        {
            menu.findItem(R.id.pro).setVisible(false);
        }
        else if(!BillingActivity.isPremium(this))
        {
            menu.findItem(R.id.pro).setTitle(getString(R.string.gold));
        }

        return true;
    }

    /**
     * Handled items also fall through to super, and its return value is the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.settings:
                intent = new Intent(this, PreferenceActivity.class);
                startActivity(intent);
                break;
            case R.id.pro:
                intent = new Intent(this, BillingActivity.class);
                startActivity(intent);
                break;
            case R.id.help:
                openHelpVideo();
                break;
            case R.id.request_feature:
                openFeatureRequestForm();
                break;
            case R.id.report_problem:
                sendBugReport();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the tool buttons. LinearLayout buttons get a fade-in animation. Read and
     * write storage must both be granted, or a toast is shown and nothing opens. After that, open
     * popups close and the view id picks a picker class, request code and selection mode. Only
     * picturesToGif (8), video_join (11) and collage (12) use multi-select.
     */
    public void onClick(View view)
    {
        if (view instanceof LinearLayout)
        {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            ((LinearLayout)view).startAnimation(animation);
        }

        try
        {
            // Camera is not required here; cameraToGif checks it separately below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, getString(R.string.permissionNeeded), Toast.LENGTH_LONG).show();
                return;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, getString(R.string.permissionNeeded), Toast.LENGTH_LONG).show();
                return;
            }

            dismissPopups();

            Intent intent;
            switch (view.getId())
            {
                case R.id.edit_video:
                    // Trace: edit_video opens VideoSelectionActivity for one file with code 2. On
                    // RESULT_OK, case 2 checks the file is a video and opens VideoEditorActivity.
                    launchSelection(VideoSelectionActivity.class, 2, false);
                    return;
                case R.id.picturesToGif:
                    launchSelection(PictureSelectionActivity.class, 8, true);
                    return;
                case R.id.edit_gif:
                    launchSelection(GifSelectionActivity.class, 14, false);
                    return;
                case R.id.videoToGif:
                    launchSelection(VideoSelectionActivity.class, 13, false);
                    return;
                case R.id.merge_gif:
                    openGifMerge();
                    return;
                case R.id.gif_slowmotion:
                    launchSelection(GifSelectionActivity.class, 29, false);
                    return;
                case R.id.gif_boomerang:
                    launchSelection(GifSelectionActivity.class, 31, false);
                    return;
                case R.id.gif_crop:
                    launchSelection(GifSelectionActivity.class, 32, false);
                    return;
                case R.id.gif_resize:
                    launchSelection(GifSelectionActivity.class, 30, false);
                    return;
                case R.id.gif_rotate:
                    launchSelection(GifSelectionActivity.class, 33, false);
                    return;
                case R.id.gif_text:
                case R.id.gif_sticker:
                    launchSelection(GifSelectionActivity.class, 10, false);
                    return;
                case R.id.video_crop:
                    launchSelection(VideoSelectionActivity.class, 37, false);
                    return;
                case R.id.videotopicture_button:
                    launchSelection(VideoSelectionActivity.class, 20, false);
                    return;
                case R.id.gif2video:
                    launchSelection(GifSelectionActivity.class, 16, false);
                    return;
                case R.id.videoplusmusic:
                    launchSelection(VideoSelectionActivity.class, 18, false);
                    return;
                case R.id.videotoaudio:
                    launchSelection(VideoSelectionActivity.class, 15, false);
                    return;
                case R.id.video_join:
                    launchSelection(VideoSelectionActivity.class, 11, true);
                    return;
                case R.id.audio_edit_button:
                    launchSelection(AudioSelectionActivity.class, 3, false);
                    return;
                case R.id.video_slowmotion:
                    launchSelection(VideoSelectionActivity.class, 35, false);
                    return;
                case R.id.video_reverse:
                    launchSelection(VideoSelectionActivity.class, 36, false);
                    return;
                case R.id.insta_nocrop_picture:
                    launchSelection(PictureSelectionActivity.class, 28, false);
                    return;
                case R.id.image_sticker:
                case R.id.image_text:
                    launchSelection(PictureSelectionActivity.class, 1, false);
                    return;
                case R.id.image_edit_button:
                    launchSelection(PictureSelectionActivity.class, 0, false);
                    return;
                case R.id.giftopicture_button:
                    launchSelection(GifSelectionActivity.class, 21, false);
                    return;
                case R.id.slideshow:
                    // The slideshow starts from the audio picker with code 7. openSlideShow then
                    // clears old pictures and opens VideoCreateSlideShowActivity.
                    launchSelection(AudioSelectionActivity.class, 7, false);
                    return;
                case R.id.video_sticker:
                    launchSelection(VideoSelectionActivity.class, 5, false);
                    return;
                case R.id.video_resize:
                    launchSelection(VideoSelectionActivity.class, 40, false);
                    return;
                case R.id.video_mute:
                    launchSelection(VideoSelectionActivity.class, 38, false);
                    return;
                case R.id.video_rotate:
                    launchSelection(VideoSelectionActivity.class, 39, false);
                    return;
                case R.id.video_text:
                    launchSelection(VideoSelectionActivity.class, 34, false);
                    return;
                case R.id.collage:
                    launchSelection(VideoSelectionActivity.class, 12, true);
                    return;
                case R.id.image_no_crop:
                    launchSelection(PictureSelectionActivity.class, 45, false);
                    return;
                case R.id.nocrop_gif:
                    launchSelection(GifSelectionActivity.class, 27, false);
                    return;
                case R.id.insta_nocrop_video:
                    launchSelection(VideoSelectionActivity.class, 26, false);
                    return;
                case R.id.video_capture:
                    launchSelection(VideoSelectionActivity.class, 41, false);
                    return;
                case R.id.trim_video:
                    launchSelection(VideoSelectionActivity.class, 22, false);
                    return;
                // The download tools open their screens directly, with no picker and no result to
                // handle.
                case R.id.download_video:
                    intent = new Intent(this, VideoDownloadActivity.class);
                    startActivity(intent);
                    return;
                case R.id.download_gif:
                    intent = new Intent(this, GifSearchActivity.class);
                    startActivity(intent);
                    return;
                case R.id.whatsapp_status:
                    launchSelection(VideoSelectionActivity.class, 23, false);
                    return;
                case R.id.image_rotate:
                    launchSelection(PictureSelectionActivity.class, 43, false);
                    return;
                case R.id.image_crop:
                    launchSelection(PictureSelectionActivity.class, 44, false);
                    return;
                case R.id.trim_audio:
                    launchSelection(AudioSelectionActivity.class, 25, false);
                    return;
                case R.id.image_filters:
                    launchSelection(PictureSelectionActivity.class, 42, false);
                    return;
                // Starts the consent flow. The storage checks above apply here too.
                case R.id.record_screen:
                    requestScreenCapture();
                    return;
                case R.id.cameraToGif:
                    // Asks for the permissions collected in missingCameraPermissions by
                    // checkPermissions, with code 2. If the camera is already granted, the
                    // camcorder opens directly.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        String[] permissions = new String[missingCameraPermissions.size()];
                        ActivityCompat.requestPermissions(this, missingCameraPermissions.toArray(permissions), 2);
                    }
                    else
                    {
                        intent = new Intent(this, GifCamcorderActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Starts the target activity with no extras, so the picked file is not passed in this intent.
     * Launch failures show the broken-file dialog.
     */
    private void launchEditor(Class activityClass)
    {
        try
        {
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * The dialog is built once and cached in the field, so later calls show the same instance. Its
     * message joins five strings with blank lines between them. dismissPopups also closes it.
     */
    private void showBrokenFileDialog()
    {
        if (brokenFileDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.brokenFileSolutions1))
                    .setMessage(getString(R.string.brokenFileSolutions2) + "\n\n" +
                            getString(R.string.brokenFileSolutions3) + "\n\n" +
                            getString(R.string.brokenFileSolutions4) + "\n\n" +
                            getString(R.string.brokenFileSolutions5) + "\n\n" +
                            getString(R.string.brokenFileSolutions6));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    brokenFileDialog.dismiss();
                }
            });
            brokenFileDialog = builder.create();
        }
        brokenFileDialog.show();
    }

    /**
     * MULTI_SELECTION tells the picker whether more than one item may be chosen. requestCode comes
     * back in onActivityResult and selects the editor.
     */
    private void launchSelection(Class pickerClass, int requestCode, boolean multi)
    {
        Intent intent = new Intent(this, pickerClass);
        intent.putExtra("MULTI_SELECTION", multi);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Clears pictures left from an earlier run, then adds each selected path as a file URI. The
     * GIF creator opens only when at least one picture was selected.
     */
    private void createGifFromPictures(Intent data)
    {
        try
        {
            Intent intent = new Intent(this, GifCreateFromPicturesActivity.class);
            GifCreateFromPicturesActivity.clearPictures();

            List<String> selectedPictures = PictureSelectionActivity.getSelectedPaths();
            for (String path : selectedPictures)
            {
                GifCreateFromPicturesActivity.addPicture(this, Uri.fromFile(new File(path)));
            }
            if(selectedPictures.size()>0)
            {
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Loads the selected picture as a scaled bitmap and stores it as the original in the
     * ImageState singleton before the editor starts. A null path makes the File constructor throw,
     * and that or any load failure shows the broken-file dialog.
     */
    private void openWithPicture(Class activityClass)
    {
        try
        {
            Intent intent = new Intent(this, activityClass);
            File file = new File(PictureSelectionActivity.getSelectedPath());
            Uri fileUri = Uri.fromFile(file);
            Bitmap srcBmp = BitmapUtils.loadScaledBitmap(this, fileUri);
            ImageState.getInstance().setOriginalBitmap(srcBmp);
            startActivity(intent);
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Builds VideoInfo from FfmpegHelper's current path. A video opens the activity, anything else
     * shows a toast, and an exception shows the broken-file dialog.
     */
    private void launchIfVideoValid(Class activityClass)
    {
        try
        {
            VideoInfo videoInfo = new VideoInfo(FfmpegHelper.getCurrentPath());
            if(videoInfo.isVideo())
            {
                startActivity(new Intent(this, activityClass));
            }
            else
            {
                Toast.makeText(activity, R.string.selectDifferentFile, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Clears the slideshow's pictures so each slideshow starts empty, then opens it.
     */
    private void openSlideShow(Intent data)
    {
        try
        {
            Intent intent = new Intent(this, VideoCreateSlideShowActivity.class);
            VideoCreateSlideShowActivity.clearPictures();
            startActivity(intent);
        }
        catch (Exception e)
        {
            showBrokenFileDialog();
        }
    }

    /**
     * Configures MediaRecorder in the order it requires: sources before the output format,
     * encoders and size after it, and prepare before getSurface. It then mirrors the screen into
     * the recorder's surface through a virtual display, starts recording and moves the app to the
     * back.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenRecording(int resultCode, Intent data)
    {
        try
        {
            // Set first so a second capture result arriving while this one is being set up returns
            // early in showRecordingNotification. It is cleared again if setup below throws.
            isRecording = true;

            // The density and real size, which includes system bars, make the virtual display and
            // video match the full physical screen.
            int densityDpi = getResources().getConfiguration().densityDpi;
            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();

            Point size = new Point();
            display.getRealSize(size);
            int displayHeight = size.y;
            int displayWidth = size.x;

            mediaRecorder = new MediaRecorder();
            // 8 * 1024 * 1000 = 8,192,000 bits per second.
            mediaRecorder.setVideoEncodingBitRate(8 * 1024 * 1000);

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // Audio is added only when the microphone is granted; otherwise the file is video
            // only. The three separate checks keep audio source, format and encoder in the
            // required order.
            int audioPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            if (audioPermissionCheck == PackageManager.PERMISSION_GRANTED)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            if (audioPermissionCheck == PackageManager.PERMISSION_GRANTED)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            if (audioPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                mediaRecorder.setAudioEncodingBitRate(96000);

            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 24 frames per second at the screen's full resolution.
            mediaRecorder.setVideoFrameRate(24);
            mediaRecorder.setVideoSize(displayWidth, displayHeight);
            // Saved in the static field so stopScreenRecording can pass it on after the recorder
            // is gone.
            recordingFilePath = FfmpegHelper.createTempPath(this);
            mediaRecorder.setOutputFile(recordingFilePath);
            // 3600000 ms is one hour; reaching it triggers onInfo.
            mediaRecorder.setMaxDuration(3600000);
            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.prepare();

            // Needs projectionManager from requestScreenCapture and the consent result passed in
            // from onActivityResult.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);

            // The recorder's surface exists only after prepare. AUTO_MIRROR mirrors the default
            // display onto it.
            virtualDisplay = mediaProjection.createVirtualDisplay("MenuActivity",
                    displayWidth, displayHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null /*Callbacks*/, null
                    /*Handler*/);

            // Recording starts only once the display feeds the surface. Moving the task back then
            // shows the screen the user wants to record.
            mediaRecorder.start();
            moveTaskToBack(true);
        }
        catch (Exception e)
        {
            // A failed setup is logged and cleared, so a later request may start a recording; the
            // notification shown beforehand stays in place.
            isRecording = false;
            Log.e("recording", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns at once while a recording is set up or running. Otherwise it cancels this app's
     * earlier notifications and posts an ongoing one that stops the recording when tapped. The
     * recording starts only after the notification is posted.
     */
    public void showRecordingNotification(int resultCode, Intent data)
    {
        if(isRecording)
        {
            return;
        }

        try
        {
            // The field is null on the first request in this instance, so there is nothing to
            // cancel yet.
            if(notificationManager!=null)
                notificationManager.cancelAll();
        }
        catch (Exception e){}

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher46);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        // Ongoing keeps the notification from being swiped away, and auto-cancel removes it once
        // tapped.
        builder.setOngoing(true);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(R.mipmap.startrecording);
        builder.setContentTitle(getResources().getString(R.string.melterix_recording));
        builder.setContentText(getResources().getString(R.string.tap_stop_recording));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Tapping the notification reopens this activity, which stops the recording
        Intent intent = new Intent(this, MenuActivity.class);
        intent.setAction("melterix.recording_started");

        // The parent stack gives the reopened activity a proper back stack. FLAG_UPDATE_CURRENT
        // refreshes an existing pending intent. A mutability flag is required for pending intents
        // on newer Android versions.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from API 26. Creating channel "C4" again on later
        // requests keeps the existing one. A null sound keeps the notification silent.
        if (Build.VERSION.SDK_INT >= 26)
        {
            builder.setChannelId("C4");
            NotificationChannel channel = new NotificationChannel("C4", "Melterix", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // Id 4 stays until it is tapped or until cancelAll runs on the next recording request.
        mNotificationManager.notify(4, builder.build());

        startScreenRecording(resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScreenRecording()
    {
        try
        {
            // Cleared first, so a later consent result can start a fresh recording even if the
            // teardown below throws.
            isRecording = false;

            if(mediaRecorder!=null)
            {
                // The recorder is stopped before the virtual display is released so the last
                // frames are written. It is released only after the display no longer targets its
                // surface.
                // stop() throws when nothing was recorded; the releases below still run.
                try
                {
                    mediaRecorder.stop();
                }
                catch (RuntimeException e){}
                // reset returns the recorder to its idle state before the display is released.
                mediaRecorder.reset();
            }
            if (virtualDisplay != null)
            {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if(mediaRecorder!=null)
            {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (mediaProjection != null)
            {
                // Ends the capture session; the next recording needs a new consent.
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
        catch (Exception e){}

        // Runs even if teardown failed. It makes the recording the current file for the editor
        // that onCreate opens next, and asks the media scanner to index it.
        FfmpegHelper.setCurrentPath(recordingFilePath);
        new MediaScannerClient(this).scanFile(recordingFilePath);
    }

    /**
     * Registered in startScreenRecording. Info codes other than the max-duration one are ignored.
     */
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra)
    {
        // Sent when the one-hour limit set in startScreenRecording is reached.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        {
            stopScreenRecording();
        }
    }
}
