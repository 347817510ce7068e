/*
 * Rotates the current GIF in 90-degree steps, previewing the turn on a still bitmap. onCreate
 * loads the media file's bitmap into the shared ImageState as its original. Each button press runs
 * rotateBy, which updates the running angle, moves the read-only slider as an indicator, applies a
 * Rotate filter through ImageState and shows the processed bitmap. processVideo then sends the
 * total angle to VideoCommands.applyGifFilter, or returns to the editor when the angle is 0.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.filter.Rotate;
import melterix.util.ImageState;
import melterix.util.VideoSelector;

public class GifRotateActivity extends BaseVideoActivity {

    InterstitialAd interstitialAd;
    private ImageView imageView;
    private ImageState imageState;
    private SeekBar slider;
    /**
     * The running angle, kept in 0..359 because it starts at 0, only positive offsets are added,
     * and it is reduced mod 360 each time.
     */
    private int rotationDegrees = 0;

    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;

    /**
     * Maps the angle onto the slider with 180 degrees of shift: 0 gives 180, 90 gives 270, 270
     * gives 90, and exactly 180 gives 0.
     */
    private int progressForRotation(int degrees) {
        int currentProgress = 0;
        if (degrees > 180) {
            currentProgress = degrees - 180;
        } else if (degrees < 180) {
            currentProgress = degrees + 180;
        }
        return currentProgress;
    }

    private View.OnClickListener rotateLeftListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // 270 is a left quarter turn written as a positive offset, so the modulo keeps the
            // angle non-negative; for example, 90 + 270 = 360 becomes 0.
            rotateBy(270);
        }
    };
    private View.OnClickListener rotateRightListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            rotateBy(90);
        }
    };

    private void rotateBy(int offset) {
        Rotate rotateFilter = new Rotate();
        rotationDegrees += offset;
        rotationDegrees %= 360;
        // The filter gets the total angle, not the step.
        rotateFilter.setAngle(rotationDegrees);
        slider.setProgress(progressForRotation(rotationDegrees));
        imageState.applyFilter(rotateFilter);
        imageView.setImageBitmap(imageState.getProcessedBitmap());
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
        // 100 + 1000 gives a dialog maximum of 1100.
        processingDialog.setMax(getVideoDuration() + 1000);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // With no rotation the command is skipped and the user returns to the GIF editor; the
        // processing dialog and notification are taken down.
        if (rotationDegrees == 0) {
            processingDialog.dismiss();
            notificationManager.cancel(2);
            startActivity(new Intent(this, GifEditorActivity.class));
        } else {
            VideoCommands.applyGifFilter(this, rotationDegrees, processingDialog, this, getVideoDuration(), GifEditorActivity.getMediaFile().getPath());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_rotate_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Rotation needs the media file, its path and its decoded bitmap; if any is missing the
        // user is sent to the menu.
        if (GifEditorActivity.getMediaFile() == null || GifEditorActivity.getMediaFile().getPath() == null || GifEditorActivity.getMediaFile().getBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        imageState = ImageState.getInstance();
        imageState.setOriginalBitmap(GifEditorActivity.getMediaFile().getBitmap());
        Rotate rotateFilter = new Rotate();
        // rotationDegrees is still 0 here, so this is a 360-degree pass. Its output then replaces
        // the ImageState original, so later rotations start from it.
        rotateFilter.setAngle(360-rotationDegrees);
        imageState.applyFilter(rotateFilter);
        imageState.setOriginalBitmap(imageState.getProcessedBitmap());

        imageView = (ImageView) findViewById(R.id.image_view);
        slider = (SeekBar) findViewById(R.id.slider);
        // Consuming every touch makes the slider read-only; it only moves through rotateBy.
        slider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left_button);
        rotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
        rotateLeftButton.setOnClickListener(rotateLeftListener);
        rotateRightButton.setOnClickListener(rotateRightListener);

        // Shows the unrotated media bitmap; the slider starts at 180, which stands for 0 degrees.
        imageView.setImageBitmap(GifEditorActivity.getMediaFile().getBitmap());
        slider.setProgress(progressForRotation(rotationDegrees));

        startPlayback(this, false, false, false);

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
    protected void onDestroy() {
        // The view reference is dropped before teardown.
        this.imageView = null;
        super.onDestroy();
    }
}
