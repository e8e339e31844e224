/*
 * Shows either an optional or a required update prompt, chosen by the id in the arguments. Both
 * have a button that opens the download page through an ACTION_VIEW intent. The optional prompt
 * can be put off, which records a reminder stamp in prefs; the required one has no second button.
 * Prefs sit in a static field, set by newInstance or taken from the app when null.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;

public class UpdateDialogFragment extends DialogFragment implements Constants {
	private static Prefs mPrefs;
	
	public static UpdateDialogFragment newInstance(Prefs prefs, int id) {
		UpdateDialogFragment frag = new UpdateDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		frag.setArguments(args);
		mPrefs = prefs;
		return frag;
	}
	
	private int getDialogId() {
		return getArguments().getInt("id");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system restores after the process ended was not made by newInstance, so it
		// takes the app's prefs.
		if (mPrefs == null) {
			mPrefs = ((App) getActivity().getApplication()).getPrefs();
		}
		int id = getDialogId();
		switch (id) {
		case DIALOG_UPDATE_AVAILABLE:
			// Update available
			return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.update_available_title)
	        .setMessage(R.string.update_available_info)
	        .setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent myIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://m.download.example"));
					startActivity(myIntent);
	            }
	        })
	        .setNegativeButton(R.string.update_remind_later, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Only remind-later touches the stamp; the update button leaves it as it was.
	            	mPrefs.touchUpdateReminderStamp();
	            }
	        })
	        .create();
		// No negative button here, so the only button the user can press is download.
		case DIALOG_UPDATE_REQUIRED:
			// Update required
			return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.update_required_title)
			.setMessage(R.string.update_required_info)
			.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		Intent myIntent = new Intent(Intent.ACTION_VIEW, 
    						Uri.parse("http://m.download.example"));
            		startActivity(myIntent);
            	}
            })
            .create();
		}
		// An id that matches neither case gets null and no dialog is built.
		return null;
	}
}
