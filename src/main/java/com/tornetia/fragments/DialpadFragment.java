/*
 * Runs a dial pad screen where the user builds a destination, sees its call and SMS rates, and
 * starts a call or chat. Digit keys insert at the cursor, and the field's text watcher normalizes
 * text that grows by more than four characters at once. The watcher also schedules a delayed rate
 * lookup, which uses the rate cache or queries the server. Rate JSON, whether cached, from the
 * server or null, always goes through parseRates, which fills the rate labels and the SMS fields
 * that the click handlers read. setDest and setDestType keep destPrefix, the input mode and
 * destDigitsCount consistent, and they need destPhone and dialer from onCreateView to exist first.
 */
package com.tornetia.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.tornetia.Comm;
import com.tornetia.Data;
import com.tornetia.Dialer;
import com.tornetia.DialpadInputEditText;
import com.tornetia.R;
import com.tornetia.Rate;
import com.tornetia.activities.BaseFragmentActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.RateManager;
import com.tornetia.util.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is the click, long-click and touch listener of every digit key, and it watches
 * shared preferences only between onStart and onStop.
 */
public class DialpadFragment extends BaseFragment implements View.OnClickListener,
		View.OnTouchListener, View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "Dialpad";
	/**
	 * Matched in onRequestPermissionsResult so that only the call permission request resumes
	 * dialing.
	 */
	private static final int CALL_PERMS_REQUEST_CODE = 1;

	// Shared keys
	private static final String EXTRA_DIGITS_COUNT = "digits_count";

	/**
	 * Types are indexes into R.array.dialer_dest_prefixes, and setDestType reads the prefix at
	 * that index.
	 */
	private static final int DIALER_DEST_TYPE_PHONE = 0;
	/**
	 * Fallback type that setDest uses when a VoIP destination's prefix matches no entry in the
	 * prefix array.
	 */
	private static final int DIALER_DEST_TYPE_SKYPE = 3;

	/**
	 * Length of the field text at the last change; the text watcher compares it with the new
	 * length to detect a multi-character jump such as a paste.
	 */
	private int destDigitsCount;
	/**
	 * An empty value makes getDest add '+' and makes checkRates strip the first character to build
	 * the cache key.
	 */
	private String destPrefix = "";
	private Runnable rateInfoUpdater;
	/**
	 * Earliest time at which the posted rateInfoUpdater may run checkRates; each edit pushes it
	 * forward.
	 */
	private long rateInfoStamp;
	private DialpadInputEditText destPhone;
	private String directCallNumber = null;
	/**
	 * Cache key of the last rate lookup; onCommFailure uses it to remove a pending marker.
	 */
	private String prevDest = "";
	/**
	 * Formatted local rate; the SMS button uses it only to choose which error status to show.
	 */
	private String voipCallRateMsg = "";
	/**
	 * Filled by parseRateSms from the rates' sms entry; a value of 0 keeps the SMS button from
	 * opening a chat.
	 */
	private int smsMaxMessages = 0;
	private double smsRate = 0;
	private boolean pushMsgAvailable = false;
	/**
	 * Where the finger went down on a key; onTouch hides the ripple on release if the finger moved
	 * more than 20 px from it.
	 */
	private float mPressedDigitInitialX;
	private float mPressedDigitInitialY;
	/**
	 * A single ripple view that onTouch moves over whichever key is pressed.
	 */
	View mButtonBg;
	RelativeLayout mKeypadLayout;
	/**
	 * Top of the keys table, measured once on the first touch; 0 means it has not been measured
	 * yet.
	 */
	private int mRippleTopShift;
	/**
	 * Root of the inflated layout; the field's touch listener also reads the erase button from it.
	 */
	View view = null;
	private AppBarLayout mAppBar;
	View.OnClickListener mGetMinutesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			helper.showAddCredit();
		}
	};

	public static DialpadFragment newInstance() {
		return new DialpadFragment();

	}
	
	
	
	/**
	 * Picks the layout from tablet and orientation, wires the field and buttons, and then calls
	 * setDest("") and parseRates(null), so the view starts in phone mode with rates filled from no
	 * data.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		if (Utils.isTablet(getActivity())) {
			if (Utils.isLandscapeMode(getActivity())) {
				 view = inflater.inflate(R.layout.dialer2_landscape, null);
			} else {
				 view = inflater.inflate(R.layout.dialer2tablet, null);
			}
		} else {
			view = inflater.inflate(R.layout.dialer2, null);
		}

		if (savedInstanceState != null) {
			destDigitsCount = savedInstanceState.getInt(EXTRA_DIGITS_COUNT);
		}
		// Created before any path can reach dial(), which uses it.
		dialer = new Dialer(this);

		destPhone = (DialpadInputEditText) view.findViewById(R.id.dialpad_dest_phone);
		destPhone.setActivity(getActivity());
		// Focuses the field and passes the event to it so the cursor moves on a tap, then hides
		// the soft keyboard so that text enters through the keypad.
		destPhone.setOnTouchListener(new View.OnTouchListener() {


			public boolean onTouch(View v, MotionEvent event) {
				view.findViewById(R.id.dialpad_erase).setFocusableInTouchMode(false);
				final boolean ret;
				destPhone.requestFocus();
				ret = destPhone.onTouchEvent(event);
				Utils.hideVirtualKeyboard(destPhone, getActivity());
				return ret;
			}
		});
		// Runs only if no later edit pushed rateInfoStamp forward. Example: edits at 0 ms and 300
		// ms post runs at 700 ms and 1000 ms. The stamp is then 800, so the first run skips and
		// the second one checks rates.
		rateInfoUpdater = new Runnable() {
			@Override
			public void run() {
				if (System.currentTimeMillis() > rateInfoStamp) {
					checkRates();
				}
			}
		};

		destPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence chars, int start,
					int before, int count) {

				String num = chars.toString();
				// Deletions give a negative difference and normal key presses give +1, so only
				// jumps of more than four characters are normalized. For example, pasting "+1 555
				// 123 4567" into an empty field loses its '+' and is normalized.
				if (num.length() - destDigitsCount > 4) {
					String number;
					// strip all non digit symbols (timers etc) and insert spaces
					if (num.contains("+")) {
						// Removing all plus (+) chars
						num = num.replace("+", "");
					}
					number = getPrefs().normalizePhoneNumber(num);
					// The count is updated before setText, so the nested onTextChanged that
					// setText fires sees only a small difference and does not normalize again.
					destDigitsCount = num.length();
					destPhone.setText(number);
					destPhone.setSelection(number.length());
				}
				destDigitsCount = num.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit delays the rate lookup; see rateInfoUpdater.
				rateInfoStamp = System.currentTimeMillis() + 500;
				destPhone.postDelayed(rateInfoUpdater, 700);
			}
		});

		populateDialpadKeys(view);

		view.findViewById(R.id.dialpad_sms).setOnClickListener(this);
		view.findViewById(R.id.dialpad_call).setOnClickListener(this);
		view.findViewById(R.id.dialpad_call).setOnLongClickListener(this);
		view.findViewById(R.id.dialpad_erase).setOnClickListener(this);
		view.findViewById(R.id.dialpad_erase).setOnLongClickListener(this);

		mButtonBg = view.findViewById(R.id.keyRipple);
		mKeypadLayout = (RelativeLayout) view.findViewById(R.id.dialerLayout);
		// The app bar belongs to the activity and may be absent, so expandAppBar checks it for
		// null.
		mAppBar = (AppBarLayout) getActivity().findViewById(R.id.appBar);

		setDest("");
		parseRates(null);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onStop() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onStop();
	}

	/**
	 * Hides the keyboard and applies any destination that was handed over while the fragment was
	 * not resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Utils.hideVirtualKeyboard(destPhone, getActivity());
		prepareDestination();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			expandAppBar();
		}
	}

	private void expandAppBar() {
		if (mAppBar != null) {
			mAppBar.setExpanded(true);
		}
	}

	/**
	 * Looks up rates only when the destination changed and has more than one character, so a lone
	 * '+' does nothing. For phones the cache and query key drops the '+': "+4412" gives "4412".
	 */
	protected void checkRates() {
		final String dest = getDest();
		if (!prevDest.equals(dest) && dest.length() > 1) {
			// When the destination shrinks below 7 characters from at least 7, the shown rates are
			// cleared before the shorter one is looked up.
			if (dest.length() < 7 && prevDest.length() >= 7) {
				 parseRates(null);
			}
			// The rate cache and the rate query are keyed by the destination without the '+' of a
			// phone number.
			final String num = destPrefix.length() > 0 ? dest : dest.substring(1);
			Rate rate;
			rate = CachingManager.getRate(num);
			if (rate != null) {
				parseRates(RateManager.getJsonFromRate(rate));
			} else if (rate != Rate.EMPTY_RATE) {
				// A marker goes into the cache before the query, so later checks for the same
				// number hit the cache instead of sending another query. onCommResponse replaces
				// it with the real rate; onCommFailure drops it, so the number is asked again.
				CachingManager.insertRate(num, Rate.EMPTY_RATE);
				getComm().queryGetRates(getPrefs().getMyNumber(), num, this);
			}
			prevDest = num;
		} else {
			// For an unchanged or too short destination, the labels are reset from no rates.
			parseRates(null);
		}
	}

	/** A phone number with its '+', or a VoIP destination with its prefix, e.g. "sip:bob@host". */
	public String getDest() {
		return (destPrefix.length() > 0 ? destPrefix : "+") + destPhone.getText().toString();
	}

	/**
	 * Shows dest_name from the rates, or an empty text when rates are null or the name is missing
	 * or empty.
	 */
	private void parseDestName(JSONObject rates) {
		String destName = rates != null ? rates.optString("dest_name") : null;
		if (destName == null || destName.length() == 0) {
			destName = "";
		}
		helper.setTextViewText(R.id.dialpad_dest_info, destName);
	}

	/**
	 * The three arrays are parallel by index: key i shows digit i and its letter label, so key 0
	 * shows "+" and key 1 has no letters.
	 */
	private void populateDialpadKeys(final View layout) {
		final int[] digitIds = { R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2,
				R.id.dialpad_3, R.id.dialpad_4, R.id.dialpad_5, R.id.dialpad_6,
				R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9 };

		final char[] digitValues = new char[] { '0', '1', '2', '3', '4', '5',
				'6', '7', '8', '9' };

		final String[] digitLabels = new String[] { "+", "", "ABC", "DEF",
				"GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

		for (int i = 0; i < digitIds.length; i++) {
			final View btn = layout.findViewById(digitIds[i]);
			((TextView) btn.findViewById(R.id.key_digit)).setText(String
					.valueOf(digitValues[i]));
			((TextView) btn.findViewById(R.id.key_dtmf)).setText(digitLabels[i]);
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
			btn.setOnTouchListener(this);
		}
	}

	/**
	 * A VoIP destination is split into its first four characters and the rest, so for
	 * "sip:bob@host" the field gets "bob@host". The type is the index of the prefix in the array,
	 * or DIALER_DEST_TYPE_SKYPE if none matches. Phone numbers are normalized instead.
	 */
	public void setDest(String dest) {
		if (Utils.isVoipDestination(dest)) {
			// Only four characters are compared, so an array prefix of any other length never
			// matches here.
			final String prefix = dest.substring(0, 4);
			dest = dest.substring(4);
			int type = DIALER_DEST_TYPE_SKYPE;
			final String[] prefixes = getResources().getStringArray(R.array.dialer_dest_prefixes);
			for (int i = 0; i < prefixes.length; i++) {
				if (prefix.equals(prefixes[i])) {
					type = i;
					break;
				}
			}
			setDestType(type);
			dest = dest.trim();
		} else {
			setDestType(DIALER_DEST_TYPE_PHONE);

			dest = getPrefs().normalizePhoneNumber(dest);
		}
		// Set before setText so the text watcher does not treat the new text as a paste.
		destDigitsCount = dest.length();
		destPhone.setText(dest);
		destPhone.setSelection(dest.length());
	}

	/**
	 * Acts only when the prefix changes, so repeated calls with the same type keep the field state
	 * and the shown destination name.
	 */
	private void setDestType(int type) {
		String prefix = getResources().getStringArray(R.array.dialer_dest_prefixes)[type];
		if (!prefix.equals(destPrefix)) {
			destPrefix = prefix;
			if (type == DIALER_DEST_TYPE_PHONE) {
				destPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				destPhone.setCursorVisible(false);
				// In phone mode the field is disabled and the keyboard is hidden, so digits come
				// only from the keypad; other types get an editable email-style text field.
				destPhone.setEnabled(false);
				Utils.hideVirtualKeyboard(destPhone, getActivity());
			} else {
				destPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				destPhone.setCursorVisible(true);
				destPhone.setEnabled(true);
			}
			parseDestName(null); // clear name when destination type is changed
		}
	}

	/**
	 * Centres the ripple on the pressed key and always returns false so that the key's click and
	 * long-click still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPressedDigitInitialX = event.getX();
			mPressedDigitInitialY = event.getY();

			RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(
					mButtonBg.getWidth(), mButtonBg.getHeight());

			// We must calculate this once only, because all keys are in keys
			// table, offset is equal for all touched buttons.
			if (mRippleTopShift == 0) {
				Activity parentActivity = getActivity();
				if (parentActivity != null) {
					View keysTable = parentActivity.findViewById(R.id.keysTable);
					if (keysTable != null) {
						mRippleTopShift = keysTable.getTop();
					}
				}
			}

			// It is assumed that I am a child of relative layout
			int topMargin = mRippleTopShift + ((View)v.getParent()).getTop();
			// Shifts left by half the size difference. For example, a 100 px key with a 140 px
			// ripple puts the ripple 20 px left of the key, offset by the key's parent.
			pars.leftMargin = v.getLeft() - (mButtonBg.getWidth() - v.getWidth()) / 2 + ((View)v.getParent()).getLeft();
			pars.topMargin = topMargin - (mButtonBg.getHeight() - v.getHeight()) / 2;

			mKeypadLayout.updateViewLayout(mButtonBg, pars);

			mButtonBg.setVisibility(View.VISIBLE);

		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			mButtonBg.setVisibility(View.INVISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			final float cx = event.getX();
			final float cy = event.getY();

			// A tap with little movement leaves the ripple visible; dialpadDigit hides it when the
			// click arrives.
			if (Math.abs(cx - mPressedDigitInitialX) > 20 || Math.abs(cy - mPressedDigitInitialY) > 20) {
				mButtonBg.setVisibility(View.INVISIBLE);
			}

		}

		return false;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.dialpad_0:
			dialpadDigit('0');
			break;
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
		case R.id.dialpad_call:
			tryDial();
			break;
		case R.id.dialpad_sms:
			// SMS needs a nonzero message allowance from the last rates and a destination longer
			// than 5 characters, counting the '+' or the prefix.
			if (smsMaxMessages > 0 && getDest().length() > 5) {
				app.showChat(getActivity(), getDest(), smsRate, smsMaxMessages, pushMsgAvailable);
			} else if (!TextUtils.isEmpty(voipCallRateMsg) && voipCallRateMsg.length() >= 2) {
				helper.showStatus(R.string.chat_invalid_destination);
			} else {
				helper.showStatus(R.string.dialer_empty_number);
			}
			break;
		case R.id.dialpad_erase:
			dialpadErase(false);
			break;
		}
	}

	/**
	 * When this returns false, the press is not consumed, so releasing still delivers a normal
	 * click; for example, long-pressing call without callthrough dials.
	 */
	@Override
	public boolean onLongClick(final View v) {
		switch (v.getId()) {
		case R.id.dialpad_erase:
			dialpadErase(true);
			return true;
		case R.id.dialpad_call:
			if (app.canDoCallthrough()) {
				showAlertDialog(DIALOG_CALL_METHOD, getDest());
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Inserts at the cursor and moves the cursor past the new digit. For example, "1234" with the
	 * cursor at 2 and a press of 9 gives "12934" with the cursor at 3.
	 */
	private void dialpadDigit(final char ch) {
		final String curr = destPhone.getText().toString();
		if (curr.length() == 0) {
			destPhone.setText(curr + ch);
			destPhone.setSelection((curr + ch).length());
		} else {
			int curPos = destPhone.getSelectionEnd();
			if (curPos == curr.length()) {
				destPhone.setText(curr + ch);
				destPhone.setSelection((curr + ch).length());
			} else {
				String text = curr.substring(0, curPos) + ch
						+ curr.substring(curPos);
				destPhone.setText(text);
				destPhone.setSelection(curPos + 1);

			}
		}
		mButtonBg.setVisibility(View.INVISIBLE);
	}

	/**
	 * A long press clears the field. Otherwise a selection is deleted, or the character before the
	 * cursor is removed. For example, "12934" with the cursor at 3 gives "1234" with the cursor at
	 * 2. At position 0 nothing changes.
	 */
	private void dialpadErase(final boolean clear) {
		final String curr = destPhone.getText().toString();
		if (clear) {
			destPhone.setText("");
			destPhone.setSelection(0);
		} else if (curr.length() > 0) {
			int selStart = destPhone.getSelectionStart();
			int selEnd = destPhone.getSelectionEnd();
			if (selEnd - selStart > 0) {

				String text = curr.substring(0, selStart)
						+ curr.substring(selEnd);
				destPhone.setText(text);
				destPhone.setSelection(selStart);
			} else if (selStart > 0) {
				String text = curr.substring(0, selStart - 1)
						+ curr.substring(selStart);
				destPhone.setText(text);
				destPhone.setSelection(selStart - 1);

			}
		}
	}

	/**
	 * Needs at least four characters after the '+' or the prefix. When permissions are missing,
	 * dialing resumes in onRequestPermissionsResult instead of here.
	 */
	private void tryDial() {
		// The length includes the '+' or the prefix.
		if (getDest().length() >= 5) {
			List<String> denied = getRevokedPermsForCall();
			// Do not request call permission in callback case.
			if (!denied.isEmpty() && getPrefs().getCallMethod() != Prefs.CALL_METHOD_CALLBACK) {
				requestPermissions(denied.toArray(new String[denied.size()]), CALL_PERMS_REQUEST_CODE);
			} else {
				dial();
			}
		} else {
			helper.showStatus(R.string.dialer_empty_number);
		}
	}

	public void dial() {
		dialer.dial(getDest());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds to the toolbar's menu rather than the menu passed in.
		menu = getToolbar().getMenu();
		
		 MenuItemCompat.setShowAsAction(menu.add(0,
		 MENU_ADD_CONTACT, 0, R.string.contacts_menu_new_contact)
		 .setIcon(R.drawable.ic_action_add_person),
		 MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD_CONTACT:
			// Passes the raw field text, without the '+' or the prefix.
			addContact(destPhone.getText().toString());
			break;
		case MENU_CALL_MODE:
			((BaseFragmentActivity) getActivity()).showCallModeDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the rates even when the fragment is detached, but updates views only while it is
	 * added.
	 */
	private void parseRates(final JSONObject r) {
		this.mRates = r;
		if (!isAdded()) {
			return;
		}
		parseRateCallthrough(r);
		parseRateVoipCall(r);
		parseRateSms(r);
		parseDestName(r);
	}

	private void parseRateCallthrough(final JSONObject r) {
		directCallNumber = null;

		// Callback mode shows the callback rate and maximum duration, other methods "local".
		final String route = getPrefs().getCallMethod() == Prefs.CALL_METHOD_CALLBACK ? "callback" : "local";
		final int maxDur = Data.getRatesMaxdur(r, route);
		final double rate = Data.getRatesRate(r, route);
		if (isRoamingAndDisabled()) {
			helper.setTextViewText(R.id.dialpad_local_rate, R.string.not_available_short);
		} else if (!TextUtils.isEmpty(directCallNumber)) {
			helper.setTextViewText(R.id.dialpad_local_rate, R.string.dialer_direct_call);
		} else {
			// The rate is multiplied by 100 before formatting; a rate of 0.025 is passed as 2.5.
			String priceFormatted = formatPrice(
					R.string.format_call_rate_med, (100 * rate), maxDur);
			helper.setTextViewText(R.id.dialpad_local_rate, priceFormatted);
		}
	}

	private void parseRateVoipCall(final JSONObject r) {
		// Always uses the local route, whatever the call method is.
		final int maxDur = Data.getRatesMaxdur(r, "local");
		final double rate = Data.getRatesRate(r, "local");
		voipCallRateMsg = formatPrice(R.string.format_call_rate_med,
				(100 * rate), maxDur);
	}

	private void parseRateSms(final JSONObject r) {
		final int maxDur = Data.getRatesMaxdur(r, "sms");
		final double rate = Data.getRatesRate(r, "sms");
		// The sms entry's maximum duration is used as the number of messages allowed.
		smsMaxMessages = maxDur;
		smsRate = rate;
		pushMsgAvailable = Data.getRatesMaxdur(r, "msg") != 0;
	}

	private boolean isRoamingAndDisabled() {
		return getPrefs().isIntlRoaming() && !getPrefs().isAllowUseWhenRoaming();
	}

	/**
	 * When a rate query fails while prevDest still holds the empty marker, the marker is removed
	 * so the next check queries again.
	 */
	@Override
	public void onCommFailure(String action, String errorMsg) {
		if (Comm.REQ_GET_RATES.equals(action) && CachingManager.getRate(prevDest) == Rate.EMPTY_RATE) {
			CachingManager.getRates().remove(prevDest);
		}
		helper.onCommFailure(action, errorMsg);
		hideProgressDialog();
	}

	@Override
	public void onCommResponse(String action, JSONObject json) {
		// The base class handles the response first; rates are applied only while the fragment is
		// added and the response has a rates object.
		super.onCommResponse(action, json);

		if (!isAdded()) {
			return;
		}

		final JSONObject r = json.optJSONObject("rates");
		if (r == null) {
			return;
		}

		// Cached under the response's own dest value, which replaces the marker that checkRates
		// inserted when it equals the query key.
		CachingManager.insertRate(r.optString("dest"), RateManager.createRateFromJson(r));
		parseRates(r);
	}

	/**
	 * Reads app.destForDialer once and clears it, so a later resume does not apply the same
	 * destination again.
	 */
	private void prepareDestination() {
		final Prefs p = getPrefs();

		final String dest = app.destForDialer != null ? app.destForDialer : "";
		app.destForDialer = null;

		if (dest.length() == 0) {
			return;
		}

		// Clears the old rates only when the incoming destination differs from the shown one.
		if (!dest.equals(getDest())) {
			parseRates(null);
		}
		Utils.hideVirtualKeyboard(destPhone, getActivity());

		setDest(dest);

		if (!p.hasLoginDetails()) {
			return;
		}

		// Dial automatically only when at home and auto call is enabled
		if (getDest().length() > 3 && !p.isIntlRoaming() && p.isAthomeAutoCall()) {
			tryDial();
		}
	}

	/**
	 * When the call method changes, the rate label is recomputed, because parseRateCallthrough
	 * picks its route from that method.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("callMethod".equals(key)) {
			// the key checkRates caches the rate under
			uiUpdateCallRates(destPrefix.length() > 0 ? getDest() : getDest().substring(1), R.id.dialpad_local_rate);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle data) {
		super.onSaveInstanceState(data);
		data.putInt(EXTRA_DIGITS_COUNT, destDigitsCount);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		if (requestCode == CALL_PERMS_REQUEST_CODE) {
			// Starts false for an empty result array, which a cancelled request returns, so
			// dialing happens only when every requested permission was granted.
			boolean allPermissionsGranted = grantResults.length > 0;
			for (int each : grantResults) {
				if (each != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false;
			}
			if (allPermissionsGranted) {
				dial();
			}
		}
	}


}
