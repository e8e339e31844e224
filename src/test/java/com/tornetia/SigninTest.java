/*
 * Drives sign-up, sign-in and logout end to end under Robolectric, starting from a launcher intent
 * and checking each outcome against ApiServer, the app's prefs and its data. Each test chains real
 * activities: every screen is built from the intent its predecessor started, and the static
 * helpers type into fields, click views and answer the latest dialog. thisMobile must run before
 * signedIn, because it stores the Welcome controller that signedIn later pauses and resumes to
 * reach the main screen. Google sign-in is fed through AccountManager tokens, and Facebook through
 * a login result built by reflection.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.material.navigation.NavigationView;
import com.normetix.api.SipProfile;
import com.tornetia.activities.CountriesActivity;
import com.tornetia.activities.DialerOverlayActivity;
import com.tornetia.activities.FirstLaunchOverlayActivity;
import com.tornetia.activities.SigninActivity;
import com.tornetia.activities.ThisMobileActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.activities.WelcomeActivity;
import com.tornetia.db.Contact;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Signing up, in and out against the server stand-in, from the launcher's start. */
public class SigninTest extends AppTestBase {

	/** The intent the screen started last (permission requests skipped). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// the caller looks them up.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/**
	 * setText notifies any TextWatcher on the field, which is how the enabled states asserted in
	 * the tests change without real key presses.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Clicks a button of the dialog shown last and lets its handler run. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		waitUntil(() -> true);
	}

	static DialogFragment fragment(FragmentActivity a, String tag) {
		// Returns null when no fragment carries the tag, which the web-dialog test relies on
		// before showing and after dismissing. A tagged fragment that is not a DialogFragment
		// throws ClassCastException.
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Set by thisMobile and read by signedIn. JUnit builds a new test instance for each test, so
	 * one test never sees another test's controller.
	 */
	ActivityController<WelcomeActivity> welcome;

	/** Launcher start of a user who is not signed in: Welcome, then its button, then this mobile. */
	ThisMobileActivity thisMobile(int button) {
		// With no stored login, this launcher start is what makes UserActivity hand over to
		// WelcomeActivity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		UserActivity user = Robolectric.buildActivity(UserActivity.class, launch).setup().get();
		// The controller is kept, not just the activity, so that signedIn can drive Welcome's
		// lifecycle later.
		welcome = Robolectric.buildActivity(WelcomeActivity.class, started(user, WelcomeActivity.class)).setup();
		// The button picked here, new_customer or existing_customer, decides whether the tests go
		// on to use the register fields or the login fields.
		click(welcome.get(), button);
		return next(welcome.get(), ThisMobileActivity.class);
	}

	/** Own number typed and its country confirmed: the sign-in screen. */
	static SigninActivity confirm(ThisMobileActivity mobile, String localNumber) {
		type(mobile, R.id.this_mobile_value, localNumber);
		click(mobile, R.id.this_mobile_confirm);
		// The positive button accepts the country shown as the dialog title. The negative one
		// keeps the screen for editing, as the first test checks.
		answer(DialogInterface.BUTTON_POSITIVE);
		return next(mobile, SigninActivity.class);
	}

	/** Once the sign-in screen closed, Welcome comes back and hands on to the main screen. */
	UserActivity signedIn(SigninActivity signin) {
		// Sign-in answers asynchronously, so the test waits for the screen to finish before it
		// checks the stored login.
		waitUntil(signin::isFinishing);
		assertTrue(app.getPrefs().hasLoginDetails());
		// Pausing and resuming Welcome gives it the chance to see the new login and start
		// UserActivity, which next() then builds.
		welcome.pause().resume();
		return next(welcome.get(), UserActivity.class);
	}

