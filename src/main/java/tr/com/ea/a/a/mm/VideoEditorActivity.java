/*
 * Plays the current video on a loop and offers buttons that open tool screens, share it, show its
 * details, or answer a two-step rating prompt. The video comes from FfmpegHelper's current path,
 * either set earlier or taken from a send or view intent from another app. If no current media
 * exists, onCreate hands over to the menu and stops early, leaving player null. State outlives
 * this screen: the static openCount and showHints persist for the process, and the rating counter
 * lives in default shared preferences under MenuActivity.RATE_COUNTER_KEY. The player is paused
 * when a tool opens or on onPause, resumed in onResume, and released on back or destroy.
 */
package tr.com.ea.a.a.mm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import melterix.util.FfmpegHelper;
import melterix.util.UriResolver;
import melterix.util.VideoSelector;

public class VideoEditorActivity extends AppCompatActivity {

	private PlayerView playerView;
	/**
	 * Static, so it counts editor openings across instances in the process. The rating
	 * pre-question appears only from the second opening on.
	 */
	private static int openCount = 0;
	/**
	 * Two-step banner: preRateQuestion is asked first, and its yes button reveals rateQuestion.
	 */
	LinearLayout rateQuestion, preRateQuestion;
	AlertDialog rateDialog, infoDialog;
	HorizontalScrollView bottomScroll;
	/**
	 * Static, so the scroll hint plays only on the first editor opening in the process.
	 */
	private static boolean showHints = true;
	/**
	 * Built by prepareShare in onCreate; shareVideo relies on it being set.
	 */
	Intent shareIntent;
	/**
	 * Stays null when onCreate redirects to the menu.
	 */
	SimpleExoPlayer player;

	
	private void openCapture(){
		openActivity(VideoImageCaptureActivity.class);
	}
	
	private void openGifConvert() {
		openActivity(VideoConvertGifActivity.class);
	}
	
	private void openConvertNoCrop() {
		openActivity(VideoConvertNoCropActivity.class);
	}
	
	private void openCrop() {
		openActivity(VideoCropActivity.class);
	}

	private void openMp4Convert() {
		openActivity(VideoToMp4Activity.class);
	}

	private void openMute() {
		openActivity(VideoMuteActivity.class);
	}

	private void openResize() {
		openActivity(VideoResizeActivity.class);
	}

	private void openReverse() {
		openActivity(VideoReverseActivity.class);
	}

	private void openRotate() {
		openActivity(VideoRotateActivity.class);
	}
	
