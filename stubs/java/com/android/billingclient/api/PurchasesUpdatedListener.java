// Stand-in for Google Play Billing (not served as a jar here): only what MainActivity calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
