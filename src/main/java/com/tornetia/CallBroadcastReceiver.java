/*
 * Handles an outgoing-call broadcast by reading the dialed number from EXTRA_PHONE_NUMBER and
 * deciding whether to route the call. If the call should go through the app, it clears the result
 * data to cancel the native call and opens UserActivity with the number. Otherwise it passes the
 * result data on. A fresh Prefs is built for every broadcast.
 */
package com.tornetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "CBR";

	private Prefs prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = new Prefs(context);
		String orig = prefs.getMyNumber();
		String resultData = getResultData();
		String dest = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		Log.v(TAG, "Got "+intent);
		Log.v(TAG, "- orig="+orig+" dest="+dest+" intData="+resultData);
		if (!isDirectCall(orig, dest)) {
			setResultData(null);	// cancel the native call
			// Start Tornetia call
			Intent toStart = new Intent();
			toStart.setClass(context, UserActivity.class);
			toStart.putExtra(Intent.EXTRA_PHONE_NUMBER, dest);
			toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(toStart);
		} else {
			setResultData(resultData);	// let the native dialer place the call
		}
	}

	/**
	 * The result stays true unless all of these hold: dest is not a service number, interception
	 * is on, and dest was not saved by saveDirectNumber in the last 5 seconds. Then, when
	 * internationally roaming, roaming use must be allowed; when not roaming, the normalized dest
	 * must belong to another country.
	 */
	private boolean isDirectCall(String orig, String dest) {
		boolean result = true;
		if (!Prefs.isSpecialServiceNumber(dest)) {
			if (prefs.isInterceptCalls() && !prefs.isStoredDirectNumber(dest)) {
				String ndest = prefs.normalizePhoneNumber(dest);
				if (prefs.isIntlRoaming()) {
					if (prefs.isAllowUseWhenRoaming()) {
						result = false;
					}
				} else {
					if (!isPhoneFromSimCountry(prefs, ndest)) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	private boolean isPhoneFromSimCountry(Prefs prefs, String ndest) {
		PhoneCodeInfo destInfo = new PhoneCodeInfo();
		boolean found = prefs.codes2.findInfoFromPhone(ndest, destInfo);
		// A number whose country cannot be found counts as same-country, so the call stays direct.
		boolean sameCountry = !found || (destInfo.countryCode.equals(prefs.devicePhoneInfo.countryCode));
		return sameCountry;
	}
}
