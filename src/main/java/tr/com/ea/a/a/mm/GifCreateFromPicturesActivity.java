/*
 * Builds a video from still pictures the user picks. The pictures are decoded into a static list
 * that outlives the activity until onDestroy clears it. PictureGridAdapter shows them in a grid
 * padded with add cells: clicking a picture removes it, and clicking an add cell opens
 * PictureSelectionActivity, whose result appends more. An fps slider sets the frame rate. When
 * processing starts, canStartProcessing requires at least one picture, onProcessingStarted sizes
 * the progress dialog, and processVideo writes each picture as a numbered PNG and passes the
 * file-name pattern and fps to VideoCommands.imagesToVideo.
 */
package tr.com.ea.a.a.mm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.VideoSelector;

public class GifCreateFromPicturesActivity extends BaseVideoActivity {
    /**
     * Static, so it is shared by every instance and by callers of addPicture; it lives until
     * clearPictures, which onDestroy calls.
     */
    static List<Bitmap> pictures = new ArrayList();

    // Scrolls the grid to the last visible item after new pictures were added
    class ScrollToLastVisibleTask implements Runnable {
        ScrollToLastVisibleTask() {
        }

        /**
         * Waits off the UI thread, then changes the selection on the UI thread, where grid calls
         * must run. An interrupt only cuts the wait short, and the scroll still happens.
         */
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            GifCreateFromPicturesActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    GifCreateFromPicturesActivity.this.gridView.setSelection(GifCreateFromPicturesActivity.this.gridView.getLastVisiblePosition());
                }
            });
        }
    }

    // Scrolls the grid to its end once the screen is shown
    class ScrollToEndTask implements Runnable {
        ScrollToEndTask() {
        }

        /**
         * Follows the same pattern with a one-second wait, then selects the position equal to the
         * adapter's count.
         */
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            GifCreateFromPicturesActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    GifCreateFromPicturesActivity.this.gridView.setSelection(GifCreateFromPicturesActivity.this.adapter.getCount());
                }
            });
        }
    }

    public class PictureGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public PictureGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Returns at least 9 cells; otherwise the picture count plus an extra 1 to 3 cells. For
         * example, 10 or 11 pictures give 12 cells, and 9 pictures give 9 + 3 - 0 = 12, one full
         * empty row, so at least one add cell always remains.
         */
        public int getCount() {
            if (GifCreateFromPicturesActivity.pictures.size() < 9) {
                return 9;
            }
            return 3 - GifCreateFromPicturesActivity.pictures.size() % 3 + GifCreateFromPicturesActivity.pictures.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Cells below the picture count show the bitmap with a remove icon. The rest show the add
         * image, whose background switches to the highlight colour while showEmptyHint is set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.grid_item, parent, false);
                convertView.setTag(R.id.picture, convertView.findViewById(R.id.picture));
                convertView.setTag(R.id.removeChangeIcon, convertView.findViewById(R.id.removeChangeIcon));
                convertView.setTag(R.id.secondTextView, convertView.findViewById(R.id.secondTextView));
            }
            ImageView removeIcon = (ImageView) convertView.findViewById(R.id.removeChangeIcon);
            ImageView pictureView = (ImageView) convertView.findViewById(R.id.picture);
            TextView secondText = (TextView) convertView.findViewById(R.id.secondTextView);
            if (pictureView != null) {
                if (position < GifCreateFromPicturesActivity.pictures.size()) {
                    pictureView.setImageBitmap(GifCreateFromPicturesActivity.pictures.get(position));
                    removeIcon.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    removeIcon.setVisibility(View.VISIBLE);
                    secondText.setVisibility(View.INVISIBLE);
                } else {
                    pictureView.setImageResource(R.mipmap.ekle_butonu);
                    removeIcon.setVisibility(View.INVISIBLE);
                    secondText.setVisibility(View.INVISIBLE);

                    pictureView.setBackgroundResource(showEmptyHint ? R.color.grid_item_image_unselected_background : R.color.gridbackground);
                }
            }

            return convertView;
        }
    }

    private SeekBar.OnSeekBarChangeListener fpsSliderListener =
            new SeekBar.OnSeekBarChangeListener() {
                private boolean isFpsChange(SeekBar seekBar, boolean fromUser) {
                    return fromUser && seekBar.getId() == fpsSlider.getId();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The slider can reach 0, but fps is kept at 1 or above before it is shown and
                    // later passed to imagesToVideo.
                    if (isFpsChange(seekBar, fromUser)) {
                        if (progress < 1) {
                            fps = 1;
                        } else {
                            fps = progress;
                        }

                        fpsValue.setText(String.valueOf(fps));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };


    /**
     * Decodes a scaled copy of the image. An IOException drops that picture without notice, so the
     * list can end up shorter than the selection.
     */
    public static void addPicture(Context context, Uri uri) {
        try {
            pictures.add(BitmapUtils.loadScaledBitmap(context, uri));
        } catch (IOException e) {
        }
    }

    public static void clearPictures() {
        pictures.clear();
    }

    private void openPictureSelection() {
        Intent intent = new Intent(this, PictureSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        startActivityForResult(intent, 8);
    }

    GridView gridView;
    PictureGridAdapter adapter;
    int fps;
    boolean showEmptyHint = false;
    private SeekBar fpsSlider;
    private TextView fpsValue;
    AlertDialog tooMuchDialog;
    InterstitialAd backAd;

    @Override
    public int getVideoDuration() {
        // Grows by 100 units for each picture, plus 100; for example, 2 pictures give 300.
        return (1 + pictures.size()) * 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 8 comes from openPictureSelection.
            if (resultCode == RESULT_OK && requestCode == 8) {
                // Any exception in this loop shows tooMuchDialog; pictures added before it stay in
                // the list.
                for (String path : PictureSelectionActivity.getSelectedPaths()) {
                    addPicture(this, Uri.fromFile(new File(path)));
                }
                // Clears the empty-list highlight that canStartProcessing may have set.
                showEmptyHint = false;
                adapter.notifyDataSetChanged();
                new Thread(new ScrollToLastVisibleTask()).start();
            }
        } catch (Exception e) {
            if(tooMuchDialog != null) {
                tooMuchDialog.show();
            }
        }
    }

    @Override
    public void onProcessingStarted() {
        // Each picture is saved once. For example, 4 pictures give 400 + getVideoDuration() 500 = 900.
        processingDialog.setMax((pictures.size() * 100) + getVideoDuration());
        if (backAd != null) {
            if (backAd.isLoaded()) {
                backAd.show();
            }
        }
    }

    @Override
    public void processVideo() {
        processingDialog.setProgress(100);
        // The prefix is built from the day of year, minute and millisecond. Each file is the
        // prefix plus its index from 0, and the pattern passed below uses the same prefix with %d
        // in place of the index.
        String prefix = "img-melterix" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.MILLISECOND);
        for (int i = 0; i < pictures.size(); i++) {
            String path = StorageUtils.saveBitmapAs(pictures.get(i), prefix + i + ".png", this);
            FfmpegHelper.addTempFile(path);
            // After picture i, progress reaches (i + 2) * 100; with 4 pictures it ends at 500 of
            // the 900 maximum.
            processingDialog.setProgress((i + 2) * 100);
        }
        // The saved files are found through the name pattern rather than passed as a list,
        // together with fps, 0 and getVideoDuration.
        VideoCommands.imagesToVideo(this, processingDialog, this, StorageUtils.getPicturesDir(this) + "/" + prefix + "%d.png", this.fps, 0, getVideoDuration());
    }

    @Override
    protected boolean canStartProcessing() {
        // An empty list blocks processing and redraws the grid, so the add cells show the
        // highlight background.
        if (pictures.size() > 0) {
            return true;
        }
        this.showEmptyHint = true;
        this.adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_createfrompictures_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.gridView = (GridView) findViewById(R.id.gridview);
        this.adapter = new PictureGridAdapter(this);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Positions at or past the picture count are add cells and open the picker. A picture
            // cell removes its picture at once and refreshes the grid.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (pictures.size() <= position) {
                    openPictureSelection();
                } else {
                    pictures.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        this.startPlayback(this, false, false, false);
        this.showEmptyHint = false;

        // Set before setProgress because the listener ignores changes not made by the user, so the
        // label is filled in directly below.
        this.fps = 4;
        this.fpsSlider = (SeekBar) findViewById(R.id.fps_slider);
        this.fpsSlider.setOnSeekBarChangeListener(fpsSliderListener);
        this.fpsSlider.setProgress(this.fps);
        this.fpsValue = (TextView) findViewById(R.id.fps);
        this.fpsValue.setText(String.valueOf(this.fps));
        backAd = new InterstitialAd(getApplicationContext());
        backAd.setAdUnitId(getString(R.string.back_button_unit_id));

        backAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

        });
        VideoSelector.loadInterstitial(this, backAd);

        // Shown by onActivityResult when handling the picked pictures throws an exception.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.memory)).setMessage(getString(R.string.tooMuchPictureVideo));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tooMuchDialog.dismiss();
            }
        });
        tooMuchDialog = builder.create();
        this.gridView.setSmoothScrollbarEnabled(true);
        new Thread(new ScrollToEndTask()).start();
    }

    @Override
    public void onDestroy() {
        // Without this, the static list would keep its bitmaps after the screen is gone.
        clearPictures();
        super.onDestroy();
    }
}
