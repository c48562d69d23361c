/*
 * Stand-in for Google Play in-app billing's Purchase (the sample helper classes, not served on
 * Maven Central): one purchase receipt. Only tests make one, to hand to IabHelper.setTestPurchase.
 */
package com.lanvevan.create.util;

public class Purchase {

	private final String itemType;
	private final String sku;
	private final String orderId;
	private final String token;
	private final String packageName;
	private final long purchaseTime;
	/** Set again by IabHelper when a purchase flow finishes with this purchase. */
	String developerPayload;

	public Purchase(String itemType, String sku, String orderId, String token, String packageName, long purchaseTime, String developerPayload) {
		this.itemType = itemType;
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.packageName = packageName;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "): sku " + sku + ", order " + orderId;
	}
}
