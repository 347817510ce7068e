/*
 * Lays a chosen mask image over the current clip and renders the blend with
 * VideoCommands.blendWithPhoto. onCreate makes the first clip in FfmpegHelper's media list the
 * current one, draws a blurred square backdrop from its thumbnail and its duration, and previews
 * the default vm_kalp_1 mask in maskView. The user picks a mask family, which shows its bar, then
 * a mask within it, and one of three transparency modes; maskResId and transparencyMode keep these
 * choices for processVideo. A once-per-second timer pulses the preview alpha in transition mode.
 * Back and home show a loaded interstitial whose close navigates up.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;

public class VideoCreateFrameActivity extends BaseVideoActivity {

    InterstitialAd interstitialAd;

    FrameLayout videoFrame;
    ImageView maskView;
    /**
     * Mipmap resource id of the chosen mask; processVideo decodes it and saves it as mask.png.
     */
    int maskResId;
    /**
     * 1 is transparent with preview alpha 0.3, 2 is frame with alpha 1, 0 is transition with alpha
     * driven by the timer; the value is passed unchanged to blendWithPhoto.
     */
    int transparencyMode = 1;
    /**
     * Timer and task are created only in onCreate after its early-exit check, so both stay null
     * when that check sends the user to MenuActivity.
     */
    TimerTask alphaPulseTask;
    Timer alphaTimer;

    /**
     * Background colour on these three bars marks the selected transparency mode.
     */
    LinearLayout frameOptionsBar;
    LinearLayout transparentOptionsBar;
    LinearLayout transitionOptionsBar;

    // Mask alpha per second of a ten-second cycle, used in transition mode
    float[] alphaCycle = {0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.4f, 0.3f, 0.2f, 0.1f, 0.0f};

    /**
     * Saves the current thumbnail as video_mask_bg.png, reloads it scaled from that file and sets
     * a 640-pixel square with blurred backdrop as the frame background. If the reload throws
     * IOException, the thumbnail itself is squared instead. The clip's duration text is set in
     * either case.
     */
    private void applyMaskBackground() {
        try {
            String backgroundImage = StorageUtils.saveBitmapAs(FfmpegHelper.getCurrentMedia().getThumbnail(), "video_mask_bg.png", this);
            Uri uri = Uri.fromFile(new File(backgroundImage));

            videoFrame.setBackground(
                    new BitmapDrawable(getResources(),
                            BitmapUtils.squareWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, uri), 640)));
        } catch (IOException e) {
            videoFrame.setBackground(new BitmapDrawable(getResources(),
                    BitmapUtils.squareWithBlurBackground(this, FfmpegHelper.getCurrentMedia().getThumbnail(), 640)));
        }

        ((TextView) findViewById(R.id.secondTextView)).setText(TimeFormat.formatDuration(FfmpegHelper.getCurrentMedia().getDurationSeconds()));
    }

    @Override
    public int getVideoDuration() {
        // Fixed 300 progress units; processVideo reaches it with setProgress(300) just before
        // blending.
        return 300;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // A ready ad is shown and its onAdClosed navigates up; with no ad loaded, the screen
        // navigates up at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else
            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * No ad is shown at processing start here, so the listener can treat every close as coming
     * from back or home.
     */
    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // Only the current clip is converted, since one clip is framed.
        VideoSelector.convertCurrent(processingDialog, this);

        // The mask is decoded from its resource, saved as mask.png and registered as a temp file
        // before its path is passed to blendWithPhoto.
        String filePath = StorageUtils.saveBitmapAs(BitmapFactory.decodeResource(getResources(), maskResId),
                "mask.png", this);
        FfmpegHelper.addTempFile(filePath);

        processingDialog.setProgress(300);
        VideoCommands.blendWithPhoto(this, processingDialog, this, filePath, transparencyMode, getVideoDuration());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_frame_activity);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // The collage and mosaic screens that open this one keep their clips in the media list;
        // the first of them is the video framed here.
        if (FfmpegHelper.getMediaCount() > 0)
            FfmpegHelper.setCurrentPath(FfmpegHelper.getInputPaths().get(0));

        // Without a current path, media and bitmap, MenuActivity is opened, this screen closes and
        // the rest of setup is skipped. The timers and ad stay null, which is why onStop,
        // onDestroy, onBackPressed and onOptionsItemSelected check for null.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null || FfmpegHelper.getCurrentMedia().getThumbnail() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        startPlayback(this, false, false, false);

        videoFrame = (FrameLayout) findViewById(R.id.video);
        maskView = (ImageView) findViewById(R.id.videoMask);

        // Must follow the lookups above, since it draws into videoFrame.
        applyMaskBackground();
        // After all bars and buttons are cleared, the lines below re-select the vm_kalp family
        // button, its bar and mask vm_kalp_1 at alpha 0.3, matching transparencyMode 1.
        resetMaskBars();

        LinearLayout defaultButton = (LinearLayout) findViewById(R.id.create_masked_kalp_layout);
        defaultButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        findViewById(R.id.vm_kalp_mask_bar).setVisibility(View.VISIBLE);
        maskView.setImageResource(R.mipmap.vm_kalp_1);
        maskView.setAlpha(0.3f);

        maskResId = R.mipmap.vm_kalp_1;
        transparencyMode = 1;

        alphaPulseTask = new TimerTask() {

            public void run() {
                // TimerTask runs on the timer's thread, so the view change is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only transition mode pulses: the wall-clock second modulo 10 indexes
                        // alphaCycle, so second 37 gives index 7 and alpha 0.2. Other modes keep
                        // the alpha set in maskTransparencyChanged.
                        if (transparencyMode == 0) {
                            int a = Calendar.getInstance().getTime().getSeconds() % 10;
                            maskView.setAlpha(alphaCycle[a]);
                        }
                    }
                });
            }
        };
        // The timer thread is a daemon, so it does not keep the process alive; the first run comes
        // after 1000 ms, then every 1000 ms.
        alphaTimer = new Timer(true);
        alphaTimer.schedule(alphaPulseTask, 1000, 1000);

        frameOptionsBar = (LinearLayout) findViewById(R.id.frame_layout);
        transparentOptionsBar = (LinearLayout) findViewById(R.id.transparent_layout);
        transitionOptionsBar = (LinearLayout) findViewById(R.id.transition_layout);

        // Transparent bar is highlighted to match the default mode 1.
        transparentOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        frameOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        transitionOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Every close navigates up, since this screen only shows the ad from back or home.
                androidx.core.app.NavUtils.navigateUpFromSameTask(VideoCreateFrameActivity.this);
            }
        });

        VideoSelector.loadInterstitial(this, interstitialAd);
    }

    public void resetMaskBars() {
        // Hides all four mask bars and clears the highlight on all four family buttons; callers
        // then highlight their choice.
        findViewById(R.id.vm_yuvarlak_mask_bar).setVisibility(View.GONE);
        findViewById(R.id.vm_bulut_mask_bar).setVisibility(View.GONE);
        findViewById(R.id.vm_kalp_mask_bar).setVisibility(View.GONE);
        findViewById(R.id.vm_konusmabalonu_mask_bar).setVisibility(View.GONE);

        LinearLayout button = (LinearLayout) findViewById(R.id.create_masked_kalp_layout);
        button.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        button = (LinearLayout) findViewById(R.id.create_masked_bulut_layout);
        button.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        button = (LinearLayout) findViewById(R.id.create_masked_konusmabalonu_layout);
        button.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        button = (LinearLayout) findViewById(R.id.create_masked_yuvarlak_layout);
        button.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    }

    @Override
    protected void onDestroy() {
        videoFrame = null;
        maskView = null;
        // Null when onCreate returned early, hence the check.
        if (alphaTimer != null)
            alphaTimer.cancel();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean canStartProcessing() {
        return true;
    }

    @Override
    public void onStop() {
        // Stops the alpha pulse when the screen stops; the task is null if onCreate returned
        // early.
        if (alphaPulseTask != null)
            alphaPulseTask.cancel();

        super.onStop();
    }

    public void maskTransparencyChanged(View view) {
        LinearLayout layout = (LinearLayout) view.getParent();
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);
        layout.startAnimation(animation);

        switch (view.getId()) {
            case R.id.transparent:
                transparencyMode = 1;
                transparentOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                frameOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                transitionOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                // Each mode sets its preview alpha and moves the highlight to its own bar.
                maskView.setAlpha(0.3f);
                break;
            case R.id.frame:
                transparencyMode = 2;
                transparentOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                frameOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                transitionOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                maskView.setAlpha(1f);
                break;
            case R.id.transition:
                // Transition leaves the current alpha until the timer's next tick sets it from
                // alphaCycle.
                transparencyMode = 0;
                transparentOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                frameOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                transitionOptionsBar.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
        }
    }

    public void videoMaskChanged(View view) {
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);
        view.startAnimation(animation);

        // The mask's mipmap name comes from the button's full resource name with "_button" and the
        // package id prefix removed, so an id x_button resolves mipmap x; getIdentifier gives 0 if
        // no such mipmap exists.
        String name = view.getResources().getResourceName(view.getId()).
                replace("_button", "").
                replace("tr.com.ea.a.a.mm:id/", "");
        maskResId = getResources().getIdentifier(name, "mipmap", getPackageName());

        maskView.setImageResource(maskResId);
        maskView.invalidate();
    }

    public void videoMaskFormatChanged(View view) {
        LinearLayout layout = (LinearLayout) view.getParent();
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);
        layout.startAnimation(animation);

        // The family bar is found by appending "_mask_bar" to the button's full name minus
        // "_button", e.g. an id vm_kalp_button resolves vm_kalp_mask_bar; getIdentifier accepts
        // the full package:type/entry form.
        String name = view.getResources().getResourceName(view.getId()).replace("_button", "");
        resetMaskBars();
        findViewById(getResources().getIdentifier(name + "_mask_bar", "id", getPackageName())).setVisibility(View.VISIBLE);
        // The parent layout is highlighted after resetMaskBars has cleared all four.
        layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
    }
}
