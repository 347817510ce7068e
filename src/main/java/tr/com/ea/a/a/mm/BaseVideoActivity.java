/*
 * Base for the media editing screens. It plays the clip at FfmpegHelper's current path and lets
 * the user lay image, text and downloaded stickers over a preview. It then runs the subclass's
 * processVideo on a worker thread while a progress dialog and an ongoing notification track it.
 * The converter reports back through updateProgress, showError and showCompletionNotification,
 * which update the notification, swap dialogs and send the user to the editor that matches the
 * output type. setupPlayback must run first because it builds every dialog the later steps show,
 * and bindViews must run before any sticker method.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ffmpeg.process.ProcessState;
import ffmpeg.process.ResultCallback;
import ffmpeg.process.VideoConverter;

import org.json.JSONArray;
import org.json.JSONObject;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.ExecutionSettingsDialog;
import melterix.util.FfmpegHelper;
import melterix.util.ItemInfo;
import melterix.util.MediaScannerClient;
import melterix.util.ProgressDialog2;
import melterix.util.RandomKeyPicker;
import melterix.util.StickerData;
import melterix.util.StickerView;
import melterix.util.StorageUtils;

/**
 * Subclasses supply the VideoView, a duration that is added to the progress maximum, the work
 * itself in processVideo and an onProcessingStarted hook. They may block a run by overriding
 * canStartProcessing.
 */
public abstract class BaseVideoActivity extends AppCompatActivity implements ResultCallback, ExecutionSettingsDialog.Listener{
    /**
     * Read when the player is prepared; true starts playback at zero volume.
     */
    protected boolean muted = false;
    protected ProgressDialog2 processingDialog;
    protected MediaController mediaController;
    /**
     * Set by the processing dialog's hide button. While it is true, a finished run shows no
     * success dialog. setupPlayback resets it to false.
     */
    protected boolean backgrounded = false;
    AlertDialog successDialog;
    AlertDialog errorDialog;
    AlertDialog alertDialog;
    Activity activity;
    String errorMessage;
    GridView stickerGrid;
    GridView liveStickerGrid;
    String assetFolder;
    String[] stickerFiles;
    View stickerPanel;
    View liveStickerPanel;
    ArrayList<View> stickerViews;
    StickerView selectedSticker;
    FrameLayout previewRoot;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Filled by saveStickers with one entry per saved sticker; the methods here only append to it.
     */
    List<StickerData> stickerInfos = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * Static cache of trending stickers, kept for the life of the process and shared by every
     * instance. loadTrendingStickers fills it once, and the live grid and its click handler index
     * into it by position.
     */
    static List<ItemInfo> stickerList=new ArrayList<>();
    /**
     * Static, so sticker file names keep counting up across instances: sticker_1.png, then
     * sticker_2.png, and so on.
     */
    private static int stickerCounter = 1;
    /**
     * When not null, the OK button opens the execution settings dialog with this listener instead
     * of starting processing at once.
     */
    ExecutionSettingsDialog.Listener callback;


