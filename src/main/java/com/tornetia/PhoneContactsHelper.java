/*
 * Declares the contact operations the app needs and picks an implementation at runtime. On SDK
 * level 5 or later it loads PhoneContactsHelper5 by class name through reflection, so this class
 * holds no direct reference to the newer contacts API.
 */
package com.tornetia;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.tornetia.db.Contact;

import java.util.ArrayList;

public abstract class PhoneContactsHelper {
	public abstract void setupListActivity(ListActivity la);
	
	public abstract Contact onItemSelected(ListActivity la, Cursor cursor, int position);
	
	public abstract String getContactNameForDest(Context c, String dest);
	
	public abstract Contact convertPhoneContactToTornetia(Context c, Prefs prefs, long contactId);
	
	public abstract ArrayList<Contact> convertAllPhoneContactsToTornetia(Context c, Prefs prefs);

	public static PhoneContactsHelper newPhoneContactsHelper() {
    	PhoneContactsHelper helper = null;
    	if (Build.VERSION.SDK_INT>=5) {
    		String cname = "com.tornetia.PhoneContactsHelper5";
    		try {
	    		Class c = Class.forName(cname);
	    		Object o = c.newInstance();
	    		helper = (PhoneContactsHelper)o;
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	// Any failure in the reflective load, such as a missing class, an instantiation error or a
    	// bad cast, leaves helper null, so PhoneContactsHelper1 is the fallback.
    	if (helper == null) {
    		helper = new PhoneContactsHelper1();
    	}
    	return helper;
	}
}
