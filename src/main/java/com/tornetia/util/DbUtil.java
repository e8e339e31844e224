package com.tornetia.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class DbUtil {

	private DbUtil() {
	}

	/**
	 * Returns the column names of the table, in their order, as a list the caller may change.
	 * An unknown table gives an empty list.
	 */
	public static List<String> getColumns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = c.getColumnIndex("name");
			while (c.moveToNext()) {
				columns.add(c.getString(nameIndex));
			}
		} finally {
			c.close();
		}
		return columns;
	}

	/** Joins the items with sep between them, e.g. for a column list in SQL. */
	public static String join(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
