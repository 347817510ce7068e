/*
 * Splits the current media into parts of equal length for status posts, with speed,
 * normal/reverse/boomerang mode, stickers and text. onCreate sets the range to the whole duration
 * and creates three empty frame slots per part. It then attaches a grid adapter whose rows load
 * start, middle and end frames on background threads into the shared previewBitmaps list. Each
 * toolbar handler clears every panel through hideAllPanels and then shows its own panel. The part
 * length depends on speedIndex and reverseMode, and processVideo passes the same inputs and the
 * part count to splitVideo.
 */
package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.PlaybackParameters;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import melterix.billing.BillingActivity;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;
import melterix.util.WriteTextDialog;

public class WhatAppStatusActivity extends VideoTrimActivity2 implements WriteTextDialog.OnTextBitmapListener{
    
	LinearLayout playingLayout;
	LinearLayout trimLayout;
	LinearLayout speedLayout;	
	LinearLayout stickerLayout;
	LinearLayout reverseFrameBar;
	LinearLayout previewsLayout;
	ImageButton trimButton;
	ImageButton speedButton;	
	ImageButton emojiButton;
	ImageButton textButton;
	ImageButton boomerangButton;
	ImageButton infoButton;
	InterstitialAd interstitialAd;
	GridView previewGrid;
	PreviewAdapter previewAdapter;
	/**
	 * Set in onCreate to one third of the screen width in pixels. Every preview frame is drawn as
	 * a square of this size.
	 */
	int previewWidth;
	/**
	 * Holds three slots per part at index row * 3 + column, where null means the frame is not
	 * loaded yet. onCreate and resetPreviews size it to getPreviewCount() * 3. Background loader
	 * threads fill it.
	 */
	List<Bitmap> previewBitmaps = new ArrayList<>();
	List<String> previewLabels = new ArrayList<>();
	WriteTextDialog textDialog;	
	
	/**
	 * The adapter has one row per part, and getCount follows the current part count. getItem
	 * returns null, so rows are identified only by position.
	 */
	public class PreviewAdapter extends BaseAdapter
    { 
        private final LayoutInflater inflater;
        public PreviewAdapter( Context context)
        { 
            inflater = LayoutInflater.from( context);
        }
        
		public int getCount()
        {
            return getPreviewCount();
        }
        
		public Object getItem( int position)
        { 
            return null;
        }
        
		public long getItemId( int position)
        {
            return position;
        }
        
        @Override
        public synchronized View getView( int itemId, View view, ViewGroup viewGroup)
        { 
            View rowView;
            // A recycled row is reused as it is, and its three images are then loaded again for
            // the new position.
            if(view == null)
            { 
                rowView = inflater.inflate( R.layout.whatsapp_status_grid_item, viewGroup, false);                
            }
            else
            { 
                rowView = view;
            }

            ImageView startFrameView = (ImageView)rowView.findViewById(R.id.picture1);            
            ImageView middleFrameView = (ImageView)rowView.findViewById(R.id.picture2);
            ImageView endFrameView = (ImageView)rowView.findViewById(R.id.picture3);
            TextView numberText = (TextView)rowView.findViewById(R.id.secondTextView);
            TextView partText = (TextView)rowView.findViewById(R.id.partName); 
            
            // If the inflated row has no picture1 view, it is returned without any frames or text.
            if(startFrameView == null){
            	return rowView;
            }
            
            // Any exception from here on is swallowed, which can leave a row partly filled.
            try{
            	
            startFrameView.getLayoutParams().width = previewWidth;
            startFrameView.getLayoutParams().height = previewWidth;
            middleFrameView.getLayoutParams().width = previewWidth;
            middleFrameView.getLayoutParams().height = previewWidth;
            endFrameView.getLayoutParams().width = previewWidth;
            endFrameView.getLayoutParams().height = previewWidth;
            partText.setText("Part " + String.valueOf(itemId + 1));
            
            int startTime = getPreviewStartPosition(itemId);
            int middleTime = getPreviewCenterPosition(itemId);
            int endTime = getPreviewEdgePosition(itemId);
            
            // The last part covers only the remainder of the selection. For example, with minValue
            // 0, length 600 and width 290, part index 2 starts at 580, its middle becomes 590 and
            // its end becomes 600. When the length divides evenly, the remainder is 0, so the
            // middle and end both equal the start.
            boolean isEnd = getPreviewCount() == itemId + 1;                        
            
            if(isEnd){
            	middleTime = getPreviewRemainderCenter(itemId);
            	endTime = getPreviewTailPosition(itemId);
            }
            
            // Load preview images in separate threads
            Thread startFrameThread = new Thread(new PreviewFrameLoader(startFrameView, itemId, 0, startTime));
            // Each frame gets its own thread. Column 0, 1 or 2 picks its slot in previewBitmaps,
            // and the image is set back on the UI thread.
            startFrameThread.start();
            Thread middleFrameThread = new Thread(new PreviewFrameLoader(middleFrameView, itemId, 1, middleTime));
            middleFrameThread.start();
            Thread endFrameThread = new Thread(new PreviewFrameLoader(endFrameView, itemId, 2, endTime));
            endFrameThread.start();
            
            // The label runs from the part's start to its end, and for the last part the end is
            // the tail position.
            numberText.setText(TimeFormat.formatTime(startTime) + " - " + TimeFormat.formatTime(endTime));
            
            }
            catch(Exception ex){
            }
            
            return rowView;
        }
    }
	
