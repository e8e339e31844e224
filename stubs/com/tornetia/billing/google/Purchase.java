/*
 * Stand-in (not Google's code): Google Play in-app billing helper classes (IabHelper and friends),
 * one
 * purchase: its type, the store's original JSON (orderId, packageName, productId, purchaseTime,
 * purchaseState, purchaseToken) and the store's signature of that JSON.
 */
package com.tornetia.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
