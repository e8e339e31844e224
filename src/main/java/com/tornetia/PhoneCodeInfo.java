/*
 * A mutable holder for the result of a phone-code lookup, filled in by PhoneCodes2. It also
 * formats the destination name shown to the user.
 */
package com.tornetia;

public class PhoneCodeInfo
{
	public String countryName;
	public String countryCode;
	public String countryPhoneCode;
	public String stateName;
	public boolean isNanpaSpecial;
	public String formatHint;

	public PhoneCodeInfo() { clear(); }

	/**
	 * formatHint is not reset here, so a new instance leaves it null.
	 */
	public void clear() {
		countryName = "";
		countryCode = "";
		countryPhoneCode = "";
		stateName = "";
		isNanpaSpecial = false;
	}

	public String getDestName() {
		if (countryName == null || countryName.length() == 0)
			return "";

		String dest = countryName;

		if (stateName != null && stateName.length() > 0)
			dest += " - " + stateName;

		return dest;
	}

	/**
	 * For example, countryName "France", an empty state and code "33" give "France (+33)". An
	 * empty country name gives "" even when the other fields are set.
	 */
	public String getDestNameWithCode() {
		if (countryName == null || countryName.length() == 0)
			return "";

		String dest = countryName;

		if (stateName != null && stateName.length() > 0)
			dest += " - " + stateName;

		dest += " (+" + countryPhoneCode + ")";

		return dest;
	}

	/**
	 * All six fields are copied, formatHint included.
	 */
	public void copyTo(PhoneCodeInfo dst)
	{
		dst.countryName = countryName;
		dst.countryCode = countryCode;
		dst.countryPhoneCode = countryPhoneCode;
		dst.stateName = stateName;
		dst.isNanpaSpecial = isNanpaSpecial;
		dst.formatHint = formatHint;
	}
}
