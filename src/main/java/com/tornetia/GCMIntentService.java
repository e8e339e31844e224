/*
 * Handles the GCM callbacks for push messaging. Registration stores the id with a "g_" prefix in
 * the app's Prefs and reports it to the server, while unregistration clears it and reports the
 * dropped id. onMessage reads the push's "type" extra: 1 posts a message notification with a sound
 * and fetches changes; 3 opens the incoming-call screen over a locked, sleeping device; 2 posts a
 * rate-call notification and broadcasts the same data in-app. Server calls go through the
 * application's Comm with an empty callback.
 */
package com.tornetia;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService implements Constants {

	private static final String TAG = "GCMR";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onRegistered(Context context, String regId) {
		// The stored id carries a "g_" prefix; a registration id "abc" is kept and logged as
		// "g_abc".
		String newRegId = "g_"+regId;
		Log.v(TAG, "Register: " + newRegId);
		Prefs prefs = ((App)getApplication()).getPrefs();
		// The previous id is read before it is overwritten so it can be passed to the server
		// update alongside the newly stored one.
		String lastPushId = prefs.getPushRegistrationId(); 
		prefs.setPushRegistrationId(newRegId);
		
		// Register on server
		getComm().queryUpdateDevice(null, lastPushId, CommCallback.EMPTY);
    }

    /**
     * Method called on device unregistered.
     * */
    @Override
    protected void onUnregistered(Context context, String regId) {
		// The prefixed form of the id being dropped is sent to the server, while Prefs is cleared
		// to null.
		String newRegId = "g_"+regId;
		Prefs prefs = ((App)getApplication()).getPrefs();
		String lastPushId = prefs.getPushRegistrationId();
		Log.v(TAG, "Unregister: " + lastPushId);
        prefs.setPushRegistrationId(null);
        // Unregister on server
        getComm().queryUpdateDevice(null, newRegId, CommCallback.EMPTY);
    }

	@Override
	public void onError(Context context, String errorId) {
		Log.v(TAG, "Error " + errorId);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String sender = (String)extras.get("sender");
			String senderName = (String)extras.get("sender_name");
			// Every push must carry a numeric "type" string; parseInt throws NumberFormatException
			// on null or non-digits and nothing here catches it.
			int type = Integer.parseInt((String)extras.get("type"));
			if (senderName == null || senderName.length() == 0) {
				// With no display name the raw sender id is shown instead.
				senderName = sender;
			}
			Log.v(TAG, "Sender: " + sender + ", name: " + senderName + ", type: " + type);
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			if (type == 1) {
				Ringer ringer = new Ringer(this);
				ringer.playNotification();
				String text = (String)extras.get("content");
				Intent intent1 = new Intent(this, UserActivity.class);
				intent1.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_SMS);
				intent1.putExtra("com.tornetia.IntentCmdParam", sender);
				// Request code 0 and FLAG_UPDATE_CURRENT make every notification to UserActivity
				// share one PendingIntent whose extras are replaced, so a tap opens the newest
				// message or rating request.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new Notification(R.drawable.ic_stat_msg, text, when);
				notification.setLatestEventInfo(context, senderName, text, pendingIntent);
				// Types 1 and 2 both use notification id 100, so a newer push replaces the one
				// already shown.
				nm.notify(100, notification);
				getComm().queryGetChanges(CommCallback.EMPTY);
			}
			else if (type == 3) {

				String dest = extras.getString("uri");
				// A call push without a "uri" extra is only logged as received and shows nothing.
				if (dest != null) {
					Log.v(TAG, "Incoming call from " + senderName + ". Reply SIP URI " + dest);
					// Keyguard and wake lock are handled before launch, so the call screen can
					// show on a locked, sleeping device. IncomingCallActivity.onStop releases the
					// wake lock, its onDestroy re-enables the keyguard.
					disableKeyGuard();
					WakeLocker.acquire(context);
					Intent intent1 = new Intent(getBaseContext(), IncomingCallActivity.class);
					// NEW_TASK is needed because the activity is started from a service context
					// rather than from an activity.
					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent1.putExtra("com.tornetia.IntentCmdParam", senderName);
					intent1.putExtra("com.tornetia.IntentDest", dest);
					getApplication().startActivity(intent1);
				}

			}
			else if (type == 2) {
				// "call_id" must also be a numeric string, with the same parseInt rule as "type".
				int callId = Integer.parseInt((String)extras.get("call_id"));
				String callTo = extras.getString("dest");
				Log.v(TAG, "Sender: " + sender + " type: " + type + " callId: " + callId + " dest: " + callTo);
				String content = getString(R.string.How_was_your_last_call);
				Intent intent1 = new Intent(this, UserActivity.class);
				intent1.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
				intent1.putExtra("com.tornetia.IntentRateCallId", callId);
				intent1.putExtra("com.tornetia.IntentDest", callTo);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new Notification(R.drawable.ic_stat_msg, content, when);
				// Unlike type 1, the title here is the raw sender id, not the fallback display
				// name.
				notification.setLatestEventInfo(context, sender, content, pendingIntent);
				nm.notify(100, notification);
				
				// Broadcast the push message to registered receivers
				intent1 = new Intent("com.tornetia.IntentPush");
				intent1.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
				intent1.putExtra("com.tornetia.IntentRateCallId", callId);
				intent1.putExtra("com.tornetia.IntentDest", callTo);
				Log.v(TAG, "broadcast "+intent1);
				context.sendBroadcast(intent1);
			}
		}
		
	}
	
    private void disableKeyGuard() {
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("com.tornetia.GCMIntentService");
        // The keyguard is disabled only when it is currently showing, and kept disabled until the
        // incoming call screen is destroyed.
        if(locked) {
            lock.disableKeyguard();
            WakeLocker.keepKeyguardLock(lock);
        }
    }
    
    /**
     * The Comm instance belongs to the App and is fetched again on each use.
     */
    private Comm getComm() {
    	App app = (App)getApplication();
    	return app.getComm();
    }

}
