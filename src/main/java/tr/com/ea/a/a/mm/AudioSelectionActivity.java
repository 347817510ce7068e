/*
 * Shows MP3 and M4A files from the MediaStore external audio table in a grid, filtered by search
 * text and an optional folder name. The tapped file is handed to AudioEditorActivity through its
 * static setAudioSource before finishing with RESULT_OK. queryAudio is the only method that
 * replaces cursor and itemCount, and the adapter reads both, so each requery ends with
 * notifyDataSetChanged. searchQuery is static, so the last search survives into later instances.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melterix.util.MediaLoader;
import melterix.util.TimeFormat;

public class AudioSelectionActivity extends AppCompatActivity {
	AudioGridAdapter adapter;
    GridView gridView;
    /**
     * Mirrors the cursor's row count, and is 0 when the query returned no cursor. getCount reports
     * it.
     */
    int itemCount = 0;
    /**
     * Static, so a new selection screen starts filtered by the previous search.
     */
    public static String searchQuery = "";
    Cursor cursor;
    /**
     * A folder name chosen in searchFolder. Empty means no folder filter.
     */
    String folderFilter = "";
    String[] folderNames;
    /**
     * The checked entry in the folder dialog. -1 means none is checked.
     */
    int selectedFolderIndex = -1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_selection_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
             
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new AudioGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setSmoothScrollbarEnabled(true);
        
        // The first query runs with the static search text and no folder filter.
        queryAudio(folderFilter, searchQuery);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
			    	 	// The grid position equals the cursor row, because the adapter maps
			    	 	// position to row one to one.
			    	 	cursor.moveToPosition(position);
			    	 	int audioPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			    	 	String audioPath = cursor.getString(audioPathIndex);
			    	 	int audioDurationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
			    	 	long duration= cursor.getLong(audioDurationIndex);
			    		
			    		// Durations below 1 ms are passed as 1, e.g. 0 becomes 1.
			    		AudioEditorActivity.setAudioSource(audioPath, duration<1?1:duration);
			    		Intent intent = new Intent();
		                setResult(Activity.RESULT_OK, intent);
		                finish();
		            }
		        });

    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_audio_selection, menu);
	         
	    // Looked up in the activity's views after the menu has been inflated.
	    final SearchView searchView = (SearchView) findViewById(R.id.gif_search_view);
	    // The list starts filtered by the last search text, so the field shows that text.
	    searchView.setQuery(searchQuery, false);
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					// Only the stored text is cleared. The grid keeps its current rows until the
					// next query.
					searchQuery = "";
					return true;
				}
			});
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					// No requery here, because onQueryTextChange already ran one for this text.
					searchQuery = query;
					searchView.clearFocus();
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Each keystroke runs a new MediaStore query with the current folder filter.
					searchQuery = newText;
					queryAudio(folderFilter, searchQuery);
					return true;
				}
			});
	    return true;
	}
	
	@Override
	public void onDestroy() {
		// Closes the current cursor. Earlier ones were closed in queryAudio.
		if(cursor!=null) cursor.close();
		super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each filter is put in front of the selection, and the search argument is inserted at index
	 * 0, so argument order matches placeholder order. For example, folder "Music" and query "rock"
	 * give args ["%rock%", "%/Music/%"]. Rows need a duration over 1,000 ms and a size above 0. An
	 * exception leaves the previous cursor and count in place.
	 */
	private void queryAudio(String folderFilter,String query){
		try{
    		ContentResolver contentResolver = this.getContentResolver();
	        // The Video constants name the same "_data" and "duration" columns as the audio table.
	        String[] projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION  };
	        String selection = "(_data like '%.mp3' or _data like '%.m4a' ) and duration > 1000 and _size > 0";
	        List<String> selectionArgs = new ArrayList<String>();
	        if(folderFilter!=null && folderFilter.length()>0){
	        	selection = "_data like ? and "+selection;
	        	selectionArgs.add("%"+File.separator+folderFilter+File.separator+"%");
	        }
	        if(query!=null && query.length()>0){
	        	selection = "_data like ? and "+selection;
	        	// this placeholder now comes first in the selection
	        	selectionArgs.add(0, "%"+query+"%");
	        }
	        // The grid's previous cursor is closed once the new one has replaced it.
	        Cursor oldCursor = cursor;
	        cursor = contentResolver.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
	        		selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
	        		MediaStore.Video.Media._ID+" DESC");
	        if(oldCursor!=null) oldCursor.close();
	        if(cursor==null){
	        	itemCount = 0;
	        }else{
	        	itemCount = cursor.getCount();
	        }
	        adapter.notifyDataSetChanged();
		}catch(Exception e){
		}
	}
	
	 /**
	  * Has no own data and reads the outer cursor row by row. getItem returns null, so callers use
	  * the position.
	  */
	 public class AudioGridAdapter extends BaseAdapter {
	        private final LayoutInflater inflater;

	        public AudioGridAdapter(Context context) {
	            this.inflater = LayoutInflater.from(context);
	        }      

	        @Override
	        public int getCount() {
	            return  itemCount;
	        }

	        @Override
	        public Object getItem(int pos) {
	            return null;
	        }

	        @Override
	        public long getItemId(int pos) {
	              return pos;
	        }
            
	        @Override
	        public View getView(int position, View convertView, ViewGroup container) {
	            // Recycled rows keep their inflated layout and only get new text.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.audio_selection_grid_item, container,false);
	            }
		        
		        TextView audioName = (TextView)convertView.findViewById(R.id.audio_name);
		        TextView audioDuration = (TextView)convertView.findViewById(R.id.duration);

		        TextView folderName= (TextView)convertView.findViewById(R.id.folderName);

	  	         if(audioName!=null){
	            	 try {
	            		 cursor.moveToPosition(position);
	            		 int audioDurationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
					     // Duration is in milliseconds and is shown in whole seconds, e.g. 95,000
					     // becomes 95.
					     int duration= cursor.getInt(audioDurationIndex);
					     audioDuration.setText(TimeFormat.formatDuration(duration/1000));
		            	 int audioPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		            	 String audioPath= cursor.getString(audioPathIndex);
		            	 // For "/storage/Music/song.mp3", the last part "song.mp3" is the name and
		            	 // the one before it, "Music", is the folder.
		            	 String[] splits=audioPath.split(File.separator);
		            	 audioName.setText(splits[splits.length-1]);
		            	 folderName.setText(splits[splits.length-2]);
	            	
				} catch (Exception e) {

				}
	             }
	            return convertView;
	        }
	    }

	/**
	 * Offers the keys of MediaLoader.audios as folder names. Picking one stores its index and
	 * name, requeries with the current search, and closes the dialog.
	 */
	public void searchFolder(View v) {
		Set<String> set = MediaLoader.audios.keySet();
		folderNames = set.toArray(new String[set.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Music Folder");
		builder.setSingleChoiceItems(folderNames, selectedFolderIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedFolderIndex = which;
				folderFilter = folderNames[which];
				AudioSelectionActivity.this.queryAudio(folderFilter, searchQuery);
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
