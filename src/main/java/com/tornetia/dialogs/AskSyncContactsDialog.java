/*
 * Asks whether to sync contacts and stores the answer in the host activity's prefs. When the host
 * is not a BaseFragmentActivity, prefs stay null and both buttons just close the dialog. Either
 * button saves the choice and may then open the first launch overlay.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tornetia.R;
import com.tornetia.activities.BaseFragmentActivity;
import com.tornetia.activities.FirstLaunchOverlayActivity;
import com.tornetia.preferences.Prefs;

public class AskSyncContactsDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		BaseFragmentActivity activity = null;
		if (act instanceof BaseFragmentActivity) {
			activity = (BaseFragmentActivity) act;
		}
		Prefs tmpPrefs = null;
		if (activity != null) {
			tmpPrefs = activity.getHelper().getPrefs();
		}
		if (tmpPrefs != null) {
			// Cleared while the dialog is built, before any button is pressed, so a dismissal by
			// back or an outside tap still counts as asked.
			tmpPrefs.setAskAboutSyncContacts(false);
		}
		// A final copy is needed so the anonymous click listeners can capture it.
		final Prefs prefs = tmpPrefs;
		
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.ask_sync_contacts_title)
        .setMessage(R.string.ask_sync_contacts_info)
        .setPositiveButton(R.string.ask_sync_contacts_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (prefs != null) {
            		prefs.setSyncContacts(true);
            		showContactsOverlay(prefs);
            	}
            }
        })
        .setNegativeButton(R.string.ask_sync_contacts_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (prefs != null) {
            		prefs.setSyncContacts(false);
            		showContactsOverlay(prefs);
            	}
            }
        })
        .create();
	}

	/** The first launch overlay shows once after a sign-in, when the question is answered. */
	private void showContactsOverlay(Prefs prefs) {
		if (prefs.shouldShowContactsOverlay()) {
			prefs.setShowContactsOverlay(false);
			startActivity(new Intent(getActivity(), FirstLaunchOverlayActivity.class));
		}
	}
}
