package com.tornetia.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.db.ContactItem;
import com.tornetia.util.BitmapUtil;
import com.tornetia.util.ContactUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone's contacts (ContactsContract.Contacts rows): photo, name, and a FREE badge when one of
 * the contact's numbers can be messaged or called through the app. In invite mode (the chooser)
 * each row has a check box, and a tap checks or unchecks it instead of opening the contact.
 */
public class PhoneContactsAdapter extends CursorRecyclerAdapter {

	/** A row's tap outside invite mode, with its adapter position. */
	public interface ItemClickCallback {
		void onItemClicked(int pos);
	}

	private static final int FREE_CAPS = ContactItem.CAPS_PUSH_MESSAGING | ContactItem.CAPS_SIP_CALLING;

	private Activity mActivity;
	private App mApp;
	private ItemClickCallback mItemClickCallback;
	private boolean mChooserEnabled;
	private ArrayList<Long> mCheckedItemIDs = new ArrayList<Long>();
	/**
	 * Whether a contact is free, by contact id. Working it out reads the contact's numbers, so it
	 * is done once per contact until resetFreeContacts.
	 */
	private HashMap<Long, Boolean> mFreeContacts = new HashMap<Long, Boolean>();

	/** With autoRequery the list follows changes to the cursor's provider. */
	public PhoneContactsAdapter(Activity activity, Cursor c, boolean autoRequery, App app) {
		super(c, autoRequery);
		mActivity = activity;
		mApp = app;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_phone_contact, parent, false);
		final PhoneContactViewHolder holder = new PhoneContactViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChooserEnabled) {
					if (!mCheckedItemIDs.remove(holder.contactId)) {
						mCheckedItemIDs.add(holder.contactId);
					}
					holder.checkBox.setChecked(mCheckedItemIDs.contains(holder.contactId));
				} else if (mItemClickCallback != null) {
					mItemClickCallback.onItemClicked(holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolderCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		PhoneContactViewHolder holder = (PhoneContactViewHolder) viewHolder;
		holder.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		holder.nameTv.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

		Bitmap photo = ContactUtil.loadContactPhoto(mActivity.getContentResolver(), holder.contactId, false);
		if (photo != null) {
			holder.avatar.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(photo, 50));
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}

		holder.badge.setVisibility(isFreeContact(holder.contactId) ? View.VISIBLE : View.GONE);

		holder.checkBox.setVisibility(mChooserEnabled ? View.VISIBLE : View.GONE);
		holder.checkBox.setChecked(mCheckedItemIDs.contains(holder.contactId));
	}

	private boolean isFreeContact(long contactId) {
		Boolean free = mFreeContacts.get(contactId);
		if (free == null) {
			free = (mApp.getData().getCapsForPContact(contactId) & FREE_CAPS) != 0;
			mFreeContacts.put(contactId, free);
		}
		return free;
	}

	/** Forgets which contacts are free, so the badges are worked out again as rows are bound. */
	public void resetFreeContacts() {
		mFreeContacts.clear();
	}

	public void setItemClickCallback(ItemClickCallback callback) {
		mItemClickCallback = callback;
	}

	/** Turns invite mode on or off; the caller refreshes the list. */
	public void setChooserEnabled(boolean enabled) {
		mChooserEnabled = enabled;
	}

	/** Checks every contact of the current cursor. */
	public void checkAllContacts() {
		int idCol = mCursor.getColumnIndex(ContactsContract.Contacts._ID);
		if (mCursor.moveToFirst()) {
			do {
				long id = mCursor.getLong(idCol);
				if (!mCheckedItemIDs.contains(id)) {
					mCheckedItemIDs.add(id);
				}
			} while (mCursor.moveToNext());
		}
	}

	public void removeCheckedItemIDs() {
		mCheckedItemIDs.clear();
	}

	/** The checked contact ids, in the order they were checked. */
	public ArrayList<Long> getCheckedItemIDs() {
		return mCheckedItemIDs;
	}

	private static class PhoneContactViewHolder extends RecyclerView.ViewHolder {
		long contactId;
		ImageView avatar;
		TextView nameTv;
		TextView badge;
		CheckBox checkBox;

		PhoneContactViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.avatar);
			nameTv = (TextView) itemView.findViewById(R.id.name);
			badge = (TextView) itemView.findViewById(R.id.badge);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
		}
	}
}
