/*
 * Callback contract through which BillingManager reports the outcome of billing setup, purchases
 * and the inventory query; onPurchaseFailure can receive null for both arguments when the purchase
 * flow cannot start.
 */
package jp.obmenix.interfair;

import jp.obmenix.interfair.billing.util.IabResult;
import jp.obmenix.interfair.billing.util.Inventory;
import jp.obmenix.interfair.billing.util.Purchase;

public interface BillingListener {
	void onSetupSuccess(IabResult result);
	void onSetupFailure(IabResult result);
	void onPurchaseSuccess(IabResult result, Purchase purchase);
	void onPurchaseFailure(IabResult result, Purchase purchase);
	void onInventorySuccess(IabResult result, Inventory inventory);
	void onInventoryFailure(IabResult result, Inventory inventory);
}
