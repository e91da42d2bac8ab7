/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority "com.android.contacts"): the data
 * rows of each contact (structured names: given, family, middle; phone numbers: number, type, custom label,
 * primary flag) in an in-memory SQLite table, read through Data.CONTENT_URI and Phone.CONTENT_URI. The
 * phone holds no contact photos (Contacts.CONTENT_URI/#/photo gives none). Each change is announced on
 * Contacts.CONTENT_URI, as the phone does.
 */
package com.prilaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
	private static final int DATA = 1;
	private static final int PHONES = 2;
	private static final int PHOTO = 3;

	private static final UriMatcher m_oMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		m_oMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		m_oMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		m_oMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private SQLiteDatabase m_oDb = null;

	@Override
	public boolean onCreate() {
		m_oDb = SQLiteDatabase.create(null);
		m_oDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0, data1, data2, data3, data5)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int iMatch = m_oMatcher.match(uri);
		if (iMatch == PHOTO)
			return null;
		if (iMatch < 0)
			throw new IllegalArgumentException(uri.toString());
		SQLiteQueryBuilder oBuilder = new SQLiteQueryBuilder();
		oBuilder.setTables("data");
		if (iMatch == PHONES) {
			oBuilder.appendWhere(Data.MIMETYPE + "=");
			oBuilder.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
		}
		return oBuilder.query(m_oDb, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int iMatch = m_oMatcher.match(uri);
		if (iMatch != DATA && iMatch != PHONES)
			throw new IllegalArgumentException(uri.toString());
		if (iMatch == PHONES)
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		Uri oRow = ContentUris.withAppendedId(Data.CONTENT_URI, m_oDb.insert("data", null, values));
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return oRow;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws in this stub, whereas the phone's contacts provider updates matching rows.
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws in this stub, whereas the phone's contacts provider deletes matching rows.
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the phone's provider, which returns a MIME
		// type for its data and phone URIs.
		return null;
	}
}
