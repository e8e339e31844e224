/*
 * Implements the helper on the legacy Contacts.People provider. setupListActivity binds a managed
 * query of people who have a primary phone to an AlphaCursorAdapter. onItemSelected and
 * convertAllPhoneContactsToTornetia both build their Contacts through
 * convertPhoneContactToTornetia, which reads each phone row under the person, maps its type and
 * normalizes its number with Prefs. getContactNameForDest looks a number up through the phones
 * filter URI.
 */
package com.tornetia;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

import java.util.ArrayList;

public class PhoneContactsHelper1 extends PhoneContactsHelper {
	private final static String TAG = "PCH1";
	
	/**
	 * Column set shared by the list query and the bulk conversion; onItemSelected reads _ID and
	 * DISPLAY_NAME from the list cursor by name, so both columns must stay in it.
	 */
	private static final String[] PROJECTION = new String[] {
		Contacts.People._ID,
		Contacts.People.DISPLAY_NAME,
		Contacts.People.PRIMARY_PHONE_ID
    };	

	@Override
	public void setupListActivity(ListActivity la) {
		final App app = (App)la.getApplication();
	    // Keeps only people whose primary phone id is positive, sorted by NAME ascending;
	    // managedQuery ties the cursor to the activity's lifecycle.
	    Cursor c = la.managedQuery(Contacts.People.CONTENT_URI, PROJECTION, Contacts.PeopleColumns.PRIMARY_PHONE_ID + " > 0", null, Contacts.People.NAME + " ASC");
	    {
		    // Only logs the column names; nothing here changes the cursor.
		    String[] cc = c.getColumnNames();
		    for(String t:cc) {
		    	Log.v(TAG,t);
		    }
	    }
		final int idCol = c.getColumnIndex(Contacts.People._ID);
		final int displayNameCol = c.getColumnIndex(Contacts.People.DISPLAY_NAME);
	    la.startManagingCursor(c);
		String[] from = {Contacts.People.DISPLAY_NAME,Contacts.People._ID};
		// from and to pair by position: the display name goes into text1, and _ID goes into
		// badge_text, where the binder replaces the raw id with the caps badge.
		int[] to = {R.id.text1, R.id.badge_text};
		
		SimpleCursorAdapter adapter = new AlphaCursorAdapter(la, R.layout.list_item_1_avatar_badge, c, from, to, displayNameCol);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				// Only the _ID column is handled here; returning false for the name lets the
				// adapter bind it as plain text, while returning true stops the adapter from
				// writing the id itself.
				if (columnIndex==idCol) {
					long contactId = c.getLong(idCol);
					int caps = app.getData().getCapsForPContact(contactId);
					TextView tv = (TextView)view;
					// Example: caps with either the push-messaging or the SIP-calling bit set show
					// " FREE "; caps of 0 set the badge to empty text, which also clears any badge
					// left on a reused row view.
					tv.setText((caps&(ContactItem.CAPS_PUSH_MESSAGING|ContactItem.CAPS_SIP_CALLING))!=0?" FREE ":"");
					return true;
				}
				return false;
			}
		});
		la.setListAdapter(adapter);     
	}

	@Override
	public Contact onItemSelected(ListActivity la, Cursor cursor, int position) {
		int idCol = cursor.getColumnIndex(Contacts.People._ID);
		int displayNameCol = cursor.getColumnIndex(Contacts.People.DISPLAY_NAME);
        String displayName = cursor.getString(displayNameCol);
        int personId = cursor.getInt(idCol);
        App app = ((App)la.getApplication());
        Prefs prefs = app.getPrefs();
        Contact c = convertPhoneContactToTornetia(la, prefs, personId);
        // The conversion fills only phone items, so the name from the list row is copied in here.
        c.name = displayName;
        return c;
	}

	@Override
	public String getContactNameForDest(Context c, String dest) {
		String s = "";
		// A null or empty dest returns "" without any query.
		if (TextUtils.isEmpty(dest)) return s;
    	final String[] projection = {Contacts.Phones.DISPLAY_NAME,Contacts.Phones.NUMBER};
		Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(dest));
		Cursor cc = c.getContentResolver().query(uri, projection, null, null, null);
		// Only the first matching row's name is used; a null cursor or no match leaves "".
		if (cc != null && cc.moveToFirst()) {
			int col = cc.getColumnIndex(Contacts.Phones.DISPLAY_NAME);
			s = cc.getString(col);
		}
		if (cc != null)
			cc.close();
		return s;
	}

	/**
	 * Maps legacy provider phone types to ContactItem types; any type other than home, mobile and
	 * work, for example a work fax, becomes TYPE_OTHER.
	 */
	private final static int convertPhoneType(int type) {
		if (type == Contacts.PhonesColumns.TYPE_HOME)
			type = ContactItem.TYPE_HOME;
		else if (type == Contacts.PhonesColumns.TYPE_MOBILE)
			type = ContactItem.TYPE_MOBILE;
		else if (type == Contacts.PhonesColumns.TYPE_WORK)
			type = ContactItem.TYPE_WORK;
		else
			type = ContactItem.TYPE_OTHER;
		return type;
	}
	
	@Override
	public Contact convertPhoneContactToTornetia(Context c, Prefs prefs, long contactId) {
		Contact cc = new Contact();
        Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
        // Appends the phones sub-directory to the person's URI, so the query returns only that
        // person's numbers.
        Uri phonesUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
        Cursor phones = c.getContentResolver().query(phonesUri, null, null, null, null);
		try {
	        int phoneColumnIndex = phones.getColumnIndex(Contacts.PhonesColumns.NUMBER);
	        int typeColumnIndex = phones.getColumnIndex(Contacts.PhonesColumns.TYPE);
	        // A person with no phone rows yields an empty Contact, and the cursor is closed in
	        // finally either way.
	        if (phones.moveToFirst()) {
	            do {
	            	String dest = phones.getString(phoneColumnIndex);
	            	int type = phones.getInt(typeColumnIndex);
	            	type = convertPhoneType(type);
	        		dest = prefs.normalizePhoneNumber(dest);
	        		cc.appendItem(ContactItem.KIND_PHONE, type, dest, 0);
	            } while (phones.moveToNext());
	        }
		} finally {
			phones.close();
		}
		return cc;
	}

	@Override
	public ArrayList<Contact> convertAllPhoneContactsToTornetia(Context c, Prefs prefs) {
		ArrayList<Contact> arr = new ArrayList<Contact>();
	    // Same selection and order as the list, but queried through the content resolver, so the
	    // cursor is unmanaged and must be closed in the finally below.
	    Cursor cursor = c.getContentResolver().query(Contacts.People.CONTENT_URI, PROJECTION, Contacts.PeopleColumns.PRIMARY_PHONE_ID + " > 0", null, Contacts.People.NAME + " ASC");
	    {
		    String[] cc = cursor.getColumnNames();
		    for(String t:cc) {
		    	Log.v(TAG,"conv all: "+t);
		    }
	    }
		final int idCol = cursor.getColumnIndex(Contacts.People._ID);
		final int displayNameCol = cursor.getColumnIndex(Contacts.People.DISPLAY_NAME);
		try {
			if (cursor.moveToFirst()) {
				do {
			        String displayName = cursor.getString(displayNameCol);
			        int personId = cursor.getInt(idCol);
			        // Runs one more phones query per person, through the same path as a single
			        // tap.
			        Contact cc = convertPhoneContactToTornetia(c, prefs, personId);
			        cc.name = displayName;
			        arr.add(cc);
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arr;
	}
}
