/*
 * Builds a list of GIFs to merge and runs the ffmpeg merge. The chosen GIFs live in FfmpegHelper's
 * static label and clip lists. The grid shows one cell per chosen GIF plus empty "add" cells.
 * Tapping an empty cell opens GifSelectionActivity in multi-selection mode, and tapping a filled
 * cell removes that GIF. The inherited processing flow asks canStartProcessing, then
 * onProcessingStarted, then processVideo. processVideo writes a logo PNG and hands it, together
 * with the duration budget, to VideoCommands.mergeGifs.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import melterix.util.FfmpegHelper;
import melterix.util.MediaFile;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class GifMergeActivity extends BaseVideoActivity {
    GridView gridView;
    GifGridAdapter adapter;
    /**
     * When true, empty cells get the "unselected" background to prompt the user to add more GIFs;
     * canStartProcessing sets it when fewer than two GIFs are chosen.
     */
    boolean selectionMode = false;
    InterstitialAd interstitialAd;

    private void launchSelection() {
        // The shared selection is cleared first so the picker starts empty each time it is opened.
        GifSelectionActivity.clearSelection();
        Intent intent = new Intent(this, GifSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        // Request code 17 is the only code onActivityResult acts on.
        startActivityForResult(intent, 17);
    }

    @Override
    public int getVideoDuration() {
        // Grows with the number of chosen GIFs. For example, 3 GIFs give 400 + 300 = 700, which is
        // passed to mergeGifs as the progress budget.
        return 400 + 100 * FfmpegHelper.getLabels().size();
    }

    @Override
    public VideoView getVideoView() {
        // No video preview is used on this screen.
        return null;
    }

    @Override
    public void onProcessingStarted() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        String logoPath = StorageUtils.saveBitmapAs(BitmapFactory.decodeResource(getResources(), R.mipmap.melterix_legant_small), "video_logo.png", this);
        // Registered as a temp file with FfmpegHelper so it is tracked with the other generated
        // files.
        FfmpegHelper.addTempFile(logoPath);
        processingDialog.setProgress(200);
        VideoCommands.mergeGifs(this, processingDialog, this, getVideoDuration(), logoPath);
    }

    @Override
    protected boolean canStartProcessing() {
        // A merge needs at least two GIFs. With zero or one, the empty cells are redrawn in
        // selection mode and processing does not start.
        if (FfmpegHelper.getLabels().size() > 1) {
            return true;
        } else {
            selectionMode = true;
            adapter.notifyDataSetChanged();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 17) {
            this.selectionMode = false;
            adapter.notifyDataSetChanged();
            // The sleep runs off the main thread so the UI is not blocked; the scroll is posted
            // back because views may only be touched on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(gridView.getLastVisiblePosition());
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent activity declared for this activity rather than simply popping the
        // back stack.
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_merge_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new GifGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions at or past the number of chosen GIFs are empty "add" cells; lower
                // positions are filled cells, and tapping one removes that GIF and redraws the
                // grid.
                if (FfmpegHelper.getLabels().size() <= position) {
                    launchSelection();
                } else {
                    FfmpegHelper.removeLabel(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        startPlayback(this, false, false, false);
        this.selectionMode = false;
        adapter.notifyDataSetChanged();

        gridView.setSmoothScrollbarEnabled(true);
        // Waits a second so the grid has laid out, then scrolls to the end where the first empty
        // "add" cell is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(adapter.getCount());
                    }
                });
            }
        }).start();
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);
    }


    public class GifGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GifGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Below 9 GIFs the grid always has 9 cells. From 9 on, the count is rounded up to the
            // next multiple of 3 and always leaves 1 to 3 empty cells: 9 GIFs give 12, 10 give 12,
            // and 12 give 15.
            int count = 9;
            if (FfmpegHelper.getLabels().size() < 9) {
            } else {
                count = FfmpegHelper.getLabels().size() + (3 - FfmpegHelper.getLabels().size() % 3);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Cells are drawn straight from FfmpegHelper in updateWorkingView, so no item object
            // is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getWorkingView(convertView, parent);
            updateWorkingView(position, convertView);
            return convertView;
        }

        public void updateWorkingView(int position, View workingView) {

            ImageView remover = (ImageView) workingView.findViewById(R.id.removeChangeIcon);
            ImageView imageView = (ImageView) workingView.findViewById(R.id.picture);
            TextView secondText = (TextView) workingView.findViewById(R.id.secondTextView);
            if (imageView != null) {
                // The position is checked against the label list, but the image comes from the
                // clip list at the same index, so the two lists are expected to stay
                // index-aligned.
                if (position < FfmpegHelper.getLabels().size() && FfmpegHelper.getClips().get(position) != null) {
                    MediaFile item = FfmpegHelper.getClips().get(position);
                    imageView.setImageURI(Uri.fromFile(new File(item.getPath())));
                    secondText.setText("");
                    remover.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    remover.setVisibility(View.VISIBLE);
                    secondText.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(R.mipmap.ekle_butonu);
                    remover.setVisibility(View.INVISIBLE);
                    secondText.setVisibility(View.INVISIBLE);
                    // Only empty cells change background with selectionMode; filled cells do not
                    // set a background here.
                    imageView.setBackgroundResource(selectionMode ? R.color.grid_item_image_unselected_background : R.color.gridbackground);
                }
            }
        }

        public View getWorkingView(View convertView, ViewGroup parent) {
            View workingView = null;
            // A recycled cell is reused as is; only new cells are inflated from grid_item.
            if (null == convertView) {
                workingView = this.inflater.inflate(R.layout.grid_item, parent, false);
                workingView.setTag(R.id.picture, workingView.findViewById(R.id.picture));
                workingView.setTag(R.id.removeChangeIcon, workingView.findViewById(R.id.removeChangeIcon));
                workingView.setTag(R.id.secondTextView, workingView.findViewById(R.id.secondTextView));
            } else {
                workingView = convertView;
            }
            return workingView;
        }
    }


}
