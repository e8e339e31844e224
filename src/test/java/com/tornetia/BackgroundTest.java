package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;
import com.tornetia.services.TornetiaService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import server.ApiServer;

/**
 * The background parts: the interception notification service, outgoing call interception, and
 * the return to the app after a callthrough call.
 */
public class BackgroundTest extends AppTestBase {

	private Prefs signInUser(String email, String mobile) throws Exception {
		signIn(email, mobile);
		return app.getPrefs();
	}

	/** The next started component of this class, skipping others. */
	private Intent nextStarted(boolean service, Class<?> cls) {
		Intent intent;
		do
			intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	/** The host roams abroad (German network, US SIM), as Prefs reads it. */
	private void roamAbroad(Prefs prefs) {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso("us");
		shadowOf(tm).setNetworkCountryIso("de");
		shadowOf(tm).setIsNetworkRoaming(true);
		prefs.reload();
	}

	private String notificationTitle() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void serviceStartsWithAppAndBootAndShowsInterception() throws Exception {
		Prefs prefs = signInUser("service@example.com", "14155550106");
		prefs.setInterceptCalls(true);
		startMain();
		nextStarted(true, TornetiaService.class);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = nextStarted(true, TornetiaService.class);
		Robolectric.buildService(TornetiaService.class, start).create().startCommand(0, 1);

		String on = app.getString(R.string.notif_title_tornetia_enabled) + " / " + app.getString(R.string.notif_text_tornetia_enabled);
		assertEquals(on, notificationTitle());
		prefs.setInterceptCalls(false);
		assertNull(notificationTitle());
		roamAbroad(prefs);
		prefs.setInterceptCalls(true);
		assertEquals(app.getString(R.string.notif_title_tornetia_disabled) + " / " + app.getString(R.string.notif_text_tornetia_roaming),
				notificationTitle());
	}

	/** Places an outgoing phone call as the phone app does; returns the number it goes on with. */
	private String dialOut(String number) {
		String[] result = new String[1];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void internationalCallGoesToDialpad() throws Exception {
		signInUser("intercept@example.com", "14155550107").setInterceptCalls(true);
		assertNull(dialOut("+493012345678"));
		UserActivity main = Robolectric.buildActivity(UserActivity.class, nextStarted(false, UserActivity.class)).setup().get();
		waitUntil(() -> app.getData().getProfile() != null);
		// The dialpad shows its "+" apart from the digits.
		assertEquals("493012345678", ((TextView) main.findViewById(R.id.dialpad_dest_phone)).getText().toString());
	}

	@Test
	public void localSpecialRoamingAndDirectCallsPass() throws Exception {
		Prefs prefs = signInUser("direct@example.com", "14155550108");
		// interception off
		assertEquals("+493012345678", dialOut("+493012345678"));
		prefs.setInterceptCalls(true);
		assertEquals("+14155550199", dialOut("+14155550199"));
		assertEquals("*#06#", dialOut("*#06#"));
		// a number the app has just dialled itself
		prefs.saveDirectNumber("+493012345678");
		assertEquals("+493012345678", dialOut("+493012345678"));
		// abroad, with use while roaming off
		roamAbroad(prefs);
		assertEquals("+442071234567", dialOut("+442071234567"));
		assertNull(shadowOf(app).getNextStartedActivity());
		prefs.setAllowUseWhenRoaming(true);
		assertNull(dialOut("+442071234567"));
	}

	@Test
	public void appComesBackWhenCallthroughCallEnds() throws Exception {
		signInUser("callthrough@example.com", "14155550109");
		// $10 paid on the web shop, as its page's form does.
		ApiServer.setWebPaymentsPaidForTests(true);
		HttpURLConnection shop = (HttpURLConnection) new URL(ApiServer.apiUrl().replace("api/shop/", "web/web_10")).openConnection();
		shop.setDoOutput(true);
		shop.getOutputStream().write(("authorization=" + URLEncoder.encode(app.getPrefs().createAuthHeaderForWebLogin(), "UTF-8")).getBytes());
		assertEquals(200, shop.getResponseCode());
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
		Intent dial = new Intent(app, UserActivity.class).putExtra(Intent.EXTRA_PHONE_NUMBER, "+493012345678");
		UserActivity main = Robolectric.buildActivity(UserActivity.class, dial).setup().get();
		waitUntil(() -> app.getData().getProfile() != null);

		main.findViewById(R.id.dialpad_call).performClick();
		Intent[] call = new Intent[1];
		waitUntil(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_CALL.equals(next.getAction()))
				call[0] = next;
			return call[0] != null;
		});
		assertEquals("tel:12125550100", call[0].getDataString());
		ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(shadowOf(app).getNextStartedActivity());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		nextStarted(false, UserActivity.class);
	}
}
