/*
 * Robolectric tests that drive these screens against the test ApiServer. Each test signs in a
 * fresh account through start() and opens screens from the main screen or directly. Outcomes that
 * depend on a request are checked inside waitUntil conditions, and the server's own view of the
 * account is read back with ApiServer.call. Network failures are made by running the clicks inside
 * withTheServerDown.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.normetix.api.SipConfigManager;
import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.activities.HelpActivity;
import com.tornetia.activities.MyAccountActivity;
import com.tornetia.activities.SettingsActivity;
import com.tornetia.activities.TellFriendsActivity;
import com.tornetia.activities.UserActivity;

import java.lang.ref.Reference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** My account (the drawer's settings item), settings, help and tell friends. */
public class AccountTest extends AppTestBase {

	private static int accounts;
	/**
	 * The user id from the sign-in reply's auth object; it is used to build ApiServer auth for
	 * server-side checks.
	 */
	private String user;

	/** Signs in a new account (ann1@example.com, +4915112345671, ...) and opens the main screen. */
	private UserActivity start() throws Exception {
		accounts++;
		// The number is passed without a plus; My account later shows it as +4915112345671 for the
		// first account.
		user = signIn("ann" + accounts + "@example.com", "491511234567" + accounts).getJSONObject("auth").getString("user");
		return startMain();
	}

