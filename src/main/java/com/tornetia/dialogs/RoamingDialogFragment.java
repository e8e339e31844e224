/*
 * Warns about roaming and offers to stop showing the warning, and saves that choice in prefs. The
 * prefs are held in a static field set by newInstance, so every instance shares the prefs from the
 * latest call. onCreateDialog falls back to the app's prefs when that field is null.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.preferences.Prefs;

public class RoamingDialogFragment extends DialogFragment {
	private static Prefs mPrefs;
    
	public static RoamingDialogFragment newInstance(Prefs prefs) {
		mPrefs = prefs;
	    return new RoamingDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system restores after the process ended was not made by newInstance, so it
		// takes the app's prefs.
		if (mPrefs == null) {
			mPrefs = ((App) getActivity().getApplication()).getPrefs();
		}
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.roaming_title)
        .setMessage(R.string.roaming_info)
        .setPositiveButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {	            	
            	// Only this button changes prefs; Close leaves the flag as it was, so the warning
            	// can appear again.
            	mPrefs.setShowRoamingDialog(false);
            }
        })
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .create();
	}
}
