/*
 * Lets the user rotate the current video in quarter turns, previews the result on its thumbnail,
 * and encodes only the change from the video's stored rotation. onCreate returns to the menu when
 * there is no current media or thumbnail. Otherwise it loads the stored rotation into angle and
 * makes ImageState's base bitmap the thumbnail rotated by 360 minus that angle. The left and right
 * buttons call rotateBy, which updates angle, moves the read-only slider and redraws the preview
 * through ImageState. processVideo computes the relative rotation and then either skips encoding
 * or converts the clip and calls VideoCommands.rotateVideo.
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
import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.VideoSelector;

public class VideoRotateActivity extends BaseVideoActivity {
    private ImageView imageView;
    private SeekBar slider;
    /**
     * Absolute target rotation, starting at the media's stored rotation.
     */
    private int angle = 0;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageState rotator;
    InterstitialAd interstitialAd;

    // Maps the rotation angle to the slider position, which is centered at 180
    private int toggleHalfTurn(int angle) {
        // For example, 90 maps to 270, 270 maps to 90, 0 maps to 180, and 180 maps to 0.
        if (angle > 180) {
            return angle - 180;
        } else if (angle < 180) {
            return angle + 180;
        }
        return 0;
    }

    private void rotateBy(int delta) {
        // Stays in 0 to 359 as long as it starts there and every delta is positive. For example,
        // 90 plus 270 gives 0.
        angle = (angle + delta) % 360;
        Rotate filter = new Rotate();
        filter.setAngle(angle);
        slider.setProgress(toggleHalfTurn(angle));
        // The absolute angle is applied through rotator, starting from the base bitmap onCreate
        // prepared, and the processed result becomes the preview.
        rotator.applyFilter(filter);
        imageView.setImageBitmap(rotator.getProcessedBitmap());
    }

    private View.OnClickListener leftClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 270 modulo 360 is one quarter turn opposite to the right button's 90.
            rotateBy(270);
        }
    };
    private View.OnClickListener rightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rotateBy(90);
        }
    };

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public int getVideoDuration() {
        // This fixed 200 is added to the dialog maximum and also passed to rotateVideo.
        return 200;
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
        processingDialog.setProgress(100);

        // Only the change from the stored rotation is applied, brought into 0 to 359. For
        // example, stored 90 and chosen 180 give 90; stored 270 and chosen 0 give 90. Zero means
        // no change, so nothing is encoded; the processing dialog and notification are taken down.
        int rotation = (this.angle - FfmpegHelper.getCurrentMedia().getRotation() + 360) % 360;
        if (rotation == 0) {
            processingDialog.dismiss();
            notificationManager.cancel(2);
            // Opens VideoEditorActivity in place of the encoding step.
            startActivity(new Intent(this, VideoEditorActivity.class));
            return;
        }
        VideoSelector.convertCurrent(processingDialog, this);
        VideoCommands.rotateVideo(this, rotation, processingDialog, this, this.getVideoDuration());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_rotate_activity);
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

        // A missing thumbnail also returns to the menu, because both the preview and ImageState
        // are built from it.
        if (FfmpegHelper.getCurrentMedia().getThumbnail() == null) {
            Intent launchNewIntent = new Intent(this, MenuActivity.class);
            startActivity(launchNewIntent);
            finish();
            return;
        }

        rotator = ImageState.getInstance();

        // Starting from the stored value means an untouched session gives a rotation of 0 in
        // processVideo.
        angle = FfmpegHelper.getCurrentMedia().getRotation();
        rotator.setOriginalBitmap(FfmpegHelper.getCurrentMedia().getThumbnail());
        Rotate filter = new Rotate();
        // Turns the thumbnail by 360 minus the stored angle; for example, a stored 90 gives 270.
        // The result then replaces the original in ImageState as the base for later filters.
        filter.setAngle(360 - angle);
        rotator.applyFilter(filter);
        rotator.setOriginalBitmap(rotator.getProcessedBitmap());

        imageView = (ImageView) findViewById(R.id.image_view);

        slider = (SeekBar) findViewById(R.id.slider);
        // Consumes every touch, so the slider only moves through setProgress in onCreate and
        // rotateBy.
        slider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        leftButton = (ImageButton) findViewById(R.id.rotate_left_button);
        rightButton = (ImageButton) findViewById(R.id.rotate_right_button);

        leftButton.setOnClickListener(leftClick);
        rightButton.setOnClickListener(rightClick);

        imageView.setImageBitmap(FfmpegHelper.getCurrentMedia().getThumbnail());

        // Puts the slider at the position matching the stored angle.
        slider.setProgress(toggleHalfTurn(angle));

        startPlayback(this, false, false, false);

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
        imageView = null;
        super.onDestroy();
    }

}
