/*
 * Previews the GIF chosen on the search screen and downloads it to an output path. A click starts
 * DownloadTask, an AsyncTask that streams the URL to outputPath in the background while a progress
 * dialog shows percent done; cancelling the dialog cancels the task. On success the file goes to
 * the media scanner, and a completion dialog offers either going back to search or opening the
 * download in GifEditorActivity, whose static file path is set first.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import melterix.util.FfmpegHelper;
import melterix.util.MediaScannerClient;
import melterix.util.VideoSelector;

public class GifDownloadActivity extends AppCompatActivity {

    ImageView previewView;

    String outputPath;
    DownloadTask downloadTask;
    ProgressDialog progressDialog;
    AlertDialog completionDialog;
    private DecimalFormat decimalFormat = new DecimalFormat("####.##MB");

    public void onClick(View view) {
        downloadTask = new DownloadTask(this);
        // The URL comes from the static selection held by GifSearchActivity. A new task is built
        // per click because an AsyncTask can be executed only once.
        downloadTask.execute(GifSearchActivity.selectedGif.getUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_download_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        previewView = (ImageView) findViewById(R.id.gifPreview);

        DrawableImageViewTarget target = new DrawableImageViewTarget(previewView);
        Glide.with(this).load(GifSearchActivity.selectedGif.getUrl()).into(target);

        // outputPath is computed once here, so every download started from this screen writes to
        // the same path and replaces what was there.
        outputPath = FfmpegHelper.getGifOutputPath(this);

        progressDialog = new ProgressDialog(this);
        // The dialog stays indeterminate until the first progress update. If the server sends no
        // length, no update ever comes and it stays that way.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker and makes isCancelled true, which the read
                // loop checks on each chunk. A cancelled task reports to onCancelled, not
                // onPostExecute, so no completion dialog appears.
                downloadTask.cancel(true);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.download_complete);

        builder.setNegativeButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });

        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The editor reads its file from this static path in onCreate, so the path must be
                // set before the activity starts.
                GifEditorActivity.setFilePath(outputPath);
                GifDownloadActivity.this.startActivity(new Intent(GifDownloadActivity.this, GifEditorActivity.class));
            }
        });

        completionDialog = builder.create();

        VideoSelector.loadBanner(this, (AdView) findViewById(R.id.adView));


    }


    /**
     * Returns null on success or cancellation and an error text otherwise. Only a null result
     * counts as success in onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        public DownloadTask(Context context) {

        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the rfile
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                long fileLength = connection.getContentLength();

                // download the rfile
                input = connection.getInputStream();
                output = new FileOutputStream(outputPath);

                // Copies in 4096-byte chunks and publishes total*100/fileLength, e.g. 512000 of
                // 2048000 bytes gives 25. total is a long, so the product does not overflow for
                // large files.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Streams close whether the copy succeeded, failed or was cancelled. A close
                // failure is ignored so that the disconnect still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null)
                progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissing can throw once the activity window is gone. The exception is ignored
                // so that the result is still handled.
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
            // An error text only closes the progress dialog. A null result has the scanner index
            // the new file and then shows the completion choices.
            if (result == null) {

                new MediaScannerClient(GifDownloadActivity.this).scanFile(outputPath);

                if (completionDialog != null)
                    completionDialog.show();
            }
        }


    }


}
