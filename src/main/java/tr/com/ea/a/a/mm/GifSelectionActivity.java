/*
 * Lists GIF files from the device's media store in a grid and lets the user pick one for the
 * editor, or several for a clip list. loadImages fills a single cursor that both the adapter and
 * the tap listener reposition, and each reads row i only after moving to it. In single mode a tap
 * sends the path and a MediaFile to GifEditorActivity and finishes at once. In multi mode taps
 * toggle entries in two static lists, and onClick hands them to FfmpegHelper before finishing with
 * RESULT_OK. A folder chosen in searchFolder narrows the query and reloads the grid.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melterix.util.FfmpegHelper;
import melterix.util.MediaFile;
import melterix.util.MediaLoader;

public class GifSelectionActivity extends AppCompatActivity {
    /**
     * Selected files in tap order, kept in step with selectedPaths. The list is static, so a
     * selection lasts beyond the activity until clearSelection runs.
     */
    static List<MediaFile> selectedItems = new ArrayList<>();
    /**
     * Paths of the selected files, used for membership checks and for the counter text.
     */
    static List<String> selectedPaths = new ArrayList<>();
    SelectionAdapter adapter;
    /**
     * Shared by the adapter and the tap listener. Each moves it to the row it needs before
     * reading.
     */
    Cursor cursor;
    TextView selectedCountText;
    GridView gridView;
    private ProgressDialog progressDialog;
    /**
     * Row count of the current cursor, or 0 when the query returned null. The adapter reports it
     * as its size.
     */
    int itemCount = 0;
    /**
     * Empty means no folder filter.
     */
    String folderName = "";
    /**
     * -1 leaves no entry checked the first time the folder dialog opens.
     */
    int selectedFolderIndex = -1;
    String[] folderNames;
    boolean multiSelection = false;

    /**
     * Empties both static lists together so they stay in step.
     */
    public static void clearSelection() {
        selectedItems.clear();
        selectedPaths.clear();
    }

    /**
     * Queries external images for GIF files with nonzero size, width and height, and can limit
     * them to one folder name anywhere in the path. If the query throws, the old cursor and count
     * stay in place.
     */
    private void loadImages(String folder) {
        try {
            ContentResolver contentResolver = getContentResolver();
            String[] projection = {"_id", "_data", "width", "height"};
            String selection = "_data like '%.gif' and _size > 0 and width > 0 and height > 0";
            String[] selectionArgs = null;
            if (folder != null && folder.length() > 0) {
                // The placeholder goes first so it pairs with the single argument. For folder
                // "Download" the bound value is "%/Download/%", which matches files in or below
                // any folder of that name.
                selection = "_data like ? and " + selection;
                selectionArgs = new String[]{"%" + File.separator + folder + File.separator + "%"};
            }
            // Newest rows come first, and grid position i is cursor row i. The cursor it replaces
            // is closed.
            Cursor previous = this.cursor;
            this.cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "_id DESC");
            if (previous != null) {
                previous.close();
            }
            this.itemCount = this.cursor == null ? 0 : this.cursor.getCount();
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Finishes the picker with RESULT_OK and an empty Intent. In multi mode it first appends each
     * selected path to FfmpegHelper.getLabels() and each MediaFile to getClips(), in tap order. In
     * single mode the tap listener has already handed the choice to GifEditorActivity. The static
     * lists are left as they are.
     */
    public void onClick(View view) {
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        if (this.multiSelection) {
            for (MediaFile mediaFile : selectedItems) {
                FfmpegHelper.getLabels().add(mediaFile.getPath());
                FfmpegHelper.getClips().add(mediaFile);
            }
        }
        setResult(RESULT_OK, new Intent());
        this.progressDialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.gif_selection_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.gridView = (GridView) findViewById(R.id.gridview);
        SelectionAdapter selectionAdapter = new SelectionAdapter(this);
        this.adapter = selectionAdapter;
        this.gridView.setAdapter(selectionAdapter);
        this.gridView.setSmoothScrollbarEnabled(true);
        // MULTI_SELECTION defaults to false, which means single mode.
        this.multiSelection = getIntent().getBooleanExtra("MULTI_SELECTION", false);
        this.selectedCountText = (TextView) ((Toolbar) findViewById(R.id.toolbar)).findViewById(R.id.selected_video_count);
        this.selectedCountText.setText(this.multiSelection ? "0/100" : "0/1");
        // folderName is still empty here, so every GIF is loaded.
        loadImages(this.folderName);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long rowId) {
                try {
                    ImageView selectedTick = (ImageView) view.findViewById(R.id.secilmis);
                    ImageView unselectedTick = (ImageView) view.findViewById(R.id.secilmemis);
                    selectedTick.setVisibility(View.VISIBLE);
                    unselectedTick.setVisibility(View.GONE);
                    // Row i of the shared cursor is the tapped item because the adapter binds rows
                    // in the same order.
                    GifSelectionActivity.this.cursor.moveToPosition(i);
                    String path = GifSelectionActivity.this.cursor.getString(GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_data"));
                    int width = GifSelectionActivity.this.cursor.getInt(GifSelectionActivity.this.cursor.getColumnIndexOrThrow("width"));
                    int height = GifSelectionActivity.this.cursor.getInt(GifSelectionActivity.this.cursor.getColumnIndexOrThrow("height"));
                    int imageId = GifSelectionActivity.this.cursor.getInt(GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_id"));
                    // Single mode: the path and a MediaFile carrying the media store's MINI_KIND
                    // thumbnail go to GifEditorActivity, then onClick closes the screen.
                    if (!GifSelectionActivity.this.multiSelection) {
                        GifEditorActivity.setFilePath(path);
                        MediaFile mediaFile = new MediaFile(path, width, height);
                        mediaFile.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(GifSelectionActivity.this.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null));
                        GifEditorActivity.setImageInfo(mediaFile);
                        GifSelectionActivity.this.selectedCountText.setText("1/1");
                        GifSelectionActivity.this.onClick(view);
                        return;
                    }
                    // A second tap on a selected path deselects it. List.remove finds the stored
                    // MediaFile through equals on a new instance built from the path with zero
                    // size.
                    if (GifSelectionActivity.selectedPaths.contains(path)) {
                        GifSelectionActivity.selectedPaths.remove(path);
                        GifSelectionActivity.selectedItems.remove(new MediaFile(path, 0, 0));
                        selectedTick.setVisibility(View.GONE);
                        unselectedTick.setVisibility(View.VISIBLE);
                    } else {
                        GifSelectionActivity.selectedPaths.add(path);
                        MediaFile mediaFile = new MediaFile(path, width, height);
                        mediaFile.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(GifSelectionActivity.this.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null));
                        GifSelectionActivity.selectedItems.add(mediaFile);
                        selectedTick.setVisibility(View.VISIBLE);
                        unselectedTick.setVisibility(View.GONE);
                    }
                    // Shows the number of selected paths over 100; three picks read 3/100.
                    GifSelectionActivity.this.selectedCountText.setText(GifSelectionActivity.selectedPaths.size() + "/100");
                } catch (Exception e) {
                    Log.e("error", e.getMessage());
                }
            }
        });
        // Built after the tap listener is set. Taps only arrive after onCreate returns, so onClick
        // finds the dialog in place.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle("");
        this.progressDialog.setMessage(getString(R.string.processing_image));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        // Closes the last cursor. Cursors that were replaced are closed in loadImages.
        if (this.cursor != null) {
            this.cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Offers the keys of MediaLoader.gifs as a single-choice list, built afresh each time it
     * opens. Picking entry i stores i so it shows checked next time, keeps the name, reloads the
     * grid filtered to that folder and closes the dialog.
     */
    public void searchFolder(View view) {
        Set keySet = MediaLoader.gifs.keySet();
        this.folderNames = (String[]) keySet.toArray(new String[keySet.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Gif Folder");
        builder.setSingleChoiceItems(this.folderNames, this.selectedFolderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GifSelectionActivity.this.selectedFolderIndex = i;
                GifSelectionActivity activity = GifSelectionActivity.this;
                String[] names = activity.folderNames;
                activity.folderName = names[i];
                activity.loadImages(names[i]);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Takes its size from itemCount and each row from the shared cursor, so loadImages must update
     * both before it calls notifyDataSetChanged.
     */
    public class SelectionAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SelectionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public int getCount() {
            return GifSelectionActivity.this.itemCount;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            if (view == null) {
                itemView = this.inflater.inflate(R.layout.gif_selection_grid_item, viewGroup, false);
            } else {
                itemView = view;
            }
            ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);
            ImageView selectedTick = (ImageView) itemView.findViewById(R.id.secilmis);
            ImageView unselectedTick = (ImageView) itemView.findViewById(R.id.secilmemis);
            if (imageView != null) {
                try {
                    // The cursor is moved on every bind because the tap listener also repositions
                    // it.
                    GifSelectionActivity.this.cursor.moveToPosition(i);
                    String path = GifSelectionActivity.this.cursor.getString(GifSelectionActivity.this.cursor.getColumnIndexOrThrow("_data"));
                    // The file: prefix makes Picasso read the path from disk. resize(400, 0)
                    // scales the image to 400 px wide and keeps the height in proportion.
                    RequestCreator request = Picasso.with(GifSelectionActivity.this).load("file:" + path);
                    request.resize(400, 0);
                    request.into(imageView);
                    // Each bind shows the marker of the path's state in the static lists.
                    boolean selected = GifSelectionActivity.this.multiSelection && GifSelectionActivity.selectedPaths.contains(path);
                    unselectedTick.setVisibility(selected ? View.GONE : View.VISIBLE);
                    selectedTick.setVisibility(selected ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                }
            }
            return itemView;
        }
    }
}
