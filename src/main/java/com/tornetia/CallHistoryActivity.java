/*
 * Lists the stored calls from the Call content provider, newest first. A view binder rewrites
 * every bound column: the "id" slot shows the contact name, or the destination string when no
 * contact is known. The "dest" slot shows the destination only when a contact name exists, and the
 * "stamp" slot shows a formatted, cached time. The menu deletes all calls locally and reports the
 * reset time to the server. A click opens the detail view by the row's _ID.
 */
package com.tornetia;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tornetia.db.Call;

import java.util.HashMap;

public final class CallHistoryActivity extends ListActivity implements Constants, AdapterView.OnItemClickListener {

	private static final String TAG = "CallH";
	private App app;
	
	/**
	 * This cache is keyed by the raw stamp, so each distinct time is formatted only once, and it
	 * grows for the activity's lifetime.
	 */
	private HashMap<Long, String> stampToString = new HashMap<Long, String>();
	
	private Cursor callsCursor;
	private int idCol;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getListView().setOnItemClickListener(this);
		
		app = (App)getApplication();
        callsCursor = managedQuery(Call.Calls.CONTENT_URI, PROJECTION, null, null, 
        		"stamp DESC");
        // These column indexes must be set before setListAdapter, because the binder compares
        // against them.
        idCol = callsCursor.getColumnIndex("id");
        destCol = callsCursor.getColumnIndex("dest");
        stampCol = callsCursor.getColumnIndex("stamp");
        
        // The raw "id" value bound to text1 is never shown, because the binder replaces it with
        // the contact name.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_4_avatar, callsCursor, 
        		new String[] { "id", "dest", "stamp", },
        		new int[] { R.id.text1, R.id.text2, R.id.text4 });
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean result = true;
            	if (columnIndex == idCol) {
            		((TextView)view).setText(getDestContactName(cursor));
            	} else if (columnIndex == destCol) {
            		((TextView)view).setText(getDestString(cursor));
            	} else if (columnIndex == stampCol) {
            		((TextView)view).setText(getStampString(cursor));
            	} else {
            		// Returning false lets SimpleCursorAdapter apply its default binding for any
            		// other column.
            		result = false;
            	}
            	
            	return result;
            }
        });
        
        setListAdapter(adapter);
    }

	private String getStampString(Cursor cursor) {
    	long stamp = cursor.getLong(stampCol);
    	String s = stampToString.get(stamp);
    	if (s == null) {
        	s = Utils.stampToString2(stamp);
        	stampToString.put(stamp, s);
    	}
    	return s;
	}

	private int destCol;
	private int stampCol;
	
	/**
	 * _ID is required by the cursor adapter and is read by onItemClick.
	 */
	private static final String[] PROJECTION = {
		BaseColumns._ID,
		"id",
		"dest",
		"stamp",
	};
	
	private String getDestContactName(Cursor cursor) {
		String dest = cursor.getString(destCol);
		String name = app.getData().findDisplayNameForDest(dest);
		if (TextUtils.isEmpty(name)) {
			name = Call.getDestString(dest);
		}
		return name;
	}
	
	/**
	 * This is empty when no contact is known, since text1 then already shows the destination
	 * string; that keeps it from appearing twice.
	 */
	private String getDestString(Cursor cursor) {
		String dest = cursor.getString(destCol);
		String name = app.getData().findDisplayNameForDest(dest);
		if (TextUtils.isEmpty(name)) {
			name = "";
		} else {
			name = Call.getDestString(dest);
		}
		return name;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item = menu.add(0, MENU_DELETE_ALL_CALLS, 0, R.string.calls_delete_all);
        item.setIcon(android.R.drawable.ic_menu_delete);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        switch (id) {
        case MENU_DELETE_ALL_CALLS:
        	app.getData().deleteAllCallsFromDb();
        	// The reset time is sent in whole seconds, for example 1700000000123 ms becomes
        	// "1700000000".
        	app.getComm().queryUpdateProfilePref("log_reset", ""+(System.currentTimeMillis() / 1000), CommCallback.EMPTY);
        	break;
        }
        
        return super.onOptionsItemSelected(item);
    }

	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (position >= 0) {
			Cursor c = (Cursor)parent.getItemAtPosition(position);
			int idColIdx = c.getColumnIndex(BaseColumns._ID);
			// This is the provider's _ID, not the "id" column, and it is what
			// CallHistoryItemActivity appends to the content URI.
			int _id = c.getInt(idColIdx);
			
			((App)getApplication()).showCallHistoryItem(getParent(), _id);
		}
	}
}
