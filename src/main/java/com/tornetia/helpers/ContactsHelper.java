/*
 * Reads the device address book and the app's own contacts provider, and turns their rows into
 * Contact objects and list adapters for ContactsFragment. The two setup methods build each adapter
 * once from a sorted, optionally prefix-filtered query, and later calls hand back the same
 * adapter. The lookup methods query phone rows per contact, normalize each number through Prefs
 * and drop duplicates. The bulk conversion also stores a country code per number through
 * CachingManager, then asks the phone adapter to redraw on the UI thread.
 */
package com.tornetia.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.tornetia.App;
import com.tornetia.PhoneCodeInfo;
import com.tornetia.adapters.PhoneContactsAdapter;
import com.tornetia.adapters.TornetiaContactsAdapter;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;
import com.tornetia.fragments.ContactsFragment;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton holding one phone-contacts adapter and one Tornetia-contacts adapter, each
 * built on first use and reused after that.
 */
public class ContactsHelper{

	private ContactsFragment mFragment;

	private boolean isVoxSelected;
	private Context mContext;
	
	private static final String TAG = "ContactsHelper";

	private PhoneContactsAdapter mPhoneAdapter;
	private CharSequence constraint;
	TornetiaContactsAdapter	mVoxAdapter;

	protected PhoneCodeInfo	info = new PhoneCodeInfo();

	public static final String[] PROJECTION =
			new String[] {
			/* 0 */Phone._ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.LOOKUP_KEY, };
	public static final String[] VOX_PROJECTION =
		new String[] {
		/* 0 */"_id", "id", "name", };


	private static ContactsHelper INSTANCE;
	
	private ContactsHelper(Context c) {
		this.mContext = c;
	}
	
