/*
 * Hosts the main tabbed screen, with dialer, chats, contacts, call history and account tabs, and
 * routes incoming intents, activity results and server responses to dialogs or tab switches.
 * onCreate builds the tabs, registers the preference listener and two broadcast receivers, starts
 * the service and passes the launch intent through onNewIntent; onDestroy undoes the
 * registrations. Login state decides between the dialer and the welcome screen, whose result then
 * triggers device, SIP, push and contact-sync setup. The call-rating dialog is fed through the
 * shared rateCallId and rateCallDest fields, which must be set before showDialog. Contact sync
 * runs on a background thread and reports to the server through a callback.
 */
package com.tornetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.tornetia.db.AppInfo;
import com.tornetia.db.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends BaseTabActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, TabHost.OnTabChangeListener {

	static private final String TAG = "User";
	private static final String TABN_DIALER = "dialer";
	private static final String TABN_CHATS = "chats";
	private static final String TABN_CONTACTS = "contacts";
	private static final String TABN_CALL_HISTORY = "log";
	private static final String TABN_ACCOUNT = "account";

	private static final int TAB_DIALER = 0;

	/**
	 * Destination and server call id for the rating dialog; set by handlePushMessagingIntent or
	 * showRateCallQualityDialog and read later when the dialog is prepared and submitted.
	 */
	private String rateCallDest;
	private int rateCallId;

	/**
	 * Kept because a managed dialog is built once in onCreateDialog, while onPrepareDialog runs on
	 * every show and has to reach the same child views to reset them.
	 */
	private View rateCallQualityDialogView;

	/**
	 * Reacts to the registration-changed broadcast, but the handler it calls only logs.
	 */
	private BroadcastReceiver sipRegistrationStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "bcast sip state " + intent);
			updateSipRegistrationState();
		}
	};

	/**
	 * Lets a push message reach a running instance as a broadcast instead of a new intent; the
	 * same command handling as onNewIntent is applied.
	 */
	private BroadcastReceiver pushMessagingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "Received PushMsg Intent " + intent);
			handlePushMessagingIntent(intent);
		}
	};

	/**
	 * Guards onDestroy, because the shortcut path in onCreate finishes without registering
	 * anything, and unregistering a receiver that was never registered throws.
	 */
	private boolean receiversRegistered = false;

	// ------------------------------
	// Life-cycle methods
	// ------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		String action = intent.getAction();
		// A launcher creating a shortcut starts this activity only to collect the result set by
		// setupShortcut; no tabs, listeners or service are set up on this path.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			// shortcut was requested, so fake an OK activity result and return,
			// after creating the shortcut
			setupShortcut();
			finish();
		} else {
			setContentView(R.layout.user);

			TabHost tabHost = getTabHost();
			Context appContext = getApplicationContext();
			Resources res = getResources();
			Intent aIntent;

			// Create an Intent to launch an Activity for the tab (to be reused)

			// Initialize a TabSpec for each tab and add it to the TabHost
			aIntent = new Intent(appContext, DialerActivity.class);
			// TAB_DIALER is 0 because the dialer tab is added first; adding a tab before it would
			// make showDialerTab and the welcome result switch to the wrong tab.
			tabHost.addTab(tabHost
					.newTabSpec(TABN_DIALER)
					.setIndicator(res.getString(R.string.user_tab_dialer),
							res.getDrawable(R.drawable.ic_tab_call))
					.setContent(aIntent));

			aIntent = new Intent(appContext, ChatsActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec(TABN_CHATS)
					.setIndicator(res.getString(R.string.user_tab_chats),
							res.getDrawable(R.drawable.ic_tab_msg))
					.setContent(aIntent));

			aIntent = new Intent(appContext, ContactsActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec(TABN_CONTACTS)
					.setIndicator(res.getString(R.string.user_tab_contacts),
							res.getDrawable(R.drawable.ic_tab_contacts))
					.setContent(aIntent));

			aIntent = new Intent(appContext, CallHistoryActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec(TABN_CALL_HISTORY)
					.setIndicator(
							res.getString(R.string.user_tab_call_history),
							res.getDrawable(R.drawable.ic_tab_log2))
					.setContent(aIntent));

			aIntent = new Intent(appContext, AccountActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec(TABN_ACCOUNT)
					.setIndicator(res.getString(R.string.menu_account),
							res.getDrawable(R.drawable.ic_tab_account))
					.setContent(aIntent));

			tabHost.setOnTabChangedListener(this);

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			sharedPref.registerOnSharedPreferenceChangeListener(this);
			// Both receivers and the preference listener are removed in onDestroy only when
			// receiversRegistered is true, so the flag must be set together with these calls.
			registerReceiver(pushMessagingReceiver, new IntentFilter(
					"com.tornetia.IntentPush"));
			registerReceiver(sipRegistrationStateReceiver, new IntentFilter(
					"com.normetix.service.REGISTRATION_CHANGED"));
			receiversRegistered = true;

			TornetiaService.actionStart(this);
			// Runs the launch intent through the same login check, dialer prefill and push-command
			// handling that later intents receive.
			onNewIntent(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.v(TAG, "NewIntent " + intent);

		// A dialer number passed by the caller; it may be null, in which case showDialerTab stores
		// null for the dialer.
		String dest = intent
				.getStringExtra(android.content.Intent.EXTRA_PHONE_NUMBER);

		// Without saved login details nothing but the welcome screen is started; its result is
		// handled under ACT_REQ_WELCOME in onActivityResult.
		if (getPrefs().hasLoginDetails()) {
			updateTitle();
			getComm().queryGetChanges(this);
			showDialerTab(dest);
			ensureSipService();
			helper.validateThisMobileNumber();
		} else {
			showWelcomeActivity();
		}

		handlePushMessagingIntent(intent);

	}

	private void handlePushMessagingIntent(Intent pushMsgIntent) {
		// A missing command extra gives 0, which matches no case, so ordinary launch intents pass
		// through unchanged.
		int cmd = pushMsgIntent.getIntExtra("com.tornetia.IntentCmd", 0);
		String param = pushMsgIntent.getStringExtra("com.tornetia.IntentCmdParam");
		switch (cmd) {
		case App.INTENT_EXTRA_CMD_SMS: { // open chat
			app.showChat(this, param);
			break;
		}
		case App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY: { // rate call quality
			int rateId = pushMsgIntent.getIntExtra("com.tornetia.IntentRateCallId", 0);
			Log.v(TAG, "pushMsgIntent.RateCallId=" + rateId);
			// Both a positive call id and a non-null destination are required; the fields are
			// stored before showDialog because onPrepareDialog formats the prompt from
			// rateCallDest.
			if (rateId > 0) {
				rateCallDest = pushMsgIntent.getStringExtra("com.tornetia.IntentDest");
				Log.v(TAG, "onNewIntent().RateCallDest=" + rateCallDest);
				if (rateCallDest != null) {
					rateCallId = rateId;
					Log.v(TAG, "onNewIntent() request rate call dialog");
					showDialog(DIALOG_RATE_CALL_QUALITY);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onStart() {
		Intent i = getIntent();
		String dest = i
				.getStringExtra(android.content.Intent.EXTRA_PHONE_NUMBER);
		Prefs prefs = getPrefs();
		// Shown when roaming internationally and either roaming use is not allowed or the user has
		// not dismissed it for good. For example, with roaming use not allowed it always appears,
		// and onPrepareDialog hides its "do not show again" button, so that flag cannot be
		// cleared.
		if (prefs.isIntlRoaming()
				&& (!prefs.isAllowUseWhenRoaming() || prefs
						.isShowRoamingDialog())) {
			showDialog(DIALOG_ROAMING);
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (receiversRegistered) {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
			unregisterReceiver(pushMessagingReceiver);
			unregisterReceiver(sipRegistrationStateReceiver);
			receiversRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the welcome screen closes this activity, since the user has no login; success
		// sends the device to the server with no push id and then sets up SIP, push and contact
		// sync.
		if (requestCode == ACT_REQ_WELCOME) { // welcome
			if (resultCode == Activity.RESULT_OK) {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(TAB_DIALER);
				updateTitle();

				app.getComm().queryUpdateDevice(null, null, CommCallback.EMPTY);
				ensureSipService();
				ensurePushMessaging();
				ensureContactsSync();
			} else {
				this.finish();
			}
		} else if (requestCode == ACT_REQ_SETTINGS) {
			// nothing
		} else if (requestCode == ACT_REQ_VIEW_CONTACT
				|| requestCode == ACT_REQ_CALL_HISTORY_ITEM
				|| requestCode == ACT_REQ_CHAT) {
			if (resultCode == RESULT_OK) {
				Log.v(TAG, "Back from View Contact");
				if (data != null) {
					// Child screens report back the same command extras as push intents; item ids
					// default to -1 when the extra is missing.
					int cmd = data.getIntExtra("com.tornetia.IntentCmd", 0);
					String param = data.getStringExtra("com.tornetia.IntentCmdParam");
					switch (cmd) {
					case App.INTENT_EXTRA_CMD_SMS: {
						app.showChat(this, param);
						break;
					}
					case App.INTENT_EXTRA_CMD_CALL: {
						showDialerTab(param);
						break;
					}
					case App.INTENT_EXTRA_CMD_DELETE_CONTACT: {
						int id = data
								.getIntExtra("com.tornetia.IntentItemId", -1);
						requestDeleteContact(id);
						break;
					}
					case App.INTENT_EXTRA_CMD_EDIT_CONTACT: {
						int id = data
								.getIntExtra("com.tornetia.IntentItemId", -1);
						app.showEditVContact(this, id);
						break;
					}
					case App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY: {
						// Routed through the push handler, which reads the rate id and destination
						// extras from this result and shows the dialog only if both are valid.
						handlePushMessagingIntent(data);
						break;
					}
					}
				}
			}
		} else if (requestCode == ACT_REQ_EDIT_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int cmd = data.getIntExtra("com.tornetia.IntentCmd", 0);
					switch (cmd) {
					case App.INTENT_EXTRA_CMD_VIEW_CONTACT: {
						int id = data.getIntExtra("com.tornetia.IntentItemId", -1);
						// A missing id arrives as -1 and is ignored here.
						if (id >= 0) {
							((App) getApplication()).showViewVContact(this, id);
						}
						break;
					}
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory = LayoutInflater.from(this);

		switch (id) {
		case DIALOG_ASK_SYNC_CONTACTS: { // sync contacts
			// Choosing no clears both the sync flag and the ask flag, so ensureContactsSync stops
			// offering this dialog; choosing yes starts a sync at once.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.ask_sync_contacts_title)
					.setMessage(R.string.ask_sync_contacts_info)
					.setPositiveButton(R.string.ask_sync_contacts_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									getPrefs().setSyncContacts(true);
									startContactsSync();
								}
							})
					.setNegativeButton(R.string.ask_sync_contacts_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									getPrefs().setSyncContacts(false);
									getPrefs().setAskAboutSyncContacts(false);
								}
							}).create();
			break;
		}
		case DIALOG_ROAMING: { // roaming info
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.roaming_title)
					.setMessage(R.string.roaming_info)
					.setPositiveButton(R.string.do_not_show_again,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clears the flag that onStart checks, so the dialog stops
									// appearing while roaming use is allowed.
									getPrefs().setShowRoamingDialog(false);
								}
							})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					}).create();
			break;
		}
		case DIALOG_UPDATE_REQUIRED: { // update required
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_required_title)
					.setMessage(R.string.update_required_info)
					.setPositiveButton(R.string.download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://m.download.example"));
									startActivity(browserIntent);
								}
							}).create();

			break;
		}
		case DIALOG_UPDATE_AVAILABLE: { // update available
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_available_title)
					.setMessage(R.string.update_available_info)
					.setPositiveButton(R.string.update_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://m.download.example"));
									startActivity(browserIntent);
								}
							})
					.setNegativeButton(R.string.update_remind_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Records the time of this choice; canRemindAboutUpdate
									// decides later when the available-update dialog may show
									// again.
									getPrefs().touchUpdateReminderStamp();
								}
							}).create();
			break;
		}
		case DIALOG_RATE_CALL_QUALITY: { // rate call quality
			rateCallQualityDialogView = factory.inflate(
					R.layout.dialog_rate_call_quality, null);
			final RatingBar rateRating = (RatingBar) rateCallQualityDialogView
					.findViewById(R.id.rate_call_rating);
			final TextView rateComment = (TextView) rateCallQualityDialogView
					.findViewById(R.id.rate_call_comment);
			// The positive button is enabled only while the rating is nonzero; onPrepareDialog
			// resets the bar to 0 before each show, and onClick also ignores a zero rating.
			rateRating.setRating(1);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.call_history_item_rate)
					.setView(rateCallQualityDialogView)
					.setPositiveButton(R.string.rate,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										int whichButton) {
									float rating = rateRating.getRating();
									int ratingToSend = 0;
									// Maps the stars onto 0 to 10 with rounding: 4 stars gives
									// 4/5*10 = 8, plus 0.5 is 8.5, truncated to 8; 3.5 stars gives
									// 7.5, truncated to 7.
									ratingToSend = (int) ((((rating / 5.0) * 10) + 0.5));
									String comment = rateComment.getText()
											.toString();
									Log
											.v(TAG, "CallId=" + rateCallId
													+ " Dest=" + rateCallDest
													+ " Rating=" + rating
													+ " Comment=" + comment);
									if (rating > 0f) {
										app
												.getComm()
												.queryRateCallQuality(
														rateCallId,
														ratingToSend,
														comment,
														new CommCallback() {
															@Override
															public Activity getUiThreadRunner() {
																return UserActivity.this;
															}

															@Override
															public void onCommFailure(
																	String cmd,
																	String errorMsg) {
															}

															@Override
															public void onCommResponse(
																	String cmd,
																	JSONObject json) {

																// The dialog is closed only when the server reply
																// carries an id; on failure or any other reply it
																// stays open with the entered rating.
																if (json
																		.has("id")) {
																	helper
																			.showStatus(getString(R.string.rating_submitted));
																	dialog
																			.dismiss();
																}

															}
														});
									}
								}
							}).create();

			// Needed as a final AlertDialog so the rating listener below can fetch its positive
			// button.
			final AlertDialog rateAlert = (AlertDialog) dialog;
			rateRating
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							Button b = rateAlert
									.getButton(AlertDialog.BUTTON_POSITIVE);
							b.setEnabled(rating != 0f);
						}
					});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_RATE_CALL_QUALITY: {
			final RatingBar rateRating = (RatingBar) rateCallQualityDialogView
					.findViewById(R.id.rate_call_rating);
			TextView rateInfo = (TextView) rateCallQualityDialogView
					.findViewById(R.id.rate_call_info);
			TextView rateComment = (TextView) rateCallQualityDialogView
					.findViewById(R.id.rate_call_comment);
			// Clears the previous rating and comment, because the cached dialog is reused for each
			// call being rated.
			rateRating.setRating(0);
			rateInfo.setText(String.format(
					getString(R.string.how_was_the_quality_of_your_call),
					rateCallDest));
			rateComment.setText("");
			break;
		}
		case DIALOG_ROAMING: {
			Button b = ((AlertDialog) dialog)
					.getButton(AlertDialog.BUTTON_POSITIVE);
			if (b != null) {
				// The "do not show again" button appears only when roaming use is allowed;
				// otherwise the user keeps seeing the warning on each start while roaming.
				b.setVisibility(getPrefs().isAllowUseWhenRoaming() ? View.VISIBLE
						: View.GONE);
			}
			break;
		}
		default: {
			super.onPrepareDialog(id, dialog);
			break;
		}
		}
	}

	/**
	 * Shows progress and posts the delete; the answer arrives in onCommResponse under
	 * "delete_contact".
	 */
	void requestDeleteContact(int serverContactId) {
		helper.showProgress(true);
		app.getComm().queryDeleteContact(serverContactId, UserActivity.this);
	}

	void showRateCallQualityDialog(int callId, String dest) {
		rateCallId = callId;
		rateCallDest = dest;
		showDialog(DIALOG_RATE_CALL_QUALITY);
	}

	/**
	 * The destination is handed over through the application object. If the dialer is already
	 * current, selecting it again does not change the tab, so its prepare is called directly;
	 * otherwise the tab is switched.
	 */
	void showDialerTab(String dest) {
		Log.v(TAG, "ShowDialerTab: " + dest);
		app.destForDialer = dest;
		TabHost th = getTabHost();
		if (th.getCurrentTab() == TAB_DIALER) {
			Activity cur = getCurrentActivity();
			if (cur instanceof DialerActivity) {
				((DialerActivity) cur).prepare();
			}
		} else {
			th.setCurrentTab(TAB_DIALER);
		}
	}

	/**
	 * Only the dialer shows credits, so nothing happens while another tab is current.
	 */
	void updateTitle() {
		Activity activity = getCurrentActivity();
		if (activity instanceof DialerActivity) {
			((DialerActivity) activity).uiUpdateCredits();
		}
	}

	void showContactsTab() {
		getTabHost().setCurrentTabByTag(TABN_CONTACTS);
	}

	private void showWelcomeActivity() {
		Intent i = new Intent();
		i.setClass(this, WelcomeActivity.class);
		startActivityForResult(i, ACT_REQ_WELCOME);
	}

	void userHasLoggedOut() {
		app.deleteSipAccount();
		showWelcomeActivity();
	}

	private void setupShortcut() {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		// The shortcut relaunches this same activity by class name with ACTION_MAIN; onCreate then
		// finishes so the launcher receives this result.
		shortcutIntent.setClassName(this, getClass().getName());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
        		R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        
        setResult(RESULT_OK, intent);
	}

	@Override
	public void onCommResponse(String cmd, JSONObject json) {
		super.onCommResponse(cmd, json);
		updateTitle();

		// A successful delete refreshes the change list from the server and returns the user to
		// the contacts tab.
		if (cmd == "delete_contact") {
			if (json.has("id")) {
				helper.showStatus(getResources().getString(
						R.string.user_status_contact_deleted));
				helper.getComm().queryGetChanges(this);
				showContactsTab();
			}
		}

		// Any response received after the data reports no login sends the user back through the
		// welcome flow and removes the SIP account.
		if (app.getData().isLoggedIn()) {
			if (cmd == "get_changes") {
				ensureContactsSync();
				AppInfo ai = app.getData().getAppInfo();
				if (ai != null && ai.isUpdateAvailable()) {
					// A required update takes priority over the optional one, and the optional
					// dialog is subject to the reminder delay kept in preferences.
					if (ai.isUpdateRequired()) {
						showDialog(DIALOG_UPDATE_REQUIRED);
					} else {
						if (getPrefs().canRemindAboutUpdate()) {
							showDialog(DIALOG_UPDATE_AVAILABLE);
						}
					}
				}
			}
		} else {
			userHasLoggedOut();
		}
	}

	// ------------------------------
	// SIP Voice Calls
	// ------------------------------

	private void ensureSipService() {
		app.ensureSipService();
	}

	void makeSipCall(String dest) {
		// Calls go out only with a verified caller id; otherwise verification of this phone's
		// number is started and no call is made.
		if (app.getData().hasVerifiedCallerId()) {
			app.makeSipCall(dest);
		} else {
			helper.startCallerIdVerificationForThisMobile(3);
		}
	}

	private void updateSipRegistrationState() {
		Log.v(TAG, "SIP registration state changed");
	}

	// ------------------------------
	// Push Messaging (GCM)
	// ------------------------------

	public void ensurePushMessaging() {
		if (app.isPushMessagingSupported()) {
			boolean enabled = getPrefs().isPushEnabled();
			String regId = getPrefs().getPushRegistrationId();
			Log.v(TAG, "GCM RegId=" + regId);
			// Only two cases act: push enabled with no stored id registers, and push disabled with
			// a stored id unregisters; the other two combinations do nothing.
			if (enabled && regId == null) {
				Log.v(TAG, "Register to GCM");
				try {
					// Make sure the device has the proper dependencies.
					GCMRegistrar.checkDevice(this);

					// Make sure the manifest was properly set.
					GCMRegistrar.checkManifest(this);

					// Get GCM registration id
					String gcmRegId = GCMRegistrar.getRegistrationId(this);

					// Check if regid already presents
					if (gcmRegId.equals("")) {
						// Registration is not present, register now with GCM
						GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					} else {
						// Device is already registered on GCM
						// Register the update with the server
						regId = "g_" + gcmRegId;
						Log.v(TAG, "GCM Already registered");
						// The stored id carries a "g_" prefix, and that same prefixed value is
						// sent to the server in the device update.
						getPrefs().setPushRegistrationId(regId);
						getComm()
								.queryUpdateDevice(regId, null,
										CommCallback.EMPTY);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (!enabled && regId != null) {
				Log.v(TAG, "Unregister from GCM");
				GCMRegistrar.unregister(this);
			}
		}
	}

	// ------------------------------
	// Contact Sync
	// ------------------------------

	private void ensureContactsSync() {
		// Enabled sync always runs a sync; otherwise the question is asked only while the ask flag
		// is still set.
		if (getPrefs().isSyncContacts()) {
			startContactsSync();
		} else {
			if (getPrefs().isAskAboutSyncContacts()) {
				try {
					showDialog(DIALOG_ASK_SYNC_CONTACTS);
				} catch (Exception e) {
				}
			}
		}
	}

	void startContactsSync() {
		Log.e(TAG, "START SYNC CONTACTS");
		final PhoneContactsHelper ph = app.getPhoneContactsHelper();
		// Reading the phone contacts and comparing them is done off the main thread; the network
		// reply is handed back through the callback's UI-thread runner.
		Thread t = new Thread() {
			@Override
			public void run() {
				ArrayList<Contact> arr = ph.convertAllPhoneContactsToTornetia(
						app, getPrefs());
				Log.v(TAG, "Phone contacts: " + arr.size());
				final PhoneContactsUtils u = new PhoneContactsUtils(app,
						getPrefs().getUserid());
				// Only contacts that differ are sent, and nothing is sent when there are none;
				// isCompleteReplacement tells the server whether the list replaces everything it
				// holds.
				final ArrayList<Contact> changes = u.getChanges(arr);
				Log.v(TAG, "Changed contacts: " + changes.size());
				if (changes.size() > 0) {
					JSONArray jsonArr = new JSONArray();
					for (Contact c : changes) {
						jsonArr.put(c.toJson(new JSONObject()));
					}
					Log.e(TAG, "To server: " + jsonArr.toString());
					getComm().querySyncContacts(jsonArr.toString(),
							u.isCompleteReplacement(), new CommCallback() {
								@Override
								public Activity getUiThreadRunner() {
									return UserActivity.this;
								}

								@Override
								public void onCommFailure(String cmd,
										String errorMsg) {
								}

								@Override
								public void onCommResponse(String cmd,
										JSONObject json) {
									Log.v(TAG, "SyncContacts: "
											+ json.toString());
									// optInt returns 0 when "error" is absent, so a reply without
									// an error field also counts as success and triggers a fresh
									// change query.
									if (json.optInt("error") == 0) {
										// ok
										helper.getComm().queryGetChanges(
												CommCallback.EMPTY);
									}
								}
							});
				}
			}
		};
		t.start();
	}

	// ------------------------------
	// Prefs Changed Listener
	// ------------------------------

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sprefs, String key) {
		Log.v(TAG, "Prefs changed. key=" + key);
		// Only these three preference keys have an effect; turning sync_contacts off can still
		// show the sync question when the ask flag is set.
		if ("voip_enable_mobile_data".equals(key)) {
			app.ensureSipSettings(true);
		} else if ("sync_contacts".equals(key)) {
			ensureContactsSync();
		} else if ("push_enabled".equals(key)) {
			ensurePushMessaging();
		}
	}

	// ------------------------------
	// Tab Changed Listener
	// ------------------------------

	@Override
	public void onTabChanged(String tab) {
		// The tags compared here are the ones given to newTabSpec in onCreate.
		if (TABN_DIALER.equals(tab)) {
			if (app.destForDialer != null) {
				Activity cur = getCurrentActivity();
				boolean isDialerActivity = cur instanceof DialerActivity;
			}
		} else if (TABN_CHATS.equals(tab) || TABN_CONTACTS.equals(tab)) {
		} else if (TABN_CALL_HISTORY.equals(tab)) {
		}
	}

}
