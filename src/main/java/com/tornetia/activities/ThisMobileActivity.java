/*
 * Lets the user pick a country and enter a mobile number, then saves the combined international
 * number. The shared PhoneCodeInfo and the selected phone code are filled by a lookup from a
 * stored number, a typed number or a country picked in a list, and updateUiFromPhoneInfo copies
 * them to the label, flag, hint and confirm button. Confirming shows a country question dialog
 * whose OK button saves the number, resets or syncs the preferences, and may open SigninActivity.
 * The launch mode is read in onStart, before any confirm can happen.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.CommCallback;
import com.tornetia.PhoneCodeInfo;
import com.tornetia.R;
import com.tornetia.preferences.Prefs;

import java.util.Locale;

/**
 * Asks for the user's country and mobile number.
 * When started with a mode, it opens the {@link SigninActivity} after confirmation.
 *
 */
public class ThisMobileActivity extends BaseActivity  implements View.OnClickListener{

	private static final String TAG = "ThisMobile";
	
	private static final String EXTRA_COUNTRY_CODE = "countryCode";
	
	private static final int REQUEST_CODE = 1;

	/**
	 * Filled in place by every lookup and read by updateUiFromPhoneInfo, so it always holds the
	 * most recent match.
	 */
	private PhoneCodeInfo info = new PhoneCodeInfo();
	
	private Button confirmButton;
	private TextView thisMobileCountry;
	private EditText thisMobileValue;
	private LinearLayout countryLayout;
	private ImageView flagView;
	
	/**
	 * Phone code shown to the user; it prefixes the typed digits and is saved across recreation.
	 */
	private String selectedPhoneCode;

	/**
	 * Result of the last lookup; isValidNumber refuses the number while it is false.
	 */
	private boolean foundCountryFromPhoneNumber = false;

