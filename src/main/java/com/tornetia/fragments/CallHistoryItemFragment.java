/*
 * Shows one call-log entry on top of the contact view it extends. onStart runs init, which reads
 * the call id from the activity intent and loads that row from the content provider. If no row is
 * found it finishes the activity with RESULT_OK; otherwise it fills the screen with the name,
 * time, photo, status and caps, plus three command rows for call, message and rate. The call row
 * shows the cached rate and minutes; when no rate is cached a rate request is sent, and its reply
 * is cached and triggers a second fill. A change to the "callMethod" preference refills the screen
 * while the fragment is started, and picking "rate" returns the call to the calling activity.
 */
package com.tornetia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.Rate;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Call;
import com.tornetia.helpers.ContactsHelper;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.BitmapUtil;
import com.tornetia.util.ContactUtil;
import com.tornetia.util.FileUtil;
import com.tornetia.util.Log;
import com.tornetia.util.RateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallHistoryItemFragment extends ViewContactFragment {

    private static final String TAG = "CallHI";

    /**
     * Set in init; the click, menu and command handlers all read it.
     */
    private Call call;
    /**
     * Written by getDestContactName on each fill and read when the menu is built.
     */
    private boolean hasName;

    public CallHistoryItemFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void init() {

        Intent intent;
        int id;
        Uri callUri;

        helper.updateActivityTitle(R.string.call_history_title);

        call = null;
        intent = getActivity().getIntent();
        // -1 marks a missing extra. Any negative id skips the query, leaves call null and closes
        // the activity.
        id = intent.getIntExtra("com.tornetia.IntentItemIdx", -1);

        if (id >= 0) {
            Cursor cursor;

            // The row id is appended to the content URI so the query targets just that call. Only
            // the first row is read, and the cursor is closed afterwards.
            callUri = Uri.withAppendedPath(Call.Calls.CONTENT_URI, String.valueOf(id));
            cursor = app.getContentResolver().query(callUri, null, null, null, null);
            Log.v(TAG, "Call Cursor count: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                call = Call.createFromCursor(cursor);
            }

            cursor.close();
        }

        if (call == null) {
            // No call => Exit
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // Finally, all good
            populateCallHistoryItem();
        }
    }


    @Override
    protected String findDestStringForInvite() {
        // Prefixes "+" to the stored destination for the invite.
        return "+" + call.dest;
    }

    private void populateCallHistoryItem() {
        Call call;
        SimpleAdapter commandsAdapter;
        ArrayList<HashMap<String, String>> items;
        String[] commandsLayout;
        Bitmap avatarBitmap;
        boolean fetchRate;

        fetchRate = true;
        // This local variable shadows the field, and both refer to the same Call.
        call = this.call;
        profileName.setText(getDestContactName(call));
        profileText.setText(call.stampString);

        // update photo info
        final FragmentActivity activity = getActivity();
        ContactsHelper contactsHelper = app.getContactsHelper();
        // The thumbnail URI is resolved to a file path. If the path is empty or the bitmap fails
        // to load, the avatar keeps whatever image it already had.
        final Uri photoThumbUri = Uri.parse(contactsHelper.getContactPhotoUriForDest(getActivity(), call.dest, true));
        String photoPath = FileUtil.getPathFromURI(activity, photoThumbUri);
        if (!TextUtils.isEmpty(photoPath)) {
            avatarBitmap = BitmapUtil.loadBitmapFromFileSystem(photoPath, true);
            if (avatarBitmap != null) {
                mAvatar.setImageBitmap(avatarBitmap);
            }
        }

        // Only status 1 fills duration and cost. Statuses 2 to 4 set only their own status text,
        // and any other value is shown as failed.
        switch (call.status) {
            case 1: /* CALL_STATUS_CALL_OK */
                this.status.setText(R.string.call_status_answer);
                this.duration.setText(String.format(getString(R.string.min), call.duration));
                this.cost.setText(String.format(getString(R.string.cost), call.cost));
                break;

            case 2: /* CALL_STATUS_NO_ANSWER */
                this.status.setText(R.string.call_status_no_answer);
                break;

            case 3: /* CALL_STATUS_FAILED */
                this.status.setText(R.string.call_status_failed);
                break;

            case 4: /* CALL_STATUS_CANCELED */
                this.status.setText(R.string.call_status_canceled);
                break;

            default:
                this.status.setText(R.string.call_status_failed);
                break;
        }

        // The caps for this destination are stored before prepareUiForCaps so that the inherited
        // UI reflects them.
        caps = app.getData().getCapsForDest(call.dest);
        prepareUiForCaps();

        // The account credit, kept as text, is used below to turn the rate into a number of
        // minutes.
        String credit = app.getData().jsonAccount.optString("credit");

        items = new ArrayList<HashMap<String, String >>(0);
        {
            HashMap<String, String> item;

            // Call  -----------------------------------------------------------------------------------

            item = new HashMap<String, String>();

            item.put("title", getResources().getString(R.string.view_contact_action_call, ""));
            item.put("text", call.destString);
            item.put("type", "call");
            item.put("dest", call.getValueForDialer());
            item.put("icon", Integer.toString(R.drawable.ic_phone_grey));
            // rate text
            Rate rate = CachingManager.getRates().get(call.dest);
            // There are three cases. No cache entry leads to a rate request. Rate.EMPTY_RATE means
            // nothing is sent and nothing is shown. A real rate fills the columns with the chosen
            // rate times 100, to one decimal with Locale.US, so 0.045 prints as "4.5" with a dot
            // in any locale.
            if (rate == null){
                fetchRate = true;
            } else if (rate == Rate.EMPTY_RATE) {
                // requested already (getNumbersRates seeds it): no rate shows until the reply
                fetchRate = false;
            } else {
                fetchRate = false;
                int selectedMethod = getPrefs().getCallMethod();
                String rateValue = String.format(Locale.US, "%1.1f",
                             (selectedMethod == Prefs.CALL_METHOD_CALLBACK ? rate.getCallbackRate() : rate.getLocalRate()) * 100);
                item.put("rate", rateValue+ getString(R.string.cent_per_min));
                // The minutes come from ContactUtil.getMinutesForRate, using the same rate times
                // 100 and the credit string.
                item.put("minutes", " - " + ContactUtil.getMinutesForRate((selectedMethod == Prefs.CALL_METHOD_CALLBACK ? rate.getCallbackRate() : rate.getLocalRate()) * 100, credit) + getString(R.string.minutes));
            }
            items.add(item);

            // Send message  ---------------------------------------------------------------------------

            item = new HashMap<String, String>();

            item.put("title", getResources().getString(R.string.view_contact_action_sms, ""));
            item.put("text", call.destString);
            item.put("type", "sms");
            item.put("dest", call.getValueForDialer());
            item.put("icon", Integer.toString(R.drawable.ic_message));
            items.add(item);

            // Rate call  ------------------------------------------------------------------------------

            item = new HashMap<String, String>();

            item.put("title", getResources().getString(R.string.call_history_item_rate));
            item.put("text", call.destString);
            item.put("type", "rate");
            // Unlike the other rows, dest here is the raw call.dest rather than the dialer value;
            // onCommandSelected passes it on as the command parameter.
            item.put("dest", call.dest);
            item.put("icon", Integer.toString(R.drawable.ic_favorite));
            items.add(item);
        }

        // Keys map by position to the five view ids. Rows without "rate" or "minutes" leave those
        // views empty, and "icon" holds a drawable id as text, which SimpleAdapter loads as an
        // image.
        commandsLayout = new String[] { "title", "text", "rate", "minutes", "icon" };
        commandsAdapter = new SimpleAdapter(this.getActivity(), items, R.layout.call_history_list_item, commandsLayout,
                new int[] { R.id.text1, R.id.text2, R.id.rate, R.id.minutes, R.id.icon });
        // set rates
        if (fetchRate) {
            // Sent only when the cache had no entry. The reply reaches onCommResponse(JSONArray),
            // which caches the rate and calls this method again, so the next pass can find the
            // rate.
            getNumbersRates(ContactUtil.getCallsBatchArray(call, getPrefs().getMyNumber()));
        }

        commands.setAdapter(commandsAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add contact
        if (!hasName) {
            MenuItem item = menu.add(Menu.NONE, MENU_ADD_CONTACT, Menu.NONE, R.string.contacts_menu_new_contact)
                    .setIcon(R.drawable.ic_action_add_person);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_ADD_CONTACT:
                // Opens the contact editor, prefilled with the raw destination.
                addContact(call.dest);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getDestContactName(Call call) {
        // The flag is reset on each call, so a name that has since been removed also clears it.
        hasName = false;

        String contactName = app.getData().findDisplayNameForDest(call.dest);
        if (TextUtils.isEmpty(contactName)) {
            // Without a stored contact name, the formatted destination is shown instead.
            contactName = call.destString;
        } else {
            hasName = true;
        }

        return contactName;
    }

    @Override
    public void onClick(View view) {
        if (view == freeCallButton) {
            // The free call button makes a SIP call to the raw destination; the free text button
            // goes to the same "sms" command as the list row.
            tryMakeFreeSipCall(call.dest);
        } else if (view == freeTextButton) {
            onCommandSelected("sms", call.destString);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onCommandSelected(Object type, Object dest) {
        // The rate command does not act here. It returns the command, the destination, the server
        // call id and the display destination to the calling activity, then finishes.
        if (type == "rate") {
            Intent intent = new Intent();

            intent.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
            intent.putExtra("com.tornetia.IntentCmdParam", dest.toString());
            intent.putExtra("com.tornetia.IntentRateCallId", call.serverId);
            intent.putExtra("com.tornetia.IntentDest", call.destString);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else { super.onCommandSelected(type, dest); }
    }
    /*
    ** CommCallback
    */

    @Override
    public void onCommResponse(String cmd, JSONArray array) {
        try {
            if (array != null && array.length() > 0) {
                // Only the first array element is used: its "rates" object gives the destination
                // key and the Rate that goes into the shared cache before the screen is rebuilt.
                // Any exception while parsing, such as a reply without that object, is logged and
                // leaves the screen as it was.
                JSONObject json = array.optJSONObject(0);
                json = json.optJSONObject("rates");
                String dest = json.optString("dest");
                Rate rate = RateManager.createRateFromJson(json);
                CachingManager.insertRate(dest, rate);
                // refresh and recreate view
                populateCallHistoryItem();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // SharedPreferences.OnSharedPreferenceChangeListener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Refilling switches the rate and minutes between the callback rate and the local rate.
        if ("callMethod".equals(key)){
            populateCallHistoryItem();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // init runs on every start, so the call is reloaded and the screen refilled whenever the
        // fragment comes back.
        init();
        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // The listener is registered here and removed in onStop, so preference changes refill
            // the screen only while the fragment is started.
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onStop();
    }
}
