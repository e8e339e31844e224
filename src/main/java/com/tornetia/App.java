/*
 * Application subclass that holds the app-wide helpers, opens the main screens and places VoIP
 * calls through the SIP stack. Prefs, Data, Comm and TelephonyUtil are built lazily by initApp on
 * the first getPrefs, getData or getComm call. makeSipCall runs ensureSipService, which finds or
 * creates the SIP profile named "Tornetia" from the stored credentials. It records that profile's
 * id in sipAccountId and then applies SIP settings, so the call intent can carry the id. On the
 * first run those settings may be deferred to a background thread, which resets the SIP defaults
 * and then reapplies them.
 */
package com.tornetia;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.tornetia.activities.CallHistoryItemActivity;
import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.EditContactActivity;
import com.tornetia.activities.ViewContactActivity;
import com.tornetia.billing.InappHelper;
import com.tornetia.db.Contact;
import com.tornetia.db.TornetiaContentProvider;
import com.tornetia.helpers.ContactsHelper;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;
import com.tornetia.util.TelephonyUtil;

import java.util.Arrays;
import java.util.List;

public class App extends Application {

	public static final int INTENT_EXTRA_CMD_CALL = 1;
	public static final int INTENT_EXTRA_CMD_SMS = 2;
	public static final int INTENT_EXTRA_CMD_DELETE_CONTACT = 3;
	public static final int INTENT_EXTRA_CMD_EDIT_CONTACT = 4;
	public static final int INTENT_EXTRA_CMD_VIEW_CONTACT = 5;
	public static final int INTENT_EXTRA_CMD_LOGIN = 6;
	public static final int INTENT_EXTRA_CMD_REGISTER = 7;
	public static final int INTENT_EXTRA_CMD_RATE_CALL_QUALITY = 8;

	public static final int NOTIFY_ENABLED = 100;
	public static final int NOTIFY_RATE_CALL = 101;

	public static final String INTENT_EXTRA_DEST = "com.tornetia.IntentDest";
	public static final String INTENT_EXTRA_CMD = "com.tornetia.IntentCmd";
	public static final String INTENT_EXTRA_CMD_PARAM = "com.tornetia.IntentCmdParam";
	public static final String INTENT_EXTRA_ITEM_ID = "com.tornetia.IntentItemId";
	public static final String INTENT_EXTRA_ITEM_IDX = "com.tornetia.IntentItemIdx";
	public static final String INTENT_EXTRA_CHAT_RATE = "com.tornetia.IntentChatRate";
	public static final String INTENT_EXTRA_CHAT_MAX_MSGS = "com.tornetia.IntentChatMaxMsgs";
	public static final String INTENT_EXTRA_CHAT_PUSH_AVAILABLE = "com.tornetia.IntentChatPushAvailable";
	public static final String INTENT_EXTRA_NEW_CONTACT_NUMBER = "contactNumber";
	public static final String INTENT_EXTRA_RATE_CALL_ID = "com.tornetia.IntentRateCallId";

	public static final String INTENT_PUSH_NOTIFICATION = "com.tornetia.IntentPush";

	public static final int INTENT_EXTRA_ITEM_ID_PHONE_CONTACT = -10;

	private static final String TAG = "App";

	public static final boolean PRODUCTION = false;

	private Data data;
	private Comm comm;
	private Prefs prefs;
	private InappHelper inappHelper;
	private ContactsHelper mContactsHelper;
	private TelephonyUtil mTelephonyUtil;

	public String destForDialer = null;
	public Contact selectedPhoneContact = null;

	/**
	 * Evaluated once when the class loads, by exact match on the manufacturer string, and logged
	 * by the static block below.
	 */
	public static boolean isAmazonDevice = "Amazon"
			.equals(Build.MANUFACTURER);

	static {
		Log.v(TAG,"Is Amazon Device: "+isAmazonDevice);
	}

	public int appVersionCode;

	public String appVersionName;

	/**
	 * Only crash reporting and analytics start here; everything else waits for initApp.
	 */
	public void onCreate() {
		super.onCreate();
		Bugsnag.start(this);
		Analytics.onInit(this);
	}

