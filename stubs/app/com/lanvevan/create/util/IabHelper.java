/*
 * Stand-in for Google Play in-app billing's IabHelper (the sample helper classes, not served on
 * Maven Central). Only the members the app calls. It answers "not paid": setup succeeds, every
 * inventory is empty, every purchase flow finishes with a failure (response 3, billing
 * unavailable) and every consume fails (response 8, item not owned). Listeners are called at once,
 * on the caller's thread.
 *
 * setTestPurchase is the stand-in's own test hook; only tests call it, never the app. With test
 * purchases set, inventories hold them, a purchase flow launched for the SKU of one finishes
 * successfully with it (carrying the developer payload given at launch, as a store purchase does),
 * and consuming it succeeds and removes it.
 */
package com.lanvevan.create.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static List<Purchase> testPurchases = new ArrayList<Purchase>();

	/** Test hook, called only by tests: the purchases the store holds; null for none. */
	public static void setTestPurchase(Purchase... purchases) {
		testPurchases = new ArrayList<Purchase>(purchases == null ? new ArrayList<Purchase>() : Arrays.asList(purchases));
		testPurchases.remove(null);
	}

	private static Purchase testPurchase(String sku) {
		for (Purchase purchase : testPurchases) {
			if (purchase.getSku().equals(sku))
				return purchase;
		}
		return null;
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase testPurchase = testPurchase(sku);
		if (testPurchase != null) {
			testPurchase.developerPayload = extraData;
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), testPurchase);
		}
		else {
			listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
		}
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	/** No purchase screen is ever opened, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(testPurchases));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (testPurchase(purchase.getSku()) != null) {
			testPurchases.remove(testPurchase(purchase.getSku()));
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		}
		else {
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned"));
		}
	}

	/** Nothing is bound, so there is nothing to release. */
	public void dispose() {
	}
}
