/*
 * Lets the user submit a video page address, loads it into an external conversion page inside a
 * WebView, and polls that page with JavaScript until a download link shows up. The link is then
 * downloaded to a temporary file, which becomes the current media path before the editor opens.
 * searchDialog is shared state between the polling task and the JavaScript callback: once the
 * callback dismisses it, polling stops. progressDialog covers the download, and its Cancel button
 * cancels downloadTask. The steps run in order: search, poll, download, then the editor screen.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import melterix.util.FfmpegHelper;
import melterix.util.MediaScannerClient;
import melterix.util.VideoSelector;

public class VideoDownloadActivity extends AppCompatActivity{

    /**
     * Shows the conversion page and is the target of the link query in LinkPollTask.
     */
    WebView webView;
    /**
     * Created once in onCreate, so repeated downloads from this screen write to the same file. On
     * success it is handed to FfmpegHelper as the current path.
     */
    String outputPath;
    ProgressDialog progressDialog;
    /**
     * Assigned by the poll callback when a link is found, and cancelled by the progress dialog's
     * Cancel button.
     */
    DownloadTask downloadTask;
    SearchView searchView;
    /**
     * Its showing state doubles as the stop signal for LinkPollTask's loop.
     */
    private ProgressDialog searchDialog;


    /**
     * A blank or whitespace-only query does nothing. Otherwise the query is appended as is after
     * the page fragment, and polling starts while the page is still loading.
     */
    private void startSearch(String txt){
        if(txt.trim().length() > 0){
            searchView.clearFocus();
            searchDialog.show();
            webView.loadUrl("https://en.savefrom.net/#url=" + txt);
            new LinkPollTask().execute("");
        }

    }

    /**
     * Starts a search with the field's current text, the same way as submitting from the keyboard.
     */
    public void onClick(View v) {
        startSearch(searchView.getQuery().toString());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_download_activity);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //online video listener
       webView = findViewById(R.id.videoPreview);
        WebSettings wSettings = webView.getSettings();
        wSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()

        {
            // Returning true after loading the URL here keeps redirects and clicked links inside
            // this WebView instead of handing them to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        outputPath = FfmpegHelper.createTempPath(this);
        progressDialog = new ProgressDialog(this);
        // Stays indeterminate until the first onProgressUpdate, which only happens when the server
        // reports a content length.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches cannot close it, so the Cancel button is the only way out
        // during a download.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getText(R.string.cancel) ,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The download loop checks isCancelled between chunks, so cancelling takes
                        // effect at the next read.
                        downloadTask.cancel(true);
                    }
                });



        searchView = (SearchView) findViewById(R.id.url_search_view);
        // Shows the search field already expanded rather than as an icon.
        searchView.onActionViewExpanded();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Toggle keyboard
                InputMethodManager mgr = (InputMethodManager)VideoDownloadActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning true consumes the close event, so the field keeps its default state
                // and only the keyboard is toggled.
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing has no effect; a search starts only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                startSearch(s);
                return true;
            }
        });
        searchDialog = new ProgressDialog(this);
        searchDialog.setTitle("");
        searchDialog.setMessage(getString(R.string.searching));
        searchDialog.setIndeterminate(true);
        // Not cancelable, so it stays until the callback finds a link or polling runs out.
        searchDialog.setCancelable(false);

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));
    }

    private class LinkPollTask extends AsyncTask<String, Integer, String> {
        // Scans the page for the download link, up to ten times
        @Override
        protected String doInBackground(String... sUrl) {
            // Each round waits a second, queries the page, then waits another second and checks
            // the dialog. Ten rounds make a limit of about twenty seconds.
            for(int i = 0; i < 10; i++){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // evaluateJavascript has to run on the UI thread. runOnUiThread only calls the
                // wrapped Thread's run method there and never starts it as a separate thread.
                VideoDownloadActivity.this.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The result arrives JSON-encoded. A string comes wrapped in double
                        // quotes, and a missing element yields the text null, which is why the
                        // callback rejects "null" and strips quotes.
                        webView.evaluateJavascript("(function() { return (document.getElementsByClassName('link-download')[0].href); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if(s != null && s.trim().length()>0 && !s.equals("null")){
                                    // Dismissing here hides the dialog and also tells the
                                    // background loop to stop at its next check.
                                    searchDialog.dismiss();
                                    downloadTask = new DownloadTask(VideoDownloadActivity.this);
                                    // Quote stripping turns a result such as "\"abc\"" into abc
                                    // before it is used as the download URL.
                                    downloadTask.execute(s.replaceAll("\"", ""));
                                }

                            }
                        });
                    }
                }));
                try {
                    // The second pause gives the asynchronous callback time to run before the
                    // dialog state is read.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!searchDialog.isShowing()){
                    return null;
                }
            }
            // All ten rounds passed without a link, so the dialog is closed and nothing is
            // downloaded.
            searchDialog.dismiss();
            return null;

        }
    }


    // Downloads the video to outputPath
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        public DownloadTask(Context context){

        }

        /**
         * Returns null on success and an error text on failure. A cancelled task skips
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // This is -1 when the server sends no length; then no progress is published and
                // the dialog stays indeterminate.
                long fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(outputPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per 4096-byte chunk. Bytes already written stay
                    // in the file.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes its toString text and counts as a failed download.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                // The connection is closed only after both streams, on every path including
                // errors.
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The dialog closes first, so it also disappears when result holds an error.
            progressDialog.dismiss();
            if (result == null){
                new MediaScannerClient(VideoDownloadActivity.this).scanFile(outputPath);
                // VideoEditorActivity reads this path in onCreate, so it has to be set before the
                // editor starts.
                FfmpegHelper.setCurrentPath(outputPath);
                Intent intent = new Intent(VideoDownloadActivity.this, VideoEditorActivity.class);
                startActivity(intent);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first update switches the dialog to a determinate 0–100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is visible before any
            // bytes are read.
            progressDialog.show();
        }
    }

}
