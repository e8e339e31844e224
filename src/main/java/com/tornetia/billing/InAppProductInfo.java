/*
 * Pairs a store product's key with the price string the store reports for it.
 */
package com.tornetia.billing;

public final class InAppProductInfo {
	public String key;
	public String price;
	
	public InAppProductInfo(String key, String price) {
		this.key = key;
		this.price = price;
	}
}
