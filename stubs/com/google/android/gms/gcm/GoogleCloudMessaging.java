/*
 * Stand-in (not Google's code): play-services-gcm's GoogleCloudMessaging. register makes a
 * registration id and keeps it (in a SharedPreferences file of its own) until unregister.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The app's registration id: the one made earlier, or a new one. */
	public String register(String... senderIds) throws IOException {
		String regId = prefs.getString(KEY_REGISTRATION_ID, null);
		if (regId == null) {
			regId = "gcm-" + UUID.randomUUID();
			prefs.edit().putString(KEY_REGISTRATION_ID, regId).apply();
		}
		return regId;
	}

	/** Drops the registration id; the next register makes a new one. */
	public void unregister() throws IOException {
		prefs.edit().remove(KEY_REGISTRATION_ID).apply();
	}
}
