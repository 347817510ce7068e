/*
 * Fits the current video into a chosen aspect preset and resolution preset, then runs a blur-pad
 * conversion. onCreate checks for a current path and media, starts playback, selects the square
 * and 640 options, saves the media thumbnail to a temp PNG, and draws a preview with
 * BitmapUtils.fitWithBlurBackground. The two choice handlers update scaleMode or hdMode and their
 * highlights, then redraw the preview from the saved PNG. processVideo converts the current media
 * and passes the width and height that BitmapUtils gives for the two modes to
 * VideoCommands.blurPadVideo.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

/**
 * processingDialog and the playback helpers are inherited from BaseVideoActivity.
 */
public class VideoConvertNoCropActivity extends BaseVideoActivity {

    InterstitialAd interstitialAd;
    ImageView previewView;
    /**
     * Points at the saved thumbnail PNG. Every preview redraw starts from this file, not from the
     * preview on screen.
     */
    Uri sourceUri;

    LinearLayout scaleSquare45Layout;
    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    LinearLayout scaleUltraWideLayout;

    LinearLayout hd1080Layout;
    LinearLayout hd720Layout;
    LinearLayout sd640Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;

    /**
     * In videoDimensionFormatChanged, scaleMode 0–4 map to scaleSquare45, scaleSquare,
     * scaleSquare43, scale169 and scaleUltraWide. In videoHDFormatChanged, hdMode 0–4 map to 1080,
     * 720, 640, 576 and 360.
     */
    int scaleMode = 1;
    int hdMode = 2;

    @Override
    protected boolean canStartProcessing() {
        // No check is needed, because every scale and resolution pair has a default.
        return true;
    }

    @Override
    public void onProcessingStarted() {
        // The interstitial shows only if it has already loaded.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public int getVideoDuration() {
        // A fixed duration that blurPadVideo receives whatever the media's length.
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void processVideo() {
        // Progress is raised to 100 before the current media is converted.
        processingDialog.setProgress(100);

        VideoSelector.convertCurrent(processingDialog, this);

        // Width and height are read from the modes at processing time, so the last selection wins.
        // For example, scaleMode 1 with hdMode 2 uses the square/640 preset.
        int videoWidth = BitmapUtils.getPresetWidth(scaleMode, hdMode);
        int videoHeight = BitmapUtils.getPresetHeight(scaleMode, hdMode);

        VideoCommands.blurPadVideo(this, processingDialog, this, getVideoDuration(), videoWidth, videoHeight);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops the reference to the preview ImageView.
        previewView = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A title-less window must be requested before any content view is set, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_convert_nocrop_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar runs first, so getSupportActionBar returns the toolbar-backed bar
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a current path and media, the user is sent to MenuActivity and the screen
        // closes. None of the layouts or previewView are bound in that case.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            Intent backIntent = new Intent(this, MenuActivity.class);
            startActivity(backIntent);
            finish();
        } else {
            startPlayback(this, false, false, false);

            scaleSquare45Layout = (LinearLayout) findViewById(R.id.scaleSquare45);
            scaleSquareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
            scaleSquare43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
            scale169Layout = (LinearLayout) findViewById(R.id.scale169);
            scaleUltraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);

            hd1080Layout = (LinearLayout) findViewById(R.id.hd_1080_layout);
            hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
            sd640Layout = (LinearLayout) findViewById(R.id.sd_640_layout);
            sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
            sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);

            // Resetting the defaults here keeps the two highlighted layouts below in step with the
            // mode values.
            scaleMode = 1;
            hdMode = 2;

            scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
            sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

            Bitmap currentBitmap = FfmpegHelper.getCurrentMedia().getThumbnail();

            // The thumbnail is written to a PNG that is registered as a temp file, and sourceUri
            // keeps it for the redraws.
            String tempFile = StorageUtils.saveBitmapAs(currentBitmap, "video_background.png", this);
            FfmpegHelper.addTempFile(tempFile);
            sourceUri = Uri.fromFile(new File(tempFile));

            previewView = (ImageView) findViewById(R.id.image_instagram_view);
            try {
                // If loading or fitting fails, the preview falls back to the raw thumbnail.
                previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, sourceUri), scaleMode, hdMode));
            } catch (Exception e) {
                previewView.setImageBitmap(currentBitmap);
            }

            AdView mAdView = (AdView) findViewById(R.id.adView);
            VideoSelector.loadBanner(this, mAdView);

            // INTERSTITIALS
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

    /**
     * Clears only the five resolution highlights. The scale highlights are cleared inside
     * videoDimensionFormatChanged.
     */
    private void clearFormatHighlights() {
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    /**
     * Each recognized id clears the other highlights, sets hdMode and highlights its own row. For
     * example, tapping hd_720 sets hdMode to 1 and redraws with the current scaleMode and 1. An
     * unknown id changes nothing but still redraws.
     */
    public void videoHDFormatChanged(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        parent.startAnimation(animFadein);
        try {
            switch (view.getId()) {
                case R.id.hd_1080:
                    clearFormatHighlights();
                    hdMode = 0;
                    hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.hd_720:
                    clearFormatHighlights();
                    hdMode = 1;
                    hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.sd_640:
                    clearFormatHighlights();
                    hdMode = 2;
                    sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.sd_576:
                    clearFormatHighlights();
                    hdMode = 3;
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.sd_360:
                    clearFormatHighlights();
                    hdMode = 4;
                    sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
            }
            // A failed redraw is swallowed, so the old preview stays while hdMode holds the new
            // choice.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, sourceUri), scaleMode, hdMode));
        } catch (Exception e) {

        }
    }

    /**
     * All five scale highlights are cleared before the switch, so an unknown id leaves none
     * highlighted while scaleMode keeps its previous value.
     */
    public void videoDimensionFormatChanged(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        parent.startAnimation(animFadein);

        scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));

        try {
            switch (view.getId()) {
                case R.id.scaleSquare45Button:
                    scaleMode = 0;
                    scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.scaleSquareButton:
                    scaleMode = 1;
                    scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.scaleSquare43Button:
                    scaleMode = 2;
                    scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.scale169Button:
                    scaleMode = 3;
                    scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
                case R.id.scaleUltraWideButton:
                    scaleMode = 4;
                    scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    break;
            }
            // Like the resolution handler, this redraws from sourceUri with both modes. A failure
            // is swallowed, and the new scaleMode still applies to processing.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, sourceUri), scaleMode, hdMode));
        } catch (Exception e) {

        }
    }
}
