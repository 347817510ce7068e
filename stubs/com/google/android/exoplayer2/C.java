package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's constants class: the time markers the stand-ins use.
 */
public final class C {

	/** An unknown time or duration. */
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	/** The end of a source, as a clipping end position. */
	public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

	private C() {
	}
}
