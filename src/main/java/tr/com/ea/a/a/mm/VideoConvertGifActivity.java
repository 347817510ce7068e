/*
 * Lets the user edit the current video with a trim range, a playback speed, a
 * normal/reverse/boomerang mode, and stickers or text, then runs the processing chain. onCreate
 * binds views only when FfmpegHelper has a current path and media, sets up the inherited playback
 * and player, sets reverseMode to 0 and the speed to 5, loads ads, and opens the trim panel. The
 * tool buttons keep one panel open at a time through hideToolPanels. Processing goes through
 * canStartProcessing, onProcessingStarted and processVideo, which passes the range, speed,
 * stickers, logo path and reverseMode to VideoCommands.overlayStickers.
 */
package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.billing.BillingActivity;
import melterix.util.ExecutionSettingsDialog;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;
import melterix.util.WriteTextDialog;

/**
 * minValue, maxValue, player, processingDialog, progressDialog, stickerPanel, assetFolder and the
 * sticker helpers are not declared here and come from the superclass chain. This activity is also
 * the text-bitmap listener it hands to WriteTextDialog.
 */
public class VideoConvertGifActivity extends VideoTrimActivity2 implements WriteTextDialog.OnTextBitmapListener {

    WriteTextDialog textDialog;
    LinearLayout normalLayout;
    LinearLayout reverseOptionLayout;
    LinearLayout boomerangLayout;
    /**
     * 0 is normal, 1 is reverse and 2 is boomerang, as set in reverseChanged. The value goes to
     * overlayStickers unchanged.
     */
    int reverseMode;

    /**
     * Holds the raw slider progress, not the factor. FfmpegHelper.getSpeed turns it into the float
     * multiplier wherever a factor is needed.
     */
    int speedValue;
    private SeekBar speedSlider;
    private TextView speedLabel;
    private InterstitialAd interstitialAd;

    LinearLayout speedLayout;
    LinearLayout trimLayout;
    LinearLayout stickerLayout;
    LinearLayout reverseLayout;
    ImageButton speedButton;
    ImageButton emojiButton;
    ImageButton trimButton;
    ImageButton textButton;
    ImageButton boomerangButton;

    /**
     * Resets all four panels to GONE and their buttons to full opacity, so each click handler can
     * show exactly one panel and mark its button with alpha 0.5. textButton is left alone because
     * it opens a dialog instead of a panel.
     */
    private void hideToolPanels() {
        trimLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        reverseLayout.setVisibility(View.GONE);

        speedButton.setAlpha(1.0f);
        trimButton.setAlpha(1.0f);
        emojiButton.setAlpha(1.0f);
        boomerangButton.setAlpha(1.0f);
    }

    public void onSpeedButtonClicked(View view) {
        hideToolPanels();

        speedLayout.setVisibility(View.VISIBLE);
        speedButton.setAlpha(0.5f);
    }

    /**
     * onCreate calls this with a null view, which is harmless because none of these handlers read
     * the view.
     */
    public void onTrimButtonClicked(View view) {
        hideToolPanels();

        trimLayout.setVisibility(View.VISIBLE);
        trimButton.setAlpha(0.5f);
    }

    public void onEmojiButtonClicked(View view) {
        hideToolPanels();

        stickerLayout.setVisibility(View.VISIBLE);
        emojiButton.setAlpha(0.5f);
    }

    public void onBoomerangButtonClicked(View view) {
        hideToolPanels();

        reverseLayout.setVisibility(View.VISIBLE);
        boomerangButton.setAlpha(0.5f);
    }

    @Override
    protected boolean canStartProcessing() {
        // Rejects an empty or inverted range. For example, minValue 3000 with maxValue 3000 blocks
        // processing.
        return maxValue > minValue;
    }

