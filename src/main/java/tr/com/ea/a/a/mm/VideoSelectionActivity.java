/*
 * Lets the user choose one or more device videos from a thumbnail grid and passes the choice to
 * FfmpegHelper before finishing with RESULT_OK. onCreate builds a Picasso instance that makes
 * thumbnails from file paths, reads the MULTI_SELECTION and UPDATE_MODE extras, clears the shared
 * selection and calls loadVideos. loadVideos swaps the cursor that the grid adapter reads by
 * position. A tap either toggles a path in the static selectedPaths list or, in single mode, sets
 * the current path and finishes at once. Videos picked in another app come back through
 * onActivityResult, and searchFolder narrows the query to one folder name.
 */
package tr.com.ea.a.a.mm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melterix.util.FfmpegHelper;
import melterix.util.MediaLoader;
import melterix.util.TimeFormat;
import melterix.util.UriResolver;
import melterix.util.VideoInfo;
import melterix.util.VideoSelector;

public class VideoSelectionActivity extends AppCompatActivity {

    /**
     * Absolute file paths taken from the DATA column, matched by String equality. The list is
     * static, so it outlives any one screen; onCreate clears it. Only multi mode adds to it.
     */
    static List<String> selectedPaths = new ArrayList<>();
    boolean multiSelect = false;
    /**
     * Owned by this activity. loadVideos replaces it and closes the old one, and onDestroy closes
     * the last one. The adapter and the click listener both read rows by grid position.
     */
    Cursor cursor;
    /**
     * Row count of the current cursor and the grid's item count; it is 0 when the query returns
     * null.
     */
    int videoCount;
    GridView gridView;
    VideoGridAdapter gridAdapter;
    Picasso picasso;
    private ProgressDialog progressDialog;
    String[] folderNames;
    /**
     * -1 leaves no item checked the first time the folder dialog opens; after that it holds the
     * last chosen index.
     */
    int folderIndex = -1;
    Toolbar toolbar;
    TextView selectedCountView;
    /**
     * When true, onCreate keeps FfmpegHelper's existing state instead of calling clearAll.
     */
    boolean updateMode = false;
    /**
     * An empty value means loadVideos adds no folder clause, so every matching video is listed.
     */
    String folderFilter = "";

    /**
     * Thumbnail source for the picasso instance built in onCreate. canHandleRequest always returns
     * true, and load builds the bitmap from the request's file path at MICRO_KIND size.
     */
    public class VideoThumbnailHandler extends RequestHandler {
        @Override public boolean canHandleRequest(Request request) {

            return true;
        }

        @Override public RequestHandler.Result load(Request request, int networkPolicy)  {
            // The request carries the file path that getView passed to picasso.load, and the
            // thumbnail is built from that path.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }

    /**
     * Grid cells map one to one onto cursor rows. getItem returns null, so the cell and click code
     * read the cursor directly.
     */
    public class VideoGridAdapter extends BaseAdapter {

        private final LayoutInflater inflater;


        public VideoGridAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return videoCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Cells are recycled. Every bind sets the cell's icon from selectedPaths, and any
         * exception leaves the cell as it was.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.video_selection_grid_item, parent, false);
            }
            ImageView thumbnail = (ImageView)convertView.findViewById(R.id.picture);
            TextView title = (TextView)convertView.findViewById(R.id.secondTextView);
            ImageView selected = (ImageView)convertView.findViewById(R.id.secilmis);
            ImageView notSelected = (ImageView)convertView.findViewById(R.id.secilmemis);

