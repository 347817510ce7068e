package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Player interface: the playback states, repeat modes and calls the
 * app uses. Implemented by the stand-in SimpleExoPlayer.
 */
public interface Player {

	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	int REPEAT_MODE_OFF = 0;
	int REPEAT_MODE_ONE = 1;
	int REPEAT_MODE_ALL = 2;

	/**
	 * Receives player events on the thread that created the player.
	 */
	interface EventListener {
		default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		}
	}

	void addListener(EventListener listener);

	void removeListener(EventListener listener);

	int getPlaybackState();

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();

	void setRepeatMode(int repeatMode);

	int getRepeatMode();

	void seekTo(long positionMs);

	void setPlaybackParameters(PlaybackParameters playbackParameters);

	PlaybackParameters getPlaybackParameters();

	void stop();

	void release();

	long getDuration();

	long getCurrentPosition();
}
