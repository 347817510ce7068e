/*
 * Lets the user mark a region on the current video's thumbnail and crops the video to it. onCreate
 * closes the screen to the menu when FfmpegHelper has no current path or media; otherwise it loads
 * the thumbnail into the CropImageView. processVideo maps the region from view pixels to video
 * pixels, clamps it inside the frame and makes the size even before VideoCommands.cropVideo runs.
 * One interstitial ad serves both the start of processing and the back button, and adShown tells
 * onAdClosed which of the two showed it.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.InterstitialAd;

import melterix.util.CropImageView;
import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoCropActivity extends BaseVideoActivity {
	private CropImageView cropImageView;
	InterstitialAd interstitialAd;
	boolean adShown = false;
	
	@Override
	public int getVideoDuration() {
		// Progress budget passed to cropVideo; processVideo marks the first 100 of it before
		// converting.
		return 200;
	}

	@Override
	public VideoView getVideoView() {
		return null;
	}

	@Override
	public void onProcessingStarted() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
			adShown = true;
		}
	}

	@Override
	public void processVideo() {
		// cropImageView is null when onCreate returned early or after onDestroy; in any of these
		// cases the user goes to the menu and nothing is cropped.
		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null || cropImageView == null){
			startActivity(new Intent(this, MenuActivity.class));
			return;
		}			
		
		processingDialog.setProgress(100);
		
		VideoSelector.convertCurrent(processingDialog, this);

		float widthRatio, heightRatio;

		// if image width and height are swapped due to rotation, fix it.
		if (FfmpegHelper.getCurrentMedia().getRotation() == 90
				|| FfmpegHelper.getCurrentMedia().getRotation() == 270
				|| FfmpegHelper.getCurrentMedia().getRotation() == -90) {
			// For example, a 1920x1080 video at 90 degrees shown in a 540x960 view gives 1080 /
			// 540 = 2.0 and 1920 / 960 = 2.0.
			widthRatio = (float) FfmpegHelper.getCurrentMedia().getHeight()
					/ cropImageView.getWidth();
			heightRatio = (float) FfmpegHelper.getCurrentMedia().getWidth()
					/ cropImageView.getHeight();
		} else {
			widthRatio = (float) FfmpegHelper.getCurrentMedia().getWidth()
					/ cropImageView.getWidth();
			heightRatio = (float) FfmpegHelper.getCurrentMedia().getHeight()
					/ cropImageView.getHeight();
		}

		// The casts truncate toward zero.
		int x = (int) (cropImageView.getRoiX() * widthRatio);
		int y = (int) (cropImageView.getRoiY() * heightRatio);
		int width = (int) (cropImageView.getRoiWidth() * widthRatio);
		int height = (int) (cropImageView.getRoiHeight() * heightRatio);

		// keep the crop origin at least 2 pixels inside the frame
		x = x < 2 ? 2 : x;
		y = y < 2 ? 2 : y;
		
		// The region is shrunk so its far edge stays 2 pixels inside the frame: with a frame 1280
		// wide, x = 600 and width = 682 reach 1282, so width becomes 1280 - 600 - 2 = 678.
		if (FfmpegHelper.getCurrentMedia().getRotation() == 90
				|| FfmpegHelper.getCurrentMedia().getRotation() == 270
				|| FfmpegHelper.getCurrentMedia().getRotation() == -90) {
			width = width + x > FfmpegHelper.getCurrentMedia().getHeight() ? FfmpegHelper.getCurrentMedia().getHeight() - x - 2
					: width;
			height = height + y > FfmpegHelper.getCurrentMedia().getWidth() ? FfmpegHelper.getCurrentMedia().getWidth() - y - 2
					: height;
		} else {
			width = width + x > FfmpegHelper.getCurrentMedia().getWidth() ? FfmpegHelper.getCurrentMedia().getWidth() - x - 2
					: width;
			height = height + y > FfmpegHelper.getCurrentMedia().getHeight() ? FfmpegHelper.getCurrentMedia().getHeight() - y - 2
					: height;
		}
		
		// rounding for even numbers: the encoder needs an even width and height, whatever the
		// origin. For example, y = 3 and height = 499 give a height of 498.
		width = width % 2 == 1 ? width - 1 : width;
		height = height % 2 == 1 ? height - 1 : height;
		
		VideoCommands.cropVideo(this, width, height, x, y, processingDialog, this, getVideoDuration());		
	}


    @Override
    public void onBackPressed() {
        // A loaded ad is shown first, and because adShown is false here its close handler
        // navigates up; with no ad ready, navigation happens at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
        	androidx.core.app.NavUtils.navigateUpFromSameTask(this);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_crop_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// On this early return the screen is closed and cropImageView stays null.
		if( FfmpegHelper.getCurrentPath() == null 
			|| FfmpegHelper.getCurrentMedia() == null){
			startActivity(new Intent(VideoCropActivity.this, MenuActivity.class));
			finish();
			return;
		}
		
		cropImageView = (CropImageView) findViewById(R.id.image_view);
		
		// show the current media's thumbnail
		cropImageView.setImageBitmap(FfmpegHelper.getCurrentMedia().getThumbnail());
		
		startPlayback(this, false, false, false);
		
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){

			@Override
			public void onAdClosed() {
				// Closing the ad shown at processing start only resets the flag; any other close
				// came from the back button and leaves the screen.
				if(adShown){
					adShown = false;
				}
				else{
					androidx.core.app.NavUtils.navigateUpFromSameTask(VideoCropActivity.this);
				}
			}
		});
		VideoSelector.loadInterstitial(this, interstitialAd);
	}

	@Override
	public void onDestroy() {
		// With the view gone, a later processVideo call takes the menu path.
		cropImageView = null;
		super.onDestroy();
	}

}
