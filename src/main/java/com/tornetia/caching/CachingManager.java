/*
 * Holds process-wide caches in static maps shared by every caller: rates by key, country codes by
 * contact id for two separate contact sources, bitmap thumbnails by key, and URLs of failed
 * downloads. Only the three rate methods are synchronized on the class. No method removes single
 * entries; only clearFailedDownloads empties a map.
 */
package com.tornetia.caching;

import android.graphics.Bitmap;

import com.tornetia.Rate;

import java.util.HashMap;
import java.util.Map;

public class CachingManager {
	
	public static final String TAG = "Cahc";
    private static Map<String, Rate> mRates = new HashMap<String, Rate>();
	private static Map<Long, String> mCountryCodesForPhoneContacts = new HashMap<Long, String>();
	private static Map<Long, String> mCountryCodesForTornetiaContacts = new HashMap<Long, String>();
	private static Map<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	private static Map<String, Boolean> failedDownloads = new HashMap<String, Boolean>();

	/**
	 * Returns the backing map itself, so changes made by the caller change the cache.
	 */
	public static synchronized Map<String, Rate> getRates(){
		return mRates;		
	}

	public static synchronized Rate getRate(String rateKey) {		
		return mRates.get(rateKey);
	}

	public static synchronized void insertRate(String rateKey, Rate rate) {
		mRates.put(rateKey, rate);
	}
	
	/**
	 * Returns null when no code has been stored for the id. The long id is boxed to match the map
	 * key.
	 */
	public static String getCountryCodeForPhoneContact(long contactId){
		return mCountryCodesForPhoneContacts.get(contactId);
	}
	
	public static void setCountryCodeForPhoneContact(long contactId, String countryCode){
		mCountryCodesForPhoneContacts.put(contactId, countryCode);
	}
	
	public static String getCountryCodeForTornetiaContact(long contactId){
		return mCountryCodesForTornetiaContacts.get(contactId);
	}
	
	public static void setCountryCodeForTornetiaContact(long contactId, String countryCode){
		mCountryCodesForTornetiaContacts.put(contactId, countryCode);
	}
	
	public static void setAttachmentThumbnail(String key, Bitmap bitmap){
		mMemoryCache.put(key, bitmap);
	}
	
	/**
	 * Returns null on a miss, and a later put with the same key replaces the bitmap.
	 */
	public static Bitmap getAttachmentThumbnail(String key){
		return mMemoryCache.get(key);
	}
	
	public static void addToFailedDownloads(String url){
		failedDownloads.put(url, true);
	}
	
	public static void clearFailedDownloads(){
		failedDownloads.clear();
	}
	
	public static boolean containsFailedDownload(String key){
		// Every stored value is true, so testing for a non-null value is the same as testing for
		// presence.
		return (failedDownloads.get(key) != null);		
	}

}
