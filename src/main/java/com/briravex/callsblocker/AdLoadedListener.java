/*
 * Forwards the ad SDK's loaded callback to AdsUtilities.onAdLoaded together with the activity
 * given to the constructor.
 */
package com.briravex.callsblocker;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener  {
	private final Activity iActivity;

	public AdLoadedListener(Activity activity) {
		super();
		iActivity = activity;
	}
	
	protected Activity getActivity() {
		return iActivity;
	}
	
	@Override
	public void onAdLoaded() {
		AdsUtilities.onAdLoaded(getActivity());
	}
}
