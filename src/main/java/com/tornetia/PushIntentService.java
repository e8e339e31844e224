/*
 * Handles push messages on the IntentService worker thread, and only once login details exist. The
 * extras sender, sender_name and type select the action. Chat types 1, 5 and 6 store the chat
 * address, may post a notification and trigger a server sync. Type 3 unlocks and wakes the device
 * and opens the incoming-call screen. Type 2 posts a call-rating notification and broadcasts the
 * same request. Any other type is ignored. The static isPending flag, shared across intents, keeps
 * delayed sync requests to one at a time.
 */
package com.tornetia;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.tornetia.activities.IncomingCallActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

/**
 * {@link IntentService} subclass for handling push messages in
 * a service on a separate handler thread.
 */
public class PushIntentService extends IntentService
{
	private static final String TAG = "GCMR";

	private static final String CHANNEL_ID = "default";

	/**
	 * Static, so it lasts across intents within the process. It is set when a delayed sync is
	 * posted and cleared when that sync runs.
	 */
	static boolean isPending = false;

	/**
	 * Created with the service instance and tied to the looper of the constructing thread, so the
	 * delayed sync runs there and not on the worker thread.
	 */
	Handler handler = new Handler();

	public PushIntentService()
	{
		super("PushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		Prefs prefs = ((App) getApplication()).getPrefs();

		// Quit if no login details
		if (!prefs.hasLoginDetails())
			return;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			String sender = (String) extras.get("sender");
			String name = (String) extras.get("sender_name");
			// e.g. 1 for chat, 2 for call rating, 3 for incoming call
			String textType = (String) extras.get("type");
			// Stays -1 when the extra is absent or empty, which matches no branch.
			int type = -1;
			if (!TextUtils.isEmpty(textType))
				type = Integer.parseInt(textType);

			if (name == null || name.length() == 0)
				name = sender;

			Log.v(TAG, "Sender: " + sender + ", name: " + name + ", type: " + type);

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Must run before any notify on Android O and later; calling it again with the same
			// channel id is allowed.
			createNotificationChannel(ctx);
			final long when = System.currentTimeMillis();

			if (type == 1 || type == 5 || type == 6) {
				// Chat
				String content = (String) extras.get("content");

				// Sets up the app when no Comm exists yet, because the sync below calls into it.
				if (getComm() == null) {
					App app = (App) getApplication();
					app.initApp();
				}

				Intent chatIntent = new Intent(this, UserActivity.class);
				chatIntent.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_SMS);

				if (prefs != null) {
					Log.v(TAG, "Sender in prefs: " + sender);
					prefs.setChatAddress(sender);
				} else {
					Log.v(TAG, "Sender in intent: " + sender);
					chatIntent.putExtra("com.tornetia.IntentCmdParam", sender);
				}

				if (prefs.isShowNotifications()) {
					// Play sound
					final Ringer ringer = new Ringer(this);
					ringer.playNotification();

					// Both the request code and the notification id are sender.hashCode(). A
					// sender therefore has one notification, replaced by later messages, and
					// FLAG_UPDATE_CURRENT refreshes its extras.
					PendingIntent pi = PendingIntent.getActivity(this, sender.hashCode(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notif = buildNotification(ctx, pi, when, name, content);
					// Assignment replaces any flags set by the builder, leaving only auto-cancel.
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					nm.notify(sender.hashCode(), notif);
				}

				// get the latest sync data from server right away if the
				// last sync is more than 1 sec ago, otherwise once after a short delay

				long minimum = (System.currentTimeMillis() / 1000) - 1;
				// The stamp is compared in seconds. With now at 1000 s, minimum is 999: a stamp of
				// 998 syncs at once, while 999 or 1000 waits 700 ms. Further pushes during that
				// wait return early, since the pending query covers them.
				if (prefs.getServerSyncStamp() < minimum)
					getComm().queryGetChanges(CommCallback.EMPTY);
				else {
					if (isPending)
						return;

					isPending = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getComm().queryGetChanges(CommCallback.EMPTY);
							isPending = false;
						}
					}, 700);
				}
			} else if (type == 3) {
				final String uri = extras.getString("uri");
				if (uri != null) {
					Log.v(TAG, "Incoming call from " + name + ". Reply SIP URI " + uri);

					// The lock screen is lifted and the device woken before the call screen
					// starts, so that the screen is visible.
					disableKeyGuard();
					WakeLocker.acquire(ctx);

					Intent callIntent = new Intent(this.getBaseContext(), IncomingCallActivity.class);
					// Needed to start an activity from a non-activity context.
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					callIntent.putExtra("com.tornetia.IntentCmdParam", name);
					callIntent.putExtra("com.tornetia.IntentDest", uri);
					getApplication().startActivity(callIntent);
				}
			} else if (type == 2) {
				// call_id must be present as a numeric string for this branch to proceed.
				final int callId = Integer.parseInt((String) extras.get("call_id"));
				final String callDest = extras.getString("dest");
				Log.v(TAG, "Sender: " + sender + " type: " + type + " callId: " + callId + " dest: " + callDest);

				String message = getString(R.string.How_was_your_last_call);

				Intent startIntent = new Intent(this, UserActivity.class);
				startIntent.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
				startIntent.putExtra("com.tornetia.IntentRateCallId", callId);
				startIntent.putExtra("com.tornetia.IntentDest", callDest);

				// With the fixed request code and FLAG_UPDATE_CURRENT, the one PendingIntent
				// always carries the latest call id and destination.
				PendingIntent pi = PendingIntent.getActivity(this, App.NOTIFY_RATE_CALL, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification notif = buildNotification(ctx, pi, when, sender, message);
				// A fixed id of its own, apart from the interception notification's, means a newer
				// rating request replaces the previous one.
				nm.notify(App.NOTIFY_RATE_CALL, notif);

				// send broadcast
				Intent pushIntent = new Intent("com.tornetia.IntentPush");
				pushIntent.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
				pushIntent.putExtra("com.tornetia.IntentRateCallId", callId);
				pushIntent.putExtra("com.tornetia.IntentDest", callDest);
				Log.v(TAG, "broadcast " + pushIntent);
				ctx.sendBroadcast(pushIntent);
			}
		}
	}

	/**
	 * The keyguard is only disabled when it is currently showing. WakeLocker keeps the lock until
	 * the incoming call screen is destroyed and re-enables it.
	 */
	private void disableKeyGuard() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// True while the lock screen is showing; the lock object below is created in either case
		// but used only then.
		boolean isKeyGuard = km.inKeyguardRestrictedInputMode();
		KeyguardManager.KeyguardLock keylock = km.newKeyguardLock("com.tornetia.PushIntentService");

		if (isKeyGuard) {
			keylock.disableKeyguard();
			WakeLocker.keepKeyguardLock(keylock);
		}
	}

	public static void createNotificationChannel(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
			// The channel is created with default importance, so its notifications may make a
			// sound.
			NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Tornetia", NotificationManager.IMPORTANCE_DEFAULT);
			mgr.createNotificationChannel(chan);
		}
	}

	/**
	 * A push notification on the channel, with the text as its ticker; services.GCMIntentService
	 * posts its own with it too.
	 */
	public static Notification buildNotification(Context ctx, PendingIntent pi, long when, String title, String text) {
		return new NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setContentIntent(pi)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(text)
				.setWhen(when)
				.setContentTitle(title)
				.setContentText(text)
				.build();
	}

	private Comm getComm() {
		return ((App) getApplication()).getComm();
	}
}//class
