/*
 * Exercises the preferences screen, the consent page and the pro state through real activities
 * under Robolectric. grant() stores cookie consent and grants every runtime permission these
 * screens check, so the tests reach the screens themselves. click() performs a preference click
 * and drains the main looper, so dialogs and handlers posted by the click exist before the
 * asserts. The @After hook resets TestBilling to unpaid, so a paid state set by one test does not
 * leak into the next.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.TestBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void unpaid() { TestBilling.setPaid(false); }

	private void grant() {
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Idling after performClick runs the work the click posted, such as showing a dialog, so the
	 * next line can see its result.
	 */
	private static Preference click(PreferenceFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		preference.performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/**
	 * Reads the title the shadow recorded for the dialog.
	 */
	private static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

	@Test
	public void residentToggleProFeaturesAndPromoCode() {
		grant();
		// Adds an account so the promo code flow has one to store as pro-account.
		shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.google"));
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName());

		// The loop toggles twice, so both the on path (service started) and the off path (service
		// stopped) are checked whatever the default is.
		boolean resident = ApplicationPreferences.getBoolean("memory-resident-app", ApplicationPreferences.MEMORY_RESIDENT_APP_DEFAULT);
		for (int i = 0; i < 2; i++) {
			click(fragment, "memory-resident-app");
			resident = !resident;
			// The default passed is the opposite of the expected value, so the assert fails unless
			// the key was actually written.
			assertEquals(resident, ApplicationPreferences.getBoolean("memory-resident-app", !resident));
			Intent service = resident ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
			assertEquals(ResidentService.class.getName(), service.getComponent().getClassName());
		}

		// Not pro: each backup feature shows the premium dialog and starts nothing.
		String premium = app.getString(R.string.premium_feature_title);
		for (String key : new String[] { "local-backups-folder", "backup-app-data", "automatic-app-data-backup" }) {
			click(fragment, key);
			// The key is the assert message, naming which preference failed. Resetting afterwards
			// means the next getLatestAlertDialog sees only a dialog the next click shows.
			assertEquals(key, premium, title(ShadowAlertDialog.getLatestAlertDialog()));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			ShadowAlertDialog.reset();
		}
		assertFalse(ApplicationPreferences.getBoolean("automatic-app-data-backup", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
		Preference restore = fragment.findPreference("restore-app-data-from-local-backup");
		restore.getOnPreferenceClickListener().onPreferenceClick(restore);
		assertEquals(premium, title(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.reset();

		// Six taps on the version do nothing; the seventh opens the promo code dialog, whose key is refused.
		for (int i = 0; i < 6; i++) click(fragment, "app-version");
		// Null here because the dialogs were reset after the restore check, so none of the six
		// taps opened one.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(fragment, "app-version");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog instanceof RegistrationDialog);
		((EditText) dialog.findViewById(R.id.text)).setText("ABCD-1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen account is saved even though the key itself is refused.
		assertEquals("someone@example.com", ApplicationPreferences.getString("pro-account", null));
		assertEquals(app.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		// The dialog stays open after a refused key so the user can retry.
		assertTrue(dialog.isShowing());
		assertFalse(Main.getInstance().isRegistrationKeyValid());
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void consentPageAcceptStoresConsentCancelEndsApp() {
		// Without stored consent, the first launch opens HtmlActivity for the consent page.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent consent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), consent.getComponent().getClassName());

		HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, consent).setup().get();
		page.findViewById(R.id.cancel_button).performClick();
		assertTrue(page.isFinishing());
		assertTrue(Main.getInstance().terminated());
		// Reading with default true proves that cancelling wrote false rather than leaving the key
		// unset.
		assertFalse(ApplicationPreferences.getBoolean("cookies-consent-obtained", true));
		// After cancelling, the next resume finishes the main screen.
		main.pause().resume();
		assertTrue(main.get().isFinishing());

		// A fresh MainActivity does not finish, and it again opens the consent page.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(main.get().isFinishing());
		page = Robolectric.buildActivity(HtmlActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		page.findViewById(R.id.accept_button).performClick();
		assertTrue(page.isFinishing());
		assertTrue(ApplicationPreferences.getBoolean("cookies-consent-obtained", false));
		assertFalse(Main.getInstance().terminated());
		// With consent stored, the next resume goes on to ask for the permissions.
		main.pause().resume();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void buyButtonAndAdsFollowProState() {
		grant();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View buy = activity.findViewById(R.id.buy_it);
		// Before any purchase, the buy button shows and ads are on.
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertTrue(Main.getInstance().isShowingAds());
		// The stand-in's purchase flow ends unpaid.
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertFalse(Main.getInstance().hasPayedFor());

		// Paid state changes only reach the screen through this broadcast, which is delivered once
		// the main looper idles.
		TestBilling.setPaid(true);
		app.sendBroadcast(new Intent(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, buy.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
		assertFalse(Main.getInstance().isShowingAds());
	}
}
