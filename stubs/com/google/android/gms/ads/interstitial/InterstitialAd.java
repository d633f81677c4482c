// Stand-in for the Google Mobile Ads SDK, which cannot be had here: it never loads an ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	/**
	 * Every load fails, so the callback never receives an ad.
	 */
	public static void load(Context context, String ad_unit_id, AdRequest request, InterstitialAdLoadCallback callback) {
		callback.onAdFailedToLoad(new LoadAdError());
	}

	public abstract String getAdUnitId();

	public abstract void show(Activity activity);

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract FullScreenContentCallback getFullScreenContentCallback();

	public abstract void setImmersiveMode(boolean immersive_mode_enabled);

	public abstract ResponseInfo getResponseInfo();

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract OnPaidEventListener getOnPaidEventListener();
}
