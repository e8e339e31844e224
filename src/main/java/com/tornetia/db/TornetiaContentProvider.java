/*
 * Serves the calls, contacts and messages SQLite tables through Android's ContentProvider API.
 * sUriMatcher sorts each URI into a table code or a single-row code, and query, insert, update and
 * delete each switch on that code to pick the table. For single-row URIs they add an _id condition
 * taken from the path. DatabaseHelper creates the three tables from the CREATE_ strings and, on a
 * version change, rebuilds them while keeping the columns the old and new schemas share. After
 * writing, each method calls notifyChange, which reaches the cursors that query registered with
 * setNotificationUri.
 */
package com.tornetia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.tornetia.Comm;
import com.tornetia.util.DbUtil;

import java.util.HashMap;
import java.util.List;

public class TornetiaContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "tornetia.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which rebuilds all three tables.
	 */
	private static final int DATABASE_VERSION = 11;
	
	public static final String CALLS_TABLE_NAME = "calls";
	public static final String CONTACTS_TABLE_NAME = "contacts";
	public static final String MESSAGES_TABLE_NAME = "messages";
	
	public static final String AUTHORITY = "com.tornetia.db.TornetiaContentProvider";

	public static Comm comm;
	
	/**
	 * Wraps tornetia.db; the provider only obtains databases from it inside each request method.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			 db.execSQL(CREATE_CALLS_TABLE_STR);
			 db.execSQL(CREATE_CONTACTS_TABLE_STR);
			 db.execSQL(CREATE_MESSAGES_TABLE_STR);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// The column lists are read before the renames, while the tables still carry their old
			// names.
			List<String> callsColumns = DbUtil.getColumns(db, CALLS_TABLE_NAME);
			List<String> contactsColumns = DbUtil.getColumns(db, CONTACTS_TABLE_NAME);
			List<String> messagesColumns = DbUtil.getColumns(db, MESSAGES_TABLE_NAME);
			
			 // Renaming has to come first: the CREATE statements use IF NOT EXISTS, so they would
			 // do nothing while the old tables still held these names.
			 db.execSQL("ALTER table " + CALLS_TABLE_NAME + " RENAME TO 'temp_" + CALLS_TABLE_NAME + "'");
			 db.execSQL("ALTER table " + CONTACTS_TABLE_NAME + " RENAME TO 'temp_" + CONTACTS_TABLE_NAME + "'");
			 db.execSQL("ALTER table " + MESSAGES_TABLE_NAME + " RENAME TO 'temp_" + MESSAGES_TABLE_NAME + "'");

			 db.execSQL(CREATE_CALLS_TABLE_STR);
			 db.execSQL(CREATE_CONTACTS_TABLE_STR);
			 db.execSQL(CREATE_MESSAGES_TABLE_STR);
			 
			 // Intersects the old columns with the new schema so the copy names only columns
			 // present in both; for example, an old messages table without thumb_path copies the
			 // other columns and leaves thumb_path null.
			 callsColumns.retainAll(DbUtil.getColumns(db, CALLS_TABLE_NAME));
			 contactsColumns.retainAll(DbUtil.getColumns(db, CONTACTS_TABLE_NAME));
			 messagesColumns.retainAll(DbUtil.getColumns(db, MESSAGES_TABLE_NAME));
			 
			 String cols = DbUtil.join(callsColumns, ",");
			 // Copies every old row into the new table; _id is among the shared columns, so row
			 // ids, and the URIs built from them, stay the same.
			 db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", CALLS_TABLE_NAME, cols, cols, CALLS_TABLE_NAME));

			 cols = DbUtil.join(contactsColumns, ",");
			 db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", CONTACTS_TABLE_NAME, cols, cols, CONTACTS_TABLE_NAME));

			 cols = DbUtil.join(messagesColumns, ",");
			 db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", MESSAGES_TABLE_NAME, cols, cols, MESSAGES_TABLE_NAME));

			 // The temporary tables are dropped only after all three copies have finished.
			 String dropStr = "DROP TABLE IF EXISTS 'temp_%s'";
			 db.execSQL(String.format(dropStr, CALLS_TABLE_NAME));
			 db.execSQL(String.format(dropStr, CONTACTS_TABLE_NAME));
			 db.execSQL(String.format(dropStr, MESSAGES_TABLE_NAME));
		}
	}

    /**
     * Each table has an autoincrement _id, which is the key the single-row URIs refer to.
     */
    private static final String CREATE_CALLS_TABLE_STR =
                "CREATE TABLE IF NOT EXISTS " + CALLS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id INTEGER,"
                + "dest VARCHAR(80),"
                + "stamp INTEGER,"
                + "mins VARCHAR(80),"
                + "cost VARCHAR(80),"
                + "status INTEGER"
                + ");";

    private static final String CREATE_CONTACTS_TABLE_STR =
            		"CREATE TABLE IF NOT EXISTS " + CONTACTS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id INTEGER,"
                    + "name VARCHAR(40),"
                    + "hasznums INTEGER,"
                    + "items TEXT"
                    + ");";

    private static final String CREATE_MESSAGES_TABLE_STR =
                    "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id INTEGER,"
                    + "type INTEGER,"
                    + "channel INTEGER,"
                    + "state INTEGER,"
                    + "me VARCHAR(80),"
                    + "other VARCHAR(80),"
                    + "content TEXT,"
                    + "incoming INTEGER,"
                    + "created INTEGER,"
                    + "data VARCHAR(512),"
                    + "thumb_path VARCHAR(512)"
                    + ");";

	private DatabaseHelper dbHelper;

	/**
	 * Codes returned by sUriMatcher: the plain codes address a whole table, and the _ID codes
	 * address one row by _id.
	 */
	private static final int CALLS = 1;
	private static final int CALL_ID = 2;
	private static final int CONTACTS = 3;
	private static final int CONTACT_ID = 4;
	private static final int MESSAGES = 5;
	private static final int MESSAGE_ID = 6;
	private static final int MESSAGES_DISTINCT_OTHER = 7;

	private static final UriMatcher sUriMatcher;


	/**
	 * Identity maps that, once set on SQLiteQueryBuilder, make it reject any requested column not
	 * listed here.
	 */
	private static HashMap<String, String> callsProjectionMap;
	private static HashMap<String, String> contactsProjectionMap;
	private static HashMap<String, String> messagesProjectionMap;


	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, CALLS_TABLE_NAME, CALLS);
		// "#" matches only a numeric segment, so calls/abc matches nothing and falls to the
		// default branch.
		sUriMatcher.addURI(AUTHORITY, CALLS_TABLE_NAME + "/#", CALL_ID);
		sUriMatcher.addURI(AUTHORITY, CONTACTS_TABLE_NAME, CONTACTS);
		sUriMatcher.addURI(AUTHORITY, CONTACTS_TABLE_NAME + "/#", CONTACT_ID);
		sUriMatcher.addURI(AUTHORITY, MESSAGES_TABLE_NAME, MESSAGES);
		// A single path segment separate from "messages", so it does not clash with messages/#.
		sUriMatcher.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "-distinct-other", MESSAGES_DISTINCT_OTHER);
		sUriMatcher.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "/#", MESSAGE_ID);

		callsProjectionMap = new HashMap<String, String>();
		callsProjectionMap.put("_id", "_id");
		callsProjectionMap.put("id", "id");
		callsProjectionMap.put("dest", "dest");
		callsProjectionMap.put("stamp", "stamp");
		callsProjectionMap.put("mins", "mins");
		callsProjectionMap.put("cost", "cost");
		callsProjectionMap.put("status", "status");

		contactsProjectionMap = new HashMap<String, String>();
		contactsProjectionMap.put("_id", "_id");
		contactsProjectionMap.put("id", "id");
		contactsProjectionMap.put("name", "name");
		contactsProjectionMap.put("hasznums", "hasznums");
		contactsProjectionMap.put("items", "items");

		messagesProjectionMap = new HashMap<String, String>();
		messagesProjectionMap.put(Message.Messages._ID, Message.Messages._ID);
		messagesProjectionMap.put(Message.Messages.ID, Message.Messages.ID);
		messagesProjectionMap.put(Message.Messages.TYPE, Message.Messages.TYPE);
		messagesProjectionMap.put(Message.Messages.CHANNEL, Message.Messages.CHANNEL);
		messagesProjectionMap.put(Message.Messages.STATE, Message.Messages.STATE);
		messagesProjectionMap.put(Message.Messages.ME, Message.Messages.ME);
		messagesProjectionMap.put(Message.Messages.OTHER, Message.Messages.OTHER);
		messagesProjectionMap.put(Message.Messages.CONTENT, Message.Messages.CONTENT);
		messagesProjectionMap.put(Message.Messages.INCOMING, Message.Messages.INCOMING);
		messagesProjectionMap.put(Message.Messages.CREATED, Message.Messages.CREATED);
		messagesProjectionMap.put(Message.Messages.DATA, Message.Messages.DATA);
		messagesProjectionMap.put(Message.Messages.THUMB_PATH, Message.Messages.THUMB_PATH);
	}

	@Override
	public boolean onCreate() {

		// Only builds the helper; the database file is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String groupBy = null;

		// The ID cases share code with their table cases and call match again to decide whether to
		// restrict the query to one row.
		switch (sUriMatcher.match(uri)) {
		case CALLS:
		case CALL_ID:
			qb.setTables(CALLS_TABLE_NAME);
			qb.setProjectionMap(callsProjectionMap);
			if (sUriMatcher.match(uri) == CALL_ID) {
				// Path segment 0 is the table name and segment 1 the numeric id; for example,
				// calls/42 adds _id=42.
				qb.appendWhere("_id="
						+ uri.getPathSegments().get(1));
			}
			break;
		case CONTACTS:
		case CONTACT_ID:
			qb.setTables(CONTACTS_TABLE_NAME);
			qb.setProjectionMap(contactsProjectionMap);
			if (sUriMatcher.match(uri) == CONTACT_ID) {
				qb.appendWhere("_id="
						+ uri.getPathSegments().get(1));
			}
			break;
		case MESSAGES_DISTINCT_OTHER:
		case MESSAGES:
		case MESSAGE_ID:
			qb.setTables(MESSAGES_TABLE_NAME);
			qb.setProjectionMap(messagesProjectionMap);
			if (sUriMatcher.match(uri) == MESSAGE_ID) {
				qb.appendWhere(Message.Messages._ID + "="
						+ uri.getPathSegments().get(1));
			}
			if (sUriMatcher.match(uri) == MESSAGES_DISTINCT_OTHER) {
				// Grouping by OTHER returns one row per distinct OTHER value instead of every
				// message.
				groupBy = Message.Messages.OTHER;
			}
			
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// having is always null here, and groupBy is non-null only for the distinct-other URI.
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				groupBy, null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Single-row URIs get item MIME types, while table URIs and the distinct-other URI get
		// directory types.
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			return "vnd.android.cursor.dir/vnd.tornetia.call";
		case CALL_ID:
			return "vnd.android.cursor.item/vnd.tornetia.call";
		case CONTACTS:
			return "vnd.android.cursor.dir/vnd.tornetia.contact";
		case CONTACT_ID:
			return "vnd.android.cursor.item/vnd.tornetia.contact";
		case MESSAGES:
		case MESSAGES_DISTINCT_OTHER:
			return Message.Messages.CONTENT_TYPE;
		case MESSAGE_ID:
			return Message.Messages.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		ContentValues localContentValues;
		if (values != null) {
			// Works on a copy so that the insert does not change the caller's values.
			localContentValues = new ContentValues(values);
		} else {
			localContentValues = new ContentValues();
		}

		long rowId = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Validate the requested uri
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			// The "dest" null-column hack lets an empty ContentValues still insert a row with dest
			// null; db.insert returns -1 on failure, so only a positive id counts as success.
			rowId = db.insert(CALLS_TABLE_NAME, "dest", localContentValues);
			if (rowId > 0) {
				// Notifies the new row's URI; cursors registered on the parent table URI also hear
				// it, because cursor notification covers descendant URIs.
				Uri callUri = ContentUris.withAppendedId(Call.Calls.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(callUri, null);
				return callUri;
			}
			break;
		case CONTACTS:
			rowId = db.insert(CONTACTS_TABLE_NAME, "name", localContentValues);
			if (rowId > 0) {
				Uri contactUri = ContentUris.withAppendedId(Contact.Contacts.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(contactUri, null);
				return contactUri;
			}
			break;
		case MESSAGES:
			rowId = db.insert(MESSAGES_TABLE_NAME, Message.Messages.CONTENT, localContentValues);
			if (rowId > 0) {
				Uri messageUri = ContentUris.withAppendedId(Message.Messages.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(messageUri, null);
				return messageUri;
			}
			break;
		// Single-row URIs and the distinct-other URI are rejected for insert.
		default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only when the insert into a recognized table returned an id that is not
		// positive.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String segment;
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			count = db.delete(CALLS_TABLE_NAME, where, whereArgs);
			break;

		case CALL_ID:
			// For a row URI, the id from the path is joined to any caller clause; for example,
			// calls/3 with no clause deletes only where _id=3.
			segment = uri.getPathSegments().get(1);
			where = "_id"
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.delete(CALLS_TABLE_NAME, where, whereArgs);
			break;

		case CONTACTS:
			count = db.delete(CONTACTS_TABLE_NAME, where, whereArgs);
			break;

		case CONTACT_ID:
			segment = uri.getPathSegments().get(1);
			where = "_id"
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.delete(CONTACTS_TABLE_NAME, where, whereArgs);
			break;

		case MESSAGES:
			count = db.delete(MESSAGES_TABLE_NAME, where, whereArgs);
			break;

		case MESSAGE_ID:
			// For example, messages/7 with where "state=1" becomes "_id=7 AND (state=1)", so the
			// caller's clause can only narrow the single row.
			segment = uri.getPathSegments().get(1);
			where = Message.Messages._ID
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.delete(MESSAGES_TABLE_NAME, where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies the URI that was passed in, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String segment;
		// Routes like delete: table URIs pass the caller's where through unchanged, and row URIs
		// put the _id from the path in front of it.
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			count = db.update(CALLS_TABLE_NAME, values, where, whereArgs);
			break;

		case CALL_ID:
			segment = uri.getPathSegments().get(1);
			where = "_id"
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.update(CALLS_TABLE_NAME, values, where, whereArgs);
			break;

		case CONTACTS:
			count = db.update(CONTACTS_TABLE_NAME, values, where, whereArgs);
			break;

		case CONTACT_ID:
			segment = uri.getPathSegments().get(1);
			where = "_id"
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.update(CONTACTS_TABLE_NAME, values, where, whereArgs);
			break;

		case MESSAGES:
			count = db.update(MESSAGES_TABLE_NAME, values, where, whereArgs);
			break;

		case MESSAGE_ID:
			segment = uri.getPathSegments().get(1);
			where = Message.Messages._ID
					+ "="
					+ segment
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
							: "");
			count = db.update(MESSAGES_TABLE_NAME, values, where, whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in delete, observers of this URI are notified no matter how many rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}	

}
