/*
 * Central editing screen for one GIF. Its static filePath and mediaFile are shared state that
 * other screens read through getFilePath and getMediaFile. filePath is set either by setFilePath
 * before launch or by resolving an incoming share or view intent in onCreate. onCreate loads the
 * GIF with Glide, reads its pixel size into mediaFile, prepares the share intent and the info and
 * feedback dialogs, and decides whether to show the rating prompt. Buttons in onClick open tool
 * activities that work on the same static path. A missing path sends the user to MenuActivity from
 * onCreate and onResume.
 */
package tr.com.ea.a.a.mm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import melterix.util.MediaFile;
import melterix.util.UriResolver;
import melterix.util.VideoSelector;

public class GifEditorActivity extends androidx.appcompat.app.AppCompatActivity {

    Intent shareIntent;
    /**
     * Static, so it outlives any one instance within the process. GifDownloadActivity sets it
     * before opening this screen, and tool screens read it.
     */
    private static String filePath;
    /**
     * Holds the path and pixel size of the current GIF and is rebuilt in each onCreate.
     */
    private static MediaFile mediaFile;

    ImageView imageView;

    /**
     * Counts onCreate runs in this process that had a usable path. The pre-rate prompt needs it
     * above 1.
     */
    private static int launchCount=0;
    LinearLayout rateQuestionLayout;
    LinearLayout preRateQuestionLayout;

    AlertDialog infoDialog;
    AlertDialog feedbackDialog;


    public static MediaFile getMediaFile() {
        return mediaFile;
    }


    public static String getFilePath() {
        return filePath;
    }

    private void openImageCapture() {
        launchActivity(GifImageCaptureActivity.class);
    }

    private void openCrop() {
        launchActivity(GifCropActivity.class);
    }

    private void openResize() {
        launchActivity(GifResizeActivity.class);
    }

    private void openRotate() {
        launchActivity(GifRotateActivity.class);
    }

    private void openConvertVideo() {
        launchActivity(GifConvertVideoActivity.class);
    }

    private void openReverse() {
        launchActivity(GifReverseActivity.class);
    }

    private void launchActivity(Class<?> c) {
        startActivity(new Intent(this, c));
    }

