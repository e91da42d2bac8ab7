/*
 * Reads the phone's call log to report one outgoing call, or one incoming or missed call, with the
 * cached name, the number and a phone type mapped to PhoneType. queryData runs the filtered query,
 * and getData takes the last row of the result, fills a HistoryInfo and closes the cursor, so a
 * cursor from queryData must be passed on to getData.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.Contacts.People;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;

public class CallHistory {
    /* ---------- Inner Classes ---------------------------------------------------------------------- */
    public class HistoryInfo {
        public VCPhoneNumber mPhone      = new VCPhoneNumber();
        public String        mPersonName = null;
    };
    
    /* ---------- Private Constants ------------------------------------------------------------------ */
    private static final int    TYPE_OUTGOING      = 1;
    /**
     * TYPE_OUTGOING and TYPE_INCOMING are local selectors for queryData only; they are not call
     * log type values.
     */
    private static final int    TYPE_INCOMING      = 2;
    
    /**
     * Built from the public CallLog constants: the outgoing selection matches type 2, and the
     * incoming one matches incoming type 1 or missed type 3.
     */
    private static final String OUTGOING_SELECTION = Calls.TYPE + "=" + Calls.OUTGOING_TYPE;
    private static final String INCOMING_SELECTION = Calls.TYPE + "=" + Calls.INCOMING_TYPE +
                                                     " OR "
                                                     + Calls.TYPE + "=" + Calls.MISSED_TYPE;
    
    /* ---------- Data members ---------------------------------------------------------------------- */
    private Context mContext     = null;
    
    /* ---------- Private functions ------------------------------------------------------------------ */
    private HistoryInfo getData (Cursor cursor) {
        HistoryInfo hInfo;
        
        // A null cursor gives null; an empty one is closed and also gives null.
        if (cursor == null) {
            hInfo = null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            hInfo = null;
        } else {
            // queryData has already walked the cursor past its end, so moving to the last row is
            // needed before reading; no sort order is passed, so the row order is the provider's
            // default.
            cursor.moveToLast();
            hInfo               = new HistoryInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the named
            // column.
            hInfo.mPersonName   = cursor.getString(cursor.getColumnIndexOrThrow(People.NAME));
            hInfo.mPhone.setNumber(cursor.getString(cursor.getColumnIndexOrThrow(People.NUMBER)));
            int type            = cursor.getInt(cursor.getColumnIndexOrThrow(Calls.CACHED_NUMBER_TYPE));
            // Only home, work and mobile are mapped; any other cached type leaves the phone type
            // as VCPhoneNumber sets it by default.
            if (type == ContactMgr.getPhoneTypeHome()) {
                hInfo.mPhone.setType(PhoneType.PT_HOME);
            } else if (type == ContactMgr.getPhoneTypeWork()) {
                hInfo.mPhone.setType(PhoneType.PT_WORK);
            } else if (type == ContactMgr.getPhoneTypeMobile()) {
                hInfo.mPhone.setType(PhoneType.PT_MOBILE);
            }
            cursor.close();
        }
        
        return hInfo;
    }
    
    private Cursor queryData (int type) {
        Cursor cursor;
        cursor = null;
        
        if (type == TYPE_OUTGOING) {
            cursor = mContext.getContentResolver().query(Calls.CONTENT_URI,
                                                         null,
                                                         OUTGOING_SELECTION,
                                                         null,
                                                         null);
        } else if (type == TYPE_INCOMING) {
            cursor = mContext.getContentResolver().query(Calls.CONTENT_URI,
                                                         null,
                                                         INCOMING_SELECTION,
                                                         null,
                                                         null);
        }
        // Logs the number of every row, leaving the cursor after the last row; an unknown type
        // skips the query and returns null.
        while ((cursor != null) && (cursor.moveToNext())) {
            Log.d("Person ID: %d, Phone : %s", 0, cursor.getString(cursor
                    .getColumnIndexOrThrow(People.NUMBER)));
        }
        
        return cursor;
    }
    
    /* ---------- Constructor ------------------------------------------------------------------------ */
    public CallHistory (Context context) {
        mContext = context;
    }
    
    /* ---------- Public Functions ------------------------------------------------------------------- */
    public HistoryInfo getRecentIncome () {
        return getData(queryData(TYPE_INCOMING));
    }
    
    public HistoryInfo getRecentOut () {
        return getData(queryData(TYPE_OUTGOING));
    }
}
