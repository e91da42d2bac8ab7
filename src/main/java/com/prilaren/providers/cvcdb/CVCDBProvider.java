/*
 * Serves trained-object records (object id, type, model blob, voice blob) as a content provider
 * over one SQLite database that holds a separate trained table for each supported language.
 * onCreate copies engine resources, registers a re-init receiver, then opens the database, and
 * DatabaseHelper creates any missing language tables on every open. Each query, insert, update and
 * delete matches the URI against the trained collection or a single row, resolves the table name
 * for the moment through getTableName, and runs against the shared mDb handle. Writes notify the
 * resolver with the URI, and query cursors watch their URI, so observers see changes.
 */
package com.prilaren.providers.cvcdb;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB.Trained;
import com.prilaren.utility.Log;

/**
 * @class	CVCDBProvider
 * @brief	Implementation of CVC DB
 *
 */
public class CVCDBProvider extends ContentProvider {

	// ***********************************************************************
	// Constants
	// ***********************************************************************
	
	private static final String AUTHORITY = "com.prilaren.cvcdbprovider";
	
	// -------------------------------------------------------------------------
	// Database
	// -------------------------------------------------------------------------
	private static final String DATABASE_NAME = "prilaren.db";
	/**
	 * onUpgrade does nothing, so raising this number runs no migration; tables are still added by
	 * createTables, whose statements use IF NOT EXISTS.
	 */
	private static final int DATABASE_VERSION = 3;
	
	//! create language-dependant trained table
	//! _id
	//! object_id
	//! object_type
	//! model_data
	//! voice_data
	private static final String LANG_TRAINED_CREATE_TEXT =
		"CREATE TABLE IF NOT EXISTS %s (" +
		"_id INTEGER PRIMARY KEY, object_id INTEGER NOT NULL, object_type INTEGER DEFAULT 0, model_data BLOB DEFAULT NULL, voice_data BLOB DEFAULT NULL);";

	// -------------------------------------------------------------------------
	// TRAINED URL & MIME configure
	// -------------------------------------------------------------------------
	private static final String TRAINED_TABLE_NAME = "trained";
		
	/**
	 * Match codes for the collection URI and the single-row URI; they must differ from each other
	 * and from UriMatcher.NO_MATCH (-1).
	 */
	private static final int TRAINED_OBJECTS = 6;
	private static final int TRAINED_OBJECTS_ID = 106;
	
	// -------------------------------------------------------------------------
	// UriMatcher
	// -------------------------------------------------------------------------
	//! Uri matcher
	private static final UriMatcher URL_MATCHER;
				
	static
	{
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(AUTHORITY,
						TRAINED_TABLE_NAME,
						TRAINED_OBJECTS);
		// "#" only matches a numeric segment, so trained/12 maps to TRAINED_OBJECTS_ID while
		// trained/abc gives NO_MATCH.
		URL_MATCHER.addURI(AUTHORITY,
						TRAINED_TABLE_NAME + "/#",
						TRAINED_OBJECTS_ID);
	}

	// ***********************************************************************
	// DatabaseHelper
	// ***********************************************************************
		
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		// ***********************************************************************
		// Methods
		// ***********************************************************************

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param dbName
		 * @param factory
		 * @param dbVersion
		 */
		public DatabaseHelper(Context context, String dbName,
				SQLiteDatabase.CursorFactory factory, int dbVersion) {
			// The database is not opened here; opening waits for the first getWritableDatabase
			// call, which then runs onCreate or onOpen.
			super(context, dbName, factory, dbVersion);
		}

		/**
		 * Handle database version upgrade
		 * 
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//empty
		}

		/**
		 * Create table
		 * @param db
		 */
		public void createTables(SQLiteDatabase db)
		{
			short[] supportLangList = Utility.getAllSupportLang();
			int langListCnt = supportLangList.length;
			String[] langTableName = null;
			
			// When Utility reports no languages, the array stays null; both loops and the guarded
			// block below skip, so no table is created.
			if (langListCnt > 0)
				langTableName = new String[langListCnt];
			for (int i = 0; i < langListCnt; ++i) {
				// The language code is printed as four uppercase hex digits, so a code of 26 gives
				// the table name "trained_001A".
				langTableName[i] = String.format("%s_%04X", TRAINED_TABLE_NAME, supportLangList[i]);
			}
			
			String sqlStatement = null;
			if (langListCnt > 0) {
				try {
					// A failing statement stops the loop, so later languages in the list get no
					// table on this pass; sqlStatement still holds the failed SQL for the log
					// line.
					for (int i = 0; i < langListCnt; ++i) {
						sqlStatement = String.format(LANG_TRAINED_CREATE_TEXT, langTableName[i]);
						db.execSQL(sqlStatement);
					}
				} catch (SQLException e) {
					Log.e("Fail to execute SQL statement : %s", e, sqlStatement);
				}
			}
		}
		
