/*
 * Shows the current editor GIF and lets the user pick a speed on a slider. processVideo then hands
 * the file and speed to VideoCommands.changeSpeed. There is no VideoView: the GIF plays in an
 * ImageView through Glide, and getVideoDuration returns a fixed 200 that sizes the progress
 * dialog. A banner and an interstitial ad are loaded on create, and the interstitial is shown when
 * processing starts if it has loaded.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.VideoSelector;

public class GifSpeedActivity extends BaseVideoActivity {
    /**
     * Slider value. It is set to 5 on create and is changed afterwards only by the user dragging
     * the slider.
     */
    int speed;
    InterstitialAd interstitialAd;
    private ImageView gifView;
    private SeekBar speedSlider;
    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Accepts only changes the user makes on speedSlider, so a setProgress call from code
        // leaves speed unchanged.
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == GifSpeedActivity.this.speedSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSliderChange(seekBar, fromUser)) {
                GifSpeedActivity.this.speed = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public int getVideoDuration() {
        // Fixed value used as the duration for the dialog maximum and for changeSpeed.
        return 200;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // With the fixed duration this gives 200 + 80 = 280.
        this.processingDialog.setMax(getVideoDuration() + 80);
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.gif_speed_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without a file there is nothing to edit. The menu is opened and the screen finishes
        // before any setup.
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.gifView = (ImageView) findViewById(R.id.gif_view);
        DrawableImageViewTarget target = new DrawableImageViewTarget(this.gifView);
        // Loading into a DrawableImageViewTarget lets Glide play the GIF's animation in the
        // ImageView.
        Glide.with(this).load(GifEditorActivity.getFilePath()).into(target);
        startPlayback(this, false, false, false);
        this.speed = 5;
        this.speedSlider = (SeekBar) findViewById(R.id.speed_slider);
        this.speedSlider.setOnSeekBarChangeListener(this.speedChangeListener);
        // This call is not from the user, so it leaves speed alone; speed was already set to 5 to
        // match the slider.
        this.speedSlider.setProgress(this.speed);
        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, this.interstitialAd);
    }

    @Override
    public void onResume() {
        super.onResume();
        // gifView is still null when onCreate returned early, so either check opens the menu.
        if (GifEditorActivity.getFilePath() == null || this.gifView == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }

    @Override
    public void processVideo() {
        // Progress starts at 100 out of 280 before the command runs.
        this.processingDialog.setProgress(100);
        VideoCommands.changeSpeed(this, this.processingDialog, this, getVideoDuration(), GifEditorActivity.getFilePath(), this.speed);
    }
}
