/*
 * Describes a shop product and builds one from a JSON object. createFromJson accepts any object
 * that has a "key" field. In rewards mode it accepts only keys listed in supportedRewards, and the
 * object must also carry an "apikey" field. replace substitutes text such as the price placeholder
 * in the title and subtitle.
 */
package com.tornetia.billing;

import org.json.JSONObject;

public final class Product {

	public static final String REWARD_SPAY = "spay";
	public static final String REWARD_SSA = "ssa";
	public static final String REWARD_AARKI = "ark";
    public static final String REWARD_ADSM = "adsm";
	public static final String REWARD_TPAY = "tpay";
	public static final String REWARD_TJOY = "tjoy";
	
	public static final String PRICE_PLACEHOLDER = "{price}";
    /**
     * REWARD_TPAY and REWARD_TJOY are not listed here, so createFromJson in rewards mode rejects
     * those keys.
     */
    public static final String[] supportedRewards = { REWARD_SPAY, REWARD_SSA, REWARD_AARKI, REWARD_ADSM };
	
	private static final String KEY = "key";
	private static final String APIKEY = "apikey";
	private static final String TITLE = "title";
	private static final String SUBTITLE = "subtitle";
	private static final String URL = "url";

	/**
	 * Joins with commas and no trailing separator, giving "spay,ssa,ark,adsm" for the current
	 * list.
	 */
	public static String getSupportedRewardsAsString() {
        StringBuilder sb = new StringBuilder();
        for (String reward : Product.supportedRewards) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(reward);
        }
        return sb.toString();
    }

    public static Product createFromJson(JSONObject obj, boolean rewardsOnly) {
        // A null object or one without "key" yields null rather than a product.
        if (obj == null || !obj.has(KEY)) {
            return null;
        }
        String key = obj.optString(KEY);
        if (rewardsOnly) {
            if (!obj.has(APIKEY)) {
                return null;
            }
            boolean contained = false;
            // A linear, case-sensitive match against supportedRewards; "SPAY" would not match
            // "spay".
            for (String rewardString : Product.supportedRewards) {
                if (rewardString.equals(key)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                return null;
            }
        }
        // optString gives "" for an absent field, so title, subtitle, url and apikey are non-null
        // for products built here.
        Product product = new Product(key, obj.optString(TITLE), obj.optString(SUBTITLE), obj.optString(URL));
        product.apikey = obj.optString(APIKEY);
        return product;
    }
	
	/** product id */
	public String key;
	public String title;
	public String subtitle;
	public String url;
	/** rewards api key */
	public String apikey;
	/**
	 * Nothing in this class sets type, so it stays 0 unless a caller assigns it.
	 */
	public int type;
	
	/**
	 * This constructor leaves url and apikey null.
	 */
	public Product(String key, String title, String subtitle) {
		this.key = key;
		this.title = title;
		this.subtitle = subtitle;
	}
	
	public Product(String key, String title, String subtitle, String url) {
		this(key, title, subtitle);
		this.url = url;
	}
	
    @Override
    public String toString() {
        return title + " [" + subtitle +"]";
    }
    
    /**
     * Replaces every occurrence in both fields; for example, findStr "{price}" and replaceStr
     * "$0.99" turn "Buy for {price}" into "Buy for $0.99". A null title or subtitle throws
     * NullPointerException.
     */
    public void replace(String findStr, String replaceStr) {
    	title = title.replace(findStr, replaceStr);
    	subtitle = subtitle.replace(findStr, replaceStr);
    }
    
    public boolean hasRewardVideos() {
    	return false;
    }
}
