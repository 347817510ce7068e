package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's PlaybackParameters: the playback speed (1 is normal).
 */
public final class PlaybackParameters {

	public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

	public final float speed;

	public PlaybackParameters(float speed) {
		if (speed <= 0)
			throw new IllegalArgumentException("speed must be positive");
		this.speed = speed;
	}
}