    @Override
    public void onProcessingStarted() {
        // The trimmed length is divided by the speed factor and truncated. For example, a range of
        // 4000 at factor 2.0 gives 2000, and boomerang doubles that to 4000. The max is then 4000 *
        // 10 + 200 = 40200. The extra 200 matches the two 100-steps that processVideo adds before
        // the conversion starts.
        int length = (int) ((float) (maxValue - minValue) / FfmpegHelper.getSpeed(speedValue));
        // Only boomerang doubles the estimate. Reverse keeps the single length.
        if (reverseMode == 2) {
            length = length * 2;
        }
        processingDialog.setMax(length * 10 + 200);
        // The interstitial shows only if it has finished loading by now. Otherwise processing goes
        // ahead without it.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public int getVideoDuration() {
        // A fixed value that does not depend on the selected media. It is passed as the duration
        // argument to overlayStickers.
        return 500;
    }


    @Override
    public VideoView getVideoView() {
        // No VideoView is supplied, because this screen plays through the player configured in
        // setupPlayer.
        return null;
    }

    @Override
    public void processVideo() {
        // These two 100-steps bring progress to 200 before conversion starts, which matches the
        // +200 in the max set by onProcessingStarted.
        processingDialog.setProgress(100);

        // The logo resource is written to a PNG file and registered as a temp file, and its path
        // is handed to overlayStickers.
        String logoFilePath = StorageUtils.saveBitmapAs(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.melterix_legant), "video_logo_normal.png", this);
        FfmpegHelper.addTempFile(logoFilePath);

        processingDialog.setProgress(processingDialog.getProgress() + 100);

        // Conversion of the selected media runs before stickers are saved, since saveStickers
        // reads the current media's thumbnail size.
        VideoSelector.convertSelected(processingDialog, this, true);

        // Stickers are saved at the thumbnail's width and height and only then released. Reversing
        // these two calls would release them before they are saved.
        saveStickers(FfmpegHelper.getCurrentMedia().getThumbnail().getWidth(), FfmpegHelper.getCurrentMedia().getThumbnail().getHeight());
        releaseStickers();

        // minValue is the start offset and maxValue - minValue is the length. speedValue is passed
        // as the raw slider value, not as the getSpeed factor.
        VideoCommands.overlayStickers(this, processingDialog, this, getVideoDuration(), minValue, maxValue - minValue,
                speedValue, stickerInfos, logoFilePath, reverseMode);

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sticker panel and leaves the screen only on a later press,
        // after the stickers are released.
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // releaseStickers is also called from onBackPressed and processVideo, so it can run more
        // than once for the same screen.
        releaseStickers();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window
        // starts without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_convert_gif);

