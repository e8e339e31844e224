/*
 * Decides for each outgoing-call broadcast whether the call goes through unchanged or is cancelled
 * and its number handed to UserActivity. A call stays direct for special service numbers, when
 * interception is off, for stored direct numbers, and for numbers in the SIM country when not
 * roaming. While roaming, calls are diverted only if roaming use is allowed.
 */
package com.tornetia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tornetia.PhoneCodeInfo;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {
	
	private static final String	TAG = "CBR";

	private Prefs prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = new Prefs(context);
		String myNumber = prefs.getMyNumber();
		// The result data is the number the dialer will call; reading it first lets the direct
		// path put it back unchanged.
		String resultData = getResultData();
		String dest = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);	
		Log.v(TAG, "Got " + intent);
		Log.v(TAG, "- orig=" + myNumber + " dest=" + dest + " intData=" + resultData);

		boolean directCall = isDirectCall(myNumber, dest);
		if (!directCall) {
			// Cancel the outgoing call and hand the number to the app
			setResultData(null);
			Intent newIntent = new Intent();
			newIntent.setClass(context, UserActivity.class);
			newIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, dest);
			// NEW_TASK is required because a receiver's context is not an activity.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
		else {
			setResultData(resultData);
		}

	}

	private boolean isDirectCall(String myNumber, String destNumber) {
		if(Prefs.isSpecialServiceNumber(destNumber)) {
			return true;
		}
		
		if(!prefs.isInterceptCalls()) {
			return true;
		}
		
		if(prefs.isStoredDirectNumber(destNumber)) {
			return true;
		}

		String normNumber = prefs.normalizePhoneNumber(destNumber);

		if (prefs.isIntlRoaming()) {
			if (prefs.isAllowUseWhenRoaming()) {
				return false;
			}
		}
		else if(!isPhoneFromSimCountry(prefs, normNumber)) {
			return false;
		}
		
		return true;
	}


	private boolean isPhoneFromSimCountry(Prefs prefs, String normNumber) {
		PhoneCodeInfo phoneCodeInfo = new PhoneCodeInfo(); 
		if(prefs.getCodes2().findInfoFromPhone(normNumber, phoneCodeInfo)) {
			if(!phoneCodeInfo.countryCode.equals(prefs.getDevicePhoneInfo().countryCode)) {
				// A number from another country flagged isNanpaSpecial still counts as local when
				// the user's own number begins with the digit 1.
				if(phoneCodeInfo.isNanpaSpecial) {
					String myNumber = prefs.getMyNumber();
					if(!TextUtils.isEmpty(myNumber) && myNumber.charAt(0) == '1') {
						return true;
					}
				}
				return false;
			}
		}
		// A number whose country cannot be found, or that matches the device country, counts as
		// local, so the call goes through directly.
		return true;
	}
}
