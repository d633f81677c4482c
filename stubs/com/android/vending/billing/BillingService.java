// Stand-in for the store's in-app billing service, which cannot be had here. It answers unpaid:
// billing is available, nothing is owned, and no purchase screen opens, so a purchase ends unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	/**
	 * The items the user owns: none. Package-private, so only a test, from its own code in this
	 * package, can add one.
	 */
	static final Set<String> iOwnedItems = new HashSet<String>();

	public static boolean isBillingAvailable() { return true; }

	public static boolean isOwned(String item) { return iOwnedItems.contains(item); }

	/**
	 * The store's purchase screen for the item; null, since there is no store to open.
	 */
	public static PendingIntent getBuyIntent(String item) { return null; }
}