	/**
	 * The Context passed on the first call is the one kept; later calls return that instance and
	 * ignore their argument.
	 */
	public static ContactsHelper getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ContactsHelper(context);
		}
		return INSTANCE;
	}
	
	public void setupVoxListActivity(ContactsFragment fragment, CharSequence constraint) {

		isVoxSelected = true;
		Cursor cursor;
		// The query and its name filter run only while mVoxAdapter is null, so a constraint given
		// on a later call is not applied. Example: constraint "An" binds "An%" to "name LIKE ?",
		// listing names that start with An in ascending order.
		if (mVoxAdapter == null) {
			App app = (App) fragment.getActivity().getApplication();


			this.constraint = constraint;
			if (!TextUtils.isEmpty(constraint)) {
				String where = "name LIKE ?";
				cursor =
					fragment.getActivity()
					.getContentResolver()
					.query(Contact.Contacts.CONTENT_URI, null, where, new String[] { constraint + "%" }, "name ASC");

			} else {
				cursor =fragment.getActivity().getContentResolver()
					.query(Contact.Contacts.CONTENT_URI, null, null, null, "name ASC");
			}

			mVoxAdapter = new TornetiaContactsAdapter(fragment.getActivity(), cursor, true, app);
		}

		fragment.setVoxListAdapter(mVoxAdapter);

		mFragment = fragment;

	}
	
	
	public void setupListActivity(ContactsFragment fragment, CharSequence constraint) {
		isVoxSelected = false;
		Cursor cursor;
		// Only contacts whose HAS_PHONE_NUMBER is above zero are listed, whether or not a name
		// prefix is given.
		if (mPhoneAdapter == null) {
			App app = (App) fragment.getActivity().getApplication();

			if (!TextUtils.isEmpty(constraint)) {
				String where =
					Phone.HAS_PHONE_NUMBER + " > 0 AND " + Phone.DISPLAY_NAME + " LIKE ?";
				cursor =
					fragment.getActivity()
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI, null, where, new String[] { constraint + "%" },
							Phone.DISPLAY_NAME + " ASC");

			} else {
				String where = Phone.HAS_PHONE_NUMBER + " > 0";
				cursor =
					fragment.getActivity()
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI, null, where, null,
							Phone.DISPLAY_NAME + " ASC");
			}

			mPhoneAdapter = new PhoneContactsAdapter(fragment.getActivity(), cursor, true, app);
		} else if (TextUtils.isEmpty(constraint)) {
			mPhoneAdapter.getFilter().filter("");

		}
		fragment.setListAdapter(mPhoneAdapter);

		mFragment = fragment;

	}

	public Contact onItemSelected(ContactsFragment fragment, Cursor c, int position) {
		// The cursor must already sit on the chosen row; its _ID is used as the contact id for the
		// phone query.
		int idIndex = c.getColumnIndex(Phone._ID);
		int nameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);

		long id = c.getLong(idIndex);
		String name = c.getString(nameIndex);

		Prefs prefs = ((App) fragment.getActivity().getApplication()).getPrefs();
		Contact contact = convertPhoneContactToTornetia(fragment.getActivity(), prefs, id);
		// The display name comes from this row, because convertPhoneContactToTornetia fills only
		// ref and phone items.
		contact.name = name;
		return contact;
	}

	/**
	 * Returns "" for an empty dest, missing READ_CONTACTS, no matching contact, or a match whose
	 * display name equals dest itself; other failures are logged and also give "".
	 */
	public String getContactNameForDest(Context context, String dest) {
		if (TextUtils.isEmpty(dest)) return "";
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		String displayName = "";
		try {

			String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dest));
			Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				if (name != null && name.length() > 0 && !name.equals(dest)) {
					displayName = name;
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
		}
		return displayName;
	}

	public String getContactPhotoUriForDest(Context context, String dest, boolean isLarge) {
		if (TextUtils.isEmpty(dest)) return "";
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return "";

		String photoUri = "";
		try {
			String photoUriColumn = ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI;
			// The large photo column is used only when isLarge is set; otherwise the thumbnail URI
			// is read.
			if (isLarge) {
				photoUriColumn = ContactsContract.PhoneLookup.PHOTO_URI;
			}
			String[] projection = new String[] {photoUriColumn};
			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dest));
			if (contactUri.equals(dest)) return "";
			Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					photoUri = cursor.getString(0);
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// A null or empty photo column, an API level below ICE_CREAM_SANDWICH, no match or an
		// exception all end in "".
		if (!TextUtils.isEmpty(photoUri)) {
			return photoUri;
		}
		return "";
	}

	public Contact convertPhoneContactToTornetia
	(Context context, Prefs prefs, long ref) {
		Contact contact = new Contact();
		contact.ref = ref;

		// Rows are sorted super-primary first, so the default number becomes the first item
		// appended.
		Cursor phones =
			context.getContentResolver()
			.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
					Phone.CONTACT_ID + "=" + ref, null,
					Phone.IS_SUPER_PRIMARY + " DESC");
		try {
			phones.moveToFirst();
			int count = phones.getCount();
			Set<String> phoneSet = null;
			if (count > 0) {
				do {
					String number = phones.getString(0);
					number = prefs.normalizePhoneNumber(number);
					// The dedup set is built only when there are two or more rows. Example:
					// normalized numbers A, B, A: the set is created and takes A, then B is added,
					// and the third A hits continue, which in a do-while still runs moveToNext, so
					// the contact ends with A and B.
					if (count > 1) {
						if (phoneSet == null) {
							phoneSet = new HashSet<String>();
						} else if (phoneSet.contains(number)) {
							continue;
						}
						phoneSet.add(number);
					}
					int type = convertPhoneType(phones.getInt(1));
					contact.appendItem(ContactItem.KIND_PHONE, type, number, 0);
				} while (phones.moveToNext());
			} // = 0 => no phone numbers
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			if (phones != null) {
				phones.close();
			}

		}
		return contact;
	}

	/**
	 * The result comes from the first row in super-primary-first order, the default number. It is
	 * null when the contact has no numbers.
	 */
	public String getContactPhoneNumberByID(Context context, long id, Prefs prefs) {
		// Same ordering as convertPhoneContactToTornetia, so the single number read is the
		// super-primary one when it exists.
		Cursor phones =
			context.getContentResolver()
			.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
					Phone.CONTACT_ID + "=" + id, null,
					Phone.IS_SUPER_PRIMARY + " DESC");
		String number = null;
		phones.moveToFirst();
		int count = phones.getCount();
		if (count > 0) {
			number = phones.getString(0);
			number = prefs.normalizePhoneNumber(number);
		}
		phones.close();
		return number;
	}

	public List<String> getContactsNumbersByIDs(Context context, Prefs prefs, ArrayList<Long> ids) {
		List<String> numbers = new ArrayList<String>();

		for (Long id : ids) {
			// The result has one entry per id in the same order, with null where a contact has no
			// number.
			numbers.add(getContactPhoneNumberByID(context, id, prefs));

		}
		return numbers;

	}
	
	public ArrayList<Contact> convertAllPhoneContactsToTornetia(Prefs prefs,
			Activity activity) {

		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Without READ_CONTACTS an empty list is returned and nothing is queried.
			return new ArrayList<Contact>();
		}
		HashMap<Long, Contact> contacts = new HashMap<Long, Contact>();
		HashMap<Long, HashMap<String, Boolean>> numbers = new HashMap<Long, HashMap<String, Boolean>>();
		// One pass over all email and phone Data rows; ordering by CONTACT_ID groups the rows of
		// each contact.
		Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				null,
				ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				ContactsContract.Data.CONTACT_ID);

		try{

			int idIdx = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int nameIdx = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int typeIdx = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
			int dataIdx = c.getColumnIndex(ContactsContract.Data.DATA1);
			int typeDataIdx = c.getColumnIndex(ContactsContract.Data.DATA2);


			if (c.moveToFirst()) {
				do {
					long id = c.getLong(idIdx);
					String name;
					Contact contact = contacts.get(id);
					HashMap<String, Boolean> uniqueNumbers = numbers.get(id);

					// The first row seen for an id creates the contact with that row's display
					// name and a fresh map of addresses already added.
					if (contact == null) {
						name = c.getString(nameIdx);
						contact = new Contact();
						contact.ref = id;
						contact.name = name;
						contacts.put(id, contact);
						uniqueNumbers = new HashMap<String, Boolean>();
						numbers.put(id, uniqueNumbers);
					}

					String type = c.getString(typeIdx);
					String address = c.getString(dataIdx);

					if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
						if (!uniqueNumbers.containsKey(address)) {
							contact.appendItem(ContactItem.KIND_EMAIL, 0, address, 0);
							uniqueNumbers.put(address, true);
						}
					} else {
						// For phone rows DATA2 holds the platform phone type, mapped by
						// convertPhoneType.
						int typeData = c.getInt(typeDataIdx);
						int tp = convertPhoneType(typeData);
						address = prefs.normalizePhoneNumber(address);
						if(!uniqueNumbers.containsKey(address)){
							contact.appendItem(ContactItem.KIND_PHONE, tp, address, 0);
							uniqueNumbers.put(address, true);
							// This runs once per distinct number, so a contact with several
							// numbers leads to several calls with the same id.
							CachingManager.setCountryCodeForPhoneContact(id, findCountryFromPhoneNumber(address, prefs));
						}
					}
				} while (c.moveToNext());
			}
		} catch(Exception ex){
			Log.e(TAG, ex.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		ArrayList<Contact> result = new ArrayList<Contact>();
		// Contacts with only email rows are left out; the list follows HashMap iteration order,
		// not contact id order.
		for (Contact contact: contacts.values()) {
			if (contact.hasKind(ContactItem.KIND_PHONE))
				result.add(contact);
		}

		if (activity != null) {
			// runOnUiThread makes the adapter notification happen on the UI thread, whichever
			// thread this method runs on.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (mPhoneAdapter != null) {
						mPhoneAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		return result;
	}

	protected String findCountryFromPhoneNumber(String number, Prefs prefs) {
		// findInfoFromPhone fills the shared info object, and its country code is read straight
		// after.
		prefs.getCodes2().findInfoFromPhone(number, this.info);
		return this.info.countryCode;
	}

	public void resetFreeContacts() {
		if (mPhoneAdapter != null) {
			mPhoneAdapter.resetFreeContacts();
			// The rows on screen are bound again; callers may be off the UI thread, so it is
			// posted there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					mPhoneAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Maps platform phone types to app codes: home 1, work 3, mobile 2. Every other type is
	 * treated as other (4).
	 */
	private static final int
	convertPhoneType(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			type = ContactItem.TYPE_HOME;
			break;
		case Phone.TYPE_WORK:         
			type = ContactItem.TYPE_WORK;
			break;
		case Phone.TYPE_MOBILE:
			type = ContactItem.TYPE_MOBILE;
			break;
		default:
			type = ContactItem.TYPE_OTHER;
			break;
		}
		return type;
	}





}
