/*
 * Shared dialog, verification and navigation logic that an owning activity hands its dialog,
 * activity-result and server callbacks to. Caller ID verification runs as a chain: a rates query
 * picks callthrough or SMS, the verify dialog then starts either a callthrough call or an SMS code
 * request, and the code entry dialog checks the code and polls the server for changes. Fields such
 * as phoneToVerify, verifyReason and the title and text pairs are set before showDialog so that
 * onCreateDialog and onPrepareDialog can read them. Server replies pass through onCommResponse or
 * onCommFailure, which hide the progress dialog and toast any status.
 */
package com.tornetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * A helper class that can be reused by several activities that need the same
 * logic and events for caller ID verification of phone numbers or
 * to make direct phone calls.
 * 
 */
final class ActivityHelper implements CommCallback, Constants {
	private static final String TAG = "AH";
	/**
	 * Created only in onCreateDialog for DIALOG_PROGRESS, so it stays null until progress is first
	 * shown; showProgress(false) checks for that.
	 */
	protected ProgressDialog progressDialog;

	/** The activity owner of this instance. 
	 * This is the activity which will receive all callbacks via the implemented
	 * interfaces into this instance.
	 * @see CommCallback
	 **/
	protected Activity activity;

	/** A flag to indicate if we should use the callthrough or SMS verification 
	 * method. This we will get when querying for rates and then we can adapt our UI. */
	private boolean verifyCallthrough;
	
	/** Temporary storage of the reason to perform phone number verification. Needed 
	 * to be able to formulate a proper explanation for calling the user. */
	private int verifyReason;
	
	/** True if we have started or requested verification of a mobile number. */
	private boolean verificationHasBeenRequested = false;
	
	/**
	 * Number under verification, with a leading '+' once it is nonempty; the verify and SMS code
	 * dialogs read it when they are built.
	 */
	private String phoneToVerify;

	/**
	 * Read by onPrepareDialog on every show of DIALOG_CONFIRM, so showConfirm sets them before
	 * calling showDialog.
	 */
	private String confirmTitle;
	private String confirmText;

	/**
	 * Read by onPrepareDialog for DIALOG_INFO; set by showInfo before the dialog is shown.
	 */
	private String infoTitle;
	private String infoText;

	/**
	 * Read by onPrepareDialog for DIALOG_WEBVIEW: the title is applied and the URL loaded on each
	 * show.
	 */
	private String webTitle;
	private String webUrl;

	/**
	 * Taken from the activity once, for the call method list and status strings.
	 */
	private Resources mResources;

	/**
	 * Source of the Prefs and Comm objects used throughout.
	 */
	protected App app;

	/**
	 * The activity must forward its dialog, result and server callbacks to this instance for the
	 * flows here to work.
	 */
	public ActivityHelper(Activity activity, App app) {
		this.activity = activity;
		this.app = app;
		
		this.mResources = activity.getResources();
	}

	/**
	 * Start the phone number verification process where the new phone number
	 * should be the phone number of this device.
	 */
	public void startCallerIdVerificationForThisMobile(int reason) {
		// Uses the stored device number; the reason is passed on unchanged.
		String phone = getPrefs().getMyNumber();
		startCallerIdVerification(phone, reason);
	}