    public static void setImageInfo(MediaFile info) {
        mediaFile = info;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    private void createShareIntent(Uri uri) {

        // Built once in onCreate for the file loaded then. shareGif wraps it in a chooser.
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Created By #Melterix");
        shareIntent.setType("image/gif");
    }

    private void openSpeed() {
        launchActivity(GifSpeedActivity.class);
    }

    private void restartEditor() {
        // Starts a fresh editor instance on top, which reruns onCreate with the new static path
        // and counts another launch.
        startActivity(new Intent(this, GifEditorActivity.class));
    }

    private void openSticker() {
        launchActivity(GifStickerActivity.class);
    }

    private void openTextOverlay() {
        launchActivity(GifStickerActivity.class);
    }


    /**
     * First-step decline: hides the prompt, stores the counter and offers the feedback dialog.
     */
    public void onPreRateNo() {

        preRateQuestionLayout.setVisibility(View.GONE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Rate counter values are -10 after pre-rate no, -2 after rate no and -1 after rate yes.
        // Any value of 0 or less keeps the pre-rate prompt hidden, see onCreate.
        editor.putInt(MenuActivity.RATE_COUNTER_KEY, -10);
        editor.commit();

        if (feedbackDialog != null)
            feedbackDialog.show();

    }

    public void onRateNo() {
        rateQuestionLayout.setVisibility(View.GONE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(MenuActivity.RATE_COUNTER_KEY, -2);
        editor.commit();
    }

    public void onRateYes() {

        rateQuestionLayout.setVisibility(View.GONE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(MenuActivity.RATE_COUNTER_KEY, -1);
        editor.commit();
        String appPackageName = getApplicationContext().getPackageName();
        // The market: URI opens the store app. If no app handles it, ActivityNotFoundException
        // falls back to the web page of the same listing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void shareGif() {
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == RESULT_OK) {

                // 14 is the folder item's request code. After a new GIF is picked, the editor
                // restarts so it reloads the static path. Any exception here is swallowed.
                if (requestCode == 14) {
                    restartEditor();
                }

            }

        } catch (Exception ex) {
        }
    }


    @Override
    public void onBackPressed() {
        // Back always goes to the parent activity declared for this screen rather than to the
        // previous entry in the stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.gif_crop_button:
                openCrop();
                break;
            case R.id.gif_capture_button:
                openImageCapture();
                break;
            case R.id.gif_resize_button:
                openResize();
                break;
            // Both buttons open the same reverse screen.
            case R.id.reverse_button:
            case R.id.boomerang_button: {
                openReverse();
                break;
            }
            case R.id.gif_nocrop_button: {
                launchActivity(GifConvertNoCropActivity.class);
                break;
            }

            case R.id.gif_rotate_button:
                openRotate();
                break;


            case R.id.gif_to_video_button:
                openConvertVideo();
                break;

            case R.id.sticker_button:
                openSticker();
                break;

            case R.id.text_button:
                openTextOverlay();
                break;

            case R.id.speed_button:
                openSpeed();
                break;

            case R.id.gif_share_button:
                shareGif();
                break;

            case R.id.rate_question_yes:
                onRateYes();
                break;

            // Two-step prompt: agreeing to the pre-rate question swaps it for the rate question,
            // whose answers set the counter.
            case R.id.pre_rate_question_yes:
                preRateQuestionLayout.setVisibility(View.GONE);
                rateQuestionLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.pre_rate_question_no:
                onPreRateNo();
                break;

            case R.id.rate_question_no:
                onRateNo();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_editor_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Handles a GIF shared or viewed from another app. The URI is taken from EXTRA_STREAM,
        // else from the intent data, and resolved to a file path. Resolution errors are swallowed,
        // which leaves any earlier static path in place.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) &&
                type != null &&
                type.startsWith("image/")) {

            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            try {
                if (uri != null)
                    setFilePath(UriResolver.getPath(this, uri));
                else {
                    uri = intent.getData();
                    if (uri != null) {
                        setFilePath(UriResolver.getPath(this, uri));
                    }
                }

            } catch (Exception ex) {
            }

        }

        // launchCount rises only when a path is present. With none, onCreate returns before any
        // view is bound, so imageView stays null and onResume redirects as well.
        if (filePath == null || filePath.trim().length() == 0) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        else
          launchCount++;


        imageView = (ImageView) findViewById(R.id.gif_editor_view);
        DrawableImageViewTarget target = new DrawableImageViewTarget(imageView);
        Glide.with(this).load(filePath).into(target);


        // With inJustDecodeBounds set, only the size is read and decodeFile returns null, so
        // mediaFile gets a null bitmap. On a decode failure the width and height are -1.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(filePath, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;

        mediaFile = new MediaFile(filePath, width, height);
        mediaFile.setBitmap(bm);

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        createShareIntent(Uri.fromFile(new File(filePath)));

        rateQuestionLayout = (LinearLayout) findViewById(R.id.rate_question);
        preRateQuestionLayout = (LinearLayout) findViewById(R.id.pre_rate_question);

        // The counter defaults to 1 when unset. The pre-rate prompt shows only while the counter
        // is positive and from the second editor launch on, e.g. counter 1 with launchCount 2. The
        // answers stored in this class (-10, -2, -1) hide it.
        try {
            int rateCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt(MenuActivity.RATE_COUNTER_KEY, 1);
            if( rateCounter>0 && launchCount>1 )
                preRateQuestionLayout.setVisibility(View.VISIBLE);
            else
                preRateQuestionLayout.setVisibility(View.GONE);

        } catch (Exception ex) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The info text is built once, from mediaFile, at create time.
        builder.setMessage(mediaFile.getDetails(this));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                infoDialog.dismiss();
            }
        });
        infoDialog = builder.create();

        AlertDialog.Builder feedbackBuilder = new AlertDialog.Builder(this);
        feedbackBuilder.setMessage(R.string.feedback_question);
        feedbackBuilder.setPositiveButton(R.string.rate_question_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                feedbackDialog.dismiss();

                // A mail app is opened for a bug report only if one resolves the mailto intent, so
                // no ActivityNotFoundException is thrown.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + "feedback@app.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }


            }
        });
        feedbackBuilder.setNegativeButton(R.string.rate_question_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog = feedbackBuilder.create();

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editor_generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.folder: {
                // The result returns to onActivityResult under the same code 14.
                startActivityForResult(new Intent(this, GifSelectionActivity.class), 14);
                break;
            }

            case R.id.info: {

                if (infoDialog != null)
                    infoDialog.show();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Also catches an instance whose onCreate returned early, where imageView was never bound.
        if (filePath == null || filePath.trim().length() == 0 || imageView == null ) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }

    }



}
