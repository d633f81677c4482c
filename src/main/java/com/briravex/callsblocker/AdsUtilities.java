/*
 * Static helpers that drive a banner AdView with id R.id.ads and interstitial ads for an activity,
 * gated by Main's ads switch and a cookie consent flag stored in ApplicationPreferences.
 * setAdsVisibility initializes the SDK once, hides or shows the banner, attaches the listener and
 * starts a load only with consent; the listener's onAdLoaded then records the banner show time.
 * Interstitials go through loadInterstitialAd and then showInterstitialAd, which shows only every
 * third attempt. The attempt counter is kept across launches in ApplicationPreferences. The
 * display is delayed by a short background task. The pause, resume and destroy helpers log any
 * exception instead of throwing, including a missing view.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class AdsUtilities {
	/**
	 * Set after the first MobileAds.initialize call so later calls skip it for the rest of the
	 * process.
	 */
	private static boolean iInitialized = false;
	/**
	 * Banner most recently set up by setAdsVisibility; destroyAds clears it only when the
	 * destroyed view is this same instance.
	 */
	private static AdView iCurrentAdView = null;

	public static final String GOOGLE_DATA_POLICY_LOCATION = "http://www.google.com/policies/privacy/partners/";

	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";

	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	
	private static void initialize(Activity activity) {
		if (iInitialized == false) {
			MobileAds.initialize(activity, activity.getString(R.string.ad_unit_id));
			iInitialized = true;
		}
	}
	
	/**
	 * Runs when a banner load completes; it checks only the ads switch, not consent, because a
	 * load is started only after consent.
	 */
	public static void onAdLoaded(Activity activity) {
		boolean show = Main.getInstance().isShowingAds();
		AdView ads = (AdView) activity.findViewById(R.id.ads);
		// The show timestamp is written only when the banner will actually be visible.
		if (show) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		ads.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Order matters here: the listener is attached before loadAd so the loaded callback reaches
	 * onAdLoaded for this activity.
	 */
	public static synchronized void setAdsVisibility(Activity activity, final AdLoadedListener listener) {
		AdView ads = (AdView) activity.findViewById(R.id.ads);
		iCurrentAdView = ads;
		// Both conditions must hold, so without consent the banner is GONE and no request is sent.
		boolean show = (Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity));

		initialize(activity);
		ads.setVisibility(show?View.VISIBLE:View.GONE);
		ads.setAdListener(listener);
		if (show && isCookiesConsentObtained(activity)) {
			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			ads.loadAd(builder.build());
		}
	}
	
	/**
	 * If the activity has no R.id.ads view, destroy() throws a NullPointerException, which is
	 * caught and logged here.
	 */
	public static synchronized void destroyAds(Activity activity) {
		try {
			AdView adView = (AdView) activity.findViewById(R.id.ads);
			if (iCurrentAdView == adView)
				iCurrentAdView = null;
			adView.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public static synchronized void pauseAds(Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public static synchronized void resumeAds(Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	/**
	 * The context argument is not used; the flag comes from ApplicationPreferences and defaults to
	 * false.
	 */
	public static boolean isCookiesConsentObtained(Context context) {
		return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false);
	}
	
	public static void setCookiesConsentObtained(Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY, true);
	}

	/**
	 * Returns true when the consent page was launched because consent is still missing, and false
	 * when consent was already given.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
		boolean result = true;

		if (! isCookiesConsentObtained(activity)) {
			HtmlActivity.show(
					activity,
					"file:///android_asset/" + Main.getInstance().getLocalizedAsset("cookies_policy", "html"),
					COOKIES_CONSENT_OBTAINED_KEY,
					R.string.accept_button,
					R.string.exit_button,
					true);
		} else {
			result = false;
		}
		return result;
	}

	public static void refreshInterstitialAd(Activity activity, final InterstitialAd interstitialAd) {
	}

	/**
	 * Returns null when ads are off; without consent it returns an ad that was never asked to
	 * load, so its isLoaded() stays false.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity) {
		InterstitialAd interstitialAd = null;

		initialize(activity);
		if (Main.getInstance().isShowingAds()) {
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
			if (isCookiesConsentObtained(activity)) {
				AdRequest.Builder builder = new AdRequest.Builder();
				builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
				interstitialAd.loadAd(builder.build());
			}
		}
		// Callers pass this result straight to showInterstitialAd, which accepts null.
		return interstitialAd;
	}

	/**
	 * The listener's onAdClosed is called right away whenever nothing is shown, so callers can
	 * continue from that one callback either way.
	 */
	public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener adListener) {
		boolean show = false;

		if (interstitialAd != null && interstitialAd.isLoaded() && Main.getInstance().isShowingAds()) {
			// The attempt counter is read and then incremented, so it only counts calls that
			// reached this point with a loaded ad and ads enabled.
			int number = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, number + 1);
			// Only attempts whose previous count is a multiple of 3 display the ad: stored counts
			// 0, 3, 6 show, so 1 in 3. For example, a stored count of 4 gives 4 % 3 = 1, the count
			// becomes 5, nothing is shown and onAdClosed fires at once.
			switch (number % 3) {
				case 0:
					ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
					ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
					AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, adListener));
					show = true;
					break;
			}
		}
		// When show is true the listener is not called here; it was handed to the interstitial and
		// hears its own close event.
		if ((!show) && (adListener != null)) adListener.onAdClosed();
	}

	/**
	 * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds off the main thread, then calls show()
	 * from onPostExecute, which AsyncTask runs on the main thread.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100L;

		private final InterstitialAd iInterstitialAd;

		ShowInterstitialTask(InterstitialAd interstitialAd, AdListener adListener) {
			iInterstitialAd = interstitialAd;
			// The caller's listener replaces any listener already set on the ad, so its onAdClosed
			// fires when the user dismisses it.
			iInterstitialAd.setAdListener(adListener);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			iInterstitialAd.show();
		}
	}
}
