/*
 * Trims the current media to a chosen range and runs the trim as one processing job. onCreate sets
 * up fullscreen, the toolbar, playback and the player in the base class, then loads an
 * interstitial ad and a banner. When processing starts, the progress dialog is sized from the
 * range and the interstitial is shown if it has loaded. processVideo then converts the current
 * media and trims from minValue for maxValue - minValue.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.billing.BillingActivity;
import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;

public class VideoTrimActivity extends VideoTrimActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		// The window feature and fullscreen flags come before super.onCreate and setContentView,
		// because Android needs window features requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_trim_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// Without a current path or media there is nothing to trim: the menu opens and this
		// screen closes. Control returns here before the player and ads are set up, so
		// interstitialAd stays null.
		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null){
			Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();
			return;
		}						
				
		// The activity passes itself as the last argument only when BillingActivity.isEntitled is
		// true; otherwise it passes null.
		setupPlayback(this, false, false, false, BillingActivity.isEntitled(this) ? this : null);
		
		setupPlayer(FfmpegHelper.getCurrentPath(), 
				R.id.video_seek_bar, 
				R.id.video_trim_view, 
				R.id.playStart,
				R.id.play_slider,
				true);
		
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
    	interstitialAd.setAdListener(new AdListener() {
    		@Override
    		public void onAdClosed() {}
        });
        
        VideoSelector.loadInterstitial(this, interstitialAd);
        
        //Show advertisement
    	VideoSelector.loadBanner(this, (AdView)findViewById(R.id.adView));
	}
	
	InterstitialAd interstitialAd;
				
	@Override
	public void onProcessingStarted(){		
		// The maximum grows with the selection. For example, minValue 10 and maxValue 40 give 30 *
		// 10 + 200 = 500.
		processingDialog.setMax((maxValue - minValue) * 10 + 200);
		if(interstitialAd != null && interstitialAd.isLoaded()){
			interstitialAd.show();
		}
	}
	
	@Override
	public void processVideo() {
		processingDialog.setProgress(100);
		releaseStickers();
		VideoSelector.convertCurrent(processingDialog, this);
    	// The trim starts at minValue and lasts maxValue - minValue. releaseStickers and
    	// convertCurrent run first, in that order.
    	VideoCommands.trimVideo(this, minValue, (maxValue - minValue), processingDialog, this, getVideoDuration());
	}
	
	@Override
	protected boolean canStartProcessing(){
		// A range of zero length or an inverted range is refused.
		return maxValue > minValue;
	}

	@Override
	public int getVideoDuration() {
		return 200;
	}

	@Override
	public VideoView getVideoView() {
		return null;
	}
}
