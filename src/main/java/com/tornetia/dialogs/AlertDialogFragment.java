/*
 * Builds one of several dialogs, chosen by an integer id kept in the arguments, and acts on the
 * fragment that asked for it. newInstance stores the id and a destination string in the arguments
 * and sets the calling fragment as the target. onCreateDialog reads all three back and then picks
 * the dialog by id. The choices either pass a dialing prefix to the dialpad, save a call method in
 * prefs and dial, or open a CallBackDialog. The DIALOG_DIALER_DEST_TYPES and DIALOG_DIALER_MORE
 * ids cast the target to DialpadFragment, so they need a DialpadFragment as the target.
 */
package com.tornetia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tornetia.CallBackDialog;
import com.tornetia.R;
import com.tornetia.fragments.BaseFragment;
import com.tornetia.fragments.DialpadFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;

public class AlertDialogFragment extends DialogFragment implements Constants {
	/**
	 * Set in onCreateDialog from the target fragment and the arguments, which the fragment manager
	 * keeps when it restores the dialog, so a restored dialog acts on the restored fragment.
	 */
	private BaseFragment mBaseFragment;
	/**
	 * Destination from the arguments, passed to CallBackDialog when a callback is chosen.
	 */
	private String mDest;
	
	/**
	 * The request code 0 given with the target is not read anywhere in this class; the listeners
	 * call the target's methods directly.
	 */
	public static AlertDialogFragment newInstance(int id, BaseFragment fragment, String dest) {

	    AlertDialogFragment frag = new AlertDialogFragment();
	    Bundle args = new Bundle();
	    frag.setTargetFragment(fragment, 0);
	    args.putString("dest", dest);
	    args.putInt("id", id);
	    
	    frag.setArguments(args);
	    
	    return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mBaseFragment = (BaseFragment) getTargetFragment();
		mDest = getArguments().getString("dest");
		int id = getArguments().getInt("id");
		switch (id) {
		case DIALOG_DIALER_DEST_TYPES:
			// Destination type
			return new AlertDialog.Builder(getActivity())
            .setItems(R.array.dialer_dest_types, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Resources res = getResources();
                	String[] prefixes = res.getStringArray(R.array.dialer_dest_prefixes);
                	// Rows of dialer_dest_types and dialer_dest_prefixes are matched by position,
                	// so both arrays must keep the same order and there must be at least as many
                	// prefixes as types; tapping row 2 passes prefixes[2].
                	String prefix = prefixes[which];
                	((DialpadFragment) mBaseFragment).setDest(prefix);
                }
            }).create();
        case DIALOG_DIALER_MORE:
        	// Connect using
        	String [] items = { 
        			getString(R.string.local_phone_number), 
        			getString(R.string.wiFi_or_3G_4G),
        			getString(R.string.callback_) };
        	
        	return new AlertDialog.Builder(getActivity())
                .setTitle( getString(R.string.connect_using) )
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Row indices follow the order of items above: 0 is the local number, 1 is
                        // Wi-Fi or mobile data and 2 is callback. In both dialing rows the call
                        // method is stored before dial is called.
                        if (which == 0) {
                        	// Local call
                        	mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
                        	mBaseFragment.getDialer().dial(((DialpadFragment) mBaseFragment).getDest());                        	                        	
                        } else if (which == 1) {
                        	// Voip call only
                        	mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_VOIP);
                        	mBaseFragment.getDialer().dial(((DialpadFragment) mBaseFragment).getDest());
                        } else if (which == 2) {
                        	// Callback
                        	mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLBACK);
                        	
                        	// Callback does not dial here. It builds a CallBackDialog for mDest,
                        	// prepares it with the fragment's rates and shows it over this dialog.
                        	CallBackDialog cbd = new CallBackDialog(mBaseFragment, mDest, getActivity());
                    	    cbd.onPrepareDialog(mBaseFragment.getRates());
                    	    cbd.showDialog().show();
                        }
                    }
                })
                .create();
		// This case hands back the CallBackDialog's own dialog, prepared with the rates, as this
		// fragment's dialog.
		case DIALOG_CALLBACK_OTHER:
			// Callback
			CallBackDialog cbd = new CallBackDialog(mBaseFragment, mDest, getActivity());
    	    cbd.onPrepareDialog(mBaseFragment.getRates());
    	    cbd.showDialog();
    	    
    	    return cbd.showDialog();
		// The rows depend on whether callthrough is possible: row 0 is the local number or
		// callback, and row 1 is always Wi-Fi or mobile data. checkedItem starts at 0 and becomes
		// 1 only when the saved method is VoIP, so a saved callthrough and a saved callback both
		// show row 0 checked.
		case DIALOG_CALL_METHOD:
			// Pick call method
			int checkedItem = 0;
			
			if (mBaseFragment.getApp().canDoCallthrough()) {
				// Where we can do callthrough
				items = new String[] {
						getString(R.string.local_phone_number),
						getString(R.string.wiFi_or_3G_4G),
				};
				int checkedMethod = mBaseFragment.getPrefs().getCallMethod();
				// Check VoIP cus that's the only possibility besides callthough
				if ((items.length > 1) && (checkedMethod == Prefs.CALL_METHOD_VOIP)) {
					checkedItem = 1;
				}
			}
			else {
				// Where we can't do callthrough
				items = new String[] { 
        			getString(R.string.callback),
        			getString(R.string.wiFi_or_3G_4G),
        		};
				int checkedMethod = mBaseFragment.getPrefs().getCallMethod();
				if ((items.length > 1) && (checkedMethod == Prefs.CALL_METHOD_VOIP)) {
					checkedItem = 1;
				}
			}
        	
        	return new AlertDialog.Builder(getActivity())
		        .setTitle( getString(R.string.connect_calls_using) )
		        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Row 0 is mapped by reading canDoCallthrough again, the same test used to
		            	// build the rows.
		            	if (which == 0) {
		                	// Local call, or callback where callthrough isn't possible
		                	if (mBaseFragment.getApp().canDoCallthrough()) {
		                		mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLTHROUGH);
		                	} else {
		                		mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_CALLBACK);
		                	}
		                }
		            	else if (which == 1) {
		            		// VoIP
		            		mBaseFragment.getPrefs().setCallMethod(Prefs.CALL_METHOD_VOIP);
		            	}
		            	// Cancelling right after the pick means one tap both saves the method and
		            	// closes the list.
		            	dialog.cancel();
		            }
		        })
		        .create();
		}
		
		// Reached only when the id matches no case above.
		return super.getDialog();
	}
}
