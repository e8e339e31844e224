/*
 * Stand-in (not Google's code): the old GCM client library's GCMBaseIntentService. An IntentService
 * that hands each GCM intent to the subclass: registration results to onRegistered / onUnregistered
 * / onError, messages to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** A registration result: extra "registration_id", "unregistered" (the old id) or "error". */
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/** A message; its data are the intent's extras. */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** senderIds are the GCM projects the app registers with (nothing here needs them). */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public void onHandleIntent(Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error"))
				onError(this, intent.getStringExtra("error"));
			else if (intent.hasExtra("unregistered"))
				onUnregistered(this, intent.getStringExtra("unregistered"));
			else
				onRegistered(this, intent.getStringExtra("registration_id"));
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
