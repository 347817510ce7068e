/*
 * Turns a GIF into a video, with optional music, stickers and text, a speed setting and a play
 * mode (normal, reverse or boomerang). The GIF path comes from GifEditorActivity.getFilePath();
 * onCreate leaves at once if it is null, and otherwise binds the views, shows the GIF with Glide
 * and sets up the speed slider. Each toolbar button calls hideAllPanels and then shows its own
 * panel. Picking music through request code 3 sets hasMusic and opens the trimming slider. When
 * processing runs, onProcessingStarted sizes the progress dialog from hasMusic, the trim range,
 * speed and playMode. processVideo then writes a logo file, reads the GIF's size and saves the
 * stickers before handing everything to VideoCommands.composeStickersWithAudio.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import melterix.billing.BillingActivity;
import melterix.util.ExecutionSettingsDialog;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;
import melterix.util.WriteTextDialog;

public class GifConvertVideoActivity extends VideoTrimActivity2 implements WriteTextDialog.OnTextBitmapListener {
    /**
     * A fixed 800 units of the progress dialog's maximum are kept for the video step on top of any
     * audio length, and the same value is passed to composeStickersWithAudio.
     */
    public int getVideoDuration() {
        return 800;
    }

    /**
     * Holds the raw slider position, not a multiplier; FfmpegHelper.getSpeed maps it to the factor
     * shown in the label and used in onProcessingStarted.
     */
    int speed;
    private SeekBar speedSlider;
    private TextView speedValue;
    private ImageView gifView;
    /**
     * Set only by a successful result for request code 3; a cancelled or failed result from any
     * request clears it.
     */
    private boolean hasMusic = false;
    /**
     * 0 is normal, 1 reverse and 2 boomerang, as set by reverseChanged; the value is passed
     * unchanged to composeStickersWithAudio.
     */
    int playMode = 0;
    /**
     * Stays null unless the user is entitled, in which case onCreate hands the activity itself to
     * setupPlayback.
     */
    ExecutionSettingsDialog.Listener progressListener = null;
    ImageButton textButton;
    WriteTextDialog textDialog;
    ImageButton emojiButton;
    ImageButton boomerangButton;
    ImageButton musicButton;
    ImageButton speedButton;
    LinearLayout reverseFrameBar;
    LinearLayout musicLayout;
    LinearLayout normalLayout;
    LinearLayout reverseLayout;
    LinearLayout boomerangLayout;
    LinearLayout stickerLayout;
    LinearLayout speedLayout;
    InterstitialAd backAd;

    /**
     * Resets the toolbar so that every panel it manages is gone and every panel button is at full
     * opacity. Each panel handler can then show one panel and dim its own button to 0.5. The text
     * button is not touched here.
     */
    private void hideAllPanels() {
        musicLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        reverseFrameBar.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);

        musicButton.setAlpha(1.0f);
        emojiButton.setAlpha(1.0f);
        speedButton.setAlpha(1.0f);
        boomerangButton.setAlpha(1.0f);
    }

    private void setupMusicSlider() {
        // Only a player from an earlier pick is released; the stickers already placed stay.
        if (player != null) player.release();
        // Rebuilt after each pick, so the music slider and play controls work on the newly chosen
        // file.
        setupPlayer(AudioEditorActivity.getAudioPath(), R.id.music_seek_bar, 0,
                R.id.playStart, R.id.play_slider, true);
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A non-OK result from any request, not only the music pick, clears hasMusic, and so
            // does an exception thrown while the result is handled.
            if (resultCode == RESULT_OK) {
                if (requestCode == 3) {
                    hasMusic = true;
                    // Opens the music panel as its button would, so the user lands on the trimming
                    // slider for the new audio.
                    hideAllPanels();
                    musicLayout.setVisibility(View.VISIBLE);
                    musicButton.setAlpha(0.5f);
                    setupMusicSlider();
                }
            } else {
                hasMusic = false;
            }
        } catch (Exception e) {
            hasMusic = false;
        }
    }

    @Override
    public void onProcessingStarted() {

        // Sizes the progress maximum to the work ahead. With music, the trim range is scaled by
        // 10, divided by the speed factor and doubled for playMode 1. For example, minValue 100
        // and maxValue 600 give 5000; if getSpeed returned 2.0 this becomes 2500, or 5000 in
        // reverse mode, so the maximum is 5000 + 800 = 5800. Without music a flat 1000 is used.
        if (hasMusic) {
            int audioLength = (maxValue - minValue) * 10;
            float speedFactor = FfmpegHelper.getSpeed(speed);
            float x = audioLength / speedFactor;
            audioLength = (int) x;
            if (playMode == 1) {
                audioLength = audioLength * 2;
            }
            processingDialog.setMax(audioLength + getVideoDuration());
        } else {
            processingDialog.setMax(1000 + getVideoDuration());
        }
        // The interstitial is shown only if it has finished loading by this point; otherwise
        // processing goes on without it.
        if (backAd != null) {
            if (backAd.isLoaded()) {
                backAd.show();
            }
        }
    }

    @Override
    public void processVideo()
            throws IOException {
        // Progress moves to 100, then 200, then 300 before the compose step, which leaves the rest
        // of the maximum set in onProcessingStarted for that step.
        processingDialog.setProgress(100);
        //to add watermark
        String path = StorageUtils.saveBitmapAs(BitmapFactory.decodeResource(
                getResources(),
                BillingActivity.isFreeUser(this) ? R.mipmap.melterix_legant : R.mipmap.melterix_legant_small
        ), "video_logo_normal.png", this);
        FfmpegHelper.addTempFile(path);
        processingDialog.setProgress(200);
        // An empty string, not null, tells the compose step that there is no audio.
        String audioFile = hasMusic ? AudioEditorActivity.getAudioPath() : "";
        // inJustDecodeBounds reads only the image header, so the GIF's width and height are known
        // without decoding any pixels; the stickers are saved against these sizes.
        BitmapFactory.Options bOptions = new BitmapFactory.Options();
        bOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(GifEditorActivity.getFilePath(), bOptions);
        int vidWidth = bOptions.outWidth;
        int vidHeight = bOptions.outHeight;
        // The stickers are saved at the GIF's pixel size before they are released, and
        // stickerInfos then goes to the compose call with that same width and height.
        saveStickers(vidWidth, vidHeight);
        releaseStickers();
        processingDialog.setProgress(100 + processingDialog.getProgress());
        // The trim start and length come from minValue and maxValue - minValue; playMode and the
        // raw speed value are passed on unchanged.
        VideoCommands.composeStickersWithAudio(this, processingDialog, this, GifEditorActivity.getFilePath(), path,
                getVideoDuration(), audioFile, minValue, maxValue - minValue, stickerInfos, vidWidth, vidHeight, playMode, speed);
    }

    @Override
    protected boolean canStartProcessing() {
        // Blocks processing only when music is chosen, its path is set and the trim range is
        // empty. For example, hasMusic true with minValue 300 and maxValue 300 returns false,
        // while with no music this always returns true.
        return !(hasMusic && AudioEditorActivity.getAudioPath() != null) || maxValue > minValue;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open sticker panel; only when none is visible are the
        // stickers released and the screen left.
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    public void onBoomerangButtonClicked(View view) {
        hideAllPanels();

        reverseFrameBar.setVisibility(View.VISIBLE);
        boomerangButton.setAlpha(0.5f);
    }

    @Override
    public void onClick(View view) {
        // OK goes to the base class, and the close buttons only hide the panels. Each of the five
        // sticker buttons picks an asset folder and then reaches loadStickerAssets. Unknown ids
        // return without loading anything.
        switch (view.getId()) {
            case R.id.ok_button:
                super.onClick(view);
                return;
            case R.id.sticker_panel_close:
            case R.id.live_sticker_panel_close:
                hideStickerPanels();
                return;
            case R.id.sticker1:
                assetFolder = "sticker1";
                break;
            case R.id.sticker2:
                assetFolder = "sticker2";
                break;
            case R.id.sticker3:
                assetFolder = "sticker3";
                break;
            case R.id.sticker4:
                assetFolder = "sticker4";

                break;
            case R.id.sticker5:
                assetFolder = "sticker5";
                break;
            default:
                return;
        }
        loadStickerAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_convert_video_activity);
        // Without a GIF path the screen opens the menu and finishes, so nothing below runs and no
        // views are bound.
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        if (BillingActivity.isEntitled(this)) {
            progressListener = this;
        }

        setupPlayback(this, false, false, false, progressListener);
        bindViews();

        // Each new screen starts with no music and normal mode, which matches the normal layout
        // highlighted just below.
        hasMusic = false;
        playMode = 0;

        normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
        reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
        boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
        normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));

        // This setProgress call does not come from the user, so speedSliderListener skips it; that
        // is why speedValue can still be unbound at this point.
        speed = 5;
        speedSlider = (SeekBar) findViewById(R.id.speed_slider);
        speedSlider.setOnSeekBarChangeListener(speedSliderListener);
        speedSlider.setProgress(speed);
        speedValue = (TextView) findViewById(R.id.speed_value);

        gifView = (ImageView) findViewById(R.id.gif_to_video_view);
        // Glide loads the GIF from its path into the preview view through a
        // DrawableImageViewTarget.
        DrawableImageViewTarget target = new DrawableImageViewTarget(gifView);
        Glide.with(this)
                .load(GifEditorActivity.getFilePath())
                .into(target);

        reverseFrameBar = findViewById(R.id.reverse_frame_bar);
        speedLayout = findViewById(R.id.speed_layout);
        speedButton = findViewById(R.id.speed_button);
        stickerLayout = findViewById(R.id.stickerListLayout);
        musicLayout = findViewById(R.id.music_layout);
        emojiButton = findViewById(R.id.emoji_button);
        musicButton = findViewById(R.id.music_button);
        textButton = findViewById(R.id.text_button);
        boomerangButton = findViewById(R.id.boomerang_button);
        speedButton = findViewById(R.id.speed_button);

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
        // Loaded up front so it may be ready when onProcessingStarted tries to show it.
        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));
        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

        });
        VideoSelector.loadInterstitial(this, backAd);
    }

    @Override
    protected void onDestroy() {
        // Releases the stickers when the screen goes away, just as the back path does.
        releaseStickers();
        super.onDestroy();
    }

    public void onEmojiButtonClicked(View view) {
        hideAllPanels();

        stickerLayout.setVisibility(View.VISIBLE);
        emojiButton.setAlpha(0.5f);
    }

    public void onGiphyButtonClicked(View view) {
        // Shows the progress dialog and starts loading stickers on a separate thread.
        progressDialog.show();
        new BaseVideoActivity.StickerLoadThread().start();
    }

    public void onMusicButtonClicked(View view) {
        // Before any music is chosen, the button opens the audio picker with request code 3. While
        // hasMusic stays true, it only reopens the music panel and no other file can be picked
        // from here.
        if (!hasMusic) {
            startActivityForResult(new Intent(this, AudioSelectionActivity.class), 3);
        } else {
            hideAllPanels();
            musicLayout.setVisibility(View.VISIBLE);
            musicButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onCreate, this opens the menu without finishing the screen.
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }

    public void onSpeedButtonClicked(View view) {
        hideAllPanels();

        speedLayout.setVisibility(View.VISIBLE);
        speedButton.setAlpha(0.5f);
    }

    public void onTextButtonClicked(View view) {
        // A new dialog is made on each press, with the activity as both its context and its
        // text-bitmap listener.
        textDialog = new WriteTextDialog(this, this);
        textDialog.show();
    }

    public void reverseChanged(View view) {
        // The clicked option's parent row fades in. Then the option's mode is stored, and only its
        // layout gets the selected background.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        LinearLayout linearLayout = (LinearLayout) view.getParent();
        linearLayout.startAnimation(animation);

        switch (view.getId()) {
            case R.id.boomerang:
                playMode = 2;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
            case R.id.normal:
                playMode = 0;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            case R.id.reverse:
                playMode = 1;
                normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            default:
                break;
        }
    }

    private SeekBar.OnSeekBarChangeListener speedSliderListener =
            new SeekBar.OnSeekBarChangeListener() {
                // Counts only user drags on the speed slider; setProgress calls from code are
                // ignored.
                private boolean isSpeedChange(SeekBar seekBar, boolean fromUser) {
                    return fromUser && seekBar.getId() == speedSlider.getId();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (isSpeedChange(seekBar, fromUser)) {
                        // speed is stored before the label is updated, so if getSpeed or setText
                        // fails the new value is kept and the old label stays.
                        speed = progress;
                        try {
                            float textValue = FfmpegHelper.getSpeed(speed);
                            speedValue.setText(String.valueOf(textValue) + "X");
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
}
