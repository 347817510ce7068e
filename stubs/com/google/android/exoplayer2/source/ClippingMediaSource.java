package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

/**
 * Stand-in for ExoPlayer 2's ClippingMediaSource: the part of another source between two
 * positions in microseconds; an end of C.TIME_END_OF_SOURCE means the source's end.
 */
public final class ClippingMediaSource implements MediaSource {

	private final MediaSource mediaSource;
	private final long startPositionUs;
	private final long endPositionUs;

	public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
		if (startPositionUs < 0)
			throw new IllegalArgumentException("start position is negative");
		if (endPositionUs != C.TIME_END_OF_SOURCE && endPositionUs < startPositionUs)
			throw new IllegalArgumentException("end position is before start position");
		this.mediaSource = mediaSource;
		this.startPositionUs = startPositionUs;
		this.endPositionUs = endPositionUs;
	}

	public MediaSource getMediaSource() {
		return mediaSource;
	}

	public long getStartPositionUs() {
		return startPositionUs;
	}

	public long getEndPositionUs() {
		return endPositionUs;
	}
}
