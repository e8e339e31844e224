/*
 * Backs an editable list of contact entries, each row a type button, a value field and a delete
 * button, with an in-memory list of Item rows that starts with one empty mobile row. getView
 * reuses row views and tags each child with the row position it is bound to. The shared text
 * watcher and this adapter's click handler use that tag to find their Item. Typed text is written
 * straight into the Item, delete removes the row and refreshes, and appendNewItem adds a blank
 * mobile row.
 */
package com.tornetia;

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

import java.util.ArrayList;

import org.json.JSONObject;

public class EditContactItemsListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Rows in display order; a row's index is also its id from getItemId, so ids shift down after
     * a delete.
     */
    private ArrayList<Item> list = new ArrayList<Item>();
    private LayoutInflater inflater;
    @SuppressWarnings("unused")
    private JSONObject contact;
    @SuppressWarnings("unused")
    private String groupName;

    public EditContactItemsListAdapter(JSONObject contact, String name, Activity ownerActivity) {
        inflater = LayoutInflater.from(ownerActivity);
        this.contact = contact;
        groupName = name;
        // Seeded with one blank row so a new editor shows an input field to type into.
        list.add(new Item(Item.TYPE_MOBILE, "", Item.FLAG_HOME));
    }

    public void appendNewItem() {
        list.add(new Item(Item.TYPE_MOBILE, "", Item.FLAG_HOME));
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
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
        View view = convertView;

        // The watcher is attached only when a row view is first inflated; reused views keep it, so
        // it must read the row from the tag rather than capture a position.
        if (view == null) {
            view = inflater.inflate(R.layout.edit_contact_list_item, parent, false);
            final TextView typed = (TextView)view.findViewById(R.id.contact_item_value);
            // Typed text goes into the item of the row the view is bound to at that moment.
            typed.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    list.get((Integer)typed.getTag()).value = s.toString();
                }
            });
        }

        final Item item = list.get(position);

        TextView value = (TextView)view.findViewById(R.id.contact_item_value);
        // The tag must be set before setText below: setText fires afterTextChanged, which looks up
        // the row by this tag, so with the old tag it would copy this item's value into the row
        // the view showed before.
        value.setTag(position);
        value.setText(item.value);

        Button type = (Button)view.findViewById(R.id.contact_item_type);
        type.setTag(position);
        type.setText(item.getTypeLabel());
        type.setOnClickListener(this);

        ImageButton deleteButton = (ImageButton)view.findViewById(R.id.contact_item_delete);
        // Each bind retags the buttons too, so after a delete and refresh every button points at
        // its row's new index.
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves the type and delete buttons of every row; the view id picks the
        // action and the tag gives the row.
        int id = v.getId();
        switch (id) {
        case R.id.contact_item_type:
            int number = (Integer)v.getTag();
            // The range check drops clicks whose tag no longer fits the list, e.g. from a view
            // bound before the list shrank.
            if (number >= 0 && number < list.size()) {
                notifyDataSetInvalidated();
            }
            break;
        case R.id.contact_item_delete:
            number = (Integer)v.getTag();
            if (number >= 0 && number < list.size()) {
                // number is an int, so this removes by index: rows [A, B, C] with tag 1 become [A,
                // C], and the refresh rebinds C with tag 1.
                list.remove(number);
                notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * One entry: type holds one of the TYPE_ chars, flags a bit set tested against the FLAG_
     * constants, value the typed text.
     */
    final class Item {

        public static final char TYPE_PHONE = 'p';
        public static final char TYPE_MOBILE = 'm';
        public static final char FLAG_HOME = 0;
        public static final char FLAG_WORK = 1;
        public char type;
        public int flags;
        public String value;

        public Item(char t, String val, int fl) {
            type = t;
            value = val;
            flags = fl;
        }

        /**
         * A phone whose flags have the work bit gets the work-phone label, a mobile gets the
         * mobile label, and every other case, including a phone with flags 0, ends at the general
         * phone label.
         */
        public String getTypeLabel() {
            if (type == TYPE_PHONE) {
                if ((flags & FLAG_WORK) != 0) {
                    return Data.contactItemLabelWorkPhone;
                }
                if ((flags & FLAG_HOME) != 0) {
                    return Data.contactItemLabelHomePhone;
                }
            }
            else if (type == TYPE_MOBILE) {
                return Data.contactItemLabelMobile;
            }
            return Data.contactItemLabelPhone;
        }
    }
}
