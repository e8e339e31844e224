/*
 * Stand-in (not Amazon's code): Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), one
 * product of the store's catalogue, as an ItemDataResponse lists it.
 */
package com.amazon.inapp.purchasing;

public final class Item {

	public enum ItemType { CONSUMABLE }

	private final String sku;
	private final ItemType itemType;
	private final String price;
	private final String title;
	private final String description;

	Item(String sku, ItemType itemType, String price, String title, String description) {
		this.sku = sku;
		this.itemType = itemType;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
