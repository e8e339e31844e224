/*
 * Backs an editable list of contact phone entries, each holding a type, a text value and flags,
 * starting with one blank mobile entry. getView binds each row's text field, type button and
 * delete button and tags them with the row position. A text watcher and this class's click handler
 * use those tags to find the item to update or remove. appendNewItem adds another blank entry.
 */
package com.tornetia.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornetia.Data;
import com.tornetia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditContactItemsListAdapter extends BaseAdapter implements
		View.OnClickListener {

	final class Item {

		public static final char FLAG_HOME = 0x00;
		public static final char FLAG_WORK = 0x01;
		public static final char TYPE_MOBILE = 'm';
		public static final char TYPE_PHONE = 'p';
		public char type;
		public String value;
		public int flags;

		public Item(char type, String value, int flags) {
			this.type = type;
			this.value = value;
			this.flags = flags;
		}

		/**
		 * Mobile entries get the mobile label and phone entries with the work bit get the work
		 * label; when no label was chosen the generic phone label is used.
		 */
		public String getTypeLabel() {
			String name = null;

			if (type == TYPE_PHONE) {
				if ((flags & FLAG_WORK) != 0) {
					name = Data.contactItemLabelWorkPhone;
				} else if ((flags & FLAG_HOME) != 0) {
					name = Data.contactItemLabelHomePhone;
				}
			} else if (type == TYPE_MOBILE) {
				name = Data.contactItemLabelMobile;
			}

			if (name == null) {
				name = Data.contactItemLabelPhone;
			}

			return name;
		}

	}

	private ArrayList<Item> list = new ArrayList<Item>();

	private LayoutInflater inflater;

	public EditContactItemsListAdapter(JSONObject jsonItem, String type,
			Activity ctx) {

		inflater = LayoutInflater.from(ctx);

		list.add(new Item(Item.TYPE_MOBILE, "", Item.FLAG_HOME));
	}

	public void appendNewItem() {
		list.add(new Item(Item.TYPE_MOBILE, "", Item.FLAG_HOME));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;

		if (convertView == null) {

			// The watcher is attached once per inflated row, so recycling does not stack several
			// watchers on one field.
			row = inflater.inflate(R.layout.edit_contact_list_item, parent,
					false);
			final TextView typed = (TextView) row.findViewById(R.id.contact_item_value);
			// Typed text goes into the item of the position the row is bound to at that moment.
			typed.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					list.get((Integer) typed.getTag()).value = s.toString();
				}
			});
		} else {
			row = convertView;
		}

		final Item item = list.get(position);

		TextView et = (TextView) row.findViewById(R.id.contact_item_value);
		// The tag is set before setText because setText fires the watcher; in this order the text
		// is written into the item at this position, not into the item the row showed before.
		et.setTag(Integer.valueOf(position));
		et.setText(item.value);

		Button typeBtn = (Button) row.findViewById(R.id.contact_item_type);
		typeBtn.setTag(Integer.valueOf(position));
		typeBtn.setText(item.getTypeLabel());
		typeBtn.setOnClickListener(this);
		ImageButton deleteBtn = (ImageButton) row
				.findViewById(R.id.contact_item_delete);
		deleteBtn.setTag(Integer.valueOf(position));
		deleteBtn.setOnClickListener(this);

		return row;
	}

	/**
	 * OnClickListener implementation
	 */
	public void onClick(View view) {

		Integer p;

		switch (view.getId()) {

		case R.id.contact_item_delete:
			p = (Integer) view.getTag();
			// The bounds check skips a tag that no longer fits the list; intValue makes remove
			// take the index form instead of searching for an equal Integer object.
			if (p >= 0 && p < list.size()) {
				list.remove(p.intValue());
				notifyDataSetChanged();
			}
			break;

		case R.id.contact_item_type:
			p = (Integer) view.getTag();
			if (p >= 0 && p < list.size()) {
				// The type button only refreshes the rows; it does not change the item's type.
				notifyDataSetInvalidated();
			}
			break;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

}