	/** The drawer's settings item opens My account. */
	private MyAccountActivity openMyAccount(UserActivity main) {
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawerSettings, 0);
		// The intent that started() returns for the drawer's launch is used to build and run My
		// account, so the screen gets the same intent the drawer sent.
		return Robolectric.buildActivity(MyAccountActivity.class, started(main, MyAccountActivity.class)).setup().get();
	}

	private JSONObject serverPrefs() throws Exception {
		// Reads the prefs the server holds for this account, apart from the app's own copy, asking
		// with last_updated 0.
		return new JSONObject(ApiServer.call("get_changes", "auth", ApiServer.authFor(user), "last_updated", "0"))
				.getJSONObject("profile").getJSONObject("prefs");
	}

	@Test
	public void myAccountShowsTheAccountAndSavesItsChoices() throws Exception {
		MyAccountActivity account = openMyAccount(start());
		// A new account starts with no credit and a single phone, this mobile, which is still
		// unverified.
		assertEquals("USD 0.00", text(account, R.id.account_credit));
		assertEquals("ann" + accounts + "@example.com", text(account, R.id.account_email));
		assertEquals("+491511234567" + accounts, text(account, R.id.account_this_mobile));
		assertEquals("Germany (+49)", text(account, R.id.account_this_mobile_country));
		assertEquals(account.getString(R.string.tap_to_verify), text(account, R.id.account_this_mobile_status));
		assertEquals(1, ((ListView) account.findViewById(R.id.account_my_phones)).getAdapter().getCount());
		assertTrue(text(account, R.id.account_app_version).startsWith("Version "));

		// privacy 1: only account updates unchecked; checking it enables save, which sends 0
		CheckBox updates = account.findViewById(R.id.privacy_account_updates);
		View save = account.findViewById(R.id.account_privacy_save);
		assertFalse(updates.isChecked());
		assertFalse(save.isEnabled());
		updates.setChecked(true);
		assertTrue(save.isEnabled());
		save.performClick();
		// Save turning disabled again is taken as the end of the request, and only then is the
		// server read.
		waitUntil(() -> !save.isEnabled());
		assertEquals(0, serverPrefs().getInt("privacy"));

		((Spinner) account.findViewById(R.id.account_callerid)).setSelection(1);
		// The caller-id choice is saved without a button; the test waits until the app's profile
		// prefs show showcli 1, then checks that the server agrees.
		waitUntil(() -> app.getData().getProfilePrefs().optInt("showcli") == 1);
		assertEquals(1, serverPrefs().getInt("showcli"));
	}

	/** Taps this mobile's status: the progress shows first, then the choice of a call or an SMS code. */
	private static AlertDialog verifyDialog(MyAccountActivity account) {
		account.findViewById(R.id.account_this_mobile_status).performClick();
		String title = account.getString(R.string.verify_mobile_title);
		// Waits on the title and not on any dialog, because the progress shown first is itself an
		// AlertDialog and can be the latest until the choice replaces it.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void myAccountVerifiesThisMobile() throws Exception {
		UserActivity main = start();
		MyAccountActivity account = openMyAccount(main);
		verifyDialog(account);
		// verified by the verification call (ChatTest answers by SMS code): My account says so
		ApiServer.call("callthrough", "auth", ApiServer.authFor(user), "orig", "491511234567" + accounts, "dest", "vox:verify");
		// Pulls the changes so the app learns of the verification made on the server.
		app.getComm().queryGetChanges(CommCallback.EMPTY);
		waitUntil(() -> app.getData().hasVerifiedCallerId());
		// A new My account is opened so that its status is set up from the now verified data.
		account = openMyAccount(main);
		assertEquals(account.getString(R.string.verified), text(account, R.id.account_this_mobile_status));
	}

	/** Clicks with the server down: the progress goes and the network error shows. */
	private void failsOnTheNetwork(MyAccountActivity account, View button) {
		ShadowToast.reset();
		button.performClick();
		waitUntil(() -> app.getString(R.string.error_net_connect).equals(ShadowToast.getTextOfLatestToast()));
		// The failure must not leave the progress fragment behind.
		assertNull(account.getSupportFragmentManager().findFragmentByTag("progress"));
	}

	@Test
	public void myAccountVerificationWithTheServerDown() throws Exception {
		MyAccountActivity account = openMyAccount(start());
		AlertDialog verify = verifyDialog(account);
		// the SMS code can't be sent; a new start can't ask the rates
		withTheServerDown(() -> {
			failsOnTheNetwork(account, verify.getButton(AlertDialog.BUTTON_NEGATIVE));
			failsOnTheNetwork(account, account.findViewById(R.id.account_this_mobile_status));
		});
	}

	@Test
	public void verificationCallWithTheServerDown() throws Exception {
		MyAccountActivity account = openMyAccount(start());
		AlertDialog verify = verifyDialog(account);
		// The positive button asks for the verification call, which fails in the same way.
		withTheServerDown(() -> failsOnTheNetwork(account, verify.getButton(AlertDialog.BUTTON_POSITIVE)));
	}

	@Test
	public void myAccountButtonsAndMenu() throws Exception {
		UserActivity main = start();
		MyAccountActivity account = openMyAccount(main);
		account.findViewById(R.id.account_settings).performClick();
		started(account, SettingsActivity.class);
		account.findViewById(R.id.account_add_credits).performClick();
		started(account, AddInappCreditActivity.class);
		account.findViewById(R.id.account_tell_friends).performClick();
		started(account, TellFriendsActivity.class);
		// The menu items are identified only by the activity each one starts.
		shadowOf(account).clickMenuItem(11);
		started(account, SettingsActivity.class);
		shadowOf(account).clickMenuItem(12);
		started(account, HelpActivity.class);

		// logout: the main screen asks
		shadowOf(account).clickMenuItem(34);
		// Logout finishes My account and leaves the confirmation to the main screen, whose dialog
		// is the latest one.
		assertTrue(account.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Clicks the preference with this key in the settings list, as a tap does. */
	static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the list's adapter, skipping entries that are not Preferences, and clicks the
		// first one whose key matches.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// No view is passed; the click goes through the list's item click handling by
				// position and id.
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		// A missing key fails the test instead of letting it pass without the tap.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void settingsReachTheMainScreen() throws Exception {
		UserActivity main = start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference thisMobile = settings.getPreferenceScreen().findPreference("general_this_mobile");
		// The summary joins the manual-info text and the number without a plus.
		assertEquals(settings.getString(R.string.prefs_g_mobile_info_manual) + " 491511234567" + accounts, thisMobile.getSummary());

		// VoIP over mobile data off: the main screen's listener sets the SIP engine so
		waitUntil(() -> SipConfigManager.getPreferenceBooleanValue(app, SipConfigManager.USE_3G_OUT, false));
		tap(settings, "voip_enable_mobile_data");
		waitUntil(() -> !SipConfigManager.getPreferenceBooleanValue(app, SipConfigManager.USE_3G_OUT, true));
		// preferences hold their listeners weakly; in the app's process the main screen stays alive
		Reference.reachabilityFence(main);
	}

	@Test
	public void helpTreeFromItsResource() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView docs = help.findViewById(R.id.doc_list);
		// The doc list shows the titles of the help tree's top-level docs, and opening the first
		// doc then its second entry reaches the item screen.
		assertEquals("Getting started", docs.getAdapter().getItem(0));
		shadowOf(docs).performItemClick(0);
		assertEquals(View.VISIBLE, help.findViewById(R.id.group_screen).getVisibility());
		ListView group = help.findViewById(R.id.group_list);
		assertEquals("Verifying this mobile", group.getAdapter().getItem(1));
		shadowOf(group).performItemClick(1);
		assertEquals(View.VISIBLE, help.findViewById(R.id.item_screen).getVisibility());
		assertEquals("Verifying this mobile", text(help, R.id.item_title));
		// The item text is the element's content as HelpParser trims it.
		assertTrue(text(help, R.id.item_text).startsWith("Tornetia needs the number"));
		// Each back key steps up one level: from item to group, then from group to the doc list.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, help.findViewById(R.id.group_screen).getVisibility());
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// a doc with a link opens it in the web dialog
		shadowOf(docs).performItemClick(docs.getAdapter().getCount() - 1);
		// Runs pending main-looper work so the web dialog fragment's commit is done before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(help.getSupportFragmentManager().findFragmentByTag("web"));
	}

	@Test
	public void tellFriendsSharesTheReferUrl() throws Exception {
		start();
		String refer = app.getData().getProfile().getString("refer_url");
		TellFriendsActivity tell = Robolectric.buildActivity(TellFriendsActivity.class).setup().get();
		ListView list = tell.findViewById(R.id.sharemenu);
		// Share entries by position: 0 email, 1 SMS, 2 and 3 web share pages. Each must carry the
		// refer URL, encoded where it is a query parameter.
		shadowOf(list).performItemClick(0);
		Intent email = shadowOf(tell).getNextStartedActivity();
		assertEquals("text/plain", email.getType());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(refer));
		shadowOf(list).performItemClick(1);
		assertTrue(shadowOf(tell).getNextStartedActivity().getStringExtra("sms_body").endsWith(refer));
		shadowOf(list).performItemClick(2);
		assertTrue(shadowOf(tell).getNextStartedActivity().getDataString().startsWith("http://m.facebook.com/sharer.php?u=" + Uri.encode(refer) + "&t="));
		shadowOf(list).performItemClick(3);
		assertTrue(shadowOf(tell).getNextStartedActivity().getDataString().startsWith("http://twitter.com/share?url=" + Uri.encode(refer) + "&text="));
	}
}
