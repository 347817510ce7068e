package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import melterix.util.ImageState;
import melterix.util.VideoSelector;

/**
 * Hub screen for the picture in ImageState: shows it, opens the picture tools and shares its
 * saved file. Every picture tool saves through ImageState.saveImage and comes back here.
 */
public class ImageEditorActivity extends AppCompatActivity {

    /**
     * Set only when a picture exists; onCreate returns before this when there is none.
     */
    ImageView imageView;

    /**
     * The intent carries no extras; the picture travels through ImageState.
     */
    private void launchActivity(Class<?> c) {
        startActivity(new Intent(this, c));
    }

    /**
     * A picture opened straight from the menu has no saved file yet, so it is saved first.
     */
    public void shareImage() {
        // Saving first gives ImageState a path, which the share Uri below is built from.
        if (ImageState.getInstance().getPath() == null) {
            ImageState.getInstance().saveImage(this, ImageState.getInstance().getOriginalBitmap());
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ImageState.getInstance().getPath())));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Created By #Melterix");
        shareIntent.setType("image/*");
        // A chooser is shown on every share rather than reusing a remembered target.
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
    }

    @Override
    public void onBackPressed() {
        // Back navigates up to the parent screen instead of returning to the last tool.
        NavUtils.navigateUpFromSameTask(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_filter_button:
                launchActivity(ImageFilterActivity.class);
                break;
            case R.id.image_rotate_button:
                launchActivity(ImageRotateActivity.class);
                break;
            // Stickers and text share one screen.
            case R.id.image_sticker_button:
            case R.id.image_text_button:
                launchActivity(ImageStickerActivity.class);
                break;
            case R.id.image_frame_button:
                launchActivity(ImageFrameActivity.class);
                break;
            // The no-crop and crop screens each start a new ImageEditorActivity when the user
            // continues.
            case R.id.image_nocrop_button:
                launchActivity(ImageConvertNoCropActivity.class);
                break;
            case R.id.image_crop_button:
                launchActivity(ImageCropActivity.class);
                break;
            case R.id.image_share_button:
                shareImage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Same guard as the tool screens: without a picture the user is sent to MenuActivity and
        // setup is skipped.
        if (ImageState.getInstance().getOriginalBitmap() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        imageView = (ImageView) findViewById(R.id.image_editor_view);
        imageView.setImageBitmap(ImageState.getInstance().getOriginalBitmap());

        // allow sharing file:// URIs on Android 7+
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is looked up by name at runtime; if the lookup or the call fails, the
                // stack trace is printed and setup continues.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                // The receiver is null because the method is static.
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
    }
}
