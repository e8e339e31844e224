/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), its
 * PurchasingManager. The store lives in this process and answers the registered observer on the
 * main thread, as the SDK does. It is a sandbox with one user per install. Its catalogue is credit_5,
 * credit_10, credit_20 at $4.99, $9.99, $19.99. A purchase fails (FAILED,
 * nothing paid) unless a test's own call to setPurchasesPaidForTests(true) has made buyers pay;
 * SKUs outside the catalogue are INVALID_SKU.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.StoreReceipts;

public final class PurchasingManager {

	/** The SKUs the store sells, with their prices. */
	private static final Map<String, String> CATALOGUE = new LinkedHashMap<String, String>();
	static {
		CATALOGUE.put("credit_5", "$4.99");
		CATALOGUE.put("credit_10", "$9.99");
		CATALOGUE.put("credit_20", "$19.99");
	}

	private static BasePurchasingObserver observer;
	private static volatile boolean purchasesPaid;

	private PurchasingManager() {
	}

	/** For tests only: whether purchases from now on are paid. Nothing in the app calls it. */
	public static void setPurchasesPaidForTests(boolean paid) {
		purchasesPaid = paid;
	}

	/** Later responses go to this observer; it first learns that the SDK (a sandbox) is available. */
	public static void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		answer(() -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		final GetUserIdResponse response = new GetUserIdResponse(
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId(o.context));
		answer(() -> o.onGetUserIdResponse(response));
		return newRequestId();
	}

	/** The catalogue entries of skus; the SKUs it does not sell come back as unavailable. */
	public static String initiateItemDataRequest(Set<String> skus) {
		final BasePurchasingObserver o = observer;
		Map<String, Item> items = new LinkedHashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (CATALOGUE.containsKey(sku))
				items.put(sku, new Item(sku, Item.ItemType.CONSUMABLE, CATALOGUE.get(sku), sku, ""));
			else
				unavailable.add(sku);
		}
		final ItemDataResponse response = new ItemDataResponse(unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items);
		answer(() -> o.onItemDataResponse(response));
		return newRequestId();
	}

	/** Entitlements and subscriptions since offset; the store sells only consumables, so none. */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final BasePurchasingObserver o = observer;
		answer(() -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse()));
		return newRequestId();
	}

	/**
	 * Buys one unit of sku. A paid purchase's token is "<sku>:<unique id>:<signature>", the
	 * signature being StoreReceipts.sign("<sku>:<unique id>").
	 */
	public static String initiatePurchaseRequest(String sku) {
		final BasePurchasingObserver o = observer;
		String requestId = newRequestId();
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (!CATALOGUE.containsKey(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (!purchasesPaid) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			String signed = sku + ":" + UUID.randomUUID();
			receipt = new Receipt(sku, Item.ItemType.CONSUMABLE, signed + ":" + StoreReceipts.sign(signed));
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, userId(o.context), status, receipt);
		answer(() -> o.onPurchaseResponse(response));
		return requestId;
	}

	/** The install's store user, made on first use and kept in a SharedPreferences file of its own. */
	private static String userId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("amazon_iap_stand_in", Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = "amzn1.account." + UUID.randomUUID();
			prefs.edit().putString("user_id", userId).apply();
		}
		return userId;
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
