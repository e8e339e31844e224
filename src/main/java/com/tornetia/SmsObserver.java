package com.tornetia;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.tornetia.db.Message;
import com.tornetia.preferences.Prefs;
import com.tornetia.util.Log;

public class SmsObserver extends ContentObserver {
	private static final String TAG = "SMSO";
	
	private App app;
	/**
	 * Zero means "not loaded yet": the first pass replaces it with the stamp saved in prefs.
	 */
	private long prevStamp = 0;
	
	public final static Uri SMS_CONTENT_URI = 	Uri.parse("content://sms");
	public final static Uri SMS_INBOX_CONTENT_URI = 	Uri.parse("content://sms/inbox");
	public final static Uri SMS_SENT_CONTENT_URI = 	Uri.parse("content://sms/sent");
	
	public SmsObserver(Handler handler, App app) {
		super(handler);
		this.app = app;
		processNewItems();
	}

	public void register() {
		app.getContentResolver().registerContentObserver(SMS_CONTENT_URI, true, this);
	}

	public void unregister() {
		app.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		processNewItems();
	}
	
	private void processNewItems() {
		// Taken before the queries, so a message stored while this pass runs, dated after this
		// instant, still matches "date > stamp" on the next pass.
		long t = System.currentTimeMillis();
		Prefs p = app.getPrefs();
		if (prevStamp == 0) {
			prevStamp = p.getSmsSyncStamp();
		}
		if (p.isSmsReadFromPhone()) {
			processUri(SMS_INBOX_CONTENT_URI, false);
			processUri(SMS_SENT_CONTENT_URI, true);
		}
		// The stamp moves forward even when reading from the phone is off, so messages from that
		// period are never imported later.
		prevStamp = t;
		p.touchSmsSyncStamp(t);
	}
	
	private void processUri (Uri uri, boolean outgoing) {
		String where = "date > " + prevStamp;
		Cursor cursor = app.getContentResolver().query(uri, null, where, null, "date ASC");
		if (cursor != null) {
			readFromCursor(cursor, outgoing);
			cursor.close();
		}
		
	}

	private void readFromCursor (Cursor cursor, boolean outgoing) {
		int columnIndexPhone = cursor.getColumnIndex("address");
	    int columnIndexTime = cursor.getColumnIndex("date");
	    int columnIndexText = cursor.getColumnIndex("body");
	    if(cursor.moveToFirst()) {
	    	do {
	    		String phone = cursor.getString(columnIndexPhone);
	    		long stamp = cursor.getLong(columnIndexTime);
	    		String txt = cursor.getString(columnIndexText);
                String normalized = app.getPrefs().normalizePhoneNumber(phone);
	    		Log.v(TAG, "SMS: addr='" + phone + "' norm='" + normalized + "' out=" + outgoing + " -> " + stamp + " " + txt);
	    		// Direction comes from which URI was queried: inbox rows are saved as incoming,
	    		// sent rows as outgoing.
	    		Message msg = Message.createFromPhoneSms(normalized, txt, !outgoing, stamp);
	    		app.getData().saveMessageToDb(msg);
	    	} while(cursor.moveToNext());
	    }
	}

}
