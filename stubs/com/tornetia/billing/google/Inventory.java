/*
 * Stand-in (not Google's code): Google Play in-app billing helper classes (IabHelper and friends),
 * the
 * owned purchases and the SKU details one inventory query found.
 */
package com.tornetia.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	/** Null for a SKU the query did not return details for. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}
}