	/**
	 * Launch mode from the intent extra, 0 when none was given; a non-zero mode is passed on to
	 * SigninActivity.
	 */
	private int mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.this_mobile);

		confirmButton = (Button) findViewById(R.id.this_mobile_confirm);
		confirmButton.setOnClickListener(this);
		countryLayout = (LinearLayout) findViewById(R.id.country_layout);
		countryLayout.setOnClickListener(this);
		thisMobileValue = (EditText) findViewById(R.id.this_mobile_value);
		thisMobileCountry = (TextView) findViewById(R.id.this_mobile_country);
		flagView = (ImageView) findViewById(R.id.flag);

		thisMobileValue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String digits = thisMobileValue.getText().toString();
				// Each edit looks the number up again under the selected phone code, so typing can
				// switch the country. The UI is refreshed only when a match is found; the confirm
				// button follows every edit.
				if (findCountryFromPhoneNumber(digits, selectedPhoneCode)) {
					updateUiFromPhoneInfo();
				}
				confirmButton.setEnabled(isValidNumber());
			}
		});

		// Starts from the saved number, or else from the network's phone code alone, so the lookup
		// can still pick a country.
		String myNumber = app.getPrefs().getMyNumber();
		if(TextUtils.isEmpty(myNumber)) {
			myNumber = app.getPrefs().getNetworkPhoneInfo().countryPhoneCode;
		}
		
		if(!findCountryFromPhoneNumber(myNumber, null)) {
			//Set the US as default country
			app.getPrefs().getCodes2().findInfoFromCountryCode("US", info);
		}
		
		// A restored code replaces only countryPhoneCode in info, which updateUiFromPhoneInfo then
		// copies to selectedPhoneCode.
		if(savedInstanceState != null && savedInstanceState.getString(EXTRA_COUNTRY_CODE) != null) {
			info.countryPhoneCode = savedInstanceState.getString(EXTRA_COUNTRY_CODE);
		}
		
		updateUiFromPhoneInfo();
		
		// The UI must be updated first, since startsWith needs selectedPhoneCode set; for example,
		// code "44" and number "447700900123" leave "7700900123" in the field.
		String mobileBody = myNumber.startsWith(selectedPhoneCode) ? myNumber.substring(selectedPhoneCode.length()) : myNumber;
		
		// The text watcher is already attached, so filling the field runs the lookup and button
		// check again.
		thisMobileValue.setText("");
		thisMobileValue.append(mobileBody);
		
		showKeypadForLocalNumber();

		helper.updateActivityTitle(R.string.this_mobile_number);
	}

	private void showKeypadForLocalNumber() {
		thisMobileValue.requestFocus();
		// The keyboard is requested 200 ms later on the view's queue, after focus has been
		// requested.
		thisMobileValue.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(thisMobileValue, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	@Override
	protected void onStart() {
		Intent intent = getIntent();
		mode = (intent == null ? 0 : intent.getIntExtra("com.tornetia.IntentCmd", 0));
		super.onStart();
	}
	
	/**
	 * The negative button does nothing beyond closing the dialog, so the user can edit the number;
	 * only OK saves it.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_THIS_MOBILE_COUNTRY:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_country)
			.setMessage(R.string.app_conflict_info)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmThisMobile();
				}
			})
			.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					;
				}
			})
			.create();

		default:
			return super.onCreateDialog(id);
		}
		
	}

	/**
	 * Runs each time the dialog is shown, so the title follows the country currently displayed.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_THIS_MOBILE_COUNTRY:
			AlertDialog alertDialog = (AlertDialog) dialog;
			String country = thisMobileCountry.getText().toString();
			String msg = getString(R.string.you_entered_mobile_number) + " " + country + getString(R.string.not_your_country);
			String question = getString(R.string.is_the_country_correct);
			alertDialog.setTitle(country);
			alertDialog.setMessage(question);
			break;

		default:
			super.onPrepareDialog(id, dialog);
		break;
		}
	}
	
	/**
	 * Attempts to find the country from the given @mobileNumber.
	 * 
	 * @param mobileNumber can be a partial number
	 * @param countryPhoneCode - If not empty, it is used to normalize the mobileNumber.
	 * @return Returns true if the country info was found and the PhoneCodeInfo@info was updated.
	 */
	boolean findCountryFromPhoneNumber(String mobileNumber, String countryPhoneCode) {
		// Without a code, the number is looked up as it stands.
		if(!TextUtils.isEmpty(countryPhoneCode)) {
			mobileNumber = app.getPrefs().normalizeMyNumber(mobileNumber, countryPhoneCode);
		}
				
		foundCountryFromPhoneNumber = app.getPrefs().getCodes2().findInfoFromPhone(mobileNumber, info);
	
		return foundCountryFromPhoneNumber;
	}

	void updateUiFromPhoneInfo() {
		selectedPhoneCode = info.countryPhoneCode;
		thisMobileCountry.setText(info.getDestNameWithCode());
		// Flags are looked up by name, e.g. country code "US" gives drawable "x_us"; a missing
		// resource leaves a transparent image.
		String drawableName = "x_" + info.countryCode.toLowerCase(Locale.US);
		int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
		if(resId != 0) {
			flagView.setImageResource(resId);
		}
		else {
			flagView.setImageResource(android.R.color.transparent);
		}
		
		thisMobileValue.setHint(TextUtils.isEmpty(info.formatHint) ? getString(R.string.phone_number) : info.formatHint);

		confirmButton.setEnabled(isValidNumber());
	}
	
	/**
	 * Needs a code, a found country and at least 5 typed characters. Codes starting with '1' also
	 * need 11 digits in all, e.g. "1" plus "2125550123".
	 */
	private boolean isValidNumber() {
		if(TextUtils.isEmpty(selectedPhoneCode) || !foundCountryFromPhoneNumber) { 
			return false;
		}
		
		CharSequence value = thisMobileValue.getText();
		if(TextUtils.isEmpty(value)) {
			return false;
		}
		
		if(value.length() < 5) {
			return false;
		}
		
		if(selectedPhoneCode.charAt(0) == '1') { //North American numbers must be 11 characters long, including the leading 1
			String number = getIntlNumberFromUi();
			if(number.length() != 11) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The number is the selected code followed by the typed digits, with no '+'.
	 */
	private String getIntlNumberFromUi() {
		String body = thisMobileValue.getText().toString();
		String intlNumber = selectedPhoneCode + body;
		
		intlNumber = checkForMexico(intlNumber);
		
		return intlNumber;
	}

	/**
	 * A number starting with "52" whose third digit isn't '1' gets a '1' after the 52, e.g.
	 * "525512345678" becomes "5215512345678"; shorter numbers pass unchanged.
	 */
	private String checkForMexico(String number) {
		if(number != null && number.length() > 2) {
			if(number.charAt(0) == '5' && number.charAt(1) == '2' && number.charAt(2) != '1') {
				number = "521" + number.substring(2);
			}
		}
		
		return number;
	}

	/**
	 * Runs from the dialog's OK button with the number as built from the current UI.
	 */
	void confirmThisMobile() {
		Prefs prefs = app.getPrefs();
		String oldNumber = prefs.getMyNumber();
		String newNumber = getIntlNumberFromUi();
		
		// The reset runs before saving, so the new number is written into the cleared preferences
		// and kept.
		if(!oldNumber.equals(newNumber) && !app.getData().isLoggedIn()) {
			//The number changed while not logged in, so reset the preferences
			getPrefs().resetPreferences();
		}

		prefs.saveThisMobile(newNumber);
		
		// Reloads the preferences so later reads see the saved number.
		prefs.reload();
		
		if(app.getData().isLoggedIn()) {
			// When logged in, the server is told about the change with the old number and the
			// changes are fetched again, with no callback work.
			app.getComm().queryUpdateDevice(oldNumber, null, CommCallback.EMPTY);
			app.getComm().queryGetChanges(CommCallback.EMPTY);
		}

		if (mode != 0) {
			Intent intent = new Intent(this, SigninActivity.class);
			intent.putExtra("com.tornetia.IntentCmd", mode);
			startActivity(intent);
		}

		finish();
	}

	@Override
	public void onClick(View v) {
		if(v == confirmButton) {
			showDialog(DIALOG_THIS_MOBILE_COUNTRY);
		}
		else if(v == countryLayout) {
			startActivityForResult(new Intent(this, CountriesActivity.class), REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data == null) {
			return;
		}
		// The picker returns the phone code under "countryCode" and the country letters under
		// "code".
		String phoneCode = data.getStringExtra("countryCode");
		String countryCode = data.getStringExtra("code");
		
		//Strip the leading + from the phone code
		if(phoneCode.charAt(0) == '+') {
			phoneCode = phoneCode.substring(1);
		}
		
		String digits = thisMobileValue.getText().toString();
		// Typed digits can decide the country under the new code; otherwise the picked country is
		// used.
		if(TextUtils.isEmpty(digits) || !findCountryFromPhoneNumber(digits, phoneCode)) {
			//The country couldn't be found from the digits, use the selected country
			app.getPrefs().getCodes2().findInfoFromCountryCode(countryCode, info);
		}
		
		updateUiFromPhoneInfo();
		showKeypadForLocalNumber();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent returnIntent = new Intent();
		// Sends RESULT_CANCELED back to the caller.
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_COUNTRY_CODE, selectedPhoneCode);
		super.onSaveInstanceState(outState);
	}
}
