/*
 * Plays short alert sounds and reads lists of song ids from the device media store. Beep types 0
 * to 4 play a ToneGenerator tone from TONE. Types 5 and 6 play 16-bit PCM clips that initCustBeep
 * has loaded from raw resources into shared static arrays, and beep falls back to BEEP_ERROR when
 * a type is out of range or its clip is not loaded. The song-list methods build a selection and
 * sort order, run them through query, and turn the cursor into a two-row int array with
 * getSongListForCursor. The shared mEmptyList is returned when no cursor comes back.
 */
package com.prilaren.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Share 
{
	/**
	 * Various dialog alert type
	 */
	public final static int BEEP_INFO = 0, BEEP_QUERY = 1, BEEP_ALARM = 2, BEEP_WARN = 3, BEEP_ERROR = 4;
	
	/**
	 * Beep data from player control
	 */
    // values are tone type code of ToneGenerator
	private static final int[] TONE = 
	{
	    ToneGenerator.TONE_PROP_PROMPT, // information
	    ToneGenerator.TONE_PROP_PROMPT, // query
	    ToneGenerator.TONE_PROP_BEEP,   // alarm
	    ToneGenerator.TONE_PROP_NACK,   // warning
	    ToneGenerator.TONE_PROP_NACK    // error
	};
	/**
	 * Equals 5, so the custom clip types below are 5 and 6.
	 */
	private static final int BEEP_TONE_MAX = TONE.length;
	// beep read from file, not ToneGenerator
	public final static int BEEP_CUST_BEEP = BEEP_TONE_MAX, BEEP_CUST_EXIT = BEEP_TONE_MAX + 1;
	private final static int BEEP_CUST_MAX = 2;
	/**
	 * Slot for a custom type is type - BEEP_TONE_MAX; a null slot means not loaded.
	 */
	private static short[][] custBeepData = new short[BEEP_CUST_MAX][];
	/**
	 * Milliseconds; beep sleeps for twice this value while a clip plays.
	 */
	private static int[] custBeepDuration = new int[BEEP_CUST_MAX];
	/**
	 * Equals 7; valid beep types are 0 to 6.
	 */
	private final static int BEEP_MAX = BEEP_TONE_MAX + BEEP_CUST_MAX;

	/**
	 * Loads a raw resource as little-endian 16-bit samples after its 44-byte header. Each slot
	 * loads only once: a second call for a loaded type logs a warning and keeps the old data. The
	 * type must be BEEP_CUST_BEEP or BEEP_CUST_EXIT.
	 */
	public static void initCustBeep(Context ctx, int type, int resId, int duration)
	{
        if (ctx == null)
        {
            Log.e("Context is null");
            return;
        }
        if (type < BEEP_TONE_MAX || type >= BEEP_MAX)
        {
            Log.e("Invalid beep type: %d", type);
            return;
        }
        
        final int headerSize = 44; //NOTE: 44 byte of file header before the audio data
        if (custBeepData[type - BEEP_TONE_MAX] != null)
        {
            Log.w("Beep (%d) loaded already", type);
            return;            
        }
        
        AssetFileDescriptor fd = null;
        try
        {
            fd = ctx.getResources().openRawResourceFd(resId);
        }
        catch (Resources.NotFoundException e)
        {
            Log.e("Resource for beep (%d) not found: %d", e, type, resId);
        }
        
        if (fd != null)
        {
            // Data size is the resource length minus the header, e.g. a 1044-byte resource gives
            // 1000 bytes, or 500 samples.
            byte[] raw = new byte[(int)fd.getLength() - headerSize];
            
            // An odd byte count drops the last byte, because of integer division.
            custBeepData[type - BEEP_TONE_MAX] = new short[raw.length / 2];
            
            try // to read bytes from resource
            {
                FileInputStream in = fd.createInputStream();
                in.skip(headerSize);
                in.read(raw);
                in.close();
            }
            catch (IOException e)
            {
                Log.e("Load audio from resource failed: %d", e, type);
                custBeepData[type - BEEP_TONE_MAX] = null; // not loaded: the next init reads it again
            }
            
            // transform bytes to shorts
            if (custBeepData[type - BEEP_TONE_MAX] != null)
                for (int i = raw.length - 2, j = custBeepData[type - BEEP_TONE_MAX].length - 1; i >= 0 && j >= 0; i -= 2, j--)
                {
                    // Builds each sample from a byte pair: the sign-extended high byte shifted up,
                    // plus the masked low byte. For example, 0x34, 0x12 gives 0x1234, and 0x34,
                    // 0xFF gives (short)0xFF34.
                    custBeepData[type - BEEP_TONE_MAX][j] = (short)(raw[i + 1] << 8);
                    custBeepData[type - BEEP_TONE_MAX][j] += (short)(raw[i] & 0xff);
                }
            custBeepDuration[type - BEEP_TONE_MAX] = duration;

            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                Log.e("Release beep (%d) fail", e, type);
            }
        }
	}
	
	/**
	 * Clears the loaded clips so that initCustBeep loads them again; stored durations are kept.
	 */
	public static void releaseCustBeep()
	{
		for (int i = BEEP_CUST_MAX - 1; i >= 0; i--)
			custBeepData[i] = null;
	}
	
	/**
	 * Blocks the calling thread: about 150 ms for a tone, and twice the stored duration for a
	 * clip.
	 */
	public static void beep(int type)
	{
        // An unknown type, or a custom type whose clip is not loaded, plays the error tone
        // instead.
        if (type < 0 || type >= BEEP_MAX || 
                (type >= BEEP_TONE_MAX && custBeepData[type - BEEP_TONE_MAX] == null))
        {
            type = BEEP_ERROR;
        }
        
        if (type >= 0 && type < BEEP_TONE_MAX)
        {
            // A new generator is made and released on each call, so no player state is kept
            // between beeps.
            ToneGenerator tonePlayer = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
            tonePlayer.startTone(TONE[type]);
            try
            {
                // The tone length comes from this sleep; stopTone cuts it off afterwards.
                Thread.sleep(150);
            }
            catch (InterruptedException e) { }
            tonePlayer.stopTone();
            tonePlayer.release();
            return;
        }
        
        //NOTE: When using stream, [AudioTrack.MODE_STATIC] is better.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_SYSTEM, //stream type 
                11025, //sample rate 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, //NOTE: CHANNEL_OUT_MONO is invalid for API 4
                AudioFormat.ENCODING_PCM_16BIT, 
                Math.max(custBeepData[type - BEEP_TONE_MAX].length * 2, // the static buffer holds the whole beep, in bytes
                AudioTrack.getMinBufferSize(11025, //sample rate 
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, //NOTE: CHANNEL_OUT_MONO is invalid for API 4
                        AudioFormat.ENCODING_PCM_16BIT)),
                AudioTrack.MODE_STATIC);
        // In static mode the whole clip must be written before play. The length is counted in
        // shorts, not bytes.
        int writtenLen = track.write(custBeepData[type - BEEP_TONE_MAX], 0, custBeepData[type - BEEP_TONE_MAX].length);
        if (writtenLen <= 0)
            Log.w("Set beep data (%d) fail: %d", type, writtenLen);
        else
        {
            track.play();
            try
            {
                // With a stored duration of 200, the clip gets 400 ms before stop.
                Thread.sleep(custBeepDuration[type - BEEP_TONE_MAX] + custBeepDuration[type - BEEP_TONE_MAX]);
            }
            catch (InterruptedException e) { }
            track.stop();
        }
        // Released whether or not playback ran, so that each call frees its track.
        track.release();
    }

	/**
	 * Two rows of length zero, shared by every call that gets no cursor.
	 */
	private final static int[][] mEmptyList = new int[2][0];
	
	/**
	 * 
	 * @param id id of column ‘album‘
	 * @return music list, row 0 is audio id, row 1 is album id.
	 */
	public static int[][] getSongListForAlbum(Context context, int id) 
	{
	    final String[] ccols = new String[] {MediaStore.Audio.Media._ID};
	    // The integer id is joined straight into the selection, and only rows flagged as music
	    // match.
	    final String where = MediaStore.Audio.Media.ALBUM_ID + "=" + id + " AND " + MediaStore.Audio.AudioColumns.IS_MUSIC + "=1";
	    final Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null, MediaStore.Audio.Media.TRACK);
	    int[][] list = mEmptyList;
	    
	    if (cursor != null)
	    {
	        list = getSongListForCursor(cursor);
	        // The projection has no album column, so getSongListForCursor wrote zeros in row 1;
	        // this overwrites them with the album id.
	        Arrays.fill(list[1], id);
	        cursor.close();
	    }
	    return list;
	}
	
	/**
	 * Very similar to {@link #getSongListForAlbum(Context, int)}
	 * @return row 0 is audio id, row 1 is album id
	 */
	public static int[][] getSongListForArtist(Context context, int id) 
	{
	    final String[] ccols = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.ALBUM_ID};
	    final String where = MediaStore.Audio.AudioColumns.ARTIST_ID + "=" + id + " AND " + MediaStore.Audio.AudioColumns.IS_MUSIC + "=1";
	    // Sorting by album key and then track keeps each album's songs together and in track
	    // order.
	    final Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null, MediaStore.Audio.AudioColumns.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
	    int[][] list = mEmptyList;
	    
	    if (cursor != null)
	    {
	        list = getSongListForCursor(cursor);
	        cursor.close();
	    }
	    return list;
	}

	/**
	 * cursor -> list
	 * @param cursor only source data if it has all column we need
	 * @return music list, row 0 is audio id, row 1 is album id
	 */
	public static int[][] getSongListForCursor(Cursor cursor) 
	{
	    // Reads every row in cursor order from the first. The caller still owns the cursor and
	    // closes it.
	    if (cursor == null)
        {
	        return mEmptyList; 
        }
        // Both rows are sized by the row count. An empty cursor gives zero-length rows and the
        // loop does not run.
        final int[][] list = new int[2][cursor.getCount()];
        int i = 0;
        cursor.moveToFirst();
        
        // Column with ID
        final int albumIndex;
        int audioIndex;
        // A missing album column gives -1, and those rows get album id 0.
        albumIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        try
        {    // direct from Android's built-in apps
            audioIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        catch (IllegalArgumentException e)
        {   // from content such as recently used list
            // If neither column exists, this throws IllegalArgumentException out of the method.
            audioIndex = cursor.getColumnIndexOrThrow("audio_id");
        }
        
        while (i < list[0].length)
        {
            list[0][i] = cursor.getInt(audioIndex);
            list[1][i] = albumIndex >= 0 ? cursor.getInt(albumIndex) : 0;
            i++;
            cursor.moveToNext();
        }
        
        return list;
    }

    /**
	 * 
	 * @return music list, row 0 is audio id, row 1 is album id.
	 */
	public static int[][] getSongListForPlaylist(Context context, int id) 
	{
		// Only this column is projected, so getSongListForCursor finds no _ID and reads
		// "audio_id". Row 1 stays all zeros.
		final String[] ccols = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID };
		final Cursor cursor = query(context,
		        MediaStore.Audio.Playlists.Members.getContentUri("external", id), 
		        ccols, 
		        null,
                null, 
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	    int[][] list = mEmptyList;
	    
        if (cursor != null)
        {
            list = getSongListForCursor(cursor);
            cursor.close();
        }
        return list;
	}
	
	public static boolean isMusicEmpty(Context context)
	{
	    // Calls the resolver directly, not through query, so an UnsupportedOperationException here
	    // is not caught. Only music rows with a non-empty title count.
	    Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID},
                String.format("%s!='' AND %s=1", MediaStore.Audio.Media.TITLE, MediaStore.Audio.AudioColumns.IS_MUSIC),
                null,
                MediaStore.Audio.Media.TITLE_KEY);
        // A null cursor counts as empty.
        boolean empty = cursor == null || cursor.getCount() == 0;
        if (cursor != null)
            cursor.close();
        return empty;
	}
	
    /**
     * Protect from exception 
     */
    public static Cursor query (Context ctx, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
        Cursor c = null;
        try 
        {
            ContentResolver r = ctx.getContentResolver();
            if (r == null) 
                c = null;
            else 
                c = r.query(uri, projection, selection, selectionArgs, sortOrder);
        } 
        catch (UnsupportedOperationException e) 
        {
            c = null;
        }
        return c;
    }
    
}
