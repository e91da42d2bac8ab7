/*
 * Keeps per-type object lists (people, apps, music, albums, artists, playlists) in binary files
 * under the app's files directory, and keeps trained model and voice blobs for those objects in
 * the CVCDB trained-data content provider. Each binary file is an int format version, an int
 * record count, then column sections: all database IDs, all selected bytes, all trained bytes, all
 * command strings, then type-specific strings. getObjsfromBin and saveDBObj2Bin read and write
 * that whole layout, while changePropertyFlag and changeSelect seek straight to the flag bytes and
 * patch them in place. getAllObject, getObjects and getObjectTrainedData merge provider blobs into
 * the objects read from the file. Every method here that opens a binary file does so while holding
 * the DatabaseMgr.class lock, so reads and writes of the same file do not interleave.
 */
package com.prilaren.cvc.vcutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.utility.BufferedRandomAccessFile;
import com.prilaren.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Instance methods read and write through the Context given at construction; the static helpers
 * take their own Context.
 */
public class DatabaseMgr {
	/**
	 * Several public methods return early when this is null; changePropertyFlag, changeSelect and
	 * getObjectTrainedData use it without that check.
	 */
	private Context mContext = null;

	/**
	 * Each type is a single bit so callers can combine types into a mask, which the loops below
	 * walk by doubling a counter from 1.
	 */
	public static final int DB_OBJ_PERSON = 0x1;
	public static final int DB_OBJ_APP = 0x2;
	public static final int DB_OBJ_MUSIC = 0x04;
	public static final int DB_OBJ_MUSIC_ALBUM = 0x08;
	public static final int DB_OBJ_MUSIC_ARTIST = 0x10;
	public static final int DB_OBJ_MUSIC_PLAYLIST = 0x20;
	/**
	 * Equals 0x3F; isCorrectType rejects any value with a bit outside this mask, and also this
	 * full mask itself.
	 */
	public static final int DB_OBJ_ALL = DB_OBJ_PERSON | DB_OBJ_APP | DB_OBJ_MUSIC
			| DB_OBJ_MUSIC_ALBUM | DB_OBJ_MUSIC_ARTIST | DB_OBJ_MUSIC_PLAYLIST;
	/**
	 * Equals 0x40 and serves as the exclusive loop bound, so the bit loops visit exactly 0x1
	 * through 0x20.
	 */
	public static final int DB_OBJ_MAX = DB_OBJ_MUSIC_PLAYLIST << 1;
	/**
	 * Both this and DB_OBJ_TRAINED lie outside DB_OBJ_ALL, so isCorrectType rejects them.
	 */
	public static final int DB_OBJ_NONE = 0x100000;
	public static final int DB_OBJ_TRAINED = DB_OBJ_NONE << 1;

	/** The Constant DB_FILE_FORMAT_VERSION. */
	public static final int DB_FILE_FORMAT_VERSION = 3;

	/**
	 * Instantiates a new database mgr.
	 * 
	 * @param context
	 *            the context
	 */
	public DatabaseMgr(Context context) {
		mContext = context;
	}

	/**
	 * Gets the dB file time.
	 * 
	 * @param context
	 *            the context
	 * @param type
	 *            the type
	 * @return the dB file time
	 */
	public static long getDBFileTime(final Context context, int type) {
		// Returns the newest lastModified time among the files whose bit is set in type, or 0 when
		// none of them exist; for example type 0x05 compares VCName.bin with VCMusic.bin.
		long filetime = 0;
		long temptime = 0;
		File dbFile;
		String dbName;
		int i = 1;

		do {
			if ((type & i) > 0) {
				dbName = getDBNameFromType(context, i);
				if (dbName != null) {
					dbFile = new File(dbName);
					if (dbFile != null && dbFile.exists()) {
						temptime = dbFile.lastModified();
						if (temptime > filetime)
							filetime = temptime;
					}
				}
			}
			i <<= 1;
		} while (i < DB_OBJ_MAX);
		Log.d("[getDBFileTime] last time =%d", filetime);

		return filetime;
	}

	/**
	 * Gets the dB name from type.
	 * 
	 * @param context
	 *            the context
	 * @param type
	 *            the type
	 * @return the dB name from type
	 */
	public static String getDBNameFromType(final Context context, int type) {
		// Accepts only a single type bit; a combined mask such as 0x03, or zero, falls to the
		// default branch and returns null, which callers treat as an invalid type.
		String dbname = null;
		switch (type) {
		case DatabaseMgr.DB_OBJ_PERSON:
			dbname = String.format("%s/VCName.bin", context.getFilesDir().getAbsolutePath());
			break;
		case DatabaseMgr.DB_OBJ_APP:
			dbname = String.format("%s/VCApp.bin", context.getFilesDir().getAbsolutePath());
			break;
		case DatabaseMgr.DB_OBJ_MUSIC:
			dbname = String.format("%s/VCMusic.bin", context.getFilesDir().getAbsolutePath());
			break;
		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
			dbname = String.format("%s/VCAlbum.bin", context.getFilesDir().getAbsolutePath());
			break;
		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
			dbname = String.format("%s/VCArtist.bin", context.getFilesDir().getAbsolutePath());
			break;
		case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
			dbname = String.format("%s/VCPlaylist.bin", context.getFilesDir().getAbsolutePath());
			break;
		default:
			Log.w("getDBNameFromType() : Invalid object type");
			break;
		}

		return dbname;
	}

