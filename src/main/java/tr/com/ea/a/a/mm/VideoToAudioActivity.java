/*
 * Extracts the audio of a chosen time range of the current video into a named file. It builds on
 * the trim screen's player and range seek bar, which supply minValue and maxValue. onCreate sends
 * the user to the menu when no current media exists, then sets up the player and fills the name
 * field with the video's file name without its extension. processVideo converts the current media
 * and passes the range start, range length and name to VideoCommands.extractAudioToFile. A blank
 * name is replaced with a timestamped "M_" name.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.billing.BillingActivity;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class VideoToAudioActivity extends VideoTrimActivity2 {

    InterstitialAd interstitialAd;
    TextView nameField;

    @Override
    public int getVideoDuration() {
        // A fixed value of 200, used as the progress base passed to extractAudioToFile.
        return 200;
    }


    @Override
    public VideoView getVideoView() {
        // Returns null because playback uses the views that setupPlayer is given by id.
        return null;
    }

    @Override
    protected boolean canStartProcessing() {
        // The range must be non-empty; equal ends block processing.
        return maxValue > minValue;
    }

    @Override
    public void onProcessingStarted() {
        // For example, a range of 5 to 35 gives a maximum of 100 + 30 * 10 = 400.
        int maxProgress = 100 + (maxValue - minValue) * 10;
        processingDialog.setMax(maxProgress);
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        releaseStickers();
        VideoSelector.convertCurrent(processingDialog, this);
        String extractedName = nameField.getText().toString();
        // A name of only spaces counts as blank and gets a timestamped name instead.
        if(extractedName.trim().length() == 0) {
            extractedName = StorageUtils.timestampedName("M_");
        }
        // Passes the range start and its length, not its end.
        VideoCommands.extractAudioToFile(
                this,
                processingDialog,
                this,
                FfmpegHelper.getCurrentPath(),
                minValue,
                maxValue - minValue,
                getVideoDuration(),
                extractedName
        );
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_toaudio_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        // The last argument is this activity only when BillingActivity.isEntitled is true, and
        // null otherwise.
        setupPlayback(
                this,
                false,
                false,
                false,
                (BillingActivity.isEntitled(this) ? this : null)
        );
        setupPlayer(
                FfmpegHelper.getCurrentPath(),
                R.id.video_seek_bar,
                R.id.video_tomp3_view,
                R.id.playStart,
                R.id.play_slider,
                true
        );

        nameField = (TextView) findViewById(R.id.musicName);
        // The default name is the last path segment cut at its final dot; for example,
        // /sdcard/Movies/clip.mp4 gives clip.
        String[] pathTokens = FfmpegHelper.getCurrentPath().split(File.separator);
        String fileName = pathTokens[pathTokens.length - 1];
        String filenameWithoutExtension = fileName.substring(
                0,
                fileName.lastIndexOf(".")
        );
        nameField.setText(filenameWithoutExtension);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action hides the keyboard if it is showing and consumes the
                // event; other actions fall through.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId ==  EditorInfo.IME_ACTION_DONE)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    return true;
                }
                return false;
            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, adView);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
    }
}
