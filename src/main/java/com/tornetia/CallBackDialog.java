/*
 * Builds an Android alert dialog that starts a callback either from the user's own number or from
 * another typed number, and shows the callback rate for each choice. The constructor inflates the
 * layout and keeps the views. showDialog wires the listeners and creates the dialog, and
 * onPrepareDialog fills in the own-number row and the radio state. Rate lookups go through the
 * fragment's comm object, and their results are posted to the views. Typing in the other-number
 * field is debounced before a lookup is sent.
 */
package com.tornetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tornetia.fragments.BaseFragment;

import org.json.JSONObject;

public class CallBackDialog {
	private Context mContext;
	private String mDest;
	private View view;
	private TextView thisOrig;
	private TextView thisRate;
	private TextView otherOrig;
	private TextView otherRate;
	private RadioButton radioCallbackThis;
	private RadioButton radioCallbackOther;

	private BaseFragment baseFragment;
	
	private Dialer dialer;
	
	/**
	 * Last number a rate lookup was sent for, so the same number is not queried twice; reset to
	 * empty when the input drops below seven characters.
	 */
	private String prevOtherOrigPhone = "";
	
	/**
	 * Own-number rate text written by parseRateCallbackThis and later copied into thisRate.
	 */
	private String callbackThisRateMsg = "";
	private Runnable otherOrigInfoUpdater;
	/**
	 * Time of the latest edit; otherOrigInfoUpdater compares against it to skip stale runs.
	 */
	private long otherOrigInfoStamp;

	public CallBackDialog(BaseFragment baseFragment, String destPhone, Context ctx) {
			
		this.baseFragment = baseFragment;
		this.dialer = new Dialer(baseFragment);
		
		this.mDest = destPhone;
		this.mContext = ctx;
		
		// The parent is null because AlertDialog.Builder.setView attaches the view later.
		view = LayoutInflater.from(mContext).inflate(R.layout.callback_other, null);
		otherOrig = (TextView) view.findViewById(R.id.callback_orig);
		otherRate = (TextView) view.findViewById(R.id.callback_orig_rate);
		thisOrig = (TextView) view.findViewById(R.id.callback_this);
		thisRate = (TextView) view.findViewById(R.id.callback_this_rate);
		radioCallbackThis = (RadioButton) view.findViewById(R.id.setup_callback1);
		radioCallbackOther = (RadioButton) view.findViewById(R.id.setup_callback2);

	}
	
