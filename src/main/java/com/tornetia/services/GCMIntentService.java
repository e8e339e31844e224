/*
 * Handles GCM callbacks: registration and unregistration store the "g_"-prefixed id in Prefs and
 * report it through Comm.queryUpdateDevice, while onMessage acts on pushes by their numeric "type"
 * extra. Chat types show a per-sender notification and trigger a change sync, either at once or
 * batched through a delayed Handler post guarded by the static isPending flag. The call type
 * unlocks and wakes the device and starts IncomingCallActivity. The rate-call type posts a
 * fixed-id notification and broadcasts the same command and extras. Pushes are ignored when no
 * login details are stored or the intent has no extras.
 */
package com.tornetia.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.tornetia.App;
import com.tornetia.Comm;
import com.tornetia.CommCallback;
import com.tornetia.PushIntentService;
import com.tornetia.R;
import com.tornetia.Ringer;
import com.tornetia.WakeLocker;
import com.tornetia.activities.IncomingCallActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService implements Constants {
	
	private static final String TAG = "GCMR";
	static boolean isPending;
	
	Handler handler = new Handler();
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	public void onRegistered(Context context, final String registrationId) {
		// The previously stored id is read before the new one is saved, so queryUpdateDevice
		// receives the old id.
		String deviceId = "g_" + registrationId;
		
		Log.v(TAG, "Register: " + deviceId);
		Prefs p = ((App)getApplication()).getPrefs();
		String oldId = p.getPushRegistrationId();
		p.setPushRegistrationId(deviceId);
		getComm().queryUpdateDevice(null, oldId, CommCallback.EMPTY);
	}
	
	@Override
	protected void onUnregistered(final Context context, final String registrationId) {
		final String deviceId = "g_" + registrationId;
		
		final Prefs p = ((App)getApplication()).getPrefs();
		String oldId = p.getPushRegistrationId();
		Log.v(TAG, "Unregister: " + oldId);
		p.setPushRegistrationId(null);
		// The id passed is the prefixed id of the registration just removed, not the stored one,
		// which is only logged.
		getComm().queryUpdateDevice(null, deviceId, CommCallback.EMPTY);
	}
	
	@Override
	public void onError(final Context context, final String errorId) {
		Log.v(TAG, "Error " + errorId);
	}
	
	@Override
	public void onMessage(final Context context, final Intent intent) {
		final Prefs prefs = ((App)getApplication()).getPrefs();
		
		if (!prefs.hasLoginDetails())
			return;
		
		final Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		
		String sender = (String)extras.get("sender");
		String senderName = (String)extras.get("sender_name");
		
		int type = -1; // -1 when no type is given
		
		String textType = (String)extras.get("type");
		
		if (!TextUtils.isEmpty(textType)) {
			// A non-numeric type throws NumberFormatException out of onMessage, so nothing is
			// shown for that push.
			type = Integer.parseInt(textType);
		}
		
		if (senderName == null || senderName.length() == 0)
			senderName = sender;
		
		Log.v(TAG, "Sender: " + sender + ", name: " + senderName + ", type: " + type);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		PushIntentService.createNotificationChannel(this);
		long when = System.currentTimeMillis();
		
		// Types 1, 5 and 6 share the chat path; -1 and any other unlisted type match no branch and
		// only get logged.
		if (type == 1 || type == 5 || type == 6) {
			String txt = (String)extras.get("content");
			
			// Initialises the app when it has no Comm yet, because the sync below calls getComm().
			if (getComm() == null)
				((App)getApplication()).initApp();
			
			Intent notificationIntent = new Intent(this, UserActivity.class);
			notificationIntent.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_SMS);
			
			if (prefs != null) {
				Log.v(TAG, "Sender in prefs: " + sender);
				prefs.setChatAddress(sender);
			} else {
				Log.v(TAG, "Sender in intent: " + sender);
				notificationIntent.putExtra("com.tornetia.IntentCmdParam", sender);
			}
			if (prefs.isShowNotifications()) {
				Ringer r = new Ringer(this);
				r.playNotification();
				
				// sender.hashCode() is both request code and notification id, so a new message
				// from the same sender replaces that sender's notification and, with
				// FLAG_UPDATE_CURRENT, its intent extras.
				PendingIntent contentIntent = PendingIntent.getActivity(this, sender.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notification = PushIntentService.buildNotification(context, contentIntent, when, senderName, txt);
				// Assignment replaces any flags set by buildNotification; auto-cancel removes the
				// notification when tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(sender.hashCode(), notification);
				
			}
			
			// Can synchronize immediately
			if (prefs.getServerSyncStamp() + 1 < System.currentTimeMillis() / 1000) {
				// The stamp is compared in seconds: with stamp 1000, now 1002 gives 1001 < 1002
				// and syncs at once, while now 1001 fails the test and defers.
				getComm().queryGetChanges(CommCallback.EMPTY);
			} else {
				// ...or wait a bit for several GCMs per time come
				if (!isPending) {
					// isPending is static, so every service instance shares it and one delayed
					// query covers all pushes arriving within 700 ms; it is cleared only after
					// that query runs.
					isPending = true;
					// The Handler posts to the looper of the thread that constructed this service.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							getComm().queryGetChanges(CommCallback.EMPTY);
							isPending = false;
						}
					}, 700);
				}
			}
		} else if (type == 3) { // TYPE_CALL
			// A call push without a "uri" extra is dropped.
			String connString = extras.getString("uri");
			if (connString != null) {
				Log.v(TAG, "Incoming call from " + senderName + ". Reply SIP URI " + connString);
				
				// The keyguard is lifted and a wake lock taken before the activity starts, so the
				// call screen can show on a locked, sleeping device.
				disableKeyGuard();
				
				WakeLocker.acquire(context);
				
				// immediately start IncomingCall activity
				Intent i = new Intent(getBaseContext(), IncomingCallActivity.class);
				// NEW_TASK is required because the activity is started from the Application
				// context rather than an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("com.tornetia.IntentCmdParam", senderName);
				i.putExtra("com.tornetia.IntentDest", connString);
				getApplication().startActivity(i);
				
			}
		} else if (type == 2) { // TYPE_RATE_CALL
			// A missing or non-numeric call_id throws NumberFormatException here.
			int callId = Integer.parseInt((String)extras.get("call_id"));
			String dest = extras.getString("dest");
			Log.v(TAG, "Sender: " + sender + " type: " + type + " callId: " + callId
				   + " dest: " + dest);
			
			String msg = getString(R.string.How_was_your_last_call);
			
			Intent i = new Intent(this, UserActivity.class);
			i.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
			i.putExtra("com.tornetia.IntentRateCallId", callId);
			i.putExtra("com.tornetia.IntentDest", dest);
			
			// The fixed request code with FLAG_UPDATE_CURRENT makes a newer prompt overwrite the
			// extras of the previous pending intent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, App.NOTIFY_RATE_CALL, i, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification n = PushIntentService.buildNotification(context, contentIntent, when, sender, msg);
			
			// Fixed id of its own (not the interception notification's), so only the latest
			// rate-call prompt stays shown.
			notificationManager.notify(App.NOTIFY_RATE_CALL, n);
			
			i = new Intent("com.tornetia.IntentPush");
			i.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
			i.putExtra("com.tornetia.IntentRateCallId", callId);
			i.putExtra("com.tornetia.IntentDest", dest);
			Log.v(TAG, "broadcast " + i);
			// Also broadcasts the same command and extras under com.tornetia.IntentPush.
			context.sendBroadcast(i);
		}
	}
	
	/**
	 * Disable keyguard, if currently enabled.
	 */
	private void disableKeyGuard() {
		final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		
		// Read before disabling, so the lock is only handed to WakeLocker when the keyguard was
		// actually showing.
		boolean kgIsOn = km.inKeyguardRestrictedInputMode(); 
		
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("com.tornetia.services.GCMIntentService");
		
		// Disabled only when the keyguard is currently showing. WakeLocker keeps the lock until the
		// incoming call screen is destroyed and re-enables it.
		if (kgIsOn) {
			kl.disableKeyguard();
			WakeLocker.keepKeyguardLock(kl);
		}
	}
	
	private Comm getComm() {
		final App app = (App)getApplication();
		return app.getComm();
	}
	
}