        // Without a current path and media, none of the views are bound, the user is sent to
        // MenuActivity and this screen is closed.
        if (FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            Intent backIntent = new Intent(this, MenuActivity.class);
            startActivity(backIntent);
            finish();
        } else {
            reverseLayout = (LinearLayout) findViewById(R.id.reverse_frame_bar);
            speedLayout = (LinearLayout) findViewById(R.id.speed_layout);
            speedButton = (ImageButton) findViewById(R.id.speed_button);
            trimLayout = (LinearLayout) findViewById(R.id.trim_layout);
            trimButton = (ImageButton) findViewById(R.id.trim_button);
            stickerLayout = (LinearLayout) findViewById(R.id.stickerListLayout);
            emojiButton = (ImageButton) findViewById(R.id.emoji_button);
            textButton = (ImageButton) findViewById(R.id.text_button);
            boomerangButton = (ImageButton) findViewById(R.id.boomerang_button);

            // Only an entitled user gets this activity as the settings listener. Everyone else
            // gets null.
            ExecutionSettingsDialog.Listener censor = null;
            if (BillingActivity.isEntitled(this)) {
                censor = this;
            }
            setupPlayback(this, false, false, false, censor);
            setupPlayer(FfmpegHelper.getCurrentPath(), R.id.video_seek_bar, R.id.video_convert_gif_view, R.id.playStart,
                    R.id.play_slider, true);

            bindViews();

            // REVERSE
            reverseMode = 0;
            // The initial highlights match reverseMode 0, with normal selected.
            normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
            reverseOptionLayout = (LinearLayout) findViewById(R.id.reverse_layout);
            boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
            normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
            reverseOptionLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
            boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

            // INTERSTITIALS
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
            // onAdClosed is empty, so nothing happens after the ad is dismissed.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

            });
            VideoSelector.loadInterstitial(this, interstitialAd);

            speedValue = 5;
            speedSlider = (SeekBar) findViewById(R.id.speed_slider);
            speedSlider.setOnSeekBarChangeListener(speedChangeListener);
            // This setProgress arrives in the listener with fromUser false, so it is ignored and
            // never touches speedLabel, which is still null here. The label keeps its layout text
            // until the user drags the slider.
            speedSlider.setProgress(speedValue);
            speedLabel = (TextView) findViewById(R.id.speed_value);

            AdView mAdView = (AdView) findViewById(R.id.adView);
            VideoSelector.loadBanner(this, mAdView);

            // Opens the screen with the trim panel shown and the trim button marked as selected.
            onTrimButtonClicked(null);
        }
    }

    /**
     * Plays a fade-in on the parent row, then sets reverseMode and highlights one of the three
     * option layouts. An id not listed still plays the fade but leaves the mode and highlights
     * unchanged.
     */
    public void reverseChanged(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        parent.startAnimation(animFadein);
        switch (view.getId()) {
            case R.id.boomerang:
                reverseMode = 2;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseOptionLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
            case R.id.normal:
                reverseMode = 0;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                reverseOptionLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            case R.id.reverse:
                reverseMode = 1;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseOptionLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
        }

    }

    public void onGiphyButtonClicked(View view) {
        // The progress dialog stays up while StickerLoadThread runs off the UI thread.
        progressDialog.show();
        new StickerLoadThread().start();
    }

    public void onTextButtonClicked(View view) {
        // A new dialog is created on every click, with this activity as both the context and the
        // text-bitmap listener.
        textDialog = new WriteTextDialog(this, this);
        textDialog.show();
    }

    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // True only for user drags on speedSlider, which filters out programmatic changes such as
        // the one in onCreate.
        private boolean isUserSeek(SeekBar seekBar, boolean fromUser) {
            return (fromUser && (seekBar.getId() == speedSlider.getId()));
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isUserSeek(seekBar, fromUser)) {
                speedValue = progress;
                // Any exception from getSpeed, the label or the player is swallowed. speedValue
                // has already been updated by then.
                try {
                    speedLabel.setText(FfmpegHelper.getSpeed(speedValue) + "X");
                    // The preview speed changes only on API M and later. speedValue, and so the
                    // processed speed, changes on every API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player.setPlaybackParameters(new PlaybackParameters(FfmpegHelper.getSpeed(speedValue)));
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback pauses while the slider is being dragged and resumes when it is released.
            player.setPlayWhenReady(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.setPlayWhenReady(true);
        }
    };

    @Override
    public void onClick(View view) {
        // ok_button is passed to the superclass, and the two close ids hide the sticker panels.
        // Each sticker id picks an asset folder name, and any other id does nothing.
        int id = view.getId();

        String assetName = null;

        switch (id) {
            case R.id.ok_button:
                super.onClick(view);
                break;
            case R.id.sticker_panel_close:
                hideStickerPanels();
                break;
            case R.id.sticker1:
                assetName = "sticker1";
                break;
            case R.id.sticker2:
                assetName = "sticker2";
                break;
            case R.id.sticker3:
                assetName = "sticker3";
                break;
            case R.id.sticker4:
                assetName = "sticker4";
                break;
            case R.id.sticker5:
                assetName = "sticker5";
                break;
            case R.id.live_sticker_panel_close:
                hideStickerPanels();
                break;
        }

        // Only the five sticker ids set assetName. The folder is assigned before loadStickerAssets
        // is called.
        if (assetName != null) {
            assetFolder = assetName;
            loadStickerAssets();
        }
    }
}
