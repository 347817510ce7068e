/*
 * Lets the user lay image and text stickers over the shared original bitmap and then burns them
 * into it. A category button sets stickerFolder and loadStickerList fills the grid from that asset
 * folder. Tapping a grid cell, or getting a bitmap back from WriteTextDialog, wraps the bitmap in
 * a StickerView, which addSticker stacks over contentRoot and records in stickerViews.
 * stickerViews holds the draw order, with the latest added or selected sticker last, and
 * activeSticker is the one in edit mode. The OK button composites the stickers in list order onto
 * the image, saves it through ImageState and opens ImageEditorActivity.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.filter.Rotate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import melterix.util.BitmapUtils;
import melterix.util.ImageState;
import melterix.util.StickerData;
import melterix.util.StickerView;
import melterix.util.WriteTextDialog;

public class ImageStickerActivity extends AppCompatActivity implements WriteTextDialog.OnTextBitmapListener{

    ImageView previewImage;
    GridView stickerGrid; 
    StickerAdapter stickerAdapter;
    /**
     * Asset folder of the current category, set by onClick before loadStickerList; the adapter and
     * the item click handler both join it with assetNames to build asset paths.
     */
    String stickerFolder;
    /**
     * File names listed from stickerFolder; null until a category is chosen, which makes the
     * adapter report zero cells.
     */
    String[] assetNames;
    View stickerPanel;  
    WriteTextDialog textDialog; 
	/**
	 * Stickers in the order applyStickers draws them, so later entries end up on top of earlier
	 * ones in the saved image.
	 */
	private ArrayList<View> stickerViews; 
	private RelativeLayout contentRoot;
	/**
	 * The single sticker in edit mode; setActiveSticker and onTransformed switch off the previous
	 * one before replacing it.
	 */
	private StickerView activeSticker; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before content is set, so these calls come before
	    // setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_sticker_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        contentRoot = findViewById(R.id.sticker_content_root);
		stickerViews = new ArrayList<View>();
 
        
		// Without a loaded image there is nothing to decorate, so the user is sent to MenuActivity
		// and the rest of the setup is skipped, leaving previewImage, the grid and the panel
		// unset.
		if(ImageState.getInstance().getOriginalBitmap() == null){
        	Intent intent = new Intent(ImageStickerActivity.this, MenuActivity.class);
            startActivity(intent);
            return;
        }  
        previewImage = findViewById(R.id.image);
        previewImage.setImageBitmap(ImageState.getInstance().getOriginalBitmap());
		stickerGrid = findViewById(R.id.gridview);
        
	    stickerAdapter = new StickerAdapter(this);
        stickerGrid.setAdapter(stickerAdapter);  
	    stickerGrid.setSmoothScrollbarEnabled(true);
	    stickerGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View itemView, int position, long id) {
				try {
					// Builds the path from the same folder and position the adapter displayed; for
					// example, folder sticker2 and name a.png give sticker2/a.png.
					InputStream ims = getAssets().open(stickerFolder + "/" + assetNames[position]);
					Bitmap bitmap = BitmapFactory.decodeStream(ims);
					ims.close();  
					// The sticker is sized from contentRoot's current width and height, so the
					// layout must already have been measured.
					StickerView view = new StickerView(ImageStickerActivity.this, contentRoot.getWidth(), contentRoot.getHeight());
					view.setLocalImageResource(bitmap); 
					addSticker(view);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        });
        stickerPanel = findViewById(R.id.sticker_panel);
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	 	 
		// Frees each sticker's bitmap when the screen goes away; any exception is swallowed so it
		// does not escape onDestroy.
		try{
			if(stickerViews != null){
			 	for (View view : stickerViews) {
					if (view instanceof StickerView) {
						((StickerView)view).recycleBitmap();
					}
				}
			}
		 	 
			System.gc();
		}catch(Exception e){}
	}

	/**
	 * Hides the picker, wires the sticker's callbacks to the shared list and activeSticker, stacks
	 * it full-size over contentRoot, appends it to stickerViews and makes it the sticker being
	 * edited.
	 */
	private void addSticker(StickerView view){
		hideStickerPanel();
		view.setOperationListener(new StickerView.OperationListener() {
			@Override
			public void onDelete() {
				// Removing it from stickerViews also keeps applyStickers from drawing it.
				stickerViews.remove(view);
				contentRoot.removeView(view);
				view.recycleBitmap();
			}

			@Override
			public void onSelected(StickerView view) {
				// Moves the touched sticker to the end of the list so that it is composited last,
				// on top. For example, with [A, B, C], selecting A gives [B, C, A]; a sticker that
				// is already last is left in place.
				int index = stickerViews.indexOf(view);
				if (index == stickerViews.size() - 1) {
					return;
				}
				StickerView targetView = (StickerView) stickerViews.remove(index);
				stickerViews.add(stickerViews.size(), targetView);
			}
			
			@Override
			public void onTransformed(StickerView view) {
				// Moves edit mode to the sticker being transformed; null and the sticker that is
				// already active are ignored.
				if (view == activeSticker) {
					return;
				}
				if (view == null) {
					return;
				}
				if (activeSticker != null) {
					activeSticker.setInEdit(false);
				}
				activeSticker = view;
				activeSticker.setInEdit(true);	
			}
		});
		 
		// Each StickerView fills the whole content area, which matches the width and height it was
		// built with.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentRoot.addView(view, lp);
		stickerViews.add(view);
		
		setActiveSticker(view); 
	}
 
	private void hideStickerPanel(){
		stickerPanel.setVisibility(View.INVISIBLE);
	}
	
 
	private void setActiveSticker(StickerView stickerView){
		if (activeSticker != null) {
			activeSticker.setInEdit(false);
		}
		activeSticker = stickerView;
		activeSticker.setInEdit(true);		
	}
	
	
	/**
	 * Installs a fresh adapter so the grid rebuilds for the new names, then shows the panel. On an
	 * IOException the grid and panel stay as they were.
	 */
	private void loadStickerList() {
        try {
            assetNames = this.getAssets().list(stickerFolder);
            stickerGrid.setAdapter(new StickerAdapter(this));
            stickerPanel.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Called from the layout; the dialog hands its rendered text back through onTextBitmapReady.
     */
    public void insertTextMode(View view){
    	textDialog = new WriteTextDialog(this, this);
	  	textDialog.show();
    }


	/**
	 * Text stickers take the same addSticker path as image stickers, loaded through
	 * setTextResource instead.
	 */
	@Override
	public void onTextBitmapReady(Bitmap bitmap) {
		StickerView view = new StickerView(this, contentRoot.getWidth(), contentRoot.getHeight());
		view.setTextResource(bitmap);
		addSticker(view);
	}
	 
	@Override
	public void onBackPressed() {
		// Back closes an open sticker panel first and only leaves the screen when the panel is
		// hidden.
		if(stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE){
			hideStickerPanel();
		}else{
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Layout click handler. Each of the five category buttons selects the asset folder of the same
	 * name and lists it, OK composites the stickers, and the close button hides the panel.
	 */
	public void onClick(View view){ 
        if(view.getId() == R.id.sticker1) {
            stickerFolder = "sticker1";
            loadStickerList();
        } else if(view.getId() == R.id.sticker2) {
            stickerFolder = "sticker2";
            loadStickerList();
        } else if(view.getId() == R.id.sticker3) {
            stickerFolder = "sticker3";
            loadStickerList();
        } else if(view.getId() == R.id.sticker4) {
            stickerFolder = "sticker4";
            loadStickerList();
        } else if(view.getId() == R.id.sticker5) {
            stickerFolder = "sticker5";
            loadStickerList();
        } else if(view.getId() == R.id.ok_button){
        	applyStickers();
        }else if(view.getId() == R.id.sticker_panel_close){
			hideStickerPanel();
		}
    }
     
	/**
	 * bmp is replaced by a new composite after each sticker, so each StickerData is measured
	 * against the current result and later stickers land on top. With no stickers, the original
	 * bitmap is saved unchanged.
	 */
	private void applyStickers(){
		{
	 		Bitmap bmp = ImageState.getInstance().getOriginalBitmap();
	 
	 		for (View view : stickerViews) {
				if (view instanceof StickerView) {
					StickerData data = new StickerData(bmp.getWidth(), bmp.getHeight(), (StickerView)view);
					
					bmp = renderSticker(bmp, data, (StickerView)view);
				}
			}
			 
	 		Intent resultIntent = new Intent(this, ImageEditorActivity.class);
	 		ImageState.getInstance().saveImage(this, bmp);
	 		startActivity(resultIntent);
		}
	}
	
	/**
	 * Draws one sticker onto a mutable ARGB_8888 copy of bmp. The sticker bitmap is scaled to the
	 * size held in data and then rotated; bmp itself is not drawn on.
	 */
	public static Bitmap renderSticker(Bitmap bmp, StickerData data, StickerView view) {
        Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Bitmap resizedBitmap = BitmapUtils.resizeBitmap(view.getBitmap(), data.getWidth(), data.getHeight(), false);

        Rotate rotate = new Rotate(data.getRotation());
        resizedBitmap = rotate.apply(resizedBitmap);

        // Centres the rotated bitmap on data's x and y. For example, a 100x60 result at (300, 200)
        // is drawn with its top-left corner at (250, 170).
        canvas.drawBitmap(resizedBitmap, (data.getX() - resizedBitmap.getWidth() / 2), (data.getY() - resizedBitmap.getHeight() / 2), null);
        resizedBitmap.recycle();
        return result;
    }

    
    /**
     * Grid adapter over assetNames in stickerFolder. It reads the outer fields at bind time, which
     * is why loadStickerList installs a new instance after changing them.
     */
    public class StickerAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        
        public StickerAdapter(Context context) {
            inflater = LayoutInflater.from(context);  
        }

        /**
         *
         * The total number of items in this list.
         */
        public int getCount() {
        	if(assetNames == null){
        		return 0;
        	}
        	
            return assetNames.length;
        }

        /**
         * Cells are identified only by position; click handling reads assetNames directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         *
         * Returns the grid item view showing the sticker at this position
         */
        public View getView(int position, View convertView, ViewGroup parent) {
             
            // Recycled cells are reused; the tag is not read back, and the image view is looked up
            // again on every bind.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.sticker_selection_grid_item, parent, false);
                convertView.setTag(R.id.sticker, convertView.findViewById(R.id.sticker));
            }
            ImageView pictureView = convertView.findViewById(R.id.sticker);

            if(pictureView != null) {
            	 try {
                     // Decodes the full asset on every bind. Any failure leaves the cell showing
                     // whatever image it held before.
                     InputStream ims = getAssets().open(stickerFolder + "/" + assetNames[position]);
                     Bitmap bitmap = BitmapFactory.decodeStream(ims);
                     pictureView.setImageBitmap(bitmap);
                     ims.close(); 
                 } catch (Exception e) { }    
            } 
            return convertView;
        }
    }
}
