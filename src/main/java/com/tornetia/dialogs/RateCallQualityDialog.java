/*
 * Asks the user to rate a past call with stars and an optional comment, then sends the rating
 * through the app's comm object. The call id and destination travel in the arguments, and the
 * destination fills in the prompt text. The Rate button turns the stars into a 0 to 10 score and
 * sends it only when the rating is above zero. It passes the host as a UserActivity, so the host
 * must be one.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.activities.UserActivity;

public class RateCallQualityDialog extends DialogFragment {
	/**
	 * This is static and set by newInstance, so every instance uses the App from the latest call.
	 * onCreateDialog sets it again from the host, for a dialog the framework restores after the
	 * process was killed.
	 */
	private static App mApp = null;
	
	public static RateCallQualityDialog newInstance(int rateCallId, 
			String rateCallDest, App app) {
		RateCallQualityDialog frag = new RateCallQualityDialog();
		Bundle args = new Bundle();
		args.putInt("rateCallId", rateCallId);
		args.putString("rateCallDest", rateCallDest);
		frag.setArguments(args);
		mApp = app;
		return frag;
	}
	
	private int getRateCallId() {
		return getArguments().getInt("rateCallId");
	}
	
	private String getRateCallDest() {
		return getArguments().getString("rateCallDest");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set again from the host's application here, so the click listener below has an App even
		// when newInstance did not run in this process.
		mApp = (App) getActivity().getApplication();
		final View dialogView = 
				LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate_call_quality, null);
		final RatingBar rateRating = 
				(RatingBar) dialogView.findViewById(R.id.rate_call_rating);
		final TextView rateComment = 
				(TextView) dialogView.findViewById(R.id.rate_call_comment);
		TextView rateInfo = 
				(TextView) dialogView.findViewById(R.id.rate_call_info);
		
		rateInfo.setText(
				String.format(getString(R.string.how_was_the_quality_of_your_call),
						getRateCallDest()));
		
		rateRating.setRating(0);
		
		final AlertDialog rateAlert = new AlertDialog
				.Builder(getActivity())
				.setTitle(R.string.call_history_item_rate)
		        .setView(dialogView)
		        .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	double stars = rateRating.getRating();		            	
		            	// Scales 0 to 5 stars to 0 to 10 and rounds half up by adding 0.5 before
		            	// truncating. For example, 3.5 stars gives 7.0 + 0.5 = 7.5, stored as 7,
		            	// and 3.3 stars gives 6.6 + 0.5 = 7.1, also stored as 7.
		            	int intRating = (int) (((stars/5) * 10) + 0.5 );
		            	String comment = rateComment.getText().toString();
		            	// The listener is attached after setRating(0), so the Rate button starts
		            	// enabled; this check keeps a zero rating from being sent.
		            	if (stars > 0) {
		            		mApp.getComm().queryRateCallQuality(getRateCallId(), intRating, comment, (UserActivity) getActivity());			            	
		            	}
		            }
		        })
		        .create();
		
		rateRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {					
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Keeps Rate disabled while the stars are back at zero, in line with the stars > 0
				// check.
				rateAlert.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(rating != 0);
			}
		});
		
		return rateAlert;
	}
}
