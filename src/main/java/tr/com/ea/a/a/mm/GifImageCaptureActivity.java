/*
 * Shows one frame of a GIF at a time so the user can pick it as a still image. onCreate clears a
 * per-GIF temp directory and starts ffmpeg frame extraction into it, showing a blocking progress
 * dialog. When extraction ends, showCompletionNotification lists the frames into frameFiles and
 * resizes the slider, and the slider listener loads the chosen frame into previewView. The OK
 * button saves whatever bitmap the preview holds into ImageState and opens the image editor. The
 * temp directory is removed on finish and in onDestroy.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

import ffmpeg.process.ResultCallback;
import melterix.util.ImageState;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class GifImageCaptureActivity extends AppCompatActivity implements ResultCallback {
    /**
     * Stays null when onCreate leaves early because there is no GIF path; onResume and
     * finishEditing use that null to fall back to the menu.
     */
    private ImageView previewView;
    ProgressDialog progressDialog;
    String tempDir;
    /**
     * Sorted frame file names inside tempDir; a slider position is used directly as an index into
     * this array.
     */
    String[] frameFiles;
    private SeekBar slider;

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
            // Only user drags load a frame, so the programmatic setMax/setProgress calls in
            // onCreate load nothing.
            if (isFromUser) {
                // The max is set to frameFiles.length, so the slider can reach one past the last
                // index. With 12 frames, positions 0 to 11 load a frame and position 12 fails the
                // next check and leaves the preview unchanged.
                if (progress > frameFiles.length) {
                    progress =0;
                }
                if(frameFiles.length >0 && progress < frameFiles.length){
                    Picasso.with(GifImageCaptureActivity.this).load("file:" + tempDir + "/" + frameFiles[progress]).into(previewView);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Deletes only the files directly inside dirName; it does not recurse. With deleteDir false
     * the emptied directory is kept for reuse. If a subdirectory with content is present it
     * survives, and then the parent delete fails as well. Any exception is swallowed, so a missing
     * path or a failed delete never stops the caller.
     */
    private void deleteDirectory(String dirName, boolean deleteDir) {
        try {
            File tempDir = new File(dirName);
            if (tempDir.exists()) {
                File[] tempFiles = tempDir.listFiles();
                if (tempFiles != null) {
                    for (File temp : tempFiles) {
                        temp.delete();
                    }
                }
                if (deleteDir) {
                    tempDir.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    private void finishEditing() {
        // The temp frames are deleted before the bitmap is read; the decoded drawable already in
        // previewView is what gets saved.
        deleteDirectory(tempDir, true);
        Intent i=null;
        if (previewView == null) {
            i = new Intent(this, MenuActivity.class);
        } else {
            // Any failure here falls back to the menu. That includes an empty preview, which gives
            // a null drawable, and a drawable that is not a BitmapDrawable.
            try {
                BitmapDrawable drawable = (BitmapDrawable) previewView.getDrawable();
                Bitmap bmp = drawable.getBitmap();
                ImageState.getInstance().saveImage(this, bmp);
                i = new Intent(this, ImageEditorActivity.class);
            } catch (Exception e) {
                i = new Intent(this, MenuActivity.class);
            }
        }
        startActivity(i);
    }

    @Override
    public void onResetEvent() {

    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void updateProgress(int position) {

    }

    /**
     * Runs when frame extraction finishes. It sets the slider range to the real frame count and
     * shows the first frame. The names are sorted, so slider positions follow the frame order
     * (output001.png, output002.png, ...). ffmpeg reports the end on its own thread, so the work is
     * moved to the main thread, which the slider and Picasso need.
     */
    @Override
    public void showCompletionNotification(final String resultFilePath) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCompletionNotification(resultFilePath);
                }
            });
            return;
        }
        // A posted run can arrive after the activity is gone and onDestroy has already deleted the
        // temp directory; in that case it does nothing.
        if(isDestroyed()){
            return;
        }
        File f = new File(tempDir);
        if (f.exists()) {
            frameFiles = f.list();
            Arrays.sort(frameFiles);
            slider.setMax(frameFiles.length);
            if (frameFiles.length > 0) {
                Picasso.with(GifImageCaptureActivity.this).load("file:" + tempDir + "/" + frameFiles[0]).into(previewView);
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Extraction failed, so the user is sent back to the menu; this activity itself is not
     * finished here.
     */
    @Override
    public void showError(String error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    public void onStatusMessage(String statusMessage) {

    }

    public void onClick(View view) {

        // Only the OK button id is handled; any other view passed in is ignored.
        switch (view.getId()) {
            case R.id.ok_button:
                finishEditing();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_image_capture_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user; it is dismissed only when extraction
        // completes or fails, or in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Example: "/sdcard/cat.GIF" gives "cat", so the frames go into the pictures subdirectory
        // "v2mtemp_cat". The same GIF always reuses the same directory.
        String fname = new File(GifEditorActivity.getFilePath()).getName().replace(".gif", "").replace(".GIF", "");
        tempDir = StorageUtils.getPicturesSubdir(this, "v2mtemp_" + fname);
        // Clears frames left by an earlier run so the listing after extraction holds only this
        // GIF's frames.
        deleteDirectory(tempDir, false);
        VideoCommands.extractFrames(this, GifEditorActivity.getFilePath(), tempDir, null,this,0);

        previewView = (ImageView) findViewById(R.id.gif_image_capture_view);

        slider = (SeekBar) findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(sliderListener);

        // Placeholder range, used until the completion callback replaces it with the real frame
        // count.
        slider.setMax(10);
        slider.setProgress(0);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);
    }


    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // mid-extraction.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        deleteDirectory(tempDir, true);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GifEditorActivity.getFilePath() == null || previewView == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }
}