            if (thumbnail != null) {
                try {
                    // Grid position equals cursor row, so cells follow the query's newest-first
                    // order.
                    cursor.moveToPosition(position);
                    int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    String filePath = cursor.getString(dataColumnIndex);

                    // The handler's canHandleRequest accepts every request, so this load goes
                    // through VideoThumbnailHandler.
                    picasso.load(filePath).into(thumbnail);
                    // DURATION is in milliseconds, so the division gives whole seconds, e.g. 65432
                    // -> 65.
                    int durationSeconds = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) / 1000;
                    title.setText(TimeFormat.formatDuration(durationSeconds));

                    // The two icons are exclusive: exactly one of them is visible for each bound
                    // cell.
                    notSelected.setVisibility(selectedPaths.contains(filePath) ? View.GONE : View.VISIBLE);
                    selected.setVisibility(selectedPaths.contains(filePath) ? View.VISIBLE : View.GONE);

                } catch (Exception e) {
                }
            }
            return convertView;
        }
    }

    /**
     * Uses only the first URI of the picker result and resolves it to a file path. onClick then
     * finishes the screen. An empty result makes get(0) throw, and onActivityResult swallows that.
     */
    public void handleSinglePick(Intent data) {
        List<Uri> uris = VideoSelector.getSelectedUris(data);
        Uri selectedUri = uris.get(0);
        String absolutePath = UriResolver.getPath(this, selectedUri);
        FfmpegHelper.setCurrentPath(absolutePath);
        onClick(null);
    }

    /**
     * Each returned URI is resolved and wrapped in a VideoInfo, and only items whose isVideo is
     * true are added. onClick then runs, which in multi mode also adds every grid selection.
     */
    public void handleMultiPick(Intent data) {
        List<Uri> selectedUris = VideoSelector.getSelectedUris(data);

        for (Uri uri : selectedUris) {
            String absolutePath = UriResolver.getPath(this, uri);
            VideoInfo item = new VideoInfo(absolutePath);
            if(item.isVideo()) {
                FfmpegHelper.addMedia(item);
            }
        }
        onClick(null);
    }


    /**
     * Builds a WHERE clause over DATA, DURATION, SIZE, WIDTH and HEIGHT. Both branches keep six
     * file extensions, durations above 999 ms (at least one second) and positive size and
     * dimensions. Any exception leaves the old cursor and count in place.
     */
    public void loadVideos(String folderName) {
        try {
            String[] projection = {
                    MediaStore.Video.Media._ID
                    ,MediaStore.Video.Media.DATA
                    ,MediaStore.Video.Media.DURATION
            };
            String selection;
            if(folderName != null && folderName.length() > 0) {
                // The folder name must appear as a whole path segment; for example, "Camera" gives
                // DATA like '%/Camera/%'. sqlEscapeString quotes the pattern, so a quote in the
                // name cannot break the clause.
                selection = MediaStore.Video.Media.DATA + " like " +
                        DatabaseUtils.sqlEscapeString("%" + File.separator + folderName + File.separator + "%");
                selection +=
                        " and (" +
                        MediaStore.Video.Media.DATA + " like '%.mp4' or " +
                        MediaStore.Video.Media.DATA + " like '%.3gp' or " +
                        MediaStore.Video.Media.DATA + " like '%.mkv' or " +
                        MediaStore.Video.Media.DATA + " like '%.flv' or " +
                        MediaStore.Video.Media.DATA + " like '%.avi' or " +
                        MediaStore.Video.Media.DATA + " like '%.webm') and " +
                        MediaStore.Video.Media.DURATION + " > 999 and " +
                        MediaStore.Video.Media.SIZE     + " > 0 and " +
                        MediaStore.Video.Media.WIDTH    + " > 0 and " +
                        MediaStore.Video.Media.HEIGHT + " > 0";
            }else {
                selection =
                        "(" +
                        MediaStore.Video.Media.DATA + " like '%.mp4' or " +
                        MediaStore.Video.Media.DATA + " like '%.3gp' or " +
                        MediaStore.Video.Media.DATA + " like '%.mkv' or " +
                        MediaStore.Video.Media.DATA + " like '%.flv' or " +
                        MediaStore.Video.Media.DATA + " like '%.avi' or " +
                        MediaStore.Video.Media.DATA + " like '%.webm') and " +
                        MediaStore.Video.Media.DURATION + " > 999 and " +
                        MediaStore.Video.Media.SIZE     + " > 0 and " +
                        MediaStore.Video.Media.WIDTH    + " > 0 and " +
                        MediaStore.Video.Media.HEIGHT + " > 0";
            }
            // Newest first by _ID. A null cursor yields an empty grid rather than an exception.
            // The previous folder's cursor is closed once the new one is in place.
            Cursor previous = cursor;
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Video.Media._ID + " DESC");
            if(previous != null) {
                previous.close();
            }
            if(cursor == null) {
                videoCount = 0;
            }else {
                videoCount = cursor.getCount();
            }
            // Makes the grid re-read videoCount and rebind every visible cell from the new cursor.
            gridAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Request codes 9 and 2 match the ones openOtherApps sends. Cancelled results are ignored, and
     * any exception is swallowed, so a failed pick leaves this screen open.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 9:
                        handleMultiPick(data);
                        break;
                    case 2:
                        handleSinglePick(data);
                        break;
                }
            }
        }catch(Exception ex) {

        }
    }

    /**
     * In multi mode each selected path goes to FfmpegHelper in list order; single mode relies on
     * the current path already being set. The result intent carries no extras.
     */
    public void onClick(View v) {
        progressDialog.show();
        if(multiSelect) {
            for(String p:selectedPaths) {
                FfmpegHelper.addInputPath(p);
            }
        }
        setResult(RESULT_OK, new Intent());
        progressDialog.dismiss();
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_selection_activity);

        // build simple picasso instance
        VideoThumbnailHandler requestHandler = new VideoThumbnailHandler();
        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        builder.addRequestHandler(requestHandler);
        picasso = builder.build();

        Intent i = getIntent();
        multiSelect = i.getBooleanExtra("MULTI_SELECTION", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        selectedCountView = toolbar.findViewById(R.id.selected_video_count);
        // The counter starts at zero, with a shown total of 100 in multi mode and 1 in single
        // mode.
        selectedCountView.setText(multiSelect ? "0/100" : "0/1");

        updateMode = i.getBooleanExtra("UPDATE_MODE", false);
        // The static list may still hold paths from an earlier screen, so it is emptied here.
        selectedPaths.clear();
        if(!updateMode) {
            FfmpegHelper.clearAll();
        }

        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new VideoGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setSmoothScrollbarEnabled(true);

        // folderFilter is still empty here, so the first load covers every folder.
        loadVideos(folderFilter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The path is read from whichever cursor is current, so taps stay correct after a
                // folder change.
                cursor.moveToPosition(position);
                int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String filePath = cursor.getString(dataColumnIndex);

                if(multiSelect) {
                    // The tapped cell's icons are switched in place. The same paths would come out
                    // of getView on a later rebind.
                    if(selectedPaths.contains(filePath)) {
                        selectedPaths.remove(filePath);
                        ImageView selected = (ImageView)v.findViewById(R.id.secilmis);
                        ImageView notSelected = (ImageView)v.findViewById(R.id.secilmemis);
                        selected.setVisibility(View.GONE);
                        notSelected.setVisibility(View.VISIBLE);
                    } else {
                        selectedPaths.add(filePath);
                        ImageView selected = (ImageView)v.findViewById(R.id.secilmis);
                        ImageView notSelected = (ImageView)v.findViewById(R.id.secilmemis);
                        selected.setVisibility(View.VISIBLE);
                        notSelected.setVisibility(View.GONE);
                    }
                    selectedCountView.setText(selectedPaths.size() + "/100");
                } else {
                    // Single mode commits the tapped path at once and finishes through onClick.
                    FfmpegHelper.setCurrentPath(filePath);
                    ImageView selected = (ImageView)v.findViewById(R.id.secilmis);
                    selected.setVisibility(View.VISIBLE);
                    selectedCountView.setText("1/1");
                    onClick(v);
                }
            }
        });

        // Built last; onClick relies on it existing before any tap or pick result arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy()
    {
        // The cursor can still be null if the query failed.
        if(null!=this.cursor) {
            this.cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Code 9 asks for several videos and code 2 for one; onActivityResult routes on these values.
     */
    public void openOtherApps(View view) {
        if(multiSelect) {
            VideoSelector.pickMultipleVideos(
                    this,
                    9
            );
        }else {
            VideoSelector.pickSingleVideo(
                    this,
                    2
            );
        }
    }

    /**
     * Folder names are the keys of MediaLoader.videos, in the set's iteration order. Choosing one
     * remembers its index, reloads the grid with it as the filter and closes the dialog.
     * selectedPaths is left as it is, so selections carry across folders.
     */
    public void searchFolder(View view) {
        Set<String> keys = MediaLoader.videos.keySet();
        folderNames = keys.toArray(new String[keys.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Video Folder");
        builder.setSingleChoiceItems(folderNames, folderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                folderIndex = which;
                folderFilter = folderNames[which];
                loadVideos(folderFilter);
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
