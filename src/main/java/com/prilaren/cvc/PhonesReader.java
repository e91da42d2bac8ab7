/*
 * Reads the phone rows of one contact from the contacts provider and exposes the fields of the
 * current row. read, or readDaemonContact, which first maps a daemon ID into the provider's ID
 * range, must succeed before any getter is used. It replaces and closes the previous cursor. The
 * navigation methods all move that one shared cursor, and each getter reads the row it points at.
 * release closes the cursor.
 */
package com.prilaren.cvc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.daemon.Daemon;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;

public class PhonesReader {
	/**
	 * Columns fetched for each phone row; each getter looks its column up by name, so a field
	 * missing here would make getColumnIndexOrThrow throw.
	 */
	private static final String[] mProjection = new String[] {
			ContactMgr.getPhonesFieldID(),
			ContactMgr.getPhonesFieldType(),
			ContactMgr.getPhonesFieldLabel(),
			ContactMgr.getPhonesFieldNumber(),
			ContactMgr.getPhonesFieldContactID(),
			ContactMgr.getPhonesFieldIsPrimary() };

	/**
	 * Rows come back ordered by the provider's phone type value.
	 */
	private static final String mSortType = ContactMgr.getPhonesFieldType();

	private Cursor mCursor = null;
	private Context mContext = null;

	public PhonesReader(Context c) {
		mContext = c;
	}

	public int count() {
		return (null == mCursor) ? 0 : mCursor.getCount();
	}

	public void first() {
		if (null != mCursor)
			mCursor.moveToFirst();
	}

	/**
	 * Needs a cursor from read; outside the row range it returns an empty string without reading a
	 * column.
	 */
	public String getCustomLabel() {
		if (mCursor.isBeforeFirst() || mCursor.isAfterLast())
			return "";
		int ind = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldLabel());
		return mCursor.getString(ind);
	}

	public int getID() {
		if (mCursor.isBeforeFirst() || mCursor.isAfterLast())
			return 0;
		int ind = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldID());
		return mCursor.getInt(ind);
	}

	public String getNumber() {
		if (mCursor.isBeforeFirst() || mCursor.isAfterLast())
			return "";
		int ind = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldNumber());
		return mCursor.getString(ind);
	}

	/**
	 * Phone type tag: 1 home, 2 work, 4 mobile, 8 other, 16 custom.
	 */
	public int getType() {
		// With no cursor or no current row the result is -1; provider values matched by none of
		// the checks below, including the provider's own other type, become PT_OTHER.
		if (null == mCursor || mCursor.isBeforeFirst() || mCursor.isAfterLast())
			return -1;

		int iType = 0;
		int ind = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType());
		int iTypeVal = mCursor.getInt(ind);

		if (iTypeVal == ContactMgr.getPhoneTypeHome())
			iType = PhoneType.PT_HOME;
		else if (iTypeVal == ContactMgr.getPhoneTypeMobile())
			iType = PhoneType.PT_MOBILE;
		else if (iTypeVal == ContactMgr.getPhoneTypeWork())
			iType = PhoneType.PT_WORK;
		else if (iTypeVal == ContactMgr.getPhoneTypeCustom())
			iType = PhoneType.PT_CUSTOM;
		else
			iType = PhoneType.PT_OTHER;
		return iType;
	}

	public boolean isBOF() {
		if (null != mCursor)
			return mCursor.isBeforeFirst();
		return false;
	}

	public boolean isEOF() {
		if (null != mCursor)
			return mCursor.isAfterLast();
		return false;
	}

	/**
	 * Scans from the first row and stops at the first row whose provider type matches iType,
	 * leaving the cursor on that row, or after the last row when none matches, so callers must
	 * reposition before using the getters.
	 */
	public boolean isExist(int iType) {
		int iSt;
		int iTypeVal;

		if (null != mCursor) {
			mCursor.moveToFirst();
			for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
				iSt = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType());
				iTypeVal = mCursor.getInt(iSt);
				if (((iTypeVal == ContactMgr.getPhoneTypeHome()) && (iType == PhoneType.PT_HOME)) ||
						((iTypeVal == ContactMgr.getPhoneTypeWork()) && (iType == PhoneType.PT_WORK)) ||
						((iTypeVal == ContactMgr.getPhoneTypeMobile()) && (iType == PhoneType.PT_MOBILE)) ||
						((iTypeVal == ContactMgr.getPhoneTypeOther()) && (iType == PhoneType.PT_OTHER)) ||
						((iTypeVal == ContactMgr.getPhoneTypeCustom()) && (iType == PhoneType.PT_CUSTOM))) {
					return true;
				}
			}
		}
		else
			Log.w("Without cursor");
		return false;
	}

	public boolean isPrimary() {
		if (null == mCursor || mCursor.isBeforeFirst() || mCursor.isAfterLast())
			return false;
		int ind = mCursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldIsPrimary());
		int iSt = mCursor.getInt(ind);
		// Any nonzero flag counts as primary.
		return iSt != 0;
	}

	public void last() {
		if (null != mCursor)
			mCursor.moveToLast();
	}

	public void move(int o) {
		if (null != mCursor)
			mCursor.move(o);
	}

	public void moveTo(int p) {
		if (null != mCursor)
			mCursor.moveToPosition(p);
	}

	public void next() {
		if (null != mCursor)
			mCursor.moveToNext();
	}

	public int position() {
		if (null != mCursor)
			return mCursor.getPosition();
		// The cursor itself also reports -1 while it sits before its first row.
		return -1;
	}

	public void previous() {
		if (null != mCursor)
			mCursor.moveToPrevious();
	}

	public boolean read(int iConID) {
		// The old cursor is closed so each reader holds at most one open query.
		if (null != mCursor)
			mCursor.close();

		// For contact 42 the selection is the contact ID field name followed by "=42".
		String oSelection = ContactMgr.getPhonesFieldContactID() + "=" + Integer.toString(iConID);

		ContentResolver oResolver = mContext.getContentResolver();
		mCursor = oResolver.query(ContactMgr.getPhonesContentUri(), mProjection, oSelection, null, mSortType);
		// False only when the provider gave no cursor; an empty result returns true with count 0.
		return (null != mCursor);
	}

	/**
	 * Daemon contact IDs range from 0x10000000 to 0x1FFFFFFF.
	 */
	public boolean readDaemonContact(int iConID) {
		if (iConID > Daemon.OID_CONTACT_MAX || iConID < Daemon.OID_CONTACT_MIN) {
			Log.e("Invalid contact identify: 0x%08x", iConID);
			return false;
		}
		// Subtracting the base turns a daemon ID into a provider contact ID, so the base plus 5
		// reads contact 5.
		iConID -= Daemon.OID_CONTACT_BASE;
		return read(iConID);
	}

	public void release() {
		if (null != mCursor) {
			// Clearing the field makes count return 0 and the navigation methods do nothing after
			// release.
			mCursor.close();
			mCursor = null;
		}
	}
}
