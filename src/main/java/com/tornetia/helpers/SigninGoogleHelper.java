/*
 * Chooses the Google sign-in implementation. On API level ECLAIR and above it loads
 * SigninGoogleHelper5 by name through reflection; on a lower level, or if that load fails, it
 * returns this base class, whose methods do nothing and whose init returns false.
 */
package com.tornetia.helpers;

import android.app.Dialog;
import android.os.Build;

import com.tornetia.activities.SigninActivity;

public class SigninGoogleHelper {
	public static SigninGoogleHelper newSigninGoogleHelper() {
		SigninGoogleHelper sgh = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				sgh = (SigninGoogleHelper) Class.forName(
						"com.tornetia.helpers.SigninGoogleHelper5").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sgh == null) {
			sgh = new SigninGoogleHelper();
		}
		return sgh;
	}

	public Dialog onCreateDialog(int id) {
		// do nothing
		return null;
	}

	public boolean init(SigninActivity activity) {
		// do nothing
		return false;
	}

	public void gotGoogleAccount(boolean invalidateToken) {
		// do nothing
	}
}
