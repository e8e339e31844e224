/*
 * Keeps an ongoing status notification in step with the call-interception preferences. actionStart
 * and actionStop send START or STOP intents. onStart sends STOP to doStop plus stopSelf, and
 * anything else to doStart. doStart, guarded by isStarted, registers a shared-preferences listener
 * that redraws the notification on every preference change, then shows the notification.
 * displayNotification picks text and icon from the interception and roaming state, and stops the
 * service itself once notifications are turned off. onDestroy removes the listener if the service
 * is still started.
 */
package com.tornetia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

public class TornetiaService extends Service {

	public static final String TAG = "TornetiaService";

	private static final String	ACTION_START = "com.tornetia.START";
	private static final String	ACTION_STOP = "com.tornetia.STOP";
	private static final String CHANNEL_ID = "default";

	private SharedPreferences sharedPrefs;
	/**
	 * Kept in a field because unregistering needs the same instance that was registered, and
	 * SharedPreferences holds listeners only weakly, so the field also keeps it alive.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	private final IBinder myBinder = new LocalBinder();
	/**
	 * True between doStart and doStop; it prevents registering the listener twice or unregistering
	 * when none was set.
	 */
	private boolean isStarted;

	private NotificationManager nm;
    
	public static void actionStart(Context context){
		Intent serviceIntent = new Intent(context, TornetiaService.class);
		serviceIntent.setAction(ACTION_START);
		// startService creates the service if needed and delivers the action to onStart through
		// the default onStartCommand.
		context.startService(serviceIntent);
	}
	
	public static void actionStop(Context context){
		Intent serviceIntent = new Intent(context, TornetiaService.class);
		serviceIntent.setAction(ACTION_STOP);
		// Stopping also goes through startService, so a service that is not running is created
		// just to handle STOP and then stops itself.
		context.startService(serviceIntent);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();

        log("onCreate start");

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // On API 26+ the channel must exist before the first notify, so it is created before any
        // start intent is handled.
        createNotificationChannel(this);
    }
	
	@Override
	public void onDestroy() {
		log("Service destroyed (started=" + isStarted + ")");
		// Removes the preference listener so it does not outlive the service.
		if (isStarted) {
			doStop();
		}
	}
	
	private void log(String msg) {
		Log.v(TAG, msg);
	}

	private void setStarted(boolean started){
		isStarted = started;
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		log("Service started with intent=" + intent);
		super.onStart(intent, startId);
		
		// A null intent, as on a system restart, is treated as a start.
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			doStop();
			stopSelf();
		}
		else {
			doStart();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	private void doStart() {
		if (isStarted) {
			Log.w(TAG, "Attempt to start connection that is active.");
			return;
		}

		// stopSelf only requests a stop and execution continues here; displayNotification later
		// calls doStop and stopSelf again if notifications are still off.
		if(!getApp().getPrefs().isShowNotifications()){
			stopSelf();
		}
		setStarted(true);
		registerListeners();
		displayNotification();
	}
	
	private void doStop() {
		if (!isStarted) {
			log("Attempt to stop connection not active.");
			return;
		}
		setStarted(false);
		unregisterListeners();
	}

	private void registerListeners() {
		log("RegisterListeners");

		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Any key change triggers a redraw, not only the notification-related ones.
				displayNotification();
			}
		};
		sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}
	
	private void unregisterListeners() {
		log("UnregisterListeners");
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}
	
	private void displayNotification() {
		
		Prefs prefs = getApp().getPrefs();
		
		boolean showNotif = prefs.isShowNotifications();

		boolean tornetiaEnabled;
		boolean roamingEnabled = false;
		String title;
		String desc;
		// Default icon, replaced by notify_problem only when roaming without permission to use the
		// service.
		int drawable = R.drawable.notify_active;

		tornetiaEnabled = prefs.isInterceptCalls();
		Resources res = getResources();

		log("Interception enabled=" + tornetiaEnabled);	

		if (tornetiaEnabled) {
			title = res.getString(R.string.notif_title_tornetia_enabled);
			desc = res.getString(R.string.notif_text_tornetia_enabled);
			// Roaming always switches the text to the roaming message, and the title switches to
			// disabled only when roaming use is not allowed; e.g. roaming with use allowed keeps
			// the enabled title but shows the roaming text.
			if (prefs.isIntlRoaming()) {
				roamingEnabled = true;
				boolean allowUse = prefs.isAllowUseWhenRoaming();
				if (!allowUse) {
					title = res.getString(R.string.notif_title_tornetia_disabled);
					drawable = R.drawable.notify_problem;
				}
				desc = res.getString(R.string.notif_text_tornetia_roaming);  
			}

			// While roaming the notification is shown even if notifications are off
			if (showNotif || roamingEnabled) {
				long	when = System.currentTimeMillis();	
				Context context = getApplicationContext();
				
				Intent intent = new Intent(this, UserActivity.class);
				// The request code and the notification id are both App.NOTIFY_ENABLED, and
				// FLAG_UPDATE_CURRENT updates a matching existing PendingIntent instead of
				// creating another.
				PendingIntent contentIntent = PendingIntent.getActivity(this, App.NOTIFY_ENABLED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
						.setContentIntent(contentIntent)
						.setSmallIcon(drawable)
						.setTicker(null)
						.setWhen(when)
						.setContentTitle(title)
						.setContentText(desc)
						.build();
				// Ongoing and not clearable by the user. notify and cancel share one id, so each
				// refresh replaces the same notification.
				notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				nm.notify(App.NOTIFY_ENABLED, notification);
			} else {
				// Interception is on, but notifications are off and the phone is not roaming, so
				// any shown notification is removed.
				nm.cancel(App.NOTIFY_ENABLED);
			}
		}
		else {
			nm.cancel(App.NOTIFY_ENABLED);
		}
		
		// This runs after the notify or cancel branch, so a roaming notification posted above
		// stays visible while the listener is removed and the service stops.
		if (!showNotif) {
			doStop();
			stopSelf();
		}

	}

	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Tornetia";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private App getApp() {
		return (App)getApplication();
	}

	/**
	 * Returned from onBind so clients in the same process can call getService and use the running
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		
		public TornetiaService getService() {
			return TornetiaService.this;
		}
		
	}
	

}
