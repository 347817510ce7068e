package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' reward of a rewarded video; no video ever gives one here.
 */
public interface RewardItem {

	String getType();

	int getAmount();
}
