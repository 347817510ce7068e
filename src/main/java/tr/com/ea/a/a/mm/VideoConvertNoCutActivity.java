/*
 * Lets the user pick a shape and size for the current video from FfmpegHelper, previews the choice
 * on its thumbnail over a blurred background, and starts VideoCommands.blurPadVideo at the chosen
 * pixel size. onCreate sends the user to the menu if there is no current video. Otherwise it saves
 * the thumbnail to a temp PNG, renders the first preview at square and 576, and loads the banner
 * and interstitial ads. The two tap handlers update scaleIndex and qualityIndex and re-render from
 * that PNG. processVideo reads both indices once, and onProcessingStarted shows the interstitial
 * if it has loaded.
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

public class VideoConvertNoCutActivity extends BaseVideoActivity {

    /**
     * Parents of the four shape buttons. videoDimensionFormatChanged clears them all before
     * highlighting one.
     */
    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    LinearLayout scaleUltraWideLayout;
    /**
     * Quality layouts. On this screen 720 and 1080 both check premium, so a free user can choose
     * only 360 or 576.
     */
    LinearLayout hd1080Layout;
    LinearLayout hd720Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;
    /**
     * Indices into BitmapUtils' preset table. scaleIndex is 1 to 4: square, 4:3, 16:9, ultra-wide.
     * qualityIndex is 0 (1080), 1 (720), 3 (576) or 4 (360). Both 0 and 1 need premium here.
     */
    int scaleIndex=1;
    /**
     * The defaults match the square and 576 highlights set in onCreate, which also reassigns them.
     */
    int qualityIndex=3;

    /**
     * Clears only the quality highlights. Each accepted quality case calls it before highlighting,
     * so a refused premium tap leaves the previous choice shown.
     */
    private void resetLayoutBackgrounds(){
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }

    /**
     * Stays null if onCreate leaves at the current-video check. onProcessingStarted tests for
     * that.
     */
    InterstitialAd interstitialAd;


    ImageView previewImage;
    /**
     * URI of the saved thumbnail PNG, not of the video. Only the preview reads it.
     */
    Uri videoUri;


    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected boolean canStartProcessing() {
        return true;
    }

    @Override
    public void processVideo() {

        processingDialog.setMax(100);
        // The current clip is converted before the command runs. The GIF screen skips this step.
        VideoSelector.convertCurrent(processingDialog, this);

        // Both indices are read at start, so the last selection decides the output size.
        int width = BitmapUtils.getPresetWidth(scaleIndex, qualityIndex);
        int height = BitmapUtils.getPresetHeight(scaleIndex, qualityIndex);

        // Unlike the blurPadGif call, no source path is passed here.
        VideoCommands.blurPadVideo(this, processingDialog, this, getVideoDuration(), width, height);
    }

    @Override
    public int getVideoDuration() {
        return 100;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_convert_nocut_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a current video and its info, the screen opens the menu and closes. It returns
        // before any field below is assigned.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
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
        hd1080Layout = (LinearLayout) findViewById(R.id.hd_1080_layout);
        hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
        sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
        sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);

        // Reassigned so a recreated activity starts from square and 576, matching the highlights
        // set below.
        scaleIndex=1;
        qualityIndex=3;

        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        // The thumbnail is also kept as videoBitmap, which serves as the fallback preview below.
        Bitmap videoBitmap = FfmpegHelper.getCurrentMedia().getThumbnail();
        // The thumbnail is saved under the same name the GIF and image screens use. The path is
        // kept as a temp file and is the preview source.
        String videoBitmapPath = StorageUtils.saveBitmapAs(videoBitmap, "video_background.png", this);

        FfmpegHelper.addTempFile(videoBitmapPath);
        videoUri = Uri.fromFile(new File(videoBitmapPath));
        previewImage = (ImageView) findViewById(R.id.image_instagram_view);

        // On any error while loading or blurring, the plain thumbnail is shown instead.
        try {
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, videoUri), scaleIndex, qualityIndex));
        }catch (Exception err){
            previewImage.setImageBitmap(videoBitmap);
        }


        AdView adView = (AdView)this.findViewById(R.id.adView);

        VideoSelector.loadBanner(this, adView);

        // Loaded now so it can be ready by the time onProcessingStarted runs.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        // The close callback is empty, so closing the ad does not reload it or change the screen.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

        // Analytics errors are swallowed so they cannot block the screen.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "VideoNoCut"));
        }catch (Exception err)
        {

        }
    }

    @Override
    protected void onDestroy() {

        // Only the preview reference is cleared. Temp files are left, unlike in the image screen's
        // onDestroy.
        previewImage= null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onProcessingStarted() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }


    /**
     * Shape handler. It animates the tapped view's parent, clears all four shape highlights, then
     * highlights the tapped one and sets scaleIndex. Example: ultra-wide gives scaleIndex 4, so at
     * the default quality the preview uses preset (4, 3).
     */
    public void videoDimensionFormatChanged(View view) {

        LinearLayout linearLayout = (LinearLayout)view.getParent();
        Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(animation);

        // Cleared outside the try. An id matching no case leaves no shape highlighted, while
        // scaleIndex keeps its old value.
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
            // Re-rendered from the saved PNG each time. On error the last preview stays.
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, videoUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }
    }


    /**
     * Quality handler. 360 and 576 always apply, while 720 and 1080 apply only for premium users.
     * Example: tapping 1080 as a premium user sets qualityIndex 0, so with ultra-wide,
     * processVideo asks BitmapUtils for preset (4, 0).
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
                case R.id.hd_1080:
                    // Same premium check as 720. A free user's tap changes nothing, but the
                    // preview is still re-rendered with the old pair.
                    if (BillingActivity.isPremium(this)) {

                        resetLayoutBackgrounds();
                        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                        qualityIndex = 0;

                    }

                    break;

            }
            previewImage.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, videoUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }

    }


}
