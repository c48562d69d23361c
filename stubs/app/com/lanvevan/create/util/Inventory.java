/*
 * Stand-in for Google Play in-app billing's Inventory (the sample helper classes, not served on
 * Maven Central): what the store holds for the user. It holds at most the one test purchase set
 * through IabHelper.setTestPurchase, and no SKU details.
 */
package com.lanvevan.create.util;

public class Inventory {

	private final Purchase purchase;

	Inventory(Purchase purchase) {
		this.purchase = purchase;
	}

	public Purchase getPurchase(String sku) {
		return hasPurchase(sku) ? purchase : null;
	}

	public boolean hasPurchase(String sku) {
		return purchase != null && purchase.getSku().equals(sku);
	}

	public boolean hasDetails(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
