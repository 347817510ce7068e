/*
 * Crop screen for the picture held in ImageState. onCreate sends the user to MenuActivity when no
 * picture is held; otherwise it shows the picture in the crop view, loads a banner and prepares an
 * interstitial for leaving the screen. The OK button maps the crop view's rectangle from view
 * pixels to picture pixels, crops, saves the result through ImageState.saveImage and opens
 * ImageEditorActivity. Back and the toolbar's up button show the interstitial when it is loaded
 * and navigate up once it closes; otherwise back navigates up at once.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.filter.Crop;

import melterix.util.CropImageView;
import melterix.util.ImageState;
import melterix.util.VideoSelector;

/**
 * Crops the picture in ImageState to the rectangle the user moves over it, then hands the result
 * to the editor.
 */
public class ImageCropActivity extends AppCompatActivity {
    /**
     * Stays null when onCreate returns early, which is why both back paths check for null before
     * using it.
     */
    InterstitialAd backAd;
    private CropImageView cropView;

    /**
     * The crop view stretches the picture over itself, so view pixels scale to picture pixels by
     * picture size / view size: for a picture 400 wide shown 800 wide, an ROI x of 100 becomes 50.
     */
    private void cropAndOpenEditor() {
        Bitmap bitmap = ImageState.getInstance().getOriginalBitmap();
        float fx = Float.valueOf(bitmap.getWidth()) / Float.valueOf(cropView.getWidth());
        float fy = Float.valueOf(bitmap.getHeight()) / Float.valueOf(cropView.getHeight());

        // intValue truncates toward zero, so with fx = 0.5 an ROI x of 101 becomes 50; negative
        // offsets become 0.
        int x = Math.max(0, Float.valueOf(fx * (float) cropView.getRoiX()).intValue());
        int y = Math.max(0, Float.valueOf(fy * (float) cropView.getRoiY()).intValue());
        // Width and height are only scaled here; the clamp below keeps them inside the picture.
        int w = Float.valueOf(fx * (float) cropView.getRoiWidth()).intValue();
        int h = Float.valueOf(fy * (float) cropView.getRoiHeight()).intValue();

        // the rectangle is kept inside the picture and at least one pixel in size
        w = Math.max(1, Math.min(w, bitmap.getWidth() - x));
        // Example: picture 300 high, y = 280, h = 40 gives min(40, 20) = 20, so the crop ends at
        // the bottom edge.
        h = Math.max(1, Math.min(h, bitmap.getHeight() - y));

        // The cropped bitmap replaces the session picture, so the editor opened next shows the
        // crop.
        ImageState.getInstance().saveImage(this, new Crop(x, y, w, h).apply(bitmap));
        startActivity(new Intent(this, ImageEditorActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Without a loaded ad there is nothing to wait for, so the screen navigates up directly.
        if (this.backAd == null || !this.backAd.isLoaded()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            this.backAd.show();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                cropAndOpenEditor();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The return skips all setup, so cropView and backAd stay null; this activity is not
        // finished.
        if (ImageState.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        cropView = (CropImageView) findViewById(R.id.image_view);
        cropView.setImageBitmap(ImageState.getInstance().getOriginalBitmap());
        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        // The ad is built on the application context, and its close listener navigates up from
        // this screen.
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                NavUtils.navigateUpFromSameTask(ImageCropActivity.this);
            }
        });
        VideoSelector.loadInterstitial(this, this.backAd);
    }

    @Override
    protected void onDestroy() {
        cropView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items other than home get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (this.backAd == null || !this.backAd.isLoaded()) {
            return super.onOptionsItemSelected(item);
        }
        // Returning true consumes the tap; navigation then happens in onAdClosed.
        this.backAd.show();
        return true;
    }
}
