/*
 * Runs the sign-in screen: a username/password login, a registration form, and Google or Facebook
 * sign-in. Each one sends a request through getComm() with this activity as the callback. Replies
 * arrive in onCommResponse, which on success fetches changes and finishes with RESULT_OK once the
 * data reports a logged-in user. When the server answers an OAuth2 sign-in with error 6, the
 * screen switches to link mode. In that mode the user logs in with a username and password, and
 * the pending Google or Facebook token is then attached with queryAddLinkedAccount. The
 * sentLinkedAccount fields carry that token from notifyTornetiaServer through buildUi to
 * onCommResponse.
 */
package com.tornetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONObject;

public class SigninActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Keys into sharedPrefs; SigninGoogleHelper5 reads and writes the stored Google account name
	 * and token under GA_ACCOUNT_NAME and GA_ACCOUNT_TOKEN.
	 */
	static final String GA_ACCOUNT_NAME="ga_account_name";
	static final String GA_ACCOUNT_TOKEN="ga_account_token";
	static final String GA_ACCOUNT_EXPIRES="ga_account_expires";
	static final String FB_ACCESS_TOKEN="fb_access_token";
	static final String FB_ACCESS_EXPIRES="fb_access_expires";
	/**
	 * This activity's private preferences, which SigninGoogleHelper5 reads and edits directly
	 * through this field.
	 */
	SharedPreferences sharedPrefs;

	private static final String TAG="Signin";

	private SigninGoogleHelper googleHelper;
	private TextView loginName;
	private TextView loginPassword;
	private Button voxLoginButton;
	private TextView registerEmail;
	private TextView registerPassword;
	private TextView registerPassword2;
	private Button voxRegisterButton;
	/**
	 * The sign-in method of the last request: 0 for username/password, otherwise a
	 * LINKED_ACCOUNT_TYPE_ value. onCommResponse uses it to choose how to react to a failed
	 * sign-in.
	 */
	private int loginAccountType=0;
	private int sentLinkedAccountType=0;
	private String sentLinkedAccountToken;
	private String sentLinkedAccountEmail;
	/**
	 * Set true only when notifyTornetiaServer switches to a different account type. It allows a
	 * failed Google sign-in one retry with an invalidated token, and the flag is cleared before
	 * that retry.
	 */
	private boolean canRetryToRevalidate=false;
	/**
	 * True after the server reports error 6. While set, a successful sign-in is followed by
	 * queryAddLinkedAccount with the saved OAuth2 token.
	 */
	private boolean addLinkedAccountMode=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		
		// Must be assigned before googleHelper.init, which reads the stored Google token through
		// it.
		sharedPrefs=getPreferences(MODE_PRIVATE);
	
		googleHelper=SigninGoogleHelper.newSigninGoogleHelper();
		// The base helper's init returns false, so the Google button is hidden whenever
		// SigninGoogleHelper5 could not be loaded.
		if (googleHelper.init(this)) {
			findViewById(R.id.login_google).setOnClickListener(this);
		} else {
			findViewById(R.id.login_google).setVisibility(View.GONE);
		}
		
		findViewById(R.id.login_facebook).setOnClickListener(this);
		
		loginName=(TextView)findViewById(R.id.login_email_or_mobile);
		loginPassword=(TextView)findViewById(R.id.login_password);
		voxLoginButton=(Button)findViewById(R.id.login_tornetia);
		voxLoginButton.setOnClickListener(this);
		findViewById(R.id.login_recover_password).setOnClickListener(this);
		// One watcher is shared by both login fields, so an edit to either one rechecks both;
		// login is enabled only while neither field is empty.
		TextWatcher twl=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				CharSequence e=loginName.getText();
				CharSequence p=loginPassword.getText();
				boolean enable=true;
				if (e.length()==0) {
					enable=false;
				}
				if (p.length()==0) {
					enable=false;
				}
				voxLoginButton.setEnabled(enable);
			}
		};
		loginName.addTextChangedListener(twl);
		loginPassword.addTextChangedListener(twl);

		registerEmail=(TextView)findViewById(R.id.register_email);
		registerPassword=(TextView)findViewById(R.id.register_password);
		registerPassword2=(TextView)findViewById(R.id.register_password2);
		voxRegisterButton=(Button)findViewById(R.id.register_tornetia);
		voxRegisterButton.setOnClickListener(this);
		// Registration needs a non-empty email and a non-empty password with a matching
		// confirmation. The toString calls make equals compare text, so "abc" against "abd" keeps
		// the button disabled.
		TextWatcher twr=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				CharSequence e=registerEmail.getText();
				CharSequence p1=registerPassword.getText().toString();
				CharSequence p2=registerPassword2.getText().toString();
				boolean enable=true;
				if (e.length()==0) {
					enable=false;
				}
				if (p1.length()==0) {
					enable=false;
				} else {
					if (!p1.equals(p2)) {
						enable=false;
					}
				}
				voxRegisterButton.setEnabled(enable);
			}
		};
		registerEmail.addTextChangedListener(twr);
		registerPassword.addTextChangedListener(twr);
		registerPassword2.addTextChangedListener(twr);
		
		findViewById(R.id.signin_license).setOnClickListener(this);

		// The first launch goes through the same setup path as later intents.
		onNewIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// An extra value of 7 selects the registration form; a missing extra defaults to 0 and
		// shows login.
		boolean register=intent.getIntExtra("com.tornetia.IntentCmd",0)==7;
		// Every new intent drops any pending linked-account flow.
		addLinkedAccountMode=false;
		buildUi(register,addLinkedAccountMode);
		// The phone-number screen's result comes back in onActivityResult as ACT_REQ_THIS_MOBILE.
		if (app.getPrefs().isNewDevicePhoneNumber() || register) {
			helper.showThisMobileActivity();
		}
	}

	private void buildUi(boolean register, boolean linkedAccountMode) {
		// Registration is never combined with the link layout.
		if (register) {
			linkedAccountMode=false;
		}
		findViewById(R.id.signin_oauth2).setVisibility(linkedAccountMode?View.GONE:View.VISIBLE);
		findViewById(R.id.signin_oauth2_link).setVisibility(linkedAccountMode?View.VISIBLE:View.GONE);
		findViewById(R.id.signin_login).setVisibility(register?View.GONE:View.VISIBLE);
		findViewById(R.id.signin_register).setVisibility(register?View.VISIBLE:View.GONE);
		if (register) {
			registerEmail.setText("");
			registerPassword.setText("");
			registerPassword2.setText("");
			voxRegisterButton.setEnabled(false);
		} else {
			TextView tv=(TextView)findViewById(R.id.signin_login_title);
			tv.setText(linkedAccountMode?R.string.signin_vox_login_link_title:R.string.signin_vox_login_title);
			// Prefills the login name saved by the last login or registration.
			loginName.setText(getPrefs().loadDefaultLoginName());
			loginPassword.setText("");
			voxLoginButton.setEnabled(false);
			// Names the provider of the pending token: Facebook unless the sent type is Google.
			// The email in the info line is the one from the server's error 6 reply.
			if (linkedAccountMode) {
				String accountTypeString=getString(R.string.facebook);
				if (sentLinkedAccountType==LINKED_ACCOUNT_TYPE_GOOGLE) {
					accountTypeString=getString(R.string.google);
				}
				String format=getResources().getString(R.string.signin_oauth2_link_title);
				TextView tvOAuth=(TextView)findViewById(R.id.signin_oauth2_link_title);
				tvOAuth.setText(String.format(format,accountTypeString));
				format=getResources().getString(R.string.signin_oauth2_link_info);
				tvOAuth=(TextView)findViewById(R.id.signin_oauth2_link_info);
				tvOAuth.setText(String.format(format,sentLinkedAccountEmail,accountTypeString));
			}
		}
	}
	
	@Override
	public void onActivityResult(int rc, int result, Intent data) {
		super.onActivityResult(rc, result, data);
		if (rc==ACT_REQ_THIS_MOBILE) {
			String mobile=getPrefs().getMyNumber();
			// A missing number, or one shorter than 4 characters (such as "123"), closes the
			// screen. A number such as "5551234" instead refreshes the prefilled login name.
			if (TextUtils.isEmpty(mobile) || mobile.length()<4) {
				finish();
			} else {
				loginName.setText(getPrefs().loadDefaultLoginName());
			}
		} else if (rc==ACT_REQ_GOOGLE_AUTH) {
			// ACT_REQ_GOOGLE_AUTH is the Google authorization intent started by SigninGoogleHelper5.
			// On success the token is requested again without invalidation. Otherwise the account
			// picker is shown.
			if (result==RESULT_OK) {
				googleHelper.gotGoogleAccount(false);
			} else {
				showDialog(DIALOG_GOOGLE_ACCOUNTS);
			}
		}

		// Forwarded only when a Facebook session exists, so the session opened in
		// loginWithFacebook can finish its login flow.
		Session session=Session.getActiveSession();
        if (session!=null) {
        	Session.getActiveSession().onActivityResult(this,rc,result,data);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_google:
			loginWithGoogle(true);
			break;
		case R.id.login_facebook:
			loginWithFacebook(true);
			break;
		case R.id.login_tornetia:
			loginWithTornetia();
			break;
		case R.id.login_recover_password:
			showDialog(DIALOG_RECOVER_PASSWORD);
			break;
		case R.id.register_tornetia:
			registerWithTornetia();
			break;
		case R.id.signin_license:
			helper.showWebDialog("http://www.callservice.example/legal-information/terms-and-conditions/",getString(R.string.signin_license_title));
		}	
	}

	/**
	 * The mobile number from prefs is sent with the form and saved as the default login name, so
	 * the login form is later prefilled with it.
	 */
	private void registerWithTornetia() {
		String mobile=app.getPrefs().getMyNumber();
		String email=registerEmail.getText().toString();
		String pwd=registerPassword.getText().toString();
		getPrefs().saveDefaultLoginName(mobile);
		helper.showProgress(true);
		getComm().queryRegister(email,mobile,pwd,this);
	}

	private void loginWithTornetia() {
		// Resetting to 0 makes a failed reply shake the fields instead of retrying an OAuth2
		// provider.
		loginAccountType=0;
		canRetryToRevalidate=false;
		String name=loginName.getText().toString();
		String pwd=loginPassword.getText().toString();
		getPrefs().saveDefaultLoginName(name);
		helper.showProgress(true);
		getComm().querySigninWithUsernameAndPassword(name,pwd,this);
	}

	private void loginWithGoogle(boolean askUser) {
		helper.showStatus(getResources().getString(R.string.signin_progress_google));
		// Passing true invalidates the cached token before a fresh one is requested, provided a
		// saved account name matches an account on the device.
		googleHelper.gotGoogleAccount(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		case DIALOG_RECOVER_PASSWORD:
			LayoutInflater factory=LayoutInflater.from(this);
			View v=factory.inflate(R.layout.recover_password,null);
			final TextView usernameField=(TextView)v.findViewById(R.id.username);
			usernameField.setText(getPrefs().loadDefaultLoginName());
			// Android caches a dialog created through showDialog, so the username is prefilled
			// with the name saved when the dialog is first shown.
			dialog=new AlertDialog.Builder(this).setTitle(R.string.recover_password_title).setView(v).setPositiveButton(R.string.recover_password_button,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					helper.showProgress(true);
					String p=usernameField.getText().toString();
					app.getComm().queryRecoverPassword(p,SigninActivity.this);
				}
			}).create();
			break;
		case DIALOG_GOOGLE_ACCOUNTS:
			// Lets SigninGoogleHelper5 build the account picker; the base helper returns null
			// here.
			dialog=googleHelper.onCreateDialog(id);
			break;
		default:
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Called by SigninGoogleHelper5 once AccountManager returns a token.
	 */
	void onGoogleAuthToken(String accountName, String authToken) {
		Log.v(TAG,"Google account: "+accountName);
		Log.v(TAG,"Google token received");
		notifyTornetiaServer(LINKED_ACCOUNT_TYPE_GOOGLE,authToken,accountName);
	}
	
	void onGoogleAuthTokenFailed(String error) {
		// A null message falls back to the generic Google sign-in failure text.
		if (error==null) {
			error=getString(R.string.unable_to_sign_in_with_google_account);
		}
		helper.showStatus(error);
	}

	private void loginWithFacebook(boolean askUser) {
		Session.openActiveSession(this,true,new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
	            // The token is sent only once the session is open; other session states are
	            // ignored.
	            if (session.isOpened()) {
	            	notifyTornetiaServer(LINKED_ACCOUNT_TYPE_FACEBOOK,session.getAccessToken(),null);
	            }
			}
		});
	}
	
	void notifyTornetiaServer(int accountType, String token, String email) {
		// Example: Google sign-in after a password login finds 0 != Google, so the type becomes
		// Google and a retry is allowed. A second Google attempt with no other method in between
		// leaves the flag false.
		if (loginAccountType==accountType) {
			canRetryToRevalidate=false;
		} else {
			loginAccountType=accountType;
			canRetryToRevalidate=true;
		}

		// Kept so that an error 6 reply can name this account and later link it.
		sentLinkedAccountType=accountType;
		sentLinkedAccountToken=token;
		sentLinkedAccountEmail=email;
		
		helper.showProgress(true);
		getComm().querySigninWithOAuth2(accountType,token,email,this);

	}

	@Override
	public void onCommResponse(String req, JSONObject json) {
		super.onCommResponse(req, json);
		if (req==Comm.REQ_SIGNIN) {
			if (json.has("auth")) {
				helper.showProgress(true);
				// In link mode this reply is for the password login, so the saved OAuth2 token is
				// attached to that account before changes are fetched.
				if (addLinkedAccountMode) {
					getComm().queryAddLinkedAccount(sentLinkedAccountType,sentLinkedAccountToken,sentLinkedAccountEmail,this);
				} else {
					getComm().queryGetChanges(this);
				}
			} else {
				int error=json.optInt("error",0);
				// The reply carries the email of the linked account. The login form switches to
				// link mode and is prefilled with that email.
				if (error==6) {
					String email=json.optString("email", "");
					sentLinkedAccountEmail=email;
					addLinkedAccountMode=true;
					buildUi(false,addLinkedAccountMode);
					loginName.setText(email);
				} else {
					Animation shake;
					// Password failures shake both fields. For OAuth2 types the reaction depends
					// on canRetryToRevalidate.
					switch (loginAccountType) {
					case 0:
						shake=AnimationUtils.loadAnimation(this,R.anim.shake);
						loginName.startAnimation(shake);
						loginPassword.startAnimation(shake);
						break;
					case LINKED_ACCOUNT_TYPE_FACEBOOK:
						if (canRetryToRevalidate) {
							canRetryToRevalidate=false;
						}
						break;
					case LINKED_ACCOUNT_TYPE_GOOGLE:
						if (canRetryToRevalidate) {
							canRetryToRevalidate=false;
							// Retries once with the cached token invalidated. The reply returns
							// here with the flag already false, so a second failure stops.
							googleHelper.gotGoogleAccount(true);
						}
						break;
					}
				}
			}
		} else if (req==Comm.REQ_ADD_LINKED_ACCOUNT) {
			// Once the account is linked, the same change fetch as a plain sign-in follows.
			helper.showProgress(true);
			getComm().queryGetChanges(this);		
		} else if (req==Comm.REQ_GET_CHANGES) {
			// Finishes only when the fetched data shows a logged-in user.
			if (app.getData().isLoggedIn()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
