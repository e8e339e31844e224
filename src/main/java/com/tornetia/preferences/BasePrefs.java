/*
 * Keeps app settings and phone-number logic behind abstract typed load/save hooks that a subclass
 * backs with real storage. Most accessors pair a key constant with a default and pass straight to
 * those hooks. Roaming, overlay and number fields live only in memory and are filled by the
 * subclass. The number helpers turn raw device or dialed numbers into digit strings with a country
 * prefix, reading devicePhoneInfo and myNumber, so they give meaningful results only after the
 * subclass has set those.
 */
package com.tornetia.preferences;

import android.text.TextUtils;

import com.tornetia.PhoneCodeInfo;
import com.tornetia.PhoneCodes2;

public abstract class BasePrefs {

    public static final String INTERCEPT_CALLS = "enabled";

    public static final String CALL_METHOD = "callMethod";

    /**
     * Call methods run from CALL_METHOD_PROMPT (0) to CALL_METHOD_MAX (3); getCallMethod falls
     * back to CALL_METHOD_CALLTHROUGH when nothing is stored.
     */
    public static int CALL_METHOD_PROMPT      = 0;
    public static int CALL_METHOD_CALLTHROUGH = 1;
    public static int CALL_METHOD_CALLBACK    = 2;
    public static int CALL_METHOD_VOIP        = 3;
    public static int CALL_METHOD_MAX         = CALL_METHOD_VOIP;

    public static final String FIRST_CALL              = "firstCall";
    public static final String OTHER_ORIG              = "otherOrig";
    public static final String DIRECT_NUMBER           = "directNumber";
    public static final String DIRECT_NUMBER_EXPIRE    = "directNumberExpire";
    public static final String DEVICE_NUMBER           = "deviceNumber";
    public static final String ASK_SYNC_CONTACTS       = "ask_sync_contacts";
    public static final String SYNC_CONTACTS           = "sync_contacts";
    public static final String ALLOW_USE_WHEN_ROAMING  = "allowUseWhenRoaming";
    public static final String GENERAL_THIS_MOBILE     = "general_this_mobile";
    public static final String SHOULD_PROMPT_RATING    = "should_Prompt_Rating";
    public static final String CHAT_ADDRESS            = "chat_address";
    public static final String ACCOUNT_CREDITS         = "account_credits";
    public static final String LAUNCH_COUNT            = "launch_count";
    public static final String APP_VERSION_CODE        = "app_version_code";

    /**
     * Country lookup table and the two resolved country records; the subclass fills them, and
     * normalizePhoneNumber and loadOtherOrig read them.
     */
    protected PhoneCodes2   codes2;
    PhoneCodeInfo           networkPhoneInfo = new PhoneCodeInfo();
    PhoneCodeInfo           devicePhoneInfo  = new PhoneCodeInfo();

    /**
     * Set by the subclass rather than read from storage; the two overlay flags last only for this
     * object's lifetime, since their setters never call save.
     */
    protected boolean       roaming;
    protected boolean       intlRoaming;
    protected boolean       contactsOverlay;
    protected boolean       dialerOverlay;
    protected boolean       firstCall;
    protected String        myNumber;
    protected String        deviceNumber;

    public boolean isInterceptCalls() { return load(INTERCEPT_CALLS, false); }
    public void setInterceptCalls(boolean value) { save(INTERCEPT_CALLS, value); }

    public String getMyNumber() { return myNumber; }

    public void setCallMethod(int callMethod) { save(CALL_METHOD, callMethod); }
    public int getCallMethod() { return load(CALL_METHOD, CALL_METHOD_CALLTHROUGH); }

    public void setFirstCall(boolean firstCall) { save(FIRST_CALL, firstCall); }
    public boolean isFirstCall() { return load(FIRST_CALL, true); }

    public void setChatAddress(String chatAddress) { save(CHAT_ADDRESS, chatAddress); }
    public String getChatAddress() { return load(CHAT_ADDRESS, ""); }

    public void setAccountCredits(float accountCredits) { save(ACCOUNT_CREDITS, accountCredits); }
    public float getAccountCredits() { return load(ACCOUNT_CREDITS, 0.0f); }

    public int getAppLaunchCount() { return load(LAUNCH_COUNT, 0); }
    public void setAppLaunchCount(int launchCount) { save(LAUNCH_COUNT, launchCount); }

