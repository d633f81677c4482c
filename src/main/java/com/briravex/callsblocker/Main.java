/*
 * Main registers itself as the single instance in onCreate, initializes ApplicationPreferences,
 * creates notification channels on API 26 and above, and builds the InAppPurchaseObserver. Screens
 * call checkRunnable to gate on termination, cookies consent and permissions, and they forward
 * permission and activity results here. Pro features unlock either through a store purchase or
 * through an account name and key stored in preferences and checked by LicenseServer. Ads are
 * shown only while neither holds. getInstance returns null until onCreate has run.
 */
package com.briravex.callsblocker;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.licensing.LicenseServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: it sets up preferences and notification channels, and holds the app-wide state
 * (permissions, termination, pro version and registration).
 */
public class Main extends Application {
	/**
	 * Request code for requestPermissions; onRequestPermissionsResult ignores answers that carry
	 * any other code.
	 */
	private static final int PERMISSIONS_REQUEST = 1001;
	/**
	 * Parallel to NOTIFICATION_CHANNEL_NAMES: channel i takes name i. createNotificationChannels
	 * picks importance by index (2 and 3), so a reorder must update that test too.
	 */
	private static final String[] NOTIFICATION_CHANNELS = { "background-services", "calls-log-updater", "blocked-call", "new-number", "backup-app-data" };
	private static final int[] NOTIFICATION_CHANNEL_NAMES = { R.string.notification_channel_background_services, R.string.notification_channel_calls_log_updater, R.string.notification_channel_blocked_call, R.string.notification_channel_new_number, R.string.notification_channel_backup_app_data };

	private static Main iInstance = null;
	private InAppPurchaseObserver iInAppPurchaseObserver = null;
	/**
	 * Set by terminate, then read and cleared by the next checkRunnable call.
	 */
	private boolean iTerminated = false;
	// Identity of the activity that last asked for permissions, so a denial is not asked again on its every resume.
	private int iPermissionsRequester = 0;

