/*
 * Shows the device's phone contacts as a list with fast scrolling and text filtering. When a row
 * is tapped, that row is turned into a Contact, and App is asked to show its view screen. The
 * list's cursor and adapter come from the App's PhoneContactsHelper, and that same helper converts
 * the tapped cursor row, so the two steps share one helper instance.
 */
package com.tornetia;

import android.app.Activity;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tornetia.db.Contact;

public class PhoneContactsActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private PhoneContactsHelper helper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
	    ListView lv = getListView();
	    lv.setFastScrollEnabled(true);
		lv.setTextFilterEnabled(true);
	    lv.setOnItemClickListener(this);
	    helper = ((App)getApplication()).getPhoneContactsHelper();
	    helper.setupListActivity(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Analytics.logEvent("pcontact");
		// A negative position, which can come from a header or an invalid row, is ignored, so no
		// Contact is built.
		if (position>=0) {
			Cursor cursor = (Cursor)parent.getItemAtPosition(position);
			Contact c = helper.onItemSelected(this, cursor, position);
			((App)getApplication()).selectedPhoneContact = c;
			((App)getApplication()).showViewVContact(getUserActivity(), App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT);
		}
	}
	
	/**
	 * Goes up at most two levels of parent activities; if the direct parent is not a UserActivity,
	 * the grandparent is returned without being checked.
	 */
	private Activity getUserActivity() {
		Activity a = getParent();
		if (!(a instanceof UserActivity)) a = a.getParent();
		return a;
	}   
}