    public int getAppVersion() { return load(APP_VERSION_CODE, 0); }
    public void setAppVersion(int versionCode) { save(APP_VERSION_CODE, versionCode); }

    public boolean isRoaming() { return roaming; }
    public boolean shouldShowDialerOverlay() { return dialerOverlay; }
    public void setShowDialerOverlay(boolean dialerOverlay) { this.dialerOverlay = dialerOverlay;};

    public boolean shouldPromptRating() { return load(SHOULD_PROMPT_RATING, false); }
    public void setPromptRating(boolean promptRating) { save(SHOULD_PROMPT_RATING, promptRating); }

    public boolean shouldShowContactsOverlay() { return contactsOverlay; }
    public void setShowContactsOverlay(boolean contactsOverlay) { this.contactsOverlay = contactsOverlay; };

    public boolean isIntlRoaming() { return intlRoaming; }
    public void setAllowUseWhenRoaming(boolean allowUseWhenRoaming) {
        save(ALLOW_USE_WHEN_ROAMING, allowUseWhenRoaming);
    }
    public boolean isAllowUseWhenRoaming() { return load(ALLOW_USE_WHEN_ROAMING, false); }

    /**
     * An empty manual number is stored as null, and the current deviceNumber is recorded alongside
     * it so isNewDevicePhoneNumber can later tell whether the device's number has changed.
     */
    public void saveThisMobile(String thismobile) {
        save(GENERAL_THIS_MOBILE, TextUtils.isEmpty(thismobile) ? null : thismobile);
        save(DEVICE_NUMBER, deviceNumber);
    }
    /**
     * True when no device number was ever recorded (saveThisMobile never ran) or the recorded one
     * differs from the current deviceNumber.
     */
    public boolean isNewDevicePhoneNumber() {
        String deviceNumber = load(DEVICE_NUMBER, null);
        if (deviceNumber == null || !deviceNumber.equals(this.deviceNumber)) return true;
        return false;
    }

    public boolean isSyncContacts() { return load(SYNC_CONTACTS, false); }
    public void setSyncContacts(boolean sync) { save(SYNC_CONTACTS, sync); }

    public boolean isAskAboutSyncContacts() { return load(ASK_SYNC_CONTACTS, true); }
    public void setAskAboutSyncContacts(boolean askAboutSyncContacts) { save(ASK_SYNC_CONTACTS, askAboutSyncContacts); }

    public void saveOtherOrig(String otherOrig) {
        save(OTHER_ORIG, otherOrig);
    }

    public String loadOtherOrig() {
        return load(OTHER_ORIG, networkPhoneInfo.countryPhoneCode);
    }

    /**
     * Stores a cleaned copy with an expiry 5000 ms ahead; the long sum selects the long save
     * overload, matching the 0L read in isStoredDirectNumber.
     */
    public void saveDirectNumber(String number) {
        save(DIRECT_NUMBER, cleanPhoneNumber(number));
        save(DIRECT_NUMBER_EXPIRE, System.currentTimeMillis() + 5000);
    }

    /**
     * Matches only within five seconds of saveDirectNumber and only when both numbers clean to the
     * same string, so "+44 (20) 1234" matches "+44201234". The number must be non-null because
     * cleanPhoneNumber reads its length.
     */
    public boolean isStoredDirectNumber(String number) {
        number = cleanPhoneNumber(number);
        String directNumber = load(DIRECT_NUMBER, null);
        long timeStamp = load(DIRECT_NUMBER_EXPIRE, 0L);
        if (System.currentTimeMillis() < timeStamp && number.equals(directNumber)) {
            return true;
        }
        return false;
    }


    /**
     * Turns a device number into international form with no leading + or 00; empty or null input
     * yields the country code or "". A leading 0 is swapped for the code, so "07700900123" with
     * "44" gives "447700900123".
     */
    public String normalizeMyNumber(String number, String countryCode) {
        if (number == null || number.length() == 0) {
            return countryCode == null ? "" : countryCode;
        }
        int size = number.length();
        if (size >= 1 && number.charAt(0) == '+') {
            number = number.substring(1);
        } else if (number.length() >= 2 && number.charAt(0) == '0' && number.charAt(1) == '0') {
            number = number.substring(2);
        } else if (countryCode != null) {
            if (number.charAt(0) == '0') {
                number = countryCode + number.substring(1);
            } else if (countryCode.charAt(0) == '1') {
                if (number.charAt(0) != '1') {
                    if (countryCode.length() == 1) {
                        // No clue what to do here, just prepend "1" and hope for the best
                        number = countryCode + number;
                    } else if (number.startsWith(countryCode.substring(1))) {
                        number = "1" + number;
                    } else {
                        number = countryCode + number;
                    }
                }
            } else if (!number.startsWith(countryCode) | (countryCode.charAt(0) == '7')) {
                number = countryCode + number;
            }
        }
        return number;
    }

