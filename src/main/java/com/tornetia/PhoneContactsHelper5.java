/*
 * Implements the helper on the ContactsContract provider. The list shows aggregate contacts that
 * have a phone number, sorted by display name. Converting a single contact queries the phone data
 * rows for one contact id. The bulk conversion reads every email and phone data row in one pass,
 * groups the rows by contact id, removes duplicates within each contact, and returns only contacts
 * that ended up with a phone. Contacts built here carry the provider contact id in ref, which is
 * the key PhoneContactsUtils.getChanges matches records on.
 */
package com.tornetia;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public class PhoneContactsHelper5 extends PhoneContactsHelper {
	private final static String TAG = "PCH5";
	
	/**
	 * HAS_PHONE_NUMBER serves as both the selection column and a bound column, because the binder
	 * uses its slot to hold the badge.
	 */
	private static final String[] PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME, // 1
        ContactsContract.Contacts.HAS_PHONE_NUMBER, // 2
        ContactsContract.Contacts.LOOKUP_KEY,
    };

	@Override
	public void setupListActivity(ListActivity la) {
		final App app = (App)la.getApplication();
	    Cursor c = la.managedQuery(ContactsContract.Contacts.CONTENT_URI, PROJECTION, 
	    		ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null, 
	    		ContactsContract.Contacts.DISPLAY_NAME);
		final int idCol = c.getColumnIndex(ContactsContract.Contacts._ID);
		final int displayNameCol = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		final int hasPhoneCol = c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		String[] from = {ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.HAS_PHONE_NUMBER,ContactsContract.Contacts._ID};
		// from and to pair by position: the name goes into text1, HAS_PHONE_NUMBER into badge_text
		// and _ID into avatar; the binder intercepts the last two.
		int[] to = {R.id.text1, R.id.badge_text, R.id.avatar};
				
		SimpleCursorAdapter adapter = new AlphaCursorAdapter(la, R.layout.list_item_1_avatar_badge, c, from, to, displayNameCol);
		la.getContentResolver();
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				// The badge takes the HAS_PHONE_NUMBER slot, but the caps lookup uses the row's
				// _ID, so the raw 0 or 1 flag is never shown; caps with the push-messaging or
				// SIP-calling bit give " FREE ", and any other caps give empty text.
				if (columnIndex==hasPhoneCol) {
					long contactId = c.getLong(idCol);
					int caps = app.getData().getCapsForPContact(contactId);
					TextView tv = (TextView)view;
					tv.setText((caps&(ContactItem.CAPS_PUSH_MESSAGING|ContactItem.CAPS_SIP_CALLING))!=0?" FREE ":"");
					return true;
				} else if (columnIndex==idCol) {
					// the avatar view is left as it is
					return true;
				}
				return false;
			}
		});
		la.setListAdapter(adapter);        
	}
	
	@Override
	public Contact onItemSelected(ListActivity la, Cursor cursor, int position) {
		int idCol = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		int displayNameCol = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		// The returned Contact has ref set but no name, so the row's display name is copied in
		// below.
		long contactId = cursor.getLong(idCol);
        String displayName = cursor.getString(displayNameCol);
        App app = ((App)la.getApplication());
        Prefs prefs = app.getPrefs();
        Contact c = convertPhoneContactToTornetia(la, prefs, contactId);
        c.name = displayName;
        return c;
	}

	@Override
	public String getContactNameForDest(Context c, String dest) {
		String s = "";
		if (TextUtils.isEmpty(dest)) return s;
    	final String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
	    // The number is URI-encoded so that characters such as '+' or '#' survive as one path
	    // segment of the PhoneLookup filter URI.
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dest));
        Cursor cc = c.getContentResolver().query(uri, projection, null, null, null);
        if (cc!=null) {
        	if (cc.moveToFirst()) {
        		int col = cc.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
        		s = cc.getString(col);
        		// A null or empty name, or a name equal to the number itself, counts as no match;
        		// for example, a lookup of "555" that returns the name "555" yields "".
        		if (s==null || s.length()<=0 || s.equals(dest)) s = "";
        	}
        	cc.close();
        }
		return s;
	}
	
	/**
	 * Same mapping as in the legacy helper but keyed on ContactsContract phone types; every other
	 * type becomes TYPE_OTHER.
	 */
	private final static int convertPhoneType(int type) {
		if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
			type = ContactItem.TYPE_HOME;
		else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
			type = ContactItem.TYPE_MOBILE;
		else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
			type = ContactItem.TYPE_WORK;
		else
			type = ContactItem.TYPE_OTHER;
		return type;
	}
	
	@Override
	public Contact convertPhoneContactToTornetia(Context c, Prefs prefs, long contactId) {
		Contact cc = new Contact();
		cc.ref = contactId;
		// Selects phone data rows by CONTACT_ID and orders super-primary first, so the first
		// appended item is the default number when one is set.
		Cursor phones = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.TYPE}, 
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"="+contactId, null, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY+" DESC");
		try {
			phones.moveToFirst();
			// The count guard stops the do-while from reading an empty cursor; positions 0 and 1
			// follow the projection order NUMBER, TYPE.
			int num = phones.getCount();
			if (num>0) {
	            do {
	            	String dest = phones.getString(0);
	            	int type = phones.getInt(1);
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
		// Groups data rows by contact id; because it is a HashMap, the returned list does not
		// follow the cursor's sort order.
		HashMap<Long,Contact> refToContact = new HashMap<Long,Contact>();
	    // Runs one query over the Data table for email and phone MIME types, sorted by contact id;
	    // the Phone column constants name shared Data columns, so NUMBER and TYPE also read an
	    // email row's address and type.
	    Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, 
	    	    ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?", 
	    	    new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, 
	    	    ContactsContract.Data.CONTACT_ID);
	    try {
			int idCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int displayNameCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int typeCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
			int data1Col = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int data2Col = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			if (cursor.moveToFirst()) {
				// Maps each contact id to the values already appended, so an email or normalized
				// number that appears in several raw contacts is added once.
				HashMap<Long,HashMap<String,Boolean>> checkedContactItems = new HashMap<Long, HashMap<String,Boolean>>();
				do {
					long contactId = cursor.getLong(idCol);
					Contact cc = refToContact.get(contactId);
					HashMap<String,Boolean> checkedItems = checkedContactItems.get(contactId);
					// The first row seen for a contact id creates its Contact and supplies its
					// name.
					if (cc==null) {
						String displayName = cursor.getString(displayNameCol);
						cc = new Contact();
						cc.ref = contactId;
				        cc.name = displayName;
				        refToContact.put(contactId, cc);
				        checkedItems = new HashMap<String, Boolean>();
				        checkedContactItems.put(contactId, checkedItems);
					}
					String kind = cursor.getString(typeCol);
			        String data1 = cursor.getString(data1Col);
					// The selection leaves only email and phone rows, so every row that is not
					// email is treated as a phone.
					if (kind.equals("vnd.android.cursor.item/email_v2")) {
						if (!checkedItems.containsKey(data1)) {
							cc.appendItem(ContactItem.KIND_EMAIL, 0, data1, 0);
							checkedItems.put(data1, true);
						}
					} else {
						int type = cursor.getInt(data2Col);
						type = convertPhoneType(type);
			    		// Numbers are compared after normalization, so two spellings that Prefs
			    		// normalizes to the same string give one item; emails are compared exactly
			    		// as read.
			    		String phone = prefs.normalizePhoneNumber(data1);
			    		if (!checkedItems.containsKey(phone)) {
				    		cc.appendItem(ContactItem.KIND_PHONE, type, phone, 0);
				    		checkedItems.put(phone, true);
			    		}
					}
				} while(cursor.moveToNext());
			}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    } finally {
	    	if (cursor != null)
	    		cursor.close();
	    }

		ArrayList<Contact> arr = new ArrayList<Contact>();
        Iterator<Contact> iter = refToContact.values().iterator();
        while (iter.hasNext()) {
        	Contact cc = iter.next();
        	// Contacts that have only emails are dropped.
        	if (cc.hasKind(ContactItem.KIND_PHONE)) {
        		arr.add(cc);
        	}
        }
		return arr;
	}
    
    /**
     * Returns the contact's photo decoded as a Bitmap, or null when the provider gives no photo
     * stream.
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

}
