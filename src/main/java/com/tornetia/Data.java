/*
 * Keeps the signed-in account and a cached JSON snapshot of server sections (profile, caller IDs,
 * reachables, znumbers, app info). It applies server responses to them and writes contacts,
 * messages and calls to content providers. parseFromJSON is the entry point. It handles a token
 * auth first, erasing everything when the user changes. It then replaces the account, merges the
 * sections into jsonData and persists them through Prefs, and finally stores contacts, messages
 * and calls on a new thread. Name and capability lookups are built lazily into HashMaps, which are
 * set to null when their source changes so the next lookup rebuilds them.
 */
package com.tornetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.AppInfo;
import com.tornetia.db.Call;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;
import com.tornetia.db.Message;
import com.tornetia.db.MessageObserver;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;
import com.tornetia.util.StringUtil;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Data {
	
	private static final String TAG = "Data";
	
	/**
	 * Used as the cached marker for a destination with no known name, so an empty result is still
	 * a cache hit.
	 */
	public static final String EMPTY_STRING = "";
	
	public static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();
	
	// JSON format constants
	
	public static final String LAST_UPDATED = "last_updated";
	
	public static final String AUTH = "auth";
	
	public static final String ACCOUNT = "account";
	
	public static final String PROFILE = "profile";
	
	public static final String STATUS = "status";
	
	public static final String ID = "id";
	
	public static final String ERROR = "error";
	
	public static final String ACTION = "action";
	
	public static final String MOBILE = "mobile";
	
	public static final String EMAIL = "email";
	
	public static final String CALLERIDS = "callerids";
	
	public static final String MESSAGES = "messages";
	
	public static final String CALLS = "calls";
	
	public static final String CONTACTS = "contacts";
	
	public static final String REACHABLES = "reachables";
	
	public static final String RATES = "rates";
	
	public static final String ZNUMBERS = "znumbers";
	
	public static final String APP = "app";
	
	public static final String PROFILE_PREF_PRIVACY = "privacy";
	
	public static final String PROFILE_PREF_LOG_RESET = "log_reset";
	
	public static final String PROFILE_PREF_SHOWCLI = "showcli";
	
	/**
	 * Static, but filled from resources by the constructor, so each new Data overwrites them for
	 * every reader.
	 */
	public static String contactItemLabelMobile;
	public static String contactItemLabelPhone;
	public static String contactItemLabelHomePhone;
	public static String contactItemLabelWorkPhone;
	public static String contactItemLabelUnknown;
	
	/**
	 * Powers of two, so the flags combine in one int bitmask, e.g. account updates plus promos is
	 * 1 | 8 = 9.
	 */
	public static final int PRIVACY_ACCOUNT_UPDATES = 1;
	public static final int PRIVACY_REFERRALS = 2;
	public static final int PRIVACY_SURVEYS = 4;
	public static final int PRIVACY_PROMOS = 8;
	
	/**
	 * An empty object means logged out, as isLoggedIn tests its length; an account response
	 * replaces it whole and logout empties it again.
	 */
	public JSONObject jsonAccount;
	/**
	 * Loaded from the Prefs cache at construction and written back by saveCachedData. Most readers
	 * call opt methods on it directly, so it must never be null.
	 */
	public JSONObject jsonData;
	/**
	 * Copy-on-write lets observers be added or removed while the worker thread in
	 * parseMessagesChanges iterates; adding one observer twice keeps a single entry.
	 */
	private CopyOnWriteArraySet<MessageObserver> messageObservers = new CopyOnWriteArraySet<MessageObserver>();
	
	/**
	 * Memo of display names per destination, an empty string for unknown ones; cleared after
	 * contact changes and by eraseAllData.
	 */
	private HashMap<String, String> destToName = new HashMap<String, String>();
	
	/**
	 * These lookups are null until first needed; null means rebuild on the next access.
	 */
	private HashMap<String, VContactLookupItem> destToVContactLookupItem = null;
	/**
	 * Reachable value to caps bitmask, holding only values whose caps are above 0.
	 */
	private HashMap<String, Integer> destToCaps = null;
	private HashMap<Long, Integer> vcontactIdToCaps = null;
	private HashMap<Long, Integer> pcontactIdToCaps = null;
	
	private App app;
	
	/**
	 * jsonAccount starts empty, so isLoggedIn is false until an account section is parsed.
	 */
	public Data(App app) {
		this.app = app;
		Resources resources = app.getResources();
		contactItemLabelMobile = resources.getString(R.string.contact_item_mobile);
		contactItemLabelPhone = resources.getString(R.string.contact_item_phone);
		contactItemLabelHomePhone = resources.getString(R.string.contact_item_home_phone);
		contactItemLabelWorkPhone = resources.getString(R.string.contact_item_work_phone);
		contactItemLabelUnknown = resources.getString(R.string.contact_item_unknown);

		jsonAccount = new JSONObject();
		jsonData = app.getPrefs().getCachedData();
	}
		
	/**
	 * Adds to the set rather than replacing any earlier observer.
	 */
	public void setMessageObserver(MessageObserver messageObserver) {
		messageObservers.add(messageObserver);
	}
	
	public void removeMessageObserver(MessageObserver messageObserver) {
		messageObservers.remove(messageObserver);
	}

	/**
	 * Reads the key "<dest>_maxdur", e.g. dest "uk" reads "uk_maxdur"; a null rates object or a
	 * missing or non-numeric value gives 0.
	 */
	public static int getRatesMaxdur(JSONObject rates, String dest) {
		int res = 0;
		if (rates != null) {
			try {
				res = rates.optInt(dest + "_maxdur", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Same scheme with the "_rate" suffix, defaulting to 0.0.
	 */
	public static double getRatesRate(JSONObject rates, String dest) {
		double res = 0.0;
		if (rates != null) {
			try {
				res = rates.optDouble(dest + "_rate", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	public JSONObject getProfile() {
		return jsonData.optJSONObject(PROFILE);
	}
	
	/**
	 * Null when either the profile or its nested "prefs" object is absent.
	 */
	public JSONObject getProfilePrefs() {
		JSONObject profile = jsonData.optJSONObject(PROFILE);
		return profile != null ? profile.optJSONObject("prefs") : null;
	}
	
	/**
	 * Null when no app section is cached; AppInfo is given the running version code to compare
	 * against.
	 */
	public AppInfo getAppInfo() {
		JSONObject jsonApp = jsonData.optJSONObject(APP);
		return jsonApp != null ? new AppInfo(jsonApp, app.appVersionCode) : null;
	}

	/**
	 * Cents are turned back into units, e.g. credit "12.5" gives 1250 cents, then 12.5, shown as
	 * "US $12.50" for USD or "EUR 12.50" for another code. A missing currency leaves a leading
	 * space.
	 */
	public String getBalanceWithCurrency() {
		String currency = jsonAccount.optString("currency");
		float credits = fetchCreditValue(jsonAccount);
		float f = credits / 100;
		return String.format(("USD".equals(currency)) ? "US $%1$1.2f" : currency + " %1$1.2f", f);
	}

	/**
	 * Always prefixed with "$", whatever the account currency.
	 */
	public String getBalanceAsDollars() {
		return String.format("$%1$1.2f", fetchCreditValue(jsonAccount) / 100);
	}

	// Returns the account credit in cents.
	private float fetchCreditValue(JSONObject jsonAccount) {
		// optString yields "" for a missing key, so a missing, empty or unparsable credit counts
		// as 0 cents.
		String optString = jsonAccount.optString("credit");
		float res = 0;
		try {
			if (!TextUtils.isEmpty(optString)) {
				res = Float.parseFloat(optString) * 100;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return res;
	}

	public boolean isLoggedIn() {
		return jsonAccount.length() > 0;
	}

	/**
	 * Unlike eraseAllData, this keeps jsonData, the lookups and the stored rows; only the Facebook
	 * session and the account are dropped.
	 */
	public void logout() {

		// Start Facebook cleanup. 
		
		FacebookSdk.sdkInitialize(app.getApplicationContext());
		LoginManager.getInstance().logOut();
		// If there is a current access token available.
		if(AccessToken.getCurrentAccessToken() != null) 
		{
			// Set the current access token to null, thereby clearing the
			// cached access token.
			AccessToken.setCurrentAccessToken(null);
		}
		
		//- End Facebook cleanup.
		
		jsonAccount = new JSONObject();
		app.getPrefs().loginFailed();
	} // logout()
	
	/**
	 * Starts with logout, then drops the in-memory lookups, the prefs, all three provider tables
	 * and the sync stamp, and resets free contacts.
	 */
	public void eraseAllData() { 
		logout();
		jsonData = new JSONObject();
		destToName.clear();
		destToVContactLookupItem = null;
		destToCaps = null;
		vcontactIdToCaps = null;
		pcontactIdToCaps = null;
		app.getPrefs().eraseAllData();
		deleteAllContactsFromDb();
		deleteAllCallsFromDb();
		deleteAllMessagesFromDb();
		app.getPrefs().setServerSyncStamp(0);
		app.getContactsHelper().resetFreeContacts();
	}
		
	private void saveCachedData() {
		app.getPrefs().setCachedData(jsonData);
	}
	
	/**
	 * methods and refs are parallel arrays paired by index, bounded by the length of refs. A
	 * non-object in methods skips that index; a refs entry paired with a methods object must be a
	 * JSON object.
	 */
	public void parseFromJSON(JSONArray methods, JSONArray refs) {
		int len = refs.length();
		for (int i = 0; i < len; i++) {
			JSONObject m = methods.optJSONObject(i);
			if (m != null) {
				parseFromJSON(m.optString("m"), refs.optJSONObject(i));
			}
		}
	}
	
	/**
	 * Order matters: auth runs first so a changed user's data is erased before the new sections
	 * are stored. The sync stamp is saved last, after the cache write.
	 */
	public void parseFromJSON(final String m, final JSONObject inputData) {

		Prefs prefs = app.getPrefs();
		boolean isCacheDirty = false;
		
		if (inputData.has(AUTH)) {
			JSONObject auth = inputData.optJSONObject(AUTH);
			if ("token".equals(auth.optString("type"))) {
				String newUserId = auth.optString("user");
				String sessionToken = auth.optString("token");
				// A different user id wipes the previous user's data before the new token is
				// saved.
				if (prefs.hasUseridChanged(newUserId)) {
					eraseAllData();
				}
				prefs.saveUseridAndToken(newUserId, sessionToken);
			}
		}
		
		JSONObject account = inputData.optJSONObject(ACCOUNT);
		if (account != null) {
			jsonAccount = account;
			// Cached rates carry allowances worked out from the credit: a changed credit has them
			// asked again.
			if (fetchCreditValue(jsonAccount) != app.getPrefs().getAccountCredits()) {
				CachingManager.getRates().clear();
			}
			// Stored in cents, so Dialer can compare it with a rate converted to cents.
			app.getPrefs().setAccountCredits(fetchCreditValue(jsonAccount));
		} else if ("get_changes".equals(m) && inputData.has(ERROR)) {
			logout();
			return;
		}
		
		// 0 when absent; only a positive value is saved as the sync stamp.
		int lastUpdated = inputData.optInt(LAST_UPDATED);
		
		if (inputData.has(PROFILE)) {
			JSONObject profile = inputData.optJSONObject(PROFILE);
			try {
				// If the value is not an object, putOpt does nothing and the old profile stays,
				// though the cache is still marked dirty.
				jsonData.putOpt(PROFILE, profile);
				isCacheDirty = true;
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			if (profile != null) {
				JSONObject sip = profile.optJSONObject("sip");
				if (sip != null) {
					// The port becomes 0 when the "sip" object has none.
					prefs.setSipCredentials(sip.optString("username"), sip.optString("secret"),
						sip.optString("server"), sip.optInt("port"));
				}
			}
		}

		if (inputData.has(CALLERIDS)) {
			
			JSONArray callerids = inputData.optJSONArray(CALLERIDS);
			try {
				jsonData.putOpt(CALLERIDS, callerids);
				isCacheDirty = true;
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		
			// Fall back to VoIP when callthrough is selected but not possible.
			if (app.getPrefs().getCallMethod() == Prefs.CALL_METHOD_CALLTHROUGH && !app.canDoCallthrough()) {
				app.getPrefs().setCallMethod(Prefs.CALL_METHOD_VOIP);
			}

		}
		
		if (inputData.has(REACHABLES)) {
			JSONArray reachables = inputData.optJSONArray(REACHABLES);
			try {
				// Nulling the three caps lookups makes the next query rebuild them from the new
				// list. getCapsForVContact then reloads the contact lookup too.
				jsonData.putOpt(REACHABLES, reachables);
				isCacheDirty = true;
				destToCaps = null;
				pcontactIdToCaps = null;
				vcontactIdToCaps = null;
				// The phone list keeps which contacts are free, so it works that out again too.
				app.getContactsHelper().resetFreeContacts();
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}

		if (inputData.has(ZNUMBERS)) {
			JSONArray znums = inputData.optJSONArray(ZNUMBERS);
			try {
				jsonData.putOpt(ZNUMBERS, znums);
				isCacheDirty = true;
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}

		if (inputData.has(APP)) {
			JSONObject jsonApp = inputData.optJSONObject(APP);
			AppInfo appInfo = new AppInfo(jsonApp, app.appVersionCode); 
			// The app section is cached only when an update is available or required; otherwise
			// the previously cached one stays.
			if (appInfo.isUpdateAvailable() || appInfo.isUpdateRequired()) {
				try {
					jsonData.putOpt(APP, jsonApp);
					isCacheDirty = true; 
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		// A single Prefs write covers every section changed above.
		if (isCacheDirty) {
			saveCachedData();
		}

		if (inputData.has(CONTACTS) || inputData.has(MESSAGES) || inputData.has(CALLS)) {
			// Provider writes run on a worker thread in the order contacts, messages, calls. The
			// sync stamp below may be saved before this thread finishes.
			new Thread() {
				@Override
				public void run() {
					parseContactsChanges(inputData.optJSONArray(CONTACTS));
					parseMessagesChanges(inputData.optJSONArray(MESSAGES));
					parseCallsChanges(inputData.optJSONArray(CALLS));
				}
			}.start();
		}
		
		if (lastUpdated > 0) {
			app.getPrefs().setServerSyncStamp(lastUpdated);
		}
		
	}

	/**
	 * After saving, both contact lookups are rebuilt and the name memo is cleared, so names and
	 * caps reflect the new rows.
	 */
	private void parseContactsChanges(JSONArray contactsJA) { // Called from a non-UI Thread
		if (contactsJA == null) {
			return;
		}
		Log.v(TAG, "Contacts: " + contactsJA.toString());
		final int len = contactsJA.length();
		for (int i = 0; i < len; i++) {
			JSONObject jsonObj = contactsJA.optJSONObject(i);
			if (jsonObj != null) {
				Contact contact = new Contact(jsonObj);
				saveContactToDb(contact);
			}
		}
		loadVContactsLookup();
		destToName.clear();
	}
	
	/**
	 * Contacts with an id of 0 or less are skipped. A deleted one removes its row; otherwise it is
	 * updated and inserted only when no row matched.
	 */
	private void saveContactToDb(Contact contact) {
		ContentResolver crm = app.getContentResolver();
		final long pk = contact.id;
		if (pk > 0) {
			if (contact.isdeleted) {
				crm.delete(Contact.Contacts.CONTENT_URI, "id=?", new String[] { String.valueOf(pk) });
			} else {
				ContentValues values = contact.toDb(new ContentValues());
				int i = crm.update(Contact.Contacts.CONTENT_URI, values, "id=?", new String[] { String.valueOf(pk) });
				if (i == 0) {
					crm.insert(Contact.Contacts.CONTENT_URI, values);
				}
			}
		}
	}
	
	private void deleteAllContactsFromDb() {
		ContentResolver crm = app.getContentResolver();
		crm.delete(Contact.Contacts.CONTENT_URI, null, null);
	}

	private void parseCallsChanges(JSONArray callsJA) { // Called from a non-UI Thread
		if (callsJA == null) {
			return;
		}
		Log.v(TAG, "Calls: " + callsJA.toString());
		final int len = callsJA.length();
		for (int i = 0; i < len; i++) {
			JSONObject jsonObj = callsJA.optJSONObject(i);
			if (jsonObj != null) {
				Call call = Call.createFromJson(jsonObj);
				saveCallToDb(call);
			}
		}
	}

	/**
	 * A call with a server id of 0 or less is always inserted; otherwise its row is updated, with
	 * an insert when none matched.
	 */
	private void saveCallToDb(Call call) {
		ContentResolver crm = app.getContentResolver();
		ContentValues values = call.toDb(new ContentValues());
		int pk = call.serverId;
		boolean updated = false;
		if (pk > 0) {
			int updatedRows = crm.update(Call.Calls.CONTENT_URI, values, "id=?", new String[] { String.valueOf(pk) });
			if (updatedRows > 0) {
				updated = true;
			}
		}
		if (!updated) {
			crm.insert(Call.Calls.CONTENT_URI, values);			
		}
	}

	public void deleteAllCallsFromDb() {
		ContentResolver crm = app.getContentResolver();
		crm.delete(Call.Calls.CONTENT_URI, null, null);
	}
	
	private void parseMessagesChanges(JSONArray messagesJA) { // Called from a non-UI Thread
		if (messagesJA == null) {
			return;
		}
		Log.v(TAG, "Messages: " + messagesJA.toString());
		final int len = messagesJA.length();
		for (int i = 0; i < len; i++) {
			JSONObject jsonObj = messagesJA.optJSONObject(i);
			if (jsonObj != null) {
				Message message = new Message(jsonObj);
				saveMessageToDb(message);
			}
		}
		// Observers are told once per batch, even for an empty array, and run on the worker
		// thread.
		for (MessageObserver mo : messageObservers) {
			if (mo != null) {
				mo.onNewMessage();
			}
		}
	}
	
	/**
	 * Returns the new row's Uri on insert, or null when an existing row was updated.
	 */
	public Uri saveMessageToDb(Message message) {
		ContentResolver crm = app.getContentResolver();
		ContentValues values = message.toDb(new ContentValues());
		int pk = message.getServerId();
		boolean updated = false;
		if (pk > 0) {
			int updatedRows = crm.update(Message.Messages.CONTENT_URI, values, "id=?", new String[] { String.valueOf(pk) });
			if (updatedRows > 0) {
				updated = true;
			}
		}
		if (!updated) {
			return crm.insert(Message.Messages.CONTENT_URI, values);			
		}
		return null;
	}

	public void updateThumbLocalPath(String pk, String thumbPath) {
		ContentResolver crm = app.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("thumb_path", thumbPath);
		crm.update(Message.Messages.CONTENT_URI, values, "id=?", new String[] { pk });
	}

	public void deleteAllMessagesFromDb() {
		ContentResolver crm = app.getContentResolver();
		crm.delete(Message.Messages.CONTENT_URI, null, null);
	}
	
	/**
	 * Removes every message whose "other" column equals dest.
	 */
	public void deleteMessagesFromDb(String dest) {
		ContentResolver crm = app.getContentResolver();
		crm.delete(Message.Messages.CONTENT_URI, "other=?", new String[] { dest });
	}

	/**
	 * Returns the first entry whose "callerid" equals dest, or null; dest must not be null.
	 */
	public JSONObject findCallerIdForDest(String dest) {
		JSONArray callerids = jsonData.optJSONArray(CALLERIDS);
		if (callerids != null) {
			final int len = callerids.length();
			for (int i = 0; i < len; i++) {
				JSONObject cidObj = callerids.optJSONObject(i);
				if (dest.equals(cidObj.optString("callerid"))) {
					return cidObj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Stops at the first entry with "verified" above 0.
	 */
	public boolean hasVerifiedCallerId() {
		boolean result = false;
		JSONArray callerids = jsonData.optJSONArray(CALLERIDS);
		if (callerids != null) {
			final int len = callerids.length();
			for (int i = 0; i < len && !result; i++) {
				JSONObject cidObj = callerids.optJSONObject(i);
				if (cidObj != null) {
					result |= (cidObj.optInt("verified") > 0);
				}
			}
		}
		return result;
	}
		
	/**
	 * Built once from the cached reachables; empty values and caps of 0 or less are skipped, and a
	 * repeated value keeps the later caps.
	 */
	private void ensureDestToCaps() {
		if (destToCaps == null) {
			destToCaps = new HashMap<String, Integer>();
			JSONArray reachables = jsonData.optJSONArray(REACHABLES);
			if (reachables != null) {
				final int len = reachables.length();
				for (int i = 0; i < len; i++) {
					JSONObject reachable = reachables.optJSONObject(i);
					String v = reachable.optString("value");
					int caps = reachable.optInt("caps");
					if (v != null && v.length() > 0) {
						if (caps > 0) {
							destToCaps.put(v, caps);
						}
					}
				}
			}
		}
	}
	
	public int getCapsForDest(String v) {
		ensureDestToCaps();
		Integer res = destToCaps.get(v);
		return res == null ? 0 : res;
	}
	
	/**
	 * True if any requested bit is set, e.g. caps 5 with mask 4 gives true, with mask 2 false.
	 */
	public boolean checkCapsForDest(String v, int caps) {
		return (getCapsForDest(v) & caps) != 0;
	}
	
	/**
	 * The first call builds the lookup from stored contacts; an unknown id gives 0.
	 */
	public int getCapsForVContact(long vcontactId) { // Tornetia contact
		if (vcontactIdToCaps == null) {
			loadVContactsLookup();
		}
		Integer res = vcontactIdToCaps.get(vcontactId);
		return res != null ? res : 0;
	}
	
	/**
	 * Recomputed on every call: the phone contact is converted and its best caps found against
	 * destToCaps, then recorded in pcontactIdToCaps.
	 */
	public int getCapsForPContact(long pcontactId) { // Phone contact
		HashMap<Long, Integer> pcontactIdToCaps = this.pcontactIdToCaps;
		if (pcontactIdToCaps == null) {
			pcontactIdToCaps = new HashMap<Long, Integer>();
			this.pcontactIdToCaps = pcontactIdToCaps;
		}
		Contact vc = app.getContactsHelper().convertPhoneContactToTornetia(app, app.getPrefs(), pcontactId);
		ensureDestToCaps();
		int caps = vc != null ? vc.findBestCaps(destToCaps) : 0;
		pcontactIdToCaps.put(pcontactId, caps);
		return caps;
	}

	/**
	 * Names are looked up in phone contacts first, then in Tornetia contacts. An empty string is
	 * cached for unknown destinations, so later calls skip both lookups.
	 */
	public String findDisplayNameForDest(String dest) {
		String res = destToName.get(dest);
		if (res != null) {
			return res;
		}
		res = app.getContactsHelper().getContactNameForDest(app, dest);
		// An empty phone-contact name counts as missing, so the stored-contact lookup still runs.
		if (res == null || res.length() == 0) {
			res = null;
		}
			
		if (res == null) {
			if (destToVContactLookupItem == null) {
				loadVContactsLookup();
			}
			VContactLookupItem lookupItem = destToVContactLookupItem.get(dest);
			if (lookupItem != null) {
				res = lookupItem.contactName;
			}
		}
		if (res == null || res.length() == 0) {
			res = Data.EMPTY_STRING;
		}
		// Memoized even when empty, so an unknown destination is not searched again until the memo
		// is cleared.
		destToName.put(dest, res);
		return res;
	}
	
	/**
	 * Links a destination to the server id and name of the stored contact holding it.
	 */
	static final class VContactLookupItem {
		long serverId;
		String contactName;
	}
	
	/**
	 * Rebuilds both maps from every stored contact, read in ascending name order. A number on
	 * several contacts maps to the last one in that order. A contact's caps are the OR of its
	 * phone and VoIP items' caps, e.g. items with 1 and 4 give 5.
	 */
	private void loadVContactsLookup() {
		destToVContactLookupItem = new HashMap<String, VContactLookupItem>();
		vcontactIdToCaps = new HashMap<Long, Integer>();
		ContentResolver crm = app.getContentResolver();
		Cursor c = crm.query(Contact.Contacts.CONTENT_URI, null, null, null,
			"name ASC");
		// An empty table leaves both maps empty rather than null, so they are not rebuilt on each
		// lookup.
		if (c.moveToFirst()) {
			do {
				Contact contact = Contact.createFromCursor(c);
				int caps = 0;
				if (contact != null) {
					caps = 0;
					for (ContactItem item : contact.items) {
						if (item.isPhone() || item.isVoip()) {
							VContactLookupItem lookupItem = new VContactLookupItem();
							lookupItem.serverId = contact.id;
							lookupItem.contactName = contact.name;
							destToVContactLookupItem.put(item.value, lookupItem);
							// getCapsForDest builds destToCaps first if a reachables change set it
							// to null.
							caps |= getCapsForDest(item.value);
						}
					}
				}
				if (contact != null) {
					vcontactIdToCaps.put(contact.id, caps);
				}
			} while (c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * True only when a caller ID equal to the user's own number has an area that is non-empty and
	 * not the text "null", which optString gives for a JSON null.
	 */
	public boolean isCallthroughAvailable() {
		boolean res = false;
		
		String myNumber = app.getPrefs().getMyNumber();
		
		JSONArray callerIds = jsonData.optJSONArray(Data.CALLERIDS);
		if (callerIds != null) {
			int len = callerIds.length();
			for (int i = 0; i < len; i++) {
				
				JSONObject callerId = callerIds.optJSONObject(i);
				if (callerId != null) {
					if (callerId.optString("callerid").equals(myNumber)) {
						String area = callerId.optString("area");
						if (!"null".equalsIgnoreCase(area) && StringUtil.isNotEmpty(area)) {
							res = true;
							break;
						}
					}
				}
				
			}
		}
		
		return res;
	}

} // Data.java