	public static Main getInstance() { return iInstance; }

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getInstance works for the rest of the setup.
		iInstance = this;
		ApplicationPreferences.initialize(this);
		// NotificationChannel exists only from API 26, so older systems skip this step.
		if (Build.VERSION.SDK_INT >= 26) createNotificationChannels();
		// Its constructor sends the billing availability broadcast, so screens are told once at
		// startup.
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
	}

	@TargetApi(26)
	private void createNotificationChannels() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < NOTIFICATION_CHANNELS.length; i++) {
			// Service channels are silent; the blocked call and new number ones are for the user.
			int importance = (i == 2 || i == 3) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN;
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNELS[i], getString(NOTIFICATION_CHANNEL_NAMES[i]), importance));
		}
	}

	/**
	 * Rebuilds the full list on each call and keeps only the permissions not yet granted.
	 * ANSWER_PHONE_CALLS is added only from API 26, the first level that defines it.
	 */
	private List<String> getMissingPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		permissions.add(Manifest.permission.READ_CALL_LOG);
		permissions.add(Manifest.permission.WRITE_CALL_LOG);
		permissions.add(Manifest.permission.READ_CONTACTS);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (Build.VERSION.SDK_INT >= 26) permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) if (!PermissionUtilities.permissionGranted(this, permission)) missing.add(permission);
		return missing;
	}

	/**
	 * False while the app ends, the cookies consent page is shown or a needed permission is missing
	 * (then requested); true when the app can run.
	 */
	public boolean checkRunnable(Activity activity) {
		if (iTerminated) {
			// The screen resumed after the consent page ended the app; a later start runs again.
			iTerminated = false;
			activity.finish();
			return false;
		}
		// While the consent dialog is shown, permissions are not checked; a later call goes on to
		// them.
		if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) return false;
		List<String> missing = getMissingPermissions();
		if (missing.isEmpty()) return true;
		// For example, activity A asks once and the user denies. A's next resume has the same
		// identity, so nothing is asked. A new activity instance has a new identity and asks
		// again.
		if (iPermissionsRequester != System.identityHashCode(activity)) {
			iPermissionsRequester = System.identityHashCode(activity);
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
		}
		return false;
	}

	public boolean onRequestPermissionsResult(Activity activity, int request_code, String[] permissions, int[] results) {
		// An empty results array means the request was interrupted, and it counts as not granted.
		// Results {GRANTED, DENIED} give false, because every entry must be granted.
		if ((request_code != PERMISSIONS_REQUEST) || (results.length == 0)) return false;
		for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) return false;
		return true;
	}

	public void terminate() { iTerminated = true; }

	public boolean terminated() { return iTerminated; }

	public boolean canBuyProVersion() { return iInAppPurchaseObserver.isBillingAvailable(); }

	public boolean hasPayedFor() { return iInAppPurchaseObserver.hasPayedFor(); }

	public void buyProVersion(Activity activity) { iInAppPurchaseObserver.purchase(activity); }

	public boolean onActivityResult(int request_code, int result_code, Intent data) { return iInAppPurchaseObserver.onActivityResult(request_code, result_code, data); }

	/**
	 * Either route unlocks; isShowingAds is the negation, so a valid key alone removes ads.
	 */
	public boolean canUseProFeatures() { return hasPayedFor() || isRegistrationKeyValid(); }

	public boolean isShowingAds() { return !canUseProFeatures(); }

	public String[] getRegistrationAvailableAccounts() {
		// Only account names of type "com.google" are offered; the array is empty when there are
		// none.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	/**
	 * With both keys gone, isRegistrationKeyValid returns false.
	 */
	public void clearRegistrationData() {
		ApplicationPreferences.removeKey(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY);
		ApplicationPreferences.removeKey(ApplicationPreferences.PRO_VERSION_KEY);
	}

	public boolean isRegistrationKeyValid() {
		String account = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null);
		String key = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_KEY, null);
		// Both stored values must be present before LicenseServer is asked.
		return (account != null) && (key != null) && LicenseServer.isKeyValid(account, key);
	}

	/**
	 * The asset for the device language (name-language.extension) when there is one, else
	 * name.extension.
	 */
	public String getLocalizedAsset(String name, String extension) {
		// With name "help", extension "html" and device language "es", this tries "help-es.html"
		// and falls back to "help.html". Opening and closing the stream only tests whether the
		// asset exists.
		String localized = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			getAssets().open(localized).close();
			return localized;
		} catch (IOException e) {
			return String.format("%s.%s", name, extension);
		}
	}

	public static void showPremiumFeatureDialog(Activity activity) {
		showPremiumFeatureDialog(activity, activity.getString(R.string.premium_feature_message));
	}

	public static void showPremiumFeatureDialog(final Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.premium_feature_title).setMessage(message);
		// The buy button is offered only when billing is available and the item is not owned. In
		// every other case there is a single accept button.
		if (getInstance().canBuyProVersion() && !getInstance().hasPayedFor()) {
			builder.setPositiveButton(R.string.premium_feature_buy_button, new DialogInterface.OnClickListener() {
				// The purchase answer comes back through Main.onActivityResult, matched by its
				// request code.
				public void onClick(DialogInterface dialog, int which) { getInstance().buyProVersion(activity); }
			});
			builder.setNegativeButton(R.string.cancel_button, null);
		} else builder.setPositiveButton(R.string.accept_button, null);
		builder.show();
	}

	/**
	 * An alarm that no observer took, as after a restart of the process: its job is run again.
	 */
	public static void onNotNotifiedAlarm(Context context, String action, long time) {
		LogUtilities.show(Main.class, String.format("Alarm %s not notified at %d", action, time));
		// Only the backup action is run again; any other action is just logged.
		if (BackupAppDataService.ACTION_BACKUP_APP_DATA.equals(action)) BackupAppDataService.run(context);
	}
}