	/**
	 * Gets the objsfrom bin.
	 * 
	 * @param objectType
	 *            the object type
	 * @return the objsfrom bin
	 */
	private ArrayList<DBObjectInfo> getObjsfromBin(int objectType) {
		// Returns null when the type has no file name, the file is missing, or an IOException
		// occurs, and an empty list when the version differs or the count is zero.
		ArrayList<DBObjectInfo> objs = null;
		File dbfile = null;
		BufferedRandomAccessFile db = null;
		String dbname = null;
		int count = 0;
		int i = 0;

		long nowTime = SystemClock.elapsedRealtime();

		// The do-while(false) acts as a block that the early checks can break out of, leaving objs
		// null.
		do {
			dbname = getDBNameFromType(mContext, objectType);
			if (dbname == null) {
				Log.w("getObjsfromBin() : Invalid object type");
				objs = null;
				break;
			}
			dbfile = new File(dbname);
			if (!dbfile.exists()) {
				Log.w("getObjsfromBin(%d) : %s is not exist.", objectType, dbname);
				objs = null;
				break;
			}

			synchronized (DatabaseMgr.class) {

				try {
					// The 8 KB buffer suits this full sequential read; getObjectCount reads only
					// the header and uses 64 bytes.
					db = new BufferedRandomAccessFile(dbfile, "r", 8 * 1024);

					// FileVersion
					int version = db.readInt();

					// Total Records
					count = db.readInt();

					// Version and count are read before this check, so a file from another format
					// version yields an empty list rather than being misparsed.
					if (version == DB_FILE_FORMAT_VERSION && count > 0) {
						objs = new ArrayList<DBObjectInfo>(count);

						// The base turns the stored database ID into the object ID used elsewhere,
						// e.g. a person with database ID 5 becomes 0x10000005.
						int objBase = getObjBase(objectType);
						for (i = 0; i < count; ++i) {
							DBObjectInfo obj = new DBObjectInfo();
							obj.databaseID = db.readInt();
							obj.objectType = objectType;
							obj.objectID = obj.databaseID + objBase;
							objs.add(obj);
						}

						// Sections are stored column by column, so each loop must run over all
						// records before the next section starts, in the same order saveDBObj2Bin
						// writes them.
						for (i = 0; i < count; ++i) {
							// Only a byte equal to 1 counts as true; any other value reads as
							// false.
							objs.get(i).selected = db.read() == 1 ? true : false;
						}

						for (i = 0; i < count; ++i) {
							objs.get(i).trained = db.read() == 1 ? true : false;
						}

						for (i = 0; i < count; ++i) {
							objs.get(i).command = db.readUTF();
						}

						// The type-specific tail has a fixed number of strings per record for each
						// type, and a person record has none.
						switch (objectType) {
						case DB_OBJ_PERSON:
							break;
						case DB_OBJ_APP:
							DBObjectInfo.ApplicationInfo appinfo = null;
							for (i = 0; i < count; ++i) {
								appinfo = new DBObjectInfo.ApplicationInfo();
								appinfo.className = db.readUTF();
								appinfo.packageName = db.readUTF();
								objs.get(i).extraInfo = appinfo;
							}
							break;
						case DB_OBJ_MUSIC:
							DBObjectInfo.MusicInfo minfo = null;
							for (i = 0; i < count; ++i) {
								minfo = new DBObjectInfo.MusicInfo();
								// saveDBObj2Bin stores numbers as decimal text from
								// String.valueOf, which Long.decode reads back; a
								// NumberFormatException here is not an IOException, so it leaves
								// this method and reaches getAllObject's catch.
								minfo.fileTime = Long.decode(db.readUTF());
								minfo.album = db.readUTF();
								minfo.artist = db.readUTF();
								minfo.title = db.readUTF();
								minfo.albumID = Integer.decode(db.readUTF());
								objs.get(i).extraInfo = minfo;
							}
							break;
						case DB_OBJ_MUSIC_ALBUM:
							DBObjectInfo.AlbumInfo ainfo = null;
							for (i = 0; i < count; ++i) {
								ainfo = new DBObjectInfo.AlbumInfo();
								ainfo.numOfSongs = Integer.decode(db.readUTF());
								ainfo.artistName = db.readUTF();
								objs.get(i).extraInfo = ainfo;
							}
							break;
						case DB_OBJ_MUSIC_ARTIST:
							DBObjectInfo.ArtistInfo artinfo = null;
							for (i = 0; i < count; ++i) {
								artinfo = new DBObjectInfo.ArtistInfo();
								artinfo.numOfAlbums = Integer.decode(db.readUTF());
								artinfo.numOfSongs = Integer.decode(db.readUTF());
								objs.get(i).extraInfo = artinfo;
							}
							break;
						case DB_OBJ_MUSIC_PLAYLIST:
							for (i = 0; i < count; ++i) {
								// Playlist records keep a bare String in extraInfo instead of an
								// info object.
								objs.get(i).extraInfo = db.readUTF();
							}
							break;
						default:
							break;
						}
					} else {
						objs = new ArrayList<DBObjectInfo>();
					}
				} catch (IOException e) {
					Log.d("getObjsfromBin failed ", e);
					// Any partly filled list is discarded, so callers see null rather than a list
					// with missing fields.
					objs = null;
				} finally {
					if (db != null)
						try {
							db.close();
						} catch (IOException e) {
							Log.d("getObjsfromBin failed ", e);
						}
				}
			}
			

			// Reached only after the file was opened, so early exits for a bad type or missing
			// file are not timed.
			Log.i("getObjsfromBin() use %d ms.", SystemClock.elapsedRealtime() - nowTime);
		} while (false);

		return objs;
	}

