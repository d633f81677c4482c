// Stand-in for the Google Mobile Ads SDK, which cannot be had here: it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner that stays empty: it takes no room beyond an exact size the layout gives it, and every
 * load fails.
 */
public class AdView extends View {
	private AdListener iAdListener = null;

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onMeasure(int width_spec, int height_spec) {
		setMeasuredDimension(resolveSize(0, width_spec), resolveSize(0, height_spec));
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (iAdListener != null) iAdListener.onAdFailedToLoad(new LoadAdError());
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
