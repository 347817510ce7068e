/*
 * Applies a picture frame mask to the shared ImageState image and shows the result. A mask
 * resource and a mode are kept in fields. Picking a mask, picking a mode or opening the screen
 * stores the new value and calls renderMaskAsync, which builds a PhotoFrame from the current
 * fields on a background thread and then shows the processed bitmap. Category buttons only switch
 * which bar of mask choices is visible. OK saves the state and opens the editor, and back or up
 * may first show an interstitial ad that navigates up once closed.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import app.filter.PhotoFrame;

import melterix.util.ImageState;
import melterix.util.VideoSelector;

public class ImageFrameActivity extends AppCompatActivity {
    /**
     * Passed to every PhotoFrame as its size argument; because it is static, all instances share
     * it.
     */
    private static int frameSize = 1080;
    InterstitialAd backAd;
    LinearLayout frameLayoutButton;
    LinearLayout transparentLayoutButton;
    private Context context;
    private ImageView imageView;
    /**
     * Mode handed to PhotoFrame. It is 1 at start and after the transparent button, and 2 after
     * the frame button.
     */
    private int maskMode;
    /**
     * Mipmap id of the current mask, set in onCreate and by pictureMaskChanged, where a failed
     * name lookup yields 0.
     */
    private int maskResId;
    private ProgressDialog progressDialog;

    private void openEditor() {
        ImageState.getInstance().saveImage(this, null);
        startActivity(new Intent(this, ImageEditorActivity.class));
    }

    /**
     * Unlike the filter screen, runs here take no lock. Each run reads maskResId and maskMode
     * inside its own thread, so a value changed right after the call can still be picked up by
     * that run.
     */
    private void renderMaskAsync() {
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoFrame photoFrame = new PhotoFrame(ImageFrameActivity.this.maskResId, ImageFrameActivity.this.maskMode, ImageFrameActivity.frameSize, ImageFrameActivity.this.context);
                ImageState.getInstance().applyFilter(photoFrame);
                ImageFrameActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the activity may be gone by the time the mask is done; onDestroy has
                        // then dismissed the dialog, and nothing is left to show
                        if (ImageFrameActivity.this.imageView == null) {
                            return;
                        }
                        ImageFrameActivity.this.imageView.setImageBitmap(ImageState.getInstance().getProcessedBitmap());
                        if (ImageFrameActivity.this.progressDialog != null) {
                            ImageFrameActivity.this.progressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hides all four mask bars and gives all four category layouts the unselected background, so
     * callers only have to mark the new choice afterward.
     */
    public void resetMaskBars() {
        ((LinearLayout) findViewById(R.id.vm_yuvarlak_mask_bar)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.vm_bulut_mask_bar)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.vm_konusmabalonu_mask_bar)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        ((LinearLayout) findViewById(R.id.create_masked_bulut_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        ((LinearLayout) findViewById(R.id.create_masked_konusmabalonu_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        ((LinearLayout) findViewById(R.id.create_masked_yuvarlak_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
    }

    /**
     * Only the frame and transparent ids change the mode and the two button backgrounds; any other
     * id still triggers a render with the mode unchanged.
     */
    public void maskTransparencyChanged(View button) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        button.startAnimation(fadeInAnimation);
        switch (button.getId()) {
            case R.id.frame:
                this.maskMode = 2;
                this.transparentLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                this.frameLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
            case R.id.transparent:
                this.maskMode = 1;
                this.transparentLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                this.frameLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
        }
        renderMaskAsync();
    }

    @Override
    public void onBackPressed() {
        if (this.backAd == null || !this.backAd.isLoaded()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            this.backAd.show();
        }
    }

    /**
     * Only the OK button has an action; other clicks routed here are ignored.
     */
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
        setContentView(R.layout.image_frame_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Kept for the render thread, which passes it to PhotoFrame.
        this.context = this;
        if (ImageState.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        // Default state: the create_masked_kalp_layout category is highlighted with its bar shown,
        // and vm_kalp_1 and mode 1 are stored before the first render reads them.
        resetMaskBars();
        ((LinearLayout) findViewById(R.id.create_masked_kalp_layout)).setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        ((LinearLayout) findViewById(R.id.vm_kalp_mask_bar)).setVisibility(View.VISIBLE);
        this.maskResId = R.mipmap.vm_kalp_1;
        this.maskMode = 1;
        this.imageView = (ImageView) findViewById(R.id.picture);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle("");
        this.progressDialog.setMessage(getString(R.string.processing_image));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        // The first render starts before the mode buttons are looked up, which is harmless because
        // the thread uses neither button.
        renderMaskAsync();
        this.frameLayoutButton = (LinearLayout) findViewById(R.id.frame_layout);
        this.transparentLayoutButton = (LinearLayout) findViewById(R.id.transparent_layout);
        this.transparentLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        this.frameLayoutButton.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                NavUtils.navigateUpFromSameTask(ImageFrameActivity.this);
            }
        });
        VideoSelector.loadInterstitial(this, this.backAd);
    }

    @Override
    protected void onDestroy() {
        // A render finishing after this sees the null view and leaves it alone.
        this.imageView = null;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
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

    public void pictureMaskChanged(View button) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        button.startAnimation(fadeInAnimation);
        // the mask image shares its name with the button id, minus the "_button" suffix
        String maskName = button.getResources().getResourceName(button.getId()).replace("_button", "").replace("tr.com.ea.a.a.mm:id/", "");
        this.maskResId = getResources().getIdentifier(maskName, "mipmap", getPackageName());
        renderMaskAsync();
    }

    /**
     * Switches the visible mask bar without changing the mask or rendering. The name keeps its
     * package and type prefix, which getIdentifier accepts as a fully qualified name, so a button
     * id X_button looks up the id X_mask_bar.
     */
    public void pictureMaskFormatChanged(View button) {
        LinearLayout selectedButton = (LinearLayout) button.getParent();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        selectedButton.startAnimation(fadeInAnimation);
        String maskName = button.getResources().getResourceName(button.getId()).replace("_button", "");
        resetMaskBars();
        View maskBar = findViewById(getResources().getIdentifier(maskName + "_mask_bar", "id", getPackageName()));
        maskBar.setVisibility(View.VISIBLE);
        // The highlight goes on the button's parent layout, after resetMaskBars has cleared every
        // category.
        selectedButton.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
    }
}
