package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' initialisation status; it holds no ad source.
 */
public interface InitializationStatus {
}
