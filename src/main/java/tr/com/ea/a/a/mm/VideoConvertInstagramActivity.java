/*
 * Screen for turning the currently selected video into a padded output, with a preview frame and a
 * row of aspect-format choices. onCreate checks that a current path and media exist, starts
 * playback, saves the media thumbnail as a temp file, reloads it scaled into the preview, and sets
 * up the format rows, a banner and an interstitial ad. When processing is triggered, processVideo
 * runs VideoSelector.convertCurrent and then a blur-pad command at a fixed 640 by 640.
 * onProcessingStarted shows the interstitial if it has loaded. The format choice in
 * videoFormatChanged only changes which row is highlighted.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class VideoConvertInstagramActivity extends BaseVideoActivity {

  /**
   * Holds the thumbnail preview; it is released in onDestroy.
   */
  ImageView instagramImageView;
  /**
   * One row per format option, assigned only when a current video exists; videoFormatChanged
   * relies on all four being set.
   */
  LinearLayout scaleSquareLayout, scaleSquare43Layout, scale169Layout, scaleUltraWideLayout;

  @Override
  public VideoView getVideoView() {
    // This screen shows a still frame, not a VideoView, so none is returned.
    return null;
  }

  @Override
  protected boolean canStartProcessing() {
    // No selection or crop has to be made first; processing can always start.
    return true;
  }

  @Override
  public void processVideo() {
    // The progress starts at getVideoDuration()'s 100, as on VideoConvertNoCropActivity.
    processingDialog.setProgress(100);
    VideoSelector.convertCurrent(processingDialog, this);
    // The output is the 640 square that the preview shows (BitmapUtils.fitToSize).
    VideoCommands.blurPadVideo(this, processingDialog, this, getVideoDuration(), 640, 640);
  }

  @Override
  public int getVideoDuration() {
    // A constant that does not depend on the selected clip; processVideo passes it as the duration
    // argument.
    return 100;
  }

  @Override
  public void onProcessingStarted() {
    // The field stays null when onCreate redirected to the menu, and an ad still loading is
    // skipped, so processing goes on without it.
    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

      mInterstitialAd.show();
    }
  }

  InterstitialAd mInterstitialAd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Window features must be requested before setContentView, so this comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.video_convert_instagram_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // The support action bar is the toolbar set just above, so it is not null here.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Without a selected video and its info, the user is sent to the menu and this screen is
    // closed; none of the views or ads below are set up.
    if (FfmpegHelper.getCurrentPath() != null) {
      if (FfmpegHelper.getCurrentMedia() != null) {

        startPlayback(this, false, false, false);

        Bitmap backgroundBitmap = FfmpegHelper.getCurrentMedia().getThumbnail();

        // The frame is written to a file, kept as a temp file, and then reloaded from that Uri.
        String backgroundFullPathFileName = StorageUtils.saveBitmapAs(backgroundBitmap, "video_background.png", this);
        // Registering the file lets FfmpegHelper track it as a temp file.
        FfmpegHelper.addTempFile(backgroundFullPathFileName);

        Uri uri = Uri.fromFile(new File(backgroundFullPathFileName));

        instagramImageView = (ImageView) findViewById(R.id.image_instagram_view);

        try {
          // Reloads the saved file scaled and fits it for display; if loading or fitting throws,
          // the catch shows the raw thumbnail instead.
          backgroundBitmap = BitmapUtils.fitToSize(this, BitmapUtils.loadScaledBitmap(this, uri), true);

          instagramImageView.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
          instagramImageView.setImageBitmap(backgroundBitmap);
        }

        scaleSquareLayout = (LinearLayout) findViewById(R.id.scaleSquare);
        scaleSquare43Layout = (LinearLayout) findViewById(R.id.scaleSquare43);
        scale169Layout = (LinearLayout) findViewById(R.id.scale169);
        scaleUltraWideLayout = (LinearLayout) findViewById(R.id.scaleUltraWide);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);

        // Prepare the Interstitial Ad Before Loading
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        // The interstitial uses the unit id from the back_button_unit_id string resource.
        mInterstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        // Prepare an Interstitial Ad Listener
        mInterstitialAd.setAdListener(new AdListener() {
          // Closing the ad triggers nothing further.
          @Override
          public void onAdClosed() {
          }
        });

        // Load ads into Interstitial Ads
        VideoSelector.loadInterstitial(this, mInterstitialAd);

        try {
          // Logging is wrapped so an analytics failure cannot stop the screen from opening.
          Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoInstagram"));
        } catch (Exception x) {
        }
      } else {
        // Media info is missing although a path exists, so the user is sent to the menu.
        Intent anaMenu = new Intent(VideoConvertInstagramActivity.this, MenuActivity.class);
        startActivity(anaMenu);
        finish();
      }
    } else {
      // No current path at all, which gets the same redirect.
      Intent anaMenu = new Intent(VideoConvertInstagramActivity.this, MenuActivity.class);
      startActivity(anaMenu);
      finish();
    }
  }

  @Override
  protected void onDestroy() {

    // Drops the reference to the view that holds the preview bitmap.
    instagramImageView = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Defers fully to the base class, which handles the up button enabled in onCreate.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Takes the tapped button and fades in its parent row. For example, tapping scale169Button first
   * clears all four rows, then colours only scale169Layout.
   */
  public void videoFormatChanged(View view) {

    ((LinearLayout) view.getParent()).startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in));

    // Reset all format backgrounds
    scaleSquareLayout.setBackgroundColor(this.getResources().getColor(R.color.transparent_background));
    scaleSquare43Layout.setBackgroundColor(this.getResources().getColor(R.color.transparent_background));
    scale169Layout.setBackgroundColor(this.getResources().getColor(R.color.transparent_background));
    scaleUltraWideLayout.setBackgroundColor(this.getResources().getColor(R.color.transparent_background));

    // Highlight the selected format
    switch (view.getId()) {
      case R.id.scaleSquareButton:
        scaleSquareLayout.setBackgroundColor(this.getResources().getColor(R.color.proBackground));
        break;
      case R.id.scaleSquare43Button:
        scaleSquare43Layout.setBackgroundColor(this.getResources().getColor(R.color.proBackground));
        break;
      case R.id.scale169Button:
        scale169Layout.setBackgroundColor(this.getResources().getColor(R.color.proBackground));
        break;
      case R.id.scaleUltraWideButton:
        scaleUltraWideLayout.setBackgroundColor(this.getResources().getColor(R.color.proBackground));
        break;
    }
  }
}
