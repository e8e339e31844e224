/*
 * A no-op Google sign-in helper plus a factory. On API level ECLAIR and above, the factory loads
 * SigninGoogleHelper5 by name through reflection. Any failure falls back to this class, whose init
 * returns false.
 */
package com.tornetia;

import android.app.Dialog;
import android.os.Build;

class SigninGoogleHelper {

	static SigninGoogleHelper newSigninGoogleHelper() {
		SigninGoogleHelper helper=null;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) {
			String cname="com.tornetia.SigninGoogleHelper5";
			try {
				Class<?> clazz=Class.forName(cname);
				helper=(SigninGoogleHelper)clazz.newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (helper==null) {
			helper=new SigninGoogleHelper();
		}
		return helper;
	}

	boolean init(SigninActivity a) {
		return false;
	}

	Dialog onCreateDialog(int id) {
		return null;
	}

	void gotGoogleAccount(boolean invalidate) {
	}
}
