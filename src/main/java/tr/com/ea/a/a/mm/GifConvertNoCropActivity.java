/*
 * Shows the bitmap of GifEditorActivity's media file fitted onto a blurred background and lets the
 * user pick an aspect and a quality preset. aspectFormat and qualityFormat are shared by the two
 * button handlers, which move the highlight and redraw the preview, and by processVideo.
 * processVideo turns them into a width and height through BitmapUtils and passes these with the
 * editor's file path to VideoCommands.blurPadGif. Every redraw reloads a PNG copy of the bitmap
 * that onCreate saves once.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class GifConvertNoCropActivity extends BaseVideoActivity {
    ImageView previewView;
    /**
     * Uri of the PNG copy saved in onCreate. Each redraw reloads and rescales the bitmap from it.
     */
    Uri imageUri;
    InterstitialAd interstitialAd;
    LinearLayout scaleSquare45Layout;
    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    LinearLayout scaleUltraWideLayout;
    LinearLayout sd288Layout;
    LinearLayout hd720Layout;
    LinearLayout sd640Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;
    /**
     * Aspect codes: 0 scaleSquare45, 1 scaleSquare, 2 scaleSquare43, 3 scale169, 4 scaleUltraWide.
     * Quality codes: 1 hd_720, 2 sd_640, 3 sd_576, 4 sd_360, 5 any other id (sd_288 layout). The
     * defaults 1 and 2 match the highlights set in onCreate.
     */
    int aspectFormat=1;
    int qualityFormat=2;
    /**
     * Clears the highlight on all five quality layouts, so only the newly chosen one ends up
     * marked.
     */
    private void resetHdButtonBackgrounds(){
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }
    @Override
    public int getVideoDuration() {
        // Fixed 100-unit base for the progress dialog, also passed to blurPadGif as its duration.
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // The maximum is 100 + 3000 = 3100. processVideo sets 100 itself and leaves the remaining
        // range to blurPadGif, which receives the dialog.
        processingDialog.setMax(getVideoDuration()+3000);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // Both codes are read when processing runs, so the latest selection decides the output
        // size.
        int width=BitmapUtils.getPresetWidth(aspectFormat, qualityFormat);
        int height=BitmapUtils.getPresetHeight(aspectFormat,qualityFormat);
        VideoCommands.blurPadGif(this, processingDialog, this, getVideoDuration(), GifEditorActivity.getFilePath(), width,height);
    }

    @Override
    protected boolean canStartProcessing() {
        // Always allowed: onCreate has already left this screen when the media file, its path or
        // its bitmap is missing.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_convert_nocrop_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        // Image info, its file path and its bitmap are all required. Otherwise the screen goes to
        // the menu and finishes before any layouts are looked up.
        if (GifEditorActivity.getMediaFile() == null || GifEditorActivity.getMediaFile().getPath() == null ||GifEditorActivity.getMediaFile().getBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        startPlayback(this,false,false,false);

        scaleSquare45Layout = findViewById(R.id.scaleSquare45);
        scaleSquareLayout = findViewById(R.id.scaleSquare);
        scaleSquare43Layout = findViewById(R.id.scaleSquare43);
        scale169Layout = findViewById(R.id.scale169);
        scaleUltraWideLayout = findViewById(R.id.scaleUltraWide);
        hd720Layout = findViewById(R.id.hd_720_layout);
        sd640Layout = findViewById(R.id.sd_640_layout);
        sd576Layout = findViewById(R.id.sd_576_layout);
        sd360Layout = findViewById(R.id.sd_360_layout);
        sd288Layout = findViewById(R.id.sd_288_layout);
        // Reset here as well, so the buttons highlighted below match the codes.
        aspectFormat=1;
        qualityFormat=2;
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        Bitmap bitmap=GifEditorActivity.getMediaFile().getBitmap();
        // Saved once so the format handlers can reload it through imageUri, and registered with
        // FfmpegHelper.addTempFile.
        String imagePath=StorageUtils.saveBitmapAs(bitmap, "video_background.png", this);
        FfmpegHelper.addTempFile(imagePath);
        imageUri = Uri.fromFile(new File(imagePath));
        previewView = findViewById(R.id.image_instagram_view);
        try {
            // If loading or fitting fails, the raw bitmap is shown without the blurred background.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), aspectFormat, qualityFormat));
        }catch (Exception e){
            previewView.setImageBitmap(bitmap);
        }
        AdView mAdView = findViewById(R.id.adView);
        VideoSelector.loadBanner(this,mAdView);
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
        previewView=null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the aspect buttons. Each button's parent must be a LinearLayout, because the cast
     * sits outside the try and a ClassCastException would escape.
     */
    public void videoDimensionFormatChanged(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        parent.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in));
        // All five aspect highlights are cleared first. An id that matches no case leaves them all
        // cleared and keeps the previous aspectFormat.
        scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        try {
            switch (view.getId()) {
                case R.id.scale169Button:
                    scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectFormat=3;
                    break;
                case R.id.scaleSquareButton:
                    scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectFormat=1;
                    break;
                case R.id.scaleSquare45Button:
                    scaleSquare45Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectFormat=0;
                    break;
                case R.id.scaleSquare43Button:
                    scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectFormat=2;
                    break;
                case R.id.scaleUltraWideButton:
                    scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    aspectFormat=4;
                    break;
            }
            // Failures while redrawing are swallowed. The highlight and aspectFormat stay changed,
            // but the old preview image remains.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), aspectFormat, qualityFormat));
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the quality buttons, with the same rule that each button's parent must be a
     * LinearLayout.
     */
    public void videoHDFormatChanged(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        parent.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in));
        try {
            switch (view.getId()) {
                case R.id.hd_720:
                    // hd_720 applies only for premium users. Otherwise the highlights and
                    // qualityFormat stay as they were, and the preview is redrawn unchanged.
                    if(BillingActivity.isPremium(this)) {
                        resetHdButtonBackgrounds();
                        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                        qualityFormat=1;
                    }
                    break;
                case R.id.sd_640:
                    resetHdButtonBackgrounds();
                    sd640Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityFormat=2;
                    break;
                case R.id.sd_576:
                    resetHdButtonBackgrounds();
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityFormat=3;
                    break;
                case R.id.sd_360:
                    resetHdButtonBackgrounds();
                    sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityFormat=4;
                    break;
                // Any id not listed above selects code 5 and highlights the sd_288 layout.
                default:
                    resetHdButtonBackgrounds();
                    sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityFormat=5;
                    break;
            }
            // Redraws with the current aspect and the new quality. Errors leave the old image, as
            // in videoDimensionFormatChanged.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), aspectFormat, qualityFormat));
        } catch (Exception ignored) {
        }
    }
}
