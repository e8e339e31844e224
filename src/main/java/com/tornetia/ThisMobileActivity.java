/*
 * Lets the user enter and confirm this device's own mobile number, prefilled with the saved number
 * or, if none is saved, with '+' and the network's country code. Every edit runs findCountry,
 * which normalizes the text, looks up its country, enables the confirm button only on a match and
 * rewrites the field when the text changes. The needToConfirm flag, shared by the text watcher,
 * findCountry and onClick, decides whether the button shows the country dialog first or saves
 * straight away through confirmThisMobile.
 */
package com.tornetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ThisMobileActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ThisMobile";
	private Button confirmButton;
	private TextView thisMobileCountry;
	private EditText thisMobileValue;
	private PhoneCodeInfo info = new PhoneCodeInfo();
	private boolean needToConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.this_mobile);
		confirmButton=(Button) findViewById(R.id.this_mobile_confirm);
		confirmButton.setOnClickListener(this);
		thisMobileValue=(EditText) findViewById(R.id.this_mobile_value);
		thisMobileCountry=(TextView) findViewById(R.id.this_mobile_country);
		
		thisMobileValue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				findCountry();
				needToConfirm = true;
			}
		});
		
		String v = app.getPrefs().getMyNumber();
		if (v == null || v.length() == 0) {
			v = app.getPrefs().networkPhoneInfo.countryPhoneCode;
		}
		
		v = '+' + v;
		
		// Clearing and appending both fire the text watcher, which sets needToConfirm to true.
		thisMobileValue.setText("");
		thisMobileValue.append(v);
		// Runs after the watcher-triggered updates so that the preference value, not the prefill,
		// decides whether the first confirmation asks.
		needToConfirm = app.getPrefs().isNewDevicePhoneNumber();
		findCountry();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog d;
		switch (id) {
		case DIALOG_THIS_MOBILE_COUNTRY: {
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_country)
			.setMessage(R.string.app_conflict_info)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					confirmThisMobile();
				}
			})
			.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
				// An empty handler still dismisses the dialog, so the user can go on editing.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			return d;
		}
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
		case DIALOG_THIS_MOBILE_COUNTRY: {
			AlertDialog ad = (AlertDialog) d;
			String dest = thisMobileCountry.getText().toString();
			String title = getString(R.string.you_entered_mobile_number);
			// setTitle and setMessage let this run on each showDialog, so the dialog reflects the
			// country for the current entry.
			String country = title + " " + dest + getString(R.string.not_your_country);
			String ask = getString(R.string.is_the_country_correct);
			ad.setTitle(dest);
			ad.setMessage(ask);
			return;
		}
		}
		super.onPrepareDialog(id, d);
	}

	/**
	 * setText below fires the watcher, which reruns this method; the equality check at the end
	 * lets that nested run finish without writing again once the text is in its rewritten form.
	 */
	void findCountry() {
		String old = thisMobileValue.getText().toString();
		
		String v = app.getPrefs().normalizePhoneNumber(old);
		
		if (app.getPrefs().codes2.findInfoFromPhone(v, info)) {
			thisMobileCountry.setText(info.getDestNameWithCode());
			confirmButton.setEnabled(true);
		} else {
			thisMobileCountry.setText(getString(R.string.unknown_country));
			confirmButton.setEnabled(false);
		}
		
		// Example: "525512345678" becomes "+525512345678"; charAt(3) is '5', so it then becomes
		// "+5215512345678".
		if (v.length() > 0 && v.charAt(0) != '+') {
			v = '+' + v;
		}
		
		// Numbers starting with +52 get a '1' inserted after the country code
		// unless already present; the user is then asked to confirm.
		if (v.length() > 3 && v.charAt(1) == '5' && v.charAt(2) == '2' && v.charAt(3) != '1') {
			v = v.substring(0, 3) + '1' + v.substring(3);
			needToConfirm = true;
		}
		
		if (!v.equals(old)) {
			thisMobileValue.setText(v);
			thisMobileValue.setSelection(v.length());
		}
	}
	
	/**
	 * oldPhone is read before saveThisMobile overwrites the stored number, and is passed to the
	 * device-update query.
	 */
	void confirmThisMobile() {
		Prefs prefs = app.getPrefs();
		String oldPhone = prefs.getMyNumber();
		String v = thisMobileValue.getText().toString();
		v = prefs.normalizePhoneNumber(v);
		prefs.saveThisMobile(v);
		prefs.reload();
		if (app.getData().isLoggedIn()) {
			app.getComm().queryUpdateDevice(oldPhone, null, CommCallback.EMPTY);
			app.getComm().queryGetChanges(CommCallback.EMPTY);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == confirmButton) {
			// needToConfirm is true after any edit, after a '1' insertion, or when the preferences
			// mark the number as new.
			if (needToConfirm) {
				showDialog(DIALOG_THIS_MOBILE_COUNTRY);
			} else {
				confirmThisMobile();
			}
		}
	}
}
