/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's content provider for its accounts
 * (SipProfile.ACCOUNT_URI, SipProfile.ACCOUNT_ID_URI_BASE) and for the settings reset
 * (SipConfigManager.RAZ_URI). Accounts live in a SQLite table whose columns are SipProfile.FIELD_*.
 */
package com.normetix.api;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SipAccountsProvider extends ContentProvider {

	/** Must match android:authorities of this provider in the manifest. */
	public static final String AUTHORITY = "com.normetix.db";

	private static final String TABLE = "accounts";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNT_ID = 2;
	private static final int RAZ = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
		MATCHER.addURI(AUTHORITY, "accounts/#", ACCOUNT_ID);
		MATCHER.addURI(AUTHORITY, "raz", RAZ);
	}

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new SQLiteOpenHelper(getContext(), "normetix_accounts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Rows are active unless written otherwise; getAllProfiles(ctx, true, ...) lists only those.
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " active INTEGER NOT NULL DEFAULT 1, wizard TEXT, display_name TEXT, acc_id TEXT,"
						+ " reg_uri TEXT, proxy TEXT, realm TEXT, username TEXT, data TEXT, scheme TEXT,"
						+ " datatype INTEGER, transport INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case ACCOUNT_ID:
			selection = DatabaseUtils.concatenateWhere(selection, SipProfile.FIELD_ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
			// fall through
		case ACCOUNTS:
			return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != ACCOUNTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id = dbHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case ACCOUNT_ID:
			return dbHelper.getWritableDatabase().update(TABLE, values, SipProfile.FIELD_ID + "=?",
					new String[]{uri.getLastPathSegment()});
		case RAZ:
			// The values are ignored: any update here resets the settings.
			SipConfigManager.resetToDefaults(getContext());
			return 1;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != ACCOUNT_ID)
			throw new IllegalArgumentException("Cannot delete " + uri);
		return dbHelper.getWritableDatabase().delete(TABLE, SipProfile.FIELD_ID + "=?",
				new String[]{uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		// No caller asks for MIME types.
		return null;
	}
}
