package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's MediaSource: a piece of media the player can prepare.
 */
public interface MediaSource {
}
