/*
 * Binds each cursor row to a recycled holder in three steps: the name straight from the row, the
 * number from the first phone or VoIP item of a Contact built from that same row, and the badge
 * from the capability bits the app's data holds for the row's id. Each bind sets all three views,
 * so nothing from a recycled row's earlier contact stays on screen.
 */
package com.tornetia.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.db.Call;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

/**
 * The app's own contacts (Contact.Contacts rows): name, first phone or VoIP number, and a FREE
 * badge when the contact can be messaged through the app. Taps are taken by the list's
 * RecyclerItemClickListener.
 */
public class TornetiaContactsAdapter extends CursorRecyclerAdapter {

	/**
	 * Source of the capability bits read on every bind; unlike PhoneContactsAdapter, nothing is
	 * cached here, so each bind queries getData() again.
	 */
	private App mApp;

	/** With autoRequery the list follows changes to the cursor's provider. */
	public TornetiaContactsAdapter(Activity activity, Cursor c, boolean autoRequery, App app) {
		super(c, autoRequery);
		mApp = app;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tornetia_contact, parent, false);
		return new TornetiaContactViewHolder(view);
	}

	@Override
	public void onBindViewHolderCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		TornetiaContactViewHolder holder = (TornetiaContactViewHolder) viewHolder;
		holder.nameTv.setText(cursor.getString(cursor.getColumnIndex(Contact.Contacts.NAME)));

		// Empty rather than null, so a recycled holder's old number is cleared when the row yields
		// no Contact or the contact has no phone or VoIP item.
		String number = "";
		Contact contact = Contact.createFromCursor(cursor);
		if (contact != null) {
			// Items are checked in the contact's own order; the first phone or VoIP item wins and
			// later ones are ignored.
			for (ContactItem item : contact.items) {
				if (item.isPhone() || item.isVoip()) {
					number = Call.getDestString(item.value);
					break;
				}
			}
		}
		holder.numberTv.setText(number);

		long id = cursor.getLong(cursor.getColumnIndex(Contact.Contacts.ID));
		// Only the push-messaging bit counts; e.g. caps holding just CAPS_SIP_CALLING leave the
		// badge hidden here, while the phone contacts list would show it.
		boolean free = (mApp.getData().getCapsForVContact(id) & ContactItem.CAPS_PUSH_MESSAGING) != 0;
		holder.badge.setVisibility(free ? View.VISIBLE : View.GONE);
	}

	/**
	 * Holds the three views, found once per inflated row, so binds skip findViewById.
	 */
	private static class TornetiaContactViewHolder extends RecyclerView.ViewHolder {
		TextView nameTv;
		TextView numberTv;
		TextView badge;

		TornetiaContactViewHolder(View itemView) {
			super(itemView);
			nameTv = (TextView) itemView.findViewById(R.id.name);
			numberTv = (TextView) itemView.findViewById(R.id.number);
			badge = (TextView) itemView.findViewById(R.id.badge);
		}
	}
}