	/**
	 * Start the phone number verification process for a mobile. By default we
	 * will use the callthrough method, but if that is not supported by the
	 * gateway to the specific country we will use the SMS verification method.
	 */
	public void startCallerIdVerification(String phone, int reason) {

		// We are interested in checking if callthrough support exists for
		// this verification number.

		CommCallback getRatesCb = new CommCallback() {
			// The shared handler runs first, which hides the progress shown before the rates query
			// and toasts any status.
			public void onCommResponse(String reqCode, JSONObject jresp) {
				ActivityHelper.this.onCommResponse(reqCode, jresp);
				
				boolean useCallthrough = false;

				// A nonempty local_did inside rates means callthrough is offered; a missing rates
				// object or empty did leaves useCallthrough false, so the SMS method is used.
				JSONObject jratesResp = (JSONObject) jresp.optJSONObject("rates");
				if (jratesResp != null) {
					String did = jratesResp.optString("local_did");
					if (did != null && did.length() > 0) {
						useCallthrough = true;
					}
				}
				
				ActivityHelper.this.verifyCallthrough = useCallthrough;
				// Case 14 reads verifyCallthrough and verifyReason while building the dialog, so
				// both must be stored before this call. The dialog of an earlier verification is
				// removed, so it is built again for this number and method.
				activity.removeDialog(DIALOG_VERIFY_CALLERID);
				activity.showDialog(DIALOG_VERIFY_CALLERID);
			}

			public void onCommFailure(String reqCode, String errmsg) {
				ActivityHelper.this.onCommFailure(reqCode, errmsg);
			}

			public Activity getUiThreadRunner() {
				return activity;
			}
		};

		// Normalises to international form: "4912345" becomes "+4912345"; an empty string stays
		// empty.
		if (phone.length() > 0 && phone.charAt(0) != '+') {
			phone = '+' + phone;
		}
		// Stored before the query so the verify dialog, built when the reply arrives, shows this
		// number and reason.
		this.phoneToVerify = phone;
		this.verifyReason = reason;
		
		// The progress dialog is hidden again by onCommResponse or onCommFailure through
		// getRatesCb.
		showProgress(true);
		getComm().queryGetRates(phone, "vox:verify", getRatesCb);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
		// Request codes without a case here are ignored.
		switch (requestCode) {
		case ACT_REQ_SETTINGS:
			// Settings may have rewritten stored preferences, so they are reloaded.
			onPrefsChanged();
			break;
			
		case ACT_REQ_SYSTEM_PHONE_CALL:
			// When returning from the direct dial activity we should ask the
			// server if there are any changes (poll).
			if (verificationHasBeenRequested) {
				verificationHasBeenRequested = true;
				pollServer();
			}
			break;
			
		case ACT_REQ_SYSTEM_SMS_INVITE:
			// If the device number activity changes there is a chance that this
			// phone number must be verified
			
			if (!app.getData().hasVerifiedCallerId()) {
				// Starts verification for the device number only while no verified caller ID
				// exists.
				startCallerIdVerificationForThisMobile(VERIFY_REASON_DATA_CALLING);
			}
			break;
		}
	}


