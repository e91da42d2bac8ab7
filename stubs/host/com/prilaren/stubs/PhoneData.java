/*
 * Stand-in for the phone itself: puts the phone's providers (contacts, call log, media store) into the
 * Robolectric host and fills them, with the launcher apps of Robolectric's package manager, from a plain
 * text file. One item a line, fields separated by '|', '#' starts a comment:
 *   contact|given|middle|family|type:number|...   type home, mobile, work, other, or any other word as a custom label
 *   app|package|activity class|label
 *   song|title|album|artist|track
 *   playlist|name|song title|...
 *   call|outgoing, incoming or missed|number|name|number type
 * stubs/phone-sample.txt is a small sample.
 */
package com.prilaren.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PhoneData {
	private static final List<String> m_oPhoneTypes = Arrays.asList("custom", "home", "mobile", "work", "fax_work", "fax_home", "pager", "other");
	private static final List<String> m_oCallTypes = Arrays.asList("", "incoming", "outgoing", "missed");

	/**
	 * Puts the phone's contacts, call log and media store into the Robolectric host, then creates the
	 * app's own providers, as the phone does when it starts the app's process (Robolectric would create
	 * them only on their first use).
	 */
	public static void install() throws PackageManager.NameNotFoundException {
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		Context oApp = RuntimeEnvironment.getApplication();
		for (ProviderInfo oInfo : oApp.getPackageManager().getPackageInfo(oApp.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			oApp.getContentResolver().acquireContentProviderClient(oInfo.authority).close();
	}

	/** Fills the installed providers and the launcher from the file at sPath. */
	public static void load(Context oCtx, String sPath) throws IOException {
		BufferedReader oReader = new BufferedReader(new FileReader(sPath));
		HashMap<String, Long> oSongs = new HashMap<String, Long>();
		int iContact = 0;
		for (String sLine; (sLine = oReader.readLine()) != null; ) {
			String[] f = sLine.replaceAll("#.*", "").trim().split("\\s*\\|\\s*", -1);
			if (f[0].equals("contact"))
				addContact(oCtx, ++iContact, f[1], f[2], f[3], Arrays.copyOfRange(f, 4, f.length));
			else if (f[0].equals("app"))
				addApp(oCtx, f[1], f[2], f[3]);
			else if (f[0].equals("song"))
				oSongs.put(f[1], addSong(oCtx, f[1], f[2], f[3], Integer.parseInt(f[4])));
			else if (f[0].equals("playlist"))
				addPlaylist(oCtx, f[1], oSongs, Arrays.copyOfRange(f, 2, f.length));
			else if (f[0].equals("call"))
				addCall(oCtx, f[1], f[2], f[3], f[4]);
		}
		oReader.close();
	}

	/** A contact with its structured name and its numbers, each "type:number". */
	public static void addContact(Context oCtx, long lId, String sGiven, String sMiddle, String sFamily, String... sNumbers) {
		ContentResolver oResolver = oCtx.getContentResolver();
		ContentValues oName = new ContentValues();
		oName.put(Data.CONTACT_ID, lId);
		oName.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		oName.put(StructuredName.DISPLAY_NAME, (sGiven + " " + sMiddle + " " + sFamily).replaceAll(" +", " ").trim());
		oName.put(StructuredName.GIVEN_NAME, sGiven.isEmpty() ? null : sGiven);
		oName.put(StructuredName.MIDDLE_NAME, sMiddle.isEmpty() ? null : sMiddle);
		oName.put(StructuredName.FAMILY_NAME, sFamily.isEmpty() ? null : sFamily);
		oResolver.insert(Data.CONTENT_URI, oName);
		for (int i = 0; i < sNumbers.length; i++) {
			String[] sPair = sNumbers[i].split(":", 2);
			ContentValues oPhone = new ContentValues();
			oPhone.put(Phone.CONTACT_ID, lId);
			oPhone.put(Phone.NUMBER, sPair[1]);
			oPhone.put(Phone.TYPE, Math.max(m_oPhoneTypes.indexOf(sPair[0]), Phone.TYPE_CUSTOM));
			if (m_oPhoneTypes.indexOf(sPair[0]) < 0)
				oPhone.put(Phone.LABEL, sPair[0]);
			oPhone.put(Phone.IS_PRIMARY, i == 0 ? 1 : 0);
			oResolver.insert(Phone.CONTENT_URI, oPhone);
		}
	}

	/** A launcher app in Robolectric's package manager. */
	public static void addApp(Context oCtx, String sPackage, String sClass, String sLabel) {
		ResolveInfo oInfo = new ResolveInfo();
		oInfo.nonLocalizedLabel = sLabel;
		oInfo.activityInfo = new ActivityInfo();
		oInfo.activityInfo.packageName = sPackage;
		oInfo.activityInfo.name = sClass;
		oInfo.activityInfo.applicationInfo = new ApplicationInfo();
		oInfo.activityInfo.applicationInfo.packageName = sPackage;
		Shadows.shadowOf(oCtx.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), oInfo);
	}

	/** A song file in the media store; returns its id. */
	public static long addSong(Context oCtx, String sTitle, String sAlbum, String sArtist, int iTrack) {
		ContentValues oSong = new ContentValues();
		oSong.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + sTitle + ".mp3");
		oSong.put(MediaStore.Audio.Media.DISPLAY_NAME, sTitle + ".mp3");
		oSong.put(MediaStore.Audio.Media.TITLE, sTitle);
		oSong.put(MediaStore.Audio.Media.ALBUM, sAlbum);
		oSong.put(MediaStore.Audio.Media.ARTIST, sArtist);
		oSong.put(MediaStore.Audio.Media.TRACK, iTrack);
		oSong.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		return ContentUris.parseId(oCtx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, oSong));
	}

	/** A playlist of the songs named by their titles. */
	public static void addPlaylist(Context oCtx, String sName, HashMap<String, Long> oSongs, String... sTitles) {
		ContentValues oList = new ContentValues();
		oList.put(MediaStore.Audio.Playlists.NAME, sName);
		oList.put(MediaStore.Audio.Playlists.DATA, "/sdcard/Playlists/" + sName + ".m3u");
		long lList = ContentUris.parseId(oCtx.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, oList));
		for (int i = 0; i < sTitles.length; i++) {
			ContentValues oMember = new ContentValues();
			oMember.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, oSongs.get(sTitles[i]));
			oMember.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
			oCtx.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", lList), oMember);
		}
	}

	/** A call, logged now, after the calls logged before it. */
	public static void addCall(Context oCtx, String sType, String sNumber, String sName, String sNumberType) {
		ContentValues oCall = new ContentValues();
		oCall.put(Calls.TYPE, m_oCallTypes.indexOf(sType));
		oCall.put(Calls.NUMBER, sNumber);
		oCall.put(Calls.CACHED_NAME, sName);
		oCall.put(Calls.CACHED_NUMBER_TYPE, Math.max(m_oPhoneTypes.indexOf(sNumberType), Phone.TYPE_CUSTOM));
		if (m_oPhoneTypes.indexOf(sNumberType) < 0)
			oCall.put(Calls.CACHED_NUMBER_LABEL, sNumberType);
		oCall.put(Calls.DATE, System.currentTimeMillis());
		oCtx.getContentResolver().insert(Calls.CONTENT_URI, oCall);
	}
}
