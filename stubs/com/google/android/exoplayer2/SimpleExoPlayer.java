package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer: a player that renders nothing. It keeps its source,
 * the source's duration (read with MediaMetadataRetriever, clipped by a ClippingMediaSource),
 * a position that runs with the clock times the speed while playing, the repeat mode and its
 * listeners, which it calls on the thread that created it.
 */
public class SimpleExoPlayer implements Player {

	private final Context context;
	private final Handler handler;
	private final List<EventListener> listeners = new ArrayList<>();
	private MediaSource mediaSource;
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private int repeatMode = REPEAT_MODE_OFF;
	private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
	private long durationMs = C.TIME_UNSET;
	private long positionMs;
	private long positionSetAt;

	SimpleExoPlayer(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getPlaybackState() {
		return playbackState;
	}

	/**
	 * Starts at position 0 in the buffering state; the source's duration is read on the player's
	 * thread, then the state becomes ready (or idle if the media cannot be read).
	 */
	public void prepare(MediaSource mediaSource) {
		this.mediaSource = mediaSource;
		durationMs = C.TIME_UNSET;
		positionMs = 0;
		positionSetAt = SystemClock.elapsedRealtime();
		setState(STATE_BUFFERING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (SimpleExoPlayer.this.mediaSource != mediaSource)
					return;
				durationMs = readDurationMs(mediaSource);
				positionSetAt = SystemClock.elapsedRealtime();
				setState(durationMs == C.TIME_UNSET ? STATE_IDLE : STATE_READY);
			}
		});
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady)
			return;
		holdPosition();
		this.playWhenReady = playWhenReady;
		notifyState();
	}

	@Override
	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	@Override
	public void setRepeatMode(int repeatMode) {
		holdPosition();
		this.repeatMode = repeatMode;
	}

	@Override
	public int getRepeatMode() {
		return repeatMode;
	}

	@Override
	public void seekTo(long positionMs) {
		long duration = durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs;
		this.positionMs = Math.max(0, Math.min(positionMs, duration));
		positionSetAt = SystemClock.elapsedRealtime();
		if (playbackState == STATE_ENDED)
			setState(STATE_READY);
	}

	@Override
	public void setPlaybackParameters(PlaybackParameters playbackParameters) {
		holdPosition();
		this.playbackParameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
	}

	@Override
	public PlaybackParameters getPlaybackParameters() {
		return playbackParameters;
	}

	/**
	 * Keeps the position; the source must be prepared again to play.
	 */
	@Override
	public void stop() {
		holdPosition();
		mediaSource = null;
		setState(STATE_IDLE);
	}

	@Override
	public void release() {
		holdPosition();
		mediaSource = null;
		playbackState = STATE_IDLE;
		listeners.clear();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public long getDuration() {
		return durationMs;
	}

	@Override
	public long getCurrentPosition() {
		if (playbackState != STATE_READY || !playWhenReady)
			return positionMs;
		long position = positionMs + (long) ((SystemClock.elapsedRealtime() - positionSetAt) * playbackParameters.speed);
		if (durationMs == C.TIME_UNSET || position < durationMs)
			return position;
		if (repeatMode != REPEAT_MODE_OFF && durationMs > 0)
			return position % durationMs;
		return durationMs;
	}

	/**
	 * Stores the running position so a change of speed, mode or play state goes on from it; at
	 * the end without repeat the state becomes ended.
	 */
	private void holdPosition() {
		positionMs = getCurrentPosition();
		positionSetAt = SystemClock.elapsedRealtime();
		if (playbackState == STATE_READY && playWhenReady && repeatMode == REPEAT_MODE_OFF
				&& durationMs != C.TIME_UNSET && positionMs >= durationMs)
			setState(STATE_ENDED);
	}

	private void setState(int state) {
		if (playbackState == state)
			return;
		playbackState = state;
		notifyState();
	}

	private void notifyState() {
		for (EventListener listener : new ArrayList<>(listeners))
			listener.onPlayerStateChanged(playWhenReady, playbackState);
	}

	/**
	 * The duration in ms of the media behind a source, C.TIME_UNSET if it cannot be read.
	 */
	private long readDurationMs(MediaSource source) {
		if (source instanceof ClippingMediaSource) {
			ClippingMediaSource clipping = (ClippingMediaSource) source;
			long full = readDurationMs(clipping.getMediaSource());
			if (full == C.TIME_UNSET)
				return C.TIME_UNSET;
			long start = clipping.getStartPositionUs() / 1000;
			long end = clipping.getEndPositionUs() == C.TIME_END_OF_SOURCE ? full : Math.min(full, clipping.getEndPositionUs() / 1000);
			return start > end ? C.TIME_UNSET : end - start;
		}
		if (source instanceof ExtractorMediaSource) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(context, ((ExtractorMediaSource) source).getUri());
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				return duration == null ? C.TIME_UNSET : Long.parseLong(duration);
			} catch (RuntimeException e) {
				return C.TIME_UNSET;
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
		}
		return C.TIME_UNSET;
	}
}