	/**
	 * Called through the activity's managed dialogs, so each id is built once until removed;
	 * content that changes per show is set in onPrepareDialog. The phone value is captured here,
	 * which is why verification removes its dialogs before showing them again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		String phone = phoneToVerify;

		switch (id) {
		case DIALOG_PROGRESS:
			// Kept in a field so showProgress can set its message right after showDialog.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;

		case DIALOG_INFO:
			// The title and message here are placeholders; onPrepareDialog replaces them with
			// infoTitle and infoText, and the button only closes the dialog.
			dialog = new AlertDialog.Builder(activity).setTitle(R.string.info_title)
							   .setMessage(R.string.app_name)
							   .setPositiveButton(R.string.info_button,
									   new DialogInterface.OnClickListener() {

								   public void onClick(DialogInterface dialog, int whichButton) {
								   }
							   }).create();
			break;

		case DIALOG_CONFIRM:
			// Placeholders again, replaced by confirmTitle and confirmText; only the yes button
			// acts, no just closes.
			dialog = new AlertDialog.Builder(activity).setTitle(R.string.info_title)
							   .setMessage(R.string.app_name)
							   .setPositiveButton(android.R.string.yes,
									   new DialogInterface.OnClickListener() {

								   public void onClick(DialogInterface dialog, int whichButton) {
									   // It is up to the owning activity to determine what should happen here.
									   onConfirmDialogApproved();
								   }
							   }).setNegativeButton(android.R.string.no, null).create();
			break;

		case DIALOG_CALL_METHOD:
			// Item order defines the indexes used below: 0 is callthrough, 1 is VoIP, matching the
			// mapping in onPrepareDialog.
			String[] items = new String[] {
					mResources.getString(R.string.local_phone_number),
					mResources.getString(R.string.wiFi_or_3G_4G)
					};

			dialog = new AlertDialog.Builder(activity)
				.setTitle(mResources.getString(R.string.connect_calls_using))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				    // Choosing an item stores the call method at once and closes the list.
				    public void onClick(DialogInterface dialog, int item) {
				    	if (item == 0) {
				    		getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
				    	} else if (item == 1) {
				    		getPrefs().setCallMethod(Prefs.CALL_METHOD_VOIP);
				    	}
				    	dialog.cancel();
				    }
				}).create();
			
			
	
			break;
			
		// Text depends on method and reason: callthrough with VERIFY_REASON_MESSAGING gives
		// verify_mobile_info_for_msg, while SMS with any other reason gives
		// verify_smscode_info_for_data_call.
		case DIALOG_VERIFY_CALLERID:
			int messageStringId;
			int smsButtonStringId;
			
			if (verifyCallthrough) {
				messageStringId = (verifyReason == VERIFY_REASON_MESSAGING)
						? R.string.verify_mobile_info_for_msg
						: R.string.verify_mobile_info_for_data_call;
				smsButtonStringId = R.string.verify_mobile_sms_button;
			} else {
				messageStringId = (verifyReason == VERIFY_REASON_MESSAGING) 
						? R.string.verify_smscode_info_for_msg
						: R.string.verify_smscode_info_for_data_call;
				smsButtonStringId = R.string.verify_smscode_sms_button;
			}
			
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(activity)
				.setTitle(R.string.verify_mobile_title)
				.setMessage(String.format(activity.getString(messageStringId), phone));
			
			// The call button exists only when callthrough is available; without it the dialog
			// offers just the SMS route.
			if (verifyCallthrough) {
				builder.setPositiveButton(R.string.verify_mobile_call_button,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								showProgress(true);
								// Asks the server for a callthrough; the reply's
								// action.call_local_did is the number dialed next.
								app.getComm().queryCallthrough(phone, "vox:verify", 
										new CommCallback() {
											public void onCommResponse(String reqCode, JSONObject jresp) {
												ActivityHelper.this.onCommResponse(reqCode, jresp);
												
												JSONObject jaction = jresp.optJSONObject("action");
												// A reply without an action or a number ends here,
												// after the shared handler has already hidden
												// progress and shown any status.
												if (jaction == null) {
													return;
												}
												
												String phone = jaction.optString("call_local_did", null);
												if (phone == null || phone.length() <= 0) {
													return;
												}

												// Set before dialing so that returning from the call
												// under ACT_REQ_SYSTEM_PHONE_CALL triggers a poll.
												verificationHasBeenRequested = true;
												ActivityHelper.this.makePhoneCall(phone);
											}

											public void onCommFailure(String reqCode, String errmsg) {
												ActivityHelper.this.onCommFailure(reqCode, errmsg);
											}

											public Activity getUiThreadRunner() {
												return activity;
											}
										});
							}
						});				
			}
			
			// Always present; its label differs between the callthrough and SMS cases.
			builder.setNegativeButton(smsButtonStringId,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							showProgress(true);
							
							// User asked for the phone to be verified by receiving
							// an SMS with a code.
							
							app.getComm().querySendSmsCode(phone, 
									new CommCallback() {
										public void onCommResponse(String reqCode, JSONObject jresp) {
											ActivityHelper.this.onCommResponse(reqCode, jresp);
											
											// optInt gives 0 when "error" is absent, so a reply
											// without an error field counts as success.
											int err = jresp.optInt("error"); 
											if (err == 0) {
												verificationHasBeenRequested = true;
												// Removed before showing so the code dialog is built
												// again for the current phone number.
												activity.removeDialog(DIALOG_VERIFY_CALLERID_CHECK_SMS);
												activity.showDialog(DIALOG_VERIFY_CALLERID_CHECK_SMS);
											} else {
												// On error the server is still polled and the user
												// told the code could not be sent.
												pollServer();
												showStatus(mResources.getString(R.string.cannot_send_verification_code));
											}
										}
										
										public void onCommFailure(String reqCode, String errmsg) {
											ActivityHelper.this.onCommFailure(reqCode, errmsg);
										}

										public Activity getUiThreadRunner() {
											return activity;
										}
							});
						}
					});
			
			dialog = builder.create();
			
			break;
			
		case DIALOG_VERIFY_CALLERID_CHECK_SMS:
			LayoutInflater factory = LayoutInflater.from(activity);
			
			// The layout supplies the info text and the field where the received code is typed.
			final View textEntryView = factory.inflate(R.layout.verify_check_sms_code, null);
			final TextView smsCodeInfoField = (TextView) textEntryView.findViewById(R.id.sms_code_info);
			final TextView smsCodeField = (TextView) textEntryView.findViewById(R.id.sms_code);
			
			smsCodeInfoField.setText(String.format(
					activity.getString(R.string.verify_check_sms_code_info), 
					phone));
			
			dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.verify_check_sms_code_title)
				.setView(textEntryView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {


							public void onClick(DialogInterface dialog, int whichButton) {
									String code = smsCodeField.getText().toString();
									
									// An empty entry sends nothing; the dialog closes without a
									// request.
									if (!TextUtils.isEmpty(code)) {
										
										showProgress(true);
										
										app.getComm().queryCheckSmsCode(phone, code,
												new CommCallback() {
													public void onCommResponse(String reqCode, JSONObject jresp) {
														ActivityHelper.this.onCommResponse(reqCode, jresp);
														
														int err = jresp.optInt("error"); 
														if (err != 0) {
															// A rejected code opens the code dialog again so the
															// user can retry.
															activity.showDialog(DIALOG_VERIFY_CALLERID_CHECK_SMS);
														} else {
															verificationHasBeenRequested = true;
															// Accepted code: poll the server so the verified
															// state is fetched.
															pollServer();
														}
													}
													
													public void onCommFailure(String reqCode, String errmsg) {
														ActivityHelper.this.onCommFailure(reqCode, errmsg);
													}

													public Activity getUiThreadRunner() {
														return activity;
													}
										}); 
									}
							}
						})
				.setNegativeButton(android.R.string.cancel, null).create();
			
			break;


		case DIALOG_WEBVIEW:
	        // The page itself is loaded in onPrepareDialog, so each show loads the current webUrl.
	        LayoutInflater inflater = activity.getLayoutInflater();
	        View view = inflater.inflate(R.layout.dialog_webview, null, false);

			dialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_menu_gallery)
				.setTitle(R.string.info_title)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int whichButton) {
					   }
				}).setView(view)
				.create();

			final WebView webview = (WebView) view.findViewById(R.id.webview);
			configureWebView(webview);
			break;
		}

		return dialog;
	}

	/**
	 * Fills per-show content into dialogs that onCreateDialog builds only once.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alertDialog = null;
		
		// Cast helper, only needed for some types
		if (dialog instanceof AlertDialog) {
			alertDialog = (AlertDialog)  dialog;
		}
		
		switch (id) {
		case DIALOG_INFO:
			alertDialog.setTitle(infoTitle);
			alertDialog.setMessage(infoText);
			break;

		case DIALOG_CONFIRM:
			alertDialog.setTitle(confirmTitle);
			alertDialog.setMessage(confirmText);
			break;

		case DIALOG_WEBVIEW:
			alertDialog.setTitle(webTitle);

			final WebView webview = (WebView) dialog.findViewById(R.id.webview);
			webview.loadUrl(webUrl);
			break;
			
		case DIALOG_CALL_METHOD:
			// Maps the stored method to a list index: VoIP gives 1, any other value 0, matching
			// the item order in onCreateDialog.
			int mode = getPrefs().getCallMethod();
			if (mode == Prefs.CALL_METHOD_VOIP) {
				mode = 1;
			} else {
				mode = 0;
			}
			alertDialog.getListView().setItemChecked(mode, true);
			break;
			
		}
	}

	private void configureWebView(WebView webview) {
		// Gives the web view focus on touch down or up when it lacks it; returning false leaves
		// the event to the web view's own handling.
		webview.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!view.hasFocus()) {
						view.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Shows a toast, then asks for changes with CommCallback.EMPTY, so the reply is not handled
	 * here.
	 */
	void pollServer() {
		showStatus(activity.getString(R.string.progress_refreshing));
		getComm().queryGetChanges(CommCallback.EMPTY);
	}
	
