/*
 * Lets the user place image and text stickers over the current editor GIF and burns them in
 * through VideoCommands.overlayGifStickers. The sticker panel, the placed sticker views and the
 * release logic are inherited. This class picks the asset folder for each sticker button, opens
 * WriteTextDialog for text, and refuses to process while no sticker is placed. During processing
 * each StickerView is saved as a PNG, registered with FfmpegHelper as a temp file, and described
 * by a StickerData sized to the GIF. The back key closes an open sticker panel first and leaves
 * the screen only when no panel is showing.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.util.FfmpegHelper;
import melterix.util.StickerData;
import melterix.util.StickerView;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;
import melterix.util.WriteTextDialog;

public class GifStickerActivity extends BaseVideoActivity implements WriteTextDialog.OnTextBitmapListener {
    /**
     * Static, so the numbering continues across instances within one process and saved names do
     * not repeat. The first two stickers saved are sticker_1.png and sticker_2.png, and the next
     * run starts at sticker_3.png.
     */
    private static int stickerCounter = 1;
    InterstitialAd interstitialAd;
    private ImageView stickerImage;
    WriteTextDialog textDialog;

    @Override
    public int getVideoDuration() {
        // Fixed at 100; with the 1000 added in onProcessingStarted the dialog maximum is 1100.
        return 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        this.processingDialog.setMax(getVideoDuration() + 1000);
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    protected boolean canStartProcessing() {
        // Processing is refused while stickerViews is empty.
        return this.stickerViews.size() > 0;
    }

    public void insertTextMode(View view) {
        // This activity is passed as the dialog's OnTextBitmapListener.
        this.textDialog = new WriteTextDialog(this, this);
        this.textDialog.show();
    }

    @Override
    public void onBackPressed() {
        // If the panel is null or hidden, back releases the stickers and leaves the screen. If the
        // panel is visible, back only hides it.
        if (this.stickerPanel == null || this.stickerPanel.getVisibility() != View.VISIBLE) {
            releaseStickers();
            super.onBackPressed();
            return;
        }
        hideStickerPanels();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // ok_button starts processing, sticker_panel_close hides the panels, sticker1 to sticker5
        // each choose an asset folder and load it, and any other id does nothing.
        if (id == R.id.ok_button) {
            startProcessing();
        } else if (id != R.id.sticker_panel_close) {
            switch (id) {
                case R.id.sticker1:
                    this.assetFolder = "sticker1";
                    break;
                case R.id.sticker2:
                    this.assetFolder = "sticker2";
                    break;
                case R.id.sticker3:
                    this.assetFolder = "sticker3";
                    break;
                case R.id.sticker4:
                    this.assetFolder = "sticker4";
                    break;
                case R.id.sticker5:
                    this.assetFolder = "sticker5";
                    break;
                default:
                    return;
            }
            loadStickerAssets();
        } else {
            hideStickerPanels();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.gif_sticker_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        startPlayback(this, false, true, false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bindViews();
        this.stickerImage = (ImageView) findViewById(R.id.gifStickerImage);
        this.stickerImage.setImageURI(Uri.fromFile(new File(GifEditorActivity.getFilePath())));
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, this.interstitialAd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stickers are released after the base class's onDestroy, as well as on back.
        releaseStickers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // processVideo reads the MediaFile's width and height, so a missing MediaFile also sends
        // the user to the menu.
        if (GifEditorActivity.getFilePath() == null || GifEditorActivity.getMediaFile() == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }

    // Saves every placed sticker as a PNG and overlays them onto the GIF.
    @Override
    public void processVideo() {
        this.processingDialog.setProgress(100);
        // Cleared first so a repeated run does not carry over the previous run's stickers.
        this.stickerInfos.clear();
        for (View view : this.stickerViews) {
            // Only StickerView entries are saved; any other view in stickerViews is skipped.
            if (view instanceof StickerView) {
                StickerView stickerView = (StickerView) view;
                // Each StickerData gets the GIF's own width and height along with the view.
                StickerData stickerData = new StickerData(GifEditorActivity.getMediaFile().getWidth(), GifEditorActivity.getMediaFile().getHeight(), stickerView);
                StringBuilder sb = new StringBuilder();
                sb.append("sticker_");
                int i = stickerCounter;
                stickerCounter = i + 1;
                sb.append(i);
                sb.append(".png");
                // The saved path becomes the sticker's URL and is registered with FfmpegHelper as
                // a temp file.
                String savedPath = StorageUtils.saveBitmapAs(stickerView.getBitmap(), sb.toString(), this);
                stickerData.setURL(savedPath);
                FfmpegHelper.addTempFile(savedPath);
                this.stickerInfos.add(stickerData);
            }
        }
        // Runs only after every sticker has been saved and described.
        VideoCommands.overlayGifStickers(this, this.processingDialog, this, GifEditorActivity.getFilePath(), getVideoDuration(), this.stickerInfos);
    }
}
