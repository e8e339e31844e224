/*
 * Holds one activity and the App, and gives that activity navigation, toasts, info and web
 * dialogs, progress indicators and a custom action bar title. It also runs caller-id verification.
 * startCallerIdVerification stores the number and reason, then asks the server for rates. The
 * verify dialog then offers a call-through, which dials a server-supplied local number, or an SMS
 * code that showCheckSmsDialog checks. As a CommCallback it hides the progress fragment and shows
 * server errors as toasts. There are two progress indicators: the older ProgressDialog, shown
 * through showDialog(DIALOG_PROGRESS) and onCreateDialog, and a ProgressDialogFragment added and
 * removed by showProgressDialog and hideProgressDialog.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.Comm;
import com.tornetia.CommCallback;
import com.tornetia.R;
import com.tornetia.dialogs.InfoDialogFragment;
import com.tornetia.dialogs.ProgressDialogFragment;
import com.tornetia.dialogs.WebViewDialogFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;
import com.tornetia.util.TelephonyUtil;

import org.json.JSONObject;

import views.ActionBarCustomView;

public final class ActivityHelper implements CommCallback, Constants {
    private static final String TAG = "AH";

    protected App app;
    protected Activity activity;
    private String infoTitle;
    private String infoText;
    protected ProgressDialog progressDialog;
    protected ProgressDialogFragment mProgressDialog;
    
    public static UserActivity useractivity = null;
    private Resources mResources;
    /**
     * Set to true once a verification step has started: a call was placed, a code was sent or a
     * code was accepted. onActivityResult reads it when the system call activity returns.
     */
    private boolean verificationHasBeenRequested = false;
	/**
	 * True when the rates response held a non-empty local_did. It chooses the dialog texts and
	 * whether the call button is offered.
	 */
	private boolean verifyCallthrough;

	/**
	 * Static, so every helper instance shares it: a dialog built by any helper uses the number
	 * most recently set by any helper.
	 */
	private static String phoneToVerify;
	private int verifyReason;

	private ActionBarCustomView mBackActionAndTitle;

	public ActivityHelper(Activity activity, App app) {
        this.activity     = activity;
        this.app          = app;
        this.mResources   = activity.getResources();
        // Created up front because onCreateDialog hands this same instance to the framework for
        // DIALOG_PROGRESS, and showProgress later sets its message.
        this.progressDialog = new ProgressDialog(activity);
    }
    
	public void startCallerIdVerificationForThisMobile(int reason) {
		startCallerIdVerification(getPrefs().getMyNumber(), reason);
	}

	/**
	 * The callback hides progress, runs the shared response handling and only then looks at
	 * rates.local_did. optString gives "" for a missing key, so the length check alone turns the
	 * call-through route off. The dialog is shown only after the server answers.
	 */
	public void startCallerIdVerification(String phone, int reason) {
		CommCallback callback = new CommCallback() {
			
			public void onCommResponse(String reg, JSONObject response) {
				hideProgressDialog();
				ActivityHelper.this.onCommResponse(reg, response);
				JSONObject rates = response.optJSONObject("rates");
				boolean callthrough = false;
				if (rates != null) {
					String did = rates.optString("local_did");
					if (did != null && did.length() > 0) {
						callthrough = true;
					}
				}
				verifyCallthrough = callthrough;
				showVerifyCallerIdDialog();
				
			}
			
			public void onCommFailure(String reg, String msg) {
				ActivityHelper.this.onCommFailure(reg, msg);
			}
			
			public Activity getUiThreadRunner() {
				return activity;
			}
		};
		// Numbers are sent in "+" form: "4915112345" becomes "+4915112345", and one that already
		// starts with "+" is left as is. An empty string stays empty, because charAt(0) is only
		// reached after the length check.
		if (phone.length() > 0 && phone.charAt(0) != '+') {
			phone = "+" + phone;
		}
		phoneToVerify = phone;
		verifyReason = reason;
		showProgressDialog();
		getComm().queryGetRates(phone, "vox:verify", callback);
	}

    /**
     * Sends results back by the request code each launcher used. Codes not listed here are
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
        switch (requestCode) {
            case ACT_REQ_SYSTEM_PHONE_CALL:
        			if (verificationHasBeenRequested) {
        				// User could make a call to local number to verify its caller-id
        				verificationHasBeenRequested = true;
        				pollServer();
        			}
                break;
            // When the user comes back from the SMS invite and no caller-id is verified yet,
            // verification of this device's own number starts, with the data-calling reason.
            case ACT_REQ_SYSTEM_SMS_INVITE:
        			if (! app.getData().hasVerifiedCallerId()) {
        				startCallerIdVerificationForThisMobile(VERIFY_REASON_DATA_CALLING);
        			}
                break;
            case ACT_REQ_SETTINGS:
                onPrefsChanged();
                break;
        }
    }
    
    /**
     * Only DIALOG_PROGRESS produces a dialog: an indeterminate, cancelable one made from the
     * shared ProgressDialog. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_PROGRESS:
            	progressDialog.setIndeterminate(true);
            	progressDialog.setCancelable(true);
            	dialog = progressDialog;
                break;
        }
        return dialog;
    }

    protected void onPrefsChanged() {
        getPrefs().reload();
    }

    /**
     * Returns false and opens ThisMobileActivity if the stored number is null, is five characters
     * or fewer ("12345" fails, "123456" passes), or prefs mark the device number as new. Callers
     * should stop their flow on false.
     */
    public boolean validateThisMobileNumber() {
        boolean isNewDevicePhoneNumber = app.getPrefs().isNewDevicePhoneNumber();
        String mobileNumber = getPrefs().getMyNumber();
        if (mobileNumber == null || mobileNumber.length() <= 5 || isNewDevicePhoneNumber) {
            showThisMobileActivity();
            return false;
        }
        return true;
    }

    /**
     * Logs a "share" analytics event before opening the screen. Its result comes back under
     * ACT_REQ_TELL_FRIENDS.
     */
    public void showTellFriends() {
    	Analytics.logEvent("share");
        Intent i = new Intent().setClass(this.activity, TellFriendsActivity.class);
        
        activity.startActivityForResult(i, ACT_REQ_TELL_FRIENDS);
    }
    
    protected void showThisMobileActivity() {
        Intent i = new Intent().setClass(this.activity, ThisMobileActivity.class);
        activity.startActivityForResult(i, ACT_REQ_THIS_MOBILE);
    }

    public void showSettings() {
        Intent i = new Intent().setClass(this.activity, SettingsActivity.class);
        activity.startActivityForResult(i, ACT_REQ_SETTINGS);
    }

    protected void showHelp() {
    	Analytics.logEvent("help");
        Intent i = new Intent().setClass(this.activity, HelpActivity.class);
        activity.startActivityForResult(i, ACT_REQ_HELP);
    }

    public void showAddCredit() {
        Intent intent = new Intent(activity, AddInappCreditActivity.class);
        activity.startActivity(intent);
    }

    protected void showPhoneDialer() {
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"));
        activity.startActivity(intent);
    }

    /**
     * The arguments are passed on swapped, because showWebDialogFragment takes the title first.
     */
    protected void showWebDialog(String url, String title) {
        showWebDialogFragment(title, url);
    }

    public void showProgress(boolean show) {
        showProgress(show, null);
    }

	/**
	 * Posts the toast to the UI thread, so server callbacks on other threads can call it. A null
	 * activity quietly does nothing.
	 */
	public void showStatus(final String msg) {
		try {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
    
	public void showStatus(final int msgId) {
		try {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    protected void showInfo(String infoText) {
        showInfo(activity.getString(R.string.info_title), infoText);
    }

    protected void showInfo(String infoTitle, String infoText) {
        this.infoTitle = infoTitle;
        this.infoText  = infoText;
        showInfoDialog(infoTitle, infoText);
    }

    /**
     * hintType indexes three parallel resource arrays: masks, titles and texts. The arrays must
     * line up and hintType must be within range. The mask at that index asks prefs whether this
     * hint should still appear.
     */
    public void showHintDialog(int hintType) {
        	Resources res = activity.getResources();
        	int [] masks = res.getIntArray(R.array.hint_dialog_masks);
        	int mask = masks[hintType];
        	if (app.getPrefs().haveToShowHintDialog(mask)) {
            	String [] titles = res.getStringArray(R.array.hint_dialog_titles);
            	String [] texts = res.getStringArray(R.array.hint_dialog_texts);
            	
            	showInfo(titles[hintType], texts[hintType]);
        	} else {
        		return;
        	}
    }

    /**
     * The progress fragment is hidden on every failure, but a toast appears only when there is a
     * message.
     */
    public void onCommFailure(String reg, String errorMessages) {
        hideProgressDialog();
        Log.v(TAG, "onCommFailure: reg=" + reg + " errm=" + errorMessages);
        if (errorMessages != null) {
            showStatus(errorMessages);
        }
    }

    /**
     * The shared success handling. A non-empty "status" field counts as an error text and is shown
     * as a toast. If the field is missing, optString returns "", so nothing is shown.
     */
    public void onCommResponse(String reg, JSONObject response) {
        hideProgressDialog();
        String error = response.optString("status", "");
        if (error.length() > 0) {
            showStatus(error);
        }
    }

    /**
     * Does nothing while the activity is finishing. dismissDialog throws if that id was never
     * shown through showDialog, which is why the exception is caught and logged.
     */
    public void showProgress(boolean show, String msg) {
        if (activity != null && !activity.isFinishing()) {
        	if (show) {
        		activity.showDialog(DIALOG_PROGRESS);
        		// The message is set after showDialog, on the instance onCreateDialog returned. A
        		// null msg falls back to the default progress string.
        		progressDialog.setMessage(msg == null ? activity.getString(R.string.default_progress) : msg);
        	} else if (progressDialog != null && progressDialog.isShowing()) {
        		try {
        			activity.dismissDialog(DIALOG_PROGRESS);
        		} catch (Exception e) {
        			Log.e(TAG, "" + e.getMessage());
        		}
            }
        }
    }
    
    public Activity getUiThreadRunner() {
        return activity;
    }

    /**
     * Shows a "refreshing" toast and asks for server changes. CommCallback.EMPTY means this helper
     * does nothing with the reply.
     */
    public void pollServer() {
        showStatus(activity.getString(R.string.progress_refreshing));
        getComm().queryGetChanges(CommCallback.EMPTY);
    }

    /**
     * Looks the view up in parent when one is given, otherwise in the activity. A missing id or a
     * view that is not a TextView is skipped without an error.
     */
    void setTextViewText(int id, CharSequence text, View parent) {
        View v = null;
        if (parent != null)
            v = parent.findViewById(id);
        else
            v = activity.findViewById(id);
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    public void setTextViewText(int id, CharSequence text) {
    		setTextViewText(id, text, null);
    }

    void setTextViewText(int id, String text, View parent) {
        View v = null;
        if (parent != null)
            v = parent.findViewById(id);
        else
            v = activity.findViewById(id);
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    void setTextViewText(int id, String text) {
		setTextViewText(id, text, null);
}

    void setTextViewText(int id, int stringid, View parent) {
        View v = null;
        if (parent != null)
            v = parent.findViewById(id);
        else
            v = activity.findViewById(id);
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(stringid);
        }
        }

    public void setTextViewText(int id, int stringid) {
		setTextViewText(id, stringid, null);
}

    public App getApp() {
        return app;
    }
    
    public Prefs getPrefs() {
        return app.getPrefs();
    }

    public Comm getComm() {
        return app.getComm();
    }

    /**
     * The cast needs a FragmentActivity. Any failure, the cast included, is printed and no dialog
     * appears.
     */
    public void showInfoDialog(String title, String msg) {
		try {
	        InfoDialogFragment.newInstance(title, msg)
	                .show(((FragmentActivity) activity).getSupportFragmentManager(), "info");
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void showWebDialogFragment(String title, String url) {
        WebViewDialogFragment.getInstance(title, url)
                .show(((FragmentActivity) activity).getSupportFragmentManager(), "web");
    }
    
    /**
     * Relies on phoneToVerify, verifyReason and verifyCallthrough, which startCallerIdVerification
     * sets, so it must run after that call.
     */
    public void showVerifyCallerIdDialog() {
    		if (activity != null && activity.isFinishing()) {
    			// Prevent dialog from being created on terminated activity.
    			return;
    		}

    		final String phone = phoneToVerify;
    		int info = 0;
    		int button = 0;

    		// A two-by-two choice of text. For example, call-through with VERIFY_REASON_MESSAGING
    		// gives verify_mobile_info_for_msg and the call-style SMS button. Without
    		// call-through, any other reason gives verify_smscode_info_for_data_call and
    		// verify_smscode_sms_button.
    		if (verifyCallthrough) {
    			info = verifyReason == VERIFY_REASON_MESSAGING ? R.string.verify_mobile_info_for_msg : R.string.verify_mobile_info_for_data_call;
    			button = R.string.verify_mobile_sms_button;
    		} else {
    			info = verifyReason == VERIFY_REASON_MESSAGING ? R.string.verify_smscode_info_for_msg : R.string.verify_smscode_info_for_data_call;
    			button = R.string.verify_smscode_sms_button;
    		}

    		AlertDialog.Builder b = new AlertDialog.Builder(activity)
    			.setTitle(R.string.verify_mobile_title)
    			.setMessage(String.format(activity.getString(info), phone));

    		// The call button appears only on the call-through route. The server's
    		// "action.call_local_did" is dialed, and verification counts as requested only if that
    		// number is non-empty.
    		if (verifyCallthrough) {
    		b.setPositiveButton(R.string.verify_mobile_call_button,	new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				showProgressDialog();
    				app.getComm().queryCallthrough(phone, "vox:verify", new CommCallback() {
    					
    					public void onCommResponse(String reg, JSONObject response) {
    						ActivityHelper.this.onCommResponse(reg, response);
    						JSONObject action = response.optJSONObject("action");
    						if (action != null) {
    							String did = action.optString("call_local_did", null);
    							if (did != null && did.length() > 0) {
    								verificationHasBeenRequested = true;
    								makePhoneCall(did);
    							}
    						}
    					}
    					
    					public void onCommFailure(String reg, String msg) {
    						ActivityHelper.this.onCommFailure(reg, msg);
    					}
    					
    					public Activity getUiThreadRunner() {
    						return activity;
    					}
    				});
    			}
    		});
    		}
    		// The SMS-code button always appears. optInt gives 0 when "error" is missing, so a
    		// reply without that field counts as success and opens the code-entry dialog. A
    		// non-zero error polls the server and shows a toast.
    		b.setNegativeButton(button, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				showProgressDialog();
    				app.getComm().querySendSmsCode(phone, new CommCallback() {

    					public void onCommResponse(String reg, JSONObject response) {
    						hideProgressDialog();
    						ActivityHelper.this.onCommResponse(reg, response);
    						int error = response.optInt("error");
    						if (error == 0) {
    							verificationHasBeenRequested = true;
    							showCheckSmsDialog();
    						} else {
    							pollServer();
    							showStatus(mResources.getString(R.string.cannot_send_verification_code));
    						}
    					}

    					public void onCommFailure(String reg, String msg) {
    						ActivityHelper.this.onCommFailure(reg, msg);
    					}

    					public Activity getUiThreadRunner() {
    						return activity;
    					}
    				});
    			}
    		});
    		b.create().show();
    }

    /**
     * An empty code closes the dialog and sends nothing. A non-zero error from the check opens the
     * dialog again, so the user can retry until it succeeds or they cancel. Success marks
     * verification as requested and polls the server.
     */
    public void showCheckSmsDialog() {
    		final String phone = phoneToVerify;
    		View layout = LayoutInflater.from(activity).inflate(R.layout.verify_check_sms_code, null);
    		TextView infoText = (TextView) layout.findViewById(R.id.sms_code_info);
    		final TextView codeText = (TextView) layout.findViewById(R.id.sms_code);
    		
    		infoText.setText(String.format(activity.getString(R.string.verify_check_sms_code_info), phone));
    		
    		new AlertDialog.Builder(activity)
    			.setTitle(R.string.verify_check_sms_code_title)
    			.setView(layout)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					String code = codeText.getText().toString();
    					if (!TextUtils.isEmpty(code)) {
    						showProgressDialog();
    						app.getComm().queryCheckSmsCode(phone, code, new CommCallback() {
    							
    							public void onCommResponse(String reg, JSONObject response) {
    								ActivityHelper.this.onCommResponse(reg, response);
    								int error = response.optInt("error");
    								if (error != 0) {
    									showCheckSmsDialog();
    								} else {
    									verificationHasBeenRequested = true;
    									pollServer();
    								}
    							}
    							
    							public void onCommFailure(String reg, String msg) {
    								ActivityHelper.this.onCommFailure(reg, msg);
    							}
    							
    							public Activity getUiThreadRunner() {
    								return activity;
    							}
    						});
    					}
    				}
    				
    			})
    			.setNegativeButton(android.R.string.cancel, null)
    			.create().show();
    }

    /**
     * The phone-state listener is registered on the UI thread. The number is saved in prefs as the
     * direct number before the call starts. The request code routes the return to the
     * ACT_REQ_SYSTEM_PHONE_CALL branch of onActivityResult. ACTION_CALL needs the CALL_PHONE
     * permission.
     */
    public void makePhoneCall(String number) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                TelephonyUtil.newInstance(activity).addPhoneStateListener(activity);
            }
        });
        
        Log.v(TAG, "Make phone call: '" + number + "'");
        
        getPrefs().saveDirectNumber(number);
        
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(callIntent, ACT_REQ_SYSTEM_PHONE_CALL);
    }
    
    /**
     * The fragment is created once and reused, and it is added only when it is not already added,
     * so repeated calls do not stack spinners. commitAllowingStateLoss lets this run after the
     * activity's state was saved. The cast requires a BaseFragmentActivity: any other activity
     * makes it throw, and the exception is only logged.
     */
    public void showProgressDialog() {
    	try {
	        if (mProgressDialog == null) {
	            mProgressDialog = ProgressDialogFragment.newInstance(null);
	        }
	        
	        if (mProgressDialog != null && !mProgressDialog.isAdded()) {
	            final FragmentTransaction ft = ((BaseFragmentActivity) activity).getSupportFragmentManager()
	                    .beginTransaction();
	            ft.add(mProgressDialog, "progress");
	            ft.commitAllowingStateLoss();
	        }
    	} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
    }
    /**
     * Dismissal is also allowed after the state was saved. It does nothing if the fragment was
     * never added.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isAdded()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Forwards only to activities of the two base types. Any other activity ignores the approval.
     */
    void onConfirmDialogApproved() {
    	Log.v(TAG, "onConfirmDialogApproved");
    	
    	if (activity instanceof BaseActivity) {
    		((BaseActivity) activity).onConfirmDialogApproved();
    	} else if (activity instanceof BaseFragmentActivity) {
    		((BaseFragmentActivity) activity).onConfirmDialogApproved();	
    	}
    }

    /**
     * Hides the built-in title, home and up views and puts an ActionBarCustomView in their place.
     * That view holds the title from then on.
     */
    void setupActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.actionbar_background_color)));

		mBackActionAndTitle = new ActionBarCustomView(activity);
		actionBar.setCustomView(mBackActionAndTitle.getView());
	}

    private void setupActionBar() {
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		setupActionBar(actionBar);
	}

	/**
	 * Sets up the action bar on first use, which requires the activity to be an AppCompatActivity
	 * with a support action bar.
	 */
	public void updateActivityTitle(int res) {
		if (mBackActionAndTitle == null) {
			setupActionBar();
		}
		mBackActionAndTitle.updateActivityTitle(res);
	}

	public void updateActivityTitle(String title) {
		if (mBackActionAndTitle == null) {
			setupActionBar();
		}
		mBackActionAndTitle.updateActivityTitle(title);
	}

}