    void makePhoneCall(String phone) {
		Log.v(TAG, "Make phone call: '" + phone + "'");

		// The number is saved before the call activity starts.
		getPrefs().saveDirectNumber(phone);

		// Make the direct dial and return back here with a result.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		// The result returns to onActivityResult as ACT_REQ_SYSTEM_PHONE_CALL, which polls if
		// verification was requested.
		activity.startActivityForResult(intent, ACT_REQ_SYSTEM_PHONE_CALL);
	}
	
    void onConfirmDialogApproved() {
    	Log.v(TAG, "onConfirmDialogApproved");
    	
    	// Only BaseActivity and BaseTabActivity owners are told; for any other activity the
    	// approval has no effect.
    	if (activity instanceof BaseActivity) {
    		((BaseActivity) activity).onConfirmDialogApproved();
    		
    	} else if (activity instanceof BaseTabActivity) {
    		((BaseTabActivity) activity).onConfirmDialogApproved();
    	}
    }
    
    
	// ===========================================
	// Callbacks from Comm
	// ===========================================

	public Activity getUiThreadRunner() {
		return activity;
	}

	public void onCommFailure(String reqCode, String errmsg) {
		// Progress is hidden first; a null message is only logged.
		showProgress(false);
		Log.v(TAG, "onCommFailure: reg=" + reqCode + " errm=" + errmsg);
		if (errmsg != null) {
			showStatus(errmsg);
		}
	}

