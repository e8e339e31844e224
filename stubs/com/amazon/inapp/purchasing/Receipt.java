/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), the
 * proof of one paid purchase. The token is what the app's server checks.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String sku;
	private final Item.ItemType itemType;
	private final String purchaseToken;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
