/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), the
 * point from which PurchasingManager.initiatePurchaseUpdatesRequest reports.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

	/** From the first purchase on. */
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
