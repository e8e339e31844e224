package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.normetix.api.SipCallActivity;
import com.normetix.api.SipProfile;
import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** The dialpad tab: rates, the call methods and the checks before a call. */
public class DialpadTest extends AppTestBase {

	static final int[] KEYS = { R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
			R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9 };

	String user;
	ActivityController<UserActivity> launched;

	/** Signs in with this mobile, grants the call permissions and launches the main screen (with a number to dial, or null) on the dialpad. */
	UserActivity start(String email, String mobile, String number) throws Exception {
		user = signIn(email, mobile).getJSONObject("auth").getString("user");
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS, Manifest.permission.USE_SIP);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launched = Robolectric.buildActivity(UserActivity.class, launch.putExtra(Intent.EXTRA_PHONE_NUMBER, number)).setup();
		UserActivity main = launched.get();
		waitUntil(() -> app.getData().getProfile() != null);
		main.startFragment(UserActivity.TAB_DIALER);
		return main;
	}

	/** Types on the keys, then pauses. */
	static void type(Activity a, String digits) throws InterruptedException {
		for (char c : digits.toCharArray())
			a.findViewById(KEYS[c - '0']).performClick();
		pause();
	}

	/** The rate check waits for typing to stop, by the clock and by the looper's delay. */
	static void pause() throws InterruptedException {
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	static void showsRate(Activity a, String name) {
		waitUntil(() -> text(a, R.id.dialpad_dest_info).equals(name));
	}

	/** Pays for credit_5 in the store and has the server add it; the app sees it on its next get_changes. */
	static void buyCredit(UserActivity main, String user) throws Exception {
		credit(user);
		main.getComm().queryGetChanges(main);
		TextView balance = main.findViewById(R.id.creditBalance);
		waitUntil(() -> "$5.00".equals(balance.getText().toString()));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(Activity a) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	void toasts(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static AlertDialog dialog(UserActivity main, String tag) {
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void rateThenNoCreditThenCallthroughAndSms() throws Exception {
		UserActivity main = start("dan@example.com", "442071234567", null);
		type(main, "123");
		click(main, R.id.dialpad_call);
		toasts(app.getString(R.string.dialer_empty_number));
		// no credit: the SMS key refuses a number (it opens the chat once credit is bought, below)
		main.findViewById(R.id.dialpad_erase).performLongClick();
		type(main, "12125550123");
		showsRate(main, "United States");
		click(main, R.id.dialpad_sms);
		toasts(app.getString(R.string.chat_invalid_destination));

		main.findViewById(R.id.dialpad_erase).performLongClick();
		type(main, "442079460001");
		showsRate(main, "United Kingdom");
		assertEquals("1.5¢/min", text(main, R.id.dialpad_local_rate));
		// a new account has no credit: the call is refused and the dialog offers the shop
		click(main, R.id.dialpad_call);
		AlertDialog noCredit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_credit_dialog_title), shadowOf(noCredit).getTitle());
		noCredit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(AddInappCreditActivity.class.getName(), next(main).getComponent().getClassName());

		buyCredit(main, user);
		click(main, R.id.dialpad_call);
		// the first call asks how to call: the local number
		dialog(main, "firstCall").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent call = next(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:442079460000", call.getDataString());

		main.findViewById(R.id.dialpad_erase).performLongClick();
		type(main, "12125550123");
		showsRate(main, "United States");
		click(main, R.id.dialpad_sms);
		Intent chat = next(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("+12125550123", chat.getStringExtra(App.INTENT_EXTRA_DEST));
		assertTrue(chat.getIntExtra(App.INTENT_EXTRA_CHAT_MAX_MSGS, 0) > 0);
	}

	@Test
	public void voipCallToSipDestinationWithTheSipAccount() throws Exception {
		UserActivity main = start("eve@example.com", "442071234568", "+442079460018");
		pause();
		showsRate(main, "United Kingdom");
		// no credit: a paid call is refused, then a free SIP call is not
		click(main, R.id.dialpad_call);
		assertEquals(main.getString(R.string.no_credit_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		launched.pause().newIntent(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "sip:bob@example.com")).resume();
		assertEquals("bob@example.com", text(main, R.id.dialpad_dest_phone));
		// typed as text, not as a phone number
		assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) main.findViewById(R.id.dialpad_dest_phone)).getInputType() & InputType.TYPE_MASK_CLASS);
		pause();
		showsRate(main, "SIP");

		SipCallActivity.CALLS.clear();
		click(main, R.id.dialpad_call);
		// the first call asks how to call: Wi-Fi/3G; the next call doesn't ask
		dialog(main, "firstCall").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Robolectric.buildActivity(SipCallActivity.class, next(main)).create();
		click(main, R.id.dialpad_call);
		assertEquals("csip", next(main).getScheme());
		SipCallActivity.Call call = SipCallActivity.CALLS.get(0);
		assertEquals("csip", call.uri.getScheme());
		assertEquals("sip#bob#example.com@127.0.0.1:5060", call.uri.getSchemeSpecificPart());
		SipProfile account = SipProfile.getAllProfiles(app, false).get(0);
		assertEquals("Tornetia", account.display_name);
		assertEquals(account.id, call.accId);
		assertEquals("<sip:" + user + "@127.0.0.1>", account.acc_id);

		// a profile from the server with another SIP port (as Data keeps it): the next call's account has it
		Prefs prefs = app.getPrefs();
		prefs.setSipCredentials(prefs.getSipUsername(), prefs.getSipSecret(), prefs.getSipServer(), 5070);
		click(main, R.id.dialpad_call);
		account = SipProfile.getAllProfiles(app, false, new String[] { SipProfile.FIELD_ID, SipProfile.FIELD_PROXY }).get(0);
		assertEquals("sip:127.0.0.1:5070", account.proxies[0]);
	}

	@Test
	public void callbackToMyNumberOrAnother() throws Exception {
		// Italy has no local access number: no callthrough
		UserActivity main = start("fay@example.com", "393471234567", null);
		buyCredit(main, user);
		app.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLBACK);
		type(main, "442079460002");
		showsRate(main, "United Kingdom");
		assertEquals("3.0¢/min", text(main, R.id.dialpad_local_rate));

		click(main, R.id.dialpad_call);
		AlertDialog dialog = dialog(main, "dialog");
		assertEquals("+393471234567", ((TextView) dialog.findViewById(R.id.callback_this)).getText().toString());
		assertEquals("3.0¢ per minute", ((TextView) dialog.findViewById(R.id.callback_this_rate)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toasts("Calling you back at +393471234567");

		click(main, R.id.dialpad_call);
		// the screen turns with the dialog open: the dialog comes back and calls from the new screen
		main = launched.recreate().get();
		dialog = dialog(main, "dialog");
		((RadioButton) dialog.findViewById(R.id.setup_callback2)).setChecked(true);
		((TextView) dialog.findViewById(R.id.callback_orig)).setText("+12125550123");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toasts("Calling you back at +12125550123");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("12125550123", app.getPrefs().loadOtherOrig());
	}

	@Test
	public void roamingShowsItsDialogAndBlocksCallthrough() throws Exception {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso("gb");
		shadowOf(tm).setNetworkCountryIso("fr");
		shadowOf(tm).setIsNetworkRoaming(true);
		UserActivity main = start("gus@example.com", "442071234569", null);
		app.getPrefs().setFirstCall(false);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("roaming"));
		buyCredit(main, user);
		type(main, "442079460003");
		showsRate(main, "United Kingdom");
		assertEquals(main.getString(R.string.not_available_short), text(main, R.id.dialpad_local_rate));
		click(main, R.id.dialpad_call);
		toasts(app.getString(R.string.not_allowed_when_roaming));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void failedCallthroughHidesTheProgress() throws Exception {
		UserActivity main = start("hal@example.com", "442071234570", null);
		app.getPrefs().setFirstCall(false);
		// a rate that can't be asked with the server down is asked again once it is back
		withTheServerDown(() -> {
			type(main, "12125550124");
			waitForReplies();
			main.findViewById(R.id.dialpad_erase).performLongClick();
			pause();
		});
		user = signIn("hal@example.com", "442071234570").getJSONObject("auth").getString("user");
		type(main, "12125550124");
		showsRate(main, "United States");

		buyCredit(main, user);
		main.findViewById(R.id.dialpad_erase).performLongClick();
		type(main, "442079460004");
		showsRate(main, "United Kingdom");
		withTheServerDown(() -> {
			ShadowToast.reset();
			click(main, R.id.dialpad_call);
			toasts(app.getString(R.string.error_net_connect));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			assertFalse(progress.isShowing());
		});
	}
}
