/*
 * Runs a service that keeps an ongoing status notification in line with the app's preferences.
 * actionStart and actionStop send intents that onStart routes to doStart or doStop, and the
 * isStarted flag makes sure the preference listener is registered once and unregistered only when
 * it is registered. While the service is started, any preference change rebuilds the notification
 * through displayNotification, which picks the icon and texts from the call-interception and
 * roaming settings. If notifications are disabled, the service stops itself. LocalBinder hands
 * in-process clients the service instance.
 */
package com.tornetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class TornetiaService extends Service {
    public static final String TAG = "TornetiaService";

    /**
     * onStart acts only on the stop action; any other action, or a null intent on restart, is
     * treated as start.
     */
    private static final String ACTION_START = "com.tornetia.START";
    private static final String ACTION_STOP = "com.tornetia.STOP";

    private final IBinder myBinder = new LocalBinder();

    /**
     * Guards doStart and doStop so that repeated start intents do not register a second listener.
     */
    private boolean isStarted;

    private NotificationManager nm;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, TornetiaService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    /**
     * Stopping also goes through startService, because onStart runs doStop and then stopSelf.
     */
    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, TornetiaService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate start");

        nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        log("Service destroyed (started=" + isStarted + ")");

        // Removes the preference listener if the service is destroyed while still started.
        if (isStarted) {
            doStop();
        }
    }

    private void log(String msg) {
        Log.v(TAG, msg);
    }

    private void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    // BEGIN android.app.Service
    @Override
    public void onStart(Intent intent, int startId) {
        log("Service started with intent=" + intent);

        super.onStart(intent, startId);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            doStop();
            stopSelf();
        } else {
            doStart();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    // END android.app.Service

    // BEGIN local methods
    private void doStart() {
        if (isStarted) {
            Log.w(TAG, "Attempt to start connection that is active.");
        } else {
            final Prefs prefs = getApp().getPrefs();

            // stopSelf only requests shutdown and execution continues, so displayNotification
            // still runs; seeing notifications off, it calls doStop and stopSelf itself.
            if (!prefs.isShowNotifications()) {
                stopSelf();
            }

            setStarted(true);
            registerListeners();
            displayNotification();
        }
    }

    private void doStop() {
        if (!isStarted) {
            log("Attempt to stop connection not active.");
        } else {
            setStarted(false);

            unregisterListeners();
        }
    }

    private void registerListeners() {
        log("RegisterListeners");

        // The key is ignored, so a change to any preference recomputes the whole notification.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPrefs, String key) {
                displayNotification();
            }
        };
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private void unregisterListeners() {
        log("UnregisterListeners");
        // The listener is removed by the same instance stored in the field, which
        // SharedPreferences needs in order to match it.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    private void displayNotification() {

        Prefs prefs = getApp().getPrefs();
        boolean showNotifications = prefs.isShowNotifications();
        boolean interceptCalls = prefs.isInterceptCalls();
        Resources r = getResources();

        log("Interception enabled=" + interceptCalls);

        if(interceptCalls) {
            int iconId = R.drawable.notify_active;
            CharSequence title = r.getString(
                    R.string.notif_title_tornetia_enabled);
            CharSequence msg = r.getString(
                    R.string.notif_text_tornetia_enabled);
            boolean trickIntoDisplay = false;

            // While roaming, the roaming text is shown and the notification is forced even if
            // notifications are off; the problem icon and disabled title appear only when use
            // while roaming is not allowed.
            if(prefs.isIntlRoaming()) {
                if(!prefs.isAllowUseWhenRoaming()) {
                    iconId = R.drawable.notify_problem;
                    title = r.getString(R.string.notif_title_tornetia_disabled);
                }
                msg = r.getString(R.string.notif_text_tornetia_roaming);
                trickIntoDisplay = true;
            }

            if (!showNotifications && !trickIntoDisplay) {
                nm.cancel(App.NOTIFY_ENABLED);
            } else {
                // Set the icon, scrolling text and timestamp
                Notification notification = null;
                CharSequence tickerText = null;
                // A null ticker text means nothing scrolls in the status bar when the notification
                // is posted.
                notification = new Notification(iconId, tickerText,
                        System.currentTimeMillis());

                Context context = getApplicationContext();

                final Intent into = new Intent(this,
                        UserActivity.class);
                // Tapping the notification opens UserActivity.
                final PendingIntent contentIntent = PendingIntent.getActivity(
                        this, 0, into, 0);

                notification.setLatestEventInfo(context, title,
                        msg, contentIntent);

                // The user cannot clear it; only cancel(App.NOTIFY_ENABLED) removes it.
                notification.flags |= Notification.FLAG_NO_CLEAR
                        | Notification.FLAG_ONGOING_EVENT;

                // Posting under the fixed App.NOTIFY_ENABLED id replaces the earlier notification
                // instead of adding another.
                nm.notify(App.NOTIFY_ENABLED, notification);
            }
        } else {
            nm.cancel(App.NOTIFY_ENABLED);
        }

        // This runs after the notification is posted or cancelled, so a forced roaming notice
        // outlives the service.
        if (!showNotifications) {
            doStop();
            stopSelf();
        }
    }
    // END local methods

    // BEGIN helper methods

    private App getApp() {
        return (App) getApplication();
    }

    // END helper methods

    // BEGIN subclasses

    public class LocalBinder extends Binder {
        /**
         * Valid only for in-process binding, because the caller receives the service object
         * directly.
         */
        public TornetiaService getService() {
            return TornetiaService.this;
        }
    }

    // END subclases
}