	/**
	 * Loads or reuses one preview frame for slot row * 3 + column and puts it into the given
	 * ImageView.
	 */
	class PreviewFrameLoader implements Runnable{
		
		ImageView imageView;
		int row;
		int column;
		int startSeconds;
		
		public PreviewFrameLoader(ImageView imageView, int row, int column, int startSeconds){
			this.imageView = imageView;
			this.row = row;
			this.column = column;
			this.startSeconds = startSeconds;
		}
		
		@Override
		public void run(){
			
			boolean created = false;
			Bitmap cached = null;
			
			try{
				// If the slot index is past the end of the list, created stays false. The later
				// set then throws too and is caught, so nothing is shown.
				cached = previewBitmaps.get(row * 3 + column);
				created = cached != null;
			}
			catch(IndexOutOfBoundsException ex){
			}		
			
			// A slot that is already filled is not loaded again, only shown. Slots are reset only
			// by resetPreviews or onCreate.
			if(created){
				final Bitmap image = cached;
				runOnUiThread(new Runnable(){
					public void run(){
						imageView.setImageBitmap(image);
					}
				});
			}else{
				try {
					// The position is scaled by 100 * 1000 before the frame is requested at 200 by
					// 200. For example, position 290 asks for time 29,000,000.
					final Bitmap image = FfmpegHelper.getCurrentMedia().getScaledFrame(startSeconds * 100 * 1000, 200, 200);
					previewBitmaps.set(row * 3 + column, image);			
					runOnUiThread(new Runnable(){
						public void run(){
							imageView.setImageBitmap(image);
						}
					});
				} catch (Exception e) {
				}			
			}
		}
	}
	
	LinearLayout normalLayout;
	LinearLayout reverseLayout;
	LinearLayout boomerangLayout;
	/**
	 * Takes 0 for normal, 1 for reverse and 2 for boomerang, as set by reverseChanged. Only mode 2
	 * changes the part width.
	 */
	int reverseMode = 0;	
	/**
	 * Part length in selection units before the speed factor. It is also passed to splitVideo.
	 */
	int basePixelsPerUnit = 290;
	/**
	 * An index into FfmpegHelper.getSpeed. onCreate starts it at 5.
	 */
	int speedIndex;
	private SeekBar speedSlider;
	private TextView speedValueText;
	