    /**
     * stickerPanel is dereferenced without a check; liveStickerPanel is null on layouts without
     * it.
     */
    void hideStickerPanels(){

        stickerPanel.setVisibility(View.INVISIBLE);
        if(liveStickerPanel!=null)
            liveStickerPanel.setVisibility(View.INVISIBLE);
    }
    /**
     * Dismisses the success dialog and suspends the player before leaving. The status-sharing
     * screen hands the converted Uris to a single target package through ACTION_SEND_MULTIPLE. It
     * falls back to the menu when there are no Uris or the send throws. Every other screen opens
     * the editor that matches the output type.
     */
    private void openNextScreen(Activity activity) {
        successDialog.dismiss();
        if (getVideoView() != null)
            getVideoView().suspend();
        Intent intent = null;
        // This is an exact class comparison, so a subclass of WhatAppStatusActivity takes the
        // editor branch.
        if (BaseVideoActivity.this.getClass() == WhatAppStatusActivity.class) {

            if (FfmpegHelper.getUris() == null || FfmpegHelper.getUris().size() == 0) {
                intent = new Intent(activity, MenuActivity.class);
            } else {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND_MULTIPLE);

                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, FfmpegHelper.getUris());

                    share.setType("video/*");
                    share.setPackage("com.whatsapp");
                    // Lets the receiving app read the shared content Uris.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(share);
                    // Returns here because the intent variable is still null on this path.
                    return;
                } catch (Exception ex) {
                    intent = new Intent(activity, MenuActivity.class);
                }
            }
        } else {
            if (FfmpegHelper.isVideo())
                intent = new Intent(activity, VideoEditorActivity.class);
            else if (FfmpegHelper.isGif()) {
                intent = new Intent(activity, GifEditorActivity.class);
                // The GIF and audio editors take their input from static setters, so these must be
                // called before startActivity.
                GifEditorActivity.setFilePath(FfmpegHelper.getOutputPath());
            } else if (FfmpegHelper.isAudio()) {
                intent = new Intent(activity, AudioEditorActivity.class);

                AudioEditorActivity.setAudioSource(FfmpegHelper.getOutputPath(), AudioEditorActivity.getAudioDuration());
            } else
                return;
        }
        startActivity(intent);
    }

    /**
     * Fetches up to 210 trending stickers synchronously over the network, so it must run off the
     * main thread, as StickerLoadThread does. Any network or parse failure is swallowed and leaves
     * whatever items were added before it.
     */
    public static void loadTrendingStickers() {

        // A non-empty list means an earlier call succeeded at least partly, so the fetch is
        // skipped.
        if (stickerList.size() > 0)
            return;

        try {
            String url = GifSearchActivity.giphyApiBase + "/v1/stickers/trending?api_key=" + RandomKeyPicker.randomKey() + "&limit=210&offset=0";

            HttpHandler handler = new HttpHandler();
            String jsonStr = handler.fetchContent(url);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray stickers = jsonObject.getJSONArray("data");

            for (int i = 0; i < stickers.length(); i++) {

                JSONObject obj = stickers.getJSONObject(i);
                ItemInfo item = new ItemInfo();

                JSONObject images = obj.getJSONObject("images");

                JSONObject original_still = images.getJSONObject("original_still");
                // The title holds the still-frame URL, which the live grid's click handler decodes
                // into the sticker bitmap.
                item.setTitle(original_still.getString("url"));

                JSONObject fixed_height_small = images.getJSONObject("fixed_height_downsampled");
                // The downsampled rendition's URL and size feed the grid thumbnails.
                item.setUrl(fixed_height_small.getString("url"));
                item.setWidth(Integer.valueOf(fixed_height_small.getString("width")));
                item.setHeight(Integer.valueOf(fixed_height_small.getString("height")));

                JSONObject originalObj = images.getJSONObject("original");
                // The summary holds the full animated rendition, which is passed to setSticker
                // together with the still bitmap.
                item.setSummary(originalObj.getString("url"));

                stickerList.add(item);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Called from the converter's thread. Notifications are cancelled there, while the dialogs are
     * touched only inside runOnUiThread. The message is stored for the bug report dialog.
     */
    @Override
    public void showError(String errorMessage) {
        try {
            notificationManager.cancelAll();
        } catch (Exception ex) {
        }

        this.errorMessage = errorMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    processingDialog.dismiss();
                } catch (Exception ex) {
                }
                try {
                    // The known failure flags are checked in this order and show the plain alert
                    // with a matching message. Only a failure with no flag set offers the bug
                    // report dialog.
                    if (ProcessState.outOfMemory) {
                        alertDialog.setMessage(getString(R.string.outOfMemory));
                        alertDialog.show();
                    } else if (ProcessState.noSpace) {
                        alertDialog.setMessage(getString(R.string.noSpaceError));
                        alertDialog.show();
                    } else if (ProcessState.hasAmrNb) {
                        alertDialog.setMessage(getString(R.string.hasAMRNB));
                        alertDialog.show();
                    } else if (errorDialog != null)
                        errorDialog.show();

                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * startProcessing, openNextScreen, onBackPressed and onDestroy check this for null;
     * setupPlayback with setVideoSource true calls it without a check.
     */
    public abstract VideoView getVideoView();

    /**
     * Added to the progress maximum in startProcessing.
     */
    public abstract int getVideoDuration();

    /**
     * Same as setupPlayback with no settings listener, so the OK button then starts processing
     * directly.
     */
    protected boolean startPlayback(Activity activity, boolean allowSound, boolean createController, boolean setVideoSource) {
        return setupPlayback(activity, allowSound, createController, setVideoSource, null);
    }

    /**
     * Creates the success, bug report and alert dialogs and the processing dialog, then optionally
     * loads the current path into the player. When a source is required but FfmpegHelper has no
     * current path, it starts the menu and returns false; otherwise it returns true.
     */
    protected boolean setupPlayback(Activity activity, boolean allowSound, boolean createController, boolean setVideoSource, ExecutionSettingsDialog.Listener callback) {
        this.callback=callback;
        this.activity = activity;
        backgrounded = false;
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On API 24 and later the StrictMode method is looked up and invoked reflectively. If that
        // fails, the trace is printed and setup carries on.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notification_title)).setMessage(getString(R.string.video_ready));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses the activity passed to setupPlayback, captured by this listener.
                openNextScreen(activity);
            }
        });
        successDialog = builder.create();
        successDialog.setCancelable(false);

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.upps));
        builder.setPositiveButton(R.string.send_error, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                errorDialog.dismiss();
                String applicationName = " ";
                String versionCode = " ";
                try {
                    final ApplicationInfo applicationInfo = activity.getApplicationInfo();
                    final int stringId = applicationInfo.labelRes;
                    // When labelRes is 0 the label comes from nonLocalizedLabel. The name and
                    // version are joined with no separator, then followed by the activity class
                    // name and the stored errorMessage.
                    applicationName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : activity.getString(stringId);
                    PackageInfo pInfo = BaseVideoActivity.this.getPackageManager().getPackageInfo(BaseVideoActivity.this.getPackageName(), 0);
                    versionCode = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:bugs@developer.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, BaseVideoActivity.this.getString(R.string.report_bug));
                intent.putExtra(Intent.EXTRA_TEXT, applicationName + versionCode + " " + activity.getClass().getName() + ":" + errorMessage);

                // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(BaseVideoActivity.this.getPackageManager()) != null) {
                    BaseVideoActivity.this.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.dont_send_error, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                errorDialog.dismiss();
            }
        });
        errorDialog = builder.create();

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.upps));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();

        // Its maximum is set later, in startProcessing.
        processingDialog = new ProgressDialog2(activity);
        processingDialog.setTitle(getString(R.string.video_process_title));
        processingDialog.setMessage(getString(R.string.processing_video));
        processingDialog.setIndeterminate(false);
        processingDialog.setCancelable(false);
        processingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel stops the running processes, removes temp files and clears notifications
                // before leaving with NavUtils.navigateUpFromSameTask.
                VideoConverter.getInstance(activity).killRunningProcesses();
                dialog.dismiss();
                FfmpegHelper.deleteTempFiles();
                try {
                    notificationManager.cancelAll();
                } catch (Exception ex) {
                }
                NavUtils.navigateUpFromSameTask(activity);

            }
        });
        processingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.hide_notify), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the run as backgrounded before the task moves back, so completion posts
                // only the notification.
                backgrounded=true;
                moveTaskToBack(true);
            }
        });

        // A path of only spaces counts as missing because of the trim.
        if (setVideoSource)
            if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentPath().trim().length() == 0) {
                startActivity(new Intent(this, MenuActivity.class));
                return false;
            } else {
                getVideoView().setVideoPath(FfmpegHelper.getCurrentPath());
                getVideoView().requestFocus();
                // Playback starts automatically only when sound is allowed. The mute flag is read
                // at prepare time, not here.
                if (allowSound)
                    getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            if (muted) {
                                mp.setVolume(0, 0);
                            }
                            mp.start();

                        }
                    });

                if (allowSound)
                    if (mediaController == null) {
                        mediaController = new MediaController(activity);
                        getVideoView().setMediaController(mediaController);
                        mediaController.show();
                    }
            }

        return true;
    }

    /**
     * Must run after the content view is set. The live grid is optional. Both click handlers build
     * a sticker sized to previewRoot's current width and height, so the preview must already be
     * laid out.
     */
    public void bindViews() {
        stickerGrid = findViewById(R.id.gridview);
        liveStickerGrid = findViewById(R.id.live_gridview);
        stickerPanel = findViewById(R.id.sticker_panel);
        liveStickerPanel = findViewById(R.id.live_sticker_panel);
        previewRoot = findViewById(R.id.preview_root);
        stickerViews = new ArrayList<>();
        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                try {
                    //getting bitmap from file
                    InputStream ims = getAssets().open(assetFolder + "/" + stickerFiles[position]);
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    ims.close();

                    StickerView stickerView = new StickerView(BaseVideoActivity.this,previewRoot.getWidth(),previewRoot.getHeight());
                    stickerView.setLocalImageResource(bitmap);
                    addSticker(stickerView);
                } catch (IOException ex) {

                }

            }
        });
        if (liveStickerGrid != null)
            liveStickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {

                    // The position indexes the static stickerList, just as StickerGridAdapter does
                    // for its cells.
                    Bitmap map = BitmapUtils.getBitmapFromURL(stickerList.get(position).getTitle());
                    StickerView stickerView = new StickerView(BaseVideoActivity.this,previewRoot.getWidth(),previewRoot.getHeight());
                    stickerView.setSticker(map,stickerList.get(position).getSummary());
                    addSticker(stickerView);

                }
            });

        // Indeterminate dialog that StickerLoadThread's handler dismisses once the trending
        // stickers are loaded.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    protected void startProcessing() {
        // setResult runs before the check, so the caller receives RESULT_OK even when
        // canStartProcessing refuses.
        setResult(RESULT_OK);

        if (canStartProcessing()) {
            if(getVideoView()!=null)
                getVideoView().pause();
            int totalDuration;
            // With no media list, the single current media's length is used, or 0 when there is
            // none; otherwise the summed length including gaps.
            if (FfmpegHelper.getMediaCount() == 0)
                totalDuration = FfmpegHelper.getCurrentMedia() == null ? 0 : FfmpegHelper.getCurrentMedia().getDurationSeconds();
            else
                totalDuration = FfmpegHelper.getTotalDurationWithGaps(FfmpegHelper.getMediaCount(), 0);

            // Example: 12 seconds of media and a getVideoDuration of 500 give a maximum of 12 ×
            // 100 + 500 = 1700. updateProgress uses the same maximum for the notification.
            processingDialog.setMax(totalDuration * 100 + getVideoDuration());
            processingDialog.setProgress(1);
            onProcessingStarted();
            processingDialog.show();

            // Notification setup and processVideo both run on this new thread. An exception from
            // either goes to showError with its message.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher46);
                        // These fields are written here and read later by updateProgress and
                        // showError.
                        notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationBuilder = new NotificationCompat.Builder(BaseVideoActivity.this);

                        NotificationCompat.Builder b=notificationBuilder.setOngoing(true)
                                .setContentTitle(("Melterix"))
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setContentText(getResources().getString(R.string.processing_image))
                                .setSmallIcon(R.mipmap.ic_play_circle_outline_white_24dp)
                                .setLargeIcon(bitmap)
                                .setTicker(getResources().getString(R.string.processing_image))
                                .setContentIntent(null)
                                .setProgress(processingDialog.getMax(), 0, false);

                        // Progress updates make no sound; on API 26 and later the low-importance
                        // channel C2 also has its sound cleared.
                        b.setSound(null);
                        Notification n=notificationBuilder.build();
                        if(Build.VERSION.SDK_INT>=26) {
                            b.setChannelId("C2");
                            NotificationChannel channel = new NotificationChannel("C2","Melterix", NotificationManager.IMPORTANCE_LOW);
                            channel.setSound(null, null);
                            notificationManager.createNotificationChannel(channel);
                        }
                        // Id 2 is reused by updateProgress, so each update replaces this
                        // notification rather than adding one. It is posted before processVideo,
                        // which reports progress to it and may finish (cancelling it) before it
                        // returns.
                        notificationManager.notify(2, n);

                        processVideo();

                    } catch (Exception ex) {
                        showError(ex.getMessage());
                    }
                }
            });

            t.start();

        }
    }





    /**
     * The default allows every run; subclasses override it to check their input first.
     */
    protected boolean canStartProcessing() {
        return true;
    }

    public abstract void onProcessingStarted();


    /**
     * After the base context is attached, the finalizer watchdog daemon's INSTANCE is found by
     * reflection and its superclass's stop method is invoked on it. Any Throwable, including a
     * missing class, is printed and ignored.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Method stopMethod = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon").getSuperclass().getDeclaredMethod("stop");
            stopMethod.setAccessible(true);

            Field instanceField = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon").getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);

            Object finalizerWatchdogDaemonInstance = instanceField.get(null);
            stopMethod.invoke(finalizerWatchdogDaemonInstance);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread from startProcessing, after the progress notification has been
     * posted.
     */
    public abstract void processVideo() throws IOException;

    @Override
    public void updateProgress(int progress) {
        notificationBuilder.setProgress(processingDialog.getMax(), progress, false);
        notificationManager.notify(2, notificationBuilder.build());
    }

    @Override
    public void onStatusMessage(String message) {

    }

    /**
     * Every sticker fills previewRoot and is added to both previewRoot and
     * stickerViews. The new sticker becomes the only one in edit mode.
     */
    void addSticker(final StickerView sticker) {
        // The panels are hidden first so the preview is visible while the sticker is placed.
        hideStickerPanels();
        sticker.setOperationListener(new StickerView.OperationListener() {

            @Override
            public void onDelete() {

                // Removes the sticker from the list and from the layout, then frees its bitmap.
                stickerViews.remove(sticker);
                previewRoot.removeView(sticker);
                sticker.recycleBitmap();

            }

            @Override
            public void onSelected(StickerView sticker) {

                // Moves the chosen sticker to the end of stickerViews, which is the order
                // saveStickers writes in. Example: [A, B, C] with A chosen becomes [B, C, A]; a
                // sticker already last returns early. Only the list order changes, not the child
                // order in previewRoot.
                int index = stickerViews.indexOf(sticker);
                if (index == stickerViews.size() - 1)
                    return;
                StickerView stickerView = (StickerView) stickerViews.remove(index);
                stickerViews.add(stickerViews.size(), stickerView);

            }

            @Override
            public void onTransformed(StickerView sticker) {
                // Same switch as selectSticker, but it ignores null and the sticker already
                // selected.
                if (sticker == selectedSticker)
                    return;

                if (sticker == null)
                    return;

                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }

                selectedSticker = sticker;
                sticker.setInEdit(true);
            }
        });
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        previewRoot.addView(sticker, lParams);
        stickerViews.add(sticker);
        selectSticker(sticker);
    }

    /**
     * Edit mode is turned off on the previous sticker first, so at most one is in edit at a time.
     * The caller must pass a non-null sticker.
     */
    void selectSticker(StickerView sticker) {

        if (selectedSticker != null)
            selectedSticker.setInEdit(false);
        selectedSticker = sticker;
        sticker.setInEdit(true);
    }

    /**
     * Frees every sticker bitmap, then requests garbage collection. The views stay in the list and
     * the layout, and any failure is ignored.
     */
    void releaseStickers() {
        try {
            if (stickerViews != null)
                for (View view : stickerViews) {
                    if (view instanceof StickerView) {
                        ((StickerView) view).recycleBitmap();
                    }
                }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * For each sticker, writes its image to a temp file, records the path in a StickerData built
     * for the given video size, and appends it to stickerInfos. A sticker that throws is logged
     * and skipped. Type 5 blocks the calling thread until the download finishes, so this must not
     * run on the main thread, where onPostExecute has to run.
     */
    void saveStickers(int videoWidth, int videoHeight) {
        for (View view : stickerViews) {
            if (view instanceof StickerView) {

                StickerView stickerView = (StickerView) view;

                try {
                    StickerData info = new StickerData(videoWidth, videoHeight, stickerView);
                    // type 5: sticker image has to be downloaded first
                    if (stickerView.getStickerType() == 5) {
                        // Each type-5 sticker is written to a path of its own (getGifOutputPath names a
                        // new file on every call), which is stored in info and registered for
                        // deletion with the temp files.
                        String stickerImagePath = FfmpegHelper.getGifOutputPath(this);
                        StickerDownloadTask downloadTask = new StickerDownloadTask(this, processingDialog, stickerImagePath);
                        downloadTask.execute(stickerView.getStickerURL());

                        // Polls every 100 ms. finished is set in onPostExecute whether the
                        // download succeeded or returned an error text.
                        while (!downloadTask.isFinished())
                            Thread.sleep(100);

                        info.setURL(stickerImagePath);
                        FfmpegHelper.addTempFile(stickerImagePath);
                    } else {
                        // Other types save the bitmap held in memory under a counter-based name.
                        String stickerImagePath = StorageUtils.saveBitmapAs(stickerView.getBitmap(), "sticker_" + (stickerCounter++) + ".png", this);
                        info.setURL(stickerImagePath);
                        FfmpegHelper.addTempFile(stickerImagePath);
                    }
                    stickerInfos.add(info);
                } catch (Exception ex) {
                    Log.e("hata", ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onExecute() {
        startProcessing();
    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void onResetEvent() {

    }



    /**
     * Grid of the bundled stickers that loadStickerAssets lists from assetFolder; it reads
     * stickerFiles through the outer instance.
     */
    class StickerListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public StickerListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Zero items until loadStickerAssets has listed the folder.
            if (stickerFiles == null)
                return 0;
            else
                return stickerFiles.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by their position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused cells are rebound by decoding the asset again. Any error leaves the cell's
            // previous image in place.
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.sticker_selection_grid_item, parent, false);
                ImageView FileView = view.findViewById(R.id.sticker);
                view.setTag(R.id.sticker, FileView);
            }

            ImageView stickerView = (ImageView) view.findViewById(R.id.sticker);

            if (stickerView!=null){

                try {
                    //getting bitmap from file
                    InputStream ims = getAssets().open(assetFolder + "/" + stickerFiles[position]);
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    stickerView.setImageBitmap(bitmap);
                    ims.close();

                } catch (Exception ex) {

                }
            }

            return view;
        }
    }

    /**
     * Downloads one URL into outputPath on a background thread and reports the percent into the
     * processing dialog's secondary bar. doInBackground returns null on success and an error text
     * otherwise; saveStickers polls isFinished instead of reading that result.
     */
    class StickerDownloadTask extends AsyncTask<String, Integer, String> {

        String outputPath;
        ProgressDialog2 progressDialog;
        boolean finished=false;
        @SuppressWarnings("deprecation")
        public StickerDownloadTask(Context context,ProgressDialog2 progressDialog,String outputPath) {
            this.progressDialog=progressDialog;
            this.outputPath=outputPath;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(outputPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Malformed URLs, I/O errors and file errors all come back as text rather than
                // being thrown.
                return e.toString();
            } finally {
                // Both streams are closed here whichever way the loop ends.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        public boolean isFinished()
        {
            return finished;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Set on the main thread after doInBackground returns, whatever the result.
            finished=true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Progress is shown only while the processing dialog is up, with the secondary maximum
            // fixed at 100.
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.setSecondaryMax(100);
                progressDialog.setSecondaryProgress(progress[0]);
            }

        }
    }


    /**
     * Grid over the static stickerList. Each cell first shows a placeholder and then loads its
     * thumbnail.
     */
    class StickerGridAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public StickerGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return stickerList.size();

        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.live_sticker_selection_grid_item, parent, false);
                ImageView FileView = view.findViewById(R.id.gif_sticker);
                view.setTag(R.id.gif_sticker, FileView);
            }

            ImageView stickerView = (ImageView) view.findViewById(R.id.gif_sticker);

            if (stickerView != null) {

                try {
                    stickerView.setImageResource(R.mipmap.mock_gif_background);

                    // Starts one thread per bound cell; that thread only hands the load over to
                    // the main thread.
                    new Thread(new StickerImageLoader(stickerView, position)).start();

                } catch (Exception ex) {

                }

            }

            return view;
        }
    }

    /**
     * Builds a Glide target for the image and the thumbnail Uri of the item at index, then posts
     * the load to the UI thread, since Glide's into must be called on the main thread.
     */
    public class StickerImageLoader implements Runnable {
        int index;
        ImageView image;

        public StickerImageLoader(ImageView image, int index) {
            this.image = image;
            this.index = index;
        }

        @Override
        public void run() {
            DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(image);
            Uri uri = Uri.parse(stickerList.get(index).getUrl());
            runOnUiThread(new ImageLoadRunnable(imageViewTarget, uri));
        }
    }

    public class ImageLoadRunnable implements Runnable {
        DrawableImageViewTarget imageViewTarget;
        Uri uri;

        public ImageLoadRunnable(DrawableImageViewTarget imageViewTarget, Uri uri) {
            this.imageViewTarget = imageViewTarget;
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                Glide.with(BaseVideoActivity.this)
                        .load(uri)
                        .into(imageViewTarget);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Fetches trending stickers off the main thread, then fills and shows the live grid through
     * the handler.
     */
    class StickerLoadThread extends Thread {

        /**
         * The no-argument Handler binds to the looper of the thread that constructs this object,
         * so the object must be created on the main thread for the UI work below.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    // Runs even when the fetch failed, in which case an empty list gives an empty
                    // grid. Exceptions are ignored.
                    liveStickerGrid.setAdapter(new StickerGridAdapter(BaseVideoActivity.this));
                    liveStickerGrid.setSmoothScrollbarEnabled(true);
                    liveStickerPanel.setVisibility(View.VISIBLE);
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception ex) {

                }

            }
        };

        @Override
        public void run() {


            // make Giphy calls to get sticker images


            loadTrendingStickers();

            //pass the results to caller
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onBackPressed() {
        if(getVideoView()!=null)
            getVideoView().suspend();
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * assetFolder must be set and bindViews called first. A listing error is printed and the panel
     * stays hidden.
     */
    void loadStickerAssets(){
        try {
            stickerFiles = getAssets().list(assetFolder);
            stickerGrid.setAdapter(new BaseVideoActivity.StickerListAdapter(BaseVideoActivity.this));
            stickerGrid.setSmoothScrollbarEnabled(true);
            stickerPanel.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text stickers go through the same addSticker path as image stickers and become the selected
     * one.
     */
    public void onTextBitmapReady(Bitmap bitmap) {
        StickerView stickerView = new StickerView(BaseVideoActivity.this,previewRoot.getWidth(),previewRoot.getHeight());
        stickerView.setTextResource(bitmap);

        addSticker(stickerView);

    }

    @Override
    public void showCompletionNotification(String msg) {

        // Fetched again here because the field is null if this instance never started processing.
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        try {
            notificationManager.cancelAll();
        } catch (Exception ex) {
        }

        FfmpegHelper.setCurrentPath(FfmpegHelper.getOutputPath());
        new MediaScannerClient(this).scanFile(FfmpegHelper.getOutputPath());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    processingDialog.dismiss();
                } catch (Exception ex) {
                }
                try {
                    // A backgrounded run leaves only the notification.
                    if(!backgrounded && successDialog!=null)
                        successDialog.show();
                } catch (Exception ex) {
                }
            }
        });



        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher46);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(R.mipmap.ic_play_circle_outline_white_24dp);
        builder.setContentTitle(getResources().getString(R.string.notification_title));
        builder.setContentText(getResources().getString(R.string.notification_text));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setTicker(getResources().getString(R.string.notification_title));


        Intent notifActivity = null;
        if (FfmpegHelper.isVideo())
            notifActivity = new Intent(this, VideoEditorActivity.class);
        else if (FfmpegHelper.isGif())
            notifActivity = new Intent(this, GifEditorActivity.class);
        else if (FfmpegHelper.isAudio())
            notifActivity = new Intent(this, AudioEditorActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parent stack follows the same type checks as the intent, so Up from the opened
        // editor leads to its declared parent.
        if (FfmpegHelper.isVideo())
            stackBuilder.addParentStack(VideoEditorActivity.class);
        else if (FfmpegHelper.isGif())
            stackBuilder.addParentStack(GifEditorActivity.class);
        else if (FfmpegHelper.isAudio())
            stackBuilder.addParentStack(AudioEditorActivity.class);
        stackBuilder.addNextIntent(notifActivity);
        // Android 12 and later need the mutability flag.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);


        // Add as notification
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the notification uses channel C1, with default importance and its
        // sound cleared.
        if(Build.VERSION.SDK_INT>=26) {
            builder.setChannelId("C1");
            NotificationChannel channel = new NotificationChannel("C1","Melterix", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // Id 1 is separate from progress id 2, so later progress posts do not replace it.
        manager.notify(1, builder.build());
    }


    @Override
    public void onUpgrade() {
        startActivity(new Intent(this, BillingActivity.class));
    }

    /**
     * Plays the fade_in animation on any clicked view, but only the OK button acts. With a
     * settings listener it opens the settings dialog, which reports back to that listener;
     * otherwise processing starts at once. Any exception shows the alert dialog, or opens the menu
     * when setupPlayback has not created the alert yet.
     */
    public void onClick(View v) {
        try {
            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

            v.startAnimation(shake);
            if (v.getId() == R.id.ok_button) {
                if(callback!=null)
                    new ExecutionSettingsDialog(BaseVideoActivity.this,callback).show();
                else
                startProcessing();
            }
        } catch (Exception ex) {
            if (alertDialog == null)
                startActivity(new Intent(this, MenuActivity.class));
            else
                alertDialog.show();
        }
    }

    @Override
    protected  void onDestroy() {
        // The player is suspended before the activity is torn down.
        if(getVideoView()!=null)
            getVideoView().suspend();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (VideoConverter.getInstance(activity).isRunning() && processingDialog != null)
                processingDialog.show();
        } catch (Exception ex) {

        }
    }

}