	@Test
	public void registerWithCountryPickedAndOwnNumberKept() {
		ThisMobileActivity mobile = thisMobile(R.id.new_customer);
		click(mobile, R.id.country_layout);
		Intent pick = started(mobile, CountriesActivity.class);
		CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, pick).setup().get();
		// "united k" narrows the list to one country. The filtering does not finish at once, hence
		// the wait on getCount.
		type(countries, R.id.countries_filter, "united k");
		ListView list = countries.findViewById(R.id.countries_list);
		waitUntil(() -> list.getCount() == 1);
		// A fresh row view from the adapter is used both for the click and for the flag check
		// below.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		// The picker's result is handed back by hand, because Robolectric does not deliver it to
		// the screen that started the picker.
		shadowOf(mobile).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		TextView country = mobile.findViewById(R.id.this_mobile_country);
		assertEquals("United Kingdom (+44)", country.getText().toString());
		// the country's flag, in the list and on the screen
		for (View v : new View[] { row, mobile.getWindow().getDecorView() })
			assertEquals(R.drawable.x_gb, shadowOf(((ImageView) v.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
		type(mobile, R.id.this_mobile_value, "740");
		// Three digits are not enough to enable confirm. The ten-digit number typed next is.
		assertFalse(mobile.findViewById(R.id.this_mobile_confirm).isEnabled());
		type(mobile, R.id.this_mobile_value, "7400123456");
		// the country check: Change keeps the screen for editing
		click(mobile, R.id.this_mobile_confirm);
		assertEquals(country.getText(), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// After Change, no activity has been started, so the user stays on this screen.
		assertNull(shadowOf(mobile).getNextStartedActivity());
		SigninActivity signin = confirm(mobile, "7400123456");
		TextView button = signin.findViewById(R.id.register_tornetia);
		type(signin, R.id.register_password, "pass1");
		type(signin, R.id.register_password2, "pass1");
		// Matching passwords alone leave the button disabled while the email is empty. After the
		// email is typed, a mismatched second password also keeps it off.
		assertFalse(button.isEnabled());
		type(signin, R.id.register_email, "reg@example.com");
		type(signin, R.id.register_password2, "pass2");
		assertFalse(button.isEnabled());
		type(signin, R.id.register_password2, "pass1");
		click(signin, R.id.register_tornetia);
		UserActivity main = signedIn(signin);
		NavigationView drawer = main.findViewById(R.id.navigation_view);
		// The drawer shows "+" plus the country code 44 plus the local number: "+447400123456".
		assertEquals("+447400123456", ((TextView) drawer.getHeaderView(0).findViewById(R.id.drawerNumber)).getText().toString());
		// The server now accepts the new account by its full mobile number and password. The
		// answer holds "auth" only on success.
		assertTrue(ApiServer.call("signin", "mobile", "447400123456", "password", "pass1").contains("auth"));
	}

	@Test
	public void signInWithEmailAfterWrongPassword() {
		// Creates bob's account on the server up front. With "create" set to "1", the call
		// registers rather than signs in.
		ApiServer.call("signin", "email", "bob@example.com", "mobile", "4930111222", "password", "bobpw", "create", "1");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		SigninActivity signin = confirm(thisMobile(R.id.existing_customer), "2025550123");
		// The login field comes prefilled with code 1 in front of the local number: "1" +
		// "2025550123" = "12025550123".
		assertEquals("12025550123", ((TextView) signin.findViewById(R.id.login_email_or_mobile)).getText().toString());
		type(signin, R.id.login_email_or_mobile, "bob@example.com");
		assertFalse(signin.findViewById(R.id.login_tornetia).isEnabled());
		type(signin, R.id.login_password, "wrong");
		click(signin, R.id.login_tornetia);
		// On a wrong password, the only visible sign is an animation on the password field. The
		// screen stays open and no login is stored.
		waitUntil(() -> signin.findViewById(R.id.login_password).getAnimation() != null);
		assertFalse(signin.isFinishing());
		assertFalse(app.getPrefs().hasLoginDetails());
		type(signin, R.id.login_password, "bobpw");
		click(signin, R.id.login_tornetia);
		UserActivity main = signedIn(signin);
		// after a sign-in, the hint over the main screen once the sync question is answered, and
		// the dialpad's on its first showing; neither again
		answer(DialogInterface.BUTTON_NEGATIVE);
		started(main, FirstLaunchOverlayActivity.class);
		main.startFragment(UserActivity.TAB_DIALER);
		started(main, DialerOverlayActivity.class);
		main.startFragment(UserActivity.TAB_CONTACTS);
		main.startFragment(UserActivity.TAB_DIALER);
		// The second visit to the dialer starts nothing, so its overlay appears only on its first
		// showing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void recoverPasswordShowsStatus() {
		// The account has an empty email, so this test can only use the mobile number.
		ApiServer.call("signin", "email", "", "mobile", "12025550177", "password", "dpw", "create", "1");
		ThisMobileActivity mobile = thisMobile(R.id.existing_customer);
		// a number of no US area code can't be confirmed
		type(mobile, R.id.this_mobile_value, "2025550177");
		// Replacing a valid number with one whose area code is 999 turns confirm off again.
		// confirm() then types the valid number anew.
		type(mobile, R.id.this_mobile_value, "9995550177");
		assertFalse(mobile.findViewById(R.id.this_mobile_confirm).isEnabled());
		SigninActivity signin = confirm(mobile, "2025550177");
		click(signin, R.id.login_recover_password);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The toast appears only after the server has answered the recovery request, hence the
		// wait.
		waitUntil(() -> "Your password has been sent to you".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A Google account on the device with a token for the app's scope. */
	void googleAccount(String name, String token) {
		Account google = new Account(name, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(google);
		// The token is stored under the same oauth2 scope string the app asks for, so
		// AccountManager can return it without a prompt.
		AccountManager.get(app).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.profile", token);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void googleSignInLinksAccountAfterPasswordSignIn() {
		ApiServer.call("signin", "email", "eve@gmail.com", "mobile", "12025550155", "password", "evepw", "create", "1");
		googleAccount("eve@gmail.com", "gtoken");
		SigninActivity signin = confirm(thisMobile(R.id.existing_customer), "2025550155");
		click(signin, R.id.login_google);
		TextView name = signin.findViewById(R.id.login_email_or_mobile);
		// Choosing the single Google account fills the login field with its address. The password
		// sign-in that follows links the Google token to the account.
		waitUntil(() -> "eve@gmail.com".equals(name.getText().toString()));
		type(signin, R.id.login_password, "evepw");
		click(signin, R.id.login_tornetia);
		signedIn(signin);
		// latype "2" with the Google token now signs in, which proves the link was made. The
		// Facebook test uses latype "1" with its token.
		assertTrue(ApiServer.call("signin", "latype", "2", "latoken", "gtoken").contains("auth"));
	}

	@Test
	public void googleRegistersWithTheAccountChosenOfSeveral() {
		googleAccount("hal@gmail.com", "htoken");
		googleAccount("ida@gmail.com", "itoken");
		SigninActivity signin = confirm(thisMobile(R.id.new_customer), "2025550166");
		click(signin, R.id.login_google);
		ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Row 1 is the second account added, ida, so her token "itoken" is the one the server must
		// know afterwards.
		accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);
		signedIn(signin);
		assertTrue(ApiServer.call("signin", "latype", "2", "latoken", "itoken").contains("auth"));
	}

	/**
	 * Facebook can't be reached: its login screen answers with a result of our own, made by the
	 * SDK's LoginClient.Result factory of this name from the request and these arguments.
	 */
	static void facebookAnswers(SigninActivity signin, String factory, Object... args) throws Exception {
		// Each call adds at most one result per matching overload. If no method of that name takes
		// the request plus these arguments, nothing is delivered and the screen just waits.
		click(signin, R.id.login_facebook);
		Intent login = started(signin, FacebookActivity.class);
		Object[] params = new Object[args.length + 1];
		// The SDK's request travels in the login intent's bundle. It is passed back as the
		// factory's first argument.
		params[0] = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		System.arraycopy(args, 0, params, 1, args.length);
		for (Method m : Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethods())
			if (m.getName().equals(factory) && m.getParameterCount() == params.length) {
				m.setAccessible(true);
				Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) m.invoke(null, params));
				shadowOf(signin).receiveResult(login, Activity.RESULT_OK, data);
			}
	}

	@Test
	public void facebookRegisters() throws Exception {
		SigninActivity signin = confirm(thisMobile(R.id.new_customer), "2025550144");
		facebookAnswers(signin, "createTokenResult",
				new AccessToken("fbtoken", "app", "42", Arrays.asList("email"), null, null, null, null, null, null));
		signedIn(signin);
		assertTrue(ApiServer.call("signin", "latype", "1", "latoken", "fbtoken").contains("auth"));
	}

	@Test
	public void facebookErrorAndNoGoogleAccountStayOnTheForm() throws Exception {
		SigninActivity signin = confirm(thisMobile(R.id.existing_customer), "2025550122");
		// An error result with type "denied" must leave the form up, with a dialog titled by
		// R.string.cancelled.
		facebookAnswers(signin, "createErrorResult", "denied", "The user denied");
		assertEquals(app.getString(R.string.cancelled), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		click(signin, R.id.login_google);
		// With permission granted but no Google account on the device, a toast reports it and the
		// screen stays open.
		waitUntil(() -> app.getString(R.string.no_google_accounts_found).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signin.isFinishing());
	}

	@Test
	public void termsAndPrivacyOpenInWebDialog() {
		SigninActivity signin = confirm(thisMobile(R.id.existing_customer), "2025550100");
		click(signin, R.id.signin_license);
		waitUntil(() -> fragment(signin, "web") != null);
		// Each link opens the same dialog fragment tagged "web". The URL it shows comes from its
		// arguments.
		assertEquals("https://app.example/terms2/", fragment(signin, "web").getArguments().getString("url"));
		fragment(signin, "web").dismiss();
		waitUntil(() -> fragment(signin, "web") == null);
		click(signin, R.id.signin_privacy);
		waitUntil(() -> fragment(signin, "web") != null);
		assertEquals("https://app.example/privacy2/", fragment(signin, "web").getArguments().getString("url"));
	}

	int contactRows() {
		// Counts rows in the app's own contacts provider. try-with-resources closes the cursor
		// even when the assertion using the count fails.
		try (Cursor c = app.getContentResolver().query(Contact.Contacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void signInWithMobileThenLogOutFromDrawer() throws Exception {
		// The create call answers with JSON whose auth.user is the new user's id. It is needed to
		// authorise the contact added next.
		String user = new JSONObject(ApiServer.call("signin", "email", "fay@example.com", "mobile", "12025550133",
				"password", "faypw", "create", "1")).getJSONObject("auth").getString("user");
		// One server-side contact, "Zed", with no items. After sync it becomes the single local
		// row waited for below.
		ApiServer.call("update_contact", "auth", ApiServer.authFor(user), "name", "Zed", "items", "[]");
		SigninActivity signin = confirm(thisMobile(R.id.existing_customer), "2025550133");
		type(signin, R.id.login_password, "faypw");
		click(signin, R.id.login_tornetia);
		UserActivity main = signedIn(signin);
		// Signing in sets up exactly one SIP profile, which logout must then remove.
		assertEquals(1, SipProfile.getAllProfiles(app, false).size());
		// the main screen's replies are in before the logout, or they fill the account again
		waitForReplies();
		waitUntil(() -> contactRows() == 1);
		NavigationView drawer = main.findViewById(R.id.navigation_view);
		drawer.getMenu().performIdentifierAction(R.id.drawerLogout, 0);
		// Confirming logout must clear everything the sign-in filled: the stored login, session
		// state, cached data, the profile, the contacts and the SIP profiles.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.getPrefs().hasLoginDetails());
		assertFalse(app.getData().isLoggedIn());
		assertEquals(0, app.getPrefs().getCachedData().length());
		assertNull(app.getData().getProfile());
		assertEquals(0, contactRows());
		assertTrue(SipProfile.getAllProfiles(app, false).isEmpty());
		assertTrue(main.isFinishing());
		started(main, WelcomeActivity.class);
	}

	/** The update dialog the main screen shows once get_changes has answered with this latest version. */
	AlertDialog updateDialogOnLaunch(int latest) {
		// Starts a fresh main screen and waits until the synced data report the given latest
		// version. Only then is the absence of the "update" fragment meaningful. A null return
		// means no update dialog was shown.
		UserActivity main = startMain();
		waitUntil(() -> app.getData().jsonData.optJSONObject("app").optJSONObject("version").optInt("latest") == latest);
		DialogFragment update = fragment(main, "update");
		return update != null ? (AlertDialog) update.getDialog() : null;
	}

	@Test
	public void updateDialogAvailableRemindsLaterButRequiredShows() throws Exception {
		signIn("gus@example.com", "12025550111");
		ApiServer.setAppVersion(2, 1);
		AlertDialog available = updateDialogOnLaunch(2);
		assertEquals(app.getString(R.string.update_available_title), shadowOf(available).getTitle());
		// Remind later on version 2 is remembered. The next launch, offering version 3 with the
		// same second argument, shows no dialog at all.
		available.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ApiServer.setAppVersion(3, 1);
		assertNull(updateDialogOnLaunch(3));
		ApiServer.setAppVersion(4, 2);
		AlertDialog required = updateDialogOnLaunch(4);
		assertEquals(app.getString(R.string.update_required_title), shadowOf(required).getTitle());
		// With the second argument raised to 2, the dialog is the required one, and it hides its
		// negative button so the user cannot put the update off.
		assertFalse(required.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}
}
