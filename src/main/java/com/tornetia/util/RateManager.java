/*
 * Converts between a Rate and a JSON object that uses the keys "<prefix>_rate" and
 * "<prefix>_maxdur" for the prefixes local, msg, sms and callback, plus "dest_name". It also picks
 * which rate applies under the current call method.
 */
package com.tornetia.util;

import com.tornetia.App;
import com.tornetia.Rate;
import com.tornetia.preferences.BasePrefs;

import org.json.JSONObject;

public class RateManager {

	private static final String TAG = "RateManager";

	public static double getRateFromJson(String prefix, JSONObject rates) {
		if (rates == null) {
			return 0;
		}
		// A missing or non-numeric value gives 0. For example, prefix "sms" reads the key
		// "sms_rate".
		return rates.optDouble(prefix + "_rate", 0);
	}

	public static int getRatesMaxdur(JSONObject rates, String prefix) {
		int maxdur = 0;
		if (rates != null) {
			try {
				maxdur = rates.optInt(prefix + "_maxdur", 0);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return maxdur;
	}

	public static Rate createRateFromJson(JSONObject rates) {
		Rate r = new Rate();
		if (rates != null) {
			r.setLocalRate(getRateFromJson("local", rates));
			r.setMsgRate(getRateFromJson("msg", rates));
			r.setSmsRate(getRateFromJson("sms", rates));
			r.setCallbackRate(getRateFromJson("callback", rates));
			r.setLocalRateMaxDur(getRatesMaxdur(rates, "local"));
			r.setMsgRateMaxDur(getRatesMaxdur(rates, "msg"));
			r.setSmsRateMaxDur(getRatesMaxdur(rates, "sms"));
			r.setCallbackRateMaxDur(getRatesMaxdur(rates, "callback"));
			// optString gives "" when dest_name is missing. A null rates object returns a Rate
			// with its defaults.
			r.setDestName(rates.optString("dest_name"));
		}
		return r;
	}

	/**
	 * This writes exactly the keys that createRateFromJson reads, so a Rate survives the round
	 * trip.
	 */
	public static JSONObject getJsonFromRate(Rate r)
	{
		JSONObject ratesJSON = new JSONObject();
		try {
			ratesJSON.put("local_rate", r.getLocalRate());
			ratesJSON.put("local_maxdur", r.getLocalRateMaxDur());
			ratesJSON.put("msg_rate", r.getMsgRate());
			ratesJSON.put("msg_maxdur", r.getMsgRateMaxDur());
			ratesJSON.put("sms_rate", r.getSmsRate());
			ratesJSON.put("sms_maxdur", r.getSmsRateMaxDur());
			ratesJSON.put("callback_rate", r.getCallbackRate());
			ratesJSON.put("callback_maxdur", r.getCallbackRateMaxDur());
			ratesJSON.put("dest_name", r.getDestName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ratesJSON;
	}

	public static double getRateByType(Rate rate, App app) {
		double curRate = 0;
		if (rate != null) {
			// Callthrough uses the local rate when the app can place a callthrough, and the
			// callback rate otherwise. VoIP uses the local rate, and any other call method leaves
			// 0.
			if (app.getPrefs().getCallMethod() == BasePrefs.CALL_METHOD_CALLTHROUGH){
				if(app.canDoCallthrough()) {
					curRate = rate.getLocalRate();
				}
				else{
					curRate = rate.getCallbackRate();
				}
			} else if (app.getPrefs().getCallMethod() == BasePrefs.CALL_METHOD_VOIP) {
				curRate = rate.getLocalRate();
			}
		}
		return curRate;
	}
}
