/*
 * Runs a dialer screen whose dial pad or keyboard builds a destination: a phone number, or a VoIP
 * address made of a type prefix plus the text in the field. Each edit is debounced and then
 * triggers a rates query through getComm(); onCommResponse fills the rate labels, the destination
 * name and the credit display. A call goes one of three ways: callthrough (a server query, then a
 * local phone call to the number it returns), VoIP (through the parent UserActivity), or callback
 * (a server query from this phone's number or another number chosen in a dialog). getDest() joins
 * destPrefix and the field text, and every query and call path reads it. On each resume, prepare()
 * takes any destination handed over in app.destForDialer and may start a call at once.
 */
package com.tornetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

public class DialerActivity extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Indexes into the parallel resource arrays dialer_dest_types and dialer_dest_prefixes;
	 * setDest falls back to DIALER_DEST_TYPE_SKYPE when a prefix matches no entry.
	 */
	private static final int DIALER_DEST_TYPE_PHONE = 0;
	private static final int DIALER_DEST_TYPE_GTALK = 1;
	private static final int DIALER_DEST_TYPE_SIP = 2;
	private static final int DIALER_DEST_TYPE_SKYPE = 3;
	private static final String TAG = "Dialer";

	/**
	 * Dialog id that this class handles itself in onCreateDialog and onPrepareDialog; ids it does
	 * not handle are passed to the base class.
	 */
	private static final int DIALOG_CALLBACK_OTHER = 100;

	private EditText destPhone;
	private Button destType;
	/**
	 * Together with rateInfoStamp this debounces rate queries: each edit records the time and
	 * posts this runnable 300 ms later, and the runnable calls checkRates only if at least 200 ms
	 * have passed since the latest edit.
	 */
	private Runnable rateInfoUpdater;
	private long rateInfoStamp;
	private SharedPreferences sharedPrefs;
	/**
	 * Prefix of the selected destination type, taken from dialer_dest_prefixes; it starts empty
	 * and getDestHint treats empty as the phone type.
	 */
	private String destPrefix = "";
	/**
	 * Destination seen by the last checkRates call, so re-posted runnables do not query again for
	 * unchanged text.
	 */
	private String prevDest = "";
	/**
	 * Destination received through app.destForDialer; doCallDirect prefers it over the field's
	 * contents.
	 */
	private String savedDest = "";
	/**
	 * Set by parseRateSms; the SMS button opens the chat only while smsMaxMessages is above zero.
	 */
	private int smsMaxMessages = 0;
	private double smsRate = 0.0;
	private boolean pushMsgAvailable = false;

	private TextView otherRate;
	/**
	 * Last other-origin number whose callback rate was queried; clearing it forces
	 * checkOtherOrigRate to query again.
	 */
	private String prevOtherOrigPhone = "";
	private TextView otherOrig;
	/**
	 * Same 300 ms post / 200 ms gate debounce as rateInfoUpdater, applied to the other-origin
	 * field in the callback dialog.
	 */
	private long otherOrigInfoStamp;
	private Runnable otherOrigInfoUpdater;
	private TextView thisOrig;
	private TextView thisRate;
	private RadioButton radioCallback1;
	private RadioButton radioCallback2;

	/**
	 * Filled by parseRateCallbackThis and shown in the callback dialog by onPrepareDialog, not on
	 * the main screen.
	 */
	String callbackThisRateMsg = "";
	/**
	 * Set by parseRateVoipCall and read only by the SMS button to choose which error message to
	 * show.
	 */
	String voipCallRateMsg = "";
	String directCallNumber = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialer2);

		destType = (Button) findViewById(R.id.dialpad_dest_type);
		destType.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_DIALER_DEST_TYPES);
			}
		});
		destPhone = (EditText) findViewById(R.id.dialpad_dest_phone);
		// In phone mode the field cannot be edited, so digits come only from the dial pad;
		// setDestType enables editing for VoIP types.
		destPhone.setCursorVisible(false);
		destPhone.setEnabled(false);

		destPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean onfocus) {
				if (!onfocus) {
					hideVirtualKeyboard();
				}
			}
		});
		rateInfoUpdater = new Runnable() {
			@Override
			public void run() {
				long stamp = System.currentTimeMillis();
				// Example: edits at t=0 and t=150 post runnables for t=300 and t=450; at t=300 the
				// gate is 150+200=350, so the first is skipped and only the second runs
				// checkRates.
				if (stamp >= rateInfoStamp + 200) {
					checkRates();
				}
			}
		};

		destPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable e) {
				rateInfoStamp = System.currentTimeMillis();
				destPhone.postDelayed(rateInfoUpdater, 300);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		populateDialpadKeys();

		findViewById(R.id.dialpad_sms).setOnClickListener(this);
		findViewById(R.id.dialpad_call).setOnClickListener(this);
		findViewById(R.id.dialpad_call).setOnLongClickListener(this);
		findViewById(R.id.dialpad_call_mode).setOnClickListener(this);
		findViewById(R.id.dialpad_more).setOnClickListener(this);
		findViewById(R.id.dialpad_erase).setOnClickListener(this);
		findViewById(R.id.dialpad_erase).setOnLongClickListener(this);

		findViewById(R.id.dialpad_credits).setOnClickListener(this);

		// Starts in phone mode through setDest; parseRates(null) fills the labels before any
		// server reply arrives.
		setDest(""); //$NON-NLS-1$
		parseRates(null);
		uiUpdateCallMethod();

		// Keeps the call-mode icon in step with the "callMethod" preference; onDestroy removes
		// this listener.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Runs on every resume and uses app.destForDialer at most once. A non-empty destination that
	 * differs from the current one is shown, and its rates are reset. With login details stored,
	 * it then either places a call right away or validates this phone's number.
	 */
	void prepare() {
		Log.v(TAG, "Dialer.prepare()");

		Prefs p = getPrefs();

		// Clears the other-origin cache so the callback dialog queries its rate again.
		prevOtherOrigPhone = "";

		String newDest = ""; //$NON-NLS-1$
		if (app.destForDialer != null)
			newDest = app.destForDialer;
		// Cleared at once so the same hand-off is not replayed on the next resume.
		app.destForDialer = null;
		
		Log.v(TAG, "onNewIntent newDest=" + newDest);

		if (newDest.length() != 0 && !newDest.equals(getDest())) {
			savedDest = newDest;
			hideVirtualKeyboard();
			setDest(newDest);
			parseRates(null);

			if (p.hasLoginDetails()) {
				uiUpdateCredits();
				// Auto-call needs a destination longer than 3 characters (prefix and '+'
				// included), no international roaming, and the auto-call preference turned on.
				if (getDest().length() > 3 && !p.isIntlRoaming()
						&& p.isAthomeAutoCall())
					doCall();
				else
					helper.validateThisMobileNumber();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		helper.showHintDialog(HINT_DIALOG_DIALER_CALL_METHODS);
	}

	@Override
	public void onResume() {
		super.onResume();
		prepare();
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Reads the label and prefix at the same index of the two arrays, and acts only when the
	 * prefix changes, so picking the current type again leaves the field alone. Phone mode uses
	 * phone input with editing off and the keyboard hidden; the other types use editable
	 * email-style text. The info line then falls back to the hint.
	 */
	private void setDestType(int destTypeIdx) {
		String text = getResources().getStringArray(R.array.dialer_dest_types)[destTypeIdx];
		String prefix = getResources().getStringArray(
				R.array.dialer_dest_prefixes)[destTypeIdx];

		if (!prefix.equals(destPrefix)) {
			destType.setText(text);
			destPrefix = prefix;

			if (destTypeIdx == DIALER_DEST_TYPE_PHONE) {
				destPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				destPhone.setCursorVisible(false);
				destPhone.setEnabled(false);
				hideVirtualKeyboard();
			} else {
				destPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				destPhone.setCursorVisible(true);
				destPhone.setEnabled(true);
			}

			parseDestName(null);
		}
	}

	/**
	 * Splits a full destination into type and field text. For a VoIP destination the first four
	 * characters are the prefix and the trimmed rest is the value. Any other input switches to
	 * phone mode and is shown as '+' plus the normalized number. setDestType runs before setText,
	 * so the input settings are in place when the text change fires the watcher and schedules a
	 * rate check.
	 */
	protected void setDest(String d) {

		String value;

		if (Utils.isVoipDestination(d)) {
			String prefix = d.substring(0, 4);
			value = d.substring(4).trim();
			int prefixIdx = DIALER_DEST_TYPE_SKYPE;
			String[] prefixes = getResources().getStringArray(
					R.array.dialer_dest_prefixes);
			for (int i = 0; i < prefixes.length; i++) {
				if (prefix.equals(prefixes[i])) {
					prefixIdx = i;
					break;
				}
			}
			setDestType(prefixIdx);
		} else {
			setDestType(DIALER_DEST_TYPE_PHONE);
			value = '+' + getPrefs().normalizePhoneNumber(d);
		}

		destPhone.setText(value);
		destPhone.setSelection(value.length());
	}

	/**
	 * Full destination used for rate queries, calls and chat: the current prefix followed by the
	 * field text.
	 */
	protected String getDest() {
		return destPrefix + destPhone.getText().toString();
	}

	/**
	 * Phone hint when no prefix is set; otherwise the VoIP hint, which includes the type label
	 * shown on the button.
	 */
	private String getDestHint() {
		if (destPrefix.length() == 0)
			return getString(R.string.dest_hint_phone);
		return getString(R.string.dest_hint_voip, destType.getText());
	}

	/**
	 * With the managed-dialog API each id is built once and reused, so views captured here into
	 * fields stay valid for later showings, which onPrepareDialog refreshes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case DIALOG_DIALER_DEST_TYPES: // Dialog for selecting destination type
			// Choosing a type passes only its prefix to setDest, which switches the type and sets
			// the field text.
			d = new AlertDialog.Builder(this).setItems(
					R.array.dialer_dest_types, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							String prefix = getResources().getStringArray(
									R.array.dialer_dest_prefixes)[item];
							setDest(prefix);
						}
					}).create();
			break;

		case DIALOG_DIALER_MORE: // Dialog for selecting "connect using": phone, wifi or callback
			// Item order decides the action: 0 callthrough, 1 VoIP, 2 callback dialog. The first
			// two also store the choice as the call method, so doCall uses it next time.
			String[] items = new String[] {
					getString(R.string.local_phone_number),
					getString(R.string.wiFi_or_3G_4G),
					getString(R.string.callback_) };
			d = new AlertDialog.Builder(this).setTitle(
					getString(R.string.connect_using)).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								getPrefs().setCallMethod(
										Prefs.CALL_METHOD_CALLTHROUGH);
								doCallthrough();
							} else if (item == 1) {
								getPrefs().setCallMethod(
										Prefs.CALL_METHOD_VOIP);
								doVoipCall();
							} else if (item == 2) {
								showDialog(DIALOG_CALLBACK_OTHER);
							}
						}
					}).create();
			break;

		case DIALOG_CALLBACK_OTHER:
			View view = factory.inflate(R.layout.callback_other, null);
			// These fields stay null until this dialog is first built; that is why
			// checkOtherOrigRate and parseRateCallbackOther test for null.
			otherOrig = (TextView) view.findViewById(R.id.callback_orig);
			otherRate = (TextView) view.findViewById(R.id.callback_orig_rate);
			thisOrig = (TextView) view.findViewById(R.id.callback_this);
			thisRate = (TextView) view.findViewById(R.id.callback_this_rate);

			radioCallback1 = (RadioButton) view
					.findViewById(R.id.setup_callback1);
			// Option 1 calls back this phone, so the other-number field stops taking focus; option
			// 2 makes the field focusable and focuses it.
			radioCallback1
					.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								otherOrig.setFocusable(false);
								otherOrig.setFocusableInTouchMode(false);
							}
						}
					});

			radioCallback2 = (RadioButton) view
					.findViewById(R.id.setup_callback2);
			radioCallback2
					.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								otherOrig.setFocusable(true);
								otherOrig.setFocusableInTouchMode(true);
								otherOrig.requestFocus();
							}
						}
					});

			otherOrigInfoUpdater = new Runnable() {
				@Override
				public void run() {
					long stamp = System.currentTimeMillis();
					if (stamp >= otherOrigInfoStamp + 200) {
						checkOtherOrigRate();
					}
				}
			};

			// The saved other number is filled in before the watcher is added, so the prefill does
			// not schedule a check; onPrepareDialog runs checkOtherOrigRate directly instead.
			otherOrig.setText("+" + getPrefs().loadOtherOrig()); //$NON-NLS-1$
			otherOrig.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable e) {
					otherOrigInfoStamp = System.currentTimeMillis();
					otherOrig.postDelayed(otherOrigInfoUpdater, 300);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			// Tapping the other-number field selects option 2.
			otherOrig.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					radioCallback2.setChecked(true);
				}
			});

			d = new AlertDialog.Builder(this)
					.setTitle(R.string.callback)
					.setView(view)
					.setPositiveButton(R.string.callback,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Option 1 runs the normal callback to this phone. Option 2
									// normalizes the typed number, saves it for the next prefill,
									// and asks for a callback from that number to the current
									// destination.
									if (radioCallback1.isChecked()) {

										doCallback();

									} else if (radioCallback2.isChecked()) {
										String origOther = otherOrig.getText()
												.toString();
										origOther = getPrefs()
												.normalizePhoneNumber(
														origOther);
										getPrefs().saveOtherOrig(origOther);
										Analytics.logEvent("callback_other"); //$NON-NLS-1$
										helper.showProgress(true);
										getComm()
												.queryCallback(origOther,
														getDest(),
														DialerActivity.this);
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
		case DIALOG_CALLBACK_OTHER:
			thisOrig.setText("+" + getPrefs().getMyNumber()); //$NON-NLS-1$
			thisRate.setText(callbackThisRateMsg);
			checkOtherOrigRate();
			if (isRoamingAndDisabled()) {
				radioCallback1.setEnabled(false);
				radioCallback2.setChecked(true);
			} else {
				radioCallback1.setEnabled(true);
				radioCallback1.setChecked(true);
			}
			break;
		default:
			super.onPrepareDialog(id, d);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.menu_settings)
				.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(Menu.NONE, MENU_HELP, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		// Returns true for every item, including ids that are not handled.
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			helper.showSettings();
			break;
		case MENU_HELP:
			helper.showHelp();
			break;
		}
		return true;
	}

	@Override
	public void onCommResponse(String req, JSONObject json) {
		super.onCommResponse(req, json);
		uiUpdateCredits();

		JSONObject action = json.optJSONObject("action"); //$NON-NLS-1$
		if (action != null && req == "callthrough") { //$NON-NLS-1$
			String phone = action.optString("call_local_did", null);
			if (phone != null && phone.length() > 0) {
				helper.makePhoneCall(phone);
				return;
			}
		}

		JSONObject rates = json.optJSONObject("rates"); //$NON-NLS-1$
		parseRates(rates);
		parseDestName(rates);
	}

	/**
	 * org.json's optString returns "" for a missing key, so the length check covers both a missing
	 * dest_name and a missing rates object.
	 */
	private void parseDestName(JSONObject rates) {
		String s = (rates == null) ? null : rates.optString("dest_name"); //$NON-NLS-1$
		if (s == null || s.length() == 0)
			s = getDestHint();
		helper.setTextViewText(R.id.dialpad_dest_info, s);
	}

	/**
	 * Updates every main-screen rate at once; the callback-other rate is updated separately, by
	 * its own query in checkOtherOrigRate.
	 */
	private void parseRates(JSONObject rates) {
		parseRateCallthrough(rates);
		parseRateVoipCall(rates);
		parseRateCallbackThis(rates);
		parseRateSms(rates);
	}

	/**
	 * Shows "not available" when roaming is blocked; otherwise shows the formatted price from the
	 * "local" entry.
	 */
	private void parseRateCallthrough(JSONObject rates) {
		directCallNumber = null;

		int maxdur = Data.getRatesMaxdur(rates, "local");
		double rate = Data.getRatesRate(rates, "local");

		if (isRoamingAndDisabled())
			helper.setTextViewText(R.id.dialpad_local_rate,
					R.string.not_available_short);
		else if (!TextUtils.isEmpty(directCallNumber))
			helper.setTextViewText(R.id.dialpad_local_rate,
					R.string.dialer_direct_call);
		else {
			String s = formatPrice(R.string.format_call_rate, rate, maxdur);
			helper.setTextViewText(R.id.dialpad_local_rate, s);
		}
	}

	private void parseRateCallbackThis(JSONObject rates) {
		int maxdur = Data.getRatesMaxdur(rates, "callback");
		double rate = Data.getRatesRate(rates, "callback");
		if (isRoamingAndDisabled())
			callbackThisRateMsg = getString(R.string.not_available_short);
		else
			callbackThisRateMsg = formatPrice(
					R.string.format_call_rate_long, rate, maxdur);
	}

	/**
	 * Does nothing until the callback dialog has been built and otherRate exists.
	 */
	private void parseRateCallbackOther(JSONObject rates) {
		int maxdur = Data.getRatesMaxdur(rates, "callback");
		double rate = Data.getRatesRate(rates, "callback");
		if (otherRate != null)
			otherRate.setText(formatPrice(R.string.format_call_rate_long,
					rate, maxdur));
	}

	/**
	 * Uses the same "local" entry as callthrough; the result only feeds the SMS button's choice of
	 * message.
	 */
	private void parseRateVoipCall(JSONObject rates) {
		int maxdur = Data.getRatesMaxdur(rates, "local");
		double rate = Data.getRatesRate(rates, "local");
		voipCallRateMsg = formatPrice(R.string.format_call_rate, rate, maxdur);
	}

	/**
	 * The "sms" maxdur is used as the maximum message count. A non-zero "msg" maxdur means push
	 * messages are available, and the label then reads free instead of a price.
	 */
	private void parseRateSms(JSONObject rates) {
		int maxdur = Data.getRatesMaxdur(rates, "sms"); //$NON-NLS-1$
		double rate = Data.getRatesRate(rates, "sms"); //$NON-NLS-1$

		smsMaxMessages = maxdur;
		smsRate = rate;

		int msgdur = Data.getRatesMaxdur(rates, "msg"); //$NON-NLS-1$
		pushMsgAvailable = (msgdur != 0);
		if (pushMsgAvailable) {
			helper.setTextViewText(R.id.dialpad_sms_rate, R.string.price_free);
		} else {
			String s = formatPrice(R.string.format_sms_rate, rate, maxdur);
			helper.setTextViewText(R.id.dialpad_sms_rate, s);
		}
	}

	/**
	 * Returns an empty string when rate and maxdur are both zero; maxdur is used only for that
	 * test. Otherwise the rate is shown in cents: rate 0.025 is passed as 2.5 together with the
	 * cent sign.
	 */
	private String formatPrice(int formatStringId, double rate, int maxdur) {
		String s;
		if (rate == 0.0 && maxdur == 0) {
			s = ""; //$NON-NLS-1$
		} else {
			String formatString = getString(formatStringId);
			s = String.format(formatString, rate * 100, "\u00A2"); //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Uses destPhone's window token, which also covers the other views in this activity's window.
	 */
	private void hideVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(destPhone.getWindowToken(), 0);
	}

	private boolean isRoamingAndDisabled() {
		return getPrefs().isIntlRoaming()
				&& !getPrefs().isAllowUseWhenRoaming();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Action

	private void doCall() {
		// Dispatches on the stored call method; a value matching none of the three does nothing.
		int mode = getPrefs().getCallMethod();
		if (mode == Prefs.CALL_METHOD_VOIP)
			doVoipCall();
		else if (mode == Prefs.CALL_METHOD_CALLTHROUGH)
			doCallthrough();
		else if (mode == Prefs.CALL_METHOD_CALLBACK)
			showDialog(DIALOG_CALLBACK_OTHER);
	}

	/**
	 * Only works when this activity is hosted inside a UserActivity; otherwise nothing happens.
	 */
	private void doVoipCall() {
		Activity pa = getParent();
		if (pa instanceof UserActivity) {
			UserActivity ua = (UserActivity) pa;
			String d = getDest();
			ua.makeSipCall(d);
		}
	}

	/**
	 * Prefers the handed-over destination, then closes this screen after starting the phone call.
	 */
	private void doCallDirect() {
		String s = (savedDest.length() > 0) ? savedDest : getDest();
		helper.makePhoneCall(s);
		finish();
	}

	private void doCallback() {
		Analytics.logEvent("callback"); //$NON-NLS-1$
		if (isRoamingAndDisabled())
			helper.showStatus(getString(R.string.not_allowed_when_roaming));
		else if (helper.validateThisMobileNumber()) {
			helper.showProgress(true);
			getComm().queryCallback(getPrefs().getMyNumber(), getDest(), this);
		}
	}

	/**
	 * Fewer than 5 characters counts as empty, e.g. "+123"; "+1234" goes ahead to the number check
	 * and the server query.
	 */
	private void doCallthrough() {
		Analytics.logEvent("callthrough"); //$NON-NLS-1$
		if (isRoamingAndDisabled()) {
			helper.showStatus(R.string.not_allowed_when_roaming);
		} else {
			String d = getDest();
			if (d.length() < 5)
				helper.showStatus(R.string.dialer_empty_number);
			else if (helper.validateThisMobileNumber()) {
				helper.showProgress(true);
				getComm().queryCallthrough(getPrefs().getMyNumber(), d, this);
			}
		}
	}

	/**
	 * Unparsable or missing credit shows as 0. USD gets its own format; other currencies are
	 * prefixed as-is, e.g. currency "EUR" with credit "3.5" gives "EUR 3.50".
	 */
	void uiUpdateCredits() {
		JSONObject account = app.getData().jsonAccount;
		String currency = account.optString("currency"); //$NON-NLS-1$
		String credit = account.optString("credit"); //$NON-NLS-1$
		float creditValue = 0;
		try {
			creditValue = Float.parseFloat(credit);
		} catch (Exception e) {
			// noop
		}

		String formatString;
		if ("USD".equals(currency)) //$NON-NLS-1$
			formatString = "US $%1$1.2f"; //$NON-NLS-1$
		else
			formatString = currency + " %1$1.2f"; //$NON-NLS-1$
		credit = String.format(formatString, creditValue);
		helper.setTextViewText(R.id.dialpad_credits_value, credit);
	}

	/**
	 * Only VoIP gets the wifi icon; callthrough and callback both show the local icon.
	 */
	private void uiUpdateCallMethod() {
		int mode = getPrefs().getCallMethod();
		ImageView im = (ImageView) findViewById(R.id.dialpad_call_mode);
		int imageId = R.drawable.ic_call_local;
		if (mode == Prefs.CALL_METHOD_VOIP)
			imageId = R.drawable.ic_call_wifi;
		im.setImageResource(imageId);
	}

	/**
	 * Clears the other-origin cache and its label, then queries rates again for the current
	 * destination.
	 */
	private void reloadRates() {
		prevOtherOrigPhone = "";
		if (otherRate != null)
			otherRate.setText(R.string.callback_orig_tips);
		getComm().queryGetRates(getPrefs().getMyNumber(), getDest(), this);
	}

	/**
	 * Queries rates only when the destination changed and has at least 7 characters. Below that
	 * length the labels are reset only on the way down from 7 or more. Example: "+123456" queries;
	 * going to "+12345" resets the labels once, and further deletions do not. prevDest is updated
	 * in both cases.
	 */
	protected void checkRates() {
		String d = getDest();
		if (!prevDest.equals(d)) {
			if (d.length() < 7) {
				if (prevDest.length() >= 7) {
					parseDestName(null);
					parseRates(null);
				}
			} else {
				getComm()
						.queryGetRates(getPrefs().getMyNumber(), d, this);
			}
			prevDest = d;
		}
	}

	/**
	 * Mirrors checkRates for the callback dialog, but uses the typed number as the origin. The
	 * reply goes to its own callback that updates only otherRate, and failures are ignored. The
	 * label shows the tips text while a query is pending.
	 */
	protected void checkOtherOrigRate() {
		if (otherOrig != null) {
			String orig2 = otherOrig.getText().toString();
			if (orig2.length() < 7) {
				if (prevOtherOrigPhone.length() >= 7) {
					prevOtherOrigPhone = "";
					otherRate.setText(R.string.callback_orig_tips);
				}
			} else {
				String cmp = orig2;
				if (!cmp.equals(prevOtherOrigPhone)) {
					prevOtherOrigPhone = cmp;
					otherRate.setText(R.string.callback_orig_tips);
					String tmpOrig = getPrefs().normalizePhoneNumber(orig2);
					getComm()
							.queryGetRates(tmpOrig, getDest(), new CommCallback() {
								@Override
								public Activity getUiThreadRunner() {
									return DialerActivity.this;
								}

								@Override
								public void onCommResponse(String req,
										JSONObject json) {
									parseRateCallbackOther(json
											.optJSONObject("rates")); //$NON-NLS-1$
								}

								@Override
								public void onCommFailure(String req,
										String errorMsg) {
									// noop
								}
							});
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// UI events

	@Override
	public void onClick(View v) {

		// Digit keys append, and erase removes one character. Call and more both need at least 5
		// characters. SMS opens the chat when messages are allowed; otherwise a non-trivial VoIP
		// rate text (rates known) leads to the invalid-destination message, and without it to the
		// empty-number message.
		switch (v.getId()) {
		case R.id.dialpad_1:
			dialpadDigit('1');
			break;
		case R.id.dialpad_2:
			dialpadDigit('2');
			break;
		case R.id.dialpad_3:
			dialpadDigit('3');
			break;
		case R.id.dialpad_4:
			dialpadDigit('4');
			break;
		case R.id.dialpad_5:
			dialpadDigit('5');
			break;
		case R.id.dialpad_6:
			dialpadDigit('6');
			break;
		case R.id.dialpad_7:
			dialpadDigit('7');
			break;
		case R.id.dialpad_8:
			dialpadDigit('8');
			break;
		case R.id.dialpad_9:
			dialpadDigit('9');
			break;
		case R.id.dialpad_0:
			dialpadDigit('0');
			break;
		case R.id.dialpad_erase:
			dialpadErase(false);
			break;
		case R.id.dialpad_more:
		case R.id.dialpad_call:
			String d = getDest();
			if (d.length() < 5) {
				helper.showStatus(R.string.dialer_empty_number);
			} else {
				if (v.getId() == R.id.dialpad_more)
					showDialog(DIALOG_DIALER_MORE);
				else
					doCall();
			}
			break;

		case R.id.dialpad_call_mode:
			showDialog(DIALOG_CALL_METHOD);
			break;
		case R.id.dialpad_sms:
			if (smsMaxMessages > 0)
				app.showChat(getParent(), getDest(), smsRate, smsMaxMessages,
						pushMsgAvailable);
			else {
				int msgId = R.string.dialer_empty_number;
				if (!TextUtils.isEmpty(voipCallRateMsg)
						&& voipCallRateMsg.length() >= 2)
					msgId = R.string.chat_invalid_destination;
				helper.showStatus(msgId);
			}
			break;
		case R.id.dialpad_credits:
			helper.showAddFundsPage();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean handled = true;
		switch (v.getId()) {
		case R.id.dialpad_0:
			dialpadDigit('+');
			break;
		case R.id.dialpad_erase:
			dialpadErase(true);
			break;
		case R.id.dialpad_call:
			showDialog(DIALOG_CALL_METHOD);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * A '+' resets the field through dialpadErase(true); a digit typed into an empty field gets
	 * '+' in front, so '5' gives "+5". The cursor is kept at the end.
	 */
	private void dialpadDigit(char c) {
		if (c == '+') {
			dialpadErase(true);
		} else {
			String t = destPhone.getText().toString();
			if (t.length() == 0)
				t = "+"; //$NON-NLS-1$
			t += c;
			destPhone.setText(t);
			destPhone.setSelection(t.length());
		}
	}

	/**
	 * A full erase leaves "+". A single erase on "+" leaves "", and the next digit puts the '+'
	 * back; on an empty field a single erase does nothing.
	 */
	private void dialpadErase(boolean complete) {
		String t = destPhone.getText().toString();
		if (complete) {
			destPhone.setText("+"); //$NON-NLS-1$
			destPhone.setSelection(1);
		} else if (t.length() > 0) {
			t = t.substring(0, t.length() - 1);
			destPhone.setText(t);
			destPhone.setSelection(t.length());
		}
	}

	/**
	 * The three arrays match by index. Each key view holds key_digit and key_dtmf children, and
	 * clicks and long clicks on it go to this activity's onClick and onLongClick.
	 */
	private void populateDialpadKeys() {
		int[] dialpadId = new int[] { R.id.dialpad_0, R.id.dialpad_1,
				R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4, R.id.dialpad_5,
				R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9 };
		char[] dialpadDigit = new char[] { '0', '1', '2', '3', '4', '5', '6',
				'7', '8', '9' };
		String[] dialpadDtmf = new String[] { "+", "", "ABC", "DEF", "GHI",
				"JKL", "MNO", "PQRS", "TUV", "WXYZ" };

		for (int i = 0; i < dialpadId.length; i++) {
			View v = findViewById(dialpadId[i]);
			TextView tv = (TextView) v.findViewById(R.id.key_digit);
			tv.setText(String.valueOf(dialpadDigit[i]));
			tv = (TextView) v.findViewById(R.id.key_dtmf);
			tv.setText(dialpadDtmf[i]);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sprefs, String key) {
		if ("callMethod".equals(key)) //$NON-NLS-1$
			uiUpdateCallMethod();
	}

}
