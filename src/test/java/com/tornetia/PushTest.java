/*
 * Tests push messaging against the in-process ApiServer. Registration is checked through the
 * update_device lines the server logs: GCM once Play services are installed, ADM when the maker is
 * set to Amazon. Messages are checked by sending the same extras first as an ADM and then as a GCM
 * broadcast, and running each IntentService that the app starts in turn. A chat push must ring,
 * post a notification that opens the chat and lead to the message being stored. A call push must
 * wake the device, unlock it and open the call screen. A rate push must post a rating notification
 * and open the rating dialog, even after the screen is restored with the static mApp cleared.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.IncomingCallActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.db.Message;
import com.tornetia.dialogs.RateCallQualityDialog;
import com.tornetia.push.AdmMessageHandler;
import com.tornetia.services.GCMIntentService;
import com.tornetia.services.TornetiaService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * Push registration with GCM or ADM, and push messages reaching the app.
 */
public class PushTest extends AppTestBase {

	/** Signs in as the app does; returns the user id. */
	private String signInUser(String email, String mobile) throws Exception {
		// The user id from the auth object keys both the server log lines and the auth of later
		// server calls.
		return signIn(email, mobile).getJSONObject("auth").getString("user");
	}

	/** The update_device lines the server logged for this user. */
	private static String deviceUpdates(String user) {
		StringBuilder out = new StringBuilder();
		// The log is iterated while its lock is held, so appends made under the same lock can't
		// interleave with the scan.
		synchronized (ApiServer.log) {
			for (String line : ApiServer.log)
				if (line.startsWith("update_device user=" + user + " "))
					out.append(line).append('\n');
		}
		return out.toString();
	}

