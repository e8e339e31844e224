/*
 * Connects the InappHelper base class to an IabHelper, turning billing results into JSON receipt
 * strings that it passes to the base class's notify methods. create() starts asynchronous setup.
 * On success it reports readiness and queries the purchases already owned. requestInappProducts,
 * beginPurchase and consumePurchase each start an IabHelper operation, and the listeners below
 * receive the answers. mHelper is the shared state: dispose() sets it to null, and every listener
 * returns early when it finds null. The request methods use mHelper without a null check, so they
 * need create() to have run and dispose() not to have run.
 */
package com.tornetia.billing.google;

import android.app.Activity;
import android.content.Intent;

import com.tornetia.billing.InAppProductInfo;
import com.tornetia.billing.InappHelper;
import com.tornetia.billing.Product;
import com.tornetia.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInappHelper extends InappHelper {

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 301;

    // The helper object
    IabHelper mHelper;
    
    /**
     * Set by requestInappProducts before its query starts, and read later by mGotInventoryListener
     * to choose which SKU details to report and in what order.
     */
    ArrayList<Product> productKeys;
    
    protected static final String TAG = "InAppGoogle";

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotPendingPurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query pending purchases finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // A null inventory is treated like a failed result: nothing is reported to the base
            // class.
            if ((result.isFailure()) || (inventory == null))
            {
            	Log.e(TAG, "Failed to query purchases: " + result);
            	return;
            }            
            
            Log.d(TAG, "Query pending purchases was successful.");

            for (Purchase p : inventory.getAllPurchases()) {
                // The receipt bundles item type, purchase JSON and signature, so consumePurchase
                // can rebuild the Purchase from it later.
                String receipt = createReceiptFromPurchase(p);
                if (receipt != null) {
                    notifyInappProductPurchased(receipt);                
                }
            }

            Log.d(TAG, "Pending purchases query finished; enabling main UI.");
        }
    };
   
        
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                // On failure the product callback gets false and a null list, and the
                // pending-purchase pass below is skipped.
                notifyGotProductsFromInappBilling(false, null);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // If either value is null, no product notification is sent at all, but the
            // pending-purchase pass still runs.
            if ((productKeys != null) && (inventory != null)) {
                ArrayList<InAppProductInfo> pl = new ArrayList<InAppProductInfo>();
                for (Product p : productKeys) {
                    SkuDetails details = inventory.getSkuDetails(p.key);                
                    
                    // Keys with no details are dropped, so the list can be shorter than
                    // productKeys. For example, keys a, b and c with details only for a and c give
                    // a list of two.
                    if (details != null)
                        pl.add(new InAppProductInfo(details.getSku(), details.getPrice()));
                }
    
                notifyGotProductsFromInappBilling(true, pl);
            }
            
            // Reuses this result and inventory instead of issuing a second query, so owned
            // purchases are reported after the product list.
            mGotPendingPurchasesListener.onQueryInventoryFinished(result, inventory);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // A failed purchase is only logged. The base class gets no notification.
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }

            String receipt = createReceiptFromPurchase(purchase);
            Log.d(TAG, "Purchase successful. Receipt=" + receipt);
            notifyInappProductPurchased(receipt);
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // Only a successful consumption notifies the base class. The receipt is rebuilt from
            // the Purchase the helper returns.
            if (result.isSuccess()) {
                String receipt = createReceiptFromPurchase(purchase);
                Log.d(TAG, "Consumption successful. Receipt=" + receipt);
                notifyInappProductConsumed(receipt);                
            } else {
                Log.e(TAG, "Error while consuming: " + result);
            }

            Log.d(TAG,"End consumption flow.");
        }
    };

    @Override
    public String getTitle() {
        return "Google Play";
    }

    @Override
    public void create() {
        Log.d(TAG, "Creating IAB helper.");
        // Must run before any request method, because those dereference mHelper without a check.
        mHelper = new IabHelper(activity, "");

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A setup failure is reported as not ready before the dispose check, so it is
                // reported even if dispose() has already run.
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    notifyInappBillingReady(false);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;

                Log.d(TAG, "Setup successful");
                // Readiness is reported before the owned-purchases query starts, so requests can
                // arrive while that query is still running.
                notifyInappBillingReady(true);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.              
                try {
                    // The false flag asks for purchases only. The exception is caught and logged
                    // so it does not escape the setup callback.
                    mHelper.queryInventoryAsync(false, mGotPendingPurchasesListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Destroy
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) 
        {
            mHelper.dispose();
            // Setting this to null is what makes the pending listeners return early.
            mHelper = null;
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Before create() or after dispose(), returns false so the caller handles the result
        // itself.
        if (mHelper == null)
            return false;
        
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        }

        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return true;
    }
    

    @Override
    public void requestInappProducts(ArrayList<Product> productKeys) {
        // Stored first because mGotInventoryListener reads it when the asynchronous query
        // finishes.
        this.productKeys = productKeys;
        
        ArrayList<String> skuList = new ArrayList<String> ();
        for (Product p : productKeys){
            skuList.add(p.key);            
        }
        
        Log.d(TAG, "Querying inventory.");
        try{
            // If the call throws, the exception is only printed and
            // notifyGotProductsFromInappBilling is never called.
            mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void beginPurchase(Product product, Activity listener) {
        try{
            // Only IllegalStateException is caught. Any other exception reaches the caller.
            mHelper.launchPurchaseFlow(listener, product.key, RC_REQUEST, mPurchaseFinishedListener);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "beginPurchase failed with IllegalStateException");
            ex.printStackTrace();
        }
    }

    @Override
    public void consumePurchase(String receipt) {
        // The receipt must have the shape built by createReceiptFromPurchase. A parse failure is
        // logged and nothing is consumed.
        Purchase purchase = createPurchaseFromReceipt(receipt);
        if (purchase != null)
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        else
            Log.e(TAG, "Cannot create purchase from receipt=" + receipt);
    }

    @Override
    public void onResume() {
    }
    

    /**
     * Builds {"itemType", "purchase", "signature"}, with the original purchase JSON nested as an
     * object rather than a string. Any exception yields an empty receipt instead of null.
     */
    String createReceiptFromPurchase(Purchase p) {
        String receipt;
        try {
            JSONObject object = new JSONObject();
            object.put("itemType", p.getItemType());
            object.put("purchase", new JSONObject(p.getOriginalJson()));
            object.put("signature", p.getSignature());

            receipt = object.toString();
        } catch (Exception e) {
            receipt = "";
            e.printStackTrace();
        }

        return receipt;
    }
    
    /**
     * Inverse of createReceiptFromPurchase. It returns null when the text is not valid JSON, and
     * optString gives "" for a missing item type or signature.
     */
    Purchase createPurchaseFromReceipt(String receipt) {
        Purchase purchase = null;
        
        try
        {
            JSONObject object = new JSONObject(receipt);
            String itemType = object.optString("itemType");
            // The nested purchase object is turned back into a string because the Purchase
            // constructor takes the raw JSON text.
            String json = object.optJSONObject("purchase").toString();
            String signature = object.optString("signature");
            
            purchase = new Purchase(itemType, json, signature);
        }
        catch (JSONException e) 
        {
             e.printStackTrace();
        }
        
        return purchase;
    }
}
