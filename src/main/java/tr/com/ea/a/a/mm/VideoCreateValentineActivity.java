/*
 * Lets the user pick one picture and one video, shows both as previews, and starts processing only
 * when both are present. The picture comes from a gallery pick (request 0) and is loaded scaled
 * and cropped square; the video comes from a video pick (request 2), and its resolved path is
 * stored as media slot 0 in FfmpegHelper. refreshPreviews reads that shared slot and the picture
 * field after each pick and at creation. videoFormatChanged switches to another video screen.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.TimeFormat;
import melterix.util.UriResolver;

public class VideoCreateValentineActivity extends BaseVideoActivity {

	ImageView videoThumbnail, pictureThumbnail;
	Bitmap selectedBitmap = null;

	/**
	 * Request 0; its result becomes the square picture.
	 */
	private void openPictureChooser(){
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, 0);
	}
	
	private void openVideoChooser(){
		Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
		startActivityForResult(videoPickerIntent, 2);
	}
	
	/**
	 * Fills the previews from what is already chosen: media slot 0 of FfmpegHelper for the video,
	 * with its duration, and selectedBitmap for the picture; each change icon appears only once
	 * its side is set.
	 */
	private void refreshPreviews(){
		
		if(FfmpegHelper.getMediaCount() > 0 ){
			if(FfmpegHelper.getMedia(0) != null){
				videoThumbnail.setImageBitmap(FfmpegHelper.getMedia(0).getThumbnail());				
				((TextView)findViewById(R.id.secondTextView)).setText(TimeFormat.formatDuration(FfmpegHelper.getMedia(0).getDurationSeconds()));				
				((ImageView)findViewById(R.id.changeVideoIcon)).setVisibility(View.VISIBLE);
			}
		}
		
		if(selectedBitmap != null){
			pictureThumbnail.setImageBitmap(selectedBitmap);
			((ImageView)findViewById(R.id.changePictureIcon)).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public int getVideoDuration() {
		return 0;
	}

	@Override
	public VideoView getVideoView() {
		return null;
	}

	@Override
	public void onProcessingStarted() {
	}

	@Override
	public void processVideo() {
	}

	@Override
	protected boolean canStartProcessing() {

		// Both a video and a picture are needed; otherwise a toast explains and processing does
		// not start.
		if(FfmpegHelper.getMediaCount() >= 1 && selectedBitmap != null){
			return true;
		} else {
			Toast.makeText(this, getString(R.string.valentineValidation), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 0: // picture select					
			try {
				Uri imageUri = Uri.parse(intent.toUri(0));
				
				// The picture is loaded scaled and then cropped square; if loading throws an
				// IOException, the earlier picture and previews stay as they were.
				selectedBitmap = BitmapUtils.loadScaledBitmap(this, imageUri);
				selectedBitmap = BitmapUtils.cropSquare(selectedBitmap);
				
				refreshPreviews();
				
			} catch (IOException e) {
			}
			break;
		case 2: //video select
			UriResolver.getPath(this, Uri.parse(intent.toUri(0 )));
			// The resolved file path becomes media slot 0 and replaces any earlier video.
			String path = UriResolver.getPath(this, Uri.parse(intent.toUri(0 )));
			FfmpegHelper.setPath(0, path);
		
			refreshPreviews();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_create_valentine_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		startPlayback(this, false, false, false);
		// Invalid entries are removed before the first preview reads slot 0.
		FfmpegHelper.removeInvalid();

		videoThumbnail = (ImageView) findViewById(R.id.video);
		pictureThumbnail = (ImageView) findViewById(R.id.picture);

		videoThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideoChooser();				
			}
		});

		pictureThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPictureChooser();				
			}
		});
		
		// Initial settings
		selectedBitmap = null;
		refreshPreviews();
	}
	
	/**
	 * Fades the button row, then opens the screen that belongs to the pressed button; an unknown
	 * id gets the fade only.
	 */
	public void videoFormatChanged(View button) {

		LinearLayout buttonsParent = (LinearLayout) button.getParent();
		Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		buttonsParent.startAnimation(fade);

		Intent intent;
		switch (button.getId()) {
		case R.id.celebration_button:
			intent = new Intent(this, VideoCreateCollageActivity.class);
			break;
		case R.id.bulk_button:
			intent = new Intent(this, VideoCreateMergeActivity.class);
			break;
		case R.id.masked_button:
			intent = new Intent(this, VideoCreateFrameActivity.class);
			break;
		case R.id.mosaic_button:
			intent = new Intent(this, VideoJoinMosaicActivity.class);
			break;
		default:
			return;
		}

		startActivity(intent);
	}
}
