/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), the
 * answer to PurchasingManager.initiatePurchaseUpdatesRequest. The store sells only consumables,
 * which never show in updates, so it carries nothing.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseUpdatesResponse {

	PurchaseUpdatesResponse() {
	}
}
