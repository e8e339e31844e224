/*
 * Shows the details of one stored call on top of ViewContactActivity. init reads a row index from
 * the intent, loads that Call from the provider, and finishes at once when there is no such row.
 * Otherwise it fills the name, time and capabilities and lists three commands: call, SMS and rate.
 * Choosing "rate" returns a result intent carrying the call's server id and destination to the
 * caller; the other commands go to the superclass.
 */
package com.tornetia;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleAdapter;

import com.tornetia.db.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallHistoryItemActivity extends ViewContactActivity {
	private static final String TAG = "CallHI";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private Call call;

	@Override
	protected void init() {
		call = null;

		// The default -1 means the extra is absent; the query is then skipped and the activity
		// finishes.
		int callIdx = getIntent().getIntExtra("com.tornetia.IntentItemIdx", -1);
		if (callIdx >= 0) {
	        ContentResolver cr = app.getContentResolver();
	        // Appending the index selects a single row, and the cursor is closed after its first
	        // row is read.
	        Cursor c = cr.query(Uri.withAppendedPath(Call.Calls.CONTENT_URI, String.valueOf(callIdx)),
	        		null, null, null, null);
	        Log.v(TAG, "Call Cursor count: "+c.getCount());
	        if (c.moveToFirst()) {
	        	call = Call.createFromCursor(c);
	        }
	        c.close();
		}

		if (call == null) {
			// It finishes with RESULT_OK but no data, so the caller gets no command to act on.
			setResult(RESULT_OK);
			finish();
		} else {
			populateCallHistoryItem();
		}
	}
	
	@Override
	protected String findDestStringForInvite() {
		// call is non-null here only when init found the row.
		return '+' + call.dest;
	}
	
	private void populateCallHistoryItem() {
		Call c = call;
		profileName.setText(getDestContactName(c));
		profileText.setText(c.stampString);

		caps = app.getData().getCapsForDest(c.dest);
		prepareUiForCaps();

		List<HashMap<String , String >> cmds = new ArrayList<HashMap<String , String >>();

		HashMap<String, String> m;
		
		m = new HashMap<String, String>(); 
		m.put("title", getResources().getString(R.string.view_contact_action_call, ""));
		m.put("text", c.destString);
		m.put("type", "call");
		// The call and SMS commands use the dialer form of the destination, while rate uses the
		// raw dest.
		m.put("dest", c.getValueForDialer());
		cmds.add( m );

		m = new HashMap<String, String>(); 
		m.put("title", getResources().getString(R.string.view_contact_action_sms, ""));
		m.put("text", c.destString);
		m.put("type", "sms");
		m.put("dest", c.getValueForDialer());
		cmds.add( m );
		
		m = new HashMap<String, String>();
		m.put("title", getResources().getString(R.string.call_history_item_rate));
		m.put("text", c.destString);
		m.put("type", "rate");
		m.put("dest", c.dest);
		cmds.add( m );
		
		// Only title and text are bound to views; type and dest stay in each map without being
		// displayed.
		String[] from = new String[]{"title","text"};
		SimpleAdapter adapter = new SimpleAdapter( this, cmds, android.R.layout.simple_list_item_2, from, new int[]{android.R.id.text1, android.R.id.text2} );

		commands.setAdapter(adapter);
	}
	
	private String getDestContactName(Call c) {
		String name = app.getData().findDisplayNameForDest(c.dest);
		if (TextUtils.isEmpty(name)) {
			name = c.destString;
		}
		return name;
	}
	
	@Override
	public void onClick(View v) {
    	if (v == freeCallButton) {
    		// The free-call button places a SIP call to the raw dest, and the free-text button
    		// reuses the "sms" command path.
    		makeFreeSipCall(call.dest);
    	} else if (v == freeTextButton) {
    		onCommandSelected("sms", call.dest);
    	} else {
    		super.onClick(v);
    	}
	}

	@Override
	protected void onCommandSelected(Object cmd, Object dest) {
		// For "rate", the result carries the command, the raw dest, the server call id and the
		// display string, and then the activity finishes.
		if (cmd == "rate") {
			Intent data = new Intent();
			data.putExtra("com.tornetia.IntentCmd", App.INTENT_EXTRA_CMD_RATE_CALL_QUALITY);
			data.putExtra("com.tornetia.IntentCmdParam", dest.toString());
			data.putExtra("com.tornetia.IntentRateCallId", call.serverId);
			data.putExtra("com.tornetia.IntentDest", call.destString);
			setResult(RESULT_OK, data);
			finish();
		} else {
			super.onCommandSelected(cmd, dest);
		}
	}

}
