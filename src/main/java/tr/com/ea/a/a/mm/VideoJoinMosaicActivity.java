/*
 * Lets the user fill a four-cell grid with videos picked from the device's media store and then
 * builds one mosaic video from them. Tapping a cell stores its position in selectedPosition and
 * opens the picker. onActivityResult writes the chosen file path into FfmpegHelper at that
 * position and redraws the grid. MosaicAdapter reads FfmpegHelper's media list to show each cell
 * as either a thumbnail with its duration or an add image. canStartProcessing refuses to start
 * until exactly four media are set, and turns on highlightEmptyCells so the empty cells stand out.
 * processVideo then builds a 640x640 background from the four thumbnails and passes it to
 * VideoCommands.mosaicVideo.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeFormat;
import melterix.util.UriResolver;
import melterix.util.VideoSelector;

public class VideoJoinMosaicActivity extends BaseVideoActivity {
    /**
     * Cell that the last tap targeted. It is set before pickVideo, so onActivityResult knows which
     * FfmpegHelper slot the picked path belongs to.
     */
    private int selectedPosition;
    GridView gridView;
    VideoJoinMosaicActivity.MosaicAdapter adapter;
    /**
     * When true, empty cells get the unselected background. A refused canStartProcessing sets it;
     * onCreate and each successful pick clear it.
     */
    boolean highlightEmptyCells = false;


    /**
     * Adapter for a fixed grid whose cell contents come entirely from FfmpegHelper's media list;
     * it keeps no data of its own.
     */
    public class MosaicAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public MosaicAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Always four cells, matching the four thumbnails processVideo reads and the count
            // canStartProcessing demands.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // On first inflation the three child views are also stored as tags under their own
            // ids.
            if (convertView == null) {
                view = inflater.inflate(R.layout.grid_item, parent, false);
                view.setTag(R.id.picture, view.findViewById(R.id.picture));
                view.setTag(R.id.removeChangeIcon, view.findViewById(R.id.removeChangeIcon));
                view.setTag(R.id.secondTextView, view.findViewById(R.id.secondTextView));
            }

            ImageView removeChangeIcon = (ImageView) view.findViewById(R.id.removeChangeIcon);
            ImageView picture = (ImageView) view.findViewById(R.id.picture);
            TextView secondTextView = (TextView) view.findViewById(R.id.secondTextView);

            if (picture != null) {

                // A cell shows a video only when its position is below the media count and that
                // slot holds media. For example, with two media set, positions 2 and 3 fall to the
                // add image.
                if (position < FfmpegHelper.getMediaCount() && FfmpegHelper.getMedia(position) != null) {
                    picture.setImageBitmap(FfmpegHelper.getMedia(position).getThumbnail());
                    secondTextView.setText(TimeFormat.formatDuration(FfmpegHelper.getMedia(position).getDurationSeconds()));
                    removeChangeIcon.setImageResource(R.mipmap.ic_autorenew_white_24dp);
                    picture.setBackgroundResource(R.color.grid_item_image_background);
                    // Visibility changes only when it differs, because a recycled view may come
                    // from a cell of the other kind.
                    if (removeChangeIcon.getVisibility() != View.VISIBLE) {
                        removeChangeIcon.setVisibility(View.VISIBLE);
                    }
                    if (secondTextView.getVisibility() != View.VISIBLE) {
                        secondTextView.setVisibility(View.VISIBLE);
                    }


                } else {
                    picture.setImageResource(R.mipmap.ekle_butonu);
                    if (removeChangeIcon.getVisibility() != View.INVISIBLE) {
                        removeChangeIcon.setVisibility(View.INVISIBLE);
                    }

                    if (secondTextView.getVisibility() != View.INVISIBLE) {
                        secondTextView.setVisibility(View.INVISIBLE);
                    }
                    // An empty cell takes the unselected background only after a refused start,
                    // which shows the user which cells still need a video.
                    picture.setBackgroundResource( highlightEmptyCells ? R.color.grid_item_image_unselected_background : R.color.grid_item_image_background);

                }

            }
            return view;
        }

    }


    /**
     * Opens the media store's video picker with request code 2, the only code onActivityResult
     * handles.
     */
    private void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 2);
    }

    @Override
    public VideoView getVideoView() {
        return null;
    }

    @Override
    public int getVideoDuration() {
        // This 0 is also the value processVideo passes on to mosaicVideo.
        return 0;
    }

    @Override
    public void onProcessingStarted() {
    }


    @Override
    public void processVideo() {
        // The dialog maximum is FfmpegHelper's total duration for four items with a gap argument
        // of 0, times 100.
        processingDialog.setMax(FfmpegHelper.getTotalDurationWithGaps(4, 0) * 100);

        // Reads slots 0 to 3 directly, so this depends on canStartProcessing having found four
        // media. The combined image is saved under a fixed file name.
        String backgroundPath = StorageUtils.saveBitmapAs(BitmapUtils.makeFourGrid(FfmpegHelper.getMedia(0).getThumbnail(), FfmpegHelper.getMedia(1).getThumbnail(),
                FfmpegHelper.getMedia(2).getThumbnail(), FfmpegHelper.getMedia(3).getThumbnail(), 640, 640),
                "video_background.png", this);

        FfmpegHelper.addTempFile(backgroundPath);

        // Like the collage, each clip is converted first so that every one has a sound track.
        VideoSelector.convertAll(processingDialog, this);
        // Runs after every clip is converted, and receives the saved background path.
        VideoCommands.mosaicVideo(this, processingDialog, this, backgroundPath, getVideoDuration());
    }

    @Override
    protected boolean canStartProcessing() {
        // Blocks processing unless exactly four media are set. It switches on the highlight and
        // redraws the grid so the missing cells are marked.
        if (FfmpegHelper.getMediaCount() != 4) {
            highlightEmptyCells = true;
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 2 is handled; a cancelled pick leaves the slot and
        // the highlight unchanged.
        if (resultCode == RESULT_OK && requestCode == 2) {
            // The result intent is turned into a Uri through its toUri(0) string, resolved to a
            // file path, and stored in the cell tapped last.
            Uri videoUri=Uri.parse(data.toUri(0));
            String selectedPath=UriResolver.getPath(this,videoUri);
            FfmpegHelper.setPath(selectedPosition, selectedPath);

            // Clears the highlight after any successful pick, even while other cells are still
            // empty.
            highlightEmptyCells = false;
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because Android requires window features before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_join_mosaic_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);



        startPlayback(this, false, false, false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gridView = (GridView) findViewById(R.id.gridview);

        adapter = new MosaicAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped cell first, because the picker result only arrives later in
                // onActivityResult.
                selectedPosition = position;
                pickVideo();
            }
        });
        highlightEmptyCells = false;
        LinearLayout layout = (LinearLayout) findViewById(R.id.create_mosaic_button_layout);
        layout.setBackgroundResource(R.drawable.selectedborder);
        adapter.notifyDataSetChanged();
    }

    /**
     * Click handler for the format buttons. It fades in the button's parent layout and opens the
     * activity mapped to the tapped id; any other id only runs the animation.
     */
    public void videoFormatChanged(View button) {
        final LinearLayout linearLayout = (LinearLayout) button.getParent();
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        linearLayout.startAnimation(myFadeInAnimation);
        Intent intent = null;
        switch (button.getId()) {
            case R.id.masked_button:
                intent = new Intent(this, VideoCreateFrameActivity.class);
                break;
            case R.id.bulk_button:
                intent = new Intent(this, VideoCreateMergeActivity.class);
                break;
            case R.id.celebration_button:
                intent = new Intent(this, VideoCreateCollageActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }

    }
}
