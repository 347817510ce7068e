/*
 * Joins the current video with the audio chosen in AudioEditorActivity. onCreate returns to the
 * menu when there is no current path or media. Otherwise it shows the video thumbnail, the audio
 * name and length, and a hint saying which of the two will repeat, based on the two durations it
 * stores. processVideo sizes the progress dialog from the longer duration, converts the current
 * clip and calls VideoCommands.concatAudioVideo with AudioEditorActivity's audio path. A banner
 * and an interstitial ad are loaded, and the interstitial is shown when processing starts if it is
 * ready.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;

public class VideoPlusMusicActivity extends BaseVideoActivity {
    ImageView thumbnailView;
    InterstitialAd interstitialAd;
    /**
     * Read in onCreate and compared directly with audioDuration, so both are taken in the same
     * unit.
     */
    long videoDuration;
    /**
     * From AudioEditorActivity. onCreate divides the same value by 1000 to display it in seconds.
     */
    long audioDuration;



    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public int getVideoDuration() {
        // This fixed 100 is added to the dialog maximum and also passed to concatAudioVideo.
        return 100;
    }

    @Override
    public void onProcessingStarted() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        // ONE_MILI is 1, so the divisor is 10. For example, durations 30000 and 45000 give bgdur
        // 4500 and a maximum of 4600.
        long ONE_MILI = 1;
        long bgdur = Math.max(videoDuration, audioDuration) / (10 * ONE_MILI);
        processingDialog.setMax((int) (bgdur + getVideoDuration()));
        // Progress starts at 100 before conversion.
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        VideoCommands.concatAudioVideo(this, processingDialog, this, this.getVideoDuration(), AudioEditorActivity.getAudioPath());
    }

    @Override
    public void onBackPressed() {
        // Back navigates up to the parent activity rather than to the previous screen.
        NavUtils.navigateUpFromSameTask(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_plus_music_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // With no current path or media, opens the menu, closes and skips setup, so the durations
        // stay 0.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            Intent launchNewIntent = new Intent(this, MenuActivity.class);
            startActivity(launchNewIntent);
            finish();
            return;
        }

        thumbnailView = (ImageView) findViewById(R.id.text_image_view);
        thumbnailView.setImageBitmap(FfmpegHelper.getCurrentMedia().getThumbnail());
        startPlayback(this, false, false, false);
        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
        // Both durations are read after the early-return check, so they stay 0 when setup is
        // skipped.
        videoDuration = FfmpegHelper.getCurrentMedia().getDuration(false);
        audioDuration = AudioEditorActivity.getAudioDuration();
        TextView hintText = (TextView) findViewById(R.id.hintText);
        // A longer video picks the music-repeat hint; equal lengths or a longer audio pick the
        // video-repeat hint.
        hintText.setText(getString(videoDuration > audioDuration ? R.string.hint_music_will_repeat : R.string.hint_video_will_repeat));
        TextView textName = (TextView) findViewById(R.id.audioFileName);
        textName.setText(AudioEditorActivity.getAudioName());
        textName = (TextView) findViewById(R.id.audioSecond);
        // Whole seconds only, since long division drops the remainder. For example, 65999 is shown
        // as 65 seconds.
        textName.setText(TimeFormat.formatDuration((int) (AudioEditorActivity.getAudioDuration() / 1000)));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
