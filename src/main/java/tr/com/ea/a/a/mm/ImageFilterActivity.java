/*
 * Lets the user pick one of nineteen image filters from a horizontal strip and tune it with a
 * slider, showing the result on a large preview. createFilter builds each filter and also
 * highlights and centres the matching strip entry. applyFilterAsync then applies the filter to the
 * shared ImageState singleton on a background thread and puts the processed bitmap on screen
 * afterward. Picking an entry and moving the slider both use that path; the slider only changes
 * the level of the current filter. OK saves the state and opens the editor, while back and up may
 * first show an interstitial ad whose close handler does the navigation.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.filter.ColorBalance;
import app.filter.ColorTint;
import app.filter.ColorTone;
import app.filter.Flip;
import app.filter.Gamma;
import app.filter.GaussianBlur;
import app.filter.Grayscale;
import app.filter.ImageFilter;
import app.filter.Invert;
import app.filter.Posterize;
import app.filter.RoundedCrop;
import app.filter.Tint;

import melterix.util.BitmapUtils;
import melterix.util.ImageState;
import melterix.util.VideoSelector;

public class ImageFilterActivity extends AppCompatActivity {
    /**
     * Sets the order in which loadPreviews builds the strip previews; every id here needs a case
     * in createFilter, because loadPreviews calls apply directly on what createFilter returns.
     */
    public static final Integer[] commandIds = new Integer[]{R.id.gaussianBlurCommand, R.id.grayscaleCommand, R.id.tintCommand, R.id.blackFrameCommand, R.id.colorBoostCommandRed, R.id.colorBoostCommandGreen, R.id.colorBoostCommandBlue, R.id.colorFilterCommand1, R.id.colorFilterCommand2, R.id.colorFilterCommand3, R.id.colorFilterCommand4, R.id.decreaseColorDepthCommand, R.id.gammaCorrectionCommand, R.id.invertColorCommand, R.id.mirrorCommand, R.id.sepiaCommand1, R.id.sepiaCommand2, R.id.sepiaCommand3, R.id.sepiaCommand4};
    InterstitialAd backAd;
    private ImageState imageProcessor;
    private ImageView imageView;
    private ProgressDialog progressDialog;
    private View selectedLayout;
    private View selectedView;
    private SeekBar slider;
    private View previousLayout;
    /**
     * The filter the slider adjusts and applyFilterAsync applies; it is replaced on each strip
     * selection and is null until the first one.
     */
    private ImageFilter currentFilter;
    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            // Programmatic setProgress calls, such as the reset to 50 in createFilter, arrive with
            // fromUser false and so never start a filter run.
            return fromUser && seekBar.getId() == ImageFilterActivity.this.slider.getId();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSliderChange(seekBar, fromUser) && ImageFilterActivity.this.currentFilter != null) {
                // a level of zero is not allowed, use the smallest one instead
                if (progress == 0) {
                    progress = 1;
                }
                // Each move with a filter selected starts a new background run, so several runs
                // can be in flight at once.
                ImageFilterActivity.this.currentFilter.setLevel(progress);
                ImageFilterActivity.this.applyFilterAsync();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Shows the modal dialog on the UI thread, applies currentFilter to the shared ImageState on a
     * new thread, then posts the display step back to the UI thread. With no filter selected the
     * apply step is skipped, but the processed bitmap is still shown and the dialog dismissed.
     */
    private void applyFilterAsync() {
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ImageFilterActivity.this.currentFilter != null) {
                    // Locking on the activity keeps overlapping runs from this screen from
                    // applying filters to ImageState at the same time, so each apply finishes
                    // before the next one starts.
                    synchronized (ImageFilterActivity.this) {
                        ImageState.getInstance().applyFilter(ImageFilterActivity.this.currentFilter);
                    }
                }
                ImageFilterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the activity may be gone by the time the filter is done; onDestroy has
                        // then dismissed the dialog, and nothing is left to show
                        if (ImageFilterActivity.this.isDestroyed() || ImageFilterActivity.this.imageView == null || ImageFilterActivity.this.progressDialog == null) {
                            return;
                        }
                        ImageFilterActivity.this.imageView.setImageBitmap(ImageFilterActivity.this.imageProcessor.getProcessedBitmap());
                        ImageFilterActivity.this.progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns a new filter for a strip command id, and as side effects moves the slider back to 50
     * and highlights the id's layout. Calling it for previews therefore moves the highlight too.
     * An id with no case returns null and highlights nothing. Constructor arguments are fixed per
     * command; the level only changes later through setLevel when the user drags the slider.
     */
    private ImageFilter createFilter(int commandId) {
        ImageFilter filter = null;
        this.slider.setProgress(50);
        switch (commandId) {
            case R.id.blackFrameCommand:
                highlightOption(R.id.blackFrameLayout);
                filter = new RoundedCrop();
                break;
            case R.id.colorBoostCommandBlue:
                highlightOption(R.id.colorBoostBlueLayout);
                filter = new ColorTint(-16776961);
                break;
            case R.id.colorBoostCommandGreen:
                highlightOption(R.id.colorBoostGreenLayout);
                filter = new ColorTint(-16711936);
                break;
            case R.id.colorBoostCommandRed:
                highlightOption(R.id.colorBoostRedLayout);
                filter = new ColorTint(-65536);
                break;
            case R.id.colorFilterCommand1:
                highlightOption(R.id.colorFilter1Layout);
                filter = new ColorBalance(1.1d, 0.7d, 0.7d);
                break;
            case R.id.colorFilterCommand2:
                highlightOption(R.id.colorFilter2Layout);
                filter = new ColorBalance(0.7d, 1.1d, 0.7d);
                break;
            case R.id.colorFilterCommand3:
                highlightOption(R.id.colorFilter3Layout);
                filter = new ColorBalance(0.7d, 0.7d, 1.1d);
                break;
            case R.id.colorFilterCommand4:
                highlightOption(R.id.colorFilter4Layout);
                filter = new ColorBalance(1.3d, 1.1d, 0.8d);
                break;
            case R.id.decreaseColorDepthCommand:
                highlightOption(R.id.decreaseColorDepthLayout);
                filter = new Posterize(128);
                break;
            case R.id.gammaCorrectionCommand:
                highlightOption(R.id.gammaCorrectionLayout);
                filter = new Gamma(0.6d, 0.5d, 0.7d);
                break;
            case R.id.gaussianBlurCommand:
                highlightOption(R.id.gaussianBlurLayout);
                filter = new GaussianBlur();
                break;
            case R.id.grayscaleCommand:
                highlightOption(R.id.grayscaleLayout);
                filter = new Grayscale();
                break;
            case R.id.invertColorCommand:
                highlightOption(R.id.invertColorLayout);
                filter = new Invert();
                break;
            case R.id.mirrorCommand:
                highlightOption(R.id.mirrorLayout);
                filter = new Flip();
                break;
            case R.id.sepiaCommand1:
                highlightOption(R.id.sepia1Layout);
                filter = new ColorTone(2.0d, 1.0d, 0.0d, 20);
                break;
            case R.id.sepiaCommand2:
                highlightOption(R.id.sepia2Layout);
                filter = new ColorTone(2.0d, 2.0d, 0.0d, 20);
                break;
            case R.id.sepiaCommand3:
                highlightOption(R.id.sepia3Layout);
                filter = new ColorTone(1.62d, 0.78d, 1.21d, 20);
                break;
            case R.id.sepiaCommand4:
                highlightOption(R.id.sepia4Layout);
                filter = new ColorTone(1.62d, 1.28d, 1.01d, 45);
                break;
            case R.id.tintCommand:
                highlightOption(R.id.tintLayout);
                filter = new Tint(0);
                break;
        }
        return filter;
    }

    /**
     * Caches the singleton and views, builds the non-cancelable indeterminate dialog that
     * applyFilterAsync shows and hides, and attaches the slider listener before filling the strip.
     */
    private void initViews() {
        this.imageProcessor = ImageState.getInstance();
        this.imageView = (ImageView) findViewById(R.id.image_view);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle("");
        this.progressDialog.setMessage(getString(R.string.processing_image));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.slider = (SeekBar) findViewById(R.id.slider);
        this.slider.setOnSeekBarChangeListener(this.sliderListener);
        loadPreviews();
    }

    private void loadPreviews() {
        this.imageView.setImageBitmap(this.imageProcessor.getOriginalBitmap());
        // each command button shows a small preview of its filter
        Bitmap originalImage = BitmapUtils.resizeBitmap(this.imageProcessor.getOriginalBitmap(), 96, 96, false);
        for (int commandId : commandIds) {
            ImageView iv = (ImageView) findViewById(commandId);
            iv.setImageBitmap(createFilter(commandId).apply(originalImage));
        }
        // After the loop the highlight sits on the last id's layout. This click makes
        // colorFilterCommand4 the starting selection, moves the highlight to it and runs it on the
        // full image.
        onClick(findViewById(R.id.colorFilterCommand4));
    }

    /**
     * Gives the chosen layout the selected border and the layout from the previous call the
     * unselected border, then scrolls the strip so the chosen layout sits in the middle of the
     * screen.
     */
    private void highlightOption(int layoutId) {
        this.selectedLayout = findViewById(layoutId);
        this.selectedLayout.setBackgroundResource(R.drawable.selectedborder);
        if (this.previousLayout != null) {
            this.previousLayout.setBackgroundResource(R.drawable.unselectedborder);
        }
        this.previousLayout = this.selectedLayout;
        // scroll so that the selected option is centered on screen
        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.bottom_options);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The target x is the layout's left edge minus half the screen width it leaves unfilled.
        // For a 1080 px screen and a 200 px layout at x 2000, that is 2000 - (880 / 2) = 1560.
        hsv.smoothScrollTo(this.selectedLayout.getLeft() - ((size.x - this.selectedLayout.getWidth()) / 2), this.selectedLayout.getTop());
    }

    private void openEditor() {
        // The current ImageState is saved before the editor activity is started.
        this.imageProcessor.saveImage(this, null);
        startActivity(new Intent(this, ImageEditorActivity.class));
    }

    @Override
    public void onBackPressed() {
        // With a loaded ad, navigation is left to the ad's onAdClosed listener set in onCreate.
        if (this.backAd == null || !this.backAd.isLoaded()) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            this.backAd.show();
        }
    }

    /**
     * Click handler for the strip and the OK button. Any id other than ok_button is taken as a
     * filter command, and the new filter replaces the old one. The slider jumps back to 50, but
     * the new filter's level is only set once the user moves the slider.
     */
    public void onClick(View v) {
        this.selectedView = v;
        switch (v.getId()) {
            case R.id.ok_button:
                openEditor();
                return;
            default:
                this.currentFilter = createFilter(this.selectedView.getId());
                applyFilterAsync();
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so these two calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_filter_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without an original bitmap there is nothing to filter, so the screen goes back to the
        // menu and closes, and the rest of setup is skipped.
        // backAd then stays null, which onBackPressed and onOptionsItemSelected allow for.
        if (ImageState.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        initViews();
        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        // Its close listener performs the up navigation that onBackPressed and the home item hand
        // over to the ad while it is shown.
        this.backAd = new InterstitialAd(getApplicationContext());
        this.backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                NavUtils.navigateUpFromSameTask(ImageFilterActivity.this);
            }
        });
        VideoSelector.loadInterstitial(this, this.backAd);
    }

    @Override
    protected void onDestroy() {
        // Cleared so that a filter thread finishing after destruction sees a null view and leaves
        // it alone. The dialog such a thread showed is dismissed here, so its window goes too.
        this.imageView = null;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or this one while backAd is null or not loaded, gets the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (this.backAd == null || !this.backAd.isLoaded()) {
            return super.onOptionsItemSelected(item);
        }
        // Returning true consumes the item; navigation happens when the ad is closed.
        this.backAd.show();
        return true;
    }
}
