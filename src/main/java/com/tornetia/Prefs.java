/*
 * Keeps app settings, the login user id and token, sync and reminder stamps, hint flags and SIP
 * credentials in the Context's default SharedPreferences, keyed by the string constants below.
 * Every typed load/save overload fetches those preferences again, and every save commits
 * synchronously. The constructor loads phone codes from a raw resource and then works out SIM and
 * network country info and the user's own number from TelephonyManager; reload repeats that step.
 * Login state is the stored user id and token pair, which createCommAuthString turns into a
 * time-stamped auth string.
 */
package com.tornetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Prefs extends BasePrefs {
	private final static String TAG="Prefs";
	
	// App data
	/** Cached JSON data */
	public static final String CACHED_DATA    = "cachedData";
	/** Hint dialog boolean flags packed into one integer */
	public static final String HINT_DIALOGS   = "hintDialogs";
	
	// System data
	/** SMS sync stamp (milliseconds) */
	public static final String SMS_SYNC_STAMP = "smsSyncStamp";
	/** Server sync stamp */
	public static final String SERVER_SYNC_STAMP = "serverSyncStamp";
	/** Flag whether to read SMS from phone */
	public static final String SMS_READ_FROM_PHONE = "sms_read_from_phone";
	
	// User info
	/** Login name */
	public static final String LOGIN_NAME     = "loginName";
	/** Token for getting access to tornetia servers */
	public static final String TOKEN_VALUE    = "tokenValue";
	/** UserId returned in authentication */
	public static final String TOKEN_USERID   = "tokenUserid";
	
	
	public static final String SHOW_NOTIFICATIONS = "showNotifications";
	public static final String H_AUTO_CALL = "athome_auto_callthrough";
	public static final String UPDATE_REMINDER_STAMP = "updateReminderStamp";
	public static final String SHOW_ROAMING_DIALOG = "showRoamingDialog";
	public static final String VOIP_USE_MOBILE_DATA = "voip_enable_mobile_data";
	
	// Push stuff
	public static final String PUSH_ENABLED = "push_enabled";
	public static final String PUSH_REGISTRATION_ID = "push_registration_id";
	
	public static final String SIP_USERNAME = "sipUsername";
	public static final String SIP_SECRET = "sipSecret";
	public static final String SIP_SERVER = "sipServer";
	public static final String SIP_PORT = "sipPort";
	
	/**
	 * Used for every preference access and for the telephony service lookup in loadPhoneData.
	 */
	private Context context;
	
	public Prefs(Context c) {
		context = c;
		// codes2 must be assigned before loadPhoneData runs, because every country and number
		// lookup there goes through it.
		codes2 = new PhoneCodes2(Utils.loadResourceAsString(context, R.raw.phonecodes));
		loadPhoneData();
	}
	
	/**
	 * Returns an empty string rather than null when nothing is stored. loadPhoneData ignores
	 * values shorter than 5 characters.
	 */
	public String getOwnManualNumber() {
		String p = load("general_this_mobile", "");
		if (p == null) {
			p = "";
		}
		return p;
	}

	public void reload() {
		loadPhoneData();
	}
	
	public boolean isAthomeAutoCall() {
		return load(H_AUTO_CALL, false);
	}

	/**
	 * Both id and token must be non-empty. loginFailed clears only the token, so this turns false
	 * while the login name survives.
	 */
	public boolean hasLoginDetails() {
		String u = load(TOKEN_USERID, null);
		String t = load(TOKEN_VALUE, null);
		if (t!=null && t.length()>0 && u!=null && u.length()>0) {
			return true;
		}
		return false;
	}
	
	public void saveUseridAndToken(String userid, String token) {
		save(TOKEN_USERID, userid);
		save(TOKEN_VALUE, token);
	}
	
	/**
	 * Null and empty count as the same. Stored "" with new null gives false, stored "42" with new
	 * "" gives true, and stored "42" with new "43" gives true.
	 */
	public boolean hasUseridChanged(String newUserId) {
		String s = load(TOKEN_USERID, "");
		if (TextUtils.isEmpty(newUserId)) {
			return TextUtils.isEmpty(s) ? false : true;
		} else {
			return newUserId.equals(s) ? false : true;
		}
	}
	
	/**
	 * A missing or non-numeric id gives 0. For example, "" makes parseInt throw, and the catch
	 * leaves t at 0.
	 */
	public int getUserid() {
		String s = load(TOKEN_USERID, "");
		int t = 0;
		try {
			t = Integer.parseInt(s); 
		} catch (Exception ex) {
		}
		return t;
	}
	
	/**
	 * Falls back to getMyNumber() when no login name has been saved.
	 */
	public String loadDefaultLoginName() {
		return load(LOGIN_NAME, getMyNumber());
	}
	
	public void saveDefaultLoginName(String username) {
		save(LOGIN_NAME, username);
	}
	
	public void loginFailed() {
		// Saving a null string removes the key in SharedPreferences, so later loads return their
		// defaults.
		save(TOKEN_VALUE, null);
	}
	
	public void eraseAllData() {
		save(LOGIN_NAME, null);
		save(CACHED_DATA, null);
	}
	
	/**
	 * Format is token|userid|md5(token+stamp)|stamp, where stamp is Unix seconds cast to int. At
	 * 1700000000123 ms the stamp is "1700000000". Only the hash of the token is included, never
	 * the token itself.
	 */
	public String createCommAuthString() {
		String userid = load(TOKEN_USERID, "");
		String token = load(TOKEN_VALUE, "");
		String stamp = Integer.toString((int)(System.currentTimeMillis()/1000L));
		return "token|" + userid + "|" + Utils.md5(token+stamp) + "|" + stamp;
	}
	
	public void setCachedData(JSONObject json) {
		save(CACHED_DATA, json != null ? json.toString() : null);
	}
	
	/**
	 * Never returns null. A missing or unparsable value gives a new empty JSONObject.
	 */
	public JSONObject getCachedData() {
		JSONObject json = null;
		String s = load(CACHED_DATA, null);
		if (s != null) {
			try {
				json = new JSONObject(s);
			} catch (JSONException e) {
			}
		}
		if (json == null) {
			json = new JSONObject();
		}
		return json;
	}
	
	/**
	 * Each bit of the stored int marks a hint as already shown. With stored 0b01 and mask 0b10,
	 * 0b01&0b10 is 0, which differs from the mask, so 0b11 is saved and true is returned; a second
	 * call returns false. With a multi-bit mask, the result is true if any of its bits is unset.
	 */
	public boolean haveToShowHintDialog(final int mask) {
		boolean flag = false;
		int v = load(HINT_DIALOGS, 0);
		if ((v&mask) != mask) {
			save(HINT_DIALOGS, v|mask);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 0 means no sync has happened yet. The current time is returned instead but is not saved.
	 */
	public long getSmsSyncStamp() {
		long stamp = load(SMS_SYNC_STAMP, 0L);
		if (stamp == 0) {
			stamp = System.currentTimeMillis();
		}
		return stamp;
	}
	
	public void touchSmsSyncStamp(long stamp) {
		// A stamp of 0 is replaced by the current time, so 0 is never stored through this method.
		save(SMS_SYNC_STAMP, stamp != 0 ? stamp : System.currentTimeMillis());
	}
	
	public int getServerSyncStamp() {
		return load(SERVER_SYNC_STAMP, 0);
	}
	
	public void setServerSyncStamp(int stamp) {
		save(SERVER_SYNC_STAMP, stamp);
	}
	
	public boolean canRemindAboutUpdate() {
		// The stored value is the earliest time a reminder may show, not the last time one was
		// shown. The default of 0 allows a reminder at once.
		long stamp = load(UPDATE_REMINDER_STAMP, 0L);
		long now = System.currentTimeMillis();
		return now > stamp;
	}
	
	public void touchUpdateReminderStamp() {
		// One week after now
		final long remindAfter = 1000L*60*60*24*7;
		long stamp = System.currentTimeMillis() + remindAfter;
		save(UPDATE_REMINDER_STAMP, stamp);
	}

	public boolean isShowRoamingDialog() {
		return load(SHOW_ROAMING_DIALOG, false);
	}

	public void setShowRoamingDialog(boolean flag) {
		save(SHOW_ROAMING_DIALOG, flag);
	}
	
	public boolean isShowNotifications() {
		return load(SHOW_NOTIFICATIONS, false);
	}
	
	public boolean isVoipUseMobileData() {
		return load(VOIP_USE_MOBILE_DATA, false);
	}

	public boolean isSmsReadFromPhone() {
		return load(SMS_READ_FROM_PHONE, false);
	}
	
	public void setSipCredentials(String username, String secret, String server, int port) {
		save(SIP_USERNAME, username);
		save(SIP_SECRET, secret);
		save(SIP_SERVER, server);
		save(SIP_PORT, port);
	}
	
	public String getSipUsername() {
		return load(SIP_USERNAME, "");
	}
	
	public String getSipSecret() {
		return load(SIP_SECRET, "");
	}
	
	public String getSipServer() {
		return load(SIP_SERVER, "");
	}
	
	public int getSipPort() {
		return load(SIP_PORT, 0);
	}
	
	public boolean isPushEnabled() {
		// Defaults to enabled when unset, unlike the other boolean flags here.
		return load(PUSH_ENABLED, true);
	}
	
	public String getPushRegistrationId() {
		return load(PUSH_REGISTRATION_ID, null);
	}
	
	public void setPushRegistrationId(String regId) {
		save(PUSH_REGISTRATION_ID, regId);
	}

	@Override
	protected int load(String name, int defaultValue) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		return s.getInt(name, defaultValue);
	}
	
	@Override
	protected long load(String name, long defaultValue) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		return s.getLong(name, defaultValue);
	}
	
	@Override
	protected String load(String name, String defaultValue) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		return s.getString(name, defaultValue);
	}
	
	@Override
	protected boolean load(String name, boolean defaultValue) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		return s.getBoolean(name, defaultValue);
	}
	
	@Override
	protected void save(String name, int value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		editor.putInt(name, value);
		// commit writes to disk on the calling thread before returning. Its boolean result is not
		// checked.
		editor.commit();
	}
	
	@Override
	protected void save(String name, long value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		editor.putLong(name, value);
		editor.commit();
	}
	
	@Override
	protected void save(String name, String value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	@Override
	protected void save(String name, boolean value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	private void loadPhoneData() {
		// Both info objects are cleared first so that reload does not keep country data from an
		// earlier SIM or network.
		networkPhoneInfo.clear();
		devicePhoneInfo.clear();
	    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String simc = tm.getSimCountryIso().toUpperCase();
	    // Only two-letter ISO country codes are looked up.
	    if (simc != null && simc.length() == 2) {
	    	codes2.findInfoFromCountryCode(simc, devicePhoneInfo);
	    }
	    String netc = tm.getNetworkCountryIso().toUpperCase();
	    if (netc != null	&& netc.length() == 2) {
	    	codes2.findInfoFromCountryCode(netc, networkPhoneInfo);
	    }
	    roaming = tm.isNetworkRoaming();
	    intlRoaming = false;
	    // International roaming requires the roaming flag and also a SIM country that differs from
	    // the network country.
	    if (roaming && simc!=null && netc!=null && !simc.equals(netc)) {
	    	intlRoaming = true;
	    }
	    deviceNumber = tm.getLine1Number();
	    if (deviceNumber == null) {
	    	deviceNumber = "";
	    }
	    myNumber = getOwnManualNumber();
	    // A manual number under 5 characters is treated as unset, and the SIM's line number is
	    // used instead.
	    if (myNumber.length() < 5) {
	    	myNumber = deviceNumber;
	    }
	    // The SIM country's dialing code is preferred. The network's code is used only when not
	    // roaming, since while roaming the network country may not be the user's own.
	    if (devicePhoneInfo.countryPhoneCode.length()>0) {
	    	myNumber = normalizeMyNumber(myNumber, devicePhoneInfo.countryPhoneCode);
	    	Log.v(TAG, "Normalized1 mynum=" + myNumber + " simCC=" + devicePhoneInfo.countryPhoneCode);
	    } else if (!roaming && networkPhoneInfo.countryPhoneCode.length()>0) {
	    	myNumber = normalizeMyNumber(myNumber, networkPhoneInfo.countryPhoneCode);
	    	Log.v(TAG, "Normalized2 mynum=" + myNumber + " netCC=" + networkPhoneInfo.countryPhoneCode);
	    }
	    // The device info is then looked up again from the number itself.
	    if (!codes2.findInfoFromPhone(myNumber, devicePhoneInfo)) {
	    	// Default to US if don't know what else to do
	    	devicePhoneInfo.countryCode = "US";
	    	devicePhoneInfo.countryName = "United States";
	    	devicePhoneInfo.countryPhoneCode = "1";
	    }
	    // When the network country is still unknown, the device info is copied over, so
	    // networkPhoneInfo always ends with the same country as devicePhoneInfo or its own.
	    if (networkPhoneInfo.countryCode.length() == 0) {
	    	devicePhoneInfo.copyTo(networkPhoneInfo);
	    }
	}
}
