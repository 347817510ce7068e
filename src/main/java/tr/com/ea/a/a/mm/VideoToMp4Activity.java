/*
 * Previews the current video and converts it with VideoCommands.addSilentAudio, which adds a
 * silent audio track. onCreate sends the user to the menu when no current media exists, starts
 * playback and loads a banner and an interstitial ad. The interstitial is shown when processing
 * starts if it has loaded. Unlike the other editing screens, onProcessingStarted sets no progress
 * maximum.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoToMp4Activity extends BaseVideoActivity {
    VideoView videoView;
    InterstitialAd interstitialAd;

    @Override
    public int getVideoDuration() {
        // A fixed value of 100, passed to addSilentAudio as the progress base.
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public void onProcessingStarted() {
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        // Progress is set to 100 before the command starts.
        processingDialog.setProgress(100);
        VideoCommands.addSilentAudio(
                this,
                processingDialog,
                this,
                getVideoDuration()
        );
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_to_mp4_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a current path and media, the menu is opened instead of this screen, which
        // closes.
        if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        videoView = getVideoView();
        // The return value is ignored, so the ads load even if playback fails.
        startPlayback(this, true, false, true);
        AdView adView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, adView);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

    }

    @Override protected void onDestroy() {
        // videoView stays null when onCreate returned early for missing media.
        if (videoView != null) {
            videoView.suspend();
        }
        super.onDestroy();
    }
}
