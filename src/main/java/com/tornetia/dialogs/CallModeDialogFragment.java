/*
 * Lets the user pick the default call method and saves it in the host activity's prefs. The rows
 * and the pre-checked row depend on whether the app can do callthrough: with callthrough the rows
 * are local number and Wi-Fi or mobile data, and without it they are callback and Wi-Fi or mobile
 * data. A tap saves the method for that row and closes the dialog. It mirrors the
 * DIALOG_CALL_METHOD case in AlertDialogFragment but takes the app and prefs from the activity
 * instead of a fragment.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tornetia.R;
import com.tornetia.activities.BaseFragmentActivity;
import com.tornetia.preferences.Prefs;

public class CallModeDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		BaseFragmentActivity activity = null;
		if (act instanceof BaseFragmentActivity) {
			activity = (BaseFragmentActivity) act;
		}
		
		final Resources res = getResources();
		
		// Final copy for the click listener. It is null when the host is not a
		// BaseFragmentActivity, and then a tap only closes the dialog.
		final BaseFragmentActivity baseAct = activity;
		
		int checkedItem = 0;
		String [] items;
		// Without a BaseFragmentActivity host, the callback rows are shown.
		if (activity != null && activity.getApp().canDoCallthrough()) {
			items = new String[] {
				getString(R.string.local_phone_number), 
				getString(R.string.wiFi_or_3G_4G),
			};
			int callMethod = 0;
			if (activity != null) {
				callMethod = activity.getHelper().getPrefs().getCallMethod();
			}
			// Only VoIP maps to row 1; callthrough, callback or any other stored value leaves row
			// 0 checked.
			if (callMethod == Prefs.CALL_METHOD_VOIP) {
				checkedItem = 1;
			}
		}
		else {
			items = new String[] { 
    			getString(R.string.callback),
    			getString(R.string.wiFi_or_3G_4G),
    		};
			int callMethod = 0;
			if (activity != null) {
				callMethod = activity.getHelper().getPrefs().getCallMethod();
			}
			if (callMethod == Prefs.CALL_METHOD_VOIP) {
				checkedItem = 1;
			}
		}
		
		return new AlertDialog.Builder(act)
        .setTitle( res.getString(R.string.connect_calls_using))
        .setSingleChoiceItems( items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (baseAct != null) {
            		Prefs prefs = baseAct.getHelper().getPrefs();
        			// Row 0 is mapped by the current canDoCallthrough result, the same test used to
        			// build the rows, so labels and saved methods match.
        			if (which == 0) {
        				if (baseAct.getApp().canDoCallthrough()) {
        					// User wants callthrough calls
        					prefs.setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
        				} else {
                			// User wants callback calls
                			prefs.setCallMethod(Prefs.CALL_METHOD_CALLBACK);
                		}
            		}
                	else if (which == 1) {
                		// User wants VoIP
                		prefs.setCallMethod(Prefs.CALL_METHOD_VOIP);
                	}
            	}
	        	// Runs whether or not a host was found, so every tap closes the dialog.
	        	dialog.cancel();
            }
        }).create();
	}
}
