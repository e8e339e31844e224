/*
 * Handles Amazon Device Messaging callbacks for the app. MessageAlertReceiver ties the ADM
 * broadcast receiver to this handler. Incoming messages are passed on to PushIntentService. A
 * successful registration hands off to PushHelper, which stores the ID and updates the device on
 * the server. Registration errors and unregistration are only logged.
 */
package com.tornetia.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.tornetia.App;
import com.tornetia.PushIntentService;

public class AdmMessageHandler extends ADMMessageHandlerBase {
	
	private static final String TAG = "ADM";


	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(AdmMessageHandler.class);
		}
	}
	
	public AdmMessageHandler() {
		super(AdmMessageHandler.class.getName());
	}

	public AdmMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onMessage(Intent intent) {
		Log.i(TAG, "ADM.onMessage");
		// Forward the message to the push service
		intent.setComponent(new ComponentName(getPackageName(), PushIntentService.class.getName()));
		startService(intent);
	}

	@Override
	protected void onRegistrationError(String reason) {
		Log.e(TAG, "ADM.onRegistrationError " + reason);	
	}

	@Override
	protected void onRegistered(String registrationId) {
		Log.i(TAG, "ADM.onRegistered: " + registrationId);
		
		Context context = this.getApplicationContext();
		App app = (App)getApplication();
		// The registrationId argument is only checked for being non-empty and is not stored here;
		// on Amazon devices the new AdmPushHelper finds ADM now holds an ID, runs the base flow,
		// and its doRegister reads that ID back from ADM and stores it.
		if (context != null && app != null && !TextUtils.isEmpty(registrationId)) {
			PushHelper pushHelper = PushHelper.newPushHelper(this, app);
			try {
				pushHelper.register();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onUnregistered(String registrationId) {
		Log.i(TAG, "ADM.onUnregistered: " + registrationId);
	}
	
}