	public void initApp() {
		// A non-null prefs marks initialisation as done, so repeated calls from the getters cost
		// one null check.
		if (prefs != null)
			return;

		// If the package lookup fails, the error is only logged and the fields keep their
		// defaults: appVersionCode 0 and appVersionName null.
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.tornetia", 0);
			appVersionCode = info.versionCode;
			appVersionName = info.versionName;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		if (prefs == null)
			prefs = new Prefs(this);

		if (data == null)
			data = new Data(this);

		if (comm == null)
			comm = new Comm(this);

		// Share the comm instance with the content provider
		if (TornetiaContentProvider.comm == null)
			TornetiaContentProvider.comm = comm;

		if (mTelephonyUtil == null) {
			mTelephonyUtil = new TelephonyUtil(getApplicationContext());
		}

		// mContactsHelper and mTelephonyUtil are set only here, so getContactsHelper and
		// getTelephonyUtil return null until some getter or initApp has run.
		mContactsHelper = ContactsHelper.getInstance(getApplicationContext());
	}

	public ContactsHelper getContactsHelper() {
		return mContactsHelper;
	}

	public Prefs getPrefs() {
		initApp();
		return prefs;
	}

	public Data getData() {
		initApp();
		return data;
	}

	public Comm getComm() {
		initApp();
		return comm;
	}

	public InappHelper createInappHelper(Activity activity) {
		// At most one helper is kept: an existing one is disposed and dropped before the new one
		// is created.
		if (inappHelper != null) {
			Log.e(TAG, "App.createInappHelper() - already exists.");
			disposeInappHelper();
		}

		inappHelper = InappHelper.newInappHelper(activity);

		return inappHelper;
	}

	public void disposeInappHelper() {
		if (inappHelper != null) {
			inappHelper.dispose();
			inappHelper = null;
		}
	}

	public InappHelper getInappHelper() {
		return inappHelper;
	}

	public void showViewVContact(Activity activity, long itemId) {
		// Logs the contact-view event before opening the screen; the result comes back to the
		// caller under Constants.ACT_REQ_VIEW_CONTACT.
		Analytics.logEvent(Analytics.TORNETIA_CONTACT);

		Intent intent = new Intent();
		intent.setClass(activity, ViewContactActivity.class);
		intent.putExtra(INTENT_EXTRA_ITEM_ID, itemId);
		activity.startActivityForResult(intent, Constants.ACT_REQ_VIEW_CONTACT);
	}

	public void showEditVContact(Activity activity, long itemId) {
		Intent intent = new Intent();
		intent.setClass(activity, EditContactActivity.class);
		intent.putExtra(INTENT_EXTRA_ITEM_ID, itemId);
		activity.startActivityForResult(intent, Constants.ACT_REQ_EDIT_CONTACT);
	}

	public void showCallHistoryItem(Activity activity, int itemIdx) {
		Intent intent = new Intent();
		intent.setClass(activity, CallHistoryItemActivity.class);
		intent.putExtra(INTENT_EXTRA_ITEM_IDX, itemIdx);
		activity.startActivityForResult(intent, Constants.ACT_REQ_CALL_HISTORY_ITEM);
	}

	public void showChat(Activity activity, String dest) {
		// Passes maxMsgs 0, so the chat screen receives only the destination and none of the rate
		// extras.
		showChat(activity, dest, 0.0, 0, false);
	}

	public void showChat(Activity activity, String dest, double rate, int maxMsgs, boolean pushAvailable) {
		Intent intent = new Intent();
		intent.setClass(activity, ChatActivity.class);
		intent.putExtra(INTENT_EXTRA_DEST, dest);
		// Rate, message limit and push flag travel together and only when maxMsgs is positive, so
		// the receiver sees all three or none.
		if (maxMsgs > 0) {
			intent.putExtra(INTENT_EXTRA_CHAT_RATE, rate);
			intent.putExtra(INTENT_EXTRA_CHAT_MAX_MSGS, maxMsgs);
			intent.putExtra(INTENT_EXTRA_CHAT_PUSH_AVAILABLE, pushAvailable);
		}
		activity.startActivityForResult(intent, Constants.ACT_REQ_CHAT);
	}

