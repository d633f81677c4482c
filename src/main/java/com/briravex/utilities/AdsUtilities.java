/*
 * Shows banner and interstitial ads through Google Mobile Ads, gated by Main's isShowingAds flag
 * and a cookie-consent flag kept in ApplicationPreferences. MobileAds is initialized lazily the
 * first time a banner or interstitial is set up. For banners, setAdsVisibility shows or hides the
 * activity's ads view and requests an ad; AdLoadedListener then re-checks the flag once the ad
 * arrives. For interstitials, AdInterstitial wraps the ad returned by InterstitialAd.load and
 * forwards calls to it. showInterstitialAd counts attempts, shows on every third, and runs the
 * show after a short background delay through ShowInterstitialTask.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.briravex.callsblocker.ApplicationPreferences;
import com.briravex.callsblocker.HtmlActivity;
import com.briravex.callsblocker.Main;
import com.briravex.callsblocker.R;

public class AdsUtilities {
	/**
	 * Preference keys under which this class stores show times, counters and the consent flag.
	 */
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";
	
	/**
	 * Holds the banner last passed to setAdsVisibility; destroyAds clears it only when destroying
	 * that same view.
	 */
	private static AdView iCurrentAdView = null;
	/**
	 * Guards MobileAds.initialize so the call is made at most once per process.
	 */
	private static boolean iInitialized = false;
	
	private static void initialize (Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}
	
	/**
	 * Reads isShowingAds again at load time rather than trusting the value from the request, and
	 * records the show time only when the banner is made visible.
	 */
	private static void onBannerLoaded (Activity activity) {
		boolean showing = Main.getInstance().isShowingAds();
		AdView view = (AdView) activity.findViewById(R.id.ads);
		if (showing) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		view.setVisibility(showing?View.VISIBLE:View.GONE);
	}
	
	/**
	 * The view is visible only with ads enabled and consent given. The listener is attached either
	 * way, but a request is made only in the visible case.
	 */
	public static synchronized void setAdsVisibility (Activity activity, AdLoadedListener listener) {
		AdView view = (AdView) activity.findViewById(R.id.ads);
		iCurrentAdView = view;
		int showing = ((Main.getInstance().isShowingAds()) && (isCookiesConsentObtained(activity)))?1:0;
		initialize(activity);
		view.setVisibility((showing!=0)?View.VISIBLE:View.GONE);
		view.setAdListener(listener);
		if ((showing != 0) && (isCookiesConsentObtained(activity))) {
			AdRequest adRequest = new AdRequest.Builder().build();
			view.loadAd(adRequest);
		}
	}
	
	/**
	 * Any exception, including a missing ads view, is logged and swallowed rather than thrown to
	 * the caller; pauseAds and resumeAds below behave the same.
	 */
	public static synchronized void destroyAds (Activity activity) {
		try {
			AdView view = (AdView) activity.findViewById(R.id.ads);
			if (iCurrentAdView == view) iCurrentAdView = null;
			view.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public static synchronized void pauseAds (Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public static synchronized void resumeAds (Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	/**
	 * The context is not used; the flag defaults to false, so nothing loads until
	 * setCookiesConsentObtained has run.
	 */
	public static boolean isCookiesConsentObtained (Context context) {
		return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false);
	}
	
	public static void setCookiesConsentObtained (Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY, true);
	}
	
	/**
	 * Opens the bundled cookies policy page with accept and exit buttons, passing the consent key
	 * along, and returns true only when that page was opened.
	 */
	public static boolean showCookiesConsentDialogIfNeeded (Activity activity) {
		boolean dialogShown = false;
		if (! isCookiesConsentObtained(activity)) {
			dialogShown = true;
    		HtmlActivity.show(activity, "file:///android_asset/cookies_policy.html", COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
		}
		return dialogShown;
	}
	
	/**
	 * Delegates to load, which does nothing while a load is pending or consent is missing.
	 */
	public static void refreshInterstitialAd (AdInterstitial interstitial) {
		interstitial.load();
	}
	
	/**
	 * Returns null when ads are disabled, otherwise an ad whose loading starts in its constructor;
	 * showInterstitialAd accepts either.
	 */
	public static AdInterstitial loadInterstitialAd (Activity activity, boolean autorefresh) {
		AdInterstitial ad = null;
		initialize(activity);
		if (Main.getInstance().isShowingAds()) {
			ad = new AdInterstitial(activity, autorefresh);
		}
		return ad;
	}
	
	public static AdInterstitial loadInterstitialAd (Activity activity) {
		return loadInterstitialAd(activity, true);
	}
	
	/**
	 * Only attempts with a loaded ad while ads are enabled are counted. When no ad is shown, the
	 * listener is called at once so the caller can continue; when one is shown, the dismiss
	 * callback calls it later instead.
	 */
	public static void showInterstitialAd (Context context, AdInterstitial ad, AdInterstitial.OnInterstitialDismissed listener) {
		boolean shown = false;
		if ((ad != null) && (ad.isLoaded()) && (Main.getInstance().isShowingAds())) {
			// attempts is the count before this call: stored values 0, 1, 2, 3 give show, skip,
			// skip, show.
			int attempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, attempts + 1);
			// Only one of every three attempts shows an interstitial
			if ((attempts % 3) == 0) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(ad, listener));
				shown = true;
			}
		}
		if ((! shown) && (listener != null)) listener.onAdClosed();
	}

	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;
		
		public AdLoadedListener (Activity activity) {
			iActivity = activity;
		}
		
		@Override
		public void onAdLoaded() {
			AdsUtilities.onBannerLoaded(iActivity);
		}
	}
	
	/**
	 * Subclasses InterstitialAd but keeps the actually loaded ad in iInterstitialAd and forwards
	 * to it; the getters return null and the setters do nothing until an ad has loaded.
	 */
	public static class AdInterstitial extends InterstitialAd {
		private final Activity iActivity;
		private final boolean iAutoRefresh;
		/**
		 * Prevents overlapping loads; cleared on both success and failure.
		 */
		private boolean iLoading = false;
		private OnInterstitialDismissed iOnInterstitialDismissed = null;
		private InterstitialAd iInterstitialAd = null;
		private FullScreenContentCallback iFullScreenContentCallback = null;
		
		AdInterstitial (Activity activity, boolean autorefresh) {
			iActivity = activity;
			iAutoRefresh = autorefresh;
			load();  
		}
		
		@Override
		public String getAdUnitId() {
			return iActivity.getString(R.string.interstitial_ad_unit_id);
		}

		public void load() {
			if ((! iLoading) && (AdsUtilities.isCookiesConsentObtained(iActivity))) {
				iLoading = true;
				AdRequest adRequest = new AdRequest.Builder().build();
				// Calls the static InterstitialAd.load inherited from the superclass, with
				// callbacks that fill iInterstitialAd.
				load(iActivity, getAdUnitId(), adRequest, new InterstitialLoadCallbacks());
			}
		}
		
		/**
		 * True from a successful load until the ad is shown.
		 */
		public boolean isLoaded() {
			return iInterstitialAd != null;
		}

		@Override
		public void show (Activity activity) {
			if (iInterstitialAd != null) {
				iInterstitialAd.show(activity);
			}
		}

		/**
		 * Shows on the activity the ad was created for.
		 */
		public void show() {
			show(iActivity);
		}
		
		public void setOnListenerDismissedCallback (OnInterstitialDismissed onInterstitialDismissed) {
			iOnInterstitialDismissed = onInterstitialDismissed;
		}
		
		public OnInterstitialDismissed getOnInterstitialDismissed() {
			return iOnInterstitialDismissed;
		}
	
		@Override
		public void setFullScreenContentCallback (FullScreenContentCallback fullScreenContentCallback) {
			// Stored here rather than on the loaded ad, so it applies to every later ad; the
			// internal callback installed on each loaded ad forwards to it.
			iFullScreenContentCallback = fullScreenContentCallback;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		@Override
		public void setImmersiveMode (boolean immersiveModeEnabled) {
			if (iInterstitialAd != null) {
				iInterstitialAd.setImmersiveMode(immersiveModeEnabled);
			}
		}

		@Override
		public ResponseInfo getResponseInfo() {
			return (iInterstitialAd != null)?iInterstitialAd.getResponseInfo():null;
		}

		@Override
		public void setOnPaidEventListener (OnPaidEventListener onPaidEventListener) {
			if (iInterstitialAd != null) {
				iInterstitialAd.setOnPaidEventListener(onPaidEventListener);
			}
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			return (iInterstitialAd != null)?iInterstitialAd.getOnPaidEventListener():null;
		}

		private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
			@Override
			public void onAdLoaded (InterstitialAd ad) {
				iLoading = false;
				iInterstitialAd = ad;
				// The dismiss listener set by ShowInterstitialTask runs before the stored
				// full-screen callback.
				iInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
	                    // A loaded ad is used once, so the reference is dropped on show; isLoaded
	                    // stays false until the automatic reload, if enabled, completes.
	                    iInterstitialAd = null;
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
	                    if (iAutoRefresh) load();
					}
				});
			}

			@Override
			public void onAdFailedToLoad (LoadAdError adError) {
				// No retry here; a later load or refreshInterstitialAd call starts a new attempt.
				iLoading = false;
			}
		}
		
		public interface OnInterstitialDismissed {
			void onAdClosed();
		}
	}

	/**
	 * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds off the UI thread; onPostExecute then runs
	 * on the UI thread, attaching the listener and showing the ad.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100L;
		
		private final AdInterstitial iInterstitial;
		private final AdInterstitial.OnInterstitialDismissed iListener;
		
		ShowInterstitialTask (AdInterstitial ad, AdInterstitial.OnInterstitialDismissed listener) {
			iInterstitial = ad;
			iListener = listener;
		}
		
		@Override
		protected Void doInBackground (Void... data) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
	}
}
