/*
 * Lets the user scrub the current video in whole seconds, shows the frame at the chosen second,
 * and on OK saves that frame and opens the image editor. onCreate requires a current path, media
 * and frame retriever; otherwise it goes to the menu. The retriever is initialised after the views
 * are set up and released both before saving and on destroy.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import melterix.util.FfmpegHelper;
import melterix.util.ImageState;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;

public class VideoImageCaptureActivity extends AppCompatActivity {
	
	/**
	 * Starts as the thumbnail and is replaced on each user seek; this bitmap is what saveAndEdit
	 * stores.
	 */
	Bitmap currentFrame;
	int selectedSecond;
	private ImageView previewView;
	private SeekBar slider;
	private TextView secondLabel;

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

	    @Override
	    public void onProgressChanged(SeekBar seekBar,
	            int progress, boolean fromUser) {
	    	// Ignores programmatic changes such as setProgress(0) in initViews.
	    	if(fromUser){
	    		try {
	    			selectedSecond = progress;
		    		// Slider positions are whole seconds, and getFrame receives them times
		    		// 1,000,000; for example, 5 becomes 5,000,000.
		    		currentFrame = FfmpegHelper.getCurrentMedia().getFrame(progress*1000L*1000);
		    		previewView.setImageBitmap(currentFrame);
		    		secondLabel.setText(TimeFormat.formatDuration(progress));
	    		} catch (Exception e) {}
	    	}
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }
	};

	private void initViews(){
		previewView = (ImageView)findViewById(R.id.video_image_capture_view);
		slider = (SeekBar)findViewById(R.id.slider);
		slider.setOnSeekBarChangeListener(seekListener);

		secondLabel = (TextView)findViewById(R.id.slider_second);
		// The duration is divided by 1000 to give whole seconds, dropping the fraction. For
		// example, 65,400 gives a maximum of 65, so the last partial second cannot be chosen.
		slider.setMax((int)(FfmpegHelper.getCurrentMedia().getDuration(false)/1000L));
		slider.setProgress(0);
		secondLabel.setText(TimeFormat.formatDuration(0));
		currentFrame = FfmpegHelper.getCurrentMedia().getThumbnail();
		previewView.setImageBitmap(currentFrame);
	}

	private void saveAndEdit(){
		try {
			// Releases the media before saving. Any failure in releasing, saving or starting the
			// image editor sends the user to the menu instead.
			FfmpegHelper.getCurrentMedia().release();
			ImageState.getInstance().saveImage(this, currentFrame);
			Intent intent = new Intent(this, ImageEditorActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				saveAndEdit();
				break;
		}
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.video_image_capture_activity);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Unlike onResume, this check also requires a frame retriever, since seeking depends on
		// it.
		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null
        	|| FfmpegHelper.getCurrentMedia().getFrameRetriever() == null){
	    	Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();

			return;
        }

        initViews();

        // Called after initViews, which has already read the thumbnail and duration.
        FfmpegHelper.getCurrentMedia().initRetriever();

		// show banner
		VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
	}

	@Override
	protected void onDestroy() {
		previewView = null;
		super.onDestroy();
		try {
			// Released even if saveAndEdit already did so; any exception, including missing media,
			// is ignored.
			FfmpegHelper.getCurrentMedia().release();
		} catch (Exception ignored) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redirects to the menu when media is missing but, unlike onCreate, does not finish this
		// screen.
		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null){
	    	Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);

			return;
		}
	}
}
