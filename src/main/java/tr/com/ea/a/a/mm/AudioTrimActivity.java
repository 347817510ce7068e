/*
 * Lets the user choose a start and an end point on the audio file set in AudioEditorActivity, then
 * extracts that span. onCreate returns to the menu when no audio path is set; otherwise it
 * connects a player and a seek bar to that path, and minValue and maxValue hold the chosen bounds.
 * canStartProcessing admits only a forward range, onProcessingStarted sizes the progress dialog,
 * and processVideo passes the range to VideoCommands.extractAudio.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.VideoSelector;

public class AudioTrimActivity extends VideoTrimActivity2 {

    InterstitialAd interstitialAd;

    @Override
    public int getVideoDuration() {
        // Fixed value of 100, passed to extractAudio as its duration argument.
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        // The screen plays audio only, so there is no video view to return.
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // The maximum is 10 units for each unit of the range plus 100 for the setup step: with
        // minValue 2 and maxValue 7 it is 5*10+100 = 150.
        processingDialog.setMax((maxValue - minValue) * 10 + 100);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        releaseStickers();
        // Start is minValue and length is maxValue - minValue, in the slider's units: with 2 and 7
        // the clip starts at 2 and runs for 5.
        VideoCommands.extractAudio(this, minValue, maxValue - minValue, AudioEditorActivity.getAudioPath(), processingDialog, this, getVideoDuration());
    }

    @Override
    protected boolean canStartProcessing() {
        // An empty or reversed range is refused, so extractAudio never gets a length of zero or
        // less.
        return maxValue > minValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_trim_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without an audio path the screen goes back to the menu and closes before any views, ads
        // or players are set up.
        if (AudioEditorActivity.getAudioPath() == null || AudioEditorActivity.getAudioPath().trim().length() == 0) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        TextView audioNameLabel = findViewById(R.id.audio_name);
        audioNameLabel.setText(AudioEditorActivity.getAudioName());
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

        setupPlayback(this,false,false,false,null);

        setupPlayer(AudioEditorActivity.getAudioPath(), R.id.audio_seek_bar,0,R.id.playStart,R.id.play_slider,true);
        AdView mAdView = findViewById(R.id.adView);
        VideoSelector.loadBanner(this,mAdView);

    }
}
