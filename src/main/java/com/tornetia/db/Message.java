/*
 * Wraps one message held as a JSONObject and turns it into ContentValues for the messages table
 * that TornetiaContentProvider serves. Each of the three static factories builds the JSON with a
 * type code, a fixed success state and a "created" time in seconds, then passes it to the
 * constructor. The constructor also formats that time once for display. The nested Messages class
 * names the provider URIs and column keys, and toDb copies the JSON fields into those columns,
 * turning seconds back into milliseconds. The TYPE_, CHANNEL_ and STATE_ codes are the integers
 * stored both in the JSON and in the table.
 */
package com.tornetia.db;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.tornetia.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	/**
	 * Backing data that the getters and toDb read with opt methods, so a missing key reads as 0 or
	 * an empty string instead of throwing.
	 */
	private JSONObject json;
	public String createdStampString = "";

	private static final String TAG = Message.class.getSimpleName();
	
	public Message(JSONObject json) {
		this.json = json;		
		// JSON "created" holds seconds, and multiplying by the long 1000L keeps the product in
		// long range; for example, 5 seconds becomes 5000 ms before it is formatted.
		this.createdStampString = Utils.stampToString(json.optInt("created") * 1000L);
	}

	public String getChannelName() {
		// Indexes channelNames directly, so the stored channel must be 0 to 3; any other value
		// throws ArrayIndexOutOfBoundsException.
		return channelNames[this.json.optInt("channel")];
	}

	public int getServerId() {
		return this.json.optInt("id", 0);
	}
	
	/**
	 * Takes the SMS time in milliseconds and stores whole seconds: 12345678 becomes 12345, and the
	 * constructor later reads it back as 12345000, so the sub-second part is lost.
	 */
	public static Message createFromPhoneSms(String other, String content, boolean incoming, long created) {

		JSONObject json = new JSONObject();

        try {
			json.put("type", Message.TYPE_TEXT);
			json.put("channel", Message.CHANNEL_CARRIER);
			json.put("state", Message.STATE_SUCCESS);
			json.put("other", other);
			json.put("content", content);
			json.put("incoming", incoming ? 1 : 0);
			json.put("created", created / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new Message(json);
	}

    /**
     * Builds an outgoing message (incoming 0) stamped with the current time in seconds; it sets no
     * "content", and the location object goes under "data".
     */
    public static Message createLocationMessage(int channel, String other, String msg, JSONObject location) {

        JSONObject json = new JSONObject();

        try {
            json.put("type", Message.TYPE_LOCATION);
            json.put("channel", channel);
            json.put("state", Message.STATE_SUCCESS);
            json.put("other", other);
            json.put("data", location);
            json.put("incoming", 0);
            json.put("created", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return new Message(json);

    }

    /**
     * Builds an outgoing text message; imagePath goes under "thumb_path", and toDb writes that
     * column only when the path is non-empty.
     */
    public static Message createOutgoingMessage(int channel, String other, String content, String imagePath) {

        JSONObject json = new JSONObject();

        try {
            json.put("type", Message.TYPE_TEXT);
            json.put("channel", channel);
            json.put("state", Message.STATE_SUCCESS);
            json.put("other", other);
            json.put("content", content);
            json.put("incoming", 0);
            json.put("created", System.currentTimeMillis() / 1000);
            json.put("thumb_path", imagePath);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return new Message(json);
    }

	
	
	public static final int TYPE_TEXT = 1;
    public static final int TYPE_CALL_QUALITY = 2;
    public static final int TYPE_INCOMING_CALL = 3;
    public static final int TYPE_ATTACHMENT = 5;
    public static final int TYPE_LOCATION = 6;
	
	public static final int CHANNEL_CARRIER = 0;
	public static final int CHANNEL_TORNETIA_SMS = 2;
	public static final int CHANNEL_TORNETIA_PUSH = 3;
	
	public static final int STATE_SENDING= 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_FAILURE= 3;

	/**
	 * Indexed by the CHANNEL_ codes; slot 1 has no matching code and exists only so that each
	 * index equals its code value.
	 */
	private static final String[] channelNames = new String[]{"Carrier", "", "Tornetia SMS", "Tornetia Push"};
	
	public static String getChannelName(int channelCode) {
		return channelNames[channelCode];
	}

	/**
	 * Column names and content URIs for the messages table; the provider uses these same constants
	 * in its projection map and in its _id conditions.
	 */
	public static final class Messages implements BaseColumns {
	
		// This class cannot be instantiated
		private Messages() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ TornetiaContentProvider.AUTHORITY + "/"
				+ TornetiaContentProvider.MESSAGES_TABLE_NAME);
		
		/**
		 * The provider matches this URI to a messages query grouped by OTHER, which returns one
		 * row per distinct OTHER value.
		 */
		public static final Uri CONTENT_URI_DISTINCT_OTHER = Uri.parse("content://"
				+ TornetiaContentProvider.AUTHORITY + "/"
				+ "messages-distinct-other");

		// fields
		public static final String _ID = "_id";
		public static final String ID = "id";
		public static final String TYPE = "type";
		public static final String CHANNEL = "channel";
		public static final String STATE = "state";
		public static final String ME = "me";
		public static final String OTHER = "other"; 
		public static final String CONTENT = "content"; 
		public static final String INCOMING = "incoming";
		public static final String CREATED = "created";
        public static final String DATA = "data";
        public static final String THUMB_PATH = "thumb_path";

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tornetia.message";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * message.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tornetia.message";

	}

	/**
	 * Fills the caller's ContentValues and returns it; keys absent from the JSON become 0 or an
	 * empty string in the matching column.
	 */
	public ContentValues toDb(ContentValues values) {
		values.put(Messages.ID, json.optInt("id"));
		values.put(Messages.TYPE, json.optInt("type"));
		values.put(Messages.CHANNEL, json.optInt("channel"));
		values.put(Messages.STATE, json.optInt("state"));
		values.put(Messages.ME, json.optString("me"));
		values.put(Messages.OTHER, json.optString("other"));
		values.put(Messages.CONTENT, json.optString("content"));
		values.put(Messages.INCOMING, json.optInt("incoming"));
		values.put(Messages.CREATED, json.optInt("created") * 1000L); // in java, milliseconds
		// optString on a stored JSONObject returns its JSON text, so a location is saved as a
		// string.
		values.put(Messages.DATA, json.optString("data"));

		String strThumbPath = json.optString("thumb_path");

		// Leaving THUMB_PATH out when it is empty keeps the column null on insert and untouched on
		// update.
		if (! TextUtils.isEmpty(strThumbPath)) {
			values.put(Messages.THUMB_PATH, strThumbPath);
		}

		return values;
		
	}
}
