package com.android.vending.billing;

import com.briravex.callsblocker.InAppPurchaseObserver;

/** Test-only switch of the billing stand-in: the pro version owned or not. */
public class TestBilling {
	public static void setPaid(boolean paid) {
		if (paid) BillingService.iOwnedItems.add(InAppPurchaseObserver.PRO_VERSION_ITEM);
		else BillingService.iOwnedItems.remove(InAppPurchaseObserver.PRO_VERSION_ITEM);
	}
}
