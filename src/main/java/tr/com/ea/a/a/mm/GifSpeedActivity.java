package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.VideoSelector;

/**
 * Changes the playback speed of the GIF whose path GifEditorActivity holds, using the slider
 * value.
 */
public class GifSpeedActivity extends BaseProcessingActivity {
    int speed;
    InterstitialAd interstitialAd;
    private ImageView gifView;
    private SeekBar speedSlider;
    private SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isSliderChange(SeekBar seekBar, boolean fromUser) {
            // Only user drags on speedSlider change speed; programmatic setProgress calls are
            // ignored.
            return fromUser && seekBar.getId() == GifSpeedActivity.this.speedSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isSliderChange(seekBar, fromUser)) {
                GifSpeedActivity.this.speed = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public int getVideoDuration() {
        // A fixed length is used for the GIF. Processing derives its progress sizing from this
        // value.
        return 200;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // Here 200 + 80 gives 280.
        this.processingDialog.m(Long.valueOf(getVideoDuration() + 80).intValue());
        InterstitialAd ad = this.interstitialAd;
        if (ad != null && ad.b()) {
            this.interstitialAd.i();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        super.onCreate(bundle);
        setContentView(tr.com.ea.a.a.mm.R.layout.gif_speed_activity);
        setSupportActionBar((Toolbar) findViewById(tr.com.ea.a.a.mm.R.id.toolbar));
        H().r(true);
        H().s(true);
        // Without a file there is nothing to edit. The menu is opened and setup stops, which
        // leaves gifView null so onResume redirects again.
        if (GifEditorActivity.getFilePath() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }
        this.gifView = (ImageView) findViewById(tr.com.ea.a.a.mm.R.id.gif_view);
        c.b.a.p.h.b_2 target = new c.b.a.p.h.b_2(this.gifView);
        c.b.a.e_2.o(this).s(GifEditorActivity.getFilePath()).k(target);
        startPlayback(this, false, false, false);
        // The default is 5. The listener is attached before setProgress but ignores it because the
        // change is not from the user, so speed keeps the value set here.
        this.speed = 5;
        this.speedSlider = (SeekBar) findViewById(tr.com.ea.a.a.mm.R.id.speed_slider);
        this.speedSlider.setOnSeekBarChangeListener(this.speedChangeListener);
        this.speedSlider.setProgress(this.speed);
        VideoSelector.loadBannerAd(this, (AdView) findViewById(tr.com.ea.a.a.mm.R.id.adView));
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getString(tr.com.ea.a.a.mm.R.string.back_button_unit_id));
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void f() {
            }
        });
        VideoSelector.loadInterstitialAd(this, this.interstitialAd);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GifEditorActivity.getFilePath() == null || this.gifView == null) {
            startActivity(new Intent(this, MenuActivity.class));
        }
    }

    @Override
    public void processVideo() {
        this.processingDialog.n(100);
        VideoCommands.changeSpeed(this, this.processingDialog, this, getVideoDuration(), GifEditorActivity.getFilePath(), this.speed);
    }
}
