/*
 * Previews the current video on a loop and lets the user choose a speed with a slider. A speed
 * change with audio then runs through VideoCommands. onCreate sends the user to the menu when no
 * current media exists, and returns early if startPlayback fails. The slider stores its position
 * in speed, updates the label and, on API 23 or later, changes the live player's speed. At
 * processing time onProcessingStarted sizes the progress dialog from the media duration and chosen
 * speed, and processVideo converts the current media before issuing the speed command.
 */
package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoSpeedActivity extends BaseVideoActivity {

    /**
     * A slider position, not a multiplier; FfmpegHelper.getSpeed maps it to the multiplier used
     * for display, live playback and the progress estimate. It starts at 5.
     */
    int speed;
    private SeekBar speedSlider;
    private TextView speedLabel;
    VideoView videoView;
    /**
     * Set only once the video is prepared. A slider change before that throws inside the try and
     * is swallowed.
     */
    MediaPlayer mediaPlayer;
    InterstitialAd interstitialAd;

    @Override
    public int getVideoDuration() {
        // A fixed value of 200, used as the base of the progress maximum and passed to
        // changeSpeedWithAudio.
        return 200;
    }

    @Override
    public VideoView getVideoView() {
        return findViewById(R.id.video_view);
    }

    @Override
    public void onProcessingStarted() {
        // The maximum shrinks as speed grows. For example, if getDuration(false) gives 30000 and
        // getSpeed gives 2.0, the maximum is 200 + 3000 / 2 = 1700.
        int maxProgress = getVideoDuration() + (int) ((float) (FfmpegHelper.getCurrentMedia().getDuration(false) / 10) / FfmpegHelper.getSpeed(speed));
        processingDialog.setMax(maxProgress);
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        // Progress starts at 100 before conversion, part of the 200 base.
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        VideoCommands.changeSpeedWithAudio(
                this,
                processingDialog,
                this,
                getVideoDuration(),
                speed
        );
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_speed_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The rest of onCreate needs a current path and media; without them the menu is opened
        // instead and this screen is closed.
        if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        videoView = getVideoView();

        // If playback cannot start, the method returns, leaving the slider, label and ads unset.
        if(startPlayback(this, false, false, true)) {

        }else{
            return;
        }

        speed = 5;
        speedSlider = (SeekBar) findViewById(R.id.speed_slider);
        // The listener is attached before setProgress, but that call is not from the user, so it
        // changes neither speed nor the label.
        speedSlider.setOnSeekBarChangeListener(seekListener);
        speedSlider.setProgress(speed);
        speedLabel = (TextView) findViewById(R.id.speed_value);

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

        videoView.seekTo(0);
        videoView.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // After any seek the player resumes if it had stopped.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if(!videoView.isPlaying()) {
                            videoView.start();
                        }
                    }
                });
            }
        });
        // Restarting on completion keeps the preview looping.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
    }
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags on this slider count; programmatic progress changes are ignored.
            if (fromUser && seekBar.getId() == speedSlider.getId()) {
                speed = progress;
                try {
                    speedLabel.setText(FfmpegHelper.getSpeed(speed) + "X");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // PlaybackParams exists only from API 23, hence the version check.
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(FfmpegHelper.getSpeed(speed)));
                    }
                } catch (Exception e) {
                }
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * videoView is null when onCreate returned early for missing media.
     */
    @Override protected void onDestroy() {
        if (videoView != null) {
            videoView.suspend();
        }
        super.onDestroy();
    }
}
