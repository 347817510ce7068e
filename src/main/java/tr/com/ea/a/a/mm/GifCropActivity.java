/*
 * Lets the user draw a crop box over the current GIF and crops the file through
 * VideoCommands.cropGif. The file path and pixel size come from GifEditorActivity's static state.
 * onCreate loads the image into the crop view, calls startPlayback and prepares an interstitial
 * ad. That ad is shown when processing starts or on back press; its close callback navigates up
 * unless adShown marks it as a processing-time ad.
 */
package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.util.CropImageView;
import melterix.util.VideoSelector;

public class GifCropActivity extends BaseVideoActivity {

    boolean adShown=false;

    @Override
    public VideoView getVideoView() {
        return null;
    }

    private CropImageView cropView;

    @Override
    public int getVideoDuration() {
        return 100;
    }

    @Override
    public void onProcessingStarted() {
        processingDialog.setMax(getVideoDuration()+1000);
        if( interstitialAd!=null && interstitialAd.isLoaded() ) {
            interstitialAd.show();
            // The flag tells the listener below that this ad came from processing, so its onAdClosed()
            // callback must not navigate up.
            adShown=true;
        }
    }

    @Override
    public void processVideo() {

        processingDialog.setProgress(100);

        // Scale factors from view pixels to image pixels, e.g. a 480x360 GIF in a 240x180 view
        // gives fx = fy = 2.0, so a box starting at view x 50 maps to image x 100. The float cast
        // avoids integer division.
        float fx = (float)GifEditorActivity.getMediaFile().getWidth()/cropView.getWidth();
        float fy = (float)GifEditorActivity.getMediaFile().getHeight()/cropView.getHeight();

        int x = (int)(fx*cropView.getRoiX());
        int y = (int)(fy*cropView.getRoiY());

        int w = (int)(fx*cropView.getRoiWidth());
        int h = (int)(fy*cropView.getRoiHeight());

        // Offsets are kept at least 2 pixels in. A box running past the right or bottom edge is
        // cut to end 2 pixels short, e.g. width 480, x 100 and w 390 give 490 > 480, so w becomes
        // 378.
        if( x<2 )
            x=2;
        if( y<2 )
            y=2;

        if( x+w>GifEditorActivity.getMediaFile().getWidth()  )
            w = GifEditorActivity.getMediaFile().getWidth()-x-2;

        if( y+h>GifEditorActivity.getMediaFile().getHeight() )
            h = GifEditorActivity.getMediaFile().getHeight()-y-2;

        // The far edge x+w (and y+h) is made even by dropping one pixel when it is odd, e.g. x 100
        // and w 201 give 301, so w becomes 200.
        w = ((x+w)%2==1)?w-1:w;
        h = ((y+h)%2==1)?h-1:h;

        VideoCommands.cropGif(this, w,h,x,y, processingDialog, this, getVideoDuration(), GifEditorActivity.getMediaFile().getPath() );
    }

    InterstitialAd interstitialAd;

    @Override
    public void onBackPressed() {
        // With no ad loaded the screen navigates up at once. Otherwise navigation waits for
        // onAdClosed, which sees adShown false and navigates up.
        if( interstitialAd!=null && interstitialAd.isLoaded() ) {
            interstitialAd.show();
        }
        else
            NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_crop_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a path there is nothing to crop: the menu opens and onCreate returns before
        // cropView and interstitialAd are set, so back press then navigates up directly.
        if( GifEditorActivity.getFilePath()==null ) {
            startActivity(new Intent(this, MenuActivity.class));
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cropView = (CropImageView) findViewById(R.id.image_view);

        File file = new File(GifEditorActivity.getFilePath());
        Uri imageUri = Uri.fromFile(file);
        cropView.setImageURI(imageUri);

        startPlayback(this,false, false, false );

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The flag is cleared and the screen stays only after a processing-time ad.
                // Otherwise the screen navigates up.
                if( adShown )
                    adShown=false;
                else
                    NavUtils.navigateUpFromSameTask(GifCropActivity.this);
            }
        });
        VideoSelector.loadInterstitial(this,interstitialAd);
    }

    @Override
    public void onDestroy() {
        cropView=null;
        super.onDestroy();
    }

}
