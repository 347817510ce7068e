/*
 * Asks the system media scanner to index one file: scanFile stores the path, drops any earlier
 * connection and opens a new one; the scan starts in onMediaScannerConnected, and onScanCompleted
 * closes the connection.
 */
package melterix.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
	MediaScannerConnection scanner;
	String path;
	Context context;

	public MediaScannerClient(Context context) {
		this.context = context;
	}

	public void scanFile(String path) {
		this.path = path;
		if (scanner != null) {
			scanner.disconnect();
		}
		scanner = new MediaScannerConnection(context, this);
		scanner.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			scanner.scanFile(path, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
