/*
 * Represents one call record with server id, destination, time in milliseconds, duration, cost and
 * status. A Call is built from server JSON or a database cursor and written back through toDb. The
 * display strings are computed once, in the constructor. Calls holds the content URI, MIME types
 * and column names used for storage.
 */
package com.tornetia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.tornetia.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class Call
{
	public int serverId;
	public String dest;
	public long stamp;
	public String duration;
	public String cost;
	public int status;
	
	public String destString = "";
	public String stampString = "";
	
	public Call (int _id, String _dest, long _stamp, String _duration, String _cost, int _status)
	{
		serverId = _id;		
		dest = _dest;
		stamp = _stamp;
		duration = _duration;
		cost = _cost;
		status = _status;		
		
		// Computed only here, so later changes to dest or stamp leave these strings stale.
		stampString = Utils.stampToString2(stamp);
		destString = getDestString(dest);
	}
	
	public String getValueForDialer()
	{
		// A destination with a colon at index 3 and at least one character after it, such as
		// "sip:bob", is returned as is. Any other value is treated as a number and gets "+".
		if ((dest.length() > 4) && (dest.charAt(3)==':'))
            return dest;
        else
            return ("+" + dest);
	}
	
	/**
	 * Fills the caller's ContentValues and returns it. The _id column and the two display strings
	 * are not written.
	 */
	public ContentValues toDb(ContentValues result)
	{
		result.put(Calls.ID, serverId);
		result.put(Calls.DEST, dest);
		result.put(Calls.STAMP, stamp);
		result.put(Calls.MINS, duration);
		result.put(Calls.COST, cost);
		result.put(Calls.STATUS, status);

		return result;
	}
	
	public static final String getDestString(String d)
	{
		String destString;
        // Example: "sip:bob" becomes "bob (sip)", and "4420" becomes "+4420".
        if ((d.length() > 4) && (d.charAt(3)==':'))
        {
            String network = d.substring(0, 3);
            destString = d.substring(4) + " (" + network + ")";
        }
        else
            destString = "+" + d;

        return destString;
	}
	
	public static final Call createFromJson(JSONObject object)
	{
		// The stamp is cast to long before multiplying, so seconds such as 1,500,000,000 become
		// milliseconds without int overflow. Cost is scaled by 100 to one decimal in US format, so
		// 0.0123 becomes "1.2". A missing cost gives "NaN".
		Call call = new Call(
				object.optInt("id"),
				object.optString("dest"),
				((long)object.optInt("stamp")) * 1000,
				object.optString("mins"),
				String.format(Locale.US, "%1.1f", object.optDouble("cost")*100),
				object.optInt("status")
				);
		
		return call;
	}

	public static final Call createFromCursor(Cursor cursor)
	{
		// Cost is read back as the already formatted string, so no scaling is applied again.
		Call call = new Call(
				cursor.getInt(cursor.getColumnIndex(Calls.ID)),
				cursor.getString(cursor.getColumnIndex(Calls.DEST)),
				cursor.getLong(cursor.getColumnIndex(Calls.STAMP)),
				cursor.getString(cursor.getColumnIndex(Calls.MINS)),
				cursor.getString(cursor.getColumnIndex(Calls.COST)),
				cursor.getInt(cursor.getColumnIndex(Calls.STATUS))
				);
		
		return call;
	}

	public static final class Calls implements BaseColumns
	{
		private Calls() { }

		public static final Uri CONTENT_URI = Uri.parse("content://com.tornetia.db.TornetiaContentProvider/calls");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tornetia.call";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tornetia.call";
	
		public static final String _ID = "_id";
		public static final String ID = "id";
		public static final String DEST = "dest";
		public static final String STAMP = "stamp";
		public static final String MINS = "mins";
		public static final String COST = "cost";
		public static final String STATUS = "status";

	}
}
