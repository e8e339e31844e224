/*
 * Stand-in (not the real SIP engine): the NormeTix SIP engine's account record. Rows live in
 * SipAccountsProvider; each FIELD_* is one of its columns.
 */
package com.normetix.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SipProfile {

	/** All accounts; insert here. */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipAccountsProvider.AUTHORITY + "/accounts");
	/** ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id) names one account. */
	public static final Uri ACCOUNT_ID_URI_BASE = ACCOUNT_URI;

	public static final String FIELD_ID = "id";
	/** 1 for an active account; rows are active unless written otherwise. */
	private static final String FIELD_ACTIVE = "active";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	/** The proxies, joined by PROXIES_SEPARATOR. */
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_USERNAME = "username";
	/** The credential itself (a plain password for CRED_DATA_PLAIN_PASSWD). */
	public static final String FIELD_DATA = "data";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";

	/** The columns an account list shows. */
	public static final String[] LISTABLE_PROJECTION = new String[]{
			FIELD_ID, FIELD_WIZARD, FIELD_DISPLAY_NAME, FIELD_ACC_ID, FIELD_REG_URI};

	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final int TRANSPORT_UDP = 1;

	private static final String PROXIES_SEPARATOR = "|";

	/** Row id; -1 until the account is stored. */
	public long id = -1;
	public String wizard;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String[] proxies;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;

	public SipProfile() {
	}

	/** Reads the columns the cursor holds; the others keep their defaults. */
	private SipProfile(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			switch (c.getColumnName(i)) {
			case FIELD_ID: id = c.getLong(i); break;
			case FIELD_WIZARD: wizard = c.getString(i); break;
			case FIELD_DISPLAY_NAME: display_name = c.getString(i); break;
			case FIELD_ACC_ID: acc_id = c.getString(i); break;
			case FIELD_REG_URI: reg_uri = c.getString(i); break;
			case FIELD_PROXY: proxies = c.isNull(i) ? null : TextUtils.split(c.getString(i), "\\" + PROXIES_SEPARATOR); break;
			case FIELD_REALM: realm = c.getString(i); break;
			case FIELD_USERNAME: username = c.getString(i); break;
			case FIELD_DATA: data = c.getString(i); break;
			case FIELD_SCHEME: scheme = c.getString(i); break;
			case FIELD_DATATYPE: datatype = c.getInt(i); break;
			case FIELD_TRANSPORT: transport = c.getInt(i); break;
			}
		}
	}

	public static List<SipProfile> getAllProfiles(Context ctx, boolean onlyActive) {
		return getAllProfiles(ctx, onlyActive, LISTABLE_PROJECTION);
	}

	/** The stored accounts in id order, each filled with the columns of projection. */
	public static List<SipProfile> getAllProfiles(Context ctx, boolean onlyActive, String[] projection) {
		List<SipProfile> profiles = new ArrayList<SipProfile>();
		Cursor c = ctx.getContentResolver().query(ACCOUNT_URI, projection,
				onlyActive ? FIELD_ACTIVE + "=?" : null, onlyActive ? new String[]{"1"} : null, FIELD_ID);
		if (c != null) {
			try {
				while (c.moveToNext())
					profiles.add(new SipProfile(c));
			} finally {
				c.close();
			}
		}
		return profiles;
	}

	/** The row to insert or update; the id only once the account is stored. */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id > 0)
			cv.put(FIELD_ID, id);
		cv.put(FIELD_WIZARD, wizard);
		cv.put(FIELD_DISPLAY_NAME, display_name);
		cv.put(FIELD_ACC_ID, acc_id);
		cv.put(FIELD_REG_URI, reg_uri);
		cv.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		cv.put(FIELD_REALM, realm);
		cv.put(FIELD_USERNAME, username);
		cv.put(FIELD_DATA, data);
		cv.put(FIELD_SCHEME, scheme);
		cv.put(FIELD_DATATYPE, datatype);
		cv.put(FIELD_TRANSPORT, transport);
		return cv;
	}
}
