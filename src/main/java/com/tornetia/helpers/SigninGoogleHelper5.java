/*
 * Gets a Google OAuth token for the profile scope through AccountManager on behalf of
 * SigninActivity. init must run first: it stores the activity and loads the cached token from the
 * activity's shared preferences. gotGoogleAccount(boolean) reuses the account name saved in
 * preferences, invalidating the cached token if asked. If no saved account is found, it lets the
 * user pick one, directly when there is only one or through the dialog built by onCreateDialog.
 * The chosen account name and any token received are saved to preferences and passed back to the
 * activity.
 */
package com.tornetia.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tornetia.R;
import com.tornetia.activities.SigninActivity;
import com.tornetia.util.Constants;
import com.tornetia.util.Log;

public class SigninGoogleHelper5 extends SigninGoogleHelper {

	private static final String TAG = "SGH5";
	private static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private SigninActivity activity;

	private AccountManager accountManager;
	private String googleAuthToken = null;

	@Override
	public boolean init(SigninActivity activity) {
		this.activity = activity;
		googleAuthToken = getPref(SigninActivity.GA_ACCOUNT_TOKEN);
		// Unlike the base class this returns true.
		return true;
	}

	private String getPref(String key) {
		return activity.sharedPrefs.getString(key, null);
	}

	private void setPref(String key, String value) {
		SharedPreferences.Editor ed = activity.sharedPrefs.edit();
		ed.putString(key, value);
		// commit writes synchronously, so the value is stored before the next getPref reads it.
		ed.commit();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		ensureAccountManager();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.select_google_account));
		final Account[] accounts = accountManager
				.getAccountsByType("com.google");
		int size = accounts.length;
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = accounts[i].name;
		}
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes names, built in the same order as accounts, so it selects the
				// matching account.
				gotGoogleAccount(accounts[which]);
			}
		});
		return builder.create();
	}

	@Override
	public void gotGoogleAccount(boolean invalidateToken) {
		Log.v(TAG, "getGoogleAccount(expired) expired=" + invalidateToken);
		// Must run before findGoogleAccountByName and selectGoogleAccount, which use
		// accountManager without checking it.
		ensureAccountManager();
		Account account = findGoogleAccountByName(getPref(SigninActivity.GA_ACCOUNT_NAME));
		if (account != null) {
			if (invalidateToken) {
				// The old token is removed from AccountManager's cache so that the following
				// getAuthToken fetches a new one instead of returning the same token.
				accountManager.invalidateAuthToken(
						"com.google", googleAuthToken);
			}
			gotGoogleAccount(account);
		} else {
			selectGoogleAccount();
		}
	}

	private Account findGoogleAccountByName(String name) {
		if (name == null)
			return null;
		for (Account acc : accountManager
				.getAccountsByType("com.google")) {
			if (name.equals(acc.name)) {
				return acc;
			}
		}
		return null;
	}

	private void selectGoogleAccount() {
		Account[] accounts = accountManager
				.getAccountsByType("com.google");
		// No accounts reports a failure, one account is used directly, and several show
		// DIALOG_GOOGLE_ACCOUNTS, built by onCreateDialog as the chooser.
		if (accounts == null || accounts.length == 0) {
			activity.onGoogleAuthTokenFailed(activity
					.getString(R.string.no_google_accounts_found));
		} else if (accounts.length == 1) {
			gotGoogleAccount(accounts[0]);
		} else {
			activity.showDialog(Constants.DIALOG_GOOGLE_ACCOUNTS);
		}
	}

	void gotGoogleAccount(final Account account) {
		setPref(SigninActivity.GA_ACCOUNT_NAME, account.name);
		Log.v(TAG, "getGoogleAccount(Account) acc.name=" + account.name);
		// With a null handler, AccountManager runs the callback on the main thread.
		accountManager.getAuthToken(account, GOOGLE_AUTH_TOKEN_TYPE, null,
				activity, new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bundle = future.getResult();
							if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								googleAuthToken = bundle
										.getString(AccountManager.KEY_AUTHTOKEN);
								setPref(
										SigninActivity.GA_ACCOUNT_TOKEN,
										googleAuthToken);
								activity.onGoogleAuthToken(account.name,
										googleAuthToken);
							} else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
								Intent intent = (Intent) bundle
										.getParcelable(AccountManager.KEY_INTENT);
								// FLAG_ACTIVITY_NEW_TASK is cleared because startActivityForResult
								// reports an immediate cancel when the activity starts in a new
								// task; the real result comes back under ACT_REQ_GOOGLE_AUTH.
								int flags = intent.getFlags()
										& ~Intent.FLAG_ACTIVITY_NEW_TASK;
								intent.setFlags(flags);
								activity.startActivityForResult(intent,
										Constants.ACT_REQ_GOOGLE_AUTH);
							}
						} catch (Exception e) {
							// getResult throws on cancellation, authenticator or I/O errors, and
							// each of these is reported to the activity as a failure.
							handleException(e);
						}
					}
				}, null);

	}

	void handleException(Exception e) {
		e.printStackTrace();
		// The fixed text stands in when the exception has no message, since the log call needs a
		// string.
		Log.e(TAG, e.getMessage() != null ? e.getMessage()
				: "SigninGoogleHelper5.handleException");
		activity.onGoogleAuthTokenFailed("Error signing in with Google Account: "
				+ e.getMessage());
	}

	private void ensureAccountManager() {
		if (accountManager == null) {
			accountManager = AccountManager.get(activity);
		}
	}
}
