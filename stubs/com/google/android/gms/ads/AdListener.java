// Stand-in for the Google Mobile Ads SDK, which cannot be had here: it never loads an ad.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}

	public void onAdFailedToLoad(LoadAdError error) {}

	public void onAdClosed() {}
}
