/*
 * Only stores both values; ExoPlayer's factory also builds data sources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory: keeps its context and user agent.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

	private final Context context;
	private final String userAgent;

	public DefaultDataSourceFactory(Context context, String userAgent) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.userAgent = userAgent;
	}

	public Context getContext() {
		return context;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
