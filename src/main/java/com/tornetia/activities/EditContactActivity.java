/*
 * Creates or edits a contact. onNewIntent loads the contact by id from the content provider, or
 * starts a new one, and fills the name and email fields. It hands the contact to two
 * EditContactItems views, one for phones and one for IM/VoIP. Those views call
 * showItemTypeSelector, whose dialog sends the picked type back for the remembered row. Saving
 * rebuilds the items and sends them to the server. An update_contact reply with a positive id
 * triggers a get_changes request, and that reply sets the result and finishes the activity.
 */
package com.tornetia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.tornetia.App;
import com.tornetia.Comm;
import com.tornetia.EditContactItems;
import com.tornetia.R;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;
import com.tornetia.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditContactActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = "ECA";

    private Contact contact;
    private EditText name;
    private EditText email;
    private EditContactItems phones;
    private EditContactItems ims;
    /**
     * The group and row the type dialog is for; dialogs are built once and reused, so their
     * listeners read these fields at click time instead of capturing values.
     */
    private int selectedItemTypeGroup = 0;
    private int selectedItemIndex = -1;
    /**
     * Stays -1 until the server answers with a positive id; only then does the result carry the
     * contact id.
     */
    private long savedContactId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_contact);
        name = (EditText)findViewById(R.id.contact_edit_name);
        email = (EditText)findViewById(R.id.contact_edit_email);
        phones = (EditContactItems)findViewById(R.id.contact_edit_phones);
        ims = (EditContactItems)findViewById(R.id.contact_edit_ims);

        // The launching intent goes through onNewIntent, so the first launch and a later reuse
        // fill the screen the same way.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Cleared first so an intent without a matching id falls back to a new contact instead of
        // keeping the previous one.
        contact = null;
        // -1 means no id was passed; 0 still counts as an id and is queried.
        long vcontactId = intent.getLongExtra(App.INTENT_EXTRA_ITEM_ID, -1);
        if (vcontactId >= 0) {
            ContentResolver contentResolver = app.getContentResolver();
            Cursor cursor = contentResolver.query(Contact.Contacts.CONTENT_URI, null, "id=?", new String[] { String.valueOf(vcontactId) }, null);
            // No matching row leaves contact null, so the code below starts a new contact.
            if (cursor.moveToFirst()) {
                contact = Contact.createFromCursor(cursor);
            }
            cursor.close();
        }
        if (contact == null) {
            contact = new Contact();
            // A new contact from the dialpad or a call-history item starts with that number.
            String number = intent.getStringExtra(App.INTENT_EXTRA_NEW_CONTACT_NUMBER);
            if (!TextUtils.isEmpty(number)) {
                contact.appendItem(ContactItem.KIND_PHONE, ContactItem.TYPE_MOBILE, number, 0);
            }
        }
        // If the contact has several email items, the loop below leaves the last one in the email
        // field.
        name.setText(contact.name);
        // The email item is shown in its own field, since saveChanges rebuilds it from there.
        for (ContactItem item : contact.items)
            if (item.isKind(ContactItem.KIND_EMAIL))
                email.setText(item.value);
        // Both editors get the same contact; each is given the kind of item it works on.
        phones.init(contact, ContactItem.KIND_PHONE, this);
        ims.init(contact, ContactItem.KIND_IMVOIP, this);
    }

    public void showItemTypeSelector(int itemType, int itemId) {
        selectedItemTypeGroup = itemType;
        selectedItemIndex = itemId;
        // KIND_PHONE opens the phone-type list; any other group opens the IM/VoIP list.
        showDialog((itemType == ContactItem.KIND_PHONE) ? DIALOG_PHONE_TYPES : DIALOG_IM_TYPES);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.save).setIcon(android.R.drawable.ic_menu_save).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_DISCARD, Menu.NONE, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_DONE) {
            saveChanges();
        }
        else if (id == MENU_DISCARD) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * showDialog calls this only the first time for each id and reuses the dialog afterwards.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PHONE_TYPES:
            dialog = new AlertDialog.Builder(this).setItems(R.array.phone_types, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // item is the index picked in the phone_types array, applied to the row
                    // remembered by showItemTypeSelector.
                    phones.setItemType(selectedItemIndex, item);
                }
            }).create();
            break;
        case DIALOG_IM_TYPES:
            dialog = new AlertDialog.Builder(this).setItems(R.array.voip_types, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    ims.setItemType(selectedItemIndex, item);
                }
            }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        }
    }

    private void saveChanges() {
        contact.name = name.getText().toString();
        // Items are rebuilt in the order phones, IMs, then email, and replace contact.items, so
        // rows deleted in the editors drop out.
        ArrayList<ContactItem> allItems = new ArrayList<ContactItem>();
        phones.saveContactItems(allItems);
        ims.saveContactItems(allItems);
        contact.items = allItems;
        String emailText = email.getText().toString();
        if (!TextUtils.isEmpty(emailText)) {
            // An empty email field adds no email item, so a previous email is removed on save.
            contact.appendItem(ContactItem.KIND_EMAIL, 0, emailText, 0);
        }
        JSONObject contactJson = contact.toJson(new JSONObject());
        Log.v(TAG, "Save contact: " + contactJson.toString());
        helper.showProgressDialog();

        Comm comm = helper.getComm();
        // optInt returns 0 for an absent key; passing this as callback routes the reply to
        // onCommResponse.
        comm.queryUpdateContact(contactJson.optInt("id"), contactJson.optString("name"), contactJson.optJSONArray("items").toString(), contactJson
                .optInt("hasznums"), this);
    }

    @Override
    public void onCommResponse(String cmd, JSONObject response) {
        super.onCommResponse(cmd, response);
        if (cmd == "update_contact") {
            int contactId = response.optInt("id");
            // Only a positive id counts as saved; otherwise no changes are requested and the
            // activity stays open.
            if (contactId > 0) {
                savedContactId = contactId;
                helper.getComm().queryGetChanges(this);
            }
        }

        // The get_changes reply closes the editor: the saved status is shown and the activity
        // finishes.
        if (cmd == "get_changes") {
            helper.showStatus(getResources().getString(R.string.edit_contact_status_saved));
            // If no id was confirmed, no result is set and the caller gets the default
            // RESULT_CANCELED.
            if (savedContactId > 0) {
                Intent data = new Intent();
                data.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_VIEW_CONTACT);
                data.putExtra("com.tornetia.IntentItemId", savedContactId);
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

}