	/**
	 * Gets the object info with the database id.
	 * 
	 * @param objectType
	 *            the object type
	 * @param objectId
	 *            only one integers
	 * @param withVoiceData
	 *            the with voice data
	 * @return the object info
	 */
	public DBObjectInfo getObject(int objectType, int objectId, boolean withVoiceData) {
		DBObjectInfo[] objs = getObjects(objectType, new int[] { objectId }, withVoiceData);
		// The single slot can itself be null when the ID is not found, so a null return covers
		// both a failed lookup and a missing object.
		return objs != null ? objs[0] : null;
	}

	/**
	 * Gets the objects with multiple database id.
	 * 
	 * @param objectType
	 *            the object type
	 * @param objectIds
	 *            multiple (array of) integers
	 * @param withVoiceData
	 *            the with voice data
	 * @return the objects
	 */
	public DBObjectInfo[] getObjects(int objectType, int[] objectIds, boolean withVoiceData) {
		// Loads the type's whole list without blobs, finds each requested ID by binary search, and
		// then fetches blobs only for the matches marked trained; the result array lines up with
		// objectIds and holds null where an ID was not found.
		DBObjectInfo[] objs = null;
		ArrayList<DBObjectInfo> infos = null;
		int i = 0;
		int result = 0;

		DBObjectInfo.DBObjectComparator comparator = null;
		DBObjectInfo keyObject = null;

		do {
			if (mContext == null) {
				break;
			}

			if (!isCorrectType(objectType)) {
				Log.w("getObjects() : Invalid object type");
				break;
			}

			if (objectIds == null || objectIds.length == 0) {
				Log.w("getObjects() : Parameter objectIDs could not be 0");
				break;
			}

			// Passing false keeps this bulk read free of provider queries; blobs are fetched only
			// for the IDs actually requested.
			infos = getAllObject(objectType, false);
			if (infos == null) {
				Log.w("getObjects() : no object");
				break;
			}

			keyObject = new DBObjectInfo();
			comparator = new DBObjectInfo.DBObjectComparator();
			objs = new DBObjectInfo[objectIds.length];
			Cursor cursor = null;
			// Binary search needs the list in DBObjectComparator order; saveDBObj2Bin sorts app
			// lists with DBObjectAPComparator instead, so only app lists are re-sorted here and
			// other types rely on the order already in the file.
			if (objectType == DB_OBJ_APP) {
				Collections.sort(infos, comparator);
			}

			for (i = 0; i < objectIds.length; i++) {
				keyObject.objectID = objectIds[i];
				// A negative result means no match, and that output slot stays null.
				result = Collections.binarySearch(infos, keyObject, comparator);

				if (result < 0) {
					objs[i] = null;
					continue;
				}

				objs[i] = infos.get(result);
				if (withVoiceData && objs[i].trained) {
					// Closing the previous cursor before each new query keeps at most one cursor
					// open; the last one is closed after the loop.
					if (cursor != null) {
						cursor.close();
					}
					// Values are placed straight into the selection text, e.g. "object_type=1 AND
					// object_id=268435461".
					cursor = mContext.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null,
							String.format("%s=%s AND %s=%s", "object_type", objs[i].objectType,
									"object_id", objs[i].objectID), null, null);
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						byte[] bytes = null;
						bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("model_data"));
						objs[i].modelData = Utility.convertByte2IntArray(bytes, bytes.length);
						objs[i].voiceData = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
					} else {
						// Clears the flag only on the returned object; the file still marks the
						// object trained.
						objs[i].trained = false;
					}
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} while (false);

