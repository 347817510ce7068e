/*
 * Plays one audio file in a loop, with a seek slider, 10-second skip buttons and buttons that
 * register the file as the default ringtone, notification or alarm sound, or share it, trim it or
 * pick another file. The source path, duration and name are static fields. AudioSelectionActivity
 * fills them through setAudioSource, or onCreate fills them from a send or view intent, and the
 * public getters expose them to other classes. onCreate builds the player, the three confirmation
 * dialogs and the share intent, and the click handlers rely on all of them. startPlayback and
 * pausePlayback are the only places that start or pause the player and update the button
 * highlight, and startPlayback also restarts the 100 ms progress loop.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import melterix.util.TimeFormat;
import melterix.util.UriResolver;
import melterix.util.VideoSelector;

public class AudioEditorActivity extends AppCompatActivity{
    /**
     * Static, so it keeps its value across instances within the process. onCreate sends the user
     * to MenuActivity when it is still null or blank.
     */
    private static String audioPath;
    /**
     * Milliseconds. AudioSelectionActivity passes at least 1, and onCreate overwrites it with the
     * prepared player's duration.
     */
    private static long audioDuration;
    /**
     * The file name of audioPath, set by setAudioSource or, for a file that arrives by share or
     * view intent, by onCreate.
     */
    private static String audioName;
    /**
     * Created in onCreate. It is released in onDestroy and onBackPressed, and before the trimmer
     * opens.
     */
    private MediaPlayer player;
	/**
	 * Built once in onCreate by prepareShareIntent and reused on every share.
	 */
	Intent shareIntent;
	
	 /**
	  * Created during construction on the UI thread, so the posted runnables run on that thread
	  * and may touch views.
	  */
	 private Handler handler = new Handler();
	 /**
	  * Reschedules itself every 100 ms only while the player is playing. Once playback pauses it
	  * stops posting, and startPlayback posts it again. Any exception, such as the player being
	  * released, silently ends the loop.
	  */
	 private Runnable progressUpdater = new Runnable() {
	        @Override
	        public void run() {
	            try{
	        	if (player.isPlaying()) {
	                SeekBar mediaSlider = (SeekBar) findViewById(R.id.media_slider);
	                mediaSlider.setProgress(player.getCurrentPosition());
	                TextView startPoint = (TextView) findViewById(R.id.mediaStartPoint);
	                // Position is in milliseconds and is shown in whole seconds, e.g. 75,400 ms
	                // becomes 75.
	                startPoint.setText(TimeFormat.formatDuration(player.getCurrentPosition()/1000));
	                handler.postDelayed(this, 100); //looop at each 100mls
	            }
	            }catch(Exception e){}
	        }
	    };	
	    
	    /**
	     * Built in onCreate. Each dialog is shown after its default sound is written, and its OK
	     * button only dismisses it.
	     */
	    AlertDialog ringtoneDialog;
	    AlertDialog alarmDialog;
	    AlertDialog notificationDialog;
	    
		/**
		 * Permission results are ignored. Write access for settings is instead requested through
		 * the system settings screen in the set*Sound methods.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		}
	    		    
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
		    
	    	// Window features must be requested before setContentView adds any content, so this
	    	// precedes the layout inflation below.
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.getWindow().setFlags(
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.audio_editor_activity);
	        
	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        
	        Intent intent = getIntent();
	        String action = intent.getAction();
	        String type = intent.getType();
	        // Only send or view intents with an audio MIME type replace the path. EXTRA_STREAM is
	        // tried first, then the intent's data URI. A resolution failure is swallowed, so
	        // audioPath keeps whatever static value it already had.
	        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
	            if (type != null) { 
	                if (type.startsWith("audio/")) {
	                    /* audio shared from another app or opened via a file manager */
	                    Uri audioUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	                    try{
	                    if (audioUri != null) {
	                        audioPath = UriResolver.getPath(this, audioUri);
	                    }else{
	                    	audioUri = intent.getData();
	                    	if(audioUri!=null){
	                    		audioPath = UriResolver.getPath(this, audioUri);
	                    	}
	                    }
	                    }catch(Exception e){}
	                    // Takes the text after the last separator, e.g. "/sdcard/Music/a.mp3"
	                    // gives "a.mp3". A path with no separator gives lastIndexOf -1, so the
	                    // whole path is used.
	                    if(audioPath!=null)
	                    	audioName = audioPath.substring(audioPath.lastIndexOf(File.separator)+1);
	                }
	            }
	        }
	        // Nothing to play. The menu opens and this activity finishes, and the return skips all
	        // setup below.
	        if(audioPath==null || audioPath.trim().length()==0){
	        	Intent myIntent = new Intent(this, MenuActivity.class);
	        	startActivity(myIntent);
	        	finish();
	            return;
	        }
	       
	        // MediaPlayer.create returns an already prepared player, or null if the source cannot
	        // be opened. The duration reads below are valid only because of that preparation.
	        player = MediaPlayer.create(this, Uri.parse(audioPath));
	        if(player==null){
				Intent myIntent = new Intent(this, MenuActivity.class);
				startActivity(myIntent);	            
				finish();
				return;
	        }
	        
	        // Each OK listener refers to its dialog field, which is assigned right after create,
	        // before any click can happen.
	        AlertDialog.Builder ringtoneBuilder = new AlertDialog.Builder(this);
	        ringtoneBuilder.setTitle(getString(R.string.ringtone)).setMessage(getString(R.string.default_ringtone_set));
	        ringtoneBuilder.setPositiveButton(R.string.ok,
	        		new DialogInterface.OnClickListener() {
	        	 public void onClick(DialogInterface dialog, int id) {
	        		  ringtoneDialog.dismiss();
	        		 }
	        	});
		     ringtoneDialog = ringtoneBuilder.create();
		    
		    
		     AlertDialog.Builder notificationBuilder = new AlertDialog.Builder(this);
	        notificationBuilder.setTitle(getString(R.string.notification)).setMessage(getString(R.string.default_notification_set));
	        notificationBuilder.setPositiveButton(R.string.ok,
	        		new DialogInterface.OnClickListener() {
	        	 public void onClick(DialogInterface dialog, int id) {
	        		  notificationDialog.dismiss();
	        		 }
	        	});
	        notificationDialog = notificationBuilder.create();
	        
	        AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(this);
	        alarmBuilder.setTitle(getString(R.string.alarm)).setMessage(getString(R.string.default_alarm_set));
	        alarmBuilder.setPositiveButton(R.string.ok,
	        		new DialogInterface.OnClickListener() {
	        	 public void onClick(DialogInterface dialog, int id) {
	        		 alarmDialog.dismiss();
	        		 }
	        	});
	       alarmDialog = alarmBuilder.create();
	       
	        
	        // Replaces any duration passed in with the one the player measured, in milliseconds.
	        audioDuration = player.getDuration();
	        
	        TextView mediaName = (TextView)findViewById(R.id.audio_name);
	        mediaName.setText(audioName);
	        
	        TextView mediaDuration = (TextView)findViewById(R.id.mediaDuration);
	        mediaDuration.setText(TimeFormat.formatDuration(player.getDuration()/1000));
	        
	        TextView startPoint = (TextView) findViewById(R.id.mediaStartPoint);
	        startPoint.setText(TimeFormat.formatDuration(0));
	        
	        SeekBar mediaSlider = (SeekBar) findViewById(R.id.media_slider);
	        // The slider's range is in milliseconds, matching the raw positions progressUpdater
	        // writes, e.g. a 180,000 ms track gives max 180,000.
	        mediaSlider.setMax(player.getDuration());
	        mediaSlider.setProgress(0);
	        // The slider only displays progress. The skip buttons are the way to seek.
	        mediaSlider.setClickable(false);
	        
	        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
	        // Starts from the beginning, and the completion listener below rewinds and restarts,
	        // so playback loops until paused.
	        player.seekTo(0);
	        startPlayback();
	        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            public void onCompletion(MediaPlayer mp) {
	            	mp.seekTo(0);
	            	mp.start();
	            }
	        });
	        
        	if(Build.VERSION.SDK_INT >= 24){// allow sharing the file:// uri below
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        	  }
	        
	        prepareShareIntent(Uri.fromFile(new File(audioPath)));
	    }
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    // Inflate the menu; this adds items to the action bar if it is present.
		    getMenuInflater().inflate(R.menu.menu_audio_editor, menu);
		    return true;
		    
		}
		 
		/**
		 * The player is null when onCreate returned early, hence the check.
		 */
		@Override
	    protected void onDestroy() {
			if(player!=null)
	            player.release();
	        super.onDestroy();
	    }
		 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				// Handle item selection
				if(item.getItemId()==R.id.folder){
					// Request code 3 is matched in onActivityResult, which restarts this editor
					// when a new file is chosen.
					Intent intent = new Intent(this, AudioSelectionActivity.class);
					startActivityForResult(intent, 3);
				}
		   // Other items, including the home/up arrow, fall through to the default handling.
		   return super.onOptionsItemSelected(item);
		}

		/**
		 * These three return the static source fields, which are null or 0 until a source has been
		 * set.
		 */
		public static String getAudioPath(){
		    	return audioPath;
		 }    
	    
	    public static long getAudioDuration(){
	    	return audioDuration;
	    }
	    
	    public static String getAudioName(){
	    	return audioName;
	    }

	    /**
	     * The song's media row before it is replaced, found with the delete's selection; null if
	     * it has none.
	     */
	    private Uri findSongRow(Uri table, String path) {
	    	Uri row = null;
	    	// Matches rows whose DATA column equals the exact absolute path, which is the same
	    	// selection the set*Sound methods use for the delete.
	    	Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
	    			MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
	    	if (cursor != null) {
	    		// With duplicate rows, only the first returned row is used, e.g. id 42 becomes the
	    		// table URI with "/42" appended.
	    		if (cursor.moveToFirst())
	    			row = ContentUris.withAppendedId(table, cursor.getLong(0));
	    		cursor.close();
	    	}
	    	return row;
	    }
	    
	    
	    
		/**
		 * On API 23+ without WRITE_SETTINGS, this only opens the app's settings page and the user
		 * must press the button again. Otherwise it builds a media row flagged as ringtone,
		 * notification, alarm and music, deletes every row for the path, inserts the new row and
		 * makes it the default alarm. Any exception is swallowed.
		 */
		private void setAlarmSound() {
	    	try{
	    		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:" + getPackageName()));
			        // Required because the settings screen is launched as its own task.
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
			    }else{
			        String path = getAudioPath();
			        File newF = new File(path);
			        ContentValues values = new ContentValues();
			        values.put(MediaStore.MediaColumns.DATA, newF.getAbsolutePath());
			        values.put(MediaStore.MediaColumns.TITLE, audioName);
			        // File.length returns 0 when the file does not exist.
			        values.put(MediaStore.MediaColumns.SIZE, newF.length());
			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			        values.put(MediaStore.Audio.Media.ARTIST, audioName);
			        // Reads the live player, so the player must not have been released.
			        values.put(MediaStore.Audio.Media.DURATION,player.getDuration());
			        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			        values.put(MediaStore.Audio.Media.IS_ALARM, true);
			        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
			        // Picks the internal or external audio table according to where the path lies.
			        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newF.getAbsolutePath());
			        Uri existingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_RINGTONE);
			        Uri existingAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_ALARM);
			        Uri existingNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_NOTIFICATION);
			        // Must run before the delete. Afterwards the old row id no longer exists and
			        // could not be compared with the current defaults.
			        Uri songUri = findSongRow(uri, newF.getAbsolutePath());
			        //Delete the existing Uri for the song file
			        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newF.getAbsolutePath()});
			        //Now insert this file as a new record and return its Uri
			        Uri newUri = getContentResolver().insert(uri, values);
			        //Set the new song as the default
			        RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_ALARM, newUri);
			        // The alarm default is always replaced. The other two defaults are rewritten
			        // only when they pointed at the song's row before it was replaced, so an
			        // unrelated ringtone or notification sound is left as it is.
			        if ((existingRingtoneUri != null) && existingRingtoneUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_RINGTONE, newUri);
			        }
			        if ((existingNotificationUri != null) && existingNotificationUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
			        }
			        // The dialog was built in onCreate. Playback resumes because onClick paused it
			        // before this call.
			        if(alarmDialog!=null)
			        	alarmDialog.show();
			        startPlayback();
			    }
			}catch (Exception e) {
			}		    
		}
	    
		/**
		 * Same steps as setAlarmSound, but the notification default is always replaced. The
		 * ringtone and alarm defaults change only if they pointed at the song's old row.
		 */
		private void setNotificationSound() {
	    	try{
	    		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:" + getPackageName()));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
			    }else{
			        String path = getAudioPath();
			        File newF = new File(path);
			        ContentValues values = new ContentValues();
			        values.put(MediaStore.MediaColumns.DATA, newF.getAbsolutePath());
			        values.put(MediaStore.MediaColumns.TITLE, audioName);
			        values.put(MediaStore.MediaColumns.SIZE, newF.length());
			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			        values.put(MediaStore.Audio.Media.ARTIST, audioName);
			        values.put(MediaStore.Audio.Media.DURATION,player.getDuration());
			        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			        values.put(MediaStore.Audio.Media.IS_ALARM, true);
			        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newF.getAbsolutePath());
			        Uri existingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_RINGTONE);
			        Uri existingAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_ALARM);
			        Uri existingNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_NOTIFICATION);
			        // Looked up before the delete, for the same reason as in setAlarmSound.
			        Uri songUri = findSongRow(uri, newF.getAbsolutePath());
			        //Delete the existing Uri for the song file
			        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newF.getAbsolutePath()});
			        //Now insert this file as a new record and return its Uri
			        Uri newUri = getContentResolver().insert(uri, values);
			        //Set the new song as the default
			        RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_NOTIFICATION, newUri);
			        if ((existingRingtoneUri != null) && existingRingtoneUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_RINGTONE, newUri);
			        }
			        if ((existingAlarmUri != null) && existingAlarmUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_ALARM, newUri);
			        }
			        if(notificationDialog!=null)
			        	notificationDialog.show();
			        startPlayback();
			    }
			}catch (Exception e) {
			}
		}

	    
		/**
		 * Same steps as setAlarmSound, but the ringtone default is always replaced. The alarm and
		 * notification defaults change only if they pointed at the song's old row.
		 */
		private void setRingtoneSound() {
	    	try{
	    		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:" + getPackageName()));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
			    }else{
			        String path = getAudioPath();
			        File newF = new File(path);
			        ContentValues values = new ContentValues();
			        values.put(MediaStore.MediaColumns.DATA, newF.getAbsolutePath());
			        values.put(MediaStore.MediaColumns.TITLE, audioName);
			        values.put(MediaStore.MediaColumns.SIZE, newF.length());
			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			        values.put(MediaStore.Audio.Media.ARTIST, audioName);
			        values.put(MediaStore.Audio.Media.DURATION,player.getDuration());
			        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			        values.put(MediaStore.Audio.Media.IS_ALARM, true);
			        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newF.getAbsolutePath());
			        Uri existingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_RINGTONE);
			        Uri existingAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_ALARM);
			        Uri existingNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_NOTIFICATION);
			       
			        // Looked up before the delete, for the same reason as in setAlarmSound.
			        Uri songUri = findSongRow(uri, newF.getAbsolutePath());
			        //Delete the existing Uri for the song file
			        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newF.getAbsolutePath()});
			        //Now insert this file as a new record and return its Uri
			        Uri newUri = getContentResolver().insert(uri, values);
			        //Set the new song as the default
			        RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_RINGTONE, newUri);
			        if ((existingAlarmUri != null) && existingAlarmUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_ALARM, newUri);
			        }
			        if ((existingNotificationUri != null) && existingNotificationUri.equals(songUri)) {
			            RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
			        }
			        if(ringtoneDialog!=null)
			        	ringtoneDialog.show();
			        startPlayback();
			    }
			}catch (Exception e) {
			}		    
		}
	    
	    /**
	     * Skips 10,000 ms forward, capped at the duration, and resumes playback. For example,
	     * 55,000 of 60,000 gives 65,000, which is clamped to 60,000.
	     */
	    private void fastForward() {
	    	try{
		    int position = player.getCurrentPosition() + 10000;
		      if (position > player.getDuration()) {
		    	  player.seekTo(player.getDuration());
		      } else {
		          player.seekTo(position);
		      }
	      startPlayback();
	     }catch (IllegalStateException e) {
	    }
	    }

	   /**
	    * Skips 10,000 ms back, floored at 0, and resumes playback. For example, 4,000 gives
	    * -6,000, which becomes 0.
	    */
	   private void rewind() {
	    try {
	      int position = player.getCurrentPosition() - 10000;
	      if (position < 0) {
	    	  player.seekTo(0);
	      } else {
	          player.seekTo(position);
	      }
	      startPlayback();
	    } catch (IllegalStateException e) {
	    }
	    }

	    
		 /**
		  * Starting and posting the updater only when not already playing keeps repeated calls
		  * from stacking several progress loops. The dimmed play button and full-opacity pause
		  * button mark the playing state.
		  */
		 private void startPlayback() {
		    try{
		    	if(player.isPlaying()==false){
		    		player.start();
			        handler.postDelayed(progressUpdater, 100);
		    	}
		        LinearLayout playButton = (LinearLayout) findViewById(R.id.play_button_layout);
		        playButton.setAlpha(0.5f);
		        LinearLayout pauseButton = (LinearLayout) findViewById(R.id.pause_button_layout);
		        pauseButton.setAlpha(1f);
		    }catch(Exception e){}
		 }
		 
		 /**
		  * Once paused, progressUpdater sees isPlaying false on its next tick and stops
		  * rescheduling.
		  */
		 private void pausePlayback() {
		    try{
		    	if(player.isPlaying()==true){
		    		player.pause();
		    	}
		        LinearLayout pauseButton = (LinearLayout) findViewById(R.id.pause_button_layout);
		        pauseButton.setAlpha(0.5f);
		        LinearLayout playButton = (LinearLayout) findViewById(R.id.play_button_layout);
		        playButton.setAlpha(1f);
		    }catch(Exception e){}
		 }

	    private void startActivityOf(Class<?> cls){
	            Intent myIntent = new Intent(this, cls);
	            startActivity(myIntent);
	        }
	    
	    /**
	     * Called before this activity starts. The path must be non-null, since substring runs on
	     * it. For example, "/sdcard/Music/b.m4a" sets the name "b.m4a".
	     */
	    public static void setAudioSource(String path, long duration){
	    	audioPath = path;
	    	audioDuration = duration;
	    	audioName = path.substring(path.lastIndexOf(File.separator)+1);
	    }
	    
	    /**
	     * The chooser receives the file as EXTRA_STREAM with a generic audio type and a fixed
	     * hashtag text.
	     */
	    private void prepareShareIntent(Uri uri) {
	    	shareIntent = new Intent();
	    	shareIntent.setAction(Intent.ACTION_SEND);
	    	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    	shareIntent.putExtra(Intent.EXTRA_TEXT, "#Melterix");
	        shareIntent.setType("audio/*");
		}

	    /**
	     * onClick releases the player before calling this.
	     */
	    private void openTrimmer() {
	        startActivityOf(AudioTrimActivity.class);
	    }

	    
	    /**
	     * Relies on shareIntent having been built in onCreate.
	     */
	    public void shareAudio() {
	    	startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	try{
		    super.onActivityResult(requestCode, resultCode, intent);
		    switch(requestCode) {
		        // RESULT_OK from the selection screen means it already called setAudioSource, so a
		        // new editor instance is started to pick up the new static fields, and this one
		        // stops playing and closes.
		        case (3) :if (resultCode == Activity.RESULT_OK) {
		        	pausePlayback();
		        	// The new instance reads the static fields that the selection screen set.
		        	startActivity(new Intent(this, AudioEditorActivity.class));
		        	finish();
		        }
		        break;
					default:
						break;
		    	}
	    	}catch(Exception e){
	    	}
		}
	    
	    @Override
	    public void onBackPressed() {
	    	// The player is released here, and navigation goes to the parent activity without
	    	// calling super.
	    	if(player != null)
	        	player.release();
	    	NavUtils.navigateUpFromSameTask(this);
	    }
	    
	    /**
	     * Every action other than play, skip and pause pauses playback first. The set*Sound
	     * methods call startPlayback again once they succeed.
	     */
	    public void onClick(View v) {
	        switch(v.getId()) {
	            case R.id.fast_rewind_button:
	            	rewind();
	                break;
	            case R.id.fast_forward_button:
	            	fastForward();
	                break;
	            case R.id.play_button:
	                startPlayback();
	                break;
	            case R.id.pause_button:
	            	pausePlayback();
	                break;
	            case R.id.ringtone_button:
	            	pausePlayback();
	            	setRingtoneSound();
	                break;
	            case R.id.notification_button:
	                pausePlayback();
	            	setNotificationSound();
	            	break;
	            case R.id.alarm_button:
	                pausePlayback();
	            	setAlarmSound();
	            	break;
	            case R.id.audio_share_button:
	            	pausePlayback();
	                shareAudio();
	                break;
	            // The player is released before the trimmer starts, so this screen no longer plays
	            // afterwards.
	            case R.id.trim_button:
	            	pausePlayback();
	            	player.release();
	                openTrimmer();
	                break;
	        }
	    }

}
