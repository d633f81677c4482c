// Stand-in for the Google Mobile Ads SDK, which cannot be had here: it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The older interstitial: every load fails, so it is never loaded and show does nothing.
 */
public class InterstitialAd {
	private AdListener iAdListener = null;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String ad_unit_id) {}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (iAdListener != null) iAdListener.onAdFailedToLoad(new LoadAdError());
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {}
}
