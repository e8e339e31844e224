/*
 * Stores app settings through the typed save and load methods that a subclass supplies, keyed by
 * the string constants at the top. Each getter passes a default that applies when nothing is
 * stored yet. The class also holds the device's phone state: its number, its roaming flags and the
 * country data for the network and the device. It normalizes dialed numbers against that state.
 * saveDirectNumber and isStoredDirectNumber share a stored number and an expiry time, so a number
 * saved by one is recognized by the other for five seconds.
 */
package com.tornetia;

public abstract class BasePrefs {
	public static final String INTERCEPT_CALLS = "enabled";
	
	public static final String GENERAL_THIS_MOBILE = "general_this_mobile";
	public static final String ALLOW_USE_WHEN_ROAMING = "allowUseWhenRoaming";
	public static final String SYNC_CONTACTS = "sync_contacts";
	public static final String ASK_SYNC_CONTACTS = "ask_sync_contacts";
	
	public static final String DEVICE_NUMBER = "deviceNumber";
	public static final String OTHER_ORIG = "otherOrig";
	public static final String DIRECT_NUMBER = "directNumber";
	public static final String DIRECT_NUMBER_EXPIRE = "directNumberExpire";
	public static final String CALL_METHOD = "callMethod";
	
	/**
	 * These int codes are what CALL_METHOD stores; CALL_METHOD_MAX equals the highest code,
	 * CALL_METHOD_VOIP (3).
	 */
	public static int CALL_METHOD_PROMPT = 0;
	public static int CALL_METHOD_CALLTHROUGH = 1;
	public static int CALL_METHOD_CALLBACK = 2;
	public static int CALL_METHOD_VOIP = 3;
	public static int CALL_METHOD_MAX = CALL_METHOD_VOIP;
	

	/**
	 * Java picks the overload from the static type of the value or default, which is why String
	 * loads below cast null to String.
	 */
	protected abstract void save(String name, int value);
	
	protected abstract void save(String name, long value);
	
	protected abstract void save(String name, boolean value);
	
	protected abstract void save(String name, String value);

	protected abstract int load(String name, int defaultValue);
	
	protected abstract long load(String name, long defaultValue);

	protected abstract String load(String name, String defaultValue);

	protected abstract boolean load(String name, boolean defaultValue);
	
	public boolean isInterceptCalls() {
		return load(INTERCEPT_CALLS, false);
	}

	public void setInterceptCalls(boolean enable) {
		save(INTERCEPT_CALLS, enable);
	}


	protected PhoneCodes2 codes2;

	protected String deviceNumber;
	protected String myNumber;

	/**
	 * devicePhoneInfo.countryPhoneCode is the country code that normalizePhoneNumber adds, and
	 * networkPhoneInfo.countryPhoneCode is the default for loadOtherOrig.
	 */
	PhoneCodeInfo networkPhoneInfo = new PhoneCodeInfo();
	PhoneCodeInfo devicePhoneInfo = new PhoneCodeInfo();
	
	public String getMyNumber() {
		return myNumber;
	}
	
	public void setCallMethod(int method) {
		save(CALL_METHOD, method);
	}
	
	public int getCallMethod() {
		return load(CALL_METHOD, CALL_METHOD_CALLTHROUGH);
	}

	protected boolean roaming;
	public boolean isRoaming() {
		return roaming;
	}
	
	protected boolean intlRoaming;
	public boolean isIntlRoaming() {
		return intlRoaming;
	}
	
	public void setAllowUseWhenRoaming(boolean enable) {
		save(ALLOW_USE_WHEN_ROAMING, enable);
	}

	public boolean isAllowUseWhenRoaming() {
		return load(ALLOW_USE_WHEN_ROAMING, false);
	}

	/**
	 * A non-empty s is stored with a leading '+', and a null or empty s is stored as null. The
	 * current deviceNumber is recorded with it, so isNewDevicePhoneNumber returns false until
	 * deviceNumber changes.
	 */
	public void saveThisMobile(String s) {
		if (s != null && s.length() > 0)
			s = '+' + s;
		else
			s = null;
		
		save(GENERAL_THIS_MOBILE, s);
		
		save(DEVICE_NUMBER, deviceNumber);
	}

	public boolean isNewDevicePhoneNumber() {
		String old = load(DEVICE_NUMBER, (String)null);
		
		// This is true when nothing is stored or the stored value differs, and also when
		// deviceNumber is null but a number was stored.
		return old == null || !old.equals(deviceNumber);
	}

	public boolean isSyncContacts() {
		return load(SYNC_CONTACTS, false);
	}

	public void setSyncContacts(boolean on) {
		save(SYNC_CONTACTS, on);
	}

	public boolean isAskAboutSyncContacts() {
		return load(ASK_SYNC_CONTACTS, true);
	}

	public void setAskAboutSyncContacts(boolean on) {
		save(ASK_SYNC_CONTACTS, on);
	}
	
	public void saveOtherOrig(String s) {
		save(OTHER_ORIG, s);
	}
	
	public String loadOtherOrig() {
		return load(OTHER_ORIG, networkPhoneInfo.countryPhoneCode);
	}
	