	public void ensureSipService() {
		Log.v(TAG, "Ensuring Sip Service");
		// Clears the quit flag so the SIP service is not treated as having been quit, then makes
		// sure the account exists and is current.
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.HAS_BEEN_QUIT, false);
		ensureSipAccount();
	}

	public void makeSipCall(Context context, String dest) {
		Prefs prefs = getPrefs();
		// Must run before building the intent, because it sets sipAccountId, which is sent as
		// "acc_id"; the value stays -1 when no account could be found or created.
		ensureSipService();

		String sipDest;
		// A three-letter scheme at the start is rewritten to use '#', and for "gtk" and "sip" the
		// '@' becomes '#' too. For example, "sip:alice@host" becomes "sip#alice#host", and
		// "tel:123" becomes "tel#123". A destination of four characters or fewer, or one without
		// ':' as its fourth character, is used unchanged. dest must not be null.
		if (dest.length() > 4 && dest.charAt(3) == ':') {
			String sip_prefix = dest.substring(0, 3);
			sipDest = sip_prefix + "#" + dest.substring(4);
			if (sip_prefix.equals("gtk") || sip_prefix.equals("sip"))
				sipDest = sipDest.replace('@', '#');
		} else
			sipDest = dest;

		String server = prefs.getSipServer();
		int port = prefs.getSipPort();

		// A port of zero or less means none is appended, so the call targets the bare server name.
		if (port > 0)
			server += ":" + port;

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setPackage("com.tornetia");
		// The rewritten destination is then addressed to the configured server. For example,
		// "sip#alice#host" with port 5060 becomes "sip#alice#host@server:5060" before it is
		// wrapped in a "csip" URI.
		sipDest += "@" + server;
		Uri callUri = SipUri.forgeSipUri("csip", sipDest);
		intent.setData(callUri);
		// The flag is needed because context need not be an Activity, and starting an activity
		// from another context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("acc_id", sipAccountId);
		intent.putExtra("fallback_behavior", 1);
		Log.v(TAG, intent.toString());

		context.startActivity(intent);
	}

	/**
	 * Written only by ensureSipAccount: the found or inserted profile id, or -1 for a profile that
	 * is new.
	 */
	private long sipAccountId = -1;

	private SipProfile findTornetiaSipAccount() {
		// Listable columns plus proxy, username and data, which ensureSipAccount needs to compare
		// the outbound server and credentials.
		String[] projection = new String[SipProfile.LISTABLE_PROJECTION.length + 3];
		System.arraycopy(SipProfile.LISTABLE_PROJECTION, 0, projection, 0, SipProfile.LISTABLE_PROJECTION.length);
		projection[projection.length - 3] = SipProfile.FIELD_PROXY;
		projection[projection.length - 2] = SipProfile.FIELD_USERNAME;
		projection[projection.length - 1] = SipProfile.FIELD_DATA;
		// Loads every stored profile with the widened projection; only the first one whose display
		// name is "Tornetia" is used, and any later duplicates are ignored.
		List<SipProfile> profileList = SipProfile.getAllProfiles(this, false, projection);

		for (int i = 0; i < profileList.size(); ++i) {
			SipProfile profile = profileList.get(i);
			Log.v(TAG, "ExistSipProfile dn='" + profile.display_name + "' wizard='" + profile.wizard + "' id='" + profile.id + "' user='" + profile.username + "'");
			if ("Tornetia".equals(profile.display_name)) // TODO: Constant here
				return profile;
		}
		return null;
	}

	private void ensureSipAccount() {
		SipProfile profile = findTornetiaSipAccount();

		Prefs prefs = getPrefs();
		String username = prefs.getSipUsername();
		String secret = prefs.getSipSecret();
		String server = prefs.getSipServer(); // TODO: multiple outbound servers?
		int port = prefs.getSipPort();

		// Without a username, secret and server, nothing is written and sipAccountId keeps its
		// previous value; a missing port is allowed.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(server)) {
			Log.e(TAG, "Invalid SIP account user=" + username + " server=" + server + " port=" + port);
			return;
		}

		// The port goes only into the proxy entry, not the account id. For example, user "u",
		// server "host" and port 5060 give acc_id "<sip:u@host>" and proxy "sip:host:5060".
		String outboundServer = server;
		if (port > 0)
			outboundServer += ":" + port;

		String acc_id = "<sip:" + username + "@" + server + ">";

		Log.v(TAG, "Ensure SIP account user=" + username + " server=" + server + " port=" + port);

		if (profile != null) {
			Log.v(TAG, "Sip Account already exists id=" + profile.id);
			// The id is recorded before the comparison, so a call can use the existing account
			// even when nothing needs rewriting.
			sipAccountId = profile.id;
			Log.v(TAG, "Compare acc_id '" + profile.acc_id + "' '" + acc_id + "'");
			Log.v(TAG, "Compare reg_uri '" + profile.reg_uri + "' ''");
			Log.v(TAG, "Compare user '" + profile.username + "' '" + username + "'");
			Log.v(TAG, "Compare secret " + (secret.equals(profile.data) ? "equal" : "different"));
			// Stored account already matches, nothing to update
			if (acc_id.equals(profile.acc_id) && "".equals(profile.reg_uri)
					&& Arrays.equals(new String[]{"sip:" + outboundServer}, profile.proxies)
					&& username.equals(profile.username) && secret.equals(profile.data))
				return;
		} else {
			// A fresh profile is filled in below and, unless its id is positive, goes down the
			// insert branch.
			profile = new SipProfile();
			sipAccountId = -1L;
		}

		// These fields are overwritten even on an existing profile: no registration URI, any
		// realm, digest authentication with a plain-text password, over UDP.
		profile.wizard = "BASIC";
		profile.display_name = "Tornetia";
		profile.acc_id = acc_id;
		profile.reg_uri = "";
		profile.proxies = new String[]{"sip:" + outboundServer};
		profile.realm = "*";
		profile.username = username;
		profile.data = secret;
		profile.scheme = SipProfile.CRED_SCHEME_DIGEST;
		profile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		profile.transport = SipProfile.TRANSPORT_UDP;

		// Settings are applied only after a successful write. Any exception, including a null
		// insert result, is logged and skips that step.
		boolean needUpdate = true;
		try {
			ContentResolver resolver = getContentResolver();
			Uri insertedUri;
			if (profile.id > 0) {
				Uri accountUri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.id);
				resolver.update(accountUri, profile.getDbContentValues(), null, null);
				Log.v(TAG, "Updated SipAccount ID " + sipAccountId);
			} else {
				insertedUri = resolver.insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues());
				Log.v(TAG, "New SipAccount Uri " + insertedUri.toString());
				// The new account id is the last path segment of the URI that insert returns.
				sipAccountId = Long.parseLong(insertedUri.getLastPathSegment());
				Log.v(TAG, "New SipAccount ID " + sipAccountId);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			needUpdate = false;
		}

		// A full settings pass follows every insert or update, so a rewritten account always gets
		// the transport and network rules below.
		if (needUpdate)
			ensureSipSettings(false);
	}

	public void deleteSipAccount() {
		// Removes the first profile named "Tornetia", if there is one; sipAccountId is not
		// touched.
		SipProfile profile = findTornetiaSipAccount();
		if (profile != null) {
			Uri accountUri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.id);

			ContentResolver resolver = getContentResolver();
			resolver.delete(accountUri, null, null);
		}
	}

	public void ensureSipSettings(boolean mobileDataOnly) {
		Log.v(TAG, "ensureSipSettings called - only mobile="+mobileDataOnly);
		// A false result means setup has moved to a background thread, which calls this method
		// with false itself. So a mobile-data-only request made at that point ends up as a full
		// pass.
		if (!ensureInitialSipSetup())
			return;

		try {
			if (!mobileDataOnly) {
				// Whole settings updated at first call
				// force disable modes we do not want
				SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.ENABLE_TLS, false);
				// TLS, SRTP and ZRTP are switched off only on a full pass; a mobile-data-only call
				// leaves them as they are.
				SipConfigManager.setPreferenceIntegerValue(this, SipConfigManager.USE_SRTP, 0);
				SipConfigManager.setPreferenceIntegerValue(this, SipConfigManager.USE_ZRTP, 0);
			}

			boolean voipUseMobileData = getPrefs().isVoipUseMobileData();
			// The names and voip_val are parallel arrays matched by index, so entries must be
			// added or reordered in both.
			String[] voip_vars = new String[]{
					SipConfigManager.INTEGRATE_WITH_NATIVE_DIALER,
					SipConfigManager.INTEGRATE_WITH_NATIVE_CALLLOGS,
					SipConfigManager.USE_WIFI_OUT,
					SipConfigManager.USE_WIFI_IN,
					SipConfigManager.USE_3G_OUT,
					SipConfigManager.USE_3G_IN,
					SipConfigManager.USE_EDGE_OUT,
					SipConfigManager.USE_EDGE_IN,
					SipConfigManager.USE_GPRS_OUT,
					SipConfigManager.USE_GPRS_IN,
					SipConfigManager.USE_OTHER_OUT,
					SipConfigManager.USE_OTHER_IN
			};
			boolean[] voip_val = new boolean[]{
					false /* INTEGRATE_WITH_NATIVE_DIALER */,
					false /* INTEGRATE_WITH_NATIVE_CALLLOGS */,
					true /* USE_WIFI_OUT */,
					false /* USE_WIFI_IN */,
					voipUseMobileData /* USE_3G_OUT */,
					false /* USE_3G_IN */,
					voipUseMobileData /* USE_EDGE_OUT */,
					false /* USE_EDGE_IN */,
					voipUseMobileData /* USE_GPRS_OUT */,
					false /* USE_GPRS_IN */,
					voipUseMobileData /* USE_OTHER_OUT */,
					false /* USE_OTHER_IN */
			};

			// Index 4 is USE_3G_OUT, so a mobile-data-only pass skips the dialer and call-log
			// integration and both Wi-Fi entries. It rewrites only the 3G, EDGE, GPRS and
			// other-network flags. Outgoing use on those networks follows the user's mobile-data
			// preference, while incoming use is always off.
			int startIdx = mobileDataOnly ? 4 : 0;

			for (int i = startIdx; i < voip_vars.length; ++i) {
				Log.v(TAG, "SipPref name="+voip_vars[i]+" value="+voip_val[i]);
				SipConfigManager.setPreferenceBooleanValue(this, voip_vars[i], voip_val[i]);
			}
		}
		catch (Exception e) {
			// A failing write stops the loop, leaving the remaining preferences at their earlier
			// values.
			e.printStackTrace();
		}
	}

	/**
	 * Per-process flag: only the first call can start the background setup, and every later call
	 * reports that setup is ready.
	 */
	private boolean sipSetupAttempted = false;

	// Returns false if setup started in background
	private boolean ensureInitialSipSetup() {
		// To avoid multiple from-background settings inside single instance run
		if (sipSetupAttempted)
			return true;

		// Set before the check so that a failed or pending setup is not retried in this process.
		sipSetupAttempted = true;

		try {
			// Only do from-background settings if default NormeTix setup is not done
			boolean isSetupDone = SipConfigManager.getPreferenceBooleanValue(this,
					SipConfigManager.HAS_ALREADY_SETUP_SERVICE, false);
			// If the SIP stack's own setup is already done, no thread is needed and the caller
			// goes on to apply settings at once. A failed read falls through and starts the
			// thread.
			if (isSetupDone)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Setup in thread to avoid ANR
		final App ctx = this;
		new Thread() {
			public void run() {
				try {
					// Checks again inside the thread, because setup may have finished since the
					// first check.
					boolean isSetupDone = SipConfigManager.getPreferenceBooleanValue(ctx, SipConfigManager.HAS_ALREADY_SETUP_SERVICE, false);
					if (!isSetupDone) {
						Log.v(TAG, "ensureSipSettings force-load NormeTix defaults");
						// Reset settings to NormeTix defaults
						Uri defaults_uri = SipConfigManager.RAZ_URI;
						ContentValues cv_defaults = new ContentValues();
						// Updating RAZ_URI with empty values resets the SIP settings to their
						// defaults.
						ctx.getContentResolver().update(defaults_uri, cv_defaults, null, null);
						// This nested call re-enters ensureInitialSipSetup, which returns true
						// because sipSetupAttempted is already set, so it does not start another
						// thread.
						ensureSipSettings(false);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		// Tells ensureSipSettings to stop; the thread applies the settings once the defaults are
		// in place.
		return false;
    }

	public boolean canDoCallthrough() {
		// Reports false until initApp has created data and mTelephonyUtil; the method does not
		// trigger initialisation itself.
		return data != null && mTelephonyUtil != null && data.isCallthroughAvailable() && mTelephonyUtil.isAvailable();
	}

	/**
	 * Push goes through Amazon's messaging on an Amazon device and Google Play services elsewhere.
	 */
	public boolean isPushMessagingSupported() {
		// The || short-circuits, so Play services are queried only on devices that are not Amazon.
		return isAmazonDevice || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	public TelephonyUtil getTelephonyUtil() {
		return mTelephonyUtil;
	}

}
