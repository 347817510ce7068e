/*
 * Collects pictures into a static bitmap list, shows them in a grid, and turns them into a
 * slideshow video with a chosen number of seconds per picture and optional audio. Tapping an empty
 * grid slot opens the picture picker (request 6), whose chosen paths are decoded and appended;
 * tapping a filled slot removes that picture. The no-voice button opens the audio picker (request
 * 7), and the selected-voice button drops the chosen audio again. When processing starts, the last
 * picture is appended once more, every picture is saved as a numbered PNG and registered as a temp
 * file, and VideoCommands builds the video from the numbered file pattern. The list is static,
 * filled through addPicture and emptied by clearPictures in onDestroy.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeFormat;
import melterix.util.VideoSelector;

public class VideoCreateSlideShowActivity extends BaseVideoActivity {
    /**
     * Static so addPicture and clearPictures can work on it without an instance; it lives until
     * onDestroy clears it. List order is slide order, and the grid shows entry i in slot i.
     */
    static List<Bitmap> pictures = new ArrayList<Bitmap>();
    private SeekBar slideSlider;
    private TextView perPictureSecondsText;
    private ImageButton voiceSelectedButton, noVoiceButton;
    GridView gridView;
    ImageGridAdapter gridAdapter;
    /**
     * Set true by canStartProcessing when no picture is chosen, so empty slots are painted with
     * the unselected colour as a prompt; a new picture selection sets it back to false.
     */
    boolean showEmptySlots = false;
    /**
     * Built in onCreate and shown when handling a picker result throws an Exception.
     */
    AlertDialog memoryDialog;
    InterstitialAd interstitialAd;

    /**
     * Seconds each picture stays on screen, at least 1 once it is read from the slider; it also
     * scales the progress maximum in onProcessingStarted.
     */
    private int secondsPerPicture = 3;

    /**
     * Path of the chosen audio, or null for a silent video; processVideo copies the file before it
     * is used.
     */
    private String audioPath = null;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Only changes the user makes on slideSlider count; progress set from code is ignored.
        private boolean isSliderEvent(SeekBar seekBar, boolean fromUser) {
            return fromUser && seekBar.getId() == slideSlider.getId();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (isSliderEvent(seekBar, fromUser)) {

                // A slider at 0 would give zero-length pictures, so 0 maps to 1 second, while 5
                // stays 5.
                if (progress < 1)
                    secondsPerPicture = 1;
                else
                    secondsPerPicture = progress;

                perPictureSecondsText.setText(TimeFormat.formatDuration(secondsPerPicture));
            }

        }
    };

    public static void addPicture(Context context, Uri pictureUri) {
        try {
            // The picture is decoded scaled down and then passed through fitToSize before it joins
            // the list; an IOException skips just this picture, so the list can end up shorter
            // than the selection.
            pictures.add(BitmapUtils.fitToSize(context, BitmapUtils.loadScaledBitmap(context, pictureUri), true));
        } catch (IOException e) {
        }
    }

    public static void clearPictures() {
        if (pictures != null) {
            pictures.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled picker changes nothing.
            if (resultCode != RESULT_OK)
                return;

            // Request 6 is the picture picker opened by openPictureSelection; the chosen paths are
            // read back from PictureSelectionActivity rather than from data.
            if (requestCode == 6) {
                for (String path : PictureSelectionActivity.getSelectedPaths()) {
                    addPicture(VideoCreateSlideShowActivity.this, Uri.fromFile(new File(path)));
                }

                // Re-reads the slider so secondsPerPicture matches it even if the user never
                // dragged it, with the same 1-second floor as the listener.
                if (slideSlider.getProgress() < 1)
                    secondsPerPicture = 1;
                else
                    secondsPerPicture = slideSlider.getProgress();
                showEmptySlots = false;
                gridAdapter.notifyDataSetChanged();

                // The scroll waits half a second on a background thread and then runs on the UI
                // thread, so the grid has time to lay out the new items before it jumps to the
                // last visible slot.
                Thread timer = new Thread(new Runnable() {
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
                });
                timer.start();
            } else if (requestCode == 7) {
                audioPath = AudioEditorActivity.getAudioPath();
                voiceSelectedButton.setVisibility(View.VISIBLE);
                noVoiceButton.setVisibility(View.GONE);
            }
        } catch (Exception e){
            // Any Exception while handling the result ends in the memory warning instead of a
            // crash; memoryDialog is still null until onCreate has created it.
            if(memoryDialog != null){
                memoryDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_create_slideshow_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new ImageGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions at or past the end of the list are add slots; tapping a filled slot
                // removes that picture at once, and later pictures move back one slot.
                if (pictures.size() <= position) {
                    openPictureSelection();
                } else {
                    pictures.remove(position);
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });

        startPlayback(this, false, false, false);

        showEmptySlots = false;

        slideSlider = (SeekBar) findViewById(R.id.slideshow_slider);
        slideSlider.setOnSeekBarChangeListener(seekBarListener);

        perPictureSecondsText = (TextView) findViewById(R.id.slideshow_per_picture_second);

        // Shows the slider's starting value before any drag.
        perPictureSecondsText.setText(TimeFormat.formatDuration(slideSlider.getProgress()));

        voiceSelectedButton = (ImageButton) findViewById(R.id.voice_selected_button);
        // Tapping the selected-voice button drops the audio, so the video will be silent.
        voiceSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioPath = null;
                voiceSelectedButton.setVisibility(View.GONE);
                noVoiceButton.setVisibility(View.VISIBLE);
            }
        });

        noVoiceButton = (ImageButton) findViewById(R.id.no_voice_button);
        noVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAudioSelection();
            }
        });

        // Takes any audio path AudioEditorActivity already holds, so the two buttons start in the
        // matching state.
        audioPath = AudioEditorActivity.getAudioPath();

        if (audioPath == null) {
            voiceSelectedButton.setVisibility(View.GONE);
            noVoiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceSelectedButton.setVisibility(View.VISIBLE);
            noVoiceButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCreateSlideShowActivity.this);
        builder.setTitle(getString(R.string.memory)).setMessage(getString(R.string.tooMuchPictureVideo));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                memoryDialog.dismiss();
            }
        });

        memoryDialog = builder.create();

        gridView.setSmoothScrollbarEnabled(true);

        // The same delayed scroll as after a selection, here after one second, to bring the end of
        // the grid into view.
        Thread timer = new Thread(new Runnable() {
            @Override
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
        });
        timer.start();

        // Loaded now and shown in onProcessingStarted only if it has finished loading by then.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){

            @Override
            public void onAdClosed() {
            }
        });
        VideoSelector.loadInterstitial(this, interstitialAd);

        // The picture picker opens at once, so the user starts in the picture selection.
        openPictureSelection();
    }

    @Override
    protected void onDestroy() {
        clearPictures();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void openAudioSelection() {
        Intent intent = new Intent(this, AudioSelectionActivity.class);
        startActivityForResult(intent, 7);
    }

    private void openPictureSelection() {
        Intent intent = new Intent(this, PictureSelectionActivity.class);
        intent.putExtra("MULTI_SELECTION", true);
        startActivityForResult(intent, 6);
    }

    @Override
    public int getVideoDuration() {

        // Progress budget in steps of 100: one for the start, one per saved picture and one more.
        // With 5 pictures, the duplicate included, this is 700.
        return (pictures.size() + 2) * 100;
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public void onProcessingStarted() {
        // Repeats the last picture so the sequence has a closing frame; this needs at least one
        // picture, since get(-1) throws on an empty list.
        pictures.add(pictures.get(pictures.size() - 1));

        // The maximum adds the encoding share to the saving share: 5 pictures at 3 seconds give
        // 700 + 5 * 3 * 100 = 2200.
        processingDialog.setMax(getVideoDuration() + (pictures.size() * secondsPerPicture * 100));

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void processVideo() throws IOException {

        processingDialog.setProgress(100);

        // The name joins day of year, minute and millisecond. For example, 45, 7 and 123 give
        // "img-melterix457123".
        String fileBaseName = "img-melterix" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                + Calendar.getInstance().get(Calendar.MINUTE)
                + Calendar.getInstance().get(Calendar.MILLISECOND);

        // Each picture is saved under fileBaseName plus its index, which the %d pattern below
        // matches. Progress after picture i is (i + 2) * 100, so 5 pictures end at 600. A failed
        // save is skipped, which leaves a gap in the numbering and no progress step.
        for (int i = 0; i < pictures.size(); i++) {

            String path;
            try {
                path = StorageUtils.saveBitmapAs(pictures.get(i), fileBaseName + i + ".png",
                        VideoCreateSlideShowActivity.this);
                FfmpegHelper.addTempFile(path);
                processingDialog.setProgress((i + 2) * 100);
            } catch (Exception e) {
            }

        }

        String audioPath = null;
        // The chosen audio is copied to an output file that is registered as temp, so the encoder
        // reads the copy; without audio, null is passed on.
        if (this.audioPath != null) {
            audioPath = FfmpegHelper.getOutputFile(VideoCreateSlideShowActivity.this, this.audioPath);
            StorageUtils.copyFile(new File(this.audioPath), new File(audioPath));
            FfmpegHelper.addTempFile(audioPath);
        }

        // The length counts the chosen pictures only: the repeated last one just ends the
        // sequence, so it gets no seconds of its own.
        VideoCommands.slideshowWithAudio(VideoCreateSlideShowActivity.this, processingDialog, VideoCreateSlideShowActivity.this,
                secondsPerPicture, pictures.size() - 1, StorageUtils.getPicturesDir(VideoCreateSlideShowActivity.this) + "/"
                        + fileBaseName + "%d.png", audioPath, getVideoDuration());
    }

    @Override
    protected boolean canStartProcessing() {

        // An empty list blocks processing and highlights the empty slots instead.
        if (pictures.size() > 0)
            return true;
        else {
            showEmptySlots = true;
            gridAdapter.notifyDataSetChanged();
            return false;
        }
    }

    public class ImageGridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Below 9 pictures the grid keeps 9 slots; from 9 on it adds up to the next multiple
            // of three past the count, so 9, 10 and 11 all give 12 and 12 gives 15, and at least
            // one add slot is always left.
            if (pictures.size() < 9)
                return 9;
            else
                return pictures.size() + (3 - pictures.size() % 3);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view keeps its inflated layout, so only a new view is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.removeChangeIcon, view.findViewById(R.id.removeChangeIcon));
                view.setTag(R.id.secondTextView, view.findViewById(R.id.secondTextView));
            }

            ImageView removeChangeIcon = (ImageView) view.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) view.findViewById(R.id.picture);
            TextView secondTextView = (TextView) view.findViewById(R.id.secondTextView);

            // Filled slots show the picture and a remove icon; other slots show the add image,
            // with the highlight background while showEmptySlots is set.
            if (picture != null) {
                if (position < pictures.size()) { // slot holding a selected picture
                    picture.setImageBitmap(pictures.get(position));
                    picture.setBackgroundResource(R.color.gridbackground);

                    removeChangeIcon.setImageResource(R.mipmap.ic_remove_circle_outline_white_36dp);
                    removeChangeIcon.setVisibility(View.VISIBLE);
                    secondTextView.setVisibility(View.GONE);
                } else {
                    picture.setImageResource(R.mipmap.ekle_butonu);
                    removeChangeIcon.setVisibility(View.GONE);
                    secondTextView.setVisibility(View.GONE);

                    if (showEmptySlots) {
                        picture.setBackgroundResource(R.color.grid_item_image_unselected_background);
                    } else {
                        picture.setBackgroundResource(R.color.gridbackground);
                    }
                }
            }

            return view;
        }
    }
}
