/*
 * Reacts to changes in the device contacts by converting all phone contacts again and resetting
 * free contacts, at most once per ten-second window. Changes inside the window are dropped, not
 * deferred: after an update at 0 s, a change at 4 s does nothing and one at 12 s runs again.
 */
package com.tornetia;

import android.app.Activity;
import android.database.ContentObserver;

import com.tornetia.helpers.ContactsHelper;
import com.tornetia.preferences.Prefs;

public class ContactsContentObserver extends ContentObserver {

    private Activity mActivity;
    private Prefs mPrefs;
	private ContactsHelper mContactsHelper;
    private long lastTimeOfChange = 0;
    private long lastTimeOfUpdate = 0;
    private long threshold_time = 10 * 1000;

	public ContactsContentObserver(Prefs prefs, Activity activity, ContactsHelper contactsHelper) {
		super(null);
        this.mActivity = activity;
        this.mPrefs = prefs;
        this.mContactsHelper = contactsHelper;
	}


	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

        lastTimeOfChange = System.currentTimeMillis();
        // Ignore all changes for a specific time
        if (lastTimeOfChange - lastTimeOfUpdate > threshold_time) {
            mContactsHelper.convertAllPhoneContactsToTornetia(mPrefs, mActivity);
            mContactsHelper.resetFreeContacts();
            lastTimeOfUpdate = System.currentTimeMillis();
        }
	}

}
