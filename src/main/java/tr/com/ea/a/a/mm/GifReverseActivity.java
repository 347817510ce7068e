/*
 * Reverses the current GIF, either as a plain reverse (mode 1) or as a boomerang (mode 2), chosen
 * with two toggle layouts. onCreate shows the GIF through Glide and selects mode 1. reverseChanged
 * switches the mode and swaps the highlight backgrounds. onProcessingStarted sizes the progress
 * dialog for the mode, and processVideo passes the path and mode to VideoCommands.reverseVideo.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.VideoSelector;

public class GifReverseActivity extends BaseVideoActivity {
    private ImageView previewView;

    LinearLayout reverseLayout;
    LinearLayout boomerangLayout;

    InterstitialAd interstitialAd;
    /**
     * 1 means reverse and 2 means boomerang; reverseChanged and the onCreate reset only ever set
     * these two values.
     */
    int reverseMode = 1;

    @Override
    public int getVideoDuration() {
        return 200;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // Boomerang gets a larger margin, giving a dialog maximum of 220 instead of 210.
        int extraTime = reverseMode == 2 ? 20 : 10;
        processingDialog.setMax(getVideoDuration() + extraTime);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        VideoCommands.reverseVideo(this, processingDialog, this, getVideoDuration(), GifEditorActivity.getFilePath(), this.reverseMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_reverse_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        previewView = (ImageView) findViewById(R.id.gif_view);

        DrawableImageViewTarget target = new DrawableImageViewTarget(previewView);
        // The preview is loaded from the file path that processVideo later passes to reverseVideo.
        Glide.with(this).load(GifEditorActivity.getFilePath()).into(target);

        startPlayback(this, false, false, false);

        // Reset together with the highlight colours below so the selected layout always matches
        // the mode.
        reverseMode = 1;
        reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
        boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
        reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
        boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        VideoSelector.loadBanner(this, mAdView);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (GifEditorActivity.getFilePath() == null || previewView == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }

    public void reverseChanged(View view) {
        // The tapped view's parent must be a LinearLayout, or this cast fails; the parent fades in
        // on every tap.
        LinearLayout rootView = (LinearLayout) view.getParent();
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        rootView.startAnimation(a);
        // Any id other than the two buttons still plays the animation but leaves the mode and
        // highlights unchanged.
        switch (view.getId()) {
            case R.id.reverse:
                reverseMode = 1;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                break;
            case R.id.boomerang:
                reverseMode = 2;
                reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
                boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
                break;
        }
    }
}
