/*
 * Wraps the system telephony service taken from the given context, answering questions about the
 * phone number, SIM and network country and roaming state. Each query returns null or false when
 * that service is absent rather than failing. addPhoneStateListener swaps in the telephony service
 * of the given activity and registers the inner listener, which shares that same field. After a
 * call has gone off-hook and then back to idle, the listener unregisters itself through that field
 * and starts UserActivity in a new task.
 */
package com.tornetia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.tornetia.activities.UserActivity;

import java.util.Locale;

public class TelephonyUtil {
	
	/**
	 * Replaced by addPhoneStateListener; EndCallListener reads it to unregister, so it must be the
	 * manager the listener was registered with.
	 */
	private TelephonyManager telephonyManager;	
	private Context context;
	
	public TelephonyUtil(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static TelephonyUtil newInstance(Context context) {
		return new TelephonyUtil(context);
	}
	
	/**
	 * Returns null when the service is missing or READ_PHONE_STATE is not granted; otherwise
	 * whatever getLine1Number reports, which may itself be null or empty.
	 */
	public String getDevicePhoneNumber() {
		String phoneNumber = null;
		
		if(telephonyManager != null) {			
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				phoneNumber = telephonyManager.getLine1Number();
			}
		}
		
		return phoneNumber;
	}

	/**
	 * False both when no telephony service exists and when the device reports PHONE_TYPE_NONE, as
	 * on devices without a cellular radio.
	 */
	public boolean isAvailable() {
		return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public String getSimCountryIso() {
		String simCountryIso = null;
		
		if(telephonyManager != null) {			
			simCountryIso = telephonyManager.getSimCountryIso();
			
			if(simCountryIso != null) {
				// Locale.US keeps the upper-casing independent of the device locale, so "us"
				// always becomes "US".
				simCountryIso = simCountryIso.toUpperCase(Locale.US);
			}
		}
		
		return simCountryIso;
	}
	
	public String getNetworkCountryIso() {
		String networkCountryIso = null;
		
		if(telephonyManager != null) {			
			// Country of the network currently registered on, which can differ from the SIM
			// country while roaming.
			networkCountryIso = telephonyManager.getNetworkCountryIso();
			
			if(networkCountryIso != null) {
				networkCountryIso = networkCountryIso.toUpperCase(Locale.US);
			}
		}
		
		return networkCountryIso;
	}
	
	public boolean isNetworkRoaming() {
		if(telephonyManager == null) {
			return false;
		}		
		return telephonyManager.isNetworkRoaming();
	}
	
	

	public void addPhoneStateListener(Activity activity) {
		PhoneStateListener phoneListener = new EndCallListener(activity);
		// Overwrites the field so that the listener's later listen(this, LISTEN_NONE) goes to this
		// same manager.
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}


	private class EndCallListener extends PhoneStateListener {
		private Activity mActivity;
		/**
		 * Only set by OFFHOOK, so an IDLE state reported before any call was answered or dialled
		 * is ignored.
		 */
		private boolean isPhoneCalling = false;

		public EndCallListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Log.i("EndCallListener", "RINGING, number: " + incomingNumber);
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				Log.i("EndCallListener", "OFFHOOK");
				isPhoneCalling = true;
			}
			if (TelephonyManager.CALL_STATE_IDLE == state) {
				Log.i("EndCallListener", "IDLE");

				// The listener is removed before the activity starts, so exactly one return
				// happens per registration.
				if (isPhoneCalling) {
					// Disable the phone state listener
					telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
					isPhoneCalling = false;

					// Go back to the UserActivity once the call has ended
					Context context = mActivity.getApplicationContext();
					Log.i("EndCallListener", "Going back to UserActivity using " + mActivity);
					Intent i = new Intent().setClass(context, UserActivity.class);
					// Required because the start comes from the application context, not from an
					// activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}
	}
}