	/**
	 * Play services and the Play Store installed on the host, signed with the certificate
	 * play-services-basement accepts as Google's (its own list, read from the library).
	 */
	private void installPlayServices() throws Exception {
		// The certificate is read by reflection from the library's static collection, and only its
		// first entry is used for both packages.
		Field certs = Class.forName("com.google.android.gms.common.zzn").getDeclaredField("zzc");
		certs.setAccessible(true);
		Signature google = new Signature((byte[]) ((Iterable<?>) certs.get(null)).iterator().next());
		for (String pkg : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			// The version is set to the one the library itself requires, so its availability check
			// accepts the installed package.
			info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			info.signatures = new Signature[] { google };
			info.signingInfo = new SigningInfo();
			// The same certificate is put both in signatures and in signingInfo, so it is found by
			// whichever of the two the check reads.
			shadowOf(info.signingInfo).setSignatures(info.signatures);
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
			info.applicationInfo.enabled = true;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	@Test
	public void gcmRegistersAndPushOffUnregisters() throws Exception {
		String user = signInUser("gcm@example.com", "14155550101");
		installPlayServices();
		startMain();
		// The first registration is logged with empty oldpush and oldphone values, and its id must
		// start with g_gcm-.
		waitUntil(() -> deviceUpdates(user).contains(" push=g_"));
		String regId = app.getPrefs().getPushRegistrationId();
		assertTrue(regId, regId.startsWith("g_gcm-"));
		assertTrue(deviceUpdates(user), deviceUpdates(user).contains(" push=" + regId + " phone=14155550101 oldpush= oldphone=\n"));

		// Turning push_enabled off in the default preferences must unregister: the stored id
		// becomes null and the server sees an empty push, with the old id in oldpush.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_enabled", false).commit();
		waitUntil(() -> deviceUpdates(user).contains(" oldpush=" + regId));
		assertNull(app.getPrefs().getPushRegistrationId());
		assertTrue(deviceUpdates(user), deviceUpdates(user).contains(" push= phone=14155550101 oldpush=" + regId + " oldphone=\n"));
	}

	@Test
	public void admRegistersOnAmazonDevice() throws Exception {
		String user = signInUser("adm@example.com", "14155550102");
		// App reads the maker once, when the host first loads it (before any test runs).
		ShadowBuild.setManufacturer("Amazon");
		// The static flag is set again by hand, since changing the maker alone doesn't reach it;
		// finally puts it back to false so later tests take the GCM path.
		App.isAmazonDevice = "Amazon".equals(Build.MANUFACTURER);
		try {
			startMain();
			// ADM reports the registration to the app's receiver, which hands it to AdmMessageHandler.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedService(AdmMessageHandler.class);
			waitUntil(() -> deviceUpdates(user).contains(" push=amzn1.adm-registration.v1."));
			String regId = app.getPrefs().getPushRegistrationId();
			// The id the app stored and reported must be the one ADM hands out.
			assertEquals(new ADM(app).getRegistrationId(), regId);
			assertTrue(deviceUpdates(user), deviceUpdates(user).contains(" push=" + regId + " phone=14155550102 "));
		} finally {
			App.isAmazonDevice = false;
		}
	}

	/** The intent of the service of this class that the app started last. */
	private Intent startedService(Class<?> service) {
		// Started services are taken off the queue one by one until the class matches, so earlier
		// ones of other classes are dropped; with none left the next intent is null and the loop
		// fails.
		Intent intent;
		do
			intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	/** Runs the IntentService of this class that the app started last, as the host would. */
	private void runStartedService(Class<? extends IntentService> service) {
		// handleIntent runs the service's work on this thread, so its effects are in place when
		// the call returns.
		Robolectric.buildIntentService(service, startedService(service)).create().handleIntent();
	}

	/** The main screen, with interception on and the interception service's ongoing notification up. */
	private UserActivity startMainIntercepting() {
		// The preference has to be set before startMain so that the main screen starts
		// TornetiaService; its start command is then run by hand so the ongoing notification is
		// posted.
		app.getPrefs().setInterceptCalls(true);
		UserActivity main = startMain();
		Robolectric.buildService(TornetiaService.class, startedService(TornetiaService.class)).create().startCommand(0, 1);
		return main;
	}

	/**
	 * A push message with these extras, delivered as ADM does (its broadcast, through
	 * AdmMessageHandler to PushIntentService) or as GCM does (its broadcast, through the manifest's
	 * GCMBroadcastReceiver to services.GCMIntentService).
	 */
	private void push(boolean adm, String... extras) {
		// Extras come as key and value pairs; an odd count would overrun the array on its last
		// key.
		Intent msg = new Intent(adm ? ADMMessageHandlerBase.ACTION_RECEIVE : GCMBaseIntentService.ACTION_RECEIVE);
		for (int i = 0; i < extras.length; i += 2)
			msg.putExtra(extras[i], extras[i + 1]);
		// Limiting the broadcast to the app's package makes only its own receivers get it.
		app.sendBroadcast(msg.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The ADM route passes through two services in order and GCM through one, matching the
		// chains in the javadoc.
		if (adm) {
			runStartedService(AdmMessageHandler.class);
			runStartedService(PushIntentService.class);
		} else {
			runStartedService(GCMIntentService.class);
		}
	}

	@Test
	public void chatPushRingsNotifiesOpensChatAndFetches() throws Exception {
		signInUser("chat@example.com", "14155550103");
		String bob = signIn("bob@example.com", "14155550203").getJSONObject("auth").getString("user");
		startMainIntercepting();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The host's ringer is up (Robolectric starts it at 0), and has the notification sound.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener keeps the shadow of each player the push creates; clearing the list before
		// each push makes get(0) the chat sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		for (boolean adm : new boolean[] { true, false }) {
			String text = "Hello via " + (adm ? "ADM" : "GCM");
			// The server holds the message before the push, so the fetch the push triggers finds
			// it to store.
			ApiServer.call("send_msg", "auth", ApiServer.authFor(bob), "orig", "14155550203", "dest", "14155550103", "msgtext", text);
			players.clear();
			// The chat notification id is the hash of the sender's number; cancelling it keeps the
			// previous round's notification from passing the checks.
			nm.cancel("14155550203".hashCode());
			// The chat push goes out as type 1 over ADM and type 5 over GCM; both must ring,
			// notify and open the chat.
			push(adm, "sender", "14155550203", "sender_name", "Bob", "type", adm ? "1" : "5", "content", text);

			assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
			Notification n = shadowOf(nm).getNotification("14155550203".hashCode());
			assertNotNull(nm.getNotificationChannel(n.getChannelId()));
			assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			UserActivity main = Robolectric.buildActivity(UserActivity.class, open).setup().get();
			Intent chat = shadowOf(main).getNextStartedActivity();
			// The tapped screen may start other activities first, so intents are skipped until
			// ChatActivity is reached.
			while (chat.getComponent() == null || !chat.getComponent().getClassName().equals(ChatActivity.class.getName()))
				chat = shadowOf(main).getNextStartedActivity();
			assertEquals("14155550203", chat.getStringExtra(App.INTENT_EXTRA_DEST));

			waitUntil(() -> {
				try (Cursor c = app.getContentResolver().query(Message.Messages.CONTENT_URI, null,
						Message.Messages.CONTENT + "=?", new String[] { text }, null)) {
					// Exactly one stored row with this text shows the fetch saved the message
					// once.
					return c.getCount() == 1;
				}
			});
		}
	}

	@Test
	public void incomingCallPushWakesAndOpensCallScreen() throws Exception {
		signInUser("callee@example.com", "14155550104");
		// the device is locked: the push lifts the keyguard until the call screen is gone
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// Restricted input mode makes the device count as locked.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("test");
		for (boolean adm : new boolean[] { true, false }) {
			push(adm, "sender", "14155550204", "sender_name", "Carol", "type", "3", "uri", "sip:carol@127.0.0.1");
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			// The keyguard stays disabled while the call screen is up; destroying that screen must
			// enable it again.
			assertFalse(shadowOf(lock).isEnabled());
			Intent call = shadowOf(app).getNextStartedActivity();
			assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
			ActivityController<IncomingCallActivity> shown = Robolectric.buildActivity(IncomingCallActivity.class, call).setup();
			IncomingCallActivity screen = shown.get();
			assertEquals("Carol is calling…", ((TextView) screen.findViewById(R.id.call_info)).getText().toString());
			assertEquals("sip:carol@127.0.0.1", call.getStringExtra("com.tornetia.IntentDest"));
			screen.findViewById(R.id.call_reject).performClick();
			// The screen goes through the whole teardown so that whatever it releases on the way
			// out has happened before the lock is checked.
			shown.pause().stop().destroy();
			assertTrue(shadowOf(lock).isEnabled());
		}
	}

	@Test
	public void ratePushNotifiesBesideInterceptionAsksOnMainScreenAndOnTap() throws Exception {
		String user = signInUser("rater@example.com", "14155550105");
		UserActivity main = startMainIntercepting();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (boolean adm : new boolean[] { true, false }) {
			// Cancelling the rating notification first means the one checked below was posted by
			// this round's push.
			nm.cancel(App.NOTIFY_RATE_CALL);
			push(adm, "sender", "Tornetia", "type", "2", "call_id", "42", "dest", "14155550205");
			// The interception notification must still be up beside the rating one, since the two
			// use different ids.
			assertEquals(app.getString(R.string.notif_title_tornetia_enabled),
					shadowOf(nm).getNotification(App.NOTIFY_ENABLED).extras.getString(Notification.EXTRA_TITLE));
			Notification n = shadowOf(nm).getNotification(App.NOTIFY_RATE_CALL);
			assertEquals(app.getString(R.string.How_was_your_last_call), n.extras.getString(Notification.EXTRA_TEXT));
			assertNotNull(nm.getNotificationChannel(n.getChannelId()));
			// The open main screen asks at once; a tap on the notification opens one that asks.
			UserActivity tapped = Robolectric.buildActivity(UserActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			for (UserActivity screen : new UserActivity[] { main, tapped }) {
				DialogFragment rate = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("rate");
				assertTrue(rate instanceof RateCallQualityDialog);
				// Dismissing both dialogs lets the next round's push show them afresh, and lets
				// that round's tag lookups find its own dialogs.
				rate.dismiss();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		// a launched main screen asks; the process is killed, the screen comes back asking and rates the call
		credit(user);
		ApiServer.call("callback", "auth", ApiServer.authFor(user), "orig", "14155550105", "dest", "14155550205");
		String call = String.valueOf(new JSONObject(ApiServer.call("get_changes", "auth", ApiServer.authFor(user), "last_updated", "0"))
				.getJSONArray("calls").getJSONObject(0).getInt("id"));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<UserActivity> asking = Robolectric.buildActivity(UserActivity.class, launch).setup();
		push(true, "sender", "Tornetia", "type", "2", "call_id", call, "dest", "14155550205");
		Bundle saved = new Bundle();
		// Saving state and destroying the screen while the dialog asks, then clearing the static
		// mApp, stands for the process being killed.
		asking.saveInstanceState(saved).pause().stop().destroy();
		ReflectionHelpers.setStaticField(RateCallQualityDialog.class, "mApp", null);
		// setup(saved) restores the screen from the bundle, so the rating fragment comes back
		// under its "rate" tag.
		UserActivity restored = Robolectric.buildActivity(UserActivity.class, launch).setup(saved).get();
		AlertDialog rate = (AlertDialog) ((DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("rate")).getDialog();
		((RatingBar) rate.findViewById(R.id.rate_call_rating)).setRating(4);
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Four stars set on the rating bar reach the server as rating=8 with an empty comment.
		waitUntil(() -> ApiServer.log.contains("rate_call_quality call=" + call + " rating=8 comment="));
	}
}
