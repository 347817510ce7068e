/*
 * Lets the user pick a scale for the current GIF and shows the resulting pixel dimensions and an
 * estimated file size before conversion. The slider listener and onCreate both call
 * updateSizeEstimate, which stores the dimension and size labels in fields. processVideo passes
 * the dimension label to VideoCommands.gifToVideo, so the label must be computed before processing
 * starts. The source file comes from GifEditorActivity's static media file and path.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;

import melterix.util.VideoSelector;

public class GifResizeActivity extends BaseVideoActivity {
    InterstitialAd interstitialAd;

    TextView screenSizeText;
    TextView discSizeText;

    // Declare our SeekBar variable
    private SeekBar slider;
    /**
     * Holds the last slider value after clamping to at least 10; it is distinct from the
     * listener's progress parameter.
     */
    private int progress;

    /**
     * Digits are optional and "MB" is a literal suffix, so 3.0 formats as "3MB" and 2.5 as
     * "2.5MB".
     */
    DecimalFormat sizeFormat = new DecimalFormat("####.##MB");

    private String screenSizeLabel;
    private String discSizeLabel;

    private ImageView previewView;


    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isFromSlider(SeekBar seekBar, boolean isFromUser) {
            // Only reacts to user drags on this activity's slider, not to programmatic changes.
            return isFromUser && seekBar.getId() == slider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
            if (isFromSlider(seekBar, isFromUser)) {
                updateSizeEstimate();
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

    private void updateSizeEstimate() {
        progress = slider.getProgress();
        // Values below 10 are clamped, so the scale never goes under 10 percent; a slider at 0
        // gives fp 0.1.
        if (progress < 10) {
            progress = 10;
        }
        float fp = (float) progress / 100;
        // Lower scales get a smaller factor on the size estimate. Example: progress 50 gives fp
        // 0.5 and factor 0.75, so an 8 MB GIF shows 8 × 0.5 × 0.75 = 3MB. From 95 up the factor
        // stays 1.
        float codecCoefficient = 1;
        if (progress < 40) {
            codecCoefficient = 0.6f;
        } else if (progress < 60) {
            codecCoefficient = 0.75f;
        } else if (progress < 85) {
            codecCoefficient = 0.9f;
        } else if (progress < 95) {
            codecCoefficient = 0.95f;
        }
        screenSizeLabel = GifEditorActivity.getMediaFile().getScaledDimensions(fp, "x");
        discSizeLabel = sizeFormat.format(GifEditorActivity.getMediaFile().getSizeMb() * fp * codecCoefficient);
    }


    @Override
    public int getVideoDuration() {
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // 100 + 10000 gives a dialog maximum of 10100.
        processingDialog.setMax(getVideoDuration() + 10000);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // The scaled dimension label from the last updateSizeEstimate is passed as the target
        // size.
        VideoCommands.gifToVideo(this, screenSizeLabel, processingDialog, this, getVideoDuration(), GifEditorActivity.getMediaFile().getPath());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_resize_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        startPlayback(this, false, false, false);

        previewView = (ImageView) findViewById(R.id.gif_resize_view);
        DrawableImageViewTarget target = new DrawableImageViewTarget(previewView);
        Glide.with(this).load(GifEditorActivity.getFilePath()).into(target);

        // The pattern already allows two decimals; this sets the same limit explicitly.
        sizeFormat.setMaximumFractionDigits(2);

        // Get the SeekBar Refferance
        slider = (SeekBar) findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(sliderListener);
        // Must run after the slider is found, because it reads the slider's position; the labels
        // it sets are shown just below.
        updateSizeEstimate();

        screenSizeText = (TextView) findViewById(R.id.gifScreenSize);
        screenSizeText.setText(screenSizeLabel);
        discSizeText = (TextView) findViewById(R.id.gifDiscSize);
        discSizeText.setText(discSizeLabel);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);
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
    public void onResume() {
        super.onResume();
        // previewView is null only if onCreate returned early, so either condition means there is
        // no GIF to work on.
        if (GifEditorActivity.getFilePath() == null || previewView == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }
}
