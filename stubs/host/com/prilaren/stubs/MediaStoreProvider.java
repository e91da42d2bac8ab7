/*
 * Stand-in for the phone's media store (MediaStore, authority "media"), external audio only: songs with
 * their files, titles, tracks and music flag; the albums and artists they name, with their song and album
 * counts; playlists and their members. In-memory SQLite tables; albums and artists are made from the
 * songs' names as the phone's media scanner makes them, and title_key/album_key are the lower-cased names.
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
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
	private static final int MEDIA = 1;
	private static final int ALBUMS = 2;
	private static final int ARTISTS = 3;
	private static final int PLAYLISTS = 4;
	private static final int MEMBERS = 5;
	private static final String[] m_sTables = { null, "audio", "albums", "artists", "playlists", "members" };

	private static final UriMatcher m_oMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		m_oMatcher.addURI(MediaStore.AUTHORITY, "external/audio/media", MEDIA);
		m_oMatcher.addURI(MediaStore.AUTHORITY, "external/audio/albums", ALBUMS);
		m_oMatcher.addURI(MediaStore.AUTHORITY, "external/audio/artists", ARTISTS);
		m_oMatcher.addURI(MediaStore.AUTHORITY, "external/audio/playlists", PLAYLISTS);
		m_oMatcher.addURI(MediaStore.AUTHORITY, "external/audio/playlists/#/members", MEMBERS);
	}

	private SQLiteDatabase m_oDb = null;

	@Override
	public boolean onCreate() {
		m_oDb = SQLiteDatabase.create(null);
		m_oDb.execSQL("CREATE TABLE artists_t (_id INTEGER PRIMARY KEY, artist TEXT)");
		m_oDb.execSQL("CREATE TABLE albums_t (_id INTEGER PRIMARY KEY, album TEXT, artist_id INTEGER)");
		m_oDb.execSQL("CREATE TABLE audio_t (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " track INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, album_id INTEGER, artist_id INTEGER)");
		m_oDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		m_oDb.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		m_oDb.execSQL("CREATE VIEW audio AS SELECT audio_t.*, lower(title) AS title_key, album, lower(album) AS album_key, artist"
				+ " FROM audio_t LEFT JOIN albums_t ON albums_t._id=album_id LEFT JOIN artists_t ON artists_t._id=audio_t.artist_id");
		m_oDb.execSQL("CREATE VIEW albums AS SELECT albums_t._id AS _id, album, artist,"
				+ " (SELECT count(*) FROM audio_t WHERE album_id=albums_t._id) AS numsongs"
				+ " FROM albums_t LEFT JOIN artists_t ON artists_t._id=albums_t.artist_id");
		m_oDb.execSQL("CREATE VIEW artists AS SELECT _id, artist,"
				+ " (SELECT count(DISTINCT album_id) FROM audio_t WHERE artist_id=artists_t._id) AS number_of_albums,"
				+ " (SELECT count(*) FROM audio_t WHERE artist_id=artists_t._id) AS number_of_tracks FROM artists_t");
		return true;
	}

	private int match(Uri uri) {
		int iMatch = m_oMatcher.match(uri);
		if (iMatch < 0)
			throw new IllegalArgumentException(uri.toString());
		return iMatch;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int iMatch = match(uri);
		SQLiteQueryBuilder oBuilder = new SQLiteQueryBuilder();
		oBuilder.setTables(m_sTables[iMatch]);
		if (iMatch == MEMBERS) {
			oBuilder.appendWhere(MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=");
			oBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
		}
		return oBuilder.query(m_oDb, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** The row of sTable whose sColumn is sName, added with oExtra when there is none. */
	private long idOf(String sTable, String sColumn, String sName, ContentValues oExtra) {
		Cursor oCursor = m_oDb.query(sTable, new String[] { "_id" }, sColumn + "=?", new String[] { sName }, null, null, null);
		long lId = oCursor.moveToFirst() ? oCursor.getLong(0) : -1;
		oCursor.close();
		if (lId < 0) {
			oExtra.put(sColumn, sName);
			lId = m_oDb.insert(sTable, null, oExtra);
		}
		return lId;
	}

	/**
	 * Only song, playlist and member inserts are accepted here. Inserting into the albums or
	 * artists URI throws in this stub, which makes those rows only from songs.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int iMatch = match(uri);
		ContentValues oRow = new ContentValues(values);
		String sTable = m_sTables[iMatch];
		if (iMatch == MEDIA) {
			long lArtist = idOf("artists_t", "artist", oRow.getAsString(MediaStore.Audio.Media.ARTIST), new ContentValues());
			ContentValues oAlbum = new ContentValues();
			oAlbum.put("artist_id", lArtist);
			long lAlbum = idOf("albums_t", "album", oRow.getAsString(MediaStore.Audio.Media.ALBUM), oAlbum);
			oRow.remove(MediaStore.Audio.Media.ARTIST);
			oRow.remove(MediaStore.Audio.Media.ALBUM);
			oRow.put(MediaStore.Audio.Media.ARTIST_ID, lArtist);
			oRow.put(MediaStore.Audio.Media.ALBUM_ID, lAlbum);
			sTable = "audio_t";
		}
		else if (iMatch == MEMBERS)
			oRow.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.valueOf(uri.getPathSegments().get(3)));
		else if (iMatch != PLAYLISTS)
			throw new UnsupportedOperationException(uri.toString());
		Uri oNew = ContentUris.withAppendedId(uri, m_oDb.insert(sTable, null, oRow));
		getContext().getContentResolver().notifyChange(uri, null);
		return oNew;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws in this stub, whereas the phone's media store updates matching rows.
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws in this stub, whereas the phone's media store deletes matching rows.
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the phone's media store, which returns a
		// MIME type for its audio, album, artist and playlist URIs.
		return null;
	}
}