		return objs;
	}

	/**
	 * Gets the objects with object type and flag.
	 * 
	 * @param objectType
	 *            the object type
	 * @param withVoiceData
	 *            the with voice data
	 * @return the all object
	 */
	public ArrayList<DBObjectInfo> getAllObject(int objectType, boolean withVoiceData) {
		// Reads the type's file and, when withVoiceData is set, attaches model and voice blobs to
		// each trained object, returning null when the context, type or file read fails.
		ArrayList<DBObjectInfo> objs = null;
		Cursor cursor = null;

		do {
			if (mContext == null) {
				break;
			}

			if (!isCorrectType(objectType)) {
				Log.w("getAllObject() : Invalid object type");
				break;
			}

			try {
				objs = getObjsfromBin(objectType);
				if (objs == null) {
					break;
				}

				if (withVoiceData && objs.size() > 0) {
					for (DBObjectInfo obj : objs) {
						if (obj.trained) {
							if (cursor != null) {
								cursor.close();
							}
							cursor = mContext.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null,
									String.format("%s=%s AND %s=%s", "object_type", obj.objectType,
											"object_id", obj.objectID), null, null);
							// A trained object with no provider row is reported as untrained in
							// memory only.
							if (cursor == null || cursor.getCount() == 0) {
								obj.trained = false;
								continue;
							}

							cursor.moveToFirst();

							byte[] bytes = null;
							bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("model_data"));
							// The model is stored as bytes in the provider and converted back into
							// the int array form used by DBObjectInfo.modelData.
							obj.modelData = Utility.convertByte2IntArray(bytes, bytes.length);
							obj.voiceData = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged; objs keeps whatever list was already read, so some
				// trained objects may come back without blobs.
				Log.e("[getAllObject] ", e);
			} finally {
				// Closes the last cursor opened by the loop, whether or not an exception occurred.
				if (cursor != null) {
					cursor.close();
				}
			}
		} while (false);

		return objs;
	}

	/**
	 * Gets the all Object that form mulitiple objectType.
	 * 
	 * @param objectTypes
	 *            Type of an object.
	 * @return List of object.
	 */
	public ArrayList<DBObjectInfo> getAllObjectEx(int objectTypes) {
		// Walks every type bit set in objectTypes and concatenates each type's objects with their
		// blobs; it returns an empty list when nothing is found and null only when the context is
		// missing.
		ArrayList<DBObjectInfo> objs = new ArrayList<DBObjectInfo>();
		ArrayList<DBObjectInfo> tempObjs = null;
		if (mContext == null) {
			return null;
		}

		// toBinaryString prints the mask as binary digits, e.g. 0x05 logs as 101.
		Log.d("[getAllObjectEx] Object types : 0x%s", Integer.toBinaryString(objectTypes));

		int i = 1;

		do {
			if ((objectTypes & i) > 0) {
				try {
					tempObjs = getAllObject(i, true);
					if (tempObjs != null) {
						for (DBObjectInfo obj : tempObjs) {
							objs.add(obj);
						}
					}
				} catch (IllegalArgumentException e) {
					Log.e("[getAllObjectEx] ", e);
					// Leaves the do-while, so later type bits are skipped and the objects gathered
					// so far are returned.
					break;
				}
			}
			i <<= 1;
		} while (i < DatabaseMgr.DB_OBJ_MAX);

		return objs;
	}

	/**
	 * Gets object count.
	 * 
	 * @param objectType
	 *            the object type
	 * @return the object count
	 */
	public int getObjectCount(int objectType) {
		// Reads just the two header ints; it returns 0 for an invalid type, a missing file, a
		// version mismatch, or an IOException thrown before the count is assigned.
		int count = 0;
		File dbfile = null;
		BufferedRandomAccessFile db = null;
		String dbname = null;

		do {
			dbname = getDBNameFromType(mContext, objectType);
			if (dbname == null) {
				Log.w("getObjectCount() : Invalid object type");
				count = 0;
				break;
			}
			dbfile = new File(dbname);
			if (!dbfile.exists()) {
				Log.w("getObjectCount(%d) : %s  is not exist.", objectType, dbname);
				count = 0;
				break;
			}

			synchronized (DatabaseMgr.class) {
				try {

					db = new BufferedRandomAccessFile(dbfile, "r", 64);

					int version = db.readInt();
					count = db.readInt();
					if (version != DB_FILE_FORMAT_VERSION) {
						Log.d("getObjectCount file version not match");
						count = 0;
					}
				} catch (IOException e) {
					Log.d("getObjectCount failed ", e);
				} finally {
					if (db != null)
						try {
							db.close();
						} catch (IOException e) {
							Log.d("getObjectCount failed ", e);
						}
				}
			}
		} while (false);

		return count;
	}

	/**
	 * Loads the object's trained data.
	 * 
	 * @param obj
	 *            the object instance
	 * @param withModel
	 *            the with model
	 */
	public void getObjectTrainedData(DBObjectInfo obj, boolean withModel) {
		// Fills only the blobs the object lacks, so values already loaded are kept; the model is
		// loaded only when withModel is set.
		Cursor cursor = null;
		if (obj.trained) {
			cursor = mContext.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null,
					String.format("%s=%s AND %s=%s", "object_type", obj.objectType, "object_id",
							obj.objectID), null, null);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();

				byte[] bytes = null;
				if (obj.voiceData == null) {
					obj.voiceData = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
				}

				if ((withModel) && obj.modelData == null) {
					bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("model_data"));
					obj.modelData = Utility.convertByte2IntArray(bytes, bytes.length);
				}
			} else {
				// As in getAllObject, a missing provider row clears the trained flag in memory but
				// not in the file.
				obj.trained = false;
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return;
	}

	/**
	 * Save a list of object to bin.
	 * 
	 * @param objectLst
	 *            List of Object.
	 * @param objectType
	 *            Type of object.
	 * @param updateDB
	 *            the update db
	 */
	public void saveDBObj2Bin(ArrayList<DBObjectInfo> objectLst, int objectType, boolean updateDB) {
		// Rewrites the type's binary file in the layout getObjsfromBin expects; when updateDB is
		// set the caller's list is sorted in place first.
		BufferedRandomAccessFile db = null;
		String filename = getDBNameFromType(mContext, objectType);
		if (filename == null) {
			Log.w("saveDBObj2Bin() : Invalid parameter");
			return;
		}

		if (updateDB && objectLst != null) {
			// App lists are sorted with DBObjectAPComparator, all others with DBObjectComparator,
			// which is the order getObjects' binary search assumes for non-app types.
			Collections.sort(objectLst, objectType == DB_OBJ_APP ? new DBObjectInfo.DBObjectAPComparator()
					: new DBObjectInfo.DBObjectComparator());
		}

		synchronized (DatabaseMgr.class) {
			try {
				db = new BufferedRandomAccessFile(new File(filename), "rw", 8 * 1024);

				db.writeInt(DB_FILE_FORMAT_VERSION); // File version
				// A null or empty list writes a count of 0, which getObjsfromBin reads back as an
				// empty list.
				if (objectLst != null && objectLst.size() != 0) {
					db.writeInt(objectLst.size());

					// Each section loop must finish before the next begins so the column layout
					// matches what the reader and the offset arithmetic in changePropertyFlag
					// expect.
					for (DBObjectInfo obj : objectLst) {
						db.writeInt(obj.databaseID);
					}

					for (DBObjectInfo obj : objectLst) {
						if (obj.selected) {
							db.writeByte(1);
						} else {
							db.writeByte(0);
						}
					}

					for (DBObjectInfo obj : objectLst) {
						if (obj.trained) {
							db.writeByte(1);
						} else {
							db.writeByte(0);
						}
					}

					for (DBObjectInfo obj : objectLst) {
						// A null command is stored as an empty string, so it reads back as ""
						// rather than null.
						if (obj.command != null) {
							db.writeUTF(obj.command);
						} else {
							db.writeUTF("");
						}
					}

					switch (objectType) {
					case DB_OBJ_PERSON:
						break;
					case DB_OBJ_APP:
						for (DBObjectInfo objtemp : objectLst) {
							// App records must carry an ApplicationInfo in extraInfo, or the cast
							// fails.
							DBObjectInfo.ApplicationInfo appinfo = (DBObjectInfo.ApplicationInfo) objtemp.extraInfo;
							db.writeUTF(appinfo.className);
							db.writeUTF(appinfo.packageName);
						}
						break;
					case DB_OBJ_MUSIC:
						for (DBObjectInfo objtemp : objectLst) {
							DBObjectInfo.MusicInfo mInfo = (DBObjectInfo.MusicInfo) objtemp.extraInfo;
							// String.valueOf never adds a leading zero, so Long.decode on read
							// never treats the text as octal; 1700000000 round-trips as
							// "1700000000".
							db.writeUTF(String.valueOf(mInfo.fileTime));
							if (mInfo.album != null) {
								db.writeUTF(mInfo.album);
							} else {
								db.writeUTF("");
							}
							if (mInfo.artist != null) {
								db.writeUTF(mInfo.artist);
							} else {
								db.writeUTF("");
							}
							if (mInfo.title != null) {
								db.writeUTF(mInfo.title);
							} else {
								db.writeUTF("");
							}
							db.writeUTF(String.valueOf(mInfo.albumID));
						}
						break;
					case DB_OBJ_MUSIC_ALBUM:
						for (DBObjectInfo objtemp : objectLst) {
							DBObjectInfo.AlbumInfo aInfo = (DBObjectInfo.AlbumInfo) objtemp.extraInfo;
							db.writeUTF(String.valueOf(aInfo.numOfSongs));
							if (aInfo.artistName != null) {
								db.writeUTF(aInfo.artistName);
							} else {
								db.writeUTF("");
							}
						}
						break;
					case DB_OBJ_MUSIC_ARTIST:
						for (DBObjectInfo objtemp : objectLst) {
							DBObjectInfo.ArtistInfo artInfo = (DBObjectInfo.ArtistInfo) objtemp.extraInfo;
							db.writeUTF(String.valueOf(artInfo.numOfAlbums));
							db.writeUTF(String.valueOf(artInfo.numOfSongs));
						}
						break;
					case DB_OBJ_MUSIC_PLAYLIST:
						for (DBObjectInfo objtemp : objectLst) {
							if (objtemp.extraInfo != null) {
								db.writeUTF((String) objtemp.extraInfo);
							} else {
								db.writeUTF("");
							}
						}
						break;
					default:
						break;
					}
				} else {
					db.writeInt(0);
				}
			} catch (IOException e) {
				Log.d("saveDBObj2Bin failed ", e);
			} finally {
				if (db != null)
					try {
						// Flushes buffered writes before closing so the last partial buffer
						// reaches the file.
						db.flush();
						db.close();
					} catch (IOException e) {
						Log.d("saveDBObj2Bin failed ", e);
					}
			}
		}
		return;
	}

	/**
	 * Gets the base data of each object type.
	 * 
	 * @param objectType
	 *            the object type
	 * @return the obj base
	 */
	int getObjBase(int objectType) {
		// Gives each type its own high-nibble ID range, e.g. app database ID 12 becomes
		// 0x2000000C; an unknown type gets base 0.
		int base = 0;

		switch (objectType) {
		case DB_OBJ_PERSON:
			base = 0x10000000;
			break;
		case DB_OBJ_APP:
			base = 0x20000000;
			break;
		case DB_OBJ_MUSIC:
			base = 0x30000000;
			break;
		case DB_OBJ_MUSIC_ALBUM:
			base = 0x40000000;
			break;
		case DB_OBJ_MUSIC_ARTIST:
			base = 0x50000000;
			break;
		case DB_OBJ_MUSIC_PLAYLIST:
			base = 0x60000000;
			break;
		}

		return base;
	}

	/**
	 * Change a property Flag of an object.
	 * 
	 * @param objectType
	 *            Type of object.
	 * @param objectId
	 *            Object ID.
	 * @param changeSelected
	 *            If selected flag changed.
	 * @param selected
	 *            selection value.
	 * @param changeTrained
	 *            If trained flag changed.
	 * @param trained
	 *            trained value.
	 * @return always <code>false</code>.
	 */
	public boolean changePropertyFlag(int objectType, int objectId, boolean changeSelected, boolean selected,
			boolean changeTrained, boolean trained) {
		// Finds the record whose database ID plus the type base equals objectId, then overwrites
		// its selected and/or trained byte in place without reading or rewriting the rest of the
		// file; it returns false in every case.
		File dbfile = null;
		BufferedRandomAccessFile db = null;

		long nowTime = SystemClock.elapsedRealtime();

		synchronized (DatabaseMgr.class) {
			try {
				// objectType must be a single valid type bit, since the file name comes straight
				// from getDBNameFromType.
				dbfile = new File(getDBNameFromType(mContext, objectType));
				db = new BufferedRandomAccessFile(dbfile, "rw", 1024 * 2);
				int objBase = getObjBase(objectType);
				int count = 0;
				int i = 0;
				int position = -1;
				// The header size is counted in ints: version plus count, 8 bytes.
				int FILE_HEAD_SIZE = 2;

				// FileVersion
				int version = db.readInt();

				// Total Records
				count = db.readInt();

				if (version == DB_FILE_FORMAT_VERSION && count > 0) {
					// A linear scan through the ID section leaves the file pointer inside that
					// section, but the seeks below make the flag writes independent of where the
					// scan stopped.
					for (i = 0; i < count; ++i) {
						int temp = db.readInt() + objBase;
						if (temp == objectId) {
							position = i;
							break;
						}
					}

					if (position >= 0) {
						if (changeSelected) {
							// The selected section starts after the header and the ID ints; with
							// count 10 and position 3 the byte is at 4 * (2 + 10) + 3 = 51, and
							// the 4L keeps the arithmetic in long.
							db.seek(4L * (FILE_HEAD_SIZE + count) + position);
							if (selected) {
								db.write(1);
							} else {
								db.write(0);
							}
						}
						if (changeTrained) {
							// The trained section follows all count selected bytes, so the same
							// record's trained byte is at 48 + 10 + 3 = 61.
							db.seek(4L * (FILE_HEAD_SIZE + count) + count + position);
							if (trained) {
								db.write(1);
							} else {
								db.write(0);
							}
						}
					} else {
						// An unmatched ID leaves the file untouched apart from the header and ID
						// reads.
						Log.e("changePropertyFlag(%d) : Fail to find object ID = %d", objectType, objectId);
					}
				}
			} catch (IOException e) {
				Log.e("", e);
			} finally {
				try {
					if (db != null) {
						db.flush();
						db.close();
					}
				} catch (IOException e) {
					Log.e("changePropertyFlag() failed during close ", e);
				}
			}
		}

		Log.i("changeProperty() use %d ms.", SystemClock.elapsedRealtime() - nowTime);

		return false;
	}

	/**
	 * Change the selection status of an object.
	 * 
	 * @param objectType
	 *            Type of Object.
	 * @param objectId
	 *            Object id.
	 * @param selected
	 *            <pre>
	 * 			<code>true</code>, selected.
	 * 			<code>false</code>, unselected.
	 * </pre>
	 * @return always <code>false</code>.
	 */
	public boolean changeSelect(int objectType, int objectId, boolean selected) {
		// Changes only the selected byte, leaving the trained byte as it is.
		return changePropertyFlag(objectType, objectId, true, selected, false, false);
	}

	/**
	 * Change the selection status of all object.
	 * 
	 * @param objectType
	 *            Type of object.
	 * @param selected
	 *            If change to be selected.
	 * @return always 0.
	 */
	public int changeSelect(int objectType, boolean selected) {
		// Overwrites the whole selected section with one value in a single write; it returns 0 in
		// every case.
		File dbfile = null;
		BufferedRandomAccessFile db = null;

		long nowTime = SystemClock.elapsedRealtime();

		synchronized (DatabaseMgr.class) {
			try {
				dbfile = new File(getDBNameFromType(mContext, objectType));
				db = new BufferedRandomAccessFile(dbfile, "rw", 1024 * 2);

				// FileVersion
				int version = db.readInt();

				// Total Records
				int count = db.readInt();

				if (version == DB_FILE_FORMAT_VERSION && count > 0) {
					// One byte per record, matching the one-byte flags saveDBObj2Bin writes.
					byte temp[] = new byte[count];
					if (selected) {
						Arrays.fill(temp, (byte) 1);
					} else {
						Arrays.fill(temp, (byte) 0);
					}

					// The selected section begins right after the header and the ID ints, e.g. at
					// byte 48 for count 10.
					db.seek(4L * (2 + count)); // Jump to the selected flags'
												// data segment.
					db.write(temp, 0, count);

				}
			} catch (IOException e) {
				Log.e("", e);
			} finally {
				try {
					if (db != null) {
						db.flush();
						db.close();
					}
				} catch (IOException e) {
					Log.e("changePropertyFlag() failed during close ", e);
				}
			}
		}

		Log.i("changeSelectAll() use %d ms.", SystemClock.elapsedRealtime() - nowTime);

		return 0;
	}

	/**
	 * Add or update the trained data of an object.
	 * 
	 * @param objectType
	 *            Type of object.
	 * @param objectId
	 *            Object ID
	 * @param model
	 *            Model for recognition.
	 * @param voiceData
	 *            Voice data for iteration training.
	 * @return If update to Database is successful.
	 */
	public boolean addTrainedData(int objectType, int objectId, int[] model, byte[] voiceData) {
		// Marks the object selected and trained in the binary file, then inserts or updates its
		// provider row with the model and voice blobs.
		boolean isSuccess = false;
		ContentValues contentValues = null;
		Cursor cursor = null;
		do {
			if (mContext == null) {
				break;
			}

			if (!isCorrectType(objectType)) {
				Log.w("addTrainedData() : Invalid object type");
				break;
			}

			if (objectId == 0) {
				Log.w("addTrainedData() : Parameter objectID could not be 0");
				break;
			}

			if (model == null || voiceData == null) {
				Log.w("addTrainedData() : Parameter model and voice could not be null");
				break;
			}

			try {
				// The file flags are set before the provider write; if that write fails, the file
				// still says trained, and later blob loads clear the flag in memory when no row is
				// found.
				changePropertyFlag(objectType, objectId, true, true, true, true);
				contentValues = new ContentValues();

				contentValues.clear();

				byte modelData[] = null;
				modelData = Utility.convertInt2ByteArray(model, model.length);

				contentValues.put("object_type", objectType);
				contentValues.put("model_data", modelData);
				contentValues.put("voice_data", voiceData);

				// Looks for an existing row so the object gets an insert the first time and an
				// update afterwards.
				cursor = mContext.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null,
						String.format("%s=%s AND %s=%s", "object_type", objectType, "object_id",
								objectId), null, null);

				// A null cursor throws NullPointerException here, which the catch below turns into
				// a false result.
				if (cursor.getCount() == 0) {
					// object_id is added only for insert; on update the selection already pins the
					// row's object_id.
					contentValues.put("object_id", objectId);
					mContext.getContentResolver().insert(CVCDB.TRAINED_CONTENT_URI, contentValues);
				} else {
					mContext.getContentResolver().update(CVCDB.TRAINED_CONTENT_URI, contentValues,
							String.format("%s=%s AND %s=%s", "object_type", objectType,
									"object_id", objectId), null);
				}

				isSuccess = true;
			} catch (NullPointerException e) {
				Log.e("", e);
				isSuccess = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		} while (false);

		return isSuccess;
	}

	/**
	 * Delete all data in a specific type of object.
	 * 
	 * @param objectType
	 *            Type of object
	 * @return always 0
	 */
	public int deleteObjects(int objectType) {
		// Truncates the type's object list by saving an empty list (count 0) and then deletes
		// every provider row of that type; deleted is never changed, so it returns 0 in every
		// case.
		int deleted = 0;

		do {
			if (mContext == null) {
				break;
			}

			if (!isCorrectType(objectType)) {
				Log.w("[deleteObjects] Invalid object type");
				break;
			}

			Log.d("[deleteObjects] 1");
			ArrayList<DBObjectInfo> obj = new ArrayList<DBObjectInfo>();
			if (obj != null) {
				saveDBObj2Bin(obj, objectType, false);
			}
			
			// The selection has no object_id term, e.g. "object_type=2", so all trained rows of
			// the type go.
			mContext.getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI,
					String.format("%s=%s", "object_type", objectType), null);

		} while (false);

		Log.d("Delete %s records in database. Type = %d", deleted, objectType);

		return deleted;
	}

	/**
	 * Delete trained data for a specific object.
	 * 
	 * @param objectType
	 *            Type of object
	 * @param objectId
	 *            ID of object
	 * @return If trained data successfully deleted.
	 */
	public boolean deleteTrainedData(int objectType, int objectId) {
		// Deletes the provider rows for one object and, only when at least one row was removed,
		// clears its trained byte in the file.
		boolean isSuccess = false;
		int deleted = 0;
		do {
			if (mContext == null) {
				break;
			}

			if (!isCorrectType(objectType)) {
				Log.w("deleteTrainedData() : Invalid object type");
				break;
			}

			if (objectId == 0) {
				Log.w("deleteTrainedData() : Parameter objectID could not be ");
				break;
			}

			try {
				deleted = mContext.getContentResolver().delete(
						CVCDB.TRAINED_CONTENT_URI,
						String.format("%s=%s AND %s=%s", "object_type", objectType,
								"object_id", objectId), null);
				Log.d("%d rows deleted", deleted);
				if (deleted != 0) {
					changePropertyFlag(objectType, objectId, false, false, true, false);
				}
				// Success means no NullPointerException was thrown; it is true even when zero rows
				// matched.
				isSuccess = true;
			} catch (NullPointerException e) {
				Log.e("", e);
				isSuccess = false;
			}
		} while (false);

		return isSuccess;
	}

	/**
	 * Check if the database is exist.
	 * 
	 * @param context
	 *            the context
	 * @return <code>true</code> if database exists.
	 */
	public static boolean isDatabaseExist(final Context context) {
		// Returns true only when all six type files exist, stopping at the first missing one.
		boolean isExisted = true;

		int objectTypes = DB_OBJ_PERSON;
		String dbName = null;
		File dbFile = null;

		do {
			dbName = getDBNameFromType(context, objectTypes);
			if (dbName != null) {
				dbFile = new File(dbName);
				if (!dbFile.exists()) {
					isExisted = false;
					break;
				}
			}
			objectTypes <<= 1;
		} while (objectTypes < DatabaseMgr.DB_OBJ_MAX);

		return isExisted;
	}

	/**
	 * Release resource.
	 */
	public void release() {
		return;
	}

	/**
	 * Check if <tt>objType</tt> is correct.
	 * 
	 * @param objType
	 *            object type.
	 * @return If correct type.
	 */
	private boolean isCorrectType(int objType) {
		// Accepts any combination of known type bits except the full mask; zero also passes both
		// checks. For example 0x40 gives 0x7F, which differs from 0x3F and is rejected, while 0x05
		// is accepted.
		boolean result = true;
		do {
			if ((objType | DB_OBJ_ALL) != DB_OBJ_ALL) {
				result = false;
				break;
			}
			if (objType == DB_OBJ_ALL) {
				result = false;
				break;
			}
		} while (false);

		return result;
	}

	/**
	 * Gets the type text.
	 * 
	 * @param objectType
	 *            the object type
	 * @return the type text
	 */
	public static String getTypeText(int objectType) {
		// The lowest set bit decides the name, e.g. 0x06 gives "DB_OBJ_APP"; a value with none of
		// the six bits set returns "DB_OBJ_NONE".
		String ret = "DB_OBJ_NONE";

		do {
			if ((objectType & DatabaseMgr.DB_OBJ_PERSON) > 0) {
				ret = "DB_OBJ_PERSON";
				break;
			}

			if ((objectType & DatabaseMgr.DB_OBJ_APP) > 0) {
				ret = "DB_OBJ_APP";
				break;
			}

			if ((objectType & DatabaseMgr.DB_OBJ_MUSIC) > 0) {
				ret = "DB_OBJ_MUSIC";
				break;
			}

			if ((objectType & DatabaseMgr.DB_OBJ_MUSIC_ALBUM) > 0) {
				ret = "DB_OBJ_MUSIC_ALBUM";
				break;
			}

			if ((objectType & DatabaseMgr.DB_OBJ_MUSIC_ARTIST) > 0) {
				ret = "DB_OBJ_MUSIC_ARTIST";
				break;
			}

			if ((objectType & DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST) > 0) {
				ret = "DB_OBJ_MUSIC_PLAYLIST";
				break;
			}
		} while (false);

		return ret;
	}

}
