/*
 * Frames a still image from ImageState at a chosen shape and size over a blurred background, then
 * passes the framed bitmap on for editing. onCreate saves ImageState's original bitmap to a temp
 * PNG and renders a first preview at square and 576. The shape and quality handlers change
 * scaleIndex and qualityIndex and re-render from that PNG. onClick takes whatever bitmap the
 * preview currently shows, stores it in ImageState and opens ImageEditorActivity. Temp files are
 * deleted on continue, on back and in onDestroy.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import java.io.File;

import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

/**
 * Unlike the GIF and video no-crop screens, this one extends AppCompatActivity, not
 * BaseVideoActivity, and starts no conversion. Continuing hands the rendered preview to
 * ImageEditorActivity.
 */
public class ImageConvertNoCropActivity extends AppCompatActivity {

    LinearLayout scaleSquareLayout;
    LinearLayout scaleSquare43Layout;
    LinearLayout scale169Layout;
    LinearLayout scaleUltraWideLayout;

    /**
     * Quality layouts. Here 720 is open to every user, and only 1080 checks premium.
     */
    LinearLayout hd1080Layout;
    LinearLayout hd720Layout;
    LinearLayout sd576Layout;
    LinearLayout sd360Layout;
    /**
     * Shape default. It must match the square highlight set in onCreate.
     */
    int scaleIndex = 1;
    /**
     * Indices into BitmapUtils' preset table. Shapes used here: 1 (square), 2 (4:3), 3 (16:9) and 4
     * (ultra wide). Qualities: 0 (1080, premium only), 1 (720), 3 (576) and 4 (360). This default
     * must match sd576 being highlighted in onCreate.
     */
    int qualityIndex = 3;
    /**
     * Its current drawable is what onClick passes on, so the saved result is the last preview that
     * rendered.
     */
    ImageView previewView;
    Uri imageUri;

    /**
     * Clears only the quality highlights. Shape highlights are reset separately in
     * videoDimensionFormatChanged.
     */
    private void resetLayoutBackgrounds() {
        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
        sd360Layout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
    }


    @Override
    public void onBackPressed() {
        previewView = null;
        FfmpegHelper.deleteTempFiles();
        NavUtils.navigateUpFromSameTask(this);
    }


    /**
     * Continue handler. Temp files can be deleted first because the bitmap is taken from the
     * ImageView, not from the saved PNG. The cast relies on setImageBitmap having wrapped the
     * bitmap in a BitmapDrawable.
     */
    public void onClick(View view) {
        FfmpegHelper.deleteTempFiles();

        Bitmap backgroundBitmap = ((BitmapDrawable)previewView.getDrawable()).getBitmap();

        ImageState.getInstance().saveImage(this, backgroundBitmap);

        Intent intent = new Intent(this, ImageEditorActivity.class);
        // This activity is not finished, so going back from the editor returns to this screen.
        startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title feature is requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_convert_nocut_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        scaleSquareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
        scaleSquare43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
        scale169Layout = (LinearLayout) findViewById(R.id.scale169);
        scaleUltraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);
        hd1080Layout = (LinearLayout) findViewById(R.id.hd_1080_layout);
        hd720Layout = (LinearLayout) findViewById(R.id.hd_720_layout);
        sd576Layout = (LinearLayout) findViewById(R.id.sd_576_layout);
        sd360Layout = (LinearLayout) findViewById(R.id.sd_360_layout);

        scaleIndex = 1;
        qualityIndex = 3;

        scaleSquareLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        sd576Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));

        // ImageState must already hold an original bitmap. Unlike the GIF and video screens, there
        // is no redirect to the menu here.
        Bitmap backgroundBitmap = ImageState.getInstance().getOriginalBitmap();

        // Saved under the same name the GIF and video screens use. The preview reads it back
        // through imageUri.
        String outputFile = StorageUtils.saveBitmapAs(backgroundBitmap, "video_background.png", this);

        // Registered with FfmpegHelper, whose deleteTempFiles this class calls on back, continue
        // and destroy.
        FfmpegHelper.addTempFile(outputFile);

        imageUri = Uri.fromFile(new File(outputFile));

        previewView = (ImageView) findViewById(R.id.image_instagram_view);

        // If loading or blurring fails, the unframed original is shown, and onClick would then
        // pass that on unchanged.
        try {
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err){
            previewView.setImageBitmap(backgroundBitmap);
        }


        AdView adView = (AdView)this.findViewById(R.id.adView);


        VideoSelector.loadBanner(this, adView);

        // Analytics errors are swallowed so they cannot block the screen.
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity")
                    .putCustomAttribute("Page", "ImageNoCut"));
        }catch (Exception err)
        {

        }

    }

    @Override
    protected void onDestroy() {

        // Unlike the GIF and video screens, destroy here also deletes the temp files.
        previewView = null;
        FfmpegHelper.deleteTempFiles();
        super.onDestroy();
    }

    /**
     * Shape handler. It clears all four shape highlights, highlights the tapped one and sets
     * scaleIndex (square 1 through ultra-wide 4). It then re-renders from the PNG with the current
     * qualityIndex.
     */
    public void videoDimensionFormatChanged(View view) {

        LinearLayout linearLayout = (LinearLayout) view.getParent();
        Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(animation);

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
            // Failures are swallowed and the previous render stays, which is also what onClick
            // would save.
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }
    }


    /**
     * Quality handler. 360, 576 and 720 always apply. 1080 applies only for premium users, and a
     * refused tap keeps both the highlight and qualityIndex. Example: tapping 720 gives
     * qualityIndex 1, so with a 16:9 shape the preview uses preset (3, 1).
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

                    resetLayoutBackgrounds();
                    hd720Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                    qualityIndex = 1;


                    break;
                case R.id.hd_1080:
                    // Full HD output is only available to premium users
                    if (BillingActivity.isPremium(this)) {

                        resetLayoutBackgrounds();
                        hd1080Layout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                        qualityIndex = 0;

                    }

                    break;

            }
            previewView.setImageBitmap(BitmapUtils.fitWithBlurBackground(this, BitmapUtils.loadScaledBitmap(this, imageUri), scaleIndex, qualityIndex));
        }catch (Exception err)
        {

        }
    }
}