	public void saveDirectNumber(String s) {
		s = cleanPhoneNumber(s);

		final int DIRECT_NUMBER_TIMEOUT = 5000;

		save(DIRECT_NUMBER, s);
		save(DIRECT_NUMBER_EXPIRE, System.currentTimeMillis() + DIRECT_NUMBER_TIMEOUT);
	}
	
	/**
	 * This is true only within 5000 ms of saveDirectNumber and only when the cleaned digits match.
	 * s must be non-null, because cleanPhoneNumber calls s.length().
	 */
	public boolean isStoredDirectNumber(String s) {
		s = cleanPhoneNumber(s);
		String nr = load(DIRECT_NUMBER, (String)null);
		long expire = load(DIRECT_NUMBER_EXPIRE, 0L);

		return System.currentTimeMillis() < expire && s.equals(nr);
	}

	/**
	 * Null or shorter-than-4 input is returned unchanged. For example, "+4930123" becomes
	 * "4930123" and "0049301" becomes "49301". With cc "49", "030123" becomes "4930123" and
	 * "30123" becomes "4930123", while "49301" stays as it is. With a null cc, input without a
	 * prefix is untouched.
	 */
	protected String normalizeMyNumber(String s, String cc) {
		if (s != null && s.length() >= 4) {
			char c0 = s.charAt(0);
			
			if (c0 == '+') {
				// +XXXMMMMM
				s = s.substring(1);
			}
			else if (c0 == '0' && s.charAt(1) == '0') {
				// 00XXXMMM
				s = s.substring(2);
			}
			else if (cc != null) {
				if (c0 == '0') {
					// 0MMMMMM
					s = cc + s.substring(1);
				}
				else if (!s.startsWith(cc)) {
					// MMMMMM
					s = cc + s;
				}
			}
		}
		
		return s;
	}
	
	public String normalizePhoneNumber(String s) {
		if (s == null)
			s = "";
		
		if (s.length() > 4 && s.charAt(3) == ':') {
			// a special service number like 911:BOSTON - don't touch at all
			return s;
		}

		// cc is dereferenced with equals in the prefix and country-code steps, so a null country
		// code throws for inputs that reach them.
		final String cc = devicePhoneInfo.countryPhoneCode;
		
		char[] r = new char[s.length()];
		int o = 0;
		int l = 0;
		
		// Unlike cleanPhoneNumber, this keeps every '+', wherever it occurs. For example, "+1
		// (212) 555-1234" becomes "+12125551234" in r, with l = 12.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || c == '+') {
				r[l] = c;
				++l;
			}
		}
	
		// o counts the stripped prefix characters and l the remaining length. A '+' strips 1 and
		// "00" strips 2. "011" strips 3, but only when cc is "1".
		if (l >= 1 && r[0] == '+') {
			++o;
			--l;
		}
		else if (l >= 2 && r[0] == '0' && r[1] == '0') {
			o += 2;
			l -= 2;
		}
		else if (l >= 3 && cc.equals("1") && r[0] == '0' && r[1] == '1' && r[2] == '1') {
			o += 3;
			l -= 3;
		}

		String result = new String(r, o, l);
		
		// No prefix was found. Examples with cc "1": "2125551234" becomes "12125551234", and a
		// 7-digit input, such as "555-1234", gets the first 4 chars of myNumber. With cc "44":
		// "07700900123" becomes "447700900123".
		if (o == 0 && l > 5) {
			// no international prefix: prepend the device country code
			if (cc.equals("1")) {
				// myNumber must be non-null here. If it has five characters or fewer, a 7-digit
				// number falls through to the next branch, and a number already starting with '1'
				// is left as is.
				if (l == 7 && myNumber.length() > 5) {
					result = myNumber.substring(0, 4) + result;
				}
				else if (r[0] != '1')
					result = cc + result;
			}
			else if (cc.equals("44")) {
				// With cc "44", only a leading trunk '0' is replaced, so "7700900123" passes
				// unchanged.
				if (r[0] == '0') {
					result = cc + result.substring(1);
				}
			}
			else
				result = cc + result;
		}
		
		return result;
	}
	
	/**
	 * Keeps the digits, plus a '+' only when it comes before any kept digit. For example, "(+44)
	 * 20+7" becomes "+44207". A null s throws.
	 */
	public static String cleanPhoneNumber(String s) {
		char[] r = new char[s.length()];
		int o = 0;
		int l = 0;
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c=='+' && l==0)) {
				r[l] = c;
				++l;
			}
		}
	
		return new String(r, o, l);
	}

	
	/**
	 * Null counts as a service number too. A '*' or '#' in the second position also matches, so
	 * "1*2345678" is special while "02125551234" is not.
	 */
	public static boolean isSpecialServiceNumber(String nr) {
		boolean isSpecialServiceNumber = true;
		// short numbers and numbers starting with * or # are treated as service numbers
		if (nr != null && nr.length() >= 8) {
			char c0 = nr.charAt(0);
			char c1 = nr.charAt(1);
			if (c0 != '*' && c0 != '#' && c1 != '*' && c1 != '#') {
				isSpecialServiceNumber = false;
			}
		}
		return isSpecialServiceNumber;
	}

}
