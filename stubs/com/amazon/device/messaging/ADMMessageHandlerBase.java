/*
 * Stand-in (not Amazon's code): Amazon Device Messaging's ADMMessageHandlerBase. An IntentService
 * that hands each ADM intent to the subclass: registration results to onRegistered /
 * onUnregistered / onRegistrationError, messages to onMessage.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	/** A registration result: extra "registration_id", "unregistered" (the old id) or "error". */
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	/** A message; its data are the intent's extras. */
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String reason);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	public void onHandleIntent(Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error"))
				onRegistrationError(intent.getStringExtra("error"));
			else if (intent.hasExtra("unregistered"))
				onUnregistered(intent.getStringExtra("unregistered"));
			else
				onRegistered(intent.getStringExtra("registration_id"));
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		}
	}
}
