/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), the
 * answer to an item data request: the catalogue entries asked for, and the SKUs it does not have.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus status;
	private final Set<String> unavailableSkus;
	private final Map<String, Item> itemData;

	ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus, Map<String, Item> itemData) {
		this.status = status;
		this.unavailableSkus = unavailableSkus;
		this.itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