    /**
     * Same idea for dialed numbers, but against the SIM country code and myNumber, which must both
     * be set. Input longer than four chars with ':' at index 3 is returned untouched. Everything
     * except digits and + is dropped, then a leading +, 00, or (for code 1) 011 is stripped.
     */
    public String normalizePhoneNumber(String number) {
        String tmp, res;
        int start, size;
        String simNumber;

        if (number == null) number = "";
        size = number.length();
        if (size > 4 && number.charAt(3) == ':') {
            return number;
        }
        simNumber = devicePhoneInfo.countryPhoneCode;
        char[] data = new char[size];
        size = 0;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+') {
                data[size] = c;
                size++;
            }
        }
        start = 0;
        if (size >= 1 && data[0] == '+') {
            start = 1;
            size--;
        } else if (size >= 2 && data[0] == '0' && data[1] == '0') {
            start = 2;
            size -= 2;
        } else if (size >= 3 && simNumber.equals("1") && data[0] == '0' && data[1] == '1' && data[2] == '1') {
            start = 3;
            size -= 3;
        }
        res = new String(data, start, size);
        // Only numbers with no stripped prefix and more than five digits get a prefix. For code 1
        // a seven-digit number takes the first four chars of myNumber, so "5551234" with myNumber
        // "15551112222" becomes "15555551234". For 44 a leading 0 is replaced. Other codes are
        // prepended only if the result stays within 12 chars, so "33" and "612345678" give
        // "33612345678".
        if (start == 0 && size > 5) {
            if (simNumber.equals("1")) {
                if ((size == 7) && (myNumber.length() > 5)) {
                    res = myNumber.substring(0, 4) + res;
                } else if (data[0] != '1') {
                    res = simNumber + res;
                }
            } else if (simNumber.equals("44")) {	// UK numbers
                if (data[0] == '0') {
                    res = simNumber + res.substring(1);
                }
            } else {
                tmp = simNumber + res;
                if (tmp.length() <= 12) {
                    res = tmp;
                }
            }
        }
        return res;
    }

    /**
     * Keeps digits, and a + only when it would be the first kept char, so "+1 (555) +12" becomes
     * "+155512"; null input throws.
     */
    public static String cleanPhoneNumber(String number) {
        char[] data;
        int i, count;

        data = new char[number.length()];
        count = 0;
        for (i = 0; i < number.length(); ++i){
            char ich = number.charAt(i);
            if ((ich >= '0' && ich <= '9') || (ich == '+' && count == 0)) {
                data[count] = ich;
                ++count;
            }
        }
        return new String(data, 0, count);
    }

    /**
     * Null or fewer than eight chars counts as special, as does any number whose first or second
     * char is * or #, so "1#23456789" returns true.
     */
    public static boolean isSpecialServiceNumber(String number) {
        if (number == null || number.length() < 8) return true;
        char ch1 = number.charAt(0);
        char ch2 = number.charAt(1);
        if ((ch1=='*') || (ch1=='#') || (ch2=='*') || (ch2=='#')) {
            return true;
        }
        return false;
    }

    public PhoneCodes2 getCodes2() {
        return codes2;
    }

    public PhoneCodeInfo getNetworkPhoneInfo() {
        return networkPhoneInfo;
    }

    public PhoneCodeInfo getDevicePhoneInfo() {
        return devicePhoneInfo;
    }

    /**
     * The static type of the default picks the overload, so literals must match how a key is saved
     * (0L for longs, 0.0f for floats), and a null default binds only to the String version.
     */
    protected abstract float    load(String name, float defaultValue);
    protected abstract long     load(String name, long defaultValue);
    protected abstract int      load(String name, int defaultValue);
    protected abstract boolean  load(String name, boolean defaultValue);
    protected abstract String   load(String name, String defaultValue);
    protected abstract void     save(String name, float value);
    protected abstract void     save(String name, long value);
    protected abstract void     save(String name, int value);
    protected abstract void     save(String name, boolean value);
    protected abstract void     save(String name, String value);
}
