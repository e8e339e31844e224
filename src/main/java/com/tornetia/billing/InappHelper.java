/*
 * Base class for a store-specific in-app billing helper. The factory builds the Amazon or Google
 * subclass by reflection and stores the activity before handing it out. Subclasses start
 * asynchronous store requests and report the results through the protected and public notify
 * methods. Each notify method passes the event to up to two registered callbacks, main first and
 * then shop. The ready flag is shared state: notifyInappBillingReady sets it, and setShopCallback
 * replays it to a shop callback that is registered late.
 */
package com.tornetia.billing;

import android.app.Activity;
import android.content.Intent;

import com.tornetia.App;

import java.util.ArrayList;

public abstract class InappHelper {
	/**
	 * Holds the last value passed to notifyInappBillingReady and stays false until a subclass
	 * reports.
	 */
	protected boolean isInappBillingReady = false;
    /**
     * Either slot may be null; every notify method checks each one before calling it.
     */
    protected Callback cbMain, cbShop;
    protected Activity activity;

    /**
     * Loads the subclass by name, so only the store that matches App.isAmazonDevice is loaded. On
     * other devices this resolves to com.tornetia.billing.google.GoogleInappHelper. Returns null if
     * loading or instantiation fails, so callers must check the result.
     */
    public static InappHelper newInappHelper(Activity activity) {
    	InappHelper inappHelper = null;
    	String sdkType = App.isAmazonDevice ? "amazon" : "google";
    	try {
    		String className = "com.tornetia.billing." + sdkType + ".";
    		className += (App.isAmazonDevice ? "AmazonInappHelper" : "GoogleInappHelper");
    		Class<?> cls = Class.forName(className);
    		// newInstance needs a public no-argument constructor in the subclass.
    		inappHelper = (InappHelper)cls.newInstance();
    		// Runs before the helper is returned, so activity is already set when a caller invokes
    		// create.
    		inappHelper.init(activity);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return inappHelper;
    }
    
    public abstract void create();
    
    public abstract void onResume();
    
    public abstract void dispose();
    
    public abstract String getTitle();
    
    public abstract void requestInappProducts(ArrayList<Product> products);
    
    public abstract void beginPurchase(Product product, Activity activity);

    public abstract void consumePurchase(String purchaseData);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    
    private void init(Activity activity) {
    	this.activity = activity;
    }

    public void setMainCallback(Callback cb) {
        this.cbMain = cb;
    }

    public void setShopCallback(Callback cb) {
        this.cbShop = cb;
        // Replays readiness to a shop callback registered after billing became ready, so it
        // doesn't miss the event; only a true state is replayed, a false one is not.
        if (cbShop != null && isInappBillingReady) {
        	cbShop.inappBillingReady(isInappBillingReady);
        }
    }

    public boolean isInappBillingReady() {
        return isInappBillingReady;
    }

    // Call back functions
    protected void notifyInappBillingReady(boolean success) {
    	// The flag is set before the callbacks run, so a callback that calls isInappBillingReady
    	// sees the new value.
    	isInappBillingReady = success;
        if (cbMain != null) {
            cbMain.inappBillingReady(success);
        }
        if (cbShop != null) {
            cbShop.inappBillingReady(success);
        }
    }

    /**
     * products may be null when success is false; the Amazon subclass passes null on a failed item
     * request.
     */
    protected void notifyGotProductsFromInappBilling(boolean success, ArrayList<InAppProductInfo> products) {
        if (cbMain != null) {
            cbMain.gotProductsFromInappBilling(success, products);
        }
        if (cbShop != null) {
            cbShop.gotProductsFromInappBilling(success, products);
        }
    }

    public void notifyInappProductPurchased(String purchaseData) {
        if (cbMain != null) {
            cbMain.inappProductPurchased(purchaseData);
        }
        if (cbShop != null) {
            cbShop.inappProductPurchased(purchaseData);
        }
    }

    public void notifyInappProductConsumed(String purchaseData) {
        if (cbMain != null) {
            cbMain.inappProductConsumed(purchaseData);
        }
        if (cbShop != null) {
            cbShop.inappProductConsumed(purchaseData);
        }
    }

    /**
     * Receives billing events; purchaseData is the subclass's purchase string, passed through
     * unchanged.
     */
    public interface Callback {

        void inappBillingReady(boolean success);

        void gotProductsFromInappBilling(boolean success, ArrayList<InAppProductInfo> products);

        void inappProductPurchased(String purchaseData);

        void inappProductConsumed(String purchaseData);
    }
}