	public void onCommResponse(String reqCode, JSONObject jresp) {
		showProgress(false);

		// If the response has a status string we should show that to the user!
		String status = jresp.optString("status", "");
		if (status.length() > 0) {
			showStatus(status);
		}
	}
	
    protected void onPrefsChanged() {
    	getPrefs().reload();
    }
    
	protected boolean validateThisMobileNumber() {
		// Fails when the number is null, has five characters or fewer, or is flagged as new;
		// "12345" fails, "+123456" passes. On failure ThisMobileActivity is opened and false
		// returned.
		boolean newDevicePhoneNumber = app.getPrefs().isNewDevicePhoneNumber();
		String myNumber = getPrefs().getMyNumber();
		boolean result = true;

		// Check if we have a usable device phone number. If not send user
		// to register a number for audio call purpose.

		if (myNumber == null || myNumber.length() <= 5
				|| newDevicePhoneNumber == true) {
			showThisMobileActivity();
			result = false;
		}
		return result;
	}

	// *******************************************************************
	// Utility Methods
	// *******************************************************************

	protected void showAccount() {
		Intent sendIntent = new Intent().setClass(activity, AccountActivity.class);
		activity.startActivityForResult(sendIntent, ACT_REQ_ACCOUNT);
	}

	protected void showTellFriends() {
		Analytics.logEvent("share");
		Intent sendIntent = new Intent().setClass(activity, TellFriendsActivity.class);
		activity.startActivityForResult(sendIntent, ACT_REQ_TELL_FRIENDS);
	}

	protected void showThisMobileActivity() {
		Intent toStart = new Intent().setClass(activity, ThisMobileActivity.class);
		activity.startActivityForResult(toStart, ACT_REQ_THIS_MOBILE);
	}

	protected void showSettings() {
		Intent toStart = new Intent().setClass(activity, SettingsActivity.class);
		activity.startActivityForResult(toStart, ACT_REQ_SETTINGS);
	}

