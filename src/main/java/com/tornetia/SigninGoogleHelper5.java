/*
 * Signs in with a Google account through AccountManager and reports back to SigninActivity through
 * onGoogleAuthToken or onGoogleAuthTokenFailed. gotGoogleAccount(boolean) reuses the account name
 * saved in the activity's sharedPrefs. Failing that, it takes the only account directly or opens a
 * picker dialog when there are several. gotGoogleAccount(Account) saves the name and requests a
 * token. When user approval is needed, it starts the returned intent under ACT_REQ_GOOGLE_AUTH so
 * SigninActivity can ask again. init must run first, because the other methods use the activity it
 * stores.
 */
package com.tornetia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class SigninGoogleHelper5 extends SigninGoogleHelper {
	private AccountManager accountManager;
	private SigninActivity activity;
	private String googleAuthToken=null;
	/**
	 * The "oauth2:" prefix asks AccountManager for an OAuth2 access token with the scope that
	 * follows it.
	 */
	private static final String GOOGLE_AUTH_TOKEN_TYPE="oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private static final String TAG="SGH5";

	boolean init(SigninActivity a) {
		activity=a;
		// The token is cached so that a later invalidation can tell AccountManager which token to
		// drop.
		googleAuthToken=getPref(SigninActivity.GA_ACCOUNT_TOKEN);
		return true;
	}

	private String getPref(String p) {
		return activity.sharedPrefs.getString(p,null);
	}

	private void setPref(String p, String v) {
		SharedPreferences.Editor e=activity.sharedPrefs.edit();
		e.putString(p,v);
		e.commit();
	}

	Dialog onCreateDialog(int id) {
		ensureAccountManager();
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.select_google_account));
		// The list is built in the same order as accounts, so the clicked index selects the
		// matching Account.
		final Account[] accounts=accountManager.getAccountsByType("com.google");
		int size=accounts.length;
		String[] names=new String[size];
		for (int i=0;i<size;i++) {
			names[i]=accounts[i].name;
		}
		builder.setItems(names,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SigninGoogleHelper5.this.gotGoogleAccount(accounts[which]);
			}
		});
		return builder.create();
	}
	
	void gotGoogleAccount(boolean invalidate) {
		Log.v(TAG,"getGoogleAccount(expired) expired="+invalidate);
		ensureAccountManager();
		Account acc=findGoogleAccountByName(getPref(SigninActivity.GA_ACCOUNT_NAME));
		if (acc!=null) {
			if (invalidate) {
				// Removes the rejected token from AccountManager's cache, so the next getAuthToken
				// fetches a new token instead of returning the same one.
				accountManager.invalidateAuthToken("com.google",googleAuthToken);
			}
			gotGoogleAccount(acc);
		} else {
			selectGoogleAccount();
		}
	}

	private Account findGoogleAccountByName(String name) {
		if (name!=null) {
			Account[] accounts=accountManager.getAccountsByType("com.google");
			for (int i=0,size=accounts.length;i<size;i++) {
				Account a=accounts[i];
				if (name.equals(a.name)) {
					return a;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	private void selectGoogleAccount() {
		Account[] accounts=accountManager.getAccountsByType("com.google");
		// With no accounts the failure is reported; with exactly one it is used without asking;
		// with several a picker is shown.
		if (accounts==null || accounts.length==0) {
			activity.onGoogleAuthTokenFailed(activity.getString(R.string.no_google_accounts_found));
		} else if (accounts.length==1) {
			gotGoogleAccount(accounts[0]);
		} else {
			activity.showDialog(Constants.DIALOG_GOOGLE_ACCOUNTS);
		}
	}

	void gotGoogleAccount(final Account acc) {
		setPref(SigninActivity.GA_ACCOUNT_NAME,acc.name);
		Log.v(TAG,"getGoogleAccount(Account) acc.name="+acc.name);
		Bundle options=null;
		// The null handler makes AccountManager run the callback on the main thread, so the
		// callback can touch the activity directly.
		accountManager.getAuthToken(acc,GOOGLE_AUTH_TOKEN_TYPE,options, activity,new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					//	Google auth complete
					Bundle result=future.getResult();
					if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
						//	Google returned an authtoken
						String authtoken=result.getString(AccountManager.KEY_AUTHTOKEN);
						googleAuthToken=authtoken;
						setPref(SigninActivity.GA_ACCOUNT_TOKEN,googleAuthToken);
						activity.onGoogleAuthToken(acc.name,googleAuthToken);
					} else if (result.containsKey(AccountManager.KEY_INTENT)) {
						//	Google returned an intent
						Intent intent=(Intent)result.getParcelable(AccountManager.KEY_INTENT);
		    			// Clearing NEW_TASK is needed because an activity started with that flag
		    			// returns a cancelled result at once, and onActivityResult would never see
		    			// the approval.
		    			intent.setFlags(intent.getFlags()&~Intent.FLAG_ACTIVITY_NEW_TASK);
		    			activity.startActivityForResult(intent,Constants.ACT_REQ_GOOGLE_AUTH);
					}
				} catch (Exception ex) {
					handleException(ex);
				}
			}
		},null);
	}
	
	//	generic error management
	void handleException(Exception ex) {
		// getResult throws when the request is cancelled or fails, and its message is passed on
		// with a prefix to the activity's status display.
		ex.printStackTrace();
		Log.e(TAG,ex.getMessage());
		String errorMessage="Error signing in with Google Account: " +
		ex.getMessage();
		activity.onGoogleAuthTokenFailed(errorMessage);
	}

	private void ensureAccountManager() {
		// Created on first use, since onCreateDialog and gotGoogleAccount can each be the first
		// caller.
		if (accountManager==null) {
			accountManager=AccountManager.get(activity);
		}
	}

}
