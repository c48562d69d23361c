/*
 * Stand-in for Google Play in-app billing's Inventory (the sample helper classes, not served on
 * Maven Central): what the store holds for the user. It holds the test purchases set through
 * IabHelper.setTestPurchase, and no SKU details.
 */
package com.lanvevan.create.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public Purchase getPurchase(String sku) {
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku))
				return purchase;
		}
		return null;
	}

	public boolean hasPurchase(String sku) {
		return getPurchase(sku) != null;
	}

	public boolean hasDetails(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
