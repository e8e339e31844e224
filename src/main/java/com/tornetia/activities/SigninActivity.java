/*
 * Hosts sign-in and registration on one screen: username/password login, registration, Google and
 * Facebook OAuth2 login, and password recovery. Clicks go through onClick to methods that show
 * progress and send a request through getComm() with this activity as callback. Replies come back
 * in onCommResponse, which follows a successful sign-in with either queryAddLinkedAccount or
 * queryGetChanges, and finishes the activity once the fetched data shows a logged-in user.
 * notifyTornetiaServer stores the last OAuth2 type, token and email in fields so a later
 * linked-account request can resend them. Two TextWatchers keep the login and register buttons
 * disabled until their fields are valid.
 */
package com.tornetia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tornetia.Comm;
import com.tornetia.CommCallback;
import com.tornetia.R;
import com.tornetia.helpers.SigninGoogleHelper;
import com.tornetia.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SigninActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private static final String TAG = "Signin";
    public SharedPreferences sharedPrefs;

    /**
     * Receives Facebook login results; onActivityResult forwards every result to it so that
     * loginCallback fires.
     */
    private CallbackManager callbackManager;
    /**
     * Read permissions requested at Facebook login, filled by the instance initializer of an
     * anonymous ArrayList subclass, which is why it declares a serialVersionUID.
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>()
    {
        private static final long serialVersionUID = 1L;
        {
            add("public_profile");
            add("email");
        }
    };
    private TextView loginName;
    private TextView loginPassword;
    private Button voxLoginButton;
    private SigninGoogleHelper googleHelper;
    /**
     * Account type of the most recent sign-in attempt: 0 for username/password, otherwise the
     * LINKED_ACCOUNT_TYPE_* value passed to notifyTornetiaServer; onCommResponse uses it to choose
     * how a failure is handled.
     */
    private int loginAccountType = 0;
    /**
     * Set by notifyTornetiaServer when the account type differs from the previous attempt; it
     * allows one automatic Google retry after a failed sign-in and is cleared once used.
     */
    private boolean canRetryToRevalidate = false;

    public static final String GA_ACCOUNT_NAME = "ga_account_name";
    public static final String GA_ACCOUNT_TOKEN = "ga_account_token";
    public static final String GA_ACCOUNT_EXPIRES = "ga_account_expires";

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The SDK is initialized before the CallbackManager is created and the login callback is
        // registered, so a Facebook login started from onClick has a receiver.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this.loginCallback);
        setContentView( R.layout.signin );
        sharedPrefs = getPreferences( Context.MODE_PRIVATE );
        googleHelper = SigninGoogleHelper.newSigninGoogleHelper();

        // The Google button gets a listener only when the helper initializes; otherwise it is
        // hidden so a Google login cannot be started.
        if (googleHelper.init(this))
        {
            findViewById( R.id.login_google ).setOnClickListener( this );
        }
        else
        {
            findViewById( R.id.login_google ).setVisibility( View.GONE );
        }

        findViewById( R.id.login_facebook ).setOnClickListener( this );

        this.loginName = (TextView)findViewById( R.id.login_email_or_mobile );
        this.loginPassword = (TextView)findViewById( R.id.login_password );

        voxLoginButton = (Button)findViewById( R.id.login_tornetia );
        voxLoginButton.setOnClickListener( this );

        findViewById( R.id.login_recover_password ).setOnClickListener( this );

        // Enables the login button only while both name and password are non-empty; the same
        // watcher is attached to both fields, so an edit in either one rechecks both.
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) 
            {
                CharSequence name = loginName.getText();
                CharSequence pass = loginPassword.getText();
                boolean enable = (name.length() != 0);
                enable = enable && (pass.length() != 0);
                voxLoginButton.setEnabled(enable);
            }    
        };

        this.loginName.addTextChangedListener( watcher );
        this.loginPassword.addTextChangedListener( watcher );

        this.registerEmail = (TextView)findViewById( R.id.register_email );
        this.registerPassword = (TextView)findViewById( R.id.register_password );
        this.registerPassword2 = (TextView)findViewById( R.id.register_password2 );

        voxRegisterButton = (Button)findViewById( R.id.register_tornetia );
        voxRegisterButton.setOnClickListener( this );
        // Reuses the variable for the register watcher: the button is enabled only with a
        // non-empty email, a non-empty password and an identical confirmation, so "abc" with "abd"
        // keeps it disabled.
        watcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) 
            {
                CharSequence email = registerEmail.getText();
                String pass1 = registerPassword.getText().toString();
                String pass2 = registerPassword2.getText().toString();
                boolean enable = (email.length() != 0);
                enable = enable && (pass1.length() != 0);
                enable = enable && pass1.equals( pass2 );
                voxRegisterButton.setEnabled(enable);
            }    
        };

        this.registerEmail.addTextChangedListener( watcher );
        this.registerPassword.addTextChangedListener( watcher );
        this.registerPassword2.addTextChangedListener( watcher );

        findViewById( R.id.signin_license ).setOnClickListener( this );
        findViewById( R.id.signin_privacy ).setOnClickListener( this );


        // Starts outside linked-account mode; the intent extra picks the form, with command 7
        // selecting registration and the default 6, or any other value, selecting login.
        addLinkedAccountMode = false;
        isRegister = false;
        Intent intent = this.getIntent();
        if ( null != intent )
        {
            int cmd = intent.getIntExtra( "com.tornetia.IntentCmd", 6 );
            isRegister = ( cmd == 7 );
        }
        buildUi( isRegister, addLinkedAccountMode );
    }

    /**
     * Last OAuth2 credentials sent by notifyTornetiaServer; queryAddLinkedAccount resends them
     * once a sign-in succeeds in linked-account mode.
     */
    private int sentLinkedAccountType = 0;
    private String sentLinkedAccountEmail;
    private String sentLinkedAccountToken;
    /**
     * Set when a sign-in reply carries error 6; the next successful sign-in then links the saved
     * OAuth2 account before fetching changes.
     */
    private boolean addLinkedAccountMode = false;
    private boolean isRegister = false;
    private TextView registerEmail;
    private TextView registerPassword;
    private TextView registerPassword2;
    private Button voxRegisterButton;

    /**
     * Shows either the register or the login panel and clears its fields; setText fires the
     * watchers, and the button is then disabled explicitly. The login branch replaces the signup
     * title, prefills the saved login name and moves focus to the password when a name exists.
     */
    private void buildUi( boolean showRegUi, boolean addLinkedAccount )
    {
        helper.updateActivityTitle( R.string.signup_activity_tytle );
        findViewById( R.id.signin_login ).setVisibility( showRegUi ? View.GONE : View.VISIBLE );
        findViewById( R.id.signin_register ).setVisibility( showRegUi ? View.VISIBLE : View.GONE );

        if ( showRegUi )
        {
            registerEmail.setText( "" );
            registerPassword.setText( "" );
            registerPassword2.setText( "" );
            voxRegisterButton.setEnabled( false );
        }
        else
        {
            helper.updateActivityTitle( R.string.signin_activity_tytle );
            String name = this.getPrefs().loadDefaultLoginName();
            loginName.setText( name );
            loginPassword.setText( "" );

            if ( !TextUtils.isEmpty( name ) )
                loginPassword.requestFocus();
            voxLoginButton.setEnabled( false );
        }
    }


    /**
     * A cancelled result finishes the activity, yet the request-code checks and the Facebook
     * forwarding below still run for that same result.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
        super.onActivityResult( requestCode, resultCode, data);

        if ( resultCode == RESULT_CANCELED )
        	finish();
        
        if ( requestCode == ACT_REQ_THIS_MOBILE )
        {
            String number = getPrefs().getMyNumber();
            // After request ACT_REQ_THIS_MOBILE the screen stays only if a stored number of at least
            // 4 characters exists. Otherwise it closes.
            if ( !TextUtils.isEmpty( number ) && ( number.length() >= 4 ) )
                loginName.setText( getPrefs().loadDefaultLoginName() );
            else
                finish();
        }
        else if ( requestCode == ACT_REQ_GOOGLE_AUTH )
        {
            if ( resultCode == RESULT_OK )// Screen returned with SUCCESS
            {
            	googleHelper.gotGoogleAccount( false );
            }
            else
            {
                // DIALOG_GOOGLE_ACCOUNTS is built by googleHelper through onCreateDialog.
                showDialog( DIALOG_GOOGLE_ACCOUNTS );
            }
        }
        // Every result is forwarded, including mobile and Google ones; the CallbackManager acts
        // only on the request codes registered with it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) 
    {
        // The keyboard is hidden before any click is handled, using the clicked view's window
        // token.
        hideVirtualKeyboard(v);

        switch(v.getId()) 
        {
            case R.id.login_facebook:
                loginWithFacebook();
                break;

            case R.id.login_google:
                tryLoginWithGoogle();
                break;

            case R.id.register_tornetia:
                registerWithTornetia();
                break;

            case R.id.login_tornetia:
                loginWithTornetia();
                break;

            case R.id.login_recover_password:
                showRecoverPasswordDialog();
                break;

            case R.id.signin_license:
                helper.showWebDialog( "https://app.example/terms2/", getString( R.string.signin_license_title ));
                break;

            case R.id.signin_privacy:
                helper.showWebDialog( "https://app.example/privacy2/", getString( R.string.signin_privacy_title ));
                break;
        }
    }

    /**
     * Sends the email, the stored phone number and the first password; the confirmation was
     * already matched by the watcher. The phone number, not the email, is saved as the default
     * login name.
     */
    private void registerWithTornetia()
    {
        String number = app.getPrefs().getMyNumber();
        String email = registerEmail.getText().toString();
        String pass1 = registerPassword.getText().toString();
        this.getPrefs().saveDefaultLoginName( number );
        helper.showProgress( true );
        this.getComm().queryRegister( email, number, pass1, this );
    }

    private void loginWithTornetia()
    {
        // Resets to the password account type and clears the retry flag, so a failed reply shakes
        // the fields instead of retrying.
        loginAccountType = 0;
        canRetryToRevalidate = false;
        String name = loginName.getText().toString();
        String pass = loginPassword.getText().toString();
        // The typed name is saved before sending, so buildUi and the recovery dialog prefill it
        // next time even if sign-in fails.
        this.getPrefs().saveDefaultLoginName( name );
        helper.showProgress( true );
        this.getComm().querySigninWithUsernameAndPassword( name, pass, this );
    }

    private void tryLoginWithGoogle()
    {
        // READ_CONTACTS must be granted before Google login starts; if it is missing, the answer
        // to the request arrives in onRequestPermissionsResult, which continues only on a grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(this,  new String[] {android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERM_REQUEST_CODE );
        }
        else
        {
            loginWithGoogle();
        }
    }

    private static final int READ_CONTACTS_PERM_REQUEST_CODE = 1;
    private void loginWithGoogle()
    {
        helper.showStatus( getResources().getString( R.string.signin_progress_google ));
        googleHelper.gotGoogleAccount( true );
    }

    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // A denial or an empty result array does nothing and leaves the screen as it was.
        if (requestCode == READ_CONTACTS_PERM_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            loginWithGoogle();
        }
    }

    /**
     * Only DIALOG_GOOGLE_ACCOUNTS is built by googleHelper; any other id goes to the base
     * implementation.
     */
    protected Dialog onCreateDialog( int id ) 
    {
        switch (id) 
        {
            case DIALOG_GOOGLE_ACCOUNTS:
                return googleHelper.onCreateDialog( id );
        }
        return super.onCreateDialog(id);
    }

    /**
     * Prefills the saved login name; the button sends the possibly edited email or number as a
     * recovery request, whose reply only hides progress in onCommResponse.
     */
    private void showRecoverPasswordDialog() 
    {
        final LayoutInflater factory = LayoutInflater.from(SigninActivity.this);
        final View textEntryView = factory.inflate( R.layout.recover_password, null );
        final TextView usernameField = (TextView)textEntryView.findViewById( R.id.username );
        String name = getPrefs().loadDefaultLoginName();
        usernameField.setText( name );
        new AlertDialog.Builder( SigninActivity.this )
            .setTitle( R.string.recover_password_title )
            .setView( textEntryView )
            .setPositiveButton( R.string.recover_password_button, new DialogInterface.OnClickListener() 
             {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    helper.showProgress( true );
                    String emailOrNumber = usernameField.getText().toString();
                    app.getComm().queryRecoverPassword( emailOrNumber, SigninActivity.this );
                }
            })
            .create().show();
    }

    /**
     * Takes a Google email and token and sends them to the server as a Google OAuth2 sign-in.
     */
    public void onGoogleAuthToken( String email, String token ){
        Log.v( TAG, "Google account: " + email );
        notifyTornetiaServer( LINKED_ACCOUNT_TYPE_GOOGLE, token, email );
    }

    /**
     * A null or empty error falls back to the generic Google failure string.
     */
    public void onGoogleAuthTokenFailed( String err ){
        if ( TextUtils.isEmpty( err ) )
            err = getString( R.string.unable_to_sign_in_with_google_account );
        helper.showStatus( err );
    }


    /**
     * A successful Facebook login sends only the access token, with a null email; cancelling does
     * nothing and an error shows an alert.
     */
    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() 
    {
        @Override
        public void onSuccess(LoginResult loginResult) 
        {
            notifyTornetiaServer( LINKED_ACCOUNT_TYPE_FACEBOOK, loginResult.getAccessToken().getToken(), null);
        }

        @Override
        public void onCancel() {}

        @Override
        public void onError(FacebookException exception) 
        {
            showAlert();
        }

        private void showAlert() 
        {
            new AlertDialog.Builder( SigninActivity.this )
                    .setTitle( R.string.cancelled )
                    .setMessage( R.string.permission_not_granted )
                    .setPositiveButton( R.string.ok, null )
                    .show();
        }
    };

    private void loginWithFacebook()
    {
        LoginManager.getInstance().logInWithReadPermissions(this, PERMISSIONS);
    }

    /**
     * Compares the new account type with the previous attempt before overwriting it. For example,
     * password login (0) followed by Google enables one retry, while a second Google attempt in a
     * row does not. The stored phone number and isRegister are sent along with the request.
     */
    void notifyTornetiaServer( int loginAccountType, String token, String email )
    {
        if ( this.loginAccountType != loginAccountType )
            this.canRetryToRevalidate = true;
        else
            this.canRetryToRevalidate = false;

        this.loginAccountType = loginAccountType;
        String number = app.getPrefs().getMyNumber();
        sentLinkedAccountType = loginAccountType;
        sentLinkedAccountToken = token;
        sentLinkedAccountEmail = email;
        helper.showProgress( true );
        this.getComm().querySigninWithOAuth2( loginAccountType, token, email, number, isRegister, this );
    }

    /**
     * Handles replies to sign-in, account linking, change fetching and password recovery after the
     * base class has processed them.
     */
    @Override
    public void onCommResponse( String cmd, JSONObject data)
    {
       super.onCommResponse( cmd, data );

       if ( cmd == Comm.REQ_SIGNIN )
       {
            // A reply with an auth field counts as success; progress stays on during the follow-up
            // request, and the contacts and dialer overlays are flagged to show.
            if ( data.has( "auth" ) )
            {
                helper.showProgress(true);
                if ( addLinkedAccountMode )
                {
                    this.getComm().queryAddLinkedAccount( sentLinkedAccountType, sentLinkedAccountToken, sentLinkedAccountEmail, this );
                }
                else
                {
                    this.getComm().queryGetChanges( this );
                }
                getPrefs().setShowContactsOverlay( true );
                getPrefs().setShowDialerOverlay( true );
            } 
            else 
            {
                int error = data.optInt( "error",  0);
                // Error 6 hides progress, keeps the email from the reply, switches to
                // linked-account mode and shows the login form with that email, so the next
                // password sign-in links the OAuth2 account.
                if ( error == 6 )
                {
                    helper.showProgress( false );
                    String email = data.optString( "email", "" );
                    sentLinkedAccountEmail = email;
                    addLinkedAccountMode = true;
                    buildUi( false, true );
                    loginName.setText( email );
                }
                else
                {
                	// Other errors depend on the attempt type: password login shakes both fields,
                	// Facebook only hides progress, and Google retries once through googleHelper
                	// when the flag was set, leaving progress visible during that retry.
                	switch ( this.loginAccountType )
                	{
	                	case 0:
	                		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
	                		loginName.startAnimation(shake);
	                		loginPassword.startAnimation(shake);
	                		helper.showProgress( false );
	                		break;
	                	case LINKED_ACCOUNT_TYPE_FACEBOOK:
	                        if ( this.canRetryToRevalidate )
	                        {
	                        	this.canRetryToRevalidate = false;
	                        }
	                		helper.showProgress( false );
	                		break;
	                	case LINKED_ACCOUNT_TYPE_GOOGLE:
	                        if ( this.canRetryToRevalidate )
                            {
	                            this.canRetryToRevalidate = false;
	                            googleHelper.gotGoogleAccount( true );//try one more time
                            }
	                        else
                            	helper.showProgress( false );
		                     break;
                	}
                }
            }
       } 
       else if ( cmd == Comm.REQ_ADD_LINKED_ACCOUNT ){
            // Whatever the linking reply contains, changes are fetched next.
            helper.showProgress( true );
            this.getComm().queryGetChanges( this );
       }
       else if ( cmd == Comm.REQ_GET_CHANGES )
       {
            // The activity closes only when the fetched data shows a logged-in user, after
            // starting a device update whose reply goes to CommCallback.EMPTY.
            if ( app.getData().isLoggedIn() )
            {
                app.getComm().queryUpdateDevice( null, null, CommCallback.EMPTY );
                finish();
            }
		}
		else if ( cmd == Comm.REQ_RECOVER_PASSWORD )
		{
            helper.showProgress( false );
        }
	}

    @Override
    public void onCommFailure(String cmd, String error)
    {
        super.onCommFailure( cmd, error );
        // Any failed request hides progress; the base class handles the rest of the failure.
        helper.showProgress( false );
    }

    private void hideVirtualKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