	/**
	 * Pauses the player before leaving; it is kept, so the video plays again when the user comes
	 * back. onBackPressed and onDestroy release it.
	 */
	private void openActivity(Class<?> cls){
		if(player != null) player.setPlayWhenReady(false);
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	private void prepareShare(Uri outputUri){
		shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Created By #Melterix");
		shareIntent.setType("video/*");
	}

	private void openSpeed() {
		openActivity(VideoSpeedActivity.class);
	}

	private void openSticker() {
		openActivity(VideoStickerActivity.class);
	}

	/**
	 * Opens the same sticker screen as openSticker.
	 */
	private void openText() {
		openActivity(VideoStickerActivity.class);
	}

	private void openTrim() {
		openActivity(VideoTrimActivity.class);
	}

	
	/**
	 * Hides the pre-question, stores a negative counter, and then offers the feedback dialog built
	 * in onCreate.
	 */
	public void declinePreRate(){
		preRateQuestion.setVisibility(View.GONE);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Any value not above zero fails the > 0 check in onCreate, so the pre-question stays
		// hidden on later openings.
		editor.putInt(MenuActivity.RATE_COUNTER_KEY, -10);
		// commit writes synchronously, so the value is stored before the dialog appears.
		editor.commit();
		if(rateDialog != null)
			rateDialog.show();
	}
	
	/**
	 * Hides the rating question and stores -2, which also keeps the pre-question hidden later.
	 */
	public void declineRate(){
		rateQuestion.setVisibility(View.GONE);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(MenuActivity.RATE_COUNTER_KEY, -2);
		editor.commit();
	}
	
	/**
	 * Stores -1, then opens the store page for this package.
	 */
	public void rateApp(){
		rateQuestion.setVisibility(View.GONE);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(MenuActivity.RATE_COUNTER_KEY, -1);
		editor.commit();
		Context con = getApplicationContext();
        final String appName = con.getPackageName();
        try 
        {
            // Tries the store app's market scheme first.
            Intent r = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
            startActivity(r);

        } catch (ActivityNotFoundException anfe) {
           Intent r = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
           startActivity(r);
        }
	}
	
	public void shareVideo(){
		// A chooser is shown each time, so no default app is picked silently.
		startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK){
				switch(requestCode){
					// Request code 2 comes from the folder menu item. On success a new editor
					// instance starts and runs onCreate again, including the media check. Any
					// exception here is ignored.
					case 2:
						Intent intent = new Intent(this, VideoEditorActivity.class);
						startActivity(intent);
						break;
				};
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		// Releases the player and navigates to this screen's parent; the default back behaviour is
		// not invoked.
		if(player != null) player.release();
		NavUtils.navigateUpFromSameTask(VideoEditorActivity.this);
	}
	
	public void onClick(View v) {
		// Dispatches by view id. Unknown ids fall through to default and do nothing.
		switch (v.getId()) {
			case R.id.text_button:
					openText();
					break;
	            case R.id.sticker_button:
	            	openSticker();
	                break;
	            case R.id.trim_button:
					openTrim();
					break;
	            case R.id.rotate_button:
					openRotate();
					break;
	            case R.id.reverse_button:
					openReverse();
					break; 
	            case R.id.pre_rate_question_yes:
	            	// Answering yes only swaps banners; nothing is written to preferences until
	            	// the second question is answered.
	            	preRateQuestion.setVisibility(View.GONE);
        			rateQuestion.setVisibility(View.VISIBLE);
	            	break;
	            case R.id.pre_rate_question_no:
	            	declinePreRate();
	            	break;
	            case R.id.rate_question_yes:
	            	rateApp();
	            	break;
	            case R.id.rate_question_no:
	            	declineRate();
	            	break;
	            case R.id.capture_button:
	            	openCapture();
	            	break;
	            case R.id.resize_button:
					openResize();
					break;
	            case R.id.mute_button:
					openMute();
					break;
	            case R.id.convert_video_nocrop_button:
	            	openConvertNoCrop();
	            	break; 
	            case R.id.crop_button:
	            	openCrop();
	                break;
	            case R.id.speed_button:
					openSpeed();
					break;
	            case R.id.mp4_button:
					openMp4Convert();
					break;
	            case R.id.convert_gif_button:
	            	openGifConvert();
	            	break;	
				case R.id.video_share_button:
					shareVideo();
					break;
	            default:
	            	break;
	        }
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so these calls precede
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.video_editor_activity);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//picking media from other apps
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only send and view intents carry media in. Other starts rely on a current path already
		// set.
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				// Send intents carry the stream extra; otherwise the intent data URI is tried.
				Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (videoUri != null) {
				// Resolution errors are ignored, leaving any earlier current path in place for the
				// check below.
				try {
					String filePath = UriResolver.getPath(this, videoUri);
					FfmpegHelper.setCurrentPath(filePath);
				} catch (Exception e) {
				}
			} else {
				videoUri = intent.getData();
				if(videoUri != null){
					try {
						String filePath = UriResolver.getPath(this, videoUri);
						FfmpegHelper.setCurrentPath(filePath);
					} catch (Exception e) {
					}
				}
			}
		}
		// Without media the menu opens, this screen is closed and the rest of onCreate is
		// skipped, leaving player null. That is why the later handlers null-check it.
		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null){
			Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();
			return;
		}
		// The same URI feeds both playback and sharing.
		final Uri mediaUri = Uri.fromFile(new File(FfmpegHelper.getCurrentPath()));

		//Video player
		player = ExoPlayerFactory.newSimpleInstance(this);
		playerView = (PlayerView) findViewById(R.id.video_view);
		playerView.setPlayer(player);
		DefaultDataSourceFactory vdsf = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Melterix"));
		ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(vdsf).createMediaSource(mediaUri);
		// Auto-play together with REPEAT_MODE_ALL makes the video start on its own and loop;
		// prepare begins loading.
		player.setPlayWhenReady(true);
		player.setRepeatMode(Player.REPEAT_MODE_ALL);
		player.prepare(videoSource);

		// count editor openings for the rate prompt
		openCount++;

		// allow sharing file:// URIs on Android 7+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				// The StrictMode method is looked up by name at runtime. If the lookup or call
				// fails, the trace is printed and setup continues.
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        prepareShare(mediaUri);

        // rate the app
		rateQuestion = (LinearLayout)findViewById(R.id.rate_question);
		preRateQuestion = (LinearLayout)findViewById(R.id.pre_rate_question);
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// The default of 1 counts as positive when no value has been stored. For example, the
			// first opening has openCount 1 and hides the question; the second has 2 and shows it
			// if the counter is still positive.
			if (sharedPref.getInt(MenuActivity.RATE_COUNTER_KEY, 1) > 0 && openCount > 1)
				preRateQuestion.setVisibility(View.VISIBLE);
			else
				preRateQuestion.setVisibility(View.GONE);
		} catch (Exception e) {

		}

		// show banner
		VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The media description is built once here; later changes are not reflected until the
		// editor opens again.
		builder.setMessage(FfmpegHelper.getCurrentMedia().describe(this));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				infoDialog.dismiss();
			}
		});
		infoDialog = builder.create();

		AlertDialog.Builder rateBuilder = new AlertDialog.Builder(this);
		rateBuilder.setMessage(R.string.feedback_question);
		rateBuilder.setPositiveButton(R.string.rate_question_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				rateDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:feedback@mail.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug));
				intent.putExtra(Intent.EXTRA_TEXT, "");
				// The mail screen starts only if some app can handle mailto, so a missing mail app
				// does not throw.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
		rateBuilder.setNegativeButton(R.string.rate_question_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				rateDialog.dismiss();
			}
		});
		rateDialog = rateBuilder.create();
		//navigation tips
		bottomScroll = (HorizontalScrollView) findViewById(R.id.bottom_options);
		bottomScroll.setSmoothScrollingEnabled(true);
		//scroll tip
		if(showHints) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// After one second the bar scrolls right to hint at more options.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bottomScroll.arrowScroll(View.FOCUS_RIGHT);

						}
					});
				}
			})).start();
			//scroll tip back
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This second thread, started alongside the first, scrolls back after two
						// seconds, one second after the first scroll.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bottomScroll.arrowScroll(View.FOCUS_LEFT);

						}
					});
				}
			})).start();
			// Cleared at once, not after the threads finish, so later openings skip the hint.
			showHints = false;
		}

        // hide the MP4 conversion option for MP4 files
        LinearLayout mp4Option = (LinearLayout)findViewById(R.id.convert_to_mp4);
        // The extension check ignores case, so a name ending in .MP4 also hides the conversion
        // option.
        if(FfmpegHelper.getCurrentPath().toLowerCase().endsWith(".mp4")) {
        	mp4Option.setVisibility(View.GONE);
        } else {
        	mp4Option.setVisibility(View.VISIBLE);
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editor_generic_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Guarded because player is null when onCreate redirected.
		if(player != null) player.release();
		super.onDestroy();
	}

	/**
	 * The video plays only while the editor is in front; pausing here also stops it when a tool
	 * screen or another editor opens.
	 */
	@Override
	protected void onPause() {
		if(player != null) player.setPlayWhenReady(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes playback whenever the editor returns to the front, including after a tool screen
		// closes.
		if(player != null) player.setPlayWhenReady(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.folder:
			Intent intent = new Intent(this, VideoSelectionActivity.class);
			// Asks for a single video; the result returns under request code 2 to
			// onActivityResult.
			intent.putExtra("MULTI_SELECTION", false);
			startActivityForResult(intent, 2);
			break;
		case R.id.info:
			infoDialog.show();
			break;
		}
		return  super.onOptionsItemSelected(item);
	}
}
