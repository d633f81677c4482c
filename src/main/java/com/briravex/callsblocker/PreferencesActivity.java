/*
 * Hosts the settings fragments and runs pro-version registration. Each fragment is pushed on the
 * back stack with its class name as both tag and entry name, so the top entry's name finds the
 * fragment that gets menu items and unhandled activity results. Registration may detour through a
 * permission request and, on API 26 and later, the account chooser. Their callbacks re-enter
 * onPromoCodeEnterRequired, so the terminate-on-dismiss choice is kept in a static field between
 * steps.
 */
package com.briravex.callsblocker;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;
	private static final int GET_ACCOUNTS = 102;

	/**
	 * Read by the re-entering callbacks and by the dialog's negative button, so the latest
	 * onPromoCodeEnterRequired call decides whether dismissal finishes the activity.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;

	public static final String EXTRA_SETTINGS_TYPE = "type";
	public static final String EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES = "calendar-notification-preferences";

	@Override
	public void onCreate (Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.preferences);
		PreferenceFragment fragment = new MainPreferencesFragment();
		getFragmentManager().beginTransaction()
			.replace(R.id.preferences, fragment, fragment.getClass().getName())
			.addToBackStack(fragment.getClass().getName())
			.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    	AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	@Override
	protected void onDestroy () {
		BackupAppDataService.run(this);
    	AdsUtilities.destroyAds(this);
		super.onDestroy();
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
    	AdsUtilities.pauseAds(this);
    	super.onPause();
    }

    public String getCurrentFragmentName() {
    	// The top entry's name equals the visible fragment's tag. onBackPressed never pops the
    	// last entry, so the index is not driven below zero from here.
    	return(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName());
	}
    
	@Override
    public boolean onOptionsItemSelected (final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
	    		getActivity().onBackPressed();
	    		break;
			default:
				// Every item is reported as handled; items other than Up go to the visible
				// fragment.
				getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
				break;
		}
		return(true);
    }

	public PreferencesActivity getActivity() { return(this); }

	@Override
	public void onBackPressed() {
		// Finishes rather than popping the last entry, so the container never goes empty.
		if (getFragmentManager().getBackStackEntryCount() == 1) finish();
		else getFragmentManager().popBackStack();
	}

	public void buyProVersion() { Main.getInstance().buyProVersion(this); }

	private void getAccounts() {
		// On API 26 and later this opens the chooser limited to "com.google" accounts, and the
		// answer arrives in onActivityResult under GET_ACCOUNTS. Earlier versions return straight
		// to the registration flow.
		if (Build.VERSION.SDK_INT >= 26) startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},null,null, null, null), GET_ACCOUNTS);
		else onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
	}

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
		if ((request_code == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS))) getAccounts();
	}

	@Override
	protected void onActivityResult (int request_code, int result_code, Intent data) {
		// A confirmed chooser pick re-enters registration and a cancel ends it. Other codes go to
		// Main first, and to the visible fragment only when Main returns false.
		if (request_code == GET_ACCOUNTS) {
			if (result_code == Activity.RESULT_OK) onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
		} else if (! Main.getInstance().onActivityResult(request_code, result_code, data)) {
			getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(request_code, result_code, data);
		}
	}

	public static void onPromoCodeEnterRequired(final Activity activity, boolean terminate_on_dismiss) {
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminate_on_dismiss;
		boolean show_dialog = false;
		// Without GET_ACCOUNTS this only asks for it; a grant resumes through
		// onRequestPermissionsResult and getAccounts.
		if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
		else {
			// On API 26 and later, inside this activity, stored registration data is cleared and
			// the dialog opens only if Main reports an account. Otherwise the chooser runs, and
			// its result calls this method again.
			if ((Build.VERSION.SDK_INT >= 26) && (activity instanceof PreferencesActivity)) {
				Main.getInstance().clearRegistrationData();
				String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
				if ((accounts != null) && (accounts.length != 0)) show_dialog = true;
				else ((PreferencesActivity) activity).getAccounts();
			} else show_dialog = true;
		}
		if (show_dialog) {
			RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			// A terminating dialog cannot be closed by back or outside taps, leaving the negative
			// button as the way out.
			if (terminate_on_dismiss) dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					ApplicationPreferences.putString("pro-account", ((RegistrationDialog) dialog).getAccount());
					ApplicationPreferences.putString("pro-key", ((RegistrationDialog) dialog).getKey());
					boolean is_registration_key_valid = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, (is_registration_key_valid ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid), Toast.LENGTH_LONG).show();
					// RegistrationDialog does not auto-dismiss on this button, so an invalid key
					// keeps the dialog open for another try. A valid one closes it and recreates
					// this activity.
					if (is_registration_key_valid) {
						dialog.dismiss();
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
				}
			});
			dialog.show();
		}
	}
}
