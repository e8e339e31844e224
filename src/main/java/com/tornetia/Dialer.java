package com.tornetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.activities.ActivityHelper;
import com.tornetia.activities.AddInappCreditActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.dialogs.AlertDialogFragment;
import com.tornetia.fragments.BaseFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;
import com.tornetia.util.Utils;

/**
 * Chooses how a number is called and refuses the call when the credit is below the rate.
 */
public class Dialer implements Constants {

	private Prefs mPrefs;
	private BaseFragment mFragment;
	private double callRate;
	private ActivityHelper helper;
	
	public Dialer(BaseFragment frag) {
		mFragment = frag;
		mPrefs = mFragment.getPrefs();
		helper = mFragment.getHelper();
	}
	
	private String dest;
	
	public void dial (String phone) {

		int method = mPrefs.getCallMethod();
		// The rate is looked up under the dialpad's key: a phone number without its '+', so
		// "+447700" looks up "447700", and a VoIP destination whole. phone must not be empty.
		Rate r = CachingManager.getRate(Utils.isVoipDestination(phone) ? phone : phone.substring(1)); 

		// Check if there are any credits for the call
		if (r != null) {
			// Rates are converted to cents to match the account credits.
			if (method == Prefs.CALL_METHOD_CALLBACK) {
				// A rate of 0.02 becomes 2.0 cents.
				callRate = 100.0 * r.getCallbackRate();
			} else {
				callRate = 100.0 * r.getLocalRate();
			}
		}

		// When no rate is found, callRate keeps its previous value: 0 at first, or whatever
		// setCallRate or an earlier dial set.
		if (callRate <= mPrefs.getAccountCredits()) {
		
		this.dest = phone;
		// The first call while callthrough is available asks how to call; the dialog clears the
		// first-call flag and dials.
		if (mPrefs.isFirstCall() && mFragment.getApp().getData().isCallthroughAvailable()) {
			
			FirstCallDialog dialog = new FirstCallDialog();
			dialog.dialer = this;
			dialog.show(mFragment.getFragmentManager(), "firstCall");

		} else {
			doCall(phone);
		}
		
		} else {
		// no money for call
			showNoCreditsDialog();
		}
	}
	
	private void doCall(String phone) {
		
		int method = mPrefs.getCallMethod();
		
		if (method == Prefs.CALL_METHOD_VOIP) {
			makeSipCall(phone);
		} else if (method == Prefs.CALL_METHOD_CALLTHROUGH) {
			doCallthrough(phone);
		} else if (method == Prefs.CALL_METHOD_CALLBACK) {
			// Callback is not started directly; the callback dialog is shown for this number first.
			AlertDialogFragment.newInstance(DIALOG_CALLBACK_OTHER, mFragment, phone)
				.show(mFragment.getFragmentManager(), "dialog");
		}
	
	}
	
	void makeSipCall(String phone) {
		mFragment.getApp().makeSipCall(mFragment.getActivity(), phone);
	}
	
	private void doCallthrough(String phone) {
		
		Analytics.logEvent("callthrough");
		
		if (mFragment.getApp().getData().isCallthroughAvailable()) {

			if (isRoamingAndDisabled()) {
				helper.showStatus(R.string.not_allowed_when_roaming);
				return;
			}
			
			// Numbers shorter than 5 characters are rejected.
			if (phone.length() < 5) {
				helper.showStatus(R.string.dialer_empty_number);
				return;
			}

			if (helper.validateThisMobileNumber()) {
				mFragment.showProgressDialog();
				helper.getComm().queryCallthrough(mPrefs.getMyNumber(), phone, mFragment);
			}
			
		} else {
			doCallback(phone);
		}

	}
	
	public void doCallback(String phone) {
	
		Analytics.logEvent("callback");
			
		if (isRoamingAndDisabled()) {
			helper.showStatus(mFragment.getString(R.string.not_allowed_when_roaming));
			return;
		}
			
		if (helper.validateThisMobileNumber()) {
			helper.showProgressDialog();
			// Callback prefixes "+" to the own number, whereas callthrough passes it unchanged.
			helper.getComm().queryCallback("+" + mPrefs.getMyNumber(), phone, mFragment);
		}
	}

	protected boolean isRoamingAndDisabled() {
		return mPrefs.isIntlRoaming() && !mPrefs.isAllowUseWhenRoaming();
	}
	
	// pass the rate
	public void setCallRate (double rate) {
		callRate = rate;
	}
	
	// show dialog if not enough credit
	public void showNoCreditsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity()).
				setTitle(R.string.no_credit_dialog_title).
				setMessage(R.string.no_credit_dialog_message);
			builder.setNegativeButton(R.string.no_credit_dialog_cancel, null).
							setPositiveButton(R.string.no_credit_dialog_get_credits, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					Intent addInappCreditIntent = new Intent(mFragment.getActivity(), AddInappCreditActivity.class);
			    	mFragment.getActivity().startActivity(addInappCreditIntent);
					
				}
			
			});
		
		builder.create().show();

	}
	
	/**
	 * Static, so the fragment manager can add it: it uses the prefs of the Dialer that shows it
	 * and the dest set by dial. Each button stores the chosen method and then dials that dest.
	 */
	public static class FirstCallDialog extends DialogFragment {
		
		private Dialer dialer;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Prefs prefs = dialer.mPrefs;
			final BaseFragment fragment = dialer.mFragment;
			int method = prefs.getCallMethod();
			int messageResId = method == Prefs.CALL_METHOD_VOIP ? R.string.first_call_message_voip : R.string.first_call_message_local;
			int cancelTitleResId = fragment.getApp().canDoCallthrough() ? R.string.local_phone_number : R.string.callback;
			return new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.first_call_title)
			    .setMessage(messageResId)
			    .setNegativeButton(cancelTitleResId, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		prefs.setFirstCall(false);
			    		if (fragment.getApp().canDoCallthrough()) {
			    			prefs.setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
			    		} else {
			    			prefs.setCallMethod(Prefs.CALL_METHOD_CALLBACK);
			    		}
			    		dialer.doCall(dialer.dest);
			    	}
			    })
			    .setPositiveButton(R.string.first_call_use_voip, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		prefs.setFirstCall(false);
			    		prefs.setCallMethod(Prefs.CALL_METHOD_VOIP);
			    		dialer.doCall(dialer.dest);
			    	}
			    })
			    .create();
			
		}
		
	}

}
