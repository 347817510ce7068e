/*
 * Shows device images from MediaStore in a grid and hands the chosen path or paths back through
 * static fields, not through the result Intent. loadPictures queries MediaStore, narrowed to a
 * folder when one is chosen in searchFolder, and keeps the cursor that the adapter and the click
 * listener both read by grid position. In single mode a tap stores selectedPath and finishes at
 * once; in multi mode each tap toggles a path in selectedPaths. Picks made through another app via
 * openOtherApps come back in onActivityResult and end the same way, through onClick.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melterix.util.MediaLoader;
import melterix.util.UriResolver;
import melterix.util.VideoSelector;

public class PictureSelectionActivity extends AppCompatActivity {
 
	/**
	 * Static so that callers can read it through getSelectedPath after this screen finishes.
	 */
	static String selectedPath;
	/**
	 * Static and shared across instances; onCreate clears it, and the adapter draws selection
	 * markers from it.
	 */
	static List<String> selectedPaths = new ArrayList<String>();
 
	GridView pictureGrid; 
	PictureAdapter pictureAdapter;
	/**
	 * Row count of the current cursor. The adapter reports it as its size, so it is set before
	 * notifyDataSetChanged.
	 */
	int pictureCount = 0;
	private ProgressDialog progressDialog;
	boolean multiSelection = false;
 	Toolbar toolbar;
 
 
	/**
	 * Empty means all folders; loadPictures treats null or empty as no folder filter.
	 */
	String currentFolder = "";
	/**
	 * -1 leaves no item checked in the folder dialog.
	 */
	int selectedFolderIndex = -1;
	String[] folderNames;
	Cursor cursor;
	TextView selectedCountText;
	
	public static String getSelectedPath() {
		return selectedPath;
	}

 
	/**
	 * Resolves each returned Uri to a file path, appends it to selectedPaths, then finishes
	 * through onClick.
	 */
	public void handleMultiResult(Intent data) {
    	List<Uri> selectedUris = VideoSelector.getSelectedUris(data);
    	
    	for (Uri uri : selectedUris) { 
			String path = UriResolver.getPath(this, uri); 
			selectedPaths.add(path);
		}
    	onClick(null);
	}

	/**
	 * Queries non-empty .jpg, .png and .jpeg images, newest _ID first. Any exception is swallowed,
	 * and in that case the grid may not be refreshed.
	 */
	public void loadPictures(String folderName) {
		try{ 
			ContentResolver cr = this.getContentResolver();
	    	String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
	        String selection = "(_data like '%.jpg' or _data like '%.png' or _data like '%.jpeg')  and _size > 0 ";
	        String[] selectionArgs = null;
	        
	    	if(folderName != null && folderName.length() > 0){
	        	selection = "_data like ? and (_data like '%.jpg' or _data like '%.png' or _data like '%.jpeg')  and _size > 0 ";
	        	// The folder must appear as a whole directory in the path. For example, Camera
	        	// gives %/Camera/% on a '/' separator, so a folder named MyCamera does not match.
	        	selectionArgs = new String[] {"%"+File.separator+folderName+File.separator+"%"};
	        }
	    	
	    	// Kept in a field because the adapter and the click listener read rows by position. The
	    	// one it replaces is closed here, the last one in onDestroy.
	    	Cursor oldCursor = cursor;
	    	cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media._ID + " DESC");
	    	if(oldCursor != null){
	    		oldCursor.close();
	    	}
	    	
	    	// A null cursor yields an empty grid.
	    	if(cursor == null){
	    		pictureCount = 0;
	    	}else{
	    		pictureCount = cursor.getCount();
	    	}
	    	 
	    	pictureAdapter.notifyDataSetChanged();
		}catch(Exception e){
			 
		} 
	}

	/**
	 * Uses only the first returned Uri. An empty list throws, which onActivityResult swallows, so
	 * the screen stays open.
	 */
	public void handleSingleResult(Intent data) {
		List<Uri> selectedUris = VideoSelector.getSelectedUris(data);
    	selectedPath = UriResolver.getPath(this, selectedUris.get(0));
    	onClick(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Request codes 0 and 4 match those sent by openOtherApps.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case 0:
					handleSingleResult(data);
					break;
				case 4:
					handleMultiResult(data);
					break;
				}
			}
		} catch (Exception e) {
		}
	}
	 
	/**
	 * Finishes with RESULT_OK and an empty Intent for any view, including the null passed by the
	 * result handlers. Callers get the selection from the static getters.
	 */
	public void onClick(View view){
		if(progressDialog != null){
			progressDialog.show();
		}
		
    	Intent resultIntent = new Intent(); 
  		setResult(Activity.RESULT_OK, resultIntent); 
  		if(progressDialog != null){
  			progressDialog.dismiss();
  		}
  		finish();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picture_selection_activity);
		// false gives a single pick with a 0/1 counter; true turns on toggling, and the counter is
		// shown out of 100.
		multiSelection = getIntent().getBooleanExtra("MULTI_SELECTION", false);
  
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		selectedCountText = toolbar.findViewById(R.id.selected_video_count);
		selectedCountText.setText(multiSelection ? "0/100":"0/1");

		// Both selection lists are static, so the last session's picks here and in
		// VideoSelectionActivity are cleared.
		selectedPaths.clear();
		
		boolean editMode = getIntent().getBooleanExtra("UPDATE_MODE", false);
		 
		VideoSelectionActivity.selectedPaths.clear();
		
		pictureGrid = findViewById(R.id.gridview);
	      
	    pictureAdapter = new PictureAdapter(this);
        pictureGrid.setAdapter(pictureAdapter);  
	    pictureGrid.setSmoothScrollbarEnabled(true);
		 
	    // The first load uses the empty folder, so every image is listed.
	    loadPictures(currentFolder);
	       
	    pictureGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) { 
				
				// The grid position maps straight to the cursor row because the adapter binds the
				// cursor in the same order and count.
				cursor.moveToPosition(pos);
				int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				
				String picturePath = cursor.getString(dataColumnIndex);

				// Single mode shows the marker and updates the counter, then finishes right away
				// through onClick.
				if(!multiSelection){
					selectedPath = picturePath;
					ImageView selectedImage = view.findViewById(R.id.secilmis);
					selectedImage.setVisibility(View.VISIBLE);
					
					selectedCountText.setText("1/1");
					
					onClick(view);
				}else{
					// Tapping again removes the path. For example, two picks and one untap leave
					// the counter at 1/100.
					if(selectedPaths.contains(picturePath)){
						selectedPaths.remove(picturePath);
						
						ImageView selectedImage = view.findViewById(R.id.secilmis);
						ImageView unselectedImage = view.findViewById(R.id.secilmemis);
						selectedImage.setVisibility(View.GONE);
						unselectedImage.setVisibility(View.VISIBLE);
						
					}else{
						selectedPaths.add(picturePath);
						
						ImageView selectedImage = view.findViewById(R.id.secilmis);
						ImageView unselectedImage = view.findViewById(R.id.secilmemis);
						selectedImage.setVisibility(View.VISIBLE); 
						unselectedImage.setVisibility(View.GONE); 
					}
					
					selectedCountText.setText(selectedPaths.size()+"/100");
				}
			}
        });
	    
	     
        
        // Created last; onClick checks it for null before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(""); 
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);  
	}

	@Override
	public void onDestroy(){
		// Closes the last cursor; loadPictures closes each earlier one as it replaces it.
		if(cursor != null){
			cursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Opens the system chooser for image apps. Request code 4 means multi and 0 means single, and
	 * onActivityResult dispatches on these codes.
	 */
	public void openOtherApps(View v){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if(multiSelection){
			startActivityForResult(Intent.createChooser(intent,this.getResources().getString(R.string.select_picture)), 4);
		}else{
			startActivityForResult(Intent.createChooser(intent,this.getResources().getString(R.string.select_picture)), 0);
		}
	}
	
 
	/**
	 * Lists the folder names gathered in MediaLoader.pictures. Choosing one reloads the grid
	 * filtered to that folder and keeps its index, so the dialog reopens with it checked.
	 */
	public void searchFolder(View v){
		
		Set<String> keySet = MediaLoader.pictures.keySet();
		folderNames = keySet.toArray(new String[keySet.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Picture Folder");
        builder.setSingleChoiceItems(folderNames, selectedFolderIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	selectedFolderIndex = which; 
            	currentFolder = folderNames[which];
            	
            	loadPictures(currentFolder);
            	dialog.dismiss();
            }
        }); 
        builder.show();
	}
	
	/**
	 * Binds each cell to the cursor row at its position and sets the markers from selectedPaths.
	 */
	public class PictureAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public PictureAdapter(Context context) {
        	inflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
        	return pictureCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) { 
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.picture_selection_grid_item, parent, false);
            }
            ImageView pictureView = (ImageView)convertView.findViewById(R.id.picture);
            ImageView selectedImage = convertView.findViewById(R.id.secilmis);
            ImageView unselectedImage = convertView.findViewById(R.id.secilmemis);
            
            // Each bound row shows the selected marker when its path is in the selection.
            String pictureDataStr = ""; 
            
            if(pictureView != null) {
            	 try {
            		// Any failure, such as a missing cursor, leaves the cell with its previous
            		// content.
            		cursor.moveToPosition(position);
            		 
            		int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            		
            		
            		pictureDataStr = cursor.getString(dataColumnIndex); 
            		
                    // The file: prefix makes Picasso load the path as a local file, and
                    // resize(400, 0) scales it to 400 pixels wide with the height kept in
                    // proportion.
                    RequestCreator request = Picasso.with(PictureSelectionActivity.this).load("file:"+pictureDataStr);
                    request.resize(400,0);
                    request.into(pictureView);
                    
                    unselectedImage.setVisibility(selectedPaths.contains(pictureDataStr) ? View.GONE : View.VISIBLE);
					selectedImage.setVisibility(selectedPaths.contains(pictureDataStr) ? View.VISIBLE : View.GONE);
                     
				} catch (Exception e) { }  
            }  
            
         
            return convertView;
        }
    }


	public static List<String> getSelectedPaths() { 
		return selectedPaths;
	}
}
