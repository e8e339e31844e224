/*
 * Chooses and drives push-service registration. newPushHelper builds AdmPushHelper or
 * GcmPushHelper by reflection, depending on App.isAmazonDevice, and falls back to this do-nothing
 * base class on any failure. register reuses a stored registration ID only when it was saved under
 * the current app version code. Otherwise a background task calls the subclass's doRegister,
 * stores the result in Prefs, and asks the server to update the device.
 */
package com.tornetia.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tornetia.App;
import com.tornetia.CommCallback;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

public class PushHelper {

	protected App 	app;
	protected Context context;


	public static PushHelper newPushHelper(Context context, App app) {
		PushHelper pushHelper;
		String className;
		try {
			if (App.isAmazonDevice) {
				className = "com.tornetia.push.AdmPushHelper";
			}
			else {
				className = "com.tornetia.push.GcmPushHelper";
			}
			// Reflection needs each subclass to have an accessible no-argument constructor, and
			// init supplies context and app afterwards because newInstance cannot pass arguments.
			pushHelper = (PushHelper) Class.forName(className).newInstance();
			pushHelper.init(context.getApplicationContext(), app);
		} catch (Exception e) {
			e.printStackTrace();
			pushHelper = new PushHelper(); // do nothing
		}
		return pushHelper;
	}

	/**
	 * Protected so instances come only from newPushHelper or from subclasses.
	 */
	protected PushHelper() {}


	private void init(Context context, App app) {
		this.context = context;
		this.app = app;
	}

	public void register() {
		String regid = getRegistrationId();

        // A non-empty result means a current ID is already stored, so no new registration is made.
        if (TextUtils.isEmpty(regid)) {
            registerInBackground();
        }
	}

	protected String getRegistrationId() {
		Prefs prefs = app.getPrefs();

		String regid = prefs.getPushRegistrationId();
		if (TextUtils.isEmpty(regid)) {
			return "";
		}
		// A registration ID stored by another app version is not used
		int registeredVersion = prefs.getAppVersion();
		int currentVersion = getAppVersion(context);
		// For example, an ID saved at version code 5 is ignored after an update to 6, which forces
		// a fresh registration.
		if (registeredVersion != currentVersion) {
			return "";
		}
		return regid;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is expected to always exist, so the checked exception is
			// rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers with the push service asynchronously, stores the registration ID
	 * in the preferences and updates the device on the server.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread; the ID is stored even when empty, e.g. "" after a
				// failed GCM registration, and the device update is queried only after the store.
				String regid = doRegister();
				app.getPrefs().setPushRegistrationId(regid);
				app.getComm().queryUpdateDevice(null, null, CommCallback.EMPTY);
				return "Registered: " + regid;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("onPostExecute", "" + msg);
			}

		}.execute(null, null, null);

	}	
	
	/**
	 * The base class yields an empty ID; subclasses override this to contact their push service.
	 */
	protected String doRegister() {
		return "";
	}

	
	
	public void unregister() {
	}


}
