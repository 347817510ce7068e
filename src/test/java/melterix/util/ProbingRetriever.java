package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Robolectric's retriever decodes nothing. Files a job writes on the way (converted clips, the
 * slideshow's copy of its audio) get their facts read with ffprobe and their frames decoded by
 * ffmpeg when opened.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbingRetriever extends ShadowMediaMetadataRetriever {
	private String path;

	private void probe(String path) {
		this.path = path;
		if (path != null && extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null
				&& new File(path).length() > 0) {
			try {
				TestMedia.register(path);
			} catch (Throwable t) {
				// Not a finished media file.
			}
		}
	}

	@Implementation
	@Override
	protected void setDataSource(String path) {
		super.setDataSource(path);
		probe(path);
	}

	@Implementation
	@Override
	protected void setDataSource(Context context, Uri uri) {
		super.setDataSource(context, uri);
		probe(uri.getPath());
	}

	@Implementation
	@Override
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		Bitmap b = super.getFrameAtTime(timeUs, option);
		try {
			return b != null || path == null ? b : TestMedia.frame(path, timeUs);
		} catch (Exception e) {
			return null;
		}
	}
}
