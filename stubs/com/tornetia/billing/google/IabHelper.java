/*
 * Stand-in (not Google's code) for Google Play's in-app billing helper, IabHelper. The store lives
 * in this process and answers on the main thread. Its catalogue is credit_5, credit_10, credit_20
 * at $4.99, $9.99, $19.99. A purchase is cancelled (nothing paid) unless a test's own call to
 * setPurchasesPaidForTests(true) has made buyers pay. A paid purchase is owned (listed by
 * queryInventoryAsync) until consumeAsync; owned purchases are kept in a SharedPreferences file of
 * their own, as the store keeps them across restarts. Each purchase's signature is
 * server.StoreReceipts.sign(its original JSON).
 */
package com.tornetia.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import server.StoreReceipts;

public class IabHelper {

	private static final String TAG = "IabHelper";

	/** The kind of product this store sells: one-time, consumable. */
	public static final String ITEM_TYPE_INAPP = "inapp";

	// The store's response codes
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	// Extras of the purchase screen's result
	private static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
	private static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String EXTRA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** SKU to price. */
	private static final Map<String, String> CATALOGUE = new LinkedHashMap<String, String>();
	static {
		CATALOGUE.put("credit_5", "$4.99");
		CATALOGUE.put("credit_10", "$9.99");
		CATALOGUE.put("credit_20", "$19.99");
	}

	private static volatile boolean purchasesPaid;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	/** Owned purchases: purchase token to original JSON. */
	private final SharedPreferences owned;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;
	private int purchaseRequestCode;
	/** Set while a purchase flow waits for its result. */
	private OnIabPurchaseFinishedListener purchaseListener;

	/** base64PublicKey would check the store's signatures; the stand-in's are checked by the server. */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		owned = this.context.getSharedPreferences("iab_stand_in_owned", Context.MODE_PRIVATE);
	}

	/** For tests only: whether purchases from now on are paid. Nothing in the app calls it. */
	public static void setPurchasesPaidForTests(boolean paid) {
		purchasesPaid = paid;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		answer(() -> {
			setupDone = true;
			listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
		});
	}

	/** After this no listener is called any more. */
	public void dispose() {
		logDebug("Disposing.");
		disposed = true;
		setupDone = false;
		purchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/** Lists the owned purchases and, with querySkuDetails, the details of the catalogue SKUs in skus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		answer(() -> {
			Inventory inventory = new Inventory();
			for (Object json : owned.getAll().values())
				inventory.addPurchase(purchase((String) json));
			if (querySkuDetails && skus != null) {
				for (String sku : skus) {
					if (CATALOGUE.containsKey(sku))
						inventory.addSkuDetails(new SkuDetails(sku, CATALOGUE.get(sku)));
				}
			}
			logDebug("Inventory: " + owned.getAll().size() + " owned.");
			listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
		});
	}

	/**
	 * Stands in for the store's purchase screen too: its answer comes back through
	 * handleActivityResult with requestCode, as the screen's result would.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		if (!CATALOGUE.containsKey(sku) || ownsSku(sku)) {
			int response = CATALOGUE.containsKey(sku) ? RESPONSE_ITEM_ALREADY_OWNED : RESPONSE_ITEM_UNAVAILABLE;
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
			return;
		}
		purchaseRequestCode = requestCode;
		purchaseListener = listener;

		final Intent data = new Intent();
		final int resultCode;
		if (purchasesPaid) {
			String token = UUID.randomUUID().toString();
			String json;
			try {
				json = new JSONObject()
						.put("orderId", "GPA." + UUID.randomUUID())
						.put("packageName", context.getPackageName())
						.put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("purchaseToken", token)
						.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			owned.edit().putString(token, json).apply();
			data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_OK);
			data.putExtra(EXTRA_PURCHASE_DATA, json);
			data.putExtra(EXTRA_SIGNATURE, StoreReceipts.sign(json));
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_USER_CANCELED);
			resultCode = Activity.RESULT_CANCELED;
		}
		answer(() -> handleActivityResult(requestCode, resultCode, data));
	}

	/** Ends the waiting purchase flow; false for a request code it did not start. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra(EXTRA_RESPONSE_CODE, RESPONSE_OK);
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			Purchase purchase = purchase(data.getStringExtra(EXTRA_PURCHASE_DATA), data.getStringExtra(EXTRA_SIGNATURE));
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful."), purchase);
		} else {
			if (resultCode != Activity.RESULT_OK)
				response = RESPONSE_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase cancelled, nothing paid."), null);
		}
		return true;
	}

	/** Uses up an owned purchase, so it is no longer listed and its SKU can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		answer(() -> {
			if (owned.contains(purchase.getToken())) {
				owned.edit().remove(purchase.getToken()).apply();
				listener.onConsumeFinished(purchase, new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku()));
			} else {
				listener.onConsumeFinished(purchase, new IabResult(RESPONSE_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku()));
			}
		});
	}

	private boolean ownsSku(String sku) {
		for (Object json : owned.getAll().values()) {
			if (sku.equals(purchase((String) json).getSku()))
				return true;
		}
		return false;
	}

	/** An owned purchase, from the JSON the store wrote itself. */
	private static Purchase purchase(String json) {
		return purchase(json, StoreReceipts.sign(json));
	}

	private static Purchase purchase(String json, String signature) {
		try {
			return new Purchase(ITEM_TYPE_INAPP, json, signature);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/** The store answers later, on the main thread, and never once the helper is disposed. */
	private void answer(final Runnable r) {
		handler.post(() -> {
			if (!disposed)
				r.run();
		});
	}

	private void logDebug(String msg) {
		if (debugLogging)
			Log.d(TAG, msg);
	}
}
