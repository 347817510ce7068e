/*
 * Scales the current video by a percentage chosen on a slider, and shows the resulting resolution
 * and an estimated file size before encoding. updateEstimates reads the slider, clamps it, and
 * computes the scale and both labels. The slider listener reruns it on user drags, and
 * initSizeViews runs it once at setup. processVideo converts the current clip and passes the last
 * computed scale to VideoCommands.scaleVideo. onCreate returns to the menu when there is no
 * current path or media, and otherwise also loads a banner and an interstitial ad.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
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

import java.text.DecimalFormat;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoResizeActivity extends BaseVideoActivity {
    InterstitialAd interstitialAd;

    TextView screenSizeText;

    TextView discSizeText;
    /**
     * MB is a literal suffix in the pattern. onCreate also limits the output to two fraction
     * digits.
     */
    DecimalFormat sizeFormat = new DecimalFormat("####.##MB");
    /**
     * Slider value after clamping, written only by updateEstimates.
     */
    private int scalePercent;

    private String screenSizeLabel;
    private String discSizeLabel;
    /**
     * Factor passed to scaleVideo. It holds whatever updateEstimates last computed, so slider
     * changes that never reach it are not applied.
     */
    private float scale;

    private SeekBar slider;

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        // Only user-driven changes on this activity's slider trigger an update; programmatic
        // setProgress calls are ignored.
        private boolean isFromSlider(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == slider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFromSlider(seekBar, fromUser)) {
                updateEstimates();
                screenSizeText.setText(screenSizeLabel);
                discSizeText.setText(discSizeLabel);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void updateEstimates() {

        scalePercent = slider.getProgress();
        //scaling can't be less than 10%
        if (scalePercent < 10) {
            scalePercent = 10;
        }
        // For example, progress 50 gives a scale of 0.5.
        scale = scalePercent / 100f;

        //we happily guess 1st estimate size for video
        float correctionRatio = 1;
        // Smaller scales get a stronger reduction, and from 95 upward the ratio stays 1. For
        // example, at 50 percent a 20 MB file is estimated at 20 × 0.5 × 0.75, shown as 7.5MB.
        if (scalePercent < 40) {
            correctionRatio = 0.60f;
        } else if (scalePercent < 60) {
            correctionRatio = 0.75f;
        } else if (scalePercent < 85) {
            correctionRatio = 0.90f;
        } else if (scalePercent < 95) {
            correctionRatio = 0.95f;
        }

        //Calculate final size for user info
        discSizeLabel = sizeFormat.format(FfmpegHelper.getCurrentMedia().getFileSizeMb() * scale * correctionRatio);
        // Resolution of the media at the same factor, joined with "x".
        screenSizeLabel = FfmpegHelper.getCurrentMedia().getResolution(scale, "x");
    }

    private void initSizeViews() {
        // Fills both labels before the text views are looked up; the slider listener later
        // rewrites those views.
        updateEstimates();
        //calculating discSpaceNecessary and post to video resolution
        screenSizeText = (TextView) findViewById(R.id.videoScreenSize);
        screenSizeText.setText(screenSizeLabel);
        discSizeText = (TextView) findViewById(R.id.videoDiscSize);
        discSizeText.setText(discSizeLabel);

    }

    @Override
    public int getVideoDuration() {
        // This fixed 200 is added to the dialog maximum and also passed to scaleVideo.
        return 200;
    }

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_resize_view);
    }

    @Override
    public void onProcessingStarted() {
        // Clip length in seconds times 100, plus 200. For example, 12 seconds gives 1400.
        processingDialog.setMax(FfmpegHelper.getCurrentMedia().getDurationSeconds() * 100 + getVideoDuration());

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {

        // Progress starts at 100 before conversion.
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        VideoCommands.scaleVideo(this, scale, processingDialog, this, this.getVideoDuration());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_resize_activity);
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

        startPlayback(this, true, false, true);
        sizeFormat.setMaximumFractionDigits(2);
        slider = (SeekBar) findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(sliderListener);
        // Runs after slider is assigned, because updateEstimates reads its progress.
        initSizeViews();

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


}