	public Dialog showDialog() {
		
		// Choosing the own number makes the other-number field non-focusable, so it cannot be
		// edited.
		radioCallbackThis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					otherOrig.setFocusable(false);
					otherOrig.setFocusableInTouchMode(false);
				}
			}
		});
		
		radioCallbackOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					otherOrig.setFocusable(true);
					otherOrig.setFocusableInTouchMode(true);
					otherOrig.requestFocus();
				}
			}
		});
		
		// Debounced rate lookup: only runs once typing has paused
		otherOrigInfoUpdater = new Runnable() {
			
			@Override
			public void run() {
				// Each edit posts a run 300 ms later, and a run only queries if the last edit was
				// at least 200 ms ago. With edits at 0 and 250 ms, the run at 300 sees 300 < 450
				// and returns, while the run at 550 passes.
				if(System.currentTimeMillis() < otherOrigInfoStamp + 200) {
					return;
				}
				checkOtherOrigRate();
			}
		};
		
		// The text is set before the TextWatcher is added, so this prefill does not trigger a
		// debounced lookup.
		otherOrig.setText("+" + baseFragment.getPrefs().loadOtherOrig());
		otherOrig.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				otherOrigInfoStamp = System.currentTimeMillis();
				otherOrig.postDelayed(otherOrigInfoUpdater, 300);
			}
		});
		otherOrig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				radioCallbackOther.setChecked(true);
			}
		});
		
		// Explicit lookup for the prefilled number, since the watcher did not fire for it.
		checkOtherOrigRate();
		return new AlertDialog.Builder(mContext).setTitle(
				R.string.callback)
				.setView(view)
				.setPositiveButton(R.string.callback,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								
								// If neither radio is checked, the button does nothing.
								if(radioCallbackThis.isChecked()) {
									dialer.doCallback(mDest);
								} else if(radioCallbackOther.isChecked()) {
									String origPhone = otherOrig.getText()
											.toString();
									String otherNr = baseFragment.getPrefs().normalizePhoneNumber(origPhone);
									baseFragment.getPrefs().saveOtherOrig(otherNr);
									Analytics.logEvent("callback_other");
									baseFragment.getHelper().showProgressDialog();
									// The fragment receives the query result and is responsible
									// for the progress dialog shown above.
									baseFragment.getComm().queryCallback("+" + otherNr, mDest, baseFragment);
								}
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {

							}
						}).create();
	}

	
	protected void checkOtherOrigRate() {
		
		if(otherOrig == null) {
			return;
		}
		String origPhone = otherOrig.getText()
				.toString();
		// Below seven characters no lookup is sent; the tips text is restored only when leaving a
		// number of seven or more characters, not on every keystroke.
		if(origPhone.length() < 7) {
			if(prevOtherOrigPhone.length() >= 7) {
				prevOtherOrigPhone = "";
				//reset rate info
				otherRate.setText(R.string.callback_orig_tips);
			}
		} else if(!origPhone.equals(prevOtherOrigPhone)){
			prevOtherOrigPhone  = origPhone;
			
			// Tips text replaces any old rate while the new lookup is pending; on failure it
			// stays.
			otherRate.setText(R.string.callback_orig_tips);
			
			String normOrig = baseFragment.getPrefs().normalizePhoneNumber(origPhone);
			baseFragment.getComm().queryGetRates(normOrig, mDest, new CommCallback() {
				
				@Override
				public Activity getUiThreadRunner() {
					return baseFragment.getUiThreadRunner();
				}
				
				@Override
				public void onCommResponse(String action, JSONObject json) {
					parseRateCallbackOther(json.optJSONObject("rates"));
				}
				
				@Override
				public void onCommFailure(String action, String errorMsg) {
					
				}
			});
		}
	}

	private void parseRateCallbackOther(JSONObject rates) {
		// Final because the posted runnable captures these values.
		final int maxdur  = Data.getRatesMaxdur(rates, "callback");
		final double rate = Data.getRatesRate(rates, "callback");
		
		if(otherRate != null) {
			// Posted so the text change runs on the view's UI thread.
			otherRate.post(new Runnable() {
				
				@Override
				public void run() {
					otherRate.setText(formatPrice(R.string.format_call_rate_long, rate,  maxdur));
				}
			});
		}
	}
	
	private void parseRateCallbackThis(JSONObject rates) {
		int maxdur = Data.getRatesMaxdur(rates, "callback");
		double rate = Data.getRatesRate(rates, "callback");
		
		if(dialer.isRoamingAndDisabled()) {
			callbackThisRateMsg = mContext.getString(R.string.not_available_short);
		} else {
			callbackThisRateMsg = formatPrice(R.string.format_call_rate_long, rate,  maxdur);
		}
	}

	private String formatPrice(int formatId, double rate, int maxdur) {
		// A zero rate with zero maxdur counts as no rate data and yields empty text. Otherwise the
		// rate is scaled by 100 into minor units, so 0.05 becomes 5.0; maxdur is not used in the
		// formatting.
		if(rate == 0 && maxdur == 0) {
			return "";
		} else {
			return String.format(mContext.getString(formatId), 100 * rate, mContext.getString(R.string.currency_minor));
		}
	}
	
	public void onPrepareDialog(final JSONObject rates) {
		
		// With no rates given, the own-number lookup is asynchronous and thisRate is updated when
		// the response arrives; with rates given, the message is computed before the text is set
		// below.
		if(rates == null) {
			baseFragment.getComm().queryGetRates(baseFragment.getPrefs().getMyNumber(), mDest, new CommCallback() {
				
				@Override
				public Activity getUiThreadRunner() {
					return baseFragment.getUiThreadRunner();
				}
				
				@Override
				public void onCommResponse(String action, JSONObject json) {
					parseRateCallbackThis(json.optJSONObject("rates"));
					thisRate.post(new Runnable() {
						
						@Override
						public void run() {
							thisRate.setText(callbackThisRateMsg);
						}
					});
					
				}
				
				@Override
				public void onCommFailure(String action, String errorMsg) {
					
				}
			});
		} else {
			parseRateCallbackThis(rates);
		}
	
		thisOrig.setText("+" + baseFragment.getPrefs().getMyNumber());
		// For the asynchronous case this shows the previous message, which is empty on first use,
		// until the response arrives.
		thisRate.setText(callbackThisRateMsg);
		
		checkOtherOrigRate();
		
		// When roaming is disabled, the own-number option is disabled and the other-number option
		// is selected instead.
		if(dialer.isRoamingAndDisabled()) {
			radioCallbackThis.setEnabled(false);
			radioCallbackOther.setChecked(true);
		} else {
			radioCallbackThis.setEnabled(true);
			radioCallbackThis.setChecked(true);
		}
	}

}
