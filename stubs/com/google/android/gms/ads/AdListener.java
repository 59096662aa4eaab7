/*
 * Stand-in for Google Mobile Ads' AdListener: the callback an InterstitialAd reports to. The
 * stand-in ad never loads, so nothing calls it.
 */
package com.google.android.gms.ads;

/**
 * Declares only onAdLoaded, while the real AdListener also offers onAdClosed, onAdFailedToLoad and
 * onAdOpened.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}
}
