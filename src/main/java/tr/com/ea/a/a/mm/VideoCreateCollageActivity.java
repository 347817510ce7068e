/*
 * Builds a collage video from the clips in FfmpegHelper's shared media list, which this screen
 * edits and passes on to the sibling screens it opens. It shows up to 28 thumbnail slots; tapping
 * a filled slot removes that clip, and the add button opens VideoSelectionActivity under request
 * code 9, which refreshes the slots on success. For processing, processVideo converts every clip,
 * builds a collage bitmap from their thumbnails, saves it as a temp file and hands its path to
 * VideoCommands.collageVideo. Back and home show a loaded interstitial before leaving, and the
 * adShowing flag lets an ad shown at processing start close without leaving the screen.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class VideoCreateCollageActivity extends BaseVideoActivity {

    /**
     * Add-button image scaled to 300x300 once in onCreate and set on the newVideo view by each
     * refreshPictures call; released in onDestroy.
     */
    private Bitmap addButtonBitmap;

    boolean adShowing = false;
    InterstitialAd interstitialAd;

    @Override
    public int getVideoDuration() {
        // Base progress units for the processing dialog: 300 plus 100 per input path, so 4 paths
        // give 700. processVideo's last fixed step, 300 plus n times 100, equals this value.
        return 300 + FfmpegHelper.getInputPaths().size() * 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    public void newVideoClicked(View view) {
        openVideoSelection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 9 is the one openVideoSelection uses; only a successful result redraws the
            // slots from the updated media list.
            case 9:
                if (resultCode == RESULT_OK)
                    refreshPictures();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A ready ad is shown, and its onAdClosed navigates up because adShowing is false here;
        // otherwise the screen navigates up at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else
            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onProcessingStarted() {
        // Dialog max adds getTotalDurationWithGaps over all media, times 100, to the base: with 3
        // input paths and a total of 20, the max is 600 + 2000 = 2600.
        processingDialog.setMax(getVideoDuration() + FfmpegHelper.getTotalDurationWithGaps(FfmpegHelper.getMediaCount(), 1) * 100);

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // While this flag is set, the listener's onAdClosed() clears it and skips
            // navigateUpFromSameTask. Only the first callback after this point is absorbed this way.
            adShowing = true;
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // Clips are converted before their thumbnails are gathered, in list order, for the
        // collage.
        VideoSelector.convertAll(processingDialog, this);

        List<Bitmap> images = new ArrayList<>();

        for (int i = 0; i < FfmpegHelper.getMediaCount(); i++) {
            images.add(FfmpegHelper.getMedia(i).getThumbnail());
        }

        processingDialog.setProgress(200 + FfmpegHelper.getInputPaths().size() * 100);

        // The collage is saved as video_background.png and registered as a temp file; the same
        // path is then passed to collageVideo as the background.
        String filePath = StorageUtils.saveBitmapAs(BitmapUtils.makeCollage(this, images), "video_background.png", this);

        FfmpegHelper.addTempFile(filePath);

        processingDialog.setProgress(300 + FfmpegHelper.getInputPaths().size() * 100);
        VideoCommands.collageVideo(this, processingDialog, this, filePath, getVideoDuration());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this and the fullscreen
        // flags come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_collage_activity);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        addButtonBitmap = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ekle_butonu_kucuk), 300, 300, false);

        startPlayback(this, false, false, false);

        // The media list is pruned through removeInvalid before the first draw, so slots reflect
        // only the entries that remain.
        FfmpegHelper.removeInvalid();

        refreshPictures();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A set flag means the ad was shown from onProcessingStarted: it is cleared and
                // the user stays. Otherwise the ad came from back or home, so closing it navigates
                // up.
                if (adShowing)
                    adShowing = false;
                else
                    androidx.core.app.NavUtils.navigateUpFromSameTask(VideoCreateCollageActivity.this);
            }
        });

        VideoSelector.loadInterstitial(this, interstitialAd);
    }

    @Override
    protected void onDestroy() {
        addButtonBitmap = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // With a loaded ad, the event is consumed and navigation waits for onAdClosed; without
            // one, control falls through to default and the superclass handles home.
            case android.R.id.home:
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void removeVideo(View view) {
        String name = view.getResources().getResourceName(view.getId());
        // The slot index comes from the view's resource entry name after "picture", skipping its
        // seven letters: a name ending in picture12 gives 12. Taps on slots past the media count
        // change nothing.
        int index = Integer.parseInt(name.substring(name.indexOf("picture") + 7, name.length()));

        if (index < FfmpegHelper.getMediaCount()) {
            FfmpegHelper.removeMedia(index);
            refreshPictures();
        }
    }

    @Override
    protected boolean canStartProcessing() {
        // A collage needs at least two clips.
        return FfmpegHelper.getMediaCount() > 1;
    }

    private void refreshPictures() {
        // Slots picture0 to picture27 are found by name; the first mediaCount slots get thumbnails
        // and the rest a placeholder, so media past the 28th are not shown.
        for (int a = 0; a < 28; a++) {
            ImageView picture = (ImageView) findViewById(
                    getResources().getIdentifier("picture" + a, "id", getPackageName()));

            if (a < FfmpegHelper.getMediaCount())
                picture.setImageBitmap(FfmpegHelper.getMedia(a).getThumbnail());
            else
                picture.setImageResource(R.mipmap.ic_face_white_48dp);
        }

        ImageView newVideo = (ImageView) findViewById(R.id.newVideo);
        newVideo.setImageBitmap(addButtonBitmap);
        GridLayout gridLayout = (GridLayout) findViewById(R.id.video_grid_layout);
        gridLayout.invalidate();
    }

    private void openVideoSelection() {
        Intent intent = new Intent(this, VideoSelectionActivity.class);
        // Both extras are set to true; the result returns to onActivityResult under code 9.
        intent.putExtra("MULTI_SELECTION", true);
        intent.putExtra("UPDATE_MODE", true);
        startActivityForResult(intent, 9);
    }

    public void videoFormatChanged(View view) {
        LinearLayout layout = (LinearLayout) view.getParent();
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);
        layout.startAnimation(animation);
        Intent intent;

        // The target screen is chosen by button id; any other id returns after only the fade-in.
        switch (view.getId()) {
            case R.id.mosaic_button:
                intent = new Intent(this, VideoJoinMosaicActivity.class);
                break;
            case R.id.masked_button:
                intent = new Intent(this, VideoCreateFrameActivity.class);
                break;
            case R.id.bulk_button:
                intent = new Intent(this, VideoCreateMergeActivity.class);
                break;
            default:
                return;
        }

        startActivity(intent);
    }
}
