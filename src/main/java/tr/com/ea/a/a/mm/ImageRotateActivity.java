/*
 * Rotates the shared ImageState image by quarter turns from two buttons, or to any angle from a
 * slider, and shows the result in a preview. Both paths keep the angle in one field, build a
 * Rotate filter with it and apply it to ImageState on the UI thread. Button turns move the slider
 * to the matching position so the two controls stay in step. OK saves the state and opens the
 * editor, and back or up may first show an interstitial ad that navigates up once closed.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.filter.Rotate;

import melterix.util.ImageState;
import melterix.util.VideoSelector;

public class ImageRotateActivity extends AppCompatActivity {
    InterstitialAd backAd;
    private ImageState imageProcessor;
    private ImageView imageView;
    private View.OnClickListener rotateLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A left turn is added as 270 so that the stored angle never goes negative.
            ImageRotateActivity.this.rotateBy(270);
        }
    };
    private ImageButton rotateLeftButton;
    private View.OnClickListener rotateRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageRotateActivity.this.rotateBy(90);
        }
    };
    private ImageButton rotateRightButton;
    /**
     * Angle in degrees, kept between 0 and 359 by rotateBy; the slider path sets it through
     * progressToAngle.
     */
    private int rotation = 0;
    private SeekBar slider;
    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            // setProgress calls from rotateBy arrive with fromUser false, so they do not re-enter
            // rotateToSlider.
            return fromUser && seekBar.getId() == ImageRotateActivity.this.slider.getId();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSliderChange(seekBar, fromUser)) {
                ImageRotateActivity.this.rotateToSlider();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // the slider's middle position stands for no rotation
    private int progressToAngle(int progress) {
        // Progress 180 gives 0 degrees, 200 gives 20 and 100 gives 280, so the two directions from
        // the middle turn opposite ways round the circle.
        if (progress > 180) {
            return progress - 180;
        }
        if (progress < 180) {
            return progress + 180;
        }
        return 0;
    }

    /**
     * Inverse of progressToAngle: angle 0 gives 180, 90 gives 270, 270 gives 90 and 180 gives 0.
     */
    private int angleToProgress(int angle) {
        if (angle > 180) {
            return angle - 180;
        }
        if (angle < 180) {
            return angle + 180;
        }
        return 0;
    }

    private void initViews() {
        this.imageProcessor = ImageState.getInstance();
        this.imageView = (ImageView) findViewById(R.id.image_view);
        this.slider = (SeekBar) findViewById(R.id.slider);
        this.slider.setOnSeekBarChangeListener(this.sliderListener);
        this.rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left_button);
        this.rotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
        this.rotateLeftButton.setOnClickListener(this.rotateLeftListener);
        this.rotateRightButton.setOnClickListener(this.rotateRightListener);
        updatePreview();
    }

    /**
     * Shows the unrotated original; each later rotation is applied through ImageState and read
     * back as the processed bitmap.
     */
    private void updatePreview() {
        this.imageView.setImageBitmap(this.imageProcessor.getOriginalBitmap());
    }

    private void openEditor() {
        this.imageProcessor.saveImage(this, null);
        startActivity(new Intent(this, ImageEditorActivity.class));
    }

    /**
     * Adds the turn, wraps the total into 0 to 359 and rotates by it. Two left turns give 270,
     * then 540 % 360 = 180.
     */
    private void rotateBy(int degrees) {
        Rotate filter = new Rotate();
        this.rotation += degrees;
        this.rotation %= 360;
        filter.setAngle(this.rotation);
        this.slider.setProgress(angleToProgress(this.rotation));
        this.imageProcessor.applyFilter(filter);
        this.imageView.setImageBitmap(this.imageProcessor.getProcessedBitmap());
    }

    private void rotateToSlider() {
        // The stored angle is replaced by the slider's mapped value, which drops any earlier
        // button turns; that mapped value is the one passed to setAngle.
        Rotate filter = new Rotate(this.slider.getProgress());
        this.rotation = progressToAngle(this.slider.getProgress());
        filter.setAngle(this.rotation);
        this.imageProcessor.applyFilter(filter);
        this.imageView.setImageBitmap(this.imageProcessor.getProcessedBitmap());
    }

    @Override
    public void onBackPressed() {
        if (this.backAd == null || !this.backAd.isLoaded()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            this.backAd.show();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                openEditor();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_rotate_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (ImageState.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        initViews();
        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                NavUtils.navigateUpFromSameTask(ImageRotateActivity.this);
            }
        });
        VideoSelector.loadInterstitial(this, this.backAd);
    }

    @Override
    protected void onDestroy() {
        this.imageView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (this.backAd == null || !this.backAd.isLoaded()) {
            return super.onOptionsItemSelected(item);
        }
        this.backAd.show();
        return true;
    }
}
