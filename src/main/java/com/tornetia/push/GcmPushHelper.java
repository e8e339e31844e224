/*
 * Adapts PushHelper to GCM. register goes ahead only when Google Play Services is available.
 * doRegister gets an ID for senderId, adds a "g_" prefix, and turns any failure into an empty
 * string.
 */
package com.tornetia.push;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornetia.util.Log;

import java.io.IOException;

public class GcmPushHelper extends PushHelper {

	GoogleCloudMessaging gcm;
	
	String senderId = "YOUR_GCM_SENDER_ID";
	
	private static final String TAG = "GcmPushHelper";
	
	@Override
	public void register() {
		
		Log.v(TAG, "gcm.register called");
		
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this.context);
			super.register();
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
		
	}
	
	@Override
	public void unregister() {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(this.context);
		}
		try {
			gcm.unregister();
		} catch (IOException ex) {
			Log.e(TAG, "" + ex.getMessage());
		}
	}
	
	private boolean checkPlayServices() {
	    // Any result other than SUCCESS gives false; the unsupported-device message is logged only
	    // when the error cannot be recovered by the user.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	Log.i(TAG, "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}

	@Override
	protected String doRegister() {
		String regid = null;
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this.context);
			}
			// gcm.register blocks on the network, which is acceptable because doRegister is called
			// from the base class's background task.
			regid = gcm.register(senderId);
			if (!TextUtils.isEmpty(regid)) {
				// The prefix marks the ID as coming from GCM, e.g. token abc is stored as g_abc;
				// an empty token gets no prefix.
				regid = "g_" + regid;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Null left by an IOException and an empty token both end as "", so callers never receive
		// null.
		if (TextUtils.isEmpty(regid)) {
			regid = "";
		}
		return regid;
	}
	

}
