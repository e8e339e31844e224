/*
 * Lists conversations, one row per other party and newest first, from a managed query on the
 * distinct-other messages URI. Each row shows the contact's display name or "+number", plus the
 * latest timestamp with the message text. Tapping a row opens that chat through app.showChat. The
 * compose button opens a dialog that switches the parent UserActivity to its dialer or contacts
 * tab, and the reload button polls the server. The options menu deletes all threads after
 * confirmation. An SmsObserver is registered in onCreate and unregistered in onDestroy.
 */
package com.tornetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tornetia.db.Message;

public class ChatsActivity extends BaseActivity implements Constants, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "Chats";
    /**
     * Columns requested for the list; the binder and onItemClick read other, content, incoming and
     * created by index.
     */
    private static final String[] PROJECTION = { 
        "_id", "state", "channel", 
        "me", "other", "content", 
        "incoming", "created"
    };
    /**
     * Positions of the entries in R.array.sms_dest_types, so their order must match that array.
     */
    private static final int SMS_DEST_TYPE_DIALER = 0;
    private static final int SMS_DEST_TYPE_CONTACTS = 1;

    private SmsObserver smsObserver;
    
    /**
     * Column indexes below are resolved once after the query in onCreate and shared by the binder
     * and onItemClick.
     */
    private Cursor messagesCursor;
    private int incomingCol;
    private int createdCol;
    private int contentCol;
    private int otherCol;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        ListView lv = (ListView)findViewById(R.id.chats_list);
        lv.setOnItemClickListener(this);

        // The distinct-other URI yields one row per conversation, ordered by "created DESC" so the
        // latest activity comes first.
        messagesCursor = managedQuery(Message.Messages.CONTENT_URI_DISTINCT_OTHER, PROJECTION, null, null, "created DESC");
        otherCol = messagesCursor.getColumnIndex("other");
        contentCol = messagesCursor.getColumnIndex("content");
        incomingCol = messagesCursor.getColumnIndex("incoming");
        createdCol = messagesCursor.getColumnIndex("created");

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                R.layout.list_item_4_avatar,
                messagesCursor,
                new String[] { "other", "created" },
                new int[] { R.id.text1, R.id.text2 });
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                boolean isIncoming = (c.getInt(incomingCol) != 0);

                boolean done = false;
                // The created column's view carries both the time and the content, joined by " -
                // ".
                if (columnIndex == createdCol) {
                    TextView tv = (TextView)view;
                    String s = Utils.stampToString2(c.getLong(createdCol));
                    s = s + " - " + c.getString(contentCol);
                    tv.setText(s);
                    done = true;
                } else if (columnIndex == otherCol) {
                    TextView tv = (TextView)view;
                    String o = c.getString(otherCol);
                    String dn = app.getData().findDisplayNameForDest(o);
                    if (dn.length() > 0)
                        tv.setText(dn);
                    else
                        tv.setText(o.startsWith("+") ? o : "+"+o);
                    done = true;
                }
                // Returning false leaves any other column to the adapter's default binding.
                return done;
            }
        });
        lv.setAdapter(adapter);

        findViewById(R.id.chats_compose).setOnClickListener(this);
        findViewById(R.id.chats_reload).setOnClickListener(this);
        
        // The observer lives as long as the activity: registered here and unregistered in
        // onDestroy.
        smsObserver = new SmsObserver(new Handler(), app);
        smsObserver.register();
    }
    
    
    @Override
    public void onDestroy() {
        smsObserver.unregister();
        super.onDestroy();
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case DIALOG_SMS_DEST_TYPES:
            d = new AlertDialog.Builder(this)
            .setTitle(R.string.new_sms_dest_title)
            .setItems(R.array.sms_dest_types,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Relies on this activity running inside a UserActivity parent, since the cast
                    // fails otherwise. The tapped index is matched against the SMS_DEST_TYPE
                    // constants.
                    UserActivity ua = (UserActivity)getParent();
                    switch (item) {
                    case SMS_DEST_TYPE_DIALER:
                        ua.showDialerTab("");
                        break;
                    case SMS_DEST_TYPE_CONTACTS:
                        ua.showContactsTab();
                        break;
                    }
                }
            })
            .create();
        break;
        default:
            d = super.onCreateDialog(id);
        }
        return d;
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_DELETE_ALL_SMS, 0, R.string.chats_delete_all_threads).setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DELETE_ALL_SMS:
            helper.showConfirm(R.string.confirm_delete_all_threads_title, R.string.confirm_delete_all_threads_text);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    
    @Override
    void onConfirmDialogApproved() {
        // Deletes every stored message; this screen stays open.
        app.getData().deleteAllMessagesFromDb();
    }

    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Log.v(TAG, "itemClicked AdapterView="+parent);
        if (position >= 0) {
            // The adapter item is the cursor moved to the clicked row.
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            String other = c.getString(otherCol);
            Log.v(TAG, "click: pos="+position+" other='"+other+"'");
            // Adds "+" unless the number is empty or already has one; the parent activity is
            // passed to showChat.
            if (other.length() > 0  &&  other.charAt(0) != '+')
                other = "+" + other;
            app.showChat(getParent(), other);
        }
    }

    @Override // OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.chats_compose:
            // showDialog builds the dialog through onCreateDialog.
            showDialog(DIALOG_SMS_DEST_TYPES);
            break;
        case R.id.chats_reload:
            helper.pollServer();
            break;
        }
    }
    
}
