package com.briravex.callsblocker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.android.vending.billing.BillingService;
import com.briravex.utilities.LogUtilities;

/**
 * Relays the store's state between Main and the store, and broadcasts its changes to the screens.
 */
public class InAppPurchaseObserver {
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String PRO_VERSION_ITEM = "pro_version";
	private static final int PURCHASE_REQUEST = 1002;

	private final Context iContext;
	private final boolean iBillingAvailable;

	public InAppPurchaseObserver(Context context) {
		iContext = context;
		iBillingAvailable = BillingService.isBillingAvailable();
		iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED));
	}

	public boolean isBillingAvailable() { return iBillingAvailable; }

	public boolean hasPayedFor() { return iBillingAvailable && BillingService.isOwned(PRO_VERSION_ITEM); }

	/**
	 * Opens the store's purchase screen; without one, the flow ends at once.
	 */
	public void purchase(Activity activity) {
		PendingIntent buy_intent = BillingService.getBuyIntent(PRO_VERSION_ITEM);
		try {
			if (buy_intent != null) {
				activity.startIntentSenderForResult(buy_intent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) { LogUtilities.show(this, e); }
		onPurchaseFinished();
	}

	/**
	 * True when the result is the one of the purchase screen.
	 */
	public boolean onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code != PURCHASE_REQUEST) return false;
		onPurchaseFinished();
		return true;
	}

	private void onPurchaseFinished() {
		iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED));
	}
}
