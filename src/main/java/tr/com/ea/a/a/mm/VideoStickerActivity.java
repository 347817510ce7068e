/*
 * Lets the user place stickers over the current video, which plays on a loop, and then renders
 * them into it. Stickers come from five asset folders, a Giphy load run on a StickerLoadThread, or
 * a WriteTextDialog that reports back through OnTextBitmapListener. The OK button calls
 * startProcessing, and canStartProcessing returns false while no sticker view exists. processVideo
 * converts the current media, saves sticker placement against the thumbnail's size, releases the
 * sticker views and then overlays stickerInfos with audio.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.VideoSelector;
import melterix.util.WriteTextDialog;

public class VideoStickerActivity extends BaseVideoActivity implements WriteTextDialog.OnTextBitmapListener {
    VideoView videoView;
    WriteTextDialog textDialog;
    InterstitialAd interstitialAd;

    @Override
    public int getVideoDuration() {
        // A fixed value of 100, used as the base of the progress maximum and passed to
        // overlayStickersWithAudio.
        return 100;
    }


    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    protected boolean canStartProcessing() {
        // False while no sticker view has been added.
        return stickerViews.size() > 0;
    }

    @Override
    public void onProcessingStarted() {
        int durationInSeconds = FfmpegHelper.getCurrentMedia().getDurationSeconds();
        // The maximum is 100 per second of video plus the base; for example, a 12-second video
        // gives 1200 + 100 = 1300.
        int maxProgress = durationInSeconds * 100 + getVideoDuration();
        processingDialog.setMax(maxProgress);

        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        VideoSelector.convertCurrent(processingDialog, this);
        // Sticker positions are saved against the thumbnail's width and height before the views
        // are released. The command then uses the saved stickerInfos.
        saveStickers(
                FfmpegHelper.getCurrentMedia().getThumbnail().getWidth(),
                FfmpegHelper.getCurrentMedia().getThumbnail().getHeight()
        );
        releaseStickers();
        VideoCommands.overlayStickersWithAudio(
                this,
                processingDialog,
                this,
                FfmpegHelper.getCurrentPath(),
                getVideoDuration(),
                stickerInfos
        );
    }

    @Override public void onBackPressed() {
        // The first back press closes an open sticker panel; only when no panel is showing are the
        // stickers released and the screen left.
        if(stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            hideStickerPanels();
        } else {
            releaseStickers();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Both close buttons share one action. Each sticker button sets assetFolder first, because
        // loadStickerAssets reads it.
        int id = v.getId();
        switch(id) {
            case R.id.sticker_panel_close:
            case R.id.live_sticker_panel_close:
                hideStickerPanels();
                break;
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
            case R.id.ok_button:
                startProcessing();
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_sticker_activity);

        // Without a current path and media this screen has nothing to edit, so the menu is opened
        // instead and this screen is closed.
        if(FfmpegHelper.getCurrentPath() == null || FfmpegHelper.getCurrentMedia() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }

        // The return value is ignored here, so setup continues even if playback did not start.
        startPlayback(this, false, true, true);
        bindViews();

        videoView = getVideoView();
        videoView.seekTo(0);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
        AdView adView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, adView);

        // Playback starts once prepared and restarts on completion, which keeps the preview
        // looping.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
    }


    @Override protected void onDestroy() {
        // Stickers are released after the base teardown as well as before processing and on back.
        super.onDestroy();
        releaseStickers();
    }

    public void onGiphyButtonClicked(android.view.View eventTarget) {
        // The progress dialog is shown before the thread starts.
        progressDialog.show();
        StickerLoadThread stickerLoadThread = new StickerLoadThread();
        stickerLoadThread.start();
    }

    @Override public void onResume() {
        super.onResume();
        // Returning here after the current path was cleared sends the user to the menu and
        // closes this screen.
        if(FfmpegHelper.getCurrentPath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
    }

    public void onTextButtonClicked(android.view.View eventTarget) {
            // A new dialog is made on each tap, with this screen as both its context and its text
            // listener.
            textDialog = new WriteTextDialog(this, this);
            textDialog.show();
    }
}
