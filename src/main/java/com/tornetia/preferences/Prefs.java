/*
 * Backs the base settings with the app's default SharedPreferences and adds login, sync, hint, SIP
 * and push settings. The constructor builds the country table from a raw resource, then runs
 * loadPhoneData, which resolves SIM and network countries, roaming flags and the user's own number
 * into the base class's in-memory fields; reload repeats that step. Each load reads the default
 * preferences afresh, and each save commits one key synchronously, so the write has reached
 * storage when the call returns.
 */
package com.tornetia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.tornetia.PhoneCodes2;
import com.tornetia.R;
import com.tornetia.util.Log;
import com.tornetia.util.TelephonyUtil;
import com.tornetia.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Prefs extends BasePrefs {
    private Context context;

    public static final String SHOW_NOTIFICATIONS = "showNotifications";
    public static final String UPDATE_REMINDER_STAMP = "updateReminderStamp";
    public static final String SERVER_SYNC_STAMP = "serverSyncStamp";
    public static final String SMS_SYNC_STAMP = "smsSyncStamp";
    public static final String LOGIN_NAME = "loginName";
    public static final String TOKEN_USERID = "tokenUserid";
    public static final String TOKEN_VALUE = "tokenValue";
    public static final String HINT_DIALOGS = "hintDialogs";
    public static final String SHOW_ROAMING_DIALOG = "showRoamingDialog";
    public static final String CACHED_DATA = "cachedData";
    public static final String VOIP_USE_MOBILE_DATA = "voip_enable_mobile_data";
    public static final String SMS_READ_FROM_PHONE = "sms_read_from_phone";
    public static final String SIP_USERNAME = "sipUsername";
    public static final String SIP_SECRET = "sipSecret";
    public static final String SIP_SERVER = "sipServer";
    public static final String SIP_PORT = "sipPort";
    public static final String PUSH_ENABLED = "push_enabled";
    public static final String PUSH_REGISTRATION_ID = "push_registration_id";

    public static final String H_AUTO_CALL = "athome_auto_callthrough";

    private static final String TAG = "Prefs";

    /**
     * codes2 must exist before loadPhoneData, which looks countries up in it.
     */
    public Prefs(Context ctx) {
        context = ctx;
        codes2 = new PhoneCodes2(Utils.loadResourceAsString(context, R.raw.phonecodes));
        loadPhoneData();
    }

    /**
     * Returns the manually entered number without a leading +, or "" when none is stored.
     */
    private String getOwnManualNumber() {
        String result = load(GENERAL_THIS_MOBILE, "");
        if (result != null) {
            if (result.length() > 0 && result.charAt(0) == '+') {
                result = result.substring(1);
            }
            return result;
        }
        return "";
    }

    /**
     * myNumber and the country records are derived only in loadPhoneData, so a new manual number
     * or telephony state takes effect only after this runs.
     */
    public void reload(){
        loadPhoneData();
    }

    public boolean isAthomeAutoCall() {
        return load(H_AUTO_CALL, false);
    }

    /**
     * True only when both the stored token and user id are non-empty.
     */
    public boolean hasLoginDetails() {
        String tok = load(TOKEN_VALUE, null);
        String name = load(TOKEN_USERID, null);
        if (tok != null && tok.length() > 0 && name != null && name.length() > 0) return true;
        return false;
    }

    public void saveUseridAndToken(String userid, String value) {
        save(TOKEN_USERID, userid);
        save(TOKEN_VALUE, value);
    }

    /**
     * An empty new id counts as a change only if a non-empty id is stored; otherwise the ids are
     * compared exactly.
     */
    public boolean hasUseridChanged(String newUserid) {
        String curUserid = load(TOKEN_USERID, "");
        if (TextUtils.isEmpty(newUserid)) return !TextUtils.isEmpty(curUserid);
        return !newUserid.equals(curUserid);
    }

    public String getUserid() {
        return load(TOKEN_USERID, "");
    }

    /**
     * Defaults to the derived own number when no login name was saved.
     */
    public String loadDefaultLoginName() {
        return load(LOGIN_NAME, getMyNumber());
    }

    public void saveDefaultLoginName(String loginName) {
        save(LOGIN_NAME, loginName);
    }

    /**
     * putString with null removes the key, so hasLoginDetails turns false while the user id is
     * kept.
     */
    public void loginFailed() {
        save(TOKEN_VALUE, null);
    }

    public void eraseAllData() {
        save(LOGIN_NAME, null);
        save(CACHED_DATA, null);
    }

    /**
     * Builds "token|userid|hash|time", where time is whole seconds since the epoch cast to int and
     * hash is the MD5 of the stored token followed by that time, so the token itself is not
     * included.
     */
    public String createCommAuthString() {
        String name = load(TOKEN_USERID, "");
        String value = load(TOKEN_VALUE, "");
        String time = Integer.toString((int)(System.currentTimeMillis() / 1000));
        String hash_string = Utils.md5(value + time);
        return "token|" + name + "|" + hash_string + "|" + time;
    }

    /**
     * Uses the same hash plus "|time", joined to the user id with ':' and Base64-encoded without
     * line breaks to form a Basic header value; returns null only if that encoding throws.
     */
    public String createAuthHeaderForWebLogin() {
        String userId = load(TOKEN_USERID, "");
        String value = load(TOKEN_VALUE, "");
        String time = Integer.toString((int)(System.currentTimeMillis() / 1000));
        String hash_string = Utils.md5(value + time);
        hash_string += "|" + time;
        try {
            byte[] contents = (userId + ":" + hash_string).getBytes("UTF-8");
            String basic = Base64.encodeToString(contents, Base64.NO_WRAP);
            return "Basic " + basic;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCachedData(JSONObject jobj) {
        save(CACHED_DATA, jobj != null ? jobj.toString() : null);
    }

    /**
     * Never returns null: a missing or unparsable value yields an empty JSONObject.
     */
    public JSONObject getCachedData() {
        JSONObject jobj = null;
        String data = load(CACHED_DATA, null);
        if (data != null) {
            try {
                jobj = new JSONObject(data);
            } catch (JSONException e) {}
        }
        return jobj != null ? jobj : new JSONObject();
    }

    /**
     * Each hint is a bit flag in one stored int, shown once. With stored 1 and which 4 it saves 5
     * and returns true, and a second call with 4 returns false; with several bits in which it
     * returns true until all of them are set.
     */
    public boolean haveToShowHintDialog(int which) {
        int dialogs = load(HINT_DIALOGS, 0);
        if ((dialogs & which) == which) return false;
        save(HINT_DIALOGS, dialogs | which);
        return true;
    }

    /**
     * A stored 0 means never synced, in which case the current time is returned.
     */
    public long getSmsSyncStamp() {
        long timeStamp = load(SMS_SYNC_STAMP, 0L);
        return timeStamp != 0 ? timeStamp : System.currentTimeMillis();
    }

    /**
     * Passing 0 stores the current time instead.
     */
    public void touchSmsSyncStamp(long timeStamp) {
        save(SMS_SYNC_STAMP, timeStamp != 0 ? timeStamp : System.currentTimeMillis());
    }

    public int getServerSyncStamp() {
        return load(SERVER_SYNC_STAMP, 0);
    }

    public void setServerSyncStamp(int value) {
        save(SERVER_SYNC_STAMP, value);
    }

    public boolean canRemindAboutUpdate() {
        long nextReminder = load(UPDATE_REMINDER_STAMP, 0L);
        return System.currentTimeMillis() > nextReminder;
    }

    /**
     * Pushes the next reminder 604800000 ms (seven days) ahead; with nothing stored the default 0
     * lets canRemindAboutUpdate return true.
     */
    public void touchUpdateReminderStamp() {
        save(UPDATE_REMINDER_STAMP, System.currentTimeMillis() + 7 * 86400 * 1000L);
    }

    public boolean isShowRoamingDialog() {
        return load(SHOW_ROAMING_DIALOG, false);
    }

    public void setShowRoamingDialog(boolean value) {
        save(SHOW_ROAMING_DIALOG, value);
    }

    public boolean isShowNotifications() {
        return load(SHOW_NOTIFICATIONS, true);
    }

    public void setShowNotifications(boolean value) {
        save(SHOW_NOTIFICATIONS, value);
    }

    public boolean isVoipUseMobileData() {
        return load(VOIP_USE_MOBILE_DATA, true);
    }

    public boolean isSmsReadFromPhone() { return load(SMS_READ_FROM_PHONE, false); }

    public void setSipCredentials(String userName, String password, String serverAddress, int serverPort) {
        save(SIP_USERNAME, userName);
        save(SIP_SECRET, password);
        save(SIP_SERVER, serverAddress);
        save(SIP_PORT, serverPort);
    }

    public String getSipUsername() { return load(SIP_USERNAME, ""); }
    public String getSipSecret() { return load(SIP_SECRET, ""); }
    public String getSipServer() { return load(SIP_SERVER, ""); }
    public int getSipPort() { return load(SIP_PORT, 0); }

    public boolean isPushEnabled() { return load(PUSH_ENABLED, true); }
    public String getPushRegistrationId() { return load(PUSH_REGISTRATION_ID, null); }
    public void setPushRegistrationId(String registrationId) {
        save(PUSH_REGISTRATION_ID, registrationId);
    }

    /**
     * Each overload fetches the default SharedPreferences; their typed getters throw
     * ClassCastException if the key was stored with another type.
     */
    @Override
    protected int load(String name, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, defaultValue);
    }

    @Override
    protected float load(String name, float defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(name, defaultValue);
    }

    @Override
    protected long load(String name, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(name, defaultValue);
    }

    @Override
    protected String load(String name, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
    }

    @Override
    protected boolean load(String name, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, defaultValue);
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored here.
     */
    @Override
    protected void save(String name, int value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(name, value);
        edit.commit();
    }

    @Override
    protected void save(String name, float value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putFloat(name, value);
        edit.commit();
    }

    @Override
    protected void save(String name, long value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(name, value);
        edit.commit();
    }

    @Override
    protected void save(String name, String value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(name, value);
        edit.commit();
    }

    @Override
    protected void save(String name, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(name, value);
        edit.commit();
    }

    /**
     * Both records are cleared and refilled from the SIM and network ISO codes, roaming is read,
     * and intlRoaming is set only when roaming and the two ISO codes differ.
     */
    private void loadPhoneData() {
        networkPhoneInfo.clear();
        devicePhoneInfo.clear();

        TelephonyUtil tm = TelephonyUtil.newInstance(context);

        String simIso = tm.getSimCountryIso();
        if (simIso != null && simIso.length() == 2) {
            codes2.findInfoFromCountryCode(simIso, devicePhoneInfo);
        }

        String networkCc = tm.getNetworkCountryIso();
        if (networkCc != null && networkCc.length() == 2) {
            codes2.findInfoFromCountryCode(networkCc, networkPhoneInfo);
        }

        roaming = tm.isNetworkRoaming();

        intlRoaming = false;
        if (roaming && simIso != null && networkCc != null && !simIso.equals(networkCc)) {
            intlRoaming = true;
        }

        // A null device number becomes "" so normalizeMyNumber and the log calls get a string.
        deviceNumber = tm.getDevicePhoneNumber();
        if (deviceNumber == null) deviceNumber = "";

        Log.v("TAG", "Device number: " + deviceNumber);

        myNumber = getOwnManualNumber();		// returns values only if there was a manual entry

        Log.v("TAG", "Manual number: " + myNumber);

        // A manual number under five chars is replaced by the device number normalized with the
        // SIM country code, else the network code when not roaming, else no code.
        if (myNumber.length() < 5) {
            if (devicePhoneInfo.countryPhoneCode.length() > 0) {
                myNumber = normalizeMyNumber(deviceNumber, devicePhoneInfo.countryPhoneCode);
                Log.v(TAG, "Normalized1 mynum=" + myNumber + " simCC=" + devicePhoneInfo.countryPhoneCode);
            } else if (!roaming && networkPhoneInfo.countryPhoneCode.length() > 0) {
                myNumber = normalizeMyNumber(deviceNumber, networkPhoneInfo.countryPhoneCode);
                Log.v(TAG, "Normalized2 mynum=" + myNumber + " netCC=" + networkPhoneInfo.countryPhoneCode);
            } else {
                myNumber = normalizeMyNumber(deviceNumber, null);
            }
        }

        // devicePhoneInfo is resolved again from the final number, and when that lookup fails it
        // is set to US with code 1.
        if (!codes2.findInfoFromPhone(myNumber, devicePhoneInfo)) {
            devicePhoneInfo.countryCode = "US";
            devicePhoneInfo.countryName = "United States";
            devicePhoneInfo.countryPhoneCode = "1";
        }

        // When the network record has no country code, it is filled from the device record.
        if (networkPhoneInfo.countryCode.length() == 0) {
            devicePhoneInfo.copyTo(networkPhoneInfo);
        }

        Log.v("TAG", "Final MyNumber: " + myNumber);
    }

    /**
     * Clears every key, including those BasePrefs uses, but in-memory fields such as myNumber keep
     * their values until reload.
     */
    public void resetPreferences() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.clear();
        edit.commit();
    }
}
