/*
 * An editable vertical list of one contact's items of a single kind, phone or IM/VoIP, with one
 * inflated row per item. The field list and the child views are kept parallel, so list.get(i)
 * always belongs to getChildAt(i); addContactItem and removeContactItem change both together. init
 * loads copies of the matching items and adds one empty row. Each row's text watcher then calls
 * itemIsEmpty, which drops a surplus empty row or appends a new one. saveContactItems reads the
 * rows back by index into new ContactItem copies.
 */
package com.tornetia;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.activities.EditContactActivity;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;
import com.tornetia.util.Log;

import java.util.ArrayList;

public class EditContactItems extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "ECI";
	private LayoutInflater inflater;
	private EditContactActivity activity;
	private int itemKind;
	private long contactId;
	/**
	 * Parallel to the child views, index for index.
	 */
	private ArrayList<ContactItem> list = new ArrayList<ContactItem>();

	public EditContactItems(Context context) {
		super(context);
	}

	public EditContactItems(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before any other method, since the inflater, kind and contact id are set only
	 * here.
	 */
	public void init(Contact contact, int itemKind, EditContactActivity activity) {
		this.activity = activity;
		this.itemKind = itemKind;
		this.contactId = contact.id;

		inflater = LayoutInflater.from(activity);

		list.clear();
		removeAllViews();

		for (ContactItem item : contact.items)
			if (item.isKind(itemKind))
				addContactItem(new ContactItem(item));

		appendEmptyContactItem();
	}

	/**
	 * Rows are looked up in this.list, while the copies go into the caller's list parameter, which
	 * shadows the field. Rows with empty text are skipped.
	 */
	public void saveContactItems(ArrayList<ContactItem> list) {
		int numItems = getChildCount();

		for (int i = 0; i < numItems; i++) {
			View view = getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.contact_item_value);
			String value = tv.getText().toString();
			if (value == null || value.length() == 0)
				continue;

			ContactItem item = this.list.get(i);

			ContactItem copy = new ContactItem(item);

			if (itemKind == ContactItem.KIND_PHONE) {
				// For phones, a leading '+' is dropped and the cached country code for this
				// contact is cleared.
				if (value.length() > 0 && value.charAt(0) == '+') {
					value = value.substring(1);
					CachingManager.setCountryCodeForTornetiaContact(contactId, null);
				}
			} else if (itemKind == ContactItem.KIND_IMVOIP) {
				String orgValue = item.value;
				// The scheme is the first four characters of the stored value: a stored "sip:bob"
				// with typed "carol" saves "sip:carol". A stored value shorter than four
				// characters falls back to "sky:".
				String prefix = (orgValue != null && orgValue.length() >= 4 ? orgValue.substring(0, 4) : "sky:");
				value = prefix + value;
			}

			copy.value = value;

			list.add(copy);
		}
	}

	/**
	 * IM rows start with the value "sky:", so saveContactItems gives them that prefix until
	 * setItemType changes it.
	 */
	public void appendEmptyContactItem() {
		if (itemKind == ContactItem.KIND_PHONE)
			addContactItem(new ContactItem(itemKind, ContactItem.TYPE_MOBILE, "", 0));
		else
			addContactItem(new ContactItem(itemKind, 0, "sky:", 0));
	}

	public void addContactItem(ContactItem item) {
		View view = createContactItemView(item);
		list.add(item);
		addView(view);
		requestLayout();
	}

	public void removeContactItem(final int idx, boolean force) {
		// An out-of-range index, including -1, is ignored.
		if (idx >= 0 && idx < list.size()) {

			if (list.size() <= 1) {
				// Note: don't delete last item
				return;
			}

			// force is false only for the delete button; itemIsEmpty passes true so that it can
			// drop empty rows.
			if (!force) {
				View view = getChildAt(idx);
				TextView tv = (TextView) view.findViewById(R.id.contact_item_value);
				// Note: don't delete last empty value
				if (tv.length() == 0)
					return;
			}

			list.remove(idx);
			removeViewAt(idx);
		}
	}

	/**
	 * type is the selector position 0 to 2; any other position leaves the phone type unchanged.
	 */
	public void setItemType(int idx, int type) {
		if (idx >= 0 && idx < list.size()) {
			ContactItem item = list.get(idx);

			if (itemKind == ContactItem.KIND_PHONE) {
				if (type == 0)
					item.ctype = ContactItem.TYPE_MOBILE;
				else if (type == 1)
					item.ctype = ContactItem.TYPE_HOME;
				else if (type == 2)
					item.ctype = ContactItem.TYPE_WORK;
			} else if (itemKind == ContactItem.KIND_IMVOIP) {
				// For IM the whole value becomes a bare scheme, and saveContactItems later adds
				// the typed text to it. For example, position 1 gives "sip:", and typed "x" saves
				// as "sip:x". The row's text field itself is not changed.
				item.ctype = 0;
				if (type == 0)
					item.value = "gtk:";
				else if (type == 1)
					item.value = "sip:";
				else if (type == 2)
					item.value = "sky:";
			}

			View view = getChildAt(idx);
			Button type_btn = (Button) view.findViewById(R.id.contact_item_type);
			type_btn.setText(item.getTypeText());
		}
	}

	private View createContactItemView(final ContactItem item) {
		// Inflated without attaching, so that addContactItem adds it at the end of the layout.
		View view = inflater.inflate(R.layout.edit_contact_list_item, this, false);

		TextView tv = (TextView) view.findViewById(R.id.contact_item_value);

		String initText = "";
		if (item.value != null && item.value.length() > 0) {
			initText = item.getValueText();
		}
		int textHintID = R.string.contact_phone_hint;
		int inputType = InputType.TYPE_CLASS_PHONE;

		if (itemKind != ContactItem.KIND_PHONE) {
			textHintID = R.string.contact_im_hint;
			inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
		}

		tv.setText(initText);
		tv.setHint(textHintID);
		tv.setInputType(inputType);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The row's current position, which shifts as rows above it are removed.
				itemIsEmpty(indexOfChild(view), editable.length() == 0);
			}
		};
		tv.addTextChangedListener(watcher);

		Button type_btn = (Button) view.findViewById(R.id.contact_item_type);
		type_btn.setText(item.getTypeText());
		type_btn.setOnClickListener(this);

		ImageButton del_btn = (ImageButton) view.findViewById(R.id.contact_item_delete);
		// Both buttons share this class as their listener; onClick tells them apart by view id.
		del_btn.setOnClickListener(this);

		return view;
	}

	/**
	 * Example: rows "123" and "" exist and the user clears the first. The loop finds the second
	 * row empty and removes it, which leaves a single empty row. If the user instead types into
	 * the only empty row, no other row is empty, so a new empty row is appended.
	 */
	void itemIsEmpty(int idx, boolean isEmpty) {
		Log.v(TAG, "Item idx=" + idx + " empty=" + isEmpty);
		int numItems = getChildCount();

		for (int i = 0; i < numItems; i++) {
			if (i == idx)
				continue;
			View view = getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.contact_item_value);
			if (isEmpty) {
				// This item became empty: drop another empty item
				if (tv.length() == 0) {
					removeContactItem(i, true);
					return;
				}
			} else {
				// This item got text but another empty item is still there
				if (tv.length() == 0)
					return;
			}
		}

		if (!isEmpty)
			appendEmptyContactItem();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		View parent = (View) v.getParent();
		// The button's parent is taken as the row. If it is not a direct child of this layout, idx
		// is -1, which removeContactItem ignores.
		int idx = indexOfChild(parent);

		switch (id) {
		case R.id.contact_item_type:
			activity.showItemTypeSelector(itemKind, idx);
			break;
		case R.id.contact_item_delete:
			removeContactItem(idx, false);
			break;
		}
	}
}//class
