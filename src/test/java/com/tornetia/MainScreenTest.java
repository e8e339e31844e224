/*
 * Drives the main screen after a sign-in done as the sign-in screens do it, then checks its parts.
 * These are the four custom tabs and the first tab shown, the drawer's email, credit and menu
 * items, and the toolbar item with id 35, which shows and sets the call method. They are also the
 * app-rating prompt counted over repeated launches and the result of a home-screen shortcut
 * request. signedIn must run before any test that uses main or user.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.preferences.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: tabs, drawer, credit bar, call method, rating prompt and shortcut. */
public class MainScreenTest extends AppTestBase {

	UserActivity main;
	String user;

	/** Signs in as the sign-in screens do (own number, then get_changes), then starts the app. */
	void signedIn(String email, String mobile) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		user = signIn(email, mobile).getJSONObject("auth").getString("user");
		// get_changes answers asynchronously, so the wait below holds off startMain until the
		// profile it brings is stored.
		app.getComm().queryGetChanges(CommCallback.EMPTY);
		waitUntil(() -> app.getData().getProfile() != null);
		main = startMain();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call yields the next started
	 * activity; with none left, the chained call fails.
	 */
	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabsDrawerAndCreditBar() throws Exception {
		signedIn("ann@example.com", "442071234567");
		TabLayout tabs = main.findViewById(R.id.tabLayout);
		int[] labels = { R.string.user_tab_dialer, R.string.user_tab_chats, R.string.user_tab_contacts, R.string.user_tab_call_history };
		int[] icons = { R.drawable.ic_tab_call, R.drawable.ic_tab_msg, R.drawable.ic_tab_contacts, R.drawable.ic_tab_log2 };
		assertEquals(4, tabs.getTabCount());
		for (int i = 0; i < 4; i++) {
			// Each tab carries a custom view, so its label and icon are read from that view, not
			// from the tab's own text.
			assertEquals(main.getString(labels[i]), ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_label)).getText());
			ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// the contacts tab shows first and asks about syncing the contacts
		assertEquals(UserActivity.TAB_CONTACTS, tabs.getSelectedTabPosition());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("sync"));

		assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.drawerEmail)).getText());
		assertEquals("$0.00", ((TextView) main.findViewById(R.id.creditBalance)).getText());
		// buyCredit returns only once the credit bar shows $5.00, so the drawer items below act
		// with credit on the account.
		DialpadTest.buyCredit(main, user);

		NavigationView drawer = main.findViewById(R.id.navigation_view);
		drawer.getMenu().performIdentifierAction(R.id.drawerGetCredits, 0);
		assertEquals(AddInappCreditActivity.class.getName(), started(main));
		// Facebook can't be reached here, so the invite dialog can't show: no progress is left up
		drawer.getMenu().performIdentifierAction(R.id.drawerInvite, 0);
		// Running the posted work lets any progress dialog be shown and dismissed before every
		// dialog shown so far is checked.
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void callMethodMenuAndDialog() throws Exception {
		signedIn("bea@example.com", "442071234568");
		main.startFragment(UserActivity.TAB_DIALER);
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = main.findViewById(R.id.topToolbar);
		// Item 35's title names the current call method; on a new account that is the local phone
		// number.
		assertEquals(main.getString(R.string.local_phone_number), toolbar.getMenu().findItem(35).getTitle());
		AlertDialog dialog = callModeDialog(toolbar);
		ListView rows = dialog.getListView();
		assertEquals(main.getString(R.string.wiFi_or_3G_4G), rows.getAdapter().getItem(1));
		// The dialog marks the current method: row 0 (local number) at first. Picking row 1 must
		// store CALL_METHOD_VOIP and retitle the menu item.
		assertEquals(0, rows.getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(Prefs.CALL_METHOD_VOIP, app.getPrefs().getCallMethod());
		assertEquals(main.getString(R.string.outgoing_wifi_3g), toolbar.getMenu().findItem(35).getTitle());
		// Reopening marks row 1, so the dialog reads the stored method each time it opens.
		assertEquals(1, callModeDialog(toolbar).getListView().getCheckedItemPosition());
	}

	AlertDialog callModeDialog(Toolbar toolbar) {
		toolbar.getMenu().performIdentifierAction(35, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is found through its fragment tag "callMode", as DialpadTest finds its own
		// dialogs.
		return DialpadTest.dialog(main, "callMode");
	}

	@Test
	public void rateAppPromptOnceAfterThreeLaunches() throws Exception {
		signedIn("cid@example.com", "442071234569");
		// the first start of a version restarts the count; the third start after it asks, once
		for (int launch = 2; launch <= 5; launch++) {
			startMain();
			int prompts = 0;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (app.getString(R.string.rate_app_title).equals(shadowOf(d).getTitle()))
					prompts++;
			assertEquals(launch < 4 ? 0 : 1, prompts);
		}
	}

	@Test
	public void homeScreenShortcut() {
		// For ACTION_CREATE_SHORTCUT the activity returns the shortcut as its result and finishes
		// during setup.
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Intent result = shadowOf(c.get()).getResultIntent();
		assertEquals(app.getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
		assertEquals(UserActivity.class.getName(), shortcut.getComponent().getClassName());
	}
}
