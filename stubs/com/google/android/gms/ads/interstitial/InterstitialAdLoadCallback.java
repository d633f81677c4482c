// Stand-in for the Google Mobile Ads SDK, which cannot be had here: it never loads an ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd ad) {}

	public void onAdFailedToLoad(LoadAdError error) {}
}
