package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource: a media file at a Uri. It keeps the Uri; the
 * stand-in player reads the file's duration from it.
 */
public final class ExtractorMediaSource implements MediaSource {

	public static final class Factory {

		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public ExtractorMediaSource createMediaSource(Uri uri) {
			return new ExtractorMediaSource(uri, dataSourceFactory);
		}
	}

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;

	private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
	}

	public Uri getUri() {
		return uri;
	}

	public DataSource.Factory getDataSourceFactory() {
		return dataSourceFactory;
	}
}
