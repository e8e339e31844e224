package com.tornetia;

import android.app.Activity;
import android.database.ContentObserver;

import com.tornetia.helpers.ContactsHelper;
import com.tornetia.preferences.Prefs;

/**
 * Rebuilds the contact list after a change to the phone contacts, at most once per threshold
 * window.
 */
public class ContactsContentObserver extends ContentObserver {

    private Activity mActivity;
    private Prefs mPrefs;
	private ContactsHelper mContactsHelper;
    private long lastTimeofCall = 0;
    private long lastTimeofUpdate = 0;
    private long threshold_time = 10 * 1000;

	public ContactsContentObserver(Prefs mPrefs, Activity activity, ContactsHelper contactsHelper) {
		// No Handler is given, so onChange is not posted to a looper.
		super(null);
        this.mActivity = activity;
        this.mPrefs = mPrefs;
        this.mContactsHelper = contactsHelper;
	}


	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

        lastTimeofCall = System.currentTimeMillis();
        // Ignore all changes for a specific time
        if (lastTimeofCall - lastTimeofUpdate > threshold_time) {
            mContactsHelper.convertAllPhoneContactsToTornetia(mPrefs, mActivity);
            mContactsHelper.resetFreeContacts();
            // Taken after the work ends, so the window counts from the end of the rebuild.
            lastTimeofUpdate = System.currentTimeMillis();
        }
	}

}
