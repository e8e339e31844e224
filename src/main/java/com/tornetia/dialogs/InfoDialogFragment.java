/*
 * Shows a one-button message dialog with the title and text from the arguments set by newInstance,
 * and uses string resources when either one is null. Because they live in the arguments, a
 * recreated fragment rebuilds the same dialog.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.R;

public class InfoDialogFragment extends DialogFragment {
	public static InfoDialogFragment newInstance(String title, String text) {	    
	    InfoDialogFragment frag = new InfoDialogFragment();
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putString("text", text);
	    
	    frag.setArguments(args);
	    
	    return frag;
	}
	
	private String getTitle() {
		return getArguments().getString("title");
	}
	
	private String getText() {
		return getArguments().getString("text");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
        .setTitle(getTitle() != null
        		? getTitle()
        		: getString(R.string.info_title))
        .setMessage(getText() != null 
        		? getText()
        		: getString(R.string.app_name))
        .setPositiveButton(R.string.info_button, new DialogInterface.OnClickListener() {
            // Left empty; the AlertDialog button dismisses the dialog on its own.
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .create();
	}
}
