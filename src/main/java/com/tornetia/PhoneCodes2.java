/*
 * Parses a JSON object with "countries" and "nanpa" arrays of positional string arrays, and builds
 * hashtables from codes to array positions. It then resolves either an ISO-style country code or a
 * dialled number written without '+' into a PhoneCodeInfo. NANPA numbers starting with 1 are
 * resolved by area code, numbers starting with 7 by their second digit, and all others by the
 * longest matching country-code prefix.
 */
package com.tornetia;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneCodes2
{
	private static final String TAG = "PCodes";

	/**
	 * Positions of the fields inside each "countries" entry.
	 */
	public static final int CountryCodeIdx = 0;
	public static final int CountryPhoneCodeIdx = 1;
	public static final int CountryNameIdx = 2;
	public static final int CountryHintIdx = 3;

	/**
	 * Positions of the fields inside each "nanpa" entry.
	 */
	private static final int NanpaPhoneCodeIdx = 0;
	private static final int NanpaNameIdx = 1;
	private static final int NanpaCountryCodeIdx = 2;
	private static final int NanpaModeIdx = 3;

	private Hashtable countryPhoneCodeToIdx = new Hashtable();
	private Hashtable countryCodeToIdx = new Hashtable();
	private Hashtable nanpaPhoneCodeToIdx = new Hashtable();

	private JSONArray countries;
	private JSONArray nanpa;
	private int maxCountryPhoneCodeLength = 0;

	public PhoneCodes2(String json)
	{
		JSONObject root;

		try {
			root = new JSONObject(json);
			countries = root.optJSONArray("countries");
			nanpa = root.optJSONArray("nanpa");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < countries.length(); i++) {
			JSONArray country = countries.optJSONArray(i);
			String countryPhoneCode = country.optString(CountryPhoneCodeIdx);
			int countryPhoneCodeLength = countryPhoneCode.length();

			countryCodeToIdx.put(country.optString(CountryCodeIdx), Integer.valueOf(i));

			// The single-digit codes 1 and 7 are kept out of the prefix map, because
			// findInfoFromPhone resolves those numbers by other digits.
			if (countryPhoneCodeLength > 1 || 
				(countryPhoneCodeLength == 1 && countryPhoneCode.charAt(0) != '1' && countryPhoneCode.charAt(0) != '7')) {
				countryPhoneCodeToIdx.put(countryPhoneCode, Integer.valueOf(i));
			}

			// Bounds the prefix search in findInfoFromPhone.
			if (countryPhoneCodeLength > maxCountryPhoneCodeLength)
				maxCountryPhoneCodeLength = countryPhoneCodeLength;
		}

		for (int i = 0; i < nanpa.length(); i++) {
			JSONArray n = nanpa.optJSONArray(i);
			// With a repeated key, the later entry replaces the earlier one; the same holds for
			// the country maps.
			nanpaPhoneCodeToIdx.put(n.optString(NanpaPhoneCodeIdx), Integer.valueOf(i));
		}
	}

	public JSONArray getCountries()
	{
		return countries;
	}

	/**
	 * On a miss, dst is left fully cleared and false is returned. stateName and isNanpaSpecial are
	 * never set by this method.
	 */
	public boolean findInfoFromCountryCode(String countryCode, PhoneCodeInfo dst)
	{
		dst.countryCode = "";
		dst.countryName = "";
		dst.countryPhoneCode = "";
		dst.stateName = "";
		dst.isNanpaSpecial = false;
		dst.formatHint = "";

		Integer idx = (Integer) countryCodeToIdx.get(countryCode);

		if (idx != null)
		{

			JSONArray country = countries.optJSONArray(idx.intValue());

			dst.countryCode = countryCode;
			dst.countryName = country.optString(CountryNameIdx);
			dst.countryPhoneCode = country.optString(CountryPhoneCodeIdx);
			dst.formatHint = country.optString(CountryHintIdx);

			return true;
		} else {
		return false;
		}
	}

	/**
	 * number must begin with the country code digits. A false result can still leave some fields
	 * of dst filled, such as countryCode after a 1 or 7 prefix.
	 */
	public boolean findInfoFromPhone(String number, PhoneCodeInfo dst)
	{
		dst.countryCode = "";
		dst.countryName = "";
		dst.countryPhoneCode = "";
		dst.stateName = "";
		dst.isNanpaSpecial = false;
		dst.formatHint = "";

		if (number == null || number.length() < 1)
			return false;

		char firstChar = number.charAt(0);

		if (firstChar == '1')
		{
			// numbers too short for an area code fall back to 212
			String nanpaPhoneCode = number.length() >= 4 ? number.substring(1, 4) : "212";
			// For "12125551234", the key is "212". The NANPA entry supplies the state name, the
			// special flag (mode "1") and the country code, and the country code then gives the
			// name, dialling code and hint.
			Integer idx = (Integer) nanpaPhoneCodeToIdx.get(nanpaPhoneCode);

			if (idx != null)
			{
				JSONArray nanpaEntry = nanpa.optJSONArray(idx.intValue());
				String nanpaMode = nanpaEntry.optString(NanpaModeIdx);
				String nanpaCountryCode = nanpaEntry.optString(NanpaCountryCodeIdx);

				dst.stateName = nanpaEntry.optString(NanpaNameIdx);
				dst.isNanpaSpecial = "1".equals(nanpaMode);
				dst.countryCode = nanpaCountryCode;

				idx = (Integer) countryCodeToIdx.get(nanpaCountryCode);

				if (idx != null)
				{
					JSONArray country = countries.optJSONArray(idx.intValue());
					dst.countryName = country.optString(CountryNameIdx);
					dst.countryPhoneCode = country.optString(CountryPhoneCodeIdx);
					dst.formatHint = country.optString(CountryHintIdx);

					return true;
				}
			}
		} else {
			String countryCode;

			if (firstChar == '7')
			{
				// "77" resolves to KZ; any other number starting with 7, including just "7",
				// resolves to RU.
				if (number.length() > 1 && number.charAt(1) == '7')
					countryCode = "KZ";
				else
					countryCode = "RU";

				dst.countryCode = countryCode;

				Integer idx = (Integer) countryCodeToIdx.get(countryCode);
				if (idx != null)
				{
					JSONArray country = countries.optJSONArray(idx.intValue());
					dst.countryName = country.optString(CountryNameIdx);
					dst.countryPhoneCode = country.optString(CountryPhoneCodeIdx);
					dst.formatHint = country.optString(CountryHintIdx);

					return true;
				}
			} else {

				// Longest prefix first: with a maximum length of 3, "3531234" tries "353", then
				// "35", then "3", and the first hit wins. A number shorter than the maximum starts
				// at its own length.
				for (int length = Math.min(number.length(), maxCountryPhoneCodeLength); length > 0; length--)
				{
					String phoneCode = number.substring(0, length);
					Integer idx = (Integer) countryPhoneCodeToIdx.get(phoneCode);

					if (idx != null)
					{
						JSONArray country = countries.optJSONArray(idx.intValue());

						dst.countryName = country.optString(CountryNameIdx);
						dst.countryPhoneCode = country.optString(CountryPhoneCodeIdx);
						dst.countryCode = country.optString(CountryCodeIdx);
						dst.formatHint = country.optString(CountryHintIdx);

						return true;
					}
				}
			}
		}

		return false;
	}
}//class
