/*
 * Removes the audio track from the current video held by FfmpegHelper. onCreate returns to the
 * menu when there is no current path or media. Otherwise it starts muted playback and loads a
 * banner and an interstitial ad. onProcessingStarted sets the dialog maximum and shows the
 * interstitial if it has loaded; processVideo then converts the current clip and calls
 * VideoCommands.stripAudio.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoMuteActivity extends BaseVideoActivity {
    VideoView videoView;
    InterstitialAd interstitialAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public int getVideoDuration() {
        // This fixed 200 is added to the dialog maximum in onProcessingStarted and is also passed
        // to stripAudio.
        return 200;
    }

    @Override
    public void onProcessingStarted() {
        // Maximum is the clip's length in seconds times 100, plus 200. For example, a 12-second
        // clip gives 1400.
        processingDialog.setMax(FfmpegHelper.getCurrentMedia().getDurationSeconds() * 100 + getVideoDuration());
        // Shown only once loaded. The ad is null if onCreate returned early.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        // Progress starts at 100 before the conversion step.
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        VideoCommands.stripAudio(this, processingDialog, this, this.getVideoDuration());
    }

    @Override
    public void onBackPressed() {
        // Back navigates up to the parent activity instead of returning to the previous screen on
        // the stack.
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_mute_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // With no current path or media there is nothing to edit. It opens the menu, closes and
        // skips the rest of setup.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            Intent launchNewIntent = new Intent(this, MenuActivity.class);
            startActivity(launchNewIntent);
            finish();
            return;
        }

        videoView = getVideoView();
        startPlayback(this, true, false, true);
        // Sets the inherited muted flag once playback has started.
        muted = true;

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