		/**
		 * Handle database creation
		 * 
		 * @param db
		 */
		public void onCreate(SQLiteDatabase db) {
			// -------------------------------------------------------------------------
			// Create Table
			// -------------------------------------------------------------------------
			createTables(db);
		}
		
		/**
		 * Handle database open action
		 * 
		 * @param db
		 */
		public void onOpen(SQLiteDatabase db) {
			// Creating tables on every open, and not only on first creation, gives languages that
			// were added later their table; IF NOT EXISTS makes the repeat a no-op for tables that
			// already exist.
			super.onOpen(db);
			
			// -------------------------------------------------------------------------
			// Create Table
			// -------------------------------------------------------------------------
			createTables(db);
		}
	}
	
	// -------------------------------------------------------------------------
	// Member Data
	// -------------------------------------------------------------------------
	//! Database & DatabaseHelper
	private SQLiteDatabase mDb = null;
	/**
	 * Both the helper and mDb are assigned in onCreate and shared by every operation and by
	 * ReInitDBReceiver, which re-runs createTables on mDb.
	 */
	private DatabaseHelper mOpenHelper = null;
	private ReInitDBReceiver mReInitDBReceiver = null;
	
	// ***********************************************************************
	// ReInitDBReceiver
	// ***********************************************************************
	private class ReInitDBReceiver extends BroadcastReceiver {
		
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-create the tables
			mOpenHelper.createTables(mDb);
		}
		
	};
	
	// ***********************************************************************
	// ContentProvider Methods
	// ***********************************************************************
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs)
	{
		int count = 0;
		int type = URL_MATCHER.match(url);
		
		String dbTbl = getTableName();
		String whClause = "";
		
		try
		{
			// For trained/5 the segments are ["trained","5"], so this yields "5"; the collection
			// URI has one segment, and the exception leaves whClause empty.
			whClause = url.getPathSegments().get(1);
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		
		switch (type)
		{
			case TRAINED_OBJECTS:
				break;
			case TRAINED_OBJECTS_ID :
				// For trained/5 this becomes "_id=5"; with a caller where of "object_id=3", the
				// line below builds "_id=5 AND object_id=3".
				if (!TextUtils.isEmpty(whClause))
					whClause = BaseColumns._ID + "=" + whClause;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		
		if (!TextUtils.isEmpty(whClause))
		{
			if (!TextUtils.isEmpty(where))
				where = whClause + " AND " + where;
			else
				where = whClause;
		}
		
		try
		{
			// A where of "1" deletes every row and reports their count
			if (TextUtils.isEmpty(where))
				count = mDb.delete(dbTbl, "1", whereArgs);
			else
				count = mDb.delete(dbTbl, where, whereArgs);
		}
		catch (Exception e)
		{
			// A failed delete is logged and count stays 0.
			Log.e("", e);
		}

		getContext().getContentResolver().notifyChange(url, null);
		
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri)
	{
		String ret = null;
		int type = URL_MATCHER.match(uri);

		switch (type)
		{
			case TRAINED_OBJECTS :
				// The collection URI and the row URI get distinct MIME types, and an unmatched URI
				// throws instead of returning null.
				ret = "vnd.prilaren.cursor.dir/";
				break;
			case TRAINED_OBJECTS_ID :
				ret = "vnd.prilaren.cursor.item/";
				break;
			default : 
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues)
	{
		Uri insUrl = null;
		long rid = 0;
		
		String dbTbl = getTableName();
		
		switch (URL_MATCHER.match(url))
		{
			case TRAINED_OBJECTS :
				// Only the collection URI accepts inserts; values must pass checkTrainValidation,
				// and a row URI falls through to the default case and throws.
				if (!checkTrainValidation(initialValues))
					throw new IllegalArgumentException("Invalid value set");
				
				try {
					// SQLiteDatabase.insert returns -1 on failure, and an exception leaves rid at
					// 0; both cases reach the SQLException below.
					rid = mDb.insert(dbTbl, null, initialValues);
				} catch (Exception e) {
					Log.e("", e);
				}
				
				if (rid > 0)
				{		
					// A new row id of 7 gives ".../trained/7", which is notified and returned to
					// the caller.
					insUrl = ContentUris.withAppendedId(url, rid);
					getContext().getContentResolver().notifyChange(insUrl, null);
					return insUrl;
				}
				else
					throw new SQLException("Failed to insert row into " + url);
			default :
				throw new IllegalArgumentException("Unknown URL " + url);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate()
	{
		Log.d("onCreate");
		
		Log.i("Downloading mechanism not available");
		
		// -------------------------------------------------------------------------
		// Copy CVC Resource
		// -------------------------------------------------------------------------
		
		// Copy CVC Resource files
		Utility.copyCVCResourceFiles(getContext());
		// Set library resource directoy to VCUtil
		VCUtil.setLibResDir(Utility.CVC_LIB_DIRECTORY, Utility.CVC_DATA_DIRECTORY);
		
		// -------------------------------------------------------------------------
		// Register Receiver (ReInit DB)
		// -------------------------------------------------------------------------
		mReInitDBReceiver = new ReInitDBReceiver();

		// Register receiver 
		IntentFilter filter = new IntentFilter("com.prilaren.cvc.REINIT_DB");
		// Only senders that hold VCAction.PERMISSION_INTERNAL can deliver the re-init broadcast to
		// this receiver.
		getContext().registerReceiver(mReInitDBReceiver, filter, VCAction.PERMISSION_INTERNAL, null);

		// -------------------------------------------------------------------------
		// Open Database
		// -------------------------------------------------------------------------
		mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate or onOpen at once, so the language tables exist before the
		// first query or write.
		mDb = mOpenHelper.getWritableDatabase();
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String whereClause,
			String[] selectionArgs, String sortOrder)
	{
		Cursor cur = null;
		
		int type = URL_MATCHER.match(uri);
		
		String rowId = "";
		try
		{
			// The same segment parsing as in delete: "5" for trained/5, or "" for the collection
			// URI.
			rowId = uri.getPathSegments().get(1);
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		
		//Get DB table
		String dbTbl = getTableName();

		SQLiteQueryBuilder myQB = null;
		
		switch (type)
		{
			case TRAINED_OBJECTS_ID:
			{
				StringBuilder sb = new StringBuilder("");
				
                myQB = new SQLiteQueryBuilder();
   		    	myQB.setTables(dbTbl);
   		    	// The row filter is put into the builder's WHERE, and the caller's whereClause
   		    	// passed to query later is joined to it with AND.
   		    	myQB.appendWhere(sb.append(String.format("%s=%s", BaseColumns._ID, rowId)));
                break;
            }
            case TRAINED_OBJECTS:
			{
	            myQB = new SQLiteQueryBuilder();
	    		myQB.setTables(dbTbl);
				break;
            }
            default:
            {
            	throw new IllegalArgumentException("Unknown URL " + uri);
            }
		}

		String orderBy;
		// When the caller gives no order, rows come back by ascending _id.
		if (TextUtils.isEmpty(sortOrder))
		{
		    orderBy = Trained.DEFAULT_SORT_ORDER;
		}
		else
		{
		    orderBy = sortOrder;
		}

		try
		{
			//SQL Statement
			if (cur != null)
			{
				cur = mDb.rawQuery(null, null);
			}
			else
				cur = myQB.query(mDb, projection, whereClause, selectionArgs, null, null, orderBy);
		}
        catch (Exception e)
        {
        	Log.e("", e);
        }

        if (cur != null)
        {
        	// Ties the cursor to the request URI, so notifyChange calls from insert, update or
        	// delete on that URI tell its observers to reload.
        	cur.setNotificationUri(getContext().getContentResolver(), uri);
        }
		return cur;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] selectionArgs)
	{
		SQLiteDatabase db = null;
		int count = 0;
		
		String dbTbl = getTableName();
		
		int type = URL_MATCHER.match(uri);
		
		switch (type)
		{
			case TRAINED_OBJECTS:
				db = mDb;
				// The caller's clause and args are used unchanged; a null clause updates every row
				// in the language table.
				count = db.update(dbTbl, values, whereClause, selectionArgs);
				break;
			case TRAINED_OBJECTS_ID:
				db = mDb;
				// parseId reads the last path segment; for trained/5 with clause "object_type=1",
				// the WHERE is "_id=5 AND (object_type=1)".
				count = db.update(dbTbl, values, BaseColumns._ID + "=" + ContentUris.parseId(uri)
						+ (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ")"), selectionArgs);
				break;
		}
		// An unmatched URI updates nothing, returns 0 and sends no notification.
		if (type != UriMatcher.NO_MATCH)
			getContext().getContentResolver().notifyChange(uri, null);		
		return count;
	}
	
	// ***********************************************************************
	// Methods
	// ***********************************************************************
	
	/**
	 * Check validation of the trained value set
	 * 
	 * @param values
	 * @return
	 */
	private boolean checkTrainValidation(ContentValues values)
	{
		boolean valid = (values != null);

		if (values != null) {
			// Requires a nonzero object_id, a model_data whose string form is not empty and a
			// voice_data byte array; object_type is optional because the table defaults it to 0.
			valid = (valid
						&& values.containsKey(Trained.OBJECT_ID) && values.getAsInteger(Trained.OBJECT_ID) != 0
						&& values.containsKey(Trained.MODEL_DATA) && !TextUtils.isEmpty(values.getAsString(Trained.MODEL_DATA))
						&& values.containsKey(Trained.VOICE_DATA) && values.getAsByteArray(Trained.VOICE_DATA) != null);
		}
		
		return valid;
	}

	private String getTableName()
	{
		// The name is resolved again on each call through Utility with the "trained" base and '_'
		// separator, so every operation goes to whichever language table Utility names at that
		// moment.
		return new String(Utility.getLangFileName(getContext(), TRAINED_TABLE_NAME,
				'_', true));
	}
}
