/*
 * Stand-in (not Amazon's code): Amazon Device Messaging's ADM client. It keeps the registration id
 * in a SharedPreferences file of its own and reports (un)registration as ADM does: a
 * ADMMessageHandlerBase.ACTION_REGISTRATION broadcast to the app's ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context context;
	private final SharedPreferences prefs;

	public ADM(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("adm_stand_in", Context.MODE_PRIVATE);
	}

	/** Null until a registration has been reported. */
	public String getRegistrationId() {
		return prefs.getString(KEY_REGISTRATION_ID, null);
	}

	public void startRegister() {
		String regId = getRegistrationId();
		if (regId == null) {
			regId = "amzn1.adm-registration.v1." + UUID.randomUUID();
			prefs.edit().putString(KEY_REGISTRATION_ID, regId).apply();
		}
		report(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public void startUnregister() {
		String regId = getRegistrationId();
		Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION);
		if (regId == null) {
			intent.putExtra("error", "NOT_REGISTERED");
		} else {
			prefs.edit().remove(KEY_REGISTRATION_ID).apply();
			intent.putExtra("unregistered", regId);
		}
		report(intent);
	}

	private void report(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
