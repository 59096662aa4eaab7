/*
 * Stand-in for Google Mobile Ads' InterstitialAd (the ad service can't be had here). It takes the
 * request and never fills it: isLoaded() stays false and the listener never hears onAdLoaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener adListener) {
		// No ad ever loads, so the listener is never told anything.
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Only logs, while the real class reports a failed load through the listener's
	 * onAdFailedToLoad.
	 */
	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "ad requested for " + adUnitId + ": no fill");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
