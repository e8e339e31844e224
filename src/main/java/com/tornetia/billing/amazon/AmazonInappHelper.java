/*
 * Amazon Appstore billing backend that turns Amazon purchasing-observer callbacks into the base
 * class notifications. create must run first, because it sets up shared preferences and registers
 * the observer. onResume then requests the user id. A successful response marks billing ready,
 * requests purchase updates and re-announces any purchase that was saved but not yet consumed. A
 * successful purchase is stored as JSON under one preference key until consumePurchase removes it,
 * so it survives a restart. requestInappProducts and beginPurchase only start requests, and their
 * answers arrive later in the observer.
 */
package com.tornetia.billing.amazon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.tornetia.billing.InAppProductInfo;
import com.tornetia.billing.InappHelper;
import com.tornetia.billing.Product;
import com.tornetia.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AmazonInappHelper extends InappHelper {

	private static final String TAG = "InappAmazon";

	/**
	 * Preference key holding at most one pending purchase; a newer purchase overwrites an
	 * unconsumed older one.
	 */
	private static final String AMAZON_PENDING_RECEIPT = "AmazonPendingReceipt";
    
    /**
     * Null until create runs, so the pending-purchase methods must not be called earlier.
     */
    SharedPreferences sharedPrefs;
    /**
     * Set to the inverse of the sandbox flag when the SDK reports availability.
     */
    boolean isProduction;
    /**
     * Last Amazon user id received; it suppresses duplicate ready handling and is written into
     * each purchase JSON.
     */
    String currentUserId;

    public void create() {
    	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Register ourselves with Amazon so we get callbacks for onPurchaseResponse etc.
    	PurchasingManager.registerObserver(new BasePurchasingObserver(activity) {
        	private static final String TAG = "AmzIapObs";
        	// This is the callback for PurchasingManager.initiateItemDataRequest().
        	@Override
            public void onItemDataResponse(ItemDataResponse response)
            {
                switch (response.getItemDataRequestStatus())
                {
                    case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                        // SKUs that are unavailable for purchase will be present in the getItemData
                        // response and should not be made available for purchase.
                        for(String sku : response.getUnavailableSkus()) {
                            Log.v(TAG, "Unavailable SKU:" + sku);
                        }

                    // Reached directly or by falling through from the case above, which has no
                    // break, so partially successful responses still report their available items.
                    case SUCCESSFUL:
                        final Map<String, Item> itemData = response.getItemData();
                        final ArrayList<InAppProductInfo> products = new ArrayList<InAppProductInfo>();

                        // Only SKUs present in getItemData are reported, in map iteration order;
                        // unavailable SKUs are merely logged above.
                        for (String sku : itemData.keySet())
                        {
                            final Item item = itemData.get(sku);

                            Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                            item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
                            products.add(new InAppProductInfo(item.getSku(), item.getPrice()));
                        }
                        notifyGotProductsFromInappBilling(true, products);
                        break;
                    case FAILED:
                        Log.v(TAG, "ItemDataRequestStatus: FAILED");
                        // Reports failure with a null list, then falls into default, which does
                        // nothing more.
                        notifyGotProductsFromInappBilling(false, null);
                    default:
                        break;
                }
            }
            
        	@Override
        	public void onSdkAvailable(final boolean isSandboxMode) {
        		Log.v(TAG, "SdkAvail sandbox: " + isSandboxMode);
        		isProduction = !isSandboxMode;
        	}

        	@Override
        	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        	}

        	@Override
        	public void onGetUserIdResponse(final GetUserIdResponse response) {
        		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
        			final String amazonUserId = response.getUserId();
        			// Repeat responses for the same user return early, so repeated onResume calls
        			// don't re-notify readiness or re-request updates. For example, first "A"
        			// proceeds and a second "A" returns; a null id never matches and always
        			// proceeds.
        			if (amazonUserId != null && amazonUserId.equals(currentUserId)) {
        				return;
        			}
        			currentUserId = amazonUserId;
        			Log.e(TAG, "Got UserId=" + currentUserId);
        			// Readiness is announced before the updates request and the pending-purchase
        			// replay.
        			notifyInappBillingReady(true);
        			// Make a call to initiatePurchaseUpdatesRequest passing in the appropriate offset.
        			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

        			// A purchase saved earlier but not consumed is announced again; it stays
        			// stored until consumePurchase removes it. After a restart currentUserId
        			// starts null, so this replay runs.
        			String purchaseData = getPendingPurchase();
        			if (purchaseData != null) {
        				// There is pending receipt need to be verified
                        notifyInappProductPurchased(purchaseData);
        			}
        		} else {
                    Log.e(TAG, "Cannot get UserId");
        			// currentUserId is left unchanged, so a later successful response for the
        			// previous user still returns early.
        			notifyInappBillingReady(false);
        		}
        	}

        	@Override
        	public void onPurchaseResponse(final PurchaseResponse response) {
        		final String requestId = response.getRequestId();
        		final String userId = response.getUserId();
        		final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
                Log.i(TAG, "onPurchaseResponse: requestId (" + requestId
        				+ ") userId (" + userId + ") purchaseRequestStatus ("
        				+ status + ")");

        		switch (status) {
        		case SUCCESSFUL:
        			final Receipt receipt = response.getReceipt();
                    Log.i(TAG, "onPurchaseResponse: receipt"
        					+ " itemType (" + receipt.getItemType() + ")"
        					+ " SKU (" + receipt.getSku() + ")");
                    Log.i(TAG, "onPurchaseResponse: call savePurchaseReceipt for requestId ("
        					+ requestId + ")");
                    // Starts empty so that a JSON failure leaves it empty, and the isEmpty check
                    // below then skips both saving and notifying.
                    String purchaseData = "";
                    try {
                        JSONObject json = new JSONObject();
                        json.put("purchaseToken", receipt.getPurchaseToken());
                        // Uses currentUserId from the user-id response, not the userId read from
                        // this purchase response; the result looks like
                        // {"purchaseToken":"…","userId":"…"}.
                        json.put("userId", currentUserId);
                        purchaseData = json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(purchaseData)) {
                        // Saved before notifying, so a purchase not yet consumed when the app
                        // stops is re-announced on the next user-id response.
                        savePendingPurchase(purchaseData);
                        notifyInappProductPurchased(purchaseData);
                    }
        			break;
        		case ALREADY_ENTITLED:
                    Log.i(TAG, "onPurchaseResponse: already entitled, should never get here for a consumable.");
        			break;
        		case INVALID_SKU:
                    Log.i(TAG, "onPurchaseResponse: invalid SKU! Should never get here, onItemDataResponse should have disabled buy button already.");
        			break;
        		// Like the two cases above, this only logs; callbacks receive no event for an
        		// unsuccessful purchase.
        		case FAILED:
                    Log.i(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    break;
        		default:
                    break;
        		}
        	}
        });
    }

    private void savePendingPurchase(String purchaseData) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(AMAZON_PENDING_RECEIPT, purchaseData);
        // commit writes synchronously; its boolean result is not checked.
        edit.commit();
        Log.v(TAG, "Save pending receipt");
    }

    private String getPendingPurchase() {
        String purchaseData = sharedPrefs.getString(AMAZON_PENDING_RECEIPT, null);
        return purchaseData;
    }

    private void removePendingPurchase(String purchaseData) {
        String ret = getPendingPurchase();
        // Removes the entry only if it equals the consumed string, so consuming an older purchase
        // cannot erase a newer pending one.
        if (ret != null && ret.equals(purchaseData)) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.remove(AMAZON_PENDING_RECEIPT);
            edit.commit();
        }
    }
 
    /**
     * Each call issues a new user-id request; the answer arrives in onGetUserIdResponse.
     */
    public void onResume() {
        Log.v(TAG, "Requesting Amazon UserId");
        PurchasingManager.initiateGetUserIdRequest();
    }
    
    public void dispose() {
    	
    }

    @Override
    public String getTitle() {
        return "Amazon Appstore";
    }

    public void requestInappProducts(ArrayList<Product> products) {
        // A set collapses duplicate product keys; an empty list sends an empty SKU set.
        final Set<String> skus = new HashSet<String>();

        for (Product product : products) {
            skus.add(product.key);
        }
        // The answer arrives asynchronously in onItemDataResponse.
        PurchasingManager.initiateItemDataRequest(skus);
    }

    /**
     * The activity argument is not used; the result arrives in onPurchaseResponse.
     */
    public void beginPurchase(Product product, Activity activity) {
        PurchasingManager.initiatePurchaseRequest(product.key);
    }

    /**
     * Only the local pending record is cleared before the callbacks hear of the consumption; no
     * Amazon call is made here.
     */
    public void consumePurchase(String purchaseData) {
        removePendingPurchase(purchaseData);
        notifyInappProductConsumed(purchaseData);
    }

    /**
     * Amazon results arrive through the observer, so activity results are never claimed here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