	private SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {		

		private boolean isOwnSeekBarChange(SeekBar seekBar, boolean fromUser)
		{
			// Changes made from code report fromUser as false and are ignored. So setProgress in
			// onCreate neither updates the text nor touches speedValueText, which is assigned only
			// on the following line.
			return fromUser && seekBar.getId() == speedSlider.getId();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {			
			// Playback pauses while the slider is dragged and resumes when it is released.
			player.setPlayWhenReady(true);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			player.setPlayWhenReady(false);
		}

		@TargetApi(Build.VERSION_CODES.M)
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			if(isOwnSeekBarChange(seekBar, fromUser)){
				
				// A new speed changes the part width and the part count. The preview slots are
				// rebuilt only when onInfoButtonClicked calls resetPreviews.
				speedIndex = progress;

				try{
					speedValueText.setText(String.valueOf(FfmpegHelper.getSpeed(speedIndex)) + "X");
					
					// The speed label is updated on every version, but the player speed changes
					// only on API level M and above.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						player.setPlaybackParameters(new PlaybackParameters(FfmpegHelper.getSpeed(speedIndex)));
					}
				}
				catch(Exception ex){
				}
			}
		}
	};
	
	/**
	 * This is the number of parts, and it is always at least 1. For example, a selection length of
	 * 600 and a width of 290 give 599 / 290 + 1 = 3, and 580 gives 2 (no empty last part). A width
	 * of 0 would throw ArithmeticException.
	 */
	private int getPreviewCount(){
		return (getSelectionLength() - 1) / getPreviewWidthPx() + 1;
	}
	
	/**
	 * Uses the range fields set in onCreate and changed by the player controls. It should be
	 * positive, because getPreviewCount subtracts 1 from it.
	 */
	private int getSelectionLength(){
		return maxValue - minValue;
	}
	
	private int getPreviewWidthPx(){
		// The width is the base times the current speed, truncated to an int. For example, speed 2
		// gives 580. Boomerang plays the range twice, so its parts take half as much: 290 at speed 2.
		return (int) (basePixelsPerUnit * FfmpegHelper.getSpeed(speedIndex) / (reverseMode == 2 ? 2 : 1));
	}
	
	/**
	 * For example, minValue 30 and width 290 give part 1 a start of 320, a centre of 465 (from
	 * positionCenter) and an edge of 609 (from positionEdge).
	 */
	private int getPreviewStartPosition(int previewIndex){
		return minValue + (previewIndex) * getPreviewWidthPx();
	}
	
	private int getPreviewCenterPosition(int previewIndex){
		return minValue + previewIndex * getPreviewWidthPx() + (getPreviewWidthPx() / 2);
	}
	
	/**
	 * The edge is the last position inside a full part, one short of the next part's start.
	 */
	private int getPreviewEdgePosition(int previewIndex){
		return minValue + previewIndex * getPreviewWidthPx() + (getPreviewWidthPx() - 1);
	}	
	
	/**
	 * Only the last part uses this, and it ends at the selection end instead of a full width.
	 */
	private int getPreviewTailPosition(int previewIndex){
		int remainder = getSelectionLength() % getPreviewWidthPx();
		return minValue + previewIndex * getPreviewWidthPx() + remainder;
	}
	
	/**
	 * The middle of the last part is half of the remainder past its start, using integer division.
	 */
	private int getPreviewRemainderCenter(int previewIndex){
		int remainder = getSelectionLength() % getPreviewWidthPx();
		return minValue + previewIndex * getPreviewWidthPx() + remainder / 2;
	}
	
	/**
	 * onProcessingStarted uses this as the progress dialog maximum, and it is also passed to
	 * splitVideo.
	 */
	@Override
	public int getVideoDuration() {
		return 600;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.whatapp_status_activity);

		if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null){
			Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();
			return;
		}
		
		// The activity passes itself as the last argument only when BillingActivity.isEntitled is
		// true; otherwise it passes null.
		setupPlayback(this, false, false, false, BillingActivity.isEntitled(this) ? this : null);	
		
		bindViews();	
		
		setupPlayer(FfmpegHelper.getCurrentPath(), 
				R.id.video_seek_bar, 
				R.id.video_view, 
				R.id.playStart,
				R.id.play_slider,
				false);
		
		// The range covers the whole media. The duration is divided by TimeFormat.defaultValue and
		// truncated to an int.
		setMinValue(0);
		int duration = (int) (FfmpegHelper.getCurrentMedia().getDuration(false) / TimeFormat.defaultValue);
		setMaxValue(duration);
		
		// Go back to the menu if the current media check fails
		try {
			// This check runs after the player and range setup. Any exception sends the user back
			// to the menu and closes this screen.
			FfmpegHelper.getCurrentMedia().initRetriever();
		} catch (Exception e) {
			Intent i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();
			return;
		}

		// The ads are created only after the media check passes, so an early return leaves
		// interstitialAd null.
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
    	interstitialAd.setAdListener(new AdListener() {
    		@Override
    		public void onAdClosed() {}
        });
        
        VideoSelector.loadInterstitial(this, interstitialAd);
        
        //Show advertisement
    	VideoSelector.loadBanner(this, (AdView)findViewById(R.id.adView));
		
		// Prepare preview panel dimensions
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);	    
	    // For example, a width of 1080 pixels gives 360, so the three frames of a row fill the
	    // screen width.
	    previewWidth = metrics.widthPixels / 3;
	    
	    previewLabels.clear();
	    
	    previewsLayout = (LinearLayout)findViewById(R.id.previews);
	    reverseFrameBar = (LinearLayout)findViewById(R.id.reverse_frame_bar);
	    speedLayout = (LinearLayout)findViewById(R.id.speed_layout);
	    playingLayout = (LinearLayout)findViewById(R.id.playing_layout);
	    speedButton = (ImageButton)findViewById(R.id.speed_button);
	    trimLayout = (LinearLayout)findViewById(R.id.trim_layout);
	    stickerLayout = (LinearLayout)findViewById(R.id.stickerListLayout);
	    
	    trimButton = (ImageButton)findViewById(R.id.trim_button);	    
	    emojiButton = (ImageButton)findViewById(R.id.emoji_button);	    
	    textButton = (ImageButton)findViewById(R.id.text_button);	    
	    boomerangButton = (ImageButton)findViewById(R.id.boomerang_button);	    
	    infoButton = (ImageButton)findViewById(R.id.whatsapp_info_button);	    
	    
	    // The screen always opens in normal mode, with the normal choice highlighted.
	    reverseMode = 0;
	    
	    normalLayout = (LinearLayout)findViewById(R.id.normal_layout);
		reverseLayout = (LinearLayout)findViewById(R.id.reverse_layout);
		boomerangLayout = (LinearLayout)findViewById(R.id.boomerang_layout);
		
		normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
	    reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
	    boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
	    
	    // The starting speed index also sets the part width that sizes the slots below.
	    speedIndex = 5;
	    
	    speedSlider = (SeekBar)findViewById(R.id.speed_slider);
	    speedSlider.setOnSeekBarChangeListener(speedSeekListener);
	    speedSlider.setProgress(speedIndex);
	    speedValueText = (TextView)findViewById(R.id.speed_value);
		
		// Prepare preview panel values
		
	    previewBitmaps.clear();
		// The slots must exist before the adapter is attached, because getView reads them by
		// index. For example, 3 parts give 9 null slots.
		for (int i = 0; i < getPreviewCount() * 3; i++)	{
			previewBitmaps.add(null);
		}

		previewGrid = (GridView)findViewById(R.id.preview_gridview);		
		previewAdapter = new PreviewAdapter(this);
        previewGrid.setAdapter(previewAdapter);
        previewGrid.setSmoothScrollbarEnabled(true);
        previewsLayout.setVisibility(View.VISIBLE);
        
        // Prepare overlay control button state
	    
	    infoButton.setAlpha(0.5F);	    	    	    	    	    	        

	}
	
	/**
	 * Every panel handler follows the same pattern. hideAllPanels hides all panels and restores
	 * every button's alpha, then the handler shows the player, the overlays and its own panel, and
	 * dims its own button.
	 */
	public void onTrimButtonClicked(View button){
		
		hideAllPanels();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		
		showAllOverlays();
		
		trimLayout.setVisibility(View.VISIBLE);
	    playingLayout.setVisibility(View.VISIBLE);    	   
	    
	    trimButton.setAlpha(0.5F);	    
	}
	
	public void onSpeedButtonClicked(View button){
		hideAllPanels();
		
		playerView.setVisibility(View.VISIBLE);
        player.setPlayWhenReady(true);
	    
	    showAllOverlays();
	    
	    speedLayout.setVisibility(View.VISIBLE);	    
	    playingLayout.setVisibility(View.VISIBLE);
	    
	    speedButton.setAlpha(0.5F);
	}
	
	public void onTextButtonClicked(View button){	
		
		hideAllPanels();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
	    
	    showAllOverlays();
	    
	    playingLayout.setVisibility(View.VISIBLE);	    
	    
	    // A new dialog is made on each press, with this activity as its listener for the finished
	    // text bitmap.
	    textDialog = new WriteTextDialog(this, this);
	    textDialog.show();

	}
	
	public void onEmojiButtonClicked(View button){
		
		hideAllPanels();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
	    
	    showAllOverlays();
	    
	    stickerLayout.setVisibility(View.VISIBLE);	    
	    playingLayout.setVisibility(View.VISIBLE);
	    
	    emojiButton.setAlpha(0.5F);
	}
	
	public void onInfoButtonClicked(View button){
		// The previews are rebuilt first, so the part count follows the current speed, mode and
		// range. Then the player and the overlays are hidden.
		resetPreviews();
		player.setPlayWhenReady(false);
		playerView.setVisibility(View.GONE);
		hideAllOverlays();
	    hideAllPanels();	    
	    previewsLayout.setVisibility(View.VISIBLE);
	    infoButton.setAlpha(0.5F);
	}
	
	public void onBoomerangButtonClicked(View button){
		hideAllPanels();
		
        playerView.setVisibility(View.VISIBLE);
        player.setPlayWhenReady(true);
        
        showAllOverlays();
        
	    playingLayout.setVisibility(View.VISIBLE);
	    // The reverse frame bar holds the normal, reverse and boomerang choices that
	    // reverseChanged handles.
	    reverseFrameBar.setVisibility(View.VISIBLE);
	    boomerangButton.setAlpha(0.5F);
	}
	
	private void showAllOverlays(){
		// stickerViews comes from the base class. The overlays are hidden while the previews are
		// shown and brought back by any other panel.
		for(View sticker : stickerViews){
			sticker.setVisibility(View.VISIBLE);
		}
	}
	private void hideAllOverlays(){
		for(View sticker : stickerViews){
			sticker.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides every panel, including previews and the playing controls, and restores every button to
	 * full alpha.
	 */
	private void hideAllPanels(){
		
		trimLayout.setVisibility(View.GONE);
	    speedLayout.setVisibility(View.GONE);
	    stickerLayout.setVisibility(View.GONE);
	    reverseFrameBar.setVisibility(View.GONE);
	    previewsLayout.setVisibility(View.GONE);
	    playingLayout.setVisibility(View.GONE);
	    
	    speedButton.setAlpha(1F);	    
	    trimButton.setAlpha(1F);
	    emojiButton.setAlpha(1F);
	    boomerangButton.setAlpha(1F);
	    infoButton.setAlpha(1F);
	    
	}
	
	// Rebuild the preview slots for the current selection and speed
	
	private void resetPreviews(){
		previewBitmaps.clear();
		for (int i = 0; i < getPreviewCount() * 3; i++)	{
			previewBitmaps.add(null);
		}
		previewLabels.clear();
		previewAdapter.notifyDataSetChanged();
		// Setting the adapter again makes the grid rebind every row against the new slot list.
		previewGrid.setAdapter(previewAdapter);
	}
	
	// Handle selection of normal, reverse or boomerang layout switch
	
	public void reverseChanged(View button){
		
		// The parent bar fades in on every tap, even when the id matches none of the cases below.
		LinearLayout barLayout = (LinearLayout)button.getParent();
		barLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));		
		
		// Only the mode and the highlight change here. The previews and the part count change when
		// resetPreviews next runs.
		switch(button.getId()){		
		
		case R.id.normal:
			reverseMode = 0;
			
			normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
			reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			break;
			
		case R.id.reverse:
			reverseMode = 1;
			
			normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
			boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			break;
			
		case R.id.boomerang:
			reverseMode = 2;
			
			normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
			boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
			break;
		}
	}
	
	public void onGiphyButtonClicked(View switchButton){
		
		hideAllPanels();
		
		playerView.setVisibility(View.VISIBLE);
        player.setPlayWhenReady(true);
        
        showAllOverlays();
        
	    playingLayout.setVisibility(View.VISIBLE);
	    
	    // The progress dialog is shown before the sticker load thread starts.
	    progressDialog.show();
		new BaseVideoActivity.StickerLoadThread().start();
	}
	 
	@Override	 
	public void onClick(View clickedView) {
	 
		// Each sticker button picks its asset folder and loads it. ok_button goes to the base
		// class, both close buttons hide the sticker panels, and any other id is ignored.
		switch (clickedView.getId()) {
		
		case R.id.sticker1:			
			assetFolder = "sticker1";
			loadStickerAssets();
			break;
		
		case R.id.sticker2:			
			assetFolder = "sticker2";
			loadStickerAssets();
			break;
			
		case R.id.sticker3:			
			assetFolder = "sticker3";
			loadStickerAssets();
			break;
		
		case R.id.sticker4:			
			assetFolder = "sticker4";
			loadStickerAssets();
			break;
			
		case R.id.sticker5:			
			assetFolder = "sticker5";
			loadStickerAssets();
			break;
			
		case R.id.sticker_panel_close:			
			hideStickerPanels();
			break;
		
		case R.id.ok_button:	
			super.onClick(clickedView);
			break;
						
		case R.id.live_sticker_panel_close:
			hideStickerPanels();
			break;
		}
	}
		
	@Override
	public VideoView getVideoView(){
		return null;
	}
		
	@Override
	public void onProcessingStarted(){		
		// Unlike the trim screen, the maximum here is the fixed value from getVideoDuration. The
		// interstitial shows only if it has already loaded.
		processingDialog.setMax(getVideoDuration());
		if(interstitialAd != null && interstitialAd.isLoaded()){
			interstitialAd.show();
		}
	}
	
	@Override
	void releaseStickers(){
		
		// The current media is released first, and any error is swallowed so that
		// super.releaseStickers still runs.
		try{
			if(FfmpegHelper.getCurrentMedia() != null){
				FfmpegHelper.getCurrentMedia().release();
			}
		}
		catch(Exception ex){					
		}
		super.releaseStickers();
	}
	
	@Override
	public void processVideo() {
		
		processingDialog.setProgress(100);

		// The logo bitmap is saved to a file, and the file is registered as temporary before
		// conversion.
		Bitmap bmLogo = BitmapFactory.decodeResource(getResources(), R.mipmap.melterix_legant);
		String filePath = StorageUtils.saveBitmapAs(bmLogo, "video_logo_normal.png", this);
		FfmpegHelper.addTempFile(filePath);
		
		processingDialog.setProgress(100 + 100);
		
		VideoSelector.convertCurrent(processingDialog, this);		
		
		// The thumbnail size of the media is the size passed to saveStickers.
		int width = FfmpegHelper.getCurrentMedia().getThumbnail().getWidth();
		int height = FfmpegHelper.getCurrentMedia().getThumbnail().getHeight();
		
		saveStickers(width, height);		
		// The stickers are saved before they are released, since stickerInfos is passed on below.
		releaseStickers();		

		// splitVideo gets speedIndex, reverseMode, basePixelsPerUnit and getPreviewCount(), the
		// same inputs that give the part layout shown in the previews.
		VideoCommands.splitVideo(
				this, 
				processingDialog, 
				this, 
				getVideoDuration(), 
				minValue, 
				(maxValue - minValue), 
				speedIndex, 
				stickerInfos, 
				filePath, 
				reverseMode, 
				basePixelsPerUnit, 
				getPreviewCount());
	}
	
	@Override
    public void onBackPressed() {
		// While the sticker panel is visible, Back only closes it; otherwise stickers are released
		// and the activity goes back.
		if(stickerPanel == null || stickerPanel.getVisibility() != View.VISIBLE){		
    		releaseStickers();	        
	        super.onBackPressed();
    	}
    	else{
    		hideStickerPanels();
    	}
    }
	
	@Override
	protected void onDestroy() {
		// Stickers and the current media are released before the base class is destroyed.
		releaseStickers();		
	    super.onDestroy();
	}
}
