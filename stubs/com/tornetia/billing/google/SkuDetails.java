/*
 * Stand-in (not Google's code): Google Play in-app billing helper classes (IabHelper and friends),
 * the
 * store's details of one catalogue product.
 */
package com.tornetia.billing.google;

public class SkuDetails {

	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	/** The formatted price, e.g. "$4.99". */
	public String getPrice() {
		return price;
	}
}
