/*
 * The message travels in the fragment's arguments rather than in a field, so a dialog that the
 * fragment manager rebuilds after a configuration change still shows it; onCreateDialog reads it
 * back when it builds the spinner.
 */
package com.tornetia.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.R;

/**
 * An indeterminate spinner with a message, shown while a server request runs.
 */
public class ProgressDialogFragment extends DialogFragment {

	/** A null message shows default_progress. */
	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Null when newInstance was given null, which selects the default text below.
		String message = getArguments().getString("message");
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(message != null ? message : getString(R.string.default_progress));
		return dialog;
	}
}
