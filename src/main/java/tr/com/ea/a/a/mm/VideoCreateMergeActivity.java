/*
 * Joins the clips in FfmpegHelper's media list into one video, showing them in a GridView whose
 * GridAdapter reads count, thumbnails and durations straight from FfmpegHelper. Tapping a filled
 * cell removes that clip, and tapping an empty cell opens VideoSelectionActivity under request
 * code 9 to add more. processVideo converts all clips, then calls VideoCommands.concatClips. With
 * fewer than two clips processing is refused and emptyStateActive retints the empty cells.
 * Short-lived background threads scroll the grid after load and after clips are added.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import melterix.util.FfmpegHelper;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;

public class VideoCreateMergeActivity extends BaseVideoActivity {

    InterstitialAd interstitialAd;

    GridAdapter gridAdapter;
    GridView gridView;

    /**
     * Set when processing is refused for too few clips; cleared in onCreate and after a successful
     * selection. GridAdapter reads it to colour empty cells.
     */
    boolean emptyStateActive = false;

    @Override
    public int getVideoDuration() {
        // 100 plus 100 per input path: 5 paths give 600 progress units.
        return 100 + FfmpegHelper.getInputPaths().size() * 100;
    }

    @Override
    public VideoView getVideoView() {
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
        // Every clip is converted at progress 100 before they are concatenated.
        VideoSelector.convertAll(processingDialog, this);

        VideoCommands.concatClips(this, processingDialog, this, getVideoDuration());
    }

    @Override
    protected boolean canStartProcessing() {
        if (FfmpegHelper.getMediaCount() > 1) {
            return true;
        } else {
            // Refusal redraws the grid so empty cells take the unselected background colour.
            emptyStateActive = true;
            gridAdapter.notifyDataSetChanged();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                if (resultCode == RESULT_OK) {
                    emptyStateActive = false;
                    gridAdapter.notifyDataSetChanged();

                    // The 500 ms wait runs on a separate thread so the UI thread isn't blocked;
                    // the selection is posted back to the UI thread, where views must be touched.
                    // An interrupt only shortens the wait.
                    new Thread(new Runnable() {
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
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_merge_activity);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new GridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions at or past the media count are empty cells, which open selection;
                // filled cells remove their clip and redraw.
                if (FfmpegHelper.getMediaCount() <= position)
                    openVideoSelection();
                else {
                    FfmpegHelper.removeMedia(position);
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });

        startPlayback(this, false, false, false);

        emptyStateActive = false;
        // The media list is pruned through removeInvalid and the grid redrawn before the user sees
        // it.
        FfmpegHelper.removeInvalid();
        gridAdapter.notifyDataSetChanged();

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            // Closing the ad does nothing, as it is only shown when processing starts and the user
            // should stay on this screen.
            @Override
            public void onAdClosed() {
            }
        });

        VideoSelector.loadInterstitial(this, interstitialAd);

        gridView.setSmoothScrollbarEnabled(true);

        // After 1000 ms, selects position getCount() on the UI thread to scroll toward the end of
        // the grid.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(gridAdapter.getCount());
                    }
                });
            }
        }).start();
    }

    private void openVideoSelection() {
        Intent intent = new Intent(this, VideoSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        intent.putExtra("UPDATE_MODE", true);
        startActivityForResult(intent, 9);
    }

    public class GridAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // At least nine cells; beyond that, filled up to a full row plus spare cells for adding
        @Override
        public int getCount() {
            // Below 9 clips the count is 9; otherwise the clip count plus 3 minus count mod 3. 10
            // clips give 12, and 12 clips give 15, so a multiple of three always gains a whole
            // empty row.
            return FfmpegHelper.getMediaCount() < 9 ? 9 : FfmpegHelper.getMediaCount() + (3 - FfmpegHelper.getMediaCount() % 3);
        }

        @Override
        public Object getItem(int position) {
            // Cells read FfmpegHelper by position, so no item objects are returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View grid;
            grid = view;

            // A new cell is inflated only when none is recycled; its child views are tagged once,
            // though the lookups below still use findViewById.
            if (view == null) {
                grid = inflater.inflate(R.layout.grid_item, parent, false);
                grid.setTag(R.id.picture, grid.findViewById(R.id.picture));
                grid.setTag(R.id.removeChangeIcon, grid.findViewById(R.id.removeChangeIcon));
                grid.setTag(R.id.secondTextView, grid.findViewById(R.id.secondTextView));
            }

            ImageView removeOrChange = (ImageView) grid.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) grid.findViewById(R.id.picture);
            TextView duration = (TextView) grid.findViewById(R.id.secondTextView);

            if (picture != null) {
                // A cell is empty when its position is past the list or its media is null: it
                // shows the add icon and hides the remove icon and duration.
                if (position >= FfmpegHelper.getMediaCount() || FfmpegHelper.getMedia(position) == null) {

                    picture.setImageResource(R.mipmap.ekle_butonu);
                    removeOrChange.setVisibility(View.INVISIBLE);
                    duration.setVisibility(View.INVISIBLE);

                    // Empty cells switch to the unselected background while emptyStateActive is
                    // set.
                    picture.setBackgroundResource(emptyStateActive ? R.color.grid_item_image_unselected_background
                            : R.color.gridbackground);
                } else {
                    picture.setImageBitmap(FfmpegHelper.getMedia(position).getThumbnail());
                    duration.setText(TimeFormat.formatDuration(FfmpegHelper.getMedia(position).getDurationSeconds()));
                    removeOrChange.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    picture.setBackgroundResource(R.color.gridbackground);
                    // Visibility is restored because a recycled cell may come from an empty one
                    // where these views were hidden.
                    removeOrChange.setVisibility(View.VISIBLE);
                    duration.setVisibility(View.VISIBLE);
                }
            }
            return grid;
        }
    }
}
