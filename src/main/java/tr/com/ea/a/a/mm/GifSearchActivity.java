/*
 * Lets the user browse trending Giphy GIFs or search Giphy, shows still thumbnails in a grid, and
 * opens GifDownloadActivity for the tapped item. Both loaders fetch JSON from giphyApiBase on a
 * LoadThread worker and fill static lists of ItemInfo. The worker's handler then sets
 * showingSearch to pick which list the grid shows. getCurrentGifs is the one switch that both the
 * adapter and the tap listener read, so grid position i and a tap at i index the same list. The
 * lists, the query and the selection are static, so they outlive any one instance of the activity.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import melterix.util.ItemInfo;
import melterix.util.RandomKeyPicker;

public class GifSearchActivity extends AppCompatActivity {
    /**
     * Where the Giphy API is reached: the real service unless a run points it elsewhere, such as a
     * stand-in server on this machine. BaseVideoActivity's sticker panel reads it too.
     */
    public static String giphyApiBase = "https://api.giphy.com";
    /**
     * Filled by loadSearchGifs. It is cleared only when a load starts at offset 0, so a call with
     * a later offset appends to it.
     */
    public static List<ItemInfo> searchGifs = new ArrayList<>();
    /**
     * Last submitted text, stored even when blank. LoadThread.run reads this field when it
     * searches, so it must be set before the thread starts.
     */
    public static String searchQuery = "";
    /**
     * True only while a search with at least one result is on screen. getCurrentGifs uses it to
     * choose the list.
     */
    public static boolean showingSearch = false;
    /**
     * Filled by loadTrendingGifs and kept for the rest of the process, because that method skips
     * the request while the list holds any item.
     */
    public static List<ItemInfo> trendingGifs = new ArrayList<>();
    SearchAdapter adapter;
    GridView gridView;
    private ProgressDialog progressDialog;
    /**
     * The tapped item, set just before GifDownloadActivity is started.
     */
    public static ItemInfo selectedGif;

    // Search results while a search is shown, otherwise the trending list.
    public static List<ItemInfo> getCurrentGifs() {
        if (showingSearch) {
            return searchGifs;
        }
        return trendingGifs;
    }

    /**
     * Runs one load off the main thread, then returns to the main thread through its Handler to
     * switch lists, refresh the grid and close the progress dialog.
     */
    private class LoadThread extends Thread {
        boolean showTrending;
        /**
         * Handler() with no Looper binds to the thread that builds the LoadThread. Each LoadThread
         * here is built in onCreate or in onQueryTextSubmit on the main thread, so handleMessage
         * may touch views.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                try {
                    boolean hasResults = false;
                    // A search with zero hits leaves showingSearch false, so the grid falls back
                    // to the trending list instead of showing an empty grid.
                    if (!LoadThread.this.showTrending && GifSearchActivity.searchGifs.size() > 0) {
                        hasResults = true;
                    }
                    GifSearchActivity.showingSearch = hasResults;
                    GifSearchActivity.this.adapter.notifyDataSetChanged();
                    // Setting the adapter again after notifying makes the grid rebuild its rows
                    // from the list now chosen.
                    GifSearchActivity.this.gridView.setAdapter(GifSearchActivity.this.adapter);
                    GifSearchActivity.this.progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        };

        public LoadThread(String query, int offset, int limit, boolean showTrending) {
            this.showTrending = showTrending;
        }

        @Override
        public void run() {
            if (this.showTrending) {
                // Trending asks for 210 items. When the list is already filled no request is made,
                // but the message below still switches the grid back to trending.
                GifSearchActivity.loadTrendingGifs(210);
            } else {
                GifSearchActivity.loadSearchGifs(GifSearchActivity.searchQuery, 0, 210);
            }
            // The message is sent once the load returns, whether or not it succeeded, because both
            // loaders drop their own errors.
            this.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches one page of search results and appends one ItemInfo per entry of the response's data
     * array. The query is trimmed and URL-encoded as UTF-8, so " cats " is sent as q=cats. Each
     * item keeps the small still image URL as title, the downsampled GIF's URL, width and height
     * as url and size, and the original GIF's URL as summary. On any failure the error is dropped
     * and the list keeps the items added before it.
     */
    public static void loadSearchGifs(String query, int offset, int limit) {
        if (offset == 0) {
            searchGifs.clear();
        }
        try {
            String response = new HttpHandler().fetchContent(giphyApiBase + "/v1/gifs/search?api_key=" + RandomKeyPicker.randomKey() + "&limit=" + limit + "&offset=" + offset + "&q=" + URLEncoder.encode(query.trim(), "UTF-8"));
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int index = 0; index < jsonArray.length(); index++) {
                ItemInfo itemInfo = new ItemInfo();
                JSONObject images = jsonArray.getJSONObject(index).getJSONObject("images");
                itemInfo.setTitle(images.getJSONObject("fixed_height_small_still").getString("url"));
                JSONObject downsampled = images.getJSONObject("fixed_height_downsampled");
                itemInfo.setUrl(downsampled.getString("url"));
                // Width and height arrive as JSON strings and are parsed here. A non-numeric value
                // throws and ends the loop through the catch below.
                itemInfo.setWidth(Integer.valueOf(downsampled.getString("width")));
                itemInfo.setHeight(Integer.valueOf(downsampled.getString("height")));
                itemInfo.setSummary(images.getJSONObject("original").getString("url"));
                searchGifs.add(itemInfo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches trending GIFs at most once while the list is non-empty: if it already holds items
     * the method returns at once, so later calls reuse the first result. Items are built the same
     * way as in loadSearchGifs. A failed request keeps whatever was added, and if the list is left
     * empty the next call tries again.
     */
    public static void loadTrendingGifs(int limit) {
        if (trendingGifs.size() > 0) {
            return;
        }
        trendingGifs.clear();
        try {
            String response = new HttpHandler().fetchContent(giphyApiBase + "/v1/gifs/trending?api_key=" + RandomKeyPicker.randomKey() + "&limit=" + limit);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int index = 0; index < jsonArray.length(); index++) {
                ItemInfo itemInfo = new ItemInfo();
                JSONObject images = jsonArray.getJSONObject(index).getJSONObject("images");
                itemInfo.setTitle(images.getJSONObject("fixed_height_small_still").getString("url"));
                JSONObject downsampled = images.getJSONObject("fixed_height_downsampled");
                itemInfo.setUrl(downsampled.getString("url"));
                itemInfo.setWidth(Integer.valueOf(downsampled.getString("width")));
                itemInfo.setHeight(Integer.valueOf(downsampled.getString("height")));
                itemInfo.setSummary(images.getJSONObject("original").getString("url"));
                trendingGifs.add(itemInfo);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The window feature must be requested before content is added, so the title and
        // fullscreen settings come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.gif_search_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.gridView = (GridView) findViewById(R.id.gridview);
        SearchAdapter searchAdapter = new SearchAdapter(this);
        this.adapter = searchAdapter;
        this.gridView.setAdapter(searchAdapter);
        this.gridView.setSmoothScrollbarEnabled(true);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle("");
        this.progressDialog.setMessage(getString(R.string.searching));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        // Shown here and dismissed by the LoadThread handler once the trending load returns.
        this.progressDialog.show();
        new LoadThread("", 0, 210, true).start();
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                try {
                    // Position i indexes whichever list the grid shows. A position that is out of
                    // range throws, and the tap is ignored.
                    GifSearchActivity.selectedGif = GifSearchActivity.getCurrentGifs().get(i);
                    GifSearchActivity.this.startActivity(new Intent(GifSearchActivity.this, GifDownloadActivity.class));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gif_search, menu);
        // The SearchView is looked up in the activity layout, not through the inflated menu.
        final SearchView searchView = (SearchView) findViewById(R.id.gif_search_view);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ((InputMethodManager) GifSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // Closing the search returns the grid to trending without clearing searchGifs. The
                // soft keyboard is toggled first.
                GifSearchActivity.showingSearch = false;
                GifSearchActivity.this.adapter.notifyDataSetChanged();
                GifSearchActivity.this.gridView.setAdapter(GifSearchActivity.this.adapter);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is stored even when blank, but only non-blank text starts a load. The
                // stored field is what LoadThread searches for.
                GifSearchActivity.searchQuery = query;
                if (query.trim().length() > 0) {
                    searchView.clearFocus();
                    if (GifSearchActivity.this.progressDialog != null) {
                        GifSearchActivity.this.progressDialog.show();
                    }
                    // Each submit loads from offset 0, so searchGifs is replaced rather than
                    // appended to.
                    new LoadThread(query, 0, 210, false).start();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reads its size and rows from getCurrentGifs on every call, so notifyDataSetChanged is enough
     * to switch between the trending and search lists.
     */
    public class SearchAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SearchAdapter(Context context) {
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
            return GifSearchActivity.getCurrentGifs().size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            if (view == null) {
                itemView = this.inflater.inflate(R.layout.gif_search_grid_item, viewGroup, false);
                itemView.setTag(R.id.picture, itemView.findViewById(R.id.picture));
            } else {
                itemView = view;
            }
            // The picture view is looked up on each bind, whether the row is new or recycled.
            ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);
            if (imageView != null) {
                try {
                    // Loads the item's title, which holds the small still image URL, so the grid
                    // shows static frames. A bad index is caught here.
                    Picasso.with(GifSearchActivity.this).load(GifSearchActivity.getCurrentGifs().get(i).getTitle()).into(imageView);
                } catch (Exception e) {
                }
            }
            return itemView;
        }
    }
}
