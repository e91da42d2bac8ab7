/*
 * Stand-in for the phone's call log provider (CallLog.Calls, authority "call_log"): the calls kept in an
 * in-memory SQLite table with the columns the app reads (number, cached name, call type, cached number
 * type and label, date). Rows come back in the order they were logged, as the phone's provider gives them
 * when no sort order is asked for.
 */
package com.prilaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

public class CallLogProvider extends ContentProvider {
	private SQLiteDatabase m_oDb = null;

	@Override
	public boolean onCreate() {
		m_oDb = SQLiteDatabase.create(null);
		m_oDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
				+ " numbertype INTEGER, numberlabel TEXT, date INTEGER, duration INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return m_oDb.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri oRow = ContentUris.withAppendedId(Calls.CONTENT_URI, m_oDb.insert("calls", null, values));
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return oRow;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		return Calls.CONTENT_TYPE;
	}
}
