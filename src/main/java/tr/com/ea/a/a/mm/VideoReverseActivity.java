/*
 * Makes a reversed copy of the current video, either a plain reverse or a boomerang, chosen with
 * two buttons. The buttons set mode and swap the two layouts' backgrounds. onCreate returns to the
 * menu when there is no current path or media, and stops early if startPlayback fails. Otherwise
 * it starts the video from the beginning. onProcessingStarted sizes the dialog, doubling the media
 * part for boomerang. processVideo converts the clip and passes mode to
 * VideoCommands.reverseWithAudio. The video view is suspended in onDestroy.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoReverseActivity extends BaseVideoActivity {
    VideoView videoView;
    LinearLayout reverseLayout;
    LinearLayout boomerangLayout;
    InterstitialAd interstitialAd;
    // 1 = reverse, 2 = boomerang
    int mode = 1;


    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public int getVideoDuration() {
        // This fixed 200 is added to the dialog maximum and also passed to reverseWithAudio.
        return 200;
    }

    @Override
    public void onProcessingStarted() {
        // The media duration divided by 10, doubled for boomerang. For example, 20000 gives 2000,
        // or 4000 for boomerang, and a maximum of 4200.
        long bgdur = FfmpegHelper.getCurrentMedia().getDuration(false) / 10;
        if (mode == 2) {
            bgdur = 2 * bgdur;
        }
        processingDialog.setMax(getVideoDuration() + (int) bgdur);

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }

    @Override
    public void processVideo() {
        // Progress starts at 100 before conversion.
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        // mode goes through unchanged as 1 or 2.
        VideoCommands.reverseWithAudio(this, processingDialog, this, this.getVideoDuration(), mode);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_reverse_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            Intent launchNewIntent = new Intent(this, MenuActivity.class);
            startActivity(launchNewIntent);
            finish();
            return;
        }
        videoView = getVideoView();
        // When startPlayback returns false, the mode, layout and ad setup below is skipped.
        if (!startPlayback(this, true, false, true)) {
            return;
        }

        // Resets to reverse on each creation, matching the backgrounds set just below.
        mode = 1;

        reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
        boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
        reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
        // Restarts playback from the beginning once the ads are requested.
        videoView.seekTo(0);
        videoView.start();

    }

    @Override
    protected void onDestroy() {
        // videoView is still null if onCreate returned at the media check.
        if (videoView != null) {
            videoView.suspend();
        }

        super.onDestroy();
    }
    /**
     * Click handler for the two mode buttons. It fades in the parent layout, sets mode and marks
     * the chosen layout; an unknown id keeps the current mode.
     */
    public void reverseChanged(View button) {
        final LinearLayout linearLayout = (LinearLayout) button.getParent();
        Animation btnFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(btnFadeInAnimation);
        switch (button.getId()) {
            case R.id.reverse:
                mode = 1;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            case R.id.boomerang:
                mode = 2;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
            default:
                break;
        }

    }


}
