/*
 * Stand-in for Google Play in-app billing's SkuDetails (the sample helper classes, not served on
 * Maven Central): the store's listing of a product, of which the app reads the description. The
 * stand-in's inventories hold no listings.
 */
package com.lanvevan.create.util;

public class SkuDetails {

	public String getDescription() {
		return null;
	}
}