	protected void showHelp() {
		Analytics.logEvent("help");
		Intent toStart = new Intent().setClass(activity, HelpActivity.class);
		activity.startActivityForResult(toStart, ACT_REQ_HELP);
	}
	
	protected void showAddFundsPage() {
		Analytics.logEvent("add_credit");
		String url = "https://www.service.example/m.php?d=login&afterurl=%3Fd%3Daddfunds&login=";
		// The login name is appended URL-encoded as the last query value.
		url += Uri.encode(getPrefs().loadDefaultLoginName());
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(sendIntent);
	}

	protected void showPhoneDialer() {
		// A tel URI without a number opens the dialer empty.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		activity.startActivity(intent);
	}

	protected void showWebDialog(String url, String title) {
		// Stored first so onPrepareDialog loads this URL with this title.
		webTitle = title;
		webUrl = url;
		activity.showDialog(DIALOG_WEBVIEW);
	}

	protected void showProgress(boolean show) {
		// Uses the default progress text.
		showProgress(show, null, 0);
	}
	
	protected void showStatus(String str) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}

	protected void showStatus(int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showInfo(String text) {
		showInfo(activity.getString(R.string.info_title), text);
	}

	protected void showInfo(String title, String text) {
		infoTitle = title;
		infoText = text;
		activity.showDialog(DIALOG_INFO);
	}
	
	protected void showHintDialog(int index) {
		Resources res = activity.getResources();
		// The index picks the same position in three parallel resource arrays; the hint shows only
		// when Prefs reports its mask still pending.
		int[] masks =  res.getIntArray(R.array.hint_dialog_masks);
		
		if (app.getPrefs().haveToShowHintDialog(masks[index])) {
			String[] titles = res.getStringArray(R.array.hint_dialog_titles);
			String[] texts = res.getStringArray(R.array.hint_dialog_texts);
			showInfo(titles[index], texts[index]);
		}
	}
	
	protected void showConfirm(int titleId, int textId) {
		showConfirm(activity.getString(titleId),  activity.getString(textId));
	}
	
	protected void showConfirm(String title, String text) {
		confirmTitle = title;
		confirmText = text;
		activity.showDialog(DIALOG_CONFIRM);
	}
	
	/**
	 * showDialog creates progressDialog on first use, so the field is set before setMessage runs.
	 * Errors while dismissing are caught and printed, so hiding never throws.
	 */
	private void showProgress(boolean show, String text, int progress) {

		if (show) {
			activity.showDialog(DIALOG_PROGRESS);
			progressDialog.setMessage(text != null ? text
					: activity.getString(R.string.default_progress));
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					activity.dismissDialog(DIALOG_PROGRESS);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	/**
	 * Looks the id up inside the given view, or in the activity's layout when view is null; a
	 * missing id or a non-TextView is ignored silently.
	 */
	void setTextViewText(int viewId, final CharSequence str, View view) {
		if (view != null)
			view = view.findViewById(viewId);
		else
			view = activity.findViewById(viewId);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(str);
		}
	}

	void setTextViewText(int viewId, final CharSequence str) {
		setTextViewText(viewId, str, null);
	}

	/**
	 * Same lookup as the CharSequence overload, for String text.
	 */
	void setTextViewText(int viewId, final String str, View view) {
		if (view != null)
			view = view.findViewById(viewId);
		else
			view = activity.findViewById(viewId);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(str);
		}
	}

	void setTextViewText(int viewId, final String str) {
		setTextViewText(viewId, str, null);
	}

	/**
	 * Same lookup, setting text from a string resource id.
	 */
	void setTextViewText(int viewId, int resId, View view) {
		if (view != null)
			view = view.findViewById(viewId);
		else
			view = activity.findViewById(viewId);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(resId);
		}
	}

	void setTextViewText(int viewId, int resId) {
		setTextViewText(viewId, resId, null);
	}
	
	public App getApp() {
		return app;
	}
	
	protected Prefs getPrefs() {
		return app.getPrefs();
	}
	
	protected Comm getComm() {
		return app.getComm();
	}
}
