package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DataSource: the stand-in player reads files itself, so only the
 * factory type is kept.
 */
public interface DataSource {

	interface Factory {
	}
}
