/*
 * Lets the user pick an output shape and size for the GIF that GifEditorActivity holds, shows that
 * choice on a blurred-background preview, and then passes the chosen pixel size to
 * VideoCommands.blurPadGif. onCreate checks that GIF data exists, saves its bitmap to a temp PNG
 * and renders the first preview at square and 576. The two tap handlers change scaleIndex and
 * qualityIndex, repaint the button highlights and re-render from that same PNG. processVideo, the
 * BaseVideoActivity override that starts conversion, turns the two indices into width and height
 * through BitmapUtils. onProcessingStarted shows the interstitial that onCreate loaded.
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class GifConvertNoCutActivity extends BaseVideoActivity {

    /**
     * Parents of the four shape buttons. videoDimensionFormatChanged clears all four and then
     * highlights the one tapped.
     */
    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    LinearLayout scaleUltraWideLayout;
    /**
     * Parents of the four quality buttons, cleared together by resetLayoutBackgrounds. This screen
     * offers 288 where the other two screens offer 1080.
     */
    LinearLayout sd288Layout;
    LinearLayout hd720Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;
    /**
     * Indices into BitmapUtils' preset table. scaleIndex is 1 to 4, set by the dimension buttons in
     * order: square, 4:3, 16:9, ultra-wide. This screen sets qualityIndex to 1 (720), 3 (576), 4
     * (360) or 5 (288). Indices 0 and 2 are never chosen here.
     */
    int scaleIndex=1;
    /**
     * The defaults, square and 576, must agree with the two highlights onCreate sets. onCreate
     * also assigns them again, so every create starts from the same pair.
     */
    int qualityIndex=3;

    /**
     * Clears the highlight on all four quality layouts. Only the quality cases that change
     * qualityIndex call it, so a refused 720 tap keeps the old highlight.
     */
    private void resetLayoutBackgrounds(){
        sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    /**
     * Shown when processing starts. It stays null if onCreate leaves early at the GIF data check.
     */
    InterstitialAd interstitialAd;

    /**
     * Preview target, plus the URI of the saved PNG that every re-render reads from.
     */
    ImageView previewImage;
    Uri imageUri;


    /**
     * No VideoView: the screen shows a still preview.
     */
    @Override
    public VideoView getVideoView() {
        return null;
    }

    /**
     * Always true, so processing can start with whatever shape and quality are selected.
     */
    @Override
    protected boolean canStartProcessing() {
        return true;
    }

    @Override
    public void processVideo() {

        // 100 matches getVideoDuration(), which is passed to blurPadGif.
        processingDialog.setMax(100);

        // Both indices are read when conversion starts, so the last taps before starting decide
        // the output size.
        int width = BitmapUtils.getPresetWidth(scaleIndex, qualityIndex);
        int height = BitmapUtils.getPresetHeight(scaleIndex, qualityIndex);

        // The GIF path comes from GifEditorActivity's static state. The PNG saved in onCreate
        // serves only the preview.
        VideoCommands.blurPadGif(this, processingDialog, this, getVideoDuration(), GifEditorActivity.getFilePath(), width, height);
    }

    @Override
    public int getVideoDuration() {
        return 100;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window features are set before super.onCreate and setContentView, as
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_convert_nocut_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without GIF data, a source and a preview bitmap, the screen opens the menu. It finishes
        // before any field below is assigned.
        if (GifEditorActivity.getMediaFile() == null || GifEditorActivity.getMediaFile().getPath() == null || GifEditorActivity.getMediaFile().getBitmap() == null) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        startPlayback(this, false, false, false);

        scaleSquareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
        scaleSquare43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
        scale169Layout = (LinearLayout) findViewById(R.id.scale169);
        scaleUltraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);
        sd288Layout = (LinearLayout) findViewById(R.id.sd_288_layout);
        hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
        sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
        sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);

        // Reassigned here so a recreated activity starts at square and 576, matching the two
        // highlights set just below.
        scaleIndex=1;
        qualityIndex=3;

        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        Bitmap imageBitmap = GifEditorActivity.getMediaFile().getBitmap();
        // The preview bitmap is written to "video_background.png". The image and video no-cut
        // screens write the same name. The path is kept as a temp file and is the source for every
        // preview render.
        String imagePath = StorageUtils.saveBitmapAs(imageBitmap, "video_background.png", this);

        // Registered through FfmpegHelper.addTempFile. The image screen clears such files with
        // deleteTempFiles.
        FfmpegHelper.addTempFile(imagePath);
        imageUri = Uri.fromFile(new File(imagePath));
        previewImage = (ImageView) findViewById(R.id.image_instagram_view);
        // If loading or blurring fails, the raw bitmap is shown instead, so the first preview is
        // not left empty.
        try {
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err){
            previewImage.setImageBitmap(imageBitmap);
        }


        AdView adView = (AdView)this.findViewById(R.id.adView);

        VideoSelector.loadBanner(this, adView);

        // The ad is created and loaded here so it can be ready when onProcessingStarted runs later.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        // The close callback is empty, so closing the ad leaves the screen as it was.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

        // Analytics errors are swallowed, so logging cannot stop the screen from opening.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "GIFNoCut"));
        }catch (Exception err)
        {

        }


    }

    @Override
    protected void onDestroy() {

        // Only the preview reference is cleared before the base teardown. Unlike the image screen,
        // temp files are not deleted here.
        previewImage= null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onProcessingStarted() {
        // getVideoDuration() + 3000 gives 3100, well past the max of 100 that processVideo set.
        processingDialog.setProgress(getVideoDuration() + 3000);
        if (interstitialAd != null) {
            // The ad shows only if loading has finished. Otherwise processing goes on with no ad
            // and no retry.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Handler for the shape buttons. It animates the tapped view's parent, clears all four shape
     * highlights, then the matching case highlights its layout and sets scaleIndex. For example,
     * the 16:9 button gives scaleIndex 3, so at the default quality the preview renders at preset
     * (3, 3).
     */
    public void videoDimensionFormatChanged(View view) {

        LinearLayout linearLayout = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(animation);

        // These highlights are cleared outside the try. An id matching no case leaves no shape
        // highlighted, while scaleIndex stays unchanged.
        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        try {
            switch (view.getId()) {
                case R.id.scaleSquareButton:
                    scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 1;
                    break;
                case R.id.scaleSquare43Button:
                    scaleSquare43Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 2;
                    break;
                case R.id.scale169Button:
                    scale169Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 3;
                    break;
                case R.id.scaleUltraWideButton:
                    scaleUltraWideLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    scaleIndex = 4;
                    break;
            }
            // The preview is rebuilt from the saved PNG each time rather than from the shown
            // bitmap, so repeated changes do not blur an already blurred image. On error the old
            // preview stays.
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }
    }


    /**
     * Handler for the quality buttons. Each case clears the quality highlights itself. A
     * non-premium 720 tap therefore leaves both the highlight and qualityIndex untouched, and the
     * preview is still re-rendered with the unchanged pair.
     */
    public void videoHDFormatChanged(View view) {

        LinearLayout linearLayout = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(animation);

        try {
            switch (view.getId()) {
                case R.id.sd_360:
                    resetLayoutBackgrounds();
                    sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 4;

                    break;
                case R.id.sd_576:
                    resetLayoutBackgrounds();
                    sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 3;
                    break;
                case R.id.hd_720:
                    // HD output is only available to premium users
                    if (BillingActivity.isPremium(this)) {

                        resetLayoutBackgrounds();
                        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                        qualityIndex = 1;
                    }

                    break;
                case R.id.sd_288:
                    resetLayoutBackgrounds();
                    sd288Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 5;
                    break;

            }
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }
    }
}
