/*
 * Shows one contact, either a row from the Contact provider selected by an intent id or a phone
 * contact held on app, as a name, a list of call/SMS rows and an optional "can call me back"
 * toggle row. Capability bits from app data decide whether an invite button or free call/text
 * buttons appear. onCreate binds the views and calls init, which loads the contact and then
 * populates the list, and populating sets caps before the buttons are arranged. Plain call and SMS
 * choices, as well as edit and delete, are returned to the caller through setResult and finish.
 * Free SIP calls and invite SMS are handled here. The toggle sends an update request, and the two
 * responses that follow in onCommResponse fetch changes and rebuild the screen.
 */
package com.tornetia;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewContactActivity
    extends BaseActivity
    implements Constants, AdapterView.OnItemClickListener, android.view.View.OnClickListener
{
    private static final String TAG = "ViewC";

    /**
     * Keys of each row map in the command list. TYPEDEST holds type and destination joined by ':',
     * and the view binder splits them apart again.
     */
    static final String TITLE = "title";
    static final String TEXT = "text";
    static final String TEXT_MSG = "text_msg";
    static final String TYPE = "type";
    static final String DEST = "dest";
    static final String TYPEDEST = "typedest";

    /**
     * Command type values. onCommandSelected compares them with ==, so callers must pass these
     * constants or identical string literals, which Java interns to the same objects.
     */
    static final String TYPE_CALL = "call";
    static final String TYPE_SMS = "sms";
    static final String TYPE_CALL_AND_SMS = "callsms";
    static final String TYPE_FREE_CALL_AND_MSG = "fcallmsg";
    static final String TYPE_RATE = "rate";
    static final String TYPE_INVITE = "invite";
    static final String TYPE_TOGGLE_CONTACT_ZNUMS = "znum";

    protected TextView profileName;
    protected TextView profileText;
    protected Button inviteButton;
    protected Button freeCallButton;
    protected Button freeTextButton;
    protected ListView commands;

    /**
     * Replaced by an empty Contact when nothing is found, so it is non-null once prepareVContact
     * has run.
     */
    private Contact contact; // current vcontact
    /**
     * Taken from the intent extra, or -1 if the extra is missing. Non-negative values are database
     * ids, and only a negative value can reach the phone-contact branch.
     */
    private int vcontactId;
    /**
     * Capability bit mask for the whole contact, set in populateVContact and read by
     * prepareUiForCaps.
     */
    protected int caps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contact);

        profileName = (TextView) findViewById(R.id.profile_name);
        profileText = (TextView) findViewById(R.id.profile_text);
        inviteButton = (Button) findViewById(R.id.contact_invite);
        inviteButton.setOnClickListener(this);
        freeCallButton = (Button) findViewById(R.id.contact_free_call);
        freeCallButton.setOnClickListener(this);
        freeTextButton = (Button) findViewById(R.id.contact_free_text);
        freeTextButton.setOnClickListener(this);
        commands = (ListView) findViewById(R.id.contact_commands);
        commands.setOnItemClickListener(this);

        // Runs after every view is bound and its listener set, because loading the contact fills
        // those views right away.
        init();
    }

    protected void init() {
        profileText.setVisibility(View.GONE);
        contact = null;
        // With no extra, -1 matches neither branch of prepareVContact, so an empty contact is
        // shown.
        vcontactId = getIntent().getIntExtra("com.tornetia.IntentItemId", -1);
        prepareVContact();
    }

    private void prepareVContact() {
        if (vcontactId >= 0) {
            ContentResolver cr = app.getContentResolver();
            Cursor c = cr.query(Contact.Contacts.CONTENT_URI, null,
                    "id=?", new String[] { String.valueOf(vcontactId) }, null);
            // Only the first matching row is used. With no row, contact stays null and is replaced
            // with an empty Contact below.
            if (c.moveToFirst()) {
                contact = Contact.createFromCursor(c);
                if (contact != null) {
                    setTitle(R.string.view_contact_title_tornetia);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        } else if (vcontactId == App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT) {
            // viewing phone contact, which is passed in app.selectedPhoneContact
            contact = app.selectedPhoneContact;
            setTitle(R.string.view_contact_title_phone);
        }

        if (contact == null) {
            contact = new Contact();
        }

        // Repopulating also rebuilds the list adapter, so calling prepareVContact again (as
        // onCommResponse does) refreshes the whole screen.
        populateVContact();
    }

    private void populateVContact() {
        // fill dynamic content: items, capabilities
        Contact c = contact;

        // show name
        profileName.setText(c.name);

        List<HashMap<String, String>> cmds = new ArrayList<HashMap<String, String>>();

        // get caps
        caps = 0;
        // A database id takes precedence over the phone-contact ref; with neither, caps stays 0
        // and the invite button is shown.
        if (contact.id > 0) {
            caps = app.getData().getCapsForVContact(contact.id);
        } else if (contact.ref > 0) {
            caps = app.getData().getCapsForPContact(contact.ref);
        }

        // Must run after caps is assigned above, since it reads the field.
        prepareUiForCaps();

        // prepare list items
        for (ContactItem i : c.items) {
            if (i.isPhone() || i.isVoip()) {
                HashMap<String, String> m = new HashMap<String, String>();
                boolean freeMsg = app.getData().checkCapsForDest(i.value, ContactItem.CAPS_PUSH_MESSAGING);
                // A mobile number, or any number that supports push messaging, gets a call-and-SMS
                // row so its message button shows; others get call only.
                String cmdType = i.isMobile() || freeMsg
                    ? TYPE_CALL_AND_SMS : TYPE_CALL;
                String dest = i.getValueForDialer();
                m.put(TITLE, i.getValueText());
                m.put(TEXT, i.getTypeText().toUpperCase());
                m.put(TYPE, cmdType);
                m.put(DEST, dest);
                // Example: "callsms:123". The binder splits at the first ':', so a destination
                // that itself contains ':' stays whole in the tag.
                m.put(TYPEDEST, cmdType + ':' + dest);
                if (freeMsg) {
                    m.put(TEXT_MSG, "FREE");
                }
                cmds.add(m);
            }
        }

        // do we need 'can call you back' to this list?
        if (contact.id > 0) {
            HashMap<String, String> m = new HashMap<String, String>();
            String text = getString(R.string.no_tap_to_enable);
            if (contact.hasznums != 0) {
                // Shows the single matching DID number if exactly one exists; when none or several
                // match, it falls back to the generic "yes" text.
                String did = findSingleZnumber();
                if (did != null) {
                    text = getString(R.string.yes_by_dialing_) + " " + did;
                }
                else {
                    text = getString(R.string.yes_tap_to_disable);
                }
            }
            m.put(TITLE, getString(R.string.can_call_me_back));
            m.put(TEXT, text);
            m.put(TYPE, TYPE_TOGGLE_CONTACT_ZNUMS);
            // There is no ':' and no DEST here, so the binder treats the whole value as the type,
            // and onItemClick passes a null dest, which the toggle branch never uses.
            m.put(TYPEDEST, TYPE_TOGGLE_CONTACT_ZNUMS);
            cmds.add(m);
        }

        // Keys pair with view ids by position: TITLE→text1, TEXT→text2, TYPEDEST→action_msg,
        // TEXT_MSG→action_msg_label, TYPE→action_check.
        String[] from = { TITLE, TEXT, TYPEDEST, TEXT_MSG, TYPE };
        SimpleAdapter adapter = new SimpleAdapter(this, cmds, R.layout.contact_action_list_item, from,
            new int[] { R.id.text1, R.id.text2, R.id.action_msg, R.id.action_msg_label, R.id.action_check });
        // Handles only the message button and the checkbox; returning false leaves the other views
        // to SimpleAdapter's default text binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean handled = true;
                String type = textRepresentation;
                String tag = textRepresentation;
                int pos = textRepresentation.indexOf(':');
                if (pos >= 0) {
                    type = textRepresentation.substring(0, pos);
                    tag = textRepresentation.substring(pos + 1);
                }

                switch (view.getId()) {
                case R.id.action_msg:
                    {
                        // The button is shown for sms, callsms and fcallmsg rows, and its tag
                        // carries the destination that onActionMsgClicked reads back from the view
                        // it receives.
                        boolean canSms = TYPE_SMS.equals(type)
                            || TYPE_CALL_AND_SMS.equals(type)
                            || TYPE_FREE_CALL_AND_MSG.equals(type);
                        view.setVisibility(!canSms ? View.GONE : View.VISIBLE);
                        view.setTag(tag);
                    }
                    break;

                case R.id.action_check:
                    {
                        // Only the toggle row shows the checkbox, and its checked state mirrors
                        // contact.hasznums.
                        boolean canCheck = TYPE_TOGGLE_CONTACT_ZNUMS.equals(type);
                        view.setVisibility(canCheck ? View.VISIBLE : View.GONE);
                        ((CheckBox)view).setChecked(contact.hasznums != 0);
                    }
                    break;

                default:
                    handled = false;
                    break;
                }
                return handled;
            }
        });
        commands.setAdapter(adapter);
    }

    void prepareUiForCaps() {
        // show invite or free call/text buttons depending on capabilities
        findViewById(R.id.contact_free_actions).setVisibility(View.VISIBLE);
        if (caps == 0) {
            inviteButton.setVisibility(View.VISIBLE);
            freeCallButton.setVisibility(View.GONE);
            freeTextButton.setVisibility(View.GONE);
        }
        else if ((caps & (ContactItem.CAPS_PUSH_MESSAGING | ContactItem.CAPS_SIP_CALLING)) != 0) {
            inviteButton.setVisibility(View.GONE);
            freeCallButton.setVisibility(View.VISIBLE);
            freeTextButton.setVisibility(View.VISIBLE);
            freeCallButton.setEnabled((caps & ContactItem.CAPS_SIP_CALLING) != 0);
        }
        else {
            // why even show that?
            findViewById(R.id.contact_free_actions).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the dialer values of phone-kind items joined by commas. Once a mobile is seen,
     * earlier non-mobiles are dropped and later ones are skipped. Example: landline A, mobile B,
     * landline C, mobile D gives "B,D", while A and C alone give "A,C". The result is empty when
     * there are no items.
     */
    protected String findDestStringForInvite() {
        String dest = "";
        ArrayList<ContactItem> items = contact.items;
        if (items != null) {
            boolean mobilesOnly = false;
            for (ContactItem item : items) {
                // we can only send invite to mobiles and landlines
                if (item.isKind(ContactItem.KIND_PHONE)) {
                    if (item.isMobile()) {
                        if (!mobilesOnly) {
                            mobilesOnly = true;
                            dest = "";
                        }
                    }
                    else if (mobilesOnly) {
                        continue; // ignore this non-mobile
                    }
                    if (dest.length() > 0) {
                        dest += ',';
                    }
                    dest += item.getValueForDialer();
                }
            }
        }
        return dest;
    }

    void showInviteSms() {
        Analytics.logEvent("invite_sms");
        String dest = findDestStringForInvite();
        String msg = getString(R.string.invite_contact_sms);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The comma-separated list becomes the recipients of an sms: URI; if no activity can be
        // started, the exception is swallowed and nothing happens.
        intent.setData(Uri.parse("sms:" + dest));
        intent.putExtra("sms_body", msg);
        try {
            startActivityForResult(intent, ACT_REQ_SYSTEM_SMS_INVITE);
        }
        catch (Exception ignore) {
            // could not start sms activity
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit and delete are only offered for contacts with a database id, because the result
        // sends that id back.
        if (contact != null && contact.id > 0) {
            // only for contacts with db id
            menu.add(Menu.NONE, MENU_EDIT_CONTACT, Menu.NONE, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
            menu.add(Menu.NONE, MENU_DELETE_CONTACT, Menu.NONE, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_EDIT_CONTACT:
        case MENU_DELETE_CONTACT:
            {
                int cmd = App.INTENT_EXTRA_CMD_EDIT_CONTACT;
                switch (item.getItemId()) {
                case MENU_EDIT_CONTACT:
                    // just finish with EDIT request
                    cmd = App.INTENT_EXTRA_CMD_EDIT_CONTACT;
                    break;
                case MENU_DELETE_CONTACT:
                    // just finish with DELETE request
                    cmd = App.INTENT_EXTRA_CMD_DELETE_CONTACT;
                    break;
                }
                // The caller carries out the edit or delete using the command and contact id in
                // the result.
                Intent data = new Intent();
                data.putExtra("com.tornetia.IntentCmd", cmd);
                data.putExtra("com.tornetia.IntentItemId", contact.id);
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The literals "call" and "sms" are interned to the same objects as TYPE_CALL and TYPE_SMS, so
     * the == checks in onCommandSelected match them.
     */
    public void onActionCallClicked(View v) {
        onCommandSelected("call", v.getTag());
    }
    public void onActionMsgClicked(View v) {
        onCommandSelected("sms", v.getTag());
    }

    @Override
    public void onClick(View v) {
        // Collects the phone and VoIP items that support SIP calling and calls the first; nothing
        // happens if none qualify.
        if (v == freeCallButton) {
            // TBD: better selection?
            ArrayList<ContactItem> arr = new ArrayList<ContactItem>();
            for (ContactItem i : contact.items) {
                if (i.isPhone() || i.isVoip()) {
                    boolean freeCall = app.getData().checkCapsForDest(i.value, ContactItem.CAPS_SIP_CALLING);
                    if (freeCall) {
                        arr.add(i);
                    }
                }
            }
            if (arr.size() > 1) {
                makeFreeSipCall(arr.get(0).getValueForDialer());
            }
            else if (arr.size() == 1) {
                makeFreeSipCall(arr.get(0).getValueForDialer());
            }
        }
        else if (v == freeTextButton) {
            // TBD: better selection?
            ArrayList<ContactItem> arr = new ArrayList<ContactItem>();
            for (ContactItem i : contact.items) {
                if (i.isPhone() || i.isVoip()) {
                    boolean freeText = app.getData().checkCapsForDest(i.value, ContactItem.CAPS_PUSH_MESSAGING);
                    if (freeText) {
                        arr.add(i);
                    }
                }
            }
            if (arr.size() > 1) {
                onCommandSelected("sms", arr.get(0).getValueForDialer());
            }
            else if (arr.size() == 1) {
                onCommandSelected("sms", arr.get(0).getValueForDialer());
            }
        }
        else if (v == inviteButton) {
            showInviteSms();
        }
    }

    @Override
    public void onItemClick(AdapterView parentView, View childView, int position, long id) {
        // The adapter's items are the row HashMaps built in populateVContact, so TYPE and DEST
        // come straight from them.
        Adapter a = parentView.getAdapter();
        Object o = a.getItem(position);
        if (o instanceof Map<?, ?>) {
            Map<?, ?> m = (Map<?, ?>) o;
            onCommandSelected(m.get(TYPE), m.get(DEST));
        }
    }

    protected void onCommandSelected(Object type, Object dest) {
        // A tap on a callsms row returns CALL; only the exact sms type returns SMS. dest must be
        // non-null for this branch and the free-call branch.
        if (type == TYPE_CALL || type == TYPE_SMS || type == TYPE_CALL_AND_SMS) {
            Intent data = new Intent();
            int cmd = (type == TYPE_SMS) ? App.INTENT_EXTRA_CMD_SMS : App.INTENT_EXTRA_CMD_CALL;
            data.putExtra("com.tornetia.IntentCmd", cmd);
            data.putExtra("com.tornetia.IntentCmdParam", dest.toString());
            setResult(RESULT_OK, data);
            finish();
        }
        else if (type == TYPE_FREE_CALL_AND_MSG) {
            // make voip call
            Log.v(TAG, "Free call to " + dest.toString());
            makeFreeSipCall(dest.toString());
        }
        else if (type == TYPE_INVITE) {
            showInviteSms();
        }
        else if (type == TYPE_TOGGLE_CONTACT_ZNUMS) {
            Log.v(TAG, "Toggle znumbers clicked");
            {
                // The flag is flipped before serializing, so the request carries the new value.
                // The local contact keeps it even before the server replies, and the reply arrives
                // in onCommResponse because this activity is passed as the listener.
                contact.hasznums = contact.hasznums == 0 ? 1: 0;
                JSONObject json = contact.toJson(new JSONObject());
                helper.showProgress(true);
                helper.getComm().queryUpdateContact(
                        json.optInt("id"), json.optString("name"), json.optJSONArray("items").toString(),
                        json.optInt("hasznums"),
                        this);
            }
        }
    }

    protected void makeFreeSipCall(String dest) {
        // A verified caller id is needed for free calls; without one, verification starts instead
        // and no call is made.
        if (app.getData().hasVerifiedCallerId()) {
            // if dest is international, remove leading +
            if (dest.startsWith("+")) {
                dest = dest.substring(1);
            }
            // Example: "+4912" becomes "4912" above and then "vox#4912".
            dest = "vox#" + dest;
            app.makeSipCall(dest);
        }
        else {
            helper.startCallerIdVerificationForThisMobile(VERIFY_REASON_DATA_CALLING);
        }
    }

    /**
     * Looks through non-blocked znumbers whose callerid is one of the contact's phones and whose
     * destphone is this device's number. It returns their DID text if all of them share one,
     * returns null as soon as two differ, and also returns null when none match or the list is
     * absent.
     */
    private String findSingleZnumber() {
        String result = null;

        // contact['id','hasznums','items']
        String foundDid = null;
        String thisPhone = app.getPrefs().getMyNumber();
        // Used as a set: only key membership is checked.
        HashMap<String, String>contactPhones = new HashMap<String, String>();

        // find all contact phones
        for (int i = 0, len = contact.items.size(); i < len; i++) {
            ContactItem item = contact.items.get(i);
            if (item.isPhone()) {
                contactPhones.put(item.value, item.value);
            }
        }

        // look for a single did that routes the contact's phones to this phone
        JSONArray znums = app.getData().jsonData.optJSONArray("znumbers");
        if (znums != null) {
            for (int i = 0, len = znums.length(); i < len; i++) {
                JSONObject zn = znums.optJSONObject(i);
                if (zn != null) {
                    // added only if not blocked
                    if (zn.optInt("blocked") > 0) {
                        continue;
                    }
                    String callerid = zn.optString("callerid");
                    String destphone = zn.optString("destphone");
                    String didtext = zn.optString("didtext");
                    if (callerid != null && destphone != null && didtext != null) {
                        if (contactPhones.containsKey(callerid)
                            // is it to myphone?
                            && thisPhone.equals(destphone))
                        {
                            // Repeats of the same DID are allowed; a different one ends the search
                            // with null.
                            if (foundDid != null && !didtext.equals(foundDid)) {
                                // more than one found
                                return null;
                            }
                            else {
                                foundDid = didtext;
                            }
                        }
                    }
                }
            }
            result = foundDid;
        }

        return result;
    }

    /**
     * Groups the non-blocked znumbers that match the contact's phones into a nested map and writes
     * that tree to the log; nothing is returned or stored.
     */
    private void prepareZnumbers() {
        // contact['id','hasznums','items']
        HashMap<String, String>contactPhones = new HashMap<String, String>();

        // find all contact phones
        for (int i = 0, len = contact.items.size(); i < len; i++) {
            ContactItem item = contact.items.get(i);
            if (item.isPhone()) {
                contactPhones.put(item.value, item.value);
            }
        }

        // add dids to the map
        JSONArray znums = app.getData().jsonData.optJSONArray("znumbers");
        if (znums != null) {
             // zphones map: destphone(myphone)->{areaname->{didtext->[callerid(cphone)]}}
            HashMap<String, HashMap<String, HashMap<String, ArrayList<String>>>> phoneMap = new HashMap<String, HashMap<String, HashMap<String, ArrayList<String>>>>();
            for (int i = 0, len = znums.length(); i < len; i++) {
                JSONObject zn = znums.optJSONObject(i);
                if (zn != null) {
                    // added only if not blocked
                    if (zn.optInt("blocked") > 0) {
                        continue;
                    }
                    String callerid = zn.optString("callerid");
                    String destphone = zn.optString("destphone");
                    String didtext = zn.optString("didtext");
                    String cname = zn.optString("countryname");
                    String lname = zn.optString("locname");
                    // Entries without a country name are skipped, because it forms the area key.
                    if (callerid != null && destphone != null && didtext != null && cname != null) {
                        if (contactPhones.containsKey(callerid)) {
                            // A non-empty location name is appended to form the area key, for
                            // example "Spain - Madrid".
                            if (!TextUtils.isEmpty(lname)) {
                                cname = cname + " - " + lname;
                            }
                            // Each level is fetched or created on demand, so one entry may add up
                            // to three maps plus a caller list.
                            HashMap<String, HashMap<String, ArrayList<String>>> destphoneMap = phoneMap.get(destphone);
                            if (destphoneMap == null) {
                                destphoneMap = new HashMap<String, HashMap<String, ArrayList<String>>>();
                                phoneMap.put(destphone, destphoneMap);
                            }
                            HashMap<String, ArrayList<String>> areaMap = destphoneMap.get(cname);
                            if (areaMap == null) {
                                areaMap = new HashMap<String, ArrayList<String>>();
                                destphoneMap.put(cname, areaMap);
                            }
                            ArrayList<String> list = areaMap.get(didtext);
                            if (list == null) {
                                list = new ArrayList<String>();
                                areaMap.put(didtext, list);
                            }
                            list.add(callerid);
                        }
                    }
                }
            }
            // Walks the map level by level, logging each phone, area, DID and caller.
            Iterator<String> myphones = phoneMap.keySet().iterator();
            while (myphones.hasNext()) {
                String myphone = myphones.next();
                Log.v(TAG, "To reach me at " + myphone);
                HashMap<String, HashMap<String, ArrayList<String>>> destphoneMap = phoneMap.get(myphone);
                Iterator<String> areas = destphoneMap.keySet().iterator();
                while (areas.hasNext()) {
                    String areaname = areas.next();
                    Log.v(TAG, " - from area " + areaname);
                    HashMap<String, ArrayList<String>> areaMap = destphoneMap.get(areaname);
                    Iterator<String> dids = areaMap.keySet().iterator();
                    while (dids.hasNext()) {
                        String didtext = dids.next();
                        Log.v(TAG, "   - by dialing " + didtext);
                        ArrayList<String> cphones = areaMap.get(didtext);
                        for (int i = 0, len = cphones.size(); i < len; i++) {
                            String cphone = cphones.get(i);
                            Log.v(TAG, "     - from phone " + cphone);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCommResponse(String req, JSONObject json) {
        super.onCommResponse(req, json);
        if (req == "update_contact") {
            int id = json.optInt("id");
            // An id of 0 means no follow-up request is made, and the locally flipped flag is left
            // as it is.
            if (id > 0) {
                helper.getComm().queryGetChanges(this);
            }
        } else if (req == "get_changes") {
            // update was successful, reload contacts (update and refresh...)
            helper.showStatus(getResources().getString(R.string.edit_contact_status_saved));
            prepareVContact();
        }
    }
}
